/*
 * Renders one cell of a card list: a photo or video poster with overlay buttons for recover,
 * favorite, info and centre play, plus a seek bar for video. makeBundle caches the child views in
 * a ViewHolder, and almost every other method reads them back through getBundle. Which overlays
 * appear is decided by the per-cell flags isVideo, isRemoved and mIsForPadding, by the playback
 * status, and by a static edit-mode flag shared by all cells. onVideoPlay and onVideoStop swap the
 * poster image and the TextureView, and setDuration and setCurrentPosition feed the seek bar.
 * handleSeekBar shows the bar, and hideSeekBar with no argument schedules mHideRunnable to fade it
 * again.
 */
package com.samsung.sphoto.module.card;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.analytics.GCAnalyticsManager;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.widget.SImageView;

/**
 * Click handling, list position and playback status all live on this view, so a shared
 * adapter-level listener can work out which cell and which button was pressed.
 */
public class CardViewElementLayout extends FrameLayout{

    private static final String CLASS_NAME = "CardViewElementLayout";
    private static final boolean DEBUG = false;

    /**
     * Delay in milliseconds before mHideRunnable fades the seek bar out. mLongTime, 1000 ms,
     * replaces it only when DEBUG is true.
     */
    private static final int mShortTime = 400;
    private static final int mLongTime = 1000;

    /**
     * Tag key under which setListIndex stores the list position on each button, so a single shared
     * click listener can read it back with getTag(TAG_POSITION).
     */
    public static final int TAG_POSITION = R.id.card_view_element_position;

    /**
     * Static, so setMode switches edit mode for every cell at once; decideMode,
     * setButtonsVisibility and onRemovePhoto read it rather than any per-cell flag.
     */
    private static boolean isEditMode = false;

    private int mIndex;

    /**
     * Plain int constants rather than an enum; setStatus stores any int without checking it
     * against these values.
     */
    public static class Status {
        static final int IDLE = 0;
        static final int PLAY = 1;
        static final int PAUSE = 2;
        static final int STOP = 3;
        static final int REMOVED = 4;
        static final int SEEKING = 5;
    }
    /**
     * Compared against PLAY, PAUSE and SEEKING by decideMode, handleSeekBar, showSeekBar and
     * mHideRunnable to choose what is shown.
     */
    private int mStatus = Status.IDLE;

    /**
     * Null until makeBundle runs and again after reset, so every method that dereferences it
     * without a check needs makeBundle to have run first.
     */
    private ViewHolder mBundle;

    private boolean isVideo;

    /** If this value is true, then this view should NOT show Button */
    private boolean mIsForPadding = false;

    /**
     * When true, showButtons and hideButtons return at once, showSeekBar does nothing, and
     * decideMode and setButtonsVisibility take their removed-item branches.
     */
    private boolean isRemoved;

    private int mDelayTime = mLongTime;

    /**
     * Kept in a field so that a later onVideoPlay or onVideoStop can remove the pending poster
     * hide before it fires.
     */
    private Runnable mPosterHideRunnable;

    /**
     * Caches the child views found once by makeBundle, so later updates avoid repeated
     * findViewById lookups.
     */
    public static class ViewHolder{
        public View imageView;
        public LinearLayout infoLayout;
        public View recoverButton;
        public View favorButton;
        public View infoButton;
        public View playCenter;
        public View buttonLayout;

        public TextureView textureView;
        public View roundFrame;

        public View lockedView;
        public View undoBg;

        public FrameLayout seekBarLayout;
        public FrameLayout seekBarTextLayout;
        public TextView duration;
        public TextView currPosition;
        /**
         * Used only by setButtonsVisibility in edit mode as the seek bar maximum; setDuration sets
         * the bar's max directly and leaves this field untouched.
         */
        public int durationMax = 0;
        public SeekBar seekBar;

        /**
         * Nulls the cached view references; durationMax keeps its value.
         */
        public void reset(){
            imageView = null;
            recoverButton = null;
            undoBg = null;
            textureView = null;
            favorButton = null;
            infoButton = null;
            playCenter = null;
            buttonLayout = null;
            roundFrame = null;
            lockedView = null;
            seekBarLayout = null;
            seekBarTextLayout = null;
            duration = null;
            currPosition = null;
            seekBar = null;
        }
    }

    /**
     * None of the constructors builds the holder; makeBundle has to be called once the child views
     * exist.
     */
    public CardViewElementLayout(Context context) {
        super(context);
    }

    public CardViewElementLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewElementLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Padding cells keep their size in the list but hide the content container and the play
     * button. setOnClickListener, setListIndex, showButtons, hideButtons and setButtonsVisibility
     * then skip their button work.
     */
    public void setIsForPadding(boolean isForPadding){
        mIsForPadding = isForPadding;
        // Throws if the layout has no content_container child, and the next line also needs
        // makeBundle to have run.
        View v = findViewById(R.id.content_container);
        v.setVisibility(isForPadding ? GONE : VISIBLE);

        getBundle().playCenter.setVisibility(isForPadding ? GONE : VISIBLE);
    }

    public boolean isForPadding(){
        return mIsForPadding;
    }

    /**
     * Must run after the card's children are inflated, because every lookup is a findViewById on
     * this view. Each later method assumes the ids resolved.
     */
    public void makeBundle(){
        mBundle = new ViewHolder();
        mBundle.imageView = findViewById(R.id.iv_card_view_image);
        mBundle.recoverButton = findViewById(R.id.btn_card_recover);
        mBundle.undoBg = findViewById(R.id.iv_card_undo_bg);
        mBundle.buttonLayout = findViewById(R.id.fl_card_view_btn_layout);
        mBundle.favorButton = findViewById(R.id.btn_card_favorite_spr);
        mBundle.infoButton = findViewById(R.id.fl_card_view_info);

        mBundle.playCenter = findViewById(R.id.btn_card_center_play);
        // The centre play button's background is replaced in code here, so a background set in the
        // layout file is overwritten.
        IconFactory.setBackgroundCompat(mBundle.playCenter, IconFactory.getDrawableForResource(R.drawable.ic_viewmode_film, 1));

        mBundle.textureView = (TextureView) findViewById(R.id.tv_card_texture_view);
        mBundle.roundFrame = findViewById(R.id.view_card_round_frame);
        mBundle.lockedView = findViewById(R.id.image_locked_view);

        mBundle.seekBarLayout = (FrameLayout) findViewById(R.id.video_seek_bar);
        // The text layout, texts and bar are looked up inside seekBarLayout, which narrows each
        // search to that subtree.
        mBundle.seekBarTextLayout = (FrameLayout) mBundle.seekBarLayout.findViewById(R.id.fl_video_seek_bar_text_layout);
        mBundle.duration = (TextView) mBundle.seekBarTextLayout.findViewById(R.id.tv_video_seek_duration);
        mBundle.currPosition = (TextView) mBundle.seekBarTextLayout.findViewById(R.id.tv_video_seek_current_pos);
        mBundle.seekBar = (SeekBar) mBundle.seekBarLayout.findViewById(R.id.sb_video_seek_bar);
    }

    /**
     * Deliberately does not call super: the card itself gets no click listener, and the listener
     * is wired to the recover, favorite and info buttons and their inner views instead.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        if(!mIsForPadding){
            ViewHolder bundle = getBundle();
            bundle.recoverButton.setOnClickListener(l);
            bundle.favorButton.setOnClickListener(l);
            bundle.infoButton.setOnClickListener(l);
            // The inner recover and info views get the same listener, so a tap on the inner view
            // is still handled. The listener must tell the views apart by id.
            bundle.recoverButton.findViewById(R.id.btn_card_recover_spr).setOnClickListener(l);
            bundle.infoButton.findViewById(R.id.btn_card_view_info).setOnClickListener(l);
        }
    }

    /**
     * The position goes into each button's tag so the shared click listener can read which row was
     * tapped. mIndex is stored even for padding cells.
     */
    public void setListIndex(int index) {
        if(!mIsForPadding){
            ViewHolder bundle = getBundle();
            bundle.recoverButton.setTag(TAG_POSITION, index);
            bundle.favorButton.setTag(TAG_POSITION, index);
            bundle.infoButton.setTag(TAG_POSITION, index);
            // Only the inner info view receives the tag; the inner recover view that
            // setOnClickListener wires does not get one.
            bundle.infoButton.findViewById(R.id.btn_card_view_info)
                .setTag(TAG_POSITION, index);
        }
        mIndex = index;
    }

    public void setIsVideo(boolean video) {
        this.isVideo = video;
    }

    public void setRemoved(boolean isRemoved){
        this.isRemoved = isRemoved;
    }

    public int getListIndex() {
        return mIndex;
    }

    public ViewHolder getBundle(){
        return mBundle;
    }


    /**
     * Tears the cell down completely: it cancels a pending image load, drops the drawable, clears
     * the holder and removes every child view. After this, getBundle returns null until makeBundle
     * runs on newly added children.
     */
    public void reset(){
        ViewHolder bundle = getBundle();

        if(bundle != null){
            // The cast requires the image view to be an SImageView, otherwise a ClassCastException
            // is thrown.
            Drawable d = ((SImageView)(bundle.imageView)).getDrawableWrapper();
            if(d != null){
                // Detaching the callback stops the drawable from invalidating this view after it
                // has been released.
                d.setCallback(null);
            }
            Logger.debug(CLASS_NAME, "reset", "drawable : " + d);
            ((SImageView)(bundle.imageView)).cancelLoadImage();
            ((SImageView)(bundle.imageView)).setDrawableWrapper(null);

            this.mBundle.reset();
            this.mBundle = null;

            // Removing the children means a later makeBundle finds nothing unless the layout is
            // inflated again.
            this.removeAllViews();
        }
    }

    public static boolean isEditMode(){
        return isEditMode;
    }

    public static void setMode(boolean editMode) {
        isEditMode = editMode;
    }

    /**
     * No validation is done; callers should pass one of the Status constants.
     */
    public void setStatus(int state) {
        mStatus = state;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Chooses among three paths: removed icons, buttons shown in edit mode, or buttons hidden
     * otherwise. hideButtons is told the video is playing only when the status is PLAY, and
     * duringPause is false, so the seek bar fade is included.
     */
    public void decideMode() {
        Logger.debug(CLASS_NAME, "decideMode", "");
        boolean editMode = CardViewElementLayout.isEditMode();
        int status = getStatus();
        if(isRemoved){
            showRemovedIcons();
        } else {
            if(editMode){
                showButtons(isVideo, false);
            } else{
                hideButtons(isVideo, (status == Status.PLAY), false);
            }
        }

    }

    /**
     * Fades the info layout and button layout in and shows the favorite button, but hides the play
     * button for video. It returns false on every path.
     */
    public boolean showButtonsOnPause() {
        ViewHolder B = getBundle();
        final LinearLayout infoLayout = B.infoLayout;
        final View layout = B.buttonLayout;
        final View playButton = B.playCenter;
        final View favorButton = B.favorButton;

        infoLayout.setVisibility(View.VISIBLE);

        // Cancelling first stops an earlier fade on the same view from fighting this one; the
        // alpha then animates from its current value to 1.
        infoLayout.animate().cancel();
        infoLayout.animate().alpha(1F).setDuration(IconFactory.getAnimShortDuration())
        .setListener(new AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {
                // Favorite is re-enabled only for video, at the moment the fade starts.
                if(isVideo)
                    favorButton.setEnabled(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        if(isVideo) {
            setViewVisibility(playButton, false);
        }

        setViewVisibility(favorButton, true);

        layout.setVisibility(View.VISIBLE);
        layout.animate().cancel();
        layout.animate().alpha(1F).setDuration(IconFactory.getAnimShortDuration());
        return false;
    }

    private void showRemovedIcons() {
    }

    /**
     * Returns false for removed cells, padding cells and whenever isPlaying is true. It returns
     * true without animating when the button layout is already at alpha 1, and true after starting
     * the fade-in.
     */
    public boolean showButtons(final boolean isVideo, final boolean isPlaying) {
        boolean viewDataChanged = false;
        // Don't show buttons for removed items
        if(isRemoved){
            return viewDataChanged;
        }

        if (!mIsForPadding) {
            ViewHolder B = getBundle();
            final View layout = B.buttonLayout;
            final View infoLayout = B.infoLayout;
            final View playButton = B.playCenter;
            final View favorButton = B.favorButton;
            final View infoButton = B.infoButton;
            final FrameLayout seekBar = B.seekBarLayout;

            if(!isPlaying) {
                if(isVideo) {
                    // The play button is shown before the alpha check below, so it reappears even
                    // when the early return is taken.
                    showViewAnimation(mBundle.playCenter, true);
                }

                // An alpha of exactly 1 is used as the mark that the buttons are already fully
                // shown, which avoids restarting the fade.
                if(layout.getAlpha() == 1F){
                    return true;
                }

                layout.setVisibility(View.VISIBLE);

                layout.animate().cancel();
                // The listener set here stays on this view's animator, because animate() returns
                // the same animator each time. The later fade on this layout therefore also fires
                // it, and the seek bar is shown when that fade ends.
                layout.animate().alpha(1F).setDuration(IconFactory.getAnimShortDuration())
                    .setListener(new AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if(isVideo){
                            favorButton.setEnabled(true);
                            infoButton.setEnabled(true);
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The seek bar becomes visible only once the button fade has finished.
                        seekBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                if(isVideo) {
                    if(!isPlaying){
                        Logger.debug(CLASS_NAME, "showButtons",
                                "isVideo: true, is NOT Playing");
                        setViewVisibility(favorButton, true);
                        setViewVisibility(infoButton, true);
                        // Goes through showSeekBar, which does nothing when mShowing is already
                        // true, when the cell is removed or not a video, or when the status is
                        // PLAY.
                        showSeekBar(false);
                    } else {
                        Logger.debug(CLASS_NAME, "showButtons", "isVideo: true, isPlaying");
                        if(seekBar.getVisibility() == View.VISIBLE) {
                            Logger.debug(CLASS_NAME, "showButtons",
                                    "isVideo: true, isPlaying: visibility turned off");
                            seekBar.animate().cancel();
                            seekBar.animate().alpha(0f).setDuration(IconFactory
                                    .getAnimShortDuration());

                        }
                    }
                }

                // setViewVisibility snaps the layout straight to alpha 1 and cancels the fade just
                // started, so the buttons appear at once.
                setViewVisibility(layout, true);

                layout.setVisibility(View.VISIBLE);

                layout.animate().cancel();
                layout.animate().alpha(1F).setDuration(IconFactory.getAnimShortDuration());

                // While buttons are shown no video is playing, so the screen no longer has to be
                // held on.
                B.textureView.setKeepScreenOn(false);

                viewDataChanged = true;
            }
        }

        return viewDataChanged;
    }

    /**
     * Returns false for removed and padding cells and for video during a pause. It returns true
     * without animating when the button layout is already at alpha 0, and true after hiding.
     */
    public boolean hideButtons(final boolean isVideo, final boolean isPlaying,
            final boolean duringPause) {
        boolean viewDataChanged = false;

        // Don't hide buttons for removed items
        if(isRemoved){
            return viewDataChanged;
        }

        if (!mIsForPadding) {
            // During a pause the video's buttons stay as they are, which is how handleSeekBar
            // keeps them while it shows the bar.
            if (isVideo && duringPause) {
                return viewDataChanged;
            }

            final ViewHolder B = getBundle();
            final View layout = B.buttonLayout;
            final View buttonLayout = B.buttonLayout;
            final View playButton = B.playCenter;
            final View favorButton = B.favorButton;
            final View infoButton = B.infoButton;
            final FrameLayout seekBar = B.seekBarLayout;
            final LinearLayout infoLayout = B.infoLayout;

            // Alpha 0 means already hidden; returning early avoids reattaching listeners and
            // running the fades again.
            if(layout.getAlpha() == 0F){
                return true;
            }

            layout.animate().cancel();
            // A zero-duration fade still reports through the listener, so the buttons are disabled
            // on start and set to GONE on end like a timed fade.
            layout.animate().alpha(0F).setDuration(0)
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        favorButton.setEnabled(false);
                        infoButton.setEnabled(false);

                        // A paused or stopped video keeps its play button enabled while the other
                        // buttons are disabled.
                        if (isVideo && (isPlaying == false)) {
                            playButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The alpha check keeps the views visible if some later change raised the
                        // alpha again before this end callback ran.
                        if(layout.getAlpha() == 0F){
                            layout.setVisibility(View.GONE);
                            favorButton.setVisibility(View.GONE);
                            infoButton.setVisibility(View.GONE);
                            buttonLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            // Outside a pause the seek bar is faded out at once. The end and cancel callbacks both
            // clear mShowing so showSeekBar can show it again later.
            if(!duringPause) {
                seekBar.animate().cancel();
                seekBar.animate().alpha(0f).setDuration(0)
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                seekBar.setVisibility(View.GONE);
                                // mShowing is cleared only when this fade finishes or is
                                // cancelled, not when it is started.
                                mShowing = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                seekBar.setVisibility(View.GONE);
                                mShowing = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

            }
            if(isVideo) {
                if(isPlaying){
                    Logger.debug(CLASS_NAME, "hideButtons", "isVideo && isPlaying");
                    setViewVisibility(playButton, false);
                    // Uses the public hideSeekBar, which applies only to video cells and sets the
                    // bar GONE immediately.
                    hideSeekBar(false);
                }  else{

                    if(duringPause) {
                        Logger.debug(CLASS_NAME, "hideButtons",
                                "isVideo && !isPlaying: during pause");
                        setViewVisibility(playButton, false);
                    } else {
                        Logger.debug(CLASS_NAME, "hideButtons",
                                "isVideo && !isPlaying: !during pause");
                        seekBar.animate().cancel();
                        // The listener attached above stays on this animator, so this second
                        // zero-length fade also sets the bar GONE and clears mShowing when it
                        // ends.
                        seekBar.animate().alpha(0f).setDuration(0);

                    }
                }
            }
            // Repeats the zero-length fade on the button layout, and it keeps the end listener
            // attached above.
            layout.animate().cancel();
            layout.animate().alpha(0F).setDuration(0);

            viewDataChanged = true;
        }

        return viewDataChanged;
    }

    /**
     * Checks for a missing play view, but not for a missing bundle, so makeBundle must already
     * have run.
     */
    public void hidePlayButtonOnResume() {        
        View playButton = getBundle().playCenter;
        if(playButton != null){
            setViewVisibility(playButton, false);    
        }
        
    }

    /**
     * Applies visibility without animation (through setViewVisibility) from removed, editMode,
     * status and isVideo; a removed cell takes priority over edit mode.
     */
    public void setButtonsVisibility() {
        boolean editMode = isEditMode();
        int status = getStatus();
        boolean removed = isRemoved;

        // Padding cells keep whatever state setIsForPadding gave them.
        if(mIsForPadding)
            return;

        Logger.debug(CLASS_NAME, "setButtonsVisibility",
                "editMode : " + editMode + ", status : " + status);
        ViewHolder bundle = getBundle();

        if(removed){
            setViewVisibility(bundle.buttonLayout, true);
            setViewVisibility(bundle.playCenter, false);
            setViewVisibility(bundle.recoverButton, true);
            setViewVisibility(bundle.buttonLayout, true);
            // The recover button sits inside a layout drawn at 0.3 alpha, which dims the whole
            // overlay of a removed card.
            bundle.buttonLayout.setAlpha(0.3f);
            setViewVisibility(bundle.favorButton, false);
            setViewVisibility(bundle.infoButton, false);
            setViewVisibility(bundle.seekBarLayout, false);
        } else{
            if(editMode){
                // IDLE, PLAY, PAUSE and STOP share one branch. REMOVED and SEEKING change nothing
                // here.
                switch(status){

                case Status.IDLE:
                case Status.PLAY:
                case Status.PAUSE:
                case Status.STOP:
                    Logger.debug(CLASS_NAME, "setButtonsVisibility",
                            "editMode: " + editMode + ", STOP");
                    if(isVideo){
                        // Fetches the bar again by id instead of using bundle.seekBar, and guards
                        // against its absence before setting the max.
                        SeekBar seekBar = (SeekBar) bundle.seekBarLayout.findViewById(R.id.sb_video_seek_bar);
                        if (seekBar != null) {
                            Logger.debug(CLASS_NAME, "setButtonsVisibility",
                                    "editMode: SeekBar not null");
                            seekBar.setMax(bundle.durationMax);
                            // The position text goes back to zero, but the bar's progress is not
                            // reset here.
                            bundle.currPosition.setText("00:00");
                        } else {
                            Logger.debug(CLASS_NAME, "setButtonsVisibility",
                                    "editMode: SeekBar == null");
                        }

                        setViewVisibility(bundle.favorButton, true);
                        setViewVisibility(bundle.infoButton, true);
                        setViewVisibility(bundle.seekBarLayout, true);
                        setViewVisibility(bundle.playCenter, true);

                    } else{
                        setViewVisibility(bundle.favorButton, false);
                        setViewVisibility(bundle.infoButton, false);
                        setViewVisibility(bundle.seekBarLayout, false);
                        setViewVisibility(bundle.playCenter, false);
                    }
                    setViewVisibility(bundle.buttonLayout, true);
                    setViewVisibility(bundle.buttonLayout, true);

                    break;
                case Status.REMOVED:
                    break;
                }
            } else{
                // Outside edit mode a video shows only the centre play button; the button layout,
                // favorite and info are hidden for every status from IDLE to STOP.
                switch(status){
                case Status.IDLE:
                case Status.PLAY:
                case Status.PAUSE:
                case Status.STOP:
                    if(isVideo){
                        setViewVisibility(bundle.playCenter, true);
                        // Don't show SeekBar on start page
                        setViewVisibility(bundle.seekBarLayout, false);
                        Logger.debug(CLASS_NAME, "setButtonsVisibility",
                                "SeekBar Hided");
                    } else{
                        setViewVisibility(bundle.playCenter, false);
                    }
                    setViewVisibility(bundle.buttonLayout, false);
                    setViewVisibility(bundle.favorButton, false);
                    setViewVisibility(bundle.infoButton, false);
                    break;
                case Status.REMOVED:
                    break;
                }
            }
        }
    }

    /**
     * Animates a card into or out of the removed state. Removing dims the image to 0.3 alpha,
     * hides the video surface and fades out every button except recover, which fades in. Restoring
     * reverses this, and the buttons end at alpha 1 in edit mode and 0 otherwise.
     */
    public void onRemovePhoto(boolean isRemoved) {

        ViewHolder bundle = getBundle();
        final View imageView = bundle.imageView;
        final LinearLayout infoLayout = bundle.infoLayout;
        final View recover = bundle.recoverButton;
        final View favor = bundle.favorButton;
        final View playButton = bundle.playCenter;
        final View infoButton = bundle.infoButton;
        // This local holds the seek bar layout, not bundle.buttonLayout; it is faded together with
        // the buttons.
        final View buttonLayout = bundle.seekBarLayout;
        final SeekBar seekBar = bundle.seekBar;
        final View textureView = bundle.textureView;

        if(isRemoved){
            imageView.animate().cancel();
            imageView.animate().alpha(0.3f).setDuration(IconFactory.getAnimShortDuration());

            textureView.animate().cancel();
            // The texture view is hidden at once rather than faded, so no video frame stays drawn
            // over the dimmed poster.
            textureView.setAlpha(0f);
            textureView.setVisibility(View.GONE);

            if(isVideo){
            }

            // Each fade-out disables its button while fading and re-enables it at the end. The
            // view goes GONE only if its alpha actually reached 0.
            favor.animate().cancel();
            favor.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration())
                .setListener(new AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        favor.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        favor.setEnabled(true);
                        if (favor.getAlpha() == 0F) {
                            favor.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                playButton.animate().cancel();
                playButton.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration())
                    .setListener(new AnimatorListener(){
                            @Override
                            public void onAnimationStart(Animator animation) {
                                playButton.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                playButton.setEnabled(true);
                                if (playButton.getAlpha() == 0F) {
                                    playButton.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                });

                infoButton.animate().cancel();
                infoButton.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration())
                .setListener(new AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animation) {
                        infoButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        infoButton.setEnabled(true);
                        if (infoButton.getAlpha() == 0F) {
                            infoButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                buttonLayout.animate().cancel();
                buttonLayout.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration())
                    .setListener(new AnimatorListener(){
                        @Override
                        public void onAnimationStart(Animator animation) {
                            buttonLayout.setEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            buttonLayout.setEnabled(true);
                            if(buttonLayout.getAlpha() == 0F){
                                buttonLayout.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                });

                recover.animate().cancel();
                recover.setVisibility(View.VISIBLE);
                recover.setAlpha(0F);
                // setListener(null) clears any listener left on this view's animator by an earlier
                // fade, so no old end callback hides recover again.
                recover.animate().alpha(1F)
                    .setDuration(IconFactory.getAnimShortDuration())
                    .setListener(null);
        } else{
            // degree is the target alpha of the restored buttons: 1 in edit mode, where buttons
            // are shown, and 0 otherwise.
            float degree = 0F;
            if(isEditMode()) {
                degree = 1F;
            }

            imageView.animate().cancel();
            imageView.animate().alpha(1F).setDuration(IconFactory.getAnimShortDuration());

            textureView.setVisibility(View.VISIBLE);
            textureView.animate().cancel();
            // The start delay stays on this view's animator and delays the 50 ms fade that
            // follows. With a short duration of 300 ms, for example, the video fades in between
            // 250 and 300 ms, finishing with the image fade.
            textureView.animate().setStartDelay(IconFactory.getAnimShortDuration() - 50);
            textureView.animate().alpha(1F).setDuration(50);
            if(isVideo){
                playButton.animate().cancel();
                playButton.setVisibility(View.VISIBLE);
                // Listeners are cleared so a removal fade's end callback cannot set these views
                // GONE after they reach alpha 0 here.
                playButton.animate().alpha(degree).setDuration(IconFactory.getAnimShortDuration()).setListener(null);

                favor.animate().cancel();
                favor.setVisibility(View.VISIBLE);
                favor.animate().alpha(degree)
                    .setDuration(IconFactory.getAnimShortDuration()).setListener(null);

                infoButton.animate().cancel();
                infoButton.setVisibility(View.VISIBLE);
                infoButton.animate().alpha(degree)
                    .setDuration(IconFactory.getAnimShortDuration()).setListener(null);

                buttonLayout.animate().cancel();
                buttonLayout.setVisibility(View.VISIBLE);
                buttonLayout.animate().alpha(degree)
                    .setDuration(IconFactory.getAnimShortDuration()).setListener(null);

                // The bar is disabled and rewound; onVideoPlay and onVideoStop enable it again.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
            }
            recover.animate().cancel();
            recover.animate().alpha(0f).setDuration(IconFactory.getAnimShortDuration()).setListener(new AnimatorListener(){
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.debug(CLASS_NAME, "deletePhoto", "anim start");
                    recover.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.debug(CLASS_NAME, "deletePhoto", "anim end");
                    recover.setEnabled(true);
                    if (recover.getAlpha() == 0F) {
                        recover.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // Outside edit mode the bundle's button layout is faded out as well, matching the
            // hidden state that setButtonsVisibility uses there.
            if(!isEditMode()){
                View layout = bundle.buttonLayout;
                layout.animate().cancel();
                layout.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration());
            }
        }
    }

    /**
     * Hides the poster after 500 ms so the TextureView below it is uncovered, enables seeking,
     * keeps the screen on and fades out the play button.
     */
    public void onVideoPlay() {
        Logger.d(CLASS_NAME, "onVideoPlay", "");

        final ViewHolder holder = getBundle();

        if(null != holder){
            // Cancels the hide left over from an earlier play call, so only the newest one is
            // pending.
            removeCallbacks(mPosterHideRunnable);
            mPosterHideRunnable = new Runnable() {
                @Override
                public void run() {
                    if (holder != null && holder.imageView != null) {
                        holder.imageView.setVisibility(View.GONE);
                    }
                }
            };
            // The delay leaves the poster covering the surface for the first 500 ms after play.
            postDelayed(mPosterHideRunnable, 500);

            holder.seekBar.setEnabled(true);
            holder.textureView.setKeepScreenOn(true);
            showViewAnimation(holder.playCenter, false);
        }
    }

    /**
     * Reverses onVideoPlay: the surface goes away, the poster returns, the screen is released and
     * the play button fades back in.
     */
    public void onVideoStop() {
        Logger.d(CLASS_NAME, "onVideoStop", "");

        final ViewHolder holder = getBundle();

        if(null != holder){
            // Without this, a play that was still waiting to hide the poster would hide it after
            // the stop.
            removeCallbacks(mPosterHideRunnable);
            // Alpha is reset to 1 while the view is GONE, so a later play shows it at full
            // opacity.
            holder.textureView.setAlpha(1f);
            holder.textureView.setVisibility(View.GONE);
            holder.textureView.setKeepScreenOn(false);
            holder.imageView.setVisibility(View.VISIBLE);

            holder.seekBar.setEnabled(true);

            showViewAnimation(holder.playCenter, true);
        }
    }

    /**
     * Visibility and alpha are set together, so a view that setViewVisibility shows is never left
     * invisible at alpha 0 from an earlier fade.
     */
    private static void setViewVisibility(View view, boolean b) {
        if(b) {
            // Cancelling stops a running fade from changing the alpha again on its next frame.
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(view, 1f);
        } else{
            view.animate().cancel();
            view.setVisibility(GONE);
            ViewHelper.setAlpha(view, 0f);
        }
    }

    /**
     * Shows a view at once and fades its alpha to 1, or fades it to 0 and only then makes it GONE.
     * A null view is ignored.
     */
    private static void showViewAnimation(final View view, final boolean show) {
        if(null == view){
            return;
        }

        Logger.d(CLASS_NAME, "showViewAnimation", "show: " + show);
        if(show) {
            view.setVisibility(View.VISIBLE);
            view.animate().cancel();
            view.animate().alpha(1f).setDuration(IconFactory.getAnimShortDuration());
        } else {
            view.animate().cancel();
            view.animate().alpha(0F).setDuration(IconFactory.getAnimShortDuration())
                .setListener(new AnimatorListener(){
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If a show started in the meantime has raised the alpha, the view is left
                        // visible.
                        if(view.getAlpha() == 0F){
                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
        }
    }

    /**
     * Rotates the overlay buttons by the device angle and re-sizes and re-orients the seek bar
     * texts. 0 and 180 keep wrap-content heights, and 90 and 270 use a fixed side-margin height.
     */
    public void setRotation(int degree) {
        ViewHolder B = getBundle();
        B.recoverButton.setRotation(degree);
        B.favorButton.setRotation(degree);
        B.infoButton.setRotation(degree);
        B.playCenter.setRotation(degree);
        FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) B.seekBarLayout.getLayoutParams();

        FrameLayout textLayout = B.seekBarTextLayout;
        ViewGroup.LayoutParams textParams = textLayout.getLayoutParams();

        // Only multiples of 180 reset the texts' Y translation; other angles leave it as it was.
        if(degree % 180 == 0) {
            // Texts Y translation
            B.currPosition.setTranslationY(0);
            B.duration.setTranslationY(0);
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            textParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        } else{
            Logger.debug(CLASS_NAME, "setRotation", "width : " + getResources().getDimensionPixelSize
                    (R.dimen.cardview_video_seek_bar_side_margin));
            // Both the bar layout and its text layout get the same fixed height from the
            // side-margin dimension.
            params.height = getResources().getDimensionPixelSize(R.dimen.cardview_video_seek_bar_side_margin);
            textParams.height = getResources().getDimensionPixelSize(R.dimen.cardview_video_seek_bar_side_margin);
        }

        // For 270, the bar is flipped by 180 and the texts are turned by a further 90 inside it,
        // giving 270 in total. Other angles use the raw degree with an unflipped bar.
        if(degree == 270) {
            B.seekBarLayout.setRotation(180);
            B.currPosition.setRotation(90);
            B.duration.setRotation(90);
        } else{
            B.seekBarLayout.setRotation(0);
            B.currPosition.setRotation(degree);
            B.duration.setRotation(degree);
        }
        
        // The changed params are set back on the views so the new heights take effect in the next
        // layout pass.
        textLayout.setLayoutParams(textParams);
        B.seekBarLayout.setLayoutParams(params);
    }

    /**
     * The seek bar max becomes the duration itself, so progress values are in the same
     * milliseconds that getTime formats.
     */
    public void setDuration(int duration) {
        ViewHolder B = getBundle();
        B.seekBar.setMax(duration);
        B.duration.setText(getTime(duration));
    }

    /**
     * Progress and text come from the same value, so the label and the thumb stay in step.
     */
    public void setCurrentPosition(int currPosition) {
        ViewHolder B = getBundle();
        B.seekBar.setProgress(currPosition);
        B.currPosition.setText(getTime(currPosition));
    }

    /**
     * Pads values below 10 to two digits: 5 gives "05", and 12 gives "12".
     */
    private static String addZero(int n) {
        return (n < 10 ? "0" + n : String.valueOf(n));
    }

    /**
     * Splits milliseconds into h:mm:ss. For example, 3,725,000 gives ss=3725, mm=62 and hh=1, then
     * mm=2 and ss=5 after the modulo, which prints "01:02:05". 65,000 has no hours and prints
     * "01:05".
     */
    public static String getTime(int duration) {
        int ss = duration / 1000;
        int mm = ss / 60;
        int hh = mm / 60;

        mm %= 60;
        ss %= 60;

        String time = "";
        if (hh > 0) {
            // addZero already gives two characters for values under 100, so the %2s width adds no
            // padding there.
            time = String.format("%2s:%2s:%2s", addZero(hh), addZero(mm), addZero(ss));
        } else {
            time = String.format("%2s:%2s", addZero(mm), addZero(ss));
        }

        return time;
    }

    /**
     * Tracks whether the seek bar counts as shown. showSeekBar returns when it is true, and
     * hideSeekBar without an argument schedules a hide only when it is true.
     */
    private boolean mShowing = false;
    /**
     * Reacts to a status change. PAUSE shows the bar at once, SEEKING shows it and starts the 400
     * ms hide countdown, and PLAY only logs. mShowing ends up true in every case.
     */
    public void handleSeekBar() {
        Logger.debug(CLASS_NAME, "handleSeekBar", "getStatus(): " + getStatus());

        ViewHolder B = getBundle();

        // STATUS: PAUSE
        if(getStatus() == Status.PAUSE) {
            Logger.debug(CLASS_NAME, "handleSeekBar",
                    "getStatus() == Status.PAUSE");

            showSeekBar(true);
            // With isVideo true and duringPause true, hideButtons returns at its pause check.
            hideButtons(true, false, true);
        } else if(getStatus() == Status.PLAY){
            Logger.debug(CLASS_NAME, "handleSeekBar",
                    "getStatus() == Status.PLAY");
        // STATUS: SEEKING
        } else if(getStatus() == Status.SEEKING) {
            Logger.debug(CLASS_NAME, "handleSeekBar",
                    "getStatus() == Status.SEEKING");

            // Repeated SEEKING calls keep reposting the hide, so the bar fades out 400 ms after
            // the last one.
            showSeekBar(true);
            hideSeekBar();
        }
        // Set even for PLAY and other statuses, which makes later showSeekBar calls return early
        // until something clears it.
        mShowing = true;
    }

    /**
     * Does nothing for removed or non-video cells, while already showing, or during PLAY. now=true
     * makes the bar appear at full alpha at once; false fades it in.
     */
    public void showSeekBar(boolean now) {
        Logger.debug(CLASS_NAME, "showSeekBar", "isRemoved: " + isRemoved);
        if(mShowing || !isVideo || isRemoved){
            return;
        }

        if(getStatus() == Status.PLAY){
            Logger.debug(CLASS_NAME, "showSeekBar", "Status == Status.Play");
            return;
        }

        ViewHolder B = getBundle();
        if(now) {
            B.seekBarLayout.animate().cancel();
            B.seekBarLayout.setAlpha(1f);
            B.seekBarLayout.setVisibility(View.VISIBLE);
        } else {
            B.seekBarLayout.animate().cancel();
            B.seekBarLayout.animate().alpha(1f).setDuration(IconFactory.getAnimShortDuration());
            B.seekBarLayout.setVisibility(View.VISIBLE);
        }

        mShowing = true;
    }

    /**
     * Replaces any pending hide with a new one, so the fade starts mShortTime after the latest
     * call while the bar is shown.
     */
    private void hideSeekBar() {
        if (mShowing) {
            removeCallbacks(mHideRunnable);
            postDelayed(mHideRunnable, (DEBUG) ? mLongTime : mShortTime);
        }
    }

    /**
     * Applies only to video cells. In both branches the bar ends up GONE straight away, and
     * mShowing is cleared so showSeekBar can show it again.
     */
    public void hideSeekBar(boolean now) {
        Logger.debug(CLASS_NAME, "hideSeekBar", "");

        if(isVideo){
            ViewHolder B = getBundle();

            if (now) {
                B.seekBarLayout.animate().cancel();
                B.seekBarLayout.setAlpha(0f);
                B.seekBarLayout.setVisibility(View.GONE);
            } else {
                B.seekBarLayout.animate().cancel();
                B.seekBarLayout.animate().alpha(0f).setDuration(IconFactory.getAnimShortDuration());
                B.seekBarLayout.setVisibility(View.GONE);
            }

            Logger.debug(CLASS_NAME, "hideSeekBar", "");
            mShowing = false;
        }
    }

    /**
     * Runs mShortTime after the last hideSeekBar() call. When paused it brings the buttons back,
     * then fades the bar to INVISIBLE and reports the view event.
     */
    private Runnable mHideRunnable = new Runnable() {
        public void run() {
            // Checks the holder because the cell may have been reset while the runnable was
            // pending.
            if(getStatus() == Status.PAUSE && getBundle() != null){
                showButtons(true, false);
            }

            final ViewHolder holder = getBundle();
            if (holder != null && holder.seekBarLayout != null) {
                holder.seekBarLayout.animate().cancel();
                holder.seekBarLayout.animate().alpha(0f).setDuration(IconFactory.getAnimShortDuration())
                        .setListener(new AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (holder != null && holder.seekBarLayout != null
                                        && holder.seekBarLayout.getAlpha() == 0F) {
                                    // INVISIBLE rather than GONE keeps the bar's space in the
                                    // layout. The report is sent only when the fade really reached
                                    // alpha 0.
                                    holder.seekBarLayout.setVisibility(View.INVISIBLE);
                                    reportSeekBarForGA();
                                }
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                // Cleared when the fade starts, not when it ends, so a showSeekBar during the fade
                // may show the bar again.
                mShowing = false;
            }
        }
    };

    /**
     * Builds the TextureView transform that rotates video content by degree while keeping it
     * inside the view's bounds. It uses the layout params' width and height as the view size and
     * returns early when there is no holder or no params.
     */
    public void calculateTextureViewMatrix(final int degree) {
        ViewHolder B = getBundle();
        if(null == B){
            return;
        }

        final TextureView view = B.textureView;
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null){
            return;
        }


        Matrix matrix = new Matrix();
        float scaleX = 1F;
        float scaleY = 1F;
        float translateX = 0F;
        float translateY = 0F;

        // At 180 the content is rotated about the origin, so it is moved back by the full width
        // and height. At 0 no scale or move is applied.
        if (degree % 180 == 0) {
            if (degree % 360 == 180) {
                translateX = scaleX * params.width;
                translateY = scaleY * params.height;
            }
        } else {
            // For 90 or 270 the axes are swapped so the rotated content fills the view. At
            // 1080×1920, for example, scaleX=1920/1080≈1.78 and scaleY=0.5625. A 90 rotation then
            // spans x from −1080 to 0, and translating by width 1080 brings it back.
            scaleX = (float)params.height / (float)params.width;
            scaleY = (float)params.width / (float)params.height;
            if(degree % 360 == 90){
                translateX = params.width;
            } else{
                translateY = params.height;
            }
        }
        // Order matters: scale first, then rotate about the origin, then translate. Changing the
        // order would move the content out of the view.
        matrix.setScale(scaleX, scaleY);
        matrix.postRotate(degree);
        matrix.postTranslate(translateX, translateY);
        view.setTransform(matrix);

    }

    /**
     * Sends one analytics event whose action depends on whether the current orientation is a
     * multiple of 180, with separate actions for portrait and landscape.
     */
    private void reportSeekBarForGA() {
        if(CardViewUtils.getOrientation() % 180 == 0){
            GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view,
                    R.string.ga_event_action_view_seek_bar_portrait, null, CLASS_NAME, "reportSeekBarForGA");
        } else{
            GCAnalyticsManager.AppTrack.sendEvent(R.string.ga_event_category_view,
                    R.string.ga_event_action_view_seek_bar_landscape, null, CLASS_NAME, "reportSeekBarForGA");
        }
    }
}
