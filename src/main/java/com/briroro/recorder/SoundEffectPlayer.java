/*
 * Plays one of eight bundled notification sounds chosen by a stored setting. A single static
 * SoundPool, limited to one stream, is built on first use. Each play loads the selected raw
 * resource again and starts it from the load-complete callback. playForType picks the subscribe or
 * donation sound setting from the event type.
 */
package com.briroro.recorder;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectPlayer {

    private static SoundPool soundPool;
    /**
     * Index 0 holds 0 as a placeholder so setting values 1 to 8 map straight to resources.
     */
    private static List<Integer> soundIds = new ArrayList<Integer>();

    private static void initSounds() {
        // Pool and list are filled only once; later calls return immediately.
        if (soundPool == null) {
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();

            soundIds.add(0);
            soundIds.add(R.raw.bath_duck);
            soundIds.add(R.raw.bingo);
            soundIds.add(R.raw.coins);
            soundIds.add(R.raw.dong_dong_dong);
            soundIds.add(R.raw.doorbell);
            soundIds.add(R.raw.frog);
            soundIds.add(R.raw.hubble_bubble);
            soundIds.add(R.raw.knock_knock);
        }
    }

    public static void play(Context context, int id) {
        // Zero means no sound and returns before the pool is created.
        if (id == 0) {
            return;
        }

        initSounds();
        // An id above 8 or below 0 throws IndexOutOfBoundsException.
        int audioId = soundIds.get(id);
        int voice = soundPool.load(context, audioId, 2);
        // The listener is replaced on every call and plays the sample id returned by this call's
        // load.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> playLoaded(voice, pool, sampleId, status));
    }

    private static void playLoaded(int voice, SoundPool pool, int sampleId, int status) {
        // Full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(voice, 1, 1, 0, 0, 1);
    }

    public static int TYPE_START = 1;
    public static int TYPE_END = 2;
    public static int TYPE_ALT = 3;

    public static void playForType(Context context, int type) {
        // Types other than the three constants leave audio at 0, so nothing plays.
        int audio = 0;
        if (type == TYPE_START) {
            audio = LiveToolsSettings.getInstance(context).getSubscribeAudio();
        } else if (type == TYPE_END || type == TYPE_ALT) {
            audio = LiveToolsSettings.getInstance(context).getDonationAudio();
        }
        play(context, audio);
    }
}
