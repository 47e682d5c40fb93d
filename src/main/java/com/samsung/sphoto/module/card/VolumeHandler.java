/*
 * Fades a MediaPlayer's volume in steps of 0.1 by re-posting a message to itself every 50 ms. Each
 * message carries the current level under KEY_VOLUME, and its what chooses the direction. The
 * handler sets the new level, reports it to the listener, and schedules the next step until the
 * level reaches 1 or 0. The player must be set first, because a message arriving with no player is
 * dropped, which ends the fade.
 */
package com.samsung.sphoto.module.card;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

public class VolumeHandler extends Handler {
    public static final int VOLUME_UP =   0;
    public static final int VOLUME_DOWN =   1;
    public static final int DELAY_TIME = 50;
    public static final String KEY_VOLUME = "volume";

    private MediaPlayer mediaPlayer = null;
    private OnVolumeChange mVolumeChange = null;

    public VolumeHandler() {
        super();
    }

    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if(mediaPlayer == null){
            return;
        }
        Message nextStep = null;
        float vol = 0.0f;
        switch(msg.what) {
            case VOLUME_UP:
                // A message without the key starts from 0, so an up fade begins at 0.1.
                vol = msg.getData().getFloat(KEY_VOLUME, 0.0f);
                vol += 0.1f;
                // A follow-up is built only while the level stays below 1, and the final step is
                // clamped to exactly 1.
                if(vol < 1.0f) {
                    nextStep = new Message();
                    nextStep.getData().putFloat(KEY_VOLUME, vol);
                }
                vol = Math.min(1.0f, vol);
                try {
                    mediaPlayer.setVolume(vol, vol);
                } catch(IllegalStateException e) {
                    nextStep = null;
                }
                if(mVolumeChange != null)
                    mVolumeChange.onVolumeChange(vol);
                break;
            case VOLUME_DOWN:
                vol = msg.getData().getFloat(KEY_VOLUME, 0.0f);
                vol -= 0.1f;
                if(vol > 0.0f) {
                    nextStep = new Message();
                    nextStep.getData().putFloat(KEY_VOLUME, vol);
                }
                vol = Math.max(0.0f, vol);
                try {
                    mediaPlayer.setVolume(vol, vol);
                } catch(IllegalStateException e) {
                    nextStep = null;
                }
                if(mVolumeChange != null)
                    mVolumeChange.onVolumeChange(vol);
                break;
        }
        if(nextStep != null) {
            // The follow-up copies this message's direction, so a fade keeps one direction until
            // it ends.
            nextStep.what = msg.what;
            this.sendMessageDelayed(nextStep, DELAY_TIME);
        }
    }

    public void setOnVolumeChange(OnVolumeChange listener) {
        mVolumeChange = listener;
    }

    public static interface OnVolumeChange {
        void onVolumeChange(float vol);
    }
}
