/*
 * Gives the app one shared Room database for the stored RTMP server rows, built on first request.
 */
package com.briroro.recorder.module.live.platforms.rtmp.model;

import android.content.Context;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.briroro.recorder.RtmpServerDao;

public abstract class RtmpDatabase extends RoomDatabase {

    private static volatile RtmpDatabase instance;

    public static RtmpDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RtmpDatabase.class) {
                if (instance == null) {
                    // The recheck under the lock keeps two racing first callers from building two
                    // databases; queries are also allowed on the main thread.
                    instance = Room.databaseBuilder(context, RtmpDatabase.class, "rtmp_server.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    public abstract RtmpServerDao serverInfoDao();
}
