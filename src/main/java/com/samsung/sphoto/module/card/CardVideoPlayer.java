/*
 * Coordinates inline video playback for cards, each identified by an integer index, on
 * TextureViews whose SurfaceTextureListener is a CardVideoListener that does the actual playing.
 * One shared instance keeps a map from index to PlayInfo, which records a per-card state and a
 * saved position. The public play, pause, seek-pause, stop and seek calls move cards between those
 * states, forward commands to the view's listener and notify an optional OnVideoPlayListener. It
 * also tracks which index holds sound focus and since when. When focus moves away after at least
 * five seconds, an analytics event tagged with the screen orientation is sent. pauseVideo,
 * seekingPauseVideo, stopButSavePosition and the integer seekTo return false for an index with no
 * entry, so playVideo has to run first.
 */
package com.samsung.sphoto.module.card;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;

import com.samsung.sphoto.R;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CardVideoPlayer {

    private static final String CLASS_NAME =  "CardVideoPlayer";
    /**
     * Minimum time in milliseconds that sound focus must stay on one video before leaving it is
     * reported to analytics.
     */
    private static final long GA_VIDEO_PLAY_TIME = 5000;

    /**
     * Created on the first getInstance call and then shared by every caller of getInstance.
     */
    private static CardVideoPlayer mInstance;
    /**
     * Keyed by card index; an entry exists from playVideo until stopVideo, stopOthers or clearList
     * removes it, and the player's onError callback also reaches stopVideo.
     */
    private HashMap<Integer, PlayInfo> mPlayList = new HashMap<Integer, PlayInfo>();
    private OnVideoPlayListener mOnVideoPlayListener;

    /**
     * -1 means no card holds sound focus; set by setSoundFocus and cleared by resetSound.
     */
    private int mSoundFocusIndex = -1;
    /**
     * Wall-clock milliseconds when focus was taken; 0 means there is no running period to report,
     * which reportVideoPlayForGA checks.
     */
    private long mSoundFocusStartTime = 0;

    /**
     * PLAYING_NO_SOUND marks a video started by playVideo without focus; PAUSE keeps a saved
     * position to resume from, while SEEK_PAUSE stores 0.
     */
    private static class State {
        public static final int PLAYING = 1;
        public static final int PAUSE = 2;
        public static final int SEEK_PAUSE = 3;
        public static final int PLAYING_NO_SOUND = 4;
    }

    /**
     * The listener is held weakly so a map entry does not keep the view's CardVideoListener
     * reachable; getVideoListener returns null if it was never set or has been collected.
     */
    private static class PlayInfo {
        private WeakReference<CardVideoListener> mListener;
        private int mPosition;
        private int mState;

        public void setPosition(int position) {
            mPosition = position;
        }
        public int getPosition() {
            return mPosition;
        }
        public void setState(int state) {
            mState = state;
        }
        public int getState() {
            return mState;
        }
        public void setVideoListener(CardVideoListener listener) {
            mListener = new WeakReference<CardVideoListener>(listener);
        }
        public CardVideoListener getVideoListener() {
            return (mListener != null) ? mListener.get() : null;
        }
    }

    private CardVideoPlayer() {

    }

    public static CardVideoPlayer getInstance() {
        if (mInstance == null) {
             mInstance = new CardVideoPlayer();
        }
        return mInstance;
    }

    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        mOnVideoPlayListener = listener;
    }

    /**
     * Reporting with -1 means any current focus counts as leaving, so a period of five seconds or
     * more is sent before the focus fields are cleared.
     */
    public void resetSoundFocus() {
        reportVideoPlayForGA(-1);
        resetSound();
    }

    private void resetSound() {
        mSoundFocusIndex = -1;
        mSoundFocusStartTime = 0;
    }

    /**
     * Only tells the view's listener to drop sound; the focus index and start time kept here are
     * left as they are.
     */
    public void releaseSoundFocus(TextureView textureView, Photo photo, int index){
        if (photo.isVideo()) {
            if (textureView == null) {
                Logger.debug(CLASS_NAME, "releaseSoundFocus", "textureView null " + index);
                return;
            }
            CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
            if(playContainer == null) {
                Logger.debug(CLASS_NAME, "releaseSoundFocus", "listener == null " + index);
                return;
            }

            playContainer.releaseSound();
        }
    }

    /**
     * Reporting runs first, while the fields still describe the previous focus, so that period is
     * measured before it is overwritten below.
     */
    public void setSoundFocus(TextureView textureView, Photo photo, int index){
        reportVideoPlayForGA(index);
        // A non-video card takes focus away from any video without assigning a new one.
        if (!photo.isVideo()) {
            resetSound();
            return;
        }
        // Skips only when the same index already plays with sound; in any other state focus is
        // taken again and the timer restarts.
        if(mSoundFocusIndex == index && mPlayList.get(index) != null && mPlayList.get(index).getState() == State.PLAYING ) {
            Logger.debug(CLASS_NAME, "setSoundFocus", "already focused");
            return;
        }

        if (textureView == null) {
            resetSound();
            Logger.debug(CLASS_NAME, "setSoundFocus", "textureView null " + index);
            return;
        }
        CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(playContainer == null) {
            resetSound();
            Logger.debug(CLASS_NAME, "setSoundFocus", "listener == null " + index);
            return;
        }
        // Focus fields are set only once a listener exists to give sound to.
        mSoundFocusIndex = index;
        mSoundFocusStartTime = System.currentTimeMillis();
        playContainer.getSound();


    }

    /**
     * Example: focus taken at 10000 ms and moved at 16500 ms gives 6500, at least 5000, so an
     * event is sent; moved at 13000 instead, the 3000 ms period is dropped and the start time
     * zeroed so it cannot be reported later. Orientation 0 or 180 counts as portrait, any other
     * value as landscape.
     */
    private void reportVideoPlayForGA(int currFocusIndex) {
        Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "");
        if (mSoundFocusIndex != -1 && mSoundFocusIndex != currFocusIndex && mSoundFocusStartTime != 0) {
            long playtime = System.currentTimeMillis() - mSoundFocusStartTime;
            Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "playtime: " + playtime);
            if (playtime < GA_VIDEO_PLAY_TIME) {
                mSoundFocusStartTime = 0;
                Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "playtime 5초 미만임!");
                return;
            }
            Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "5초 이상~");

            if (CardViewUtils.getOrientation() % 180 == 0) {
                Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "세로 모드");
                GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view, R.string.ga_event_action_view_video_play_portrait, null, CLASS_NAME, "reportVideoPlayForGA");
            } else {
                Logger.debug(CLASS_NAME, "reportVideoPlayForGA", "가로 모드");
                GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view, R.string.ga_event_action_view_video_play_landscape, null, CLASS_NAME, "reportVideoPlayForGA");
            }

        }
    }

    /**
     * Returns true only when the index had an entry and the view has a listener; with no entry it
     * still stops the view's listener but returns false and sends no notification.
     */
    public boolean stopVideo(TextureView textureView, Photo photo, int index) {
        if (photo.isVideo()) {
            if (textureView == null) {
                Logger.debug(CLASS_NAME, "stopVideo", "textureView null " + index);
                return false;
            }
            PlayInfo info = mPlayList.get(index);
            if(info == null) {
                Logger.debug(CLASS_NAME, "stopVideo", "info null " + index);
                CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
                if(playContainer == null) {
                    Logger.debug(CLASS_NAME, "stopVideo", "info null && listener == null " + index);
                    return false;
                }
                playContainer.stop();
                return false;
            }

            Logger.debug(CLASS_NAME, "stopVideo", "index : " + index);
            // The entry is removed before the listener check, so a view without a listener still
            // loses its state here.
            mPlayList.remove(index);
            // 플레이 컨테이너의 Listener를 교체.
            CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
            if(playContainer == null) {
                Logger.debug(CLASS_NAME, "stopVideo", "listener == null " + index);
                return false;
            }
            playContainer.stop();
            // Clearing the callbacks stops the closures set up by playVideo from reporting for
            // this index after it is stopped.
            playContainer.setListeners(null, null);

            if(mOnVideoPlayListener != null) {
                mOnVideoPlayListener.onStopVideo(index);
            }
            return true;
        }

        return false;
    }

    /**
     * Walks the device codec list in order and returns the first encoder whose supported types
     * match mimeType ignoring case, or null when none does; every encoder's types are logged along
     * the way.
     */
    @TargetApi(16)
    private static MediaCodecInfo selectCodec(String mimeType) {
        Logger.debug(CLASS_NAME, "selectCodec", "");
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            // Only encoders are considered
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();

            for(String t : codecInfo.getSupportedTypes()) {
                Logger.debug(CLASS_NAME, "selectCodec", "supported Type: " + t);
            }
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Reads the first track's format, requires selectCodec to find a match for its MIME type, then
     * creates, configures and starts a decoder of that type with no output surface; any exception,
     * including IOException from setDataSource, yields false.
     */
    @TargetApi(16)
    private boolean codecTest(String filepath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            Logger.debug(CLASS_NAME, "codecTest", "");
            extractor.setDataSource(filepath);
            MediaFormat format = extractor.getTrackFormat(0);
            if(format == null) {
                Logger.debug(CLASS_NAME, "codecTest", "format == NULL");
                return false;
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            MediaCodecInfo codecInfo = selectCodec(mime);

            if(codecInfo == null) {
                Logger.debug(CLASS_NAME, "codecTest", "codecInfo: NULL" );
                return false;
            }
            Logger.debug(CLASS_NAME, "codecTest", "codecInfo: " + codecInfo.getName());
            Logger.debug(CLASS_NAME, "codecTest", String.format("MIME TYPE: %s", mime));

            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            return true;
        } catch (IOException e) {
            Logger.error(CLASS_NAME, "codecTest", "IOException: " + e.getMessage());
            return false;
        } catch (IllegalArgumentException ie) {
            Logger.error(CLASS_NAME, "codecTest", "IllegalArgumentException: " + ie.getMessage());
            return false;
        }catch (Exception ge){
            Logger.error(CLASS_NAME, "codecTest", "Exception: " + ge.getMessage());
            ge.printStackTrace();
            return false;
        }

    }

    /**
     * Returns true when a video was started or resumed, or when a silent one gained sound; false
     * when the view or listener is missing, the photo is not a video, a dimension is negative, or
     * the index already plays with sound. isStart decides whether a newly started entry also takes
     * sound focus.
     */
    public boolean playVideo(TextureView textureView, Photo photo, int index, boolean isStart) {
        Logger.debug(CLASS_NAME, "playVideo", "");
        if (textureView == null) {
            Logger.debug(CLASS_NAME, "playVideo", "textureView == null " + index);
            return false;
        }

        if(!photo.isVideo()) {
            Logger.debug(CLASS_NAME, "playVideo", "!photo.isVideo " + index);
            return false;
        }

        // Zero sizes pass; only a negative width or height stops here.
        if (photo.getWidth() < 0 || photo.getHeight() < 0) {
            Logger.debug(CLASS_NAME, "playVideo", "w : " + photo.getWidth() + ", h : " + photo.getHeight());
            return false;
        }

        int playingPosition = 0;
        PlayInfo info = mPlayList.get(index);
        if(info != null)  {
            // Already running silently: only sound is added and the player is not restarted.
            if (info.getState() == State.PLAYING_NO_SOUND) {
                setSoundFocus(textureView, photo,index);
                info.setState(State.PLAYING);
                return true;
            }
            else if(info.getState() == State.PLAYING) {
                Logger.debug(CLASS_NAME, "playVideo", "[PAUSE] video seek position " + info.getPosition());
                Logger.debug(CLASS_NAME, "playVideo", "info.getState() == State.PLAYING " + index);
                return false;
            }
            else if(info.getState() == State.PAUSE) {
                Logger.debug(CLASS_NAME, "playVideo", "[PLAY] video seek position " + info.getPosition());
                // Resume case: the saved position is reapplied after start below, and sound focus
                // is taken now.
                playingPosition = info.getPosition();
                info.setState(State.PLAYING);
                setSoundFocus(textureView, photo, index);

            }
            else if(info.getState() == State.SEEK_PAUSE) {
                // playingPosition stays 0 on this path, so no position is applied after start.
                info.setState(State.PLAYING);
                mPlayList.put(index, info);
            }

        } else {
            // A new entry starts silent and any sound the view's listener held is dropped, so only
            // isStart or a later focus call gives it sound.
            info = new PlayInfo();
            info.setState(State.PLAYING_NO_SOUND);
            releaseSoundFocus(textureView, photo, index);
        }
        // The entry is stored before the listener is resolved, so the false return below leaves it
        // in the map.
        mPlayList.put(index, info);

        Logger.debug(CLASS_NAME, "playVideo", "index : " + index + ", path : " + photo.getPathName());
        // Installs a CardVideoListener if the view has none and hands it the current surface
        // texture when one exists.
        setSurfaceTexture(textureView);
        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(listener == null) {
            Logger.debug(CLASS_NAME, "playVideo", "listener == null " + index);
            return false;
        }
        info.setVideoListener(listener);
        // The callbacks capture this view, photo and index, so each event is reported for the
        // index playVideo was called with.
        listener.setListeners(new CardVideoListener.MediaPlayerListener(){
            @Override
            public void onStart(int currPos, int duration) {

                Logger.debug(CLASS_NAME, "onStart", "");
                if(mOnVideoPlayListener != null) {
                    mOnVideoPlayListener.onPlayVideo(index, currPos, duration);
                }
            }


            @Override
            public void onError() {
                // A player error takes the full stopVideo path, removing the entry and notifying
                // onStopVideo.
                stopVideo(textureView, photo, index);
            }

            @Override
            public void resetSurfaceOnError() {
                Logger.debug(CLASS_NAME, "resetSurfaceOnError", "");
                if (textureView != null) {
                    // Re-supplies the view's current surface texture to the same listener.
                    listener.setSurfaceTexture(textureView.getSurfaceTexture());
                }
            }

            @Override
            public void onUpdateTime(int position) {
                if(mOnVideoPlayListener != null)
                    mOnVideoPlayListener.updateTime(index, position);
            }
        }, new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug(CLASS_NAME, "onCompletion", "");
                // Completion restarts the video instead of ending it, so playback loops.
                onVideoCompletion(textureView, index);
            }
        });

        // The saved position is applied only after start, and only when it is above 0.
        listener.setPath(photo.getPathName());
        listener.start();
        // Makes the view fully opaque and visible whichever state branch led here.
        textureView.setAlpha(1.0f);
        textureView.setVisibility(View.VISIBLE);
        if(playingPosition > 0) {
            listener.setCurrentPosition(playingPosition);
        }

        // With isStart a brand-new entry moves from PLAYING_NO_SOUND straight to PLAYING with
        // sound.
        if(isStart) {
            setSoundFocus(textureView,photo, index);
            info.setState(State.PLAYING);
        }

        return true;
    }

    /**
     * Stops, re-attaches the surface texture through setSurfaceTexture and starts again; the map
     * entry and its state stay unchanged.
     */
    private void onVideoCompletion(TextureView textureView, int index) {
        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(listener == null) {
            Logger.debug(CLASS_NAME, "onVideoCompletion", "listener == null " + index);
            return;
        }
        Logger.debug(CLASS_NAME, "onVideoCompletion", "index : " + index);
        listener.stop();
        setSurfaceTexture(textureView);
        listener.start();
    }

    /**
     * Unlike pauseVideo it stops the player, but still records the position and PAUSE state so the
     * next playVideo resumes from that point; listeners get onStopVideo, not onPauseVideo.
     */
    public boolean stopButSavePosition(TextureView textureView, Photo photo, int index) {
        if (!photo.isVideo()) {
            Logger.debug(CLASS_NAME, "stopButSavePosition", "!photo.isVideo() " + index);
            return false;
        }
        if(textureView == null) {
            Logger.debug(CLASS_NAME, "stopButSavePosition", "textureView == null " + index);
            return false;
        }
        PlayInfo info = mPlayList.get(index);
        if(info == null) {
            Logger.debug(CLASS_NAME, "stopButSavePosition", "info == null " + index);
            return false;
        }

        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(listener == null) {
            Logger.debug(CLASS_NAME, "stopButSavePosition", "listener == null " + index);
            return false;
        }

        // Position is read before stop, while the player still holds it.
        info.setPosition(listener.getCurrentPosition());
        info.setState(State.PAUSE);
        mPlayList.put(index, info);

        listener.stop();

        if(mOnVideoPlayListener != null) {
            mOnVideoPlayListener.onStopVideo(index);
        }

        return true;
    }

    /**
     * Works from PLAYING, PLAYING_NO_SOUND or SEEK_PAUSE; a second pause returns false without
     * touching the player.
     */
    public boolean pauseVideo(TextureView textureView, Photo photo, int index) {
        if (!photo.isVideo()) {
            Logger.debug(CLASS_NAME, "pauseVideo", "!photo.isVideo() " + index);
            return false;
        }
        if(textureView == null) {
            Logger.debug(CLASS_NAME, "pauseVideo", "textureView == null " + index);
            return false;
        }
        PlayInfo info = mPlayList.get(index);
        if(info == null) {
            Logger.debug(CLASS_NAME, "pauseVideo", "info == null " + index);
            return false;
        }
        if(info.getState() == State.PAUSE) {
            Logger.debug(CLASS_NAME, "pauseVideo", "info.getState() == State.PAUSE " + index);
            return false;
        }
        Logger.debug(CLASS_NAME, "pauseVideo", "index : " + index);
        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(listener == null) {
            Logger.debug(CLASS_NAME, "pauseVideo", "listener == null " + index);
            return false;
        }

        // Pausing first makes the saved position the point where playback actually halted.
        listener.pause();

        info.setPosition(listener.getCurrentPosition());
        info.setState(State.PAUSE);
        mPlayList.put(index, info);

        if(mOnVideoPlayListener != null) {
            mOnVideoPlayListener.onPauseVideo(index);
        }

        return true;
    }

    /**
     * Only a card playing with sound can enter SEEK_PAUSE; the position is set to 0 rather than
     * saved, so resuming through playVideo does not seek back.
     */
    public boolean seekingPauseVideo(TextureView textureView, Photo photo, int index) {
        if (!photo.isVideo()) {
            Logger.debug(CLASS_NAME, "seekingPauseVideo", "!photo.isVideo() " + index);
            return false;
        }
        if(textureView == null) {
            Logger.debug(CLASS_NAME, "seekingPauseVideo", "textureView == null " + index);
            return false;
        }
        PlayInfo info = mPlayList.get(index);
        if (info == null) {
            Logger.debug(CLASS_NAME, "seekingPauseVideo", "info == null " + index);
            return false;
        }

        if(info.getState() != State.PLAYING) {
            Logger.debug(CLASS_NAME, "seekingPauseVideo", "info.getState() != State.PLAYING " + index);
            return false;
        }
        Logger.debug(CLASS_NAME, "seekingPauseVideo", "index : " + index);
        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if(listener == null) {
            Logger.debug(CLASS_NAME, "seekingPauseVideo", "listener == null " + index);
            return false;
        }

        listener.pause();

        info.setState(State.SEEK_PAUSE);
        info.setPosition(0);
        mPlayList.put(index, info);

        if(mOnVideoPlayListener != null) {
            mOnVideoPlayListener.onSeeking(index);
        }

        return true;
    }

    /**
     * Reuses the view's listener or installs a new one; when the surface is not yet available,
     * only the listener is installed and it receives no texture.
     */
    private void setSurfaceTexture(TextureView textureView) {
        Logger.debug(CLASS_NAME, "setSurfaceTexture", "");
        CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
        if (listener == null) {
            listener = new CardVideoListener();
            textureView.setSurfaceTextureListener(listener);
        }
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        Logger.debug(CLASS_NAME,"setSurfaceTexture", "visibility : " + textureView.getVisibility());
        if (surfaceTexture != null) {
            listener.setSurfaceTexture(surfaceTexture);
        }
    }

    /**
     * Does nothing if no listener is installed; otherwise destroys the listener, releases the
     * surface texture and detaches the listener. The card's map entry is not touched, so callers
     * stop or clear it separately.
     */
    public void destroyTextureView(TextureView textureView){
        if(textureView != null){
            CardVideoListener listener = (CardVideoListener) textureView.getSurfaceTextureListener();
            if (listener != null) {
                listener.destroy();
                SurfaceTexture surf = textureView.getSurfaceTexture();
                if(surf != null)
                    surf.release();
                textureView.setSurfaceTextureListener(null);
            }
        }
    }

    /**
     * Reads straight from the view's listener; -1 means there is no view or no listener.
     */
    public int getCurrentPosition(TextureView textureView, int index) {
        if (textureView != null) {
            Logger.debug(CLASS_NAME, "getCurrentPosition", "");
            CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
            if (playContainer != null) {
                return playContainer.getCurrentPosition();
            }
        }
        return -1;
    }

    /**
     * Jumps to an absolute position and records it in the entry; fails when the index has no
     * entry.
     */
    public boolean seekTo(TextureView textureView, int index, int position) {
        if (textureView != null && isInTheList(index)) {
            Logger.debug(CLASS_NAME, "seekTo", "to : " + position);
            CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
            if (playContainer != null) {
                playContainer.setCurrentPosition(position);
                mPlayList.get(index).setPosition(position);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves relative to the current position by a fraction of the duration: with duration 60000
     * and ratio 0.1, 6000 is added, so from 20000 it seeks to 26000; a negative ratio moves back.
     * The map is not updated and no entry is required.
     */
    public boolean seekTo(TextureView textureView, int index, float ratio) {
        if (textureView != null) {
            CardVideoListener playContainer = (CardVideoListener) textureView.getSurfaceTextureListener();
            if (playContainer != null) {
                int duration = playContainer.getDuration();
                int seekToSeconds = (int)(duration * ratio);
                int currentPosition = playContainer.getCurrentPosition();
                int seekTo = currentPosition + seekToSeconds;
                playContainer.setCurrentPosition(seekTo);
                return true;
            }
        }
        return false;
    }

    /**
     * Only PLAYING counts; a silent or paused video returns false.
     */
    public boolean isPlaying(int index) {
        PlayInfo info = mPlayList.get(index);
        return (info != null) ? info.getState() == State.PLAYING : false;
    }


    /**
     * True for PLAYING, PLAYING_NO_SOUND and SEEK_PAUSE; false for PAUSE or no entry.
     */
    public boolean isPlayOrSeeking(int index) {
        PlayInfo info = mPlayList.get(index);
        return (info != null && (info.getState() == State.PLAYING || info.getState() == State.SEEK_PAUSE || info.getState() == State.PLAYING_NO_SOUND));
    }

    public boolean isInTheList(int index) {
        return mPlayList.get(index) != null;
    }

    /**
     * Drops all entries without stopping any player or changing sound focus.
     */
    public void clearList() {
        mPlayList.clear();
    }

    /**
     * Keys appear in HashMap iteration order, which follows no index order.
     */
    public void printPlaying() {
        String print = "playing : ";
        Set<Integer> set = mPlayList.keySet();
        Iterator<Integer> iter = set.iterator();
        while (iter.hasNext()) {
            int i = iter.next();
            print += String.valueOf(i) + ", ";
        }
        Logger.debug(CLASS_NAME, "printPlaying", print);
    }


    /**
     * Keys are collected first and removed afterwards, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException. Example: entries 2, 3, 4,
     * 5 with visible 3 and 4 stop and remove 2 and 5. A collected listener is skipped but its
     * entry is still removed, and no onStopVideo is sent.
     */
    public void stopOthers(int vewible1, int vewible2) {
        Set<Integer> set = mPlayList.keySet();
        Iterator<Integer> iter = set.iterator();
        ArrayList<Integer> stopList = new ArrayList<Integer>();
        while (iter.hasNext()) {
            int i = iter.next();
            if(i == vewible1 || i == vewible2) continue;
            stopList.add(i);
        }

        for (int i = 0; i < stopList.size(); i++) {
            Integer key = stopList.get(i);
            PlayInfo info = mPlayList.remove(key);
            CardVideoListener playContainer = info.getVideoListener();
            if(playContainer != null) {
                playContainer.stop();
            }
        }


    }

    /**
     * Fills the caller's array with the keys; it needs at least as many slots as there are
     * entries, since a too-small array is left unfilled and the newly allocated result is
     * discarded. A larger array gets null right after the last key.
     */
    public void getPlayingIndexes(Integer[] indexes) {
        Set<Integer> set = mPlayList.keySet();
        set.toArray(indexes);
    }

    /**
     * onPlayVideo fires from the player's start callback, onStopVideo from stopVideo and
     * stopButSavePosition, onPauseVideo from pauseVideo, onSeeking from seekingPauseVideo, and
     * updateTime from the player's time updates.
     */
    public interface OnVideoPlayListener {
        void onPlayVideo(int index, int position, int duration);
        void onStopVideo(int index);
        void onPauseVideo(int index);
        void updateTime(int index, int position);
        void onCompletion(int index);
        void onSeeking(int index);
    }
}
