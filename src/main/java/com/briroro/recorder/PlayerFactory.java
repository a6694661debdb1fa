package com.briroro.recorder;

/**
 * Every OpenHelper it creates is a DatabaseOpenHelper built from the config's context, name and
 * callback.
 */
public final class PlayerFactory implements OpenHelper.PlayerFactoryInterface {
    @Override
    public OpenHelper create(OpenHelper.PlayerConfig config) {
        return new DatabaseOpenHelper(config.context,config.name,config.callback);
    }
}
