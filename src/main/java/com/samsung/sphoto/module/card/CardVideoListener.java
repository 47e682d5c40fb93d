/*
 * Plays one looping video file onto a TextureView's surface and tracks playback in an integer
 * state field that the public methods check before they act. start() moves an IDLE, STOP or ERROR
 * player to READY and prepares it synchronously from the path given to setPath, so setPath must
 * come first. onPrepared then mutes the player and seeks to 0, and the first seek completion
 * starts playback and reports onStart. Sound focus drives VolumeHandler fades, and the handler
 * reports each level back into mVolume. The TextureView callbacks attach each new surface, report
 * the position on each frame and release the player when the surface goes away.
 */
package com.samsung.sphoto.module.card;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import com.samsung.sphoto.util.Logger;

public class CardVideoListener implements TextureView.SurfaceTextureListener {
    private static final String CLASS_NAME = "CardVideoListener";

    /**
     * Holds one of the STATE constants; it starts as IDLE and changes only through setState.
     */
    private int state = STATE.IDLE;

    private MediaPlayer mMediaPlayer;

    
    /**
     * True while the card holds sound focus; onPrepared reads it to decide whether to fade the
     * volume in.
     */
    private boolean mSoundFocus = false;
    
    /**
     * Seek requested while READY; -1 means none, and onPrepared applies it only when it is above
     * 0.
     */
    private int mSeekToPosition = -1;
    
    /**
     * Last volume reported by VolumeHandler, sent as the starting level of the next fade.
     */
    private float mVolume = 0f;
    private VolumeHandler mVolumeHandler;
    
    private MediaPlayerListener mMediaPlayerListener;

    private String mPath;

    /**
     * False until the first seek after preparation completes, so later user seeks neither restart
     * playback nor repeat onStart.
     */
    private boolean mFirstFrame = false;

    private MediaPlayer.OnCompletionListener mCompletionListener;

    private static class STATE {
        public static final int IDLE = 0;

        public static final int START = 1;

        public static final int PAUSE = 2;

        public static final int STOP = 3;
        
        public static final int ERROR = 4;
        
        public static final int READY = 5;
    }

    public interface MediaPlayerListener {
        void onUpdateTime(int currentTime);

        void onStart(int currentTime, int duration);

        void onError();

        void resetSurfaceOnError();
    }

    public CardVideoListener() {
        Logger.debug(CLASS_NAME, "constructor", "");
        initMediaPlayer();
        mVolumeHandler = new VolumeHandler();
        mVolumeHandler.setOnVolumeChange(new VolumeHandler.OnVolumeChange() {

            @Override
            public void onVolumeChange(float volume) {
                mVolume = volume;
            }
        });
        setState(STATE.IDLE);
    }
    
    private void startVolumeUp(MediaPlayer player){
        // Both message kinds are cleared so only one fade is pending at a time; the message
        // carries the current level so a new fade continues from where an interrupted one stopped.
        mVolumeHandler.removeMessages(0);
        mVolumeHandler.removeMessages(1);
        
        mVolumeHandler.setMediaPlayer(player);
        Message msg = new Message();
        msg.what = 0;
        msg.getData().putFloat("volume", mVolume);
        mVolumeHandler.sendMessageDelayed(msg, 50);
    }
    
    private void startVolumeDown(MediaPlayer player){
        mVolumeHandler.removeMessages(0);
        mVolumeHandler.removeMessages(1);
        
        mVolumeHandler.setMediaPlayer(player);
        Message msg = new Message();
        // Same steps as startVolumeUp, with message code 1 instead of 0.
        msg.what = 1;
        msg.getData().putFloat("volume", mVolume);
        mVolumeHandler.sendMessageDelayed(msg, 50);
    }

    private void initMediaPlayer() {
        Logger.debug(CLASS_NAME, "initMediaPlayer", "");
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Logger.debug(CLASS_NAME, "onSeekComplete", "");
                // Only the seek to 0 issued in onPrepared starts playback and notifies the
                // listener; the flag is set right after.
                if (!mFirstFrame) {
                    mp.start();
                    mFirstFrame = true;
                    mMediaPlayerListener.onStart(getCurrentPosition(), getDuration());
                }
            }
        });
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Logger.debug(CLASS_NAME, "onVideoSizeChanged", "width : " + width + ", height : " + height);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug(CLASS_NAME, "onError", "what : " + what + ", extra : " + extra);
                setState(STATE.ERROR);
                if (mMediaPlayerListener != null) {
                    mMediaPlayerListener.onError();
                }
                // Returning false makes MediaPlayer also call its completion listener, which
                // mPrivateCompletionListener ignores because the state is now ERROR.
                return false;
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only a preparation begun by start() is accepted; in any other state the prepared
                // player is left untouched.
                if(getState() == STATE.READY){
                    setState(STATE.START);
                    // Playback always begins muted; with sound focus the volume is faded in
                    if(mSoundFocus){
                        mp.setVolume(0, 0);
                        mVolume = 0f;
                        startVolumeUp(mp);
                    }else{
                        mp.setVolume(0, 0);
                        mVolume = 0f;
                    }
                    mFirstFrame = false;
                    mp.seekTo(0);
                    // setCurrentPosition now sees START, so the stored position is clamped and
                    // sought right after the seek to 0; for example, 5000 on a 3000 ms clip
                    // becomes 2999.
                    if(mSeekToPosition>0){
                        setCurrentPosition(mSeekToPosition);
                        mSeekToPosition = -1;
                    }
                }
            }
        });
    }

    public void setListeners(MediaPlayerListener mediaPlayerListener, MediaPlayer.OnCompletionListener l) {
        if (mMediaPlayer == null) {
            initMediaPlayer();
        }
        mMediaPlayerListener = mediaPlayerListener;
        mCompletionListener = l;
        mMediaPlayer.setOnCompletionListener(mPrivateCompletionListener);
    }
    
    /**
     * Forwards completion to the caller's listener only while playing, so completions during stop,
     * error or preparation are dropped.
     */
    private MediaPlayer.OnCompletionListener mPrivateCompletionListener = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            if(getState() == STATE.START&&mCompletionListener!=null){
                mCompletionListener.onCompletion(mp);
            }
        }
    };

    public void setPath(String path) {
        Logger.debug(CLASS_NAME, "setPath", "originPath : " + mPath + ", path : " + path);
        mPath = path;
    }

    public void stop() {
        if (mMediaPlayer != null) {
            Logger.debug(CLASS_NAME, "stop", "");
            mVolumeHandler.removeMessages(0);
            mVolumeHandler.removeMessages(1);
            stopMediaPlayer(mMediaPlayer);
        }
    }

    private void stopMediaPlayer(MediaPlayer mediaPlayer) {
        // STOP is set first so callbacks fired during teardown see it. The seek and stop can throw
        // IllegalStateException when the player was never prepared, and the finally block still
        // resets it and detaches the surface so a later start() can reuse the same player.
        setState(STATE.STOP);
        try {
            mediaPlayer.seekTo(0);
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.reset();
            mediaPlayer.setSurface(null);
        }
    }

    public int getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            Logger.debug(CLASS_NAME, "getCurrentPosition", "position : " + mMediaPlayer.getCurrentPosition());
            return mMediaPlayer.getCurrentPosition();
        }
    }

    public void setCurrentPosition(int pos) {
        Logger.debug(CLASS_NAME, "setCurrentPosition", "");
        if (mMediaPlayer != null) {
            Logger.debug(CLASS_NAME, "setCurrentPosition", "pos : " + pos);
            if (getState() == STATE.START || getState() == STATE.PAUSE) {
                int duration = getDuration();
                // Clamps the target to the range 0 to duration - 1: with a duration of 10000,
                // 12000 becomes 9999 and -5 becomes 0.
                int position = Math.max(0, Math.min(duration - 1, pos));
                mMediaPlayer.seekTo(position);
            }else if(getState()==STATE.READY){
                // Applied once the player has been prepared
                mSeekToPosition = pos;
            }
        }
    }

    public void getSound() {
        if (mMediaPlayer != null) {
            // The flag is set in any state, but the fade runs only while playing; a READY player
            // picks up the focus in onPrepared.
            mSoundFocus = true;
            if(getState() == STATE.START){
                startVolumeUp(mMediaPlayer);
            }
        }
    }

    public void releaseSound() {
        if (mMediaPlayer != null) {
            // Fades down while playing or paused; in other states only the flag is cleared.
            mSoundFocus = false;
            if(getState() == STATE.START || getState() == STATE.PAUSE){
                startVolumeDown(mMediaPlayer);
            }
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            setState(STATE.PAUSE);
        }
    }

    public void start() {
        // START and READY have no case, so repeated calls while playing or preparing do nothing.
        switch (getState()) {
            case STATE.PAUSE:
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                    setState(STATE.START);
                    mMediaPlayerListener.onStart(getCurrentPosition(), getDuration());
                }
                break;
            case STATE.IDLE:
            case STATE.STOP:
            case STATE.ERROR:
                if (mMediaPlayer == null) {
                    initMediaPlayer();
                }
                if(getState() == STATE.ERROR){
                    mMediaPlayerListener.resetSurfaceOnError();
                }
                // READY is set before prepare() so onPrepared accepts the preparation. If
                // prepare() throws, the state becomes ERROR.
                setState(STATE.READY);
                try {
                    // reset() returns a reused player to its idle state so that setDataSource is
                    // accepted.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mPath);
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The logged video size helps diagnose a file that failed to prepare.
                    Logger.error(CLASS_NAME, "start", "width : " + mMediaPlayer.getVideoWidth() + " height : " + mMediaPlayer.getVideoHeight());
                    setState(STATE.ERROR);
                    if (mMediaPlayerListener != null) {
                        mMediaPlayerListener.onError();
                    }
                }
                break;
        }
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // A null texture is ignored, so any surface already attached stays in place.
        if (surfaceTexture != null) {
            Logger.debug(CLASS_NAME, "setSurfaceTexture", "");
            if (mMediaPlayer == null) {
                initMediaPlayer();
            }
            // A fresh Surface wraps the texture each time it is attached.
            mMediaPlayer.setSurface(new Surface(surfaceTexture));
        }
    }

    /**
     * The state returns to IDLE. A later start(), setListeners or setSurfaceTexture creates a
     * new player.
     */
    public void destroy() {
        Logger.debug(CLASS_NAME, "destroy", "");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        setState(STATE.IDLE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // With no player the surface is not stored; it reaches a later player only through
        // setSurfaceTexture or a size change.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.debug(CLASS_NAME, "onSurfaceTextureSizeChanged", "width : " + width + ", height : " + height);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.debug(CLASS_NAME, "onSurfaceTextureDestroyed", "path : " + mPath);
        if (mMediaPlayer != null) {
            // Releasing the player here means the next start() builds a new one. Returning true
            // tells TextureView it may release the SurfaceTexture itself.
            destroy();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs once per rendered frame, so the listener receives position updates at the video's
        // frame rate.
        if (mMediaPlayerListener != null) {
            mMediaPlayerListener.onUpdateTime(getCurrentPosition());
        }
    }

    private void setState(int state) {
        this.state = state;
    }

    private int getState() {
        return this.state;
    }
}
