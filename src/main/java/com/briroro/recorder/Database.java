package com.briroro.recorder;

/**
 * An open database as an OpenHelper hands it to its callback.
 */
public interface Database {
}
