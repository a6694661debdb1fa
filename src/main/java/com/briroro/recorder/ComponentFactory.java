package com.briroro.recorder;

/**
 * Compiles the statements that ComponentProvider hands out, by their SQL.
 */
public interface ComponentFactory {
    /** Called before every statement is handed out. */
    void reset();

    ClipProperties create(String sql);

    interface Formatter {
    }

    interface Handler {
    }

    interface Stage {
    }
}
