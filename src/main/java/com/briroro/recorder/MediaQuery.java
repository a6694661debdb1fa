/*
 * Media store query contract: configure it, create its loader, then parse the loaded cursor into
 * items.
 */
package com.briroro.recorder;

import android.support.v4.content.CursorLoader;

import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

public interface MediaQuery {
    void configure(Bundle args);

    CursorLoader createLoader();

    ArrayList<MediaItem> parseCursor(Cursor cursor);
}
