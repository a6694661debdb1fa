package com.briroro.recorder;

/**
 * Every Player it creates is a DatabaseOpenHelper built from the config's context, name and
 * callback.
 */
public final class PlayerFactory implements Player.PlayerFactoryInterface {
    @Override
    public Player create(Player.PlayerConfig config) {
        return new DatabaseOpenHelper(config.context,config.name,config.callback);
    }
}
