/*
 * Loads a fixed set of sound effects into one SoundPool and plays them by key. getInstance must
 * run before playSound, because only the constructor creates the pool and fills the id map. All
 * state is static, so stopSound and playSound act on the single most recent stream for every
 * caller.
 */
package com.branora.cotuong;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zepleapp.cotuong.R;

import java.util.HashMap;

public final class SoundManager {
    private static SoundManager instance;    
    private static int streamId;
    private static Context context;
    private static SoundPool soundPool;
    /**
     * Maps each key to the sample id that SoundPool.load returned for it.
     */
    private static HashMap<String, Integer> soundIds = new HashMap<>();

    private SoundManager(final Context context) {
        SoundManager.context = context;             
        // Allows up to three simultaneous streams on the music audio stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        soundIds.put("rematch", soundPool.load(SoundManager.context, R.raw.rematch, 1));
        
        soundIds.put("place1", soundPool.load(SoundManager.context, R.raw.place1, 1));
        soundIds.put("place2", soundPool.load(SoundManager.context, R.raw.place2, 1));
        soundIds.put("explosion1", soundPool.load(SoundManager.context, R.raw.explosion1, 1));
        soundIds.put("invalid", soundPool.load(SoundManager.context, R.raw.invalid, 1));
        soundIds.put("select", soundPool.load(SoundManager.context, R.raw.select, 1));
        soundIds.put("check", soundPool.load(SoundManager.context, R.raw.check, 1));
        soundIds.put("player1win", soundPool.load(SoundManager.context, R.raw.player1win, 1));
        soundIds.put("player1lose", soundPool.load(SoundManager.context, R.raw.player1lose, 1));
        
        soundIds.put("undo", soundPool.load(SoundManager.context, R.raw.undo, 1));
        soundIds.put("message", soundPool.load(SoundManager.context, R.raw.message, 1));
    }

    /**
     * Only one sound plays at a time: the previous stream is stopped first. Returns 0 when sound
     * is disabled. name must be a key loaded in the constructor, or unboxing the null id throws.
     */
    public static int playSound(final String name) {
        int streamId = 0;
        if (AppState.soundEnabled) {
            stopSound();
            // Plays at volume 0.8 on both channels, with priority 1 and no looping.
            streamId = soundPool.play(soundIds.get(name), 0.8f, 0.8f, 1, 0, 1  /*normal speed*/);
            SoundManager.streamId = streamId;
        }
        return streamId;
    }

    public static SoundManager getInstance(Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance == null)
            instance = new SoundManager(context);
        return instance;
    }

    public static void stopSound() {
        // Does nothing until the pool exists; otherwise it stops the stream last started by
        // playSound.
        if (soundPool != null)
            soundPool.stop(streamId);
    }    

}
