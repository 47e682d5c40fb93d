/*
 * Backs a grid of photo albums (folders) with card views, each card showing up to four thumbnails
 * plus badges for favourite, SD card, new images and trust or sync state. getView builds or reuses
 * a card, keeping its child views in a holder stored under a view tag, and fills it differently
 * for the "all", "photo all" and "video all" albums, the add-folder entry and ordinary folders.
 * Only the "all" card is animated: a handler on that card's holder re-posts a runnable that flips
 * one front/back thumbnail pair at a time and loads a random photo into the face that will show
 * next. Animation state (holder, index, side, photo list) lives in adapter fields shared by
 * getView, the runnables and the recycler listener. setAllAlbums should be called before views are
 * bound, since every layout branch compares items to those albums.
 */
package com.samsung.sphoto.module.folderlist;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.d2d.DBManager;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.decoder.Wrapper.TransitionBitmapDrawable;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.widget.DonutProgress;
import com.samsung.sphoto.util.widget.FolderThumbImageView;
import com.samsung.sphoto.util.widget.SquareFrameLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Binds Album items to card views; which layout a card gets depends on equality with the special
 * albums passed to setAllAlbums and on FolderListMode.getCurrentMode().
 */
public class FolderListAdapter extends ArrayAdapter<Album> {
    private static final String CLASS_NAME = "FolderListAdapter";
    public static final boolean DEBUG = true;

    private Context mContext;
    private LayoutInflater inflater = null;
    private int resId;
    /**
     * Background drawables are built once in init and shared by every card, so they are set on
     * views without being mutated per card.
     */
    private Drawable mAllBg = null;
    private Drawable mVideoBg = null;
    private Drawable mNormalBg = null;
    private Drawable mSelectedBg = null;
    private Drawable mAddAlbumBg = null;
    /**
     * Grid position highlighted in TRUST_LIST mode; -1 matches no position, so nothing is
     * highlighted until setSelectedPosition is called.
     */
    private int mSelectedPosition = -1;
    /**
     * Name text colours read in init; they are overwritten by setDim, which runs later in the same
     * getView pass on most branches.
     */
    private int mNormalColor = 0;
    private int mSelectedColor = 0;

    private static final int NUMBER_OF_ELEMENTS = 4;
    /**
     * Eight thumbnail view ids: indices 0 to 3 are the front faces and 4 to 7 the back faces, so
     * the back of front image i is always at i + NUMBER_OF_ELEMENTS, the offset the flip animation
     * relies on.
     */
    private static final int[] ELEMENT_IDS = {
            R.id.folder_list_element_image_1,
            R.id.folder_list_element_image_2,
            R.id.folder_list_element_image_3,
            R.id.folder_list_element_image_4,
            R.id.folder_list_element_image_1_back,
            R.id.folder_list_element_image_2_back,
            R.id.folder_list_element_image_3_back,
            R.id.folder_list_element_image_4_back
    };
    /**
     * One lock overlay per front thumbnail, fetched into the holder in the same order as the first
     * four ELEMENT_IDS.
     */
    private static final int[] ELEMENT_LOCK_VIEW_IDS = {
            R.id.image_locked_view_1,
            R.id.image_locked_view_2,
            R.id.image_locked_view_3,
            R.id.image_locked_view_4
    };
    private static final int TAG_ANIM_RUNNING = R.id.folder_list_animation;
    private static final int TAG_BUNDLE = R.id.card_view_element_bundle;
    /**
     * Milliseconds between two flips once the "all" card animation is running.
     */
    private static final int ANIMATION_TIME_DELAY = 4000;
    /**
     * Milliseconds before the first flip after getView starts the animation, and also the delay
     * clearElementAnimation waits before resetting the card.
     */
    private static final int ANIMATION_START_OFSET = 2000;
    /**
     * Which side is showing on the flip pairs: true means front images 0 to 3 are visible and the
     * next flip turns them to their backs.
     */
    private boolean mIsAnimationFront = true;
    /**
     * Pair flipped next, cycling 0 to 3; each time it wraps to 0 mIsAnimationFront is toggled.
     */
    private int mAnimationElementIndex = 0;
    /**
     * Photos of the "all" album taken in getView; the animation picks its random images from this
     * list.
     */
    private ArrayList<Photo> mAnimPhotoList = new ArrayList<Photo>();
    private GridView mGridView;
    /**
     * Holder of the card currently running the flip animation; its handler carries the posted
     * runnable, and only one card is animated at a time.
     */
    private FolderListElementHolder mAnimationViewHolder;
    /**
     * Handler bound to the looper of the thread that builds the adapter; it only carries the
     * delayed reset runnable.
     */
    private Handler mClearAnimationHandler = new Handler();

    /**
     * Stores the grid so init can register the recycler listener on it; the layout resource is
     * inflated for every new card.
     */
    public FolderListAdapter(final Context context , final int resource , final GridView gridView) {
        super(context, resource);
        mContext = context;
        mGridView = gridView;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        resId = resource;
        // init reads mGridView, so the grid field must be assigned before this call.
        init(context);
    }

    private Album mAllAlbum = null;
    private Album mPicAll = null;
    private Album mVideoAll = null;
    private Album mFavorite = null;
    private Album mAddFolder = null;
    /**
     * The five albums are matched with equals in getView; any left null simply never matches, so
     * items then take the ordinary-folder path.
     */
    public void setAllAlbums(Album all, Album pic , Album video , Album favorite , Album addFolder) {
        mAllAlbum = all;
        mPicAll = pic;
        mVideoAll = video;
        mFavorite = favorite;
        mAddFolder = addFolder;
    }

    /**
     * Decodes the shared backgrounds and colours once and hooks the recycler listener, so cards
     * going to the scrap heap can stop an animation that is pending on them.
     */
    private void init(final Context context) {
        mAllBg = SprDrawable.createFromResourceStream(
                context.getResources(), R.drawable.folder_all_normal);
        mVideoBg = SprDrawable.createFromResourceStream(
                context.getResources(), R.drawable.folder_video_normal);
        mNormalBg = SprDrawable.createFromResourceStream(
                context.getResources(), R.drawable.folderlist_nothing_bg);
        mSelectedBg = SprDrawable.createFromResourceStream(
                context.getResources(), R.drawable.folder_selected);
        mAddAlbumBg = SprDrawable.createFromResourceStream(
                context.getResources(), R.drawable.ic_add_album);
        mNormalColor = context.getResources().getColor(R.color.gc_folder_list_element_name_text);
        mSelectedColor = context.getResources().getColor(R.color.gc_folder_list_element_name_selected_text);
        mGridView.setRecyclerListener(mRecyclerListener);
    }

    /**
     * Only takes effect on the next getView; nothing here redraws the grid.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    /**
     * Caches a card's child views and its own animators and handler, so reuse costs no further
     * lookups; stored on the card under TAG_BUNDLE.
     */
    private static class FolderListElementHolder {
        /**
         * Sized for the eight ids in ELEMENT_IDS, front faces first and back faces second.
         */
        public FolderThumbImageView[] images = new FolderThumbImageView[8];
        public View[] lockViews = new View[4];
        public View favor;
        public View sdCard;
        public View newImg;
        public View trust;
        public SquareFrameLayout frame;
        public RelativeLayout allFolderBackground;
        public TextView folderName;
        public TextView bigName;
        public LinearLayout nameLayout;
        public View cover;
        public View progress_bar;
        public View progressLayout;
        public View trustLayout;
        /**
         * Each card has its own pair of flip animators, so retargeting them on one card never
         * disturbs another.
         */
        public AnimatorSet mSetRightOut;
        public AnimatorSet mSetLeftIn;
        /**
         * Per-card handler; the flip runnable is posted here, so hasMessages(0) on it tells
         * whether this card has a pending flip, because a posted runnable is queued as a message
         * with code 0.
         */
        public Handler handler;
    }

    /**
     * Fits s followed by append into maxSize pixels using the view's paint, shortening only s and
     * ending it with an ellipsis. Example: append " (12)" measures 40px and maxSize is 200, so s
     * gets 160px; while s measures 160px or more and is longer than two characters it is cut. The
     * first cut removes two characters and adds the ellipsis; after that the trailing ellipsis is
     * one of the two characters removed, so each later pass shortens the name by one real
     * character.
     */
    private void trimText(TextView txt, String s, String append,
            float maxSize) {
        Rect r = new Rect();
        Paint p = txt.getPaint();
        p.getTextBounds(append, 0, append.length(), r);
        // Space left for the name once the count suffix is reserved; if the suffix alone is wider
        // than maxSize, the name is written untrimmed.
        maxSize = maxSize - r.width();
        if (maxSize > 0) {
            while (true) {
                p.getTextBounds(s, 0, s.length(), r);
                // The length guard ends the loop on very short strings, which could otherwise
                // never get narrower.
                if (r.width() < maxSize || s.length() <= 2) break;
                // drop two characters at a time until the text fits
                s = s.substring(0, s.length() - 2) + "\u2026";
            }
        }
        // The suffix is always appended whole, so the photo count is never cut off.
        txt.setText(s+append);
    }

    /**
     * Inflates and wires a holder only when no view is recycled; every later step reads the holder
     * from TAG_BUNDLE, so each bound view must come from this method.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so layout params come from the grid when the view is
            // added.
            view = inflater.inflate(resId, null);

            FolderListElementHolder holder = new FolderListElementHolder();
            holder.frame = (SquareFrameLayout)
                    view.findViewById(R.id.rl_folder_list_frame);
            holder.folderName = (TextView)
                    view.findViewById(R.id.tv_folder_list_element_text);

            for (int i = 0; i < ELEMENT_IDS.length; i++) {
                holder.images[i] = (FolderThumbImageView)
                        view.findViewById(ELEMENT_IDS[i]);
                holder.images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.trust = view.findViewById(R.id.iv_folder_list_trust);
            holder.trustLayout = view.findViewById(R.id.rl_folder_list_trust);
            holder.sdCard = view.findViewById(R.id.v_folder_list_sdcard);
            IconFactory.setBackgroundCompat(holder.sdCard, IconFactory.getDrawableForResource(R.drawable.ic_sdcard, 1));
            holder.favor = view.findViewById(R.id.v_folder_list_favor);
            // The favourite and new-image badges get their own mutated copies of the drawable, so
            // changes to one card's badge do not reach other users of the same drawable.
            IconFactory.setBackgroundCompat(holder.favor,
                    IconFactory.getDrawableForResource(R.drawable.ic_favourite_checked, 1).getConstantState().newDrawable().mutate());
            holder.newImg = view.findViewById(R.id.v_folder_have_new_img);
            IconFactory.setBackgroundCompat(holder.newImg,
                    IconFactory.getDrawableForResource(R.drawable.ic_have_new_img, 1).getConstantState().newDrawable().mutate());
            holder.nameLayout = (LinearLayout) view.findViewById(R.id.ll_folder_list_name);
            holder.bigName = (TextView) view.findViewById(R.id.tv_folder_all_big_name);
            holder.cover = view.findViewById(R.id.folder_list_dim_cover);
            for (int i = 0; i < ELEMENT_LOCK_VIEW_IDS.length; i++) {
                holder.lockViews[i] = view.findViewById(ELEMENT_LOCK_VIEW_IDS[i]);
            }

            holder.allFolderBackground = (RelativeLayout) view.findViewById(R.id.folder_list_all_folder_background);
            holder.progress_bar = view.findViewById(R.id.arc_progress);
            holder.progressLayout = view.findViewById(R.id.rl_arc_progressbar);
            // Each card loads fresh animator sets, because an AnimatorSet can hold only one target
            // at a time and cards must not share them.
            holder.mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.out_animation);
            holder.mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.in_animation);
            holder.handler = new Handler();
            // Stored under a resource id key, so other tags on the view are left alone.
            view.setTag(TAG_BUNDLE , holder);
        }

        // album.equals is called below before the null check, so getItem must return a non-null
        // album here.
        Album album = getItem(position);

        SquareFrameLayout element2 = (SquareFrameLayout) view.findViewById(R.id.element_2);
        SquareFrameLayout element3 = (SquareFrameLayout) view.findViewById(R.id.element_3);
        SquareFrameLayout element4 = (SquareFrameLayout) view.findViewById(R.id.element_4);
        Space space1 = (Space) view.findViewById(R.id.space_2);
        Space space2 = (Space) view.findViewById(R.id.space_3);
        Space space3 = (Space) view.findViewById(R.id.space_4);
        // The three aggregate albums show a four-tile mosaic; any other album hides tiles 2 to 4
        // and their spacers, leaving a single thumbnail.
        if (album.equals(mAllAlbum) || album.equals(mPicAll) || album.equals(mVideoAll)) {
            element2.setVisibility(View.VISIBLE);
            element3.setVisibility(View.VISIBLE);
            element4.setVisibility(View.VISIBLE);
            space1.setVisibility(View.VISIBLE);
            space2.setVisibility(View.VISIBLE);
            space3.setVisibility(View.VISIBLE);
        } else {
            element2.setVisibility(View.GONE);
            element3.setVisibility(View.GONE);
            element4.setVisibility(View.GONE);
            space1.setVisibility(View.GONE);
            space2.setVisibility(View.GONE);
            space3.setVisibility(View.GONE);
        }

        if (album != null) {
            // The fetcher is fetched lazily on the first bind and kept in the field the flip
            // runnable also uses.
            if (imageFetcher == null) {
                imageFetcher = ImageFetcher.getInstance(SApp.getContext());
            }

            final FolderListElementHolder holder = (FolderListElementHolder) view
                    .getTag(TAG_BUNDLE);
            // No code in this method sets this to true, so the branches that test it always take
            // their not-current side.
            boolean isCurrentAlbum = false;
            RelativeLayout allFolderBackground = holder.allFolderBackground;
            SquareFrameLayout frameLayout = holder.frame;
            TextView folderName = holder.folderName;
            folderName.setVisibility(View.VISIBLE);
            folderName.setSelected(false);

            // Available name width: screen width minus the spacing between columns and both side
            // paddings, halved, then minus the name padding on both sides. Example: 1080 - 24 - 2
            // * 16 = 1024, halved to 512, minus 2 * 12 gives 488px.
            float maxSize = Resources.getSystem().getDisplayMetrics().widthPixels
                    - getContext().getResources().getDimension(R.dimen.folderlist_spacing)
                    - getContext().getResources().getDimension(R.dimen.folderlist_side_padding) * 2;
            maxSize /= 2;
            maxSize -= getContext().getResources().getDimension(R.dimen.folderlist_element_name_padding_left) * 2;
            // Sets the trimmed name with its photo count, e.g. "Camera (12)"; the aggregate branch
            // overwrites this text further down.
            trimText(folderName, album.getName(), " (" + album.getPhotoCount() + ")", maxSize);

            TextView bigNameTxt = holder.bigName;
            Logger.debug(CLASS_NAME, "getView",
                    "pos : " + position + ", album name : "
                    + album.getName());
            // The "all" album fills both the front and back faces (8 views) for the flip
            // animation; the others fill only the four front faces.
            int eleLength;
            if (album.equals(mAllAlbum)) {
                eleLength = NUMBER_OF_ELEMENTS * 2;
            } else {
                eleLength = NUMBER_OF_ELEMENTS;
            }
            if ((album.equals(mAllAlbum) || album.equals(mPicAll)
                    || album.equals(mVideoAll))) {
                // The "all" card takes no frame background; its look comes from
                // allFolderBackground, set further down.
                if (album.equals(mAllAlbum)) {
                    IconFactory.setBackgroundCompat(frameLayout, null);
                } else if (isCurrentAlbum && FolderListMode.getCurrentMode() != FolderListMode.TRUST_LIST) {
                    IconFactory.setBackgroundCompat(frameLayout, mSelectedBg);
                } else {
                    IconFactory.setBackgroundCompat(frameLayout, mNormalBg);
                }
                // Aggregate cards hide the small name row and show a large localised title
                // instead.
                holder.nameLayout.setVisibility(View.INVISIBLE);
                String text = "";
                if (album.equals(mAllAlbum)) {
                    text = getContext().getResources().getText(
                            R.string.title_folder_all).toString();
                } else if (album.equals(mPicAll)) {
                    text = getContext().getResources().getText(
                            R.string.title_folder_photo_all).toString();
                } else if (album.equals(mVideoAll)){
                    text = getContext().getResources().getText(
                            R.string.title_folder_video_all).toString();
                }
                bigNameTxt.setText(text);
                bigNameTxt.setVisibility(View.VISIBLE);
                // The small name is reset to the plain album name with no count; it stays
                // invisible unless the sync branch below reveals it while a sync runs.
                folderName.setText(String.format("%s", album.getName()));
                folderName.setVisibility(View.INVISIBLE);

                ArrayList<Photo> photolist = album.getPhotoList();
                // Starts the flip only for the "all" album when the view is not paused and no card
                // has a pending flip, so rebinding the card while it animates does not restart the
                // cycle.
                if (!FolderListView.mIsPause
                        && album.equals(mAllAlbum)
                        && (mAnimationViewHolder == null
                        || (mAnimationViewHolder != null
                           && !mAnimationViewHolder.handler.hasMessages(0)))) {
                    // The animation restarts from the front faces at pair 0 with this card's photo
                    // list.
                    mAnimationViewHolder = holder;
                    mAnimPhotoList = photolist;
                    mIsAnimationFront = true;
                    mAnimationElementIndex = 0;
                    // Removing first keeps at most one flip runnable queued on this handler.
                    mAnimationViewHolder.handler.removeCallbacks(mAnimtionRunnable);
                    mAnimationViewHolder.handler.postDelayed(
                            mAnimtionRunnable , ANIMATION_START_OFSET);
                }
                // Loads thumbnails into the first eleLength views, one photo per view in list
                // order. With photoCount 3 on the "all" album, views 0 to 2 load and views 3 to 7
                // are hidden with their pending loads cancelled.
                int photoCount = album.getPhotoCount();
                for (int i = 0; i < eleLength; i++) {
                    if (i < photoCount) {
                        // The index stays below photoCount, which is taken to match the size of
                        // photolist.
                        Photo item = photolist.get(i);
                        if (item == null) {
                            imageFetcher.cancelWork(holder.images[i]);
                            holder.images[i].setVisibility(View.INVISIBLE);
                            continue;
                        }
                        holder.images[i].setVisibility(View.VISIBLE);
                        holder.images[i].setImageRotation(item.getOrientation());
                        imageFetcher.cancelWork(holder.images[i]);
                        if (item.isVideo()) {
                            imageFetcher.loadImageFromVideo(item.getID(),
                                    item.getPathName(), holder.images[i],
                                    item.getRatio(), 5, 0, false);
                        } else {
                            imageFetcher.loadImage(item.getID(),
                                    item.getPathName(), holder.images[i],
                                    item.getRatio(), 5, item.isVideo(), false);
                        }
                    } else {
                        imageFetcher.cancelWork(holder.images[i]);
                        holder.images[i].setVisibility(View.INVISIBLE);
                    }
                }

                // Each aggregate card is dimmed by its own visibility setting from PhotoManager;
                // the photo-all card keeps the background its view already has.
                if (album.equals(mAllAlbum)) {
                    IconFactory.setBackgroundCompat(allFolderBackground, mAllBg);
                    setDim(holder, PhotoManager.getInstance().isShowAllAlbum());
                } else if (album.equals(mPicAll)) {
                    setDim(holder, PhotoManager.getInstance().isShowPhotoAllAlbum());
                } else if (album.equals(mVideoAll)) {
                    IconFactory.setBackgroundCompat(allFolderBackground, mVideoBg);
                    setDim(holder, PhotoManager.getInstance().isShowVideoAllAlbum());
                }
                // Aggregate cards never show the new-images badge.
                holder.newImg.setVisibility(View.GONE);
            } else {
                // The add-folder entry shows only the add icon: every thumbnail is cancelled and
                // hidden, both names are hidden, and setDim(true) clears the dim cover.
                if (album.equals(mAddFolder)) {
                    IconFactory.setBackgroundCompat(allFolderBackground, null);
                    IconFactory.setBackgroundCompat(frameLayout, mAddAlbumBg);
                    for (int i = 0;  i < holder.images.length; i++) {
                        imageFetcher.cancelWork(holder.images[i]);
                        holder.images[i].setVisibility(View.INVISIBLE);
                    }
                    bigNameTxt.setVisibility(View.GONE);
                    holder.nameLayout.setVisibility(View.GONE);
                    holder.newImg.setVisibility(View.GONE);
                    folderName.setVisibility(View.INVISIBLE);
                    setDim(holder, true);
                } else {
                    IconFactory.setBackgroundCompat(allFolderBackground, null);
                    holder.nameLayout.setVisibility(View.VISIBLE);
                    // The preference holds the path of the album flagged as having new images; an
                    // empty default matches no real album path.
                    String alubmHaveNewImg = AppPreference.getInstance().get(
                            "list_album_have_new_img" , "");
                    // Showing the badge also stores the latest date taken under "last_image_id".
                    if (album.getPathName().equalsIgnoreCase(alubmHaveNewImg)) {
                        holder.newImg.setVisibility(View.VISIBLE);
                        AppPreference.getInstance().put(
                                "last_image_id" ,
                                PhotoManager.getInstance().getLastPhotoDateTaken());
                    } else {
                        holder.newImg.setVisibility(View.GONE);
                    }
                    // Always true while isCurrentAlbum stays false, so ordinary cards get the
                    // normal frame and text colour here.
                    if (!isCurrentAlbum || FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST) {
                        IconFactory.setBackgroundCompat(frameLayout, mNormalBg);
                        folderName.setTextColor(mNormalColor);
                    } else {
                        folderName.setTextColor(mSelectedColor);
                        folderName.setSelected(true);
                    }

                    // The favourite badge appears only on the album equal to mFavorite.
                    if (album.equals(mFavorite)) {
                        holder.favor.setVisibility(View.VISIBLE);
                    } else {
                        holder.favor.setVisibility(View.GONE);
                    }
                    ArrayList<Photo> photolist = album.getPhotoList();
                    int photoCount = album.getPhotoCount();
                    Logger.debug(CLASS_NAME, "getView",
                            "photolist size : " + photoCount);
                    // Ordinary folders show just the first photo: every view except index 0, and
                    // index 0 when the album is empty, is cancelled and hidden.
                    for (int i = 0; i < holder.images.length; i++) {
                        if (i >= photoCount || i != 0) {
                            imageFetcher.cancelWork(holder.images[i]);
                            holder.images[i].setVisibility(View.INVISIBLE);
                            continue;
                        }
                        Photo item = photolist.get(i);
                        if (item == null) {
                            imageFetcher.cancelWork(holder.images[i]);
                            holder.images[i].setVisibility(View.INVISIBLE);
                            continue;
                        }
                        holder.images[i].setVisibility(View.VISIBLE);
                        holder.images[i].setImageRotation(item.getOrientation());
                        imageFetcher.cancelWork(holder.images[i]);
                        if (item.isVideo()) {
                            imageFetcher.loadImageFromVideo(item.getID(),
                                    item.getPathName(), holder.images[i],
                                    item.getRatio(), 3, 0, false);
                        } else {
                            imageFetcher.loadImage(item.getID(),
                                    item.getPathName(), holder.images[i],
                                    item.getRatio(), 3, item.isVideo(), false);
                        }
                        // A reused view can still hold a finished fade; resetting the transition
                        // lets the newly requested image fade in again.
                        Drawable draw = holder.images[i].getDrawableWrapper();
                        if (draw != null
                                && draw instanceof TransitionBitmapDrawable) {
                            TransitionBitmapDrawable transDrawable
                                = (TransitionBitmapDrawable) draw;
                            transDrawable.resetTransition();
                        }
                    }
                    bigNameTxt.setVisibility(View.GONE);
                    // In TRUST_LIST mode SD card folders are always dimmed; otherwise the album's
                    // own visibility flag decides.
                    if (FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST
                            && SDCardHelper.getInstance().isFolderFromSdCard(album.getPathName())) {
                        setDim(holder, false);
                    } else {
                        setDim(holder, album.isShowAllAlbum());
                    }
                }
            }
            // The trust lookup uses the folder path with a trailing separator, e.g. "/sdcard/DCIM"
            // becomes "/sdcard/DCIM/".
            boolean hasTrust = DBManager.getInstance().hasTrust(album.getPathName()
                + File.separator);
            if (hasTrust) {
                Logger.debug(CLASS_NAME, "getView", "has trust");
                IconFactory.setBackgroundCompat(holder.trust, IconFactory.getDrawableForResource(R.drawable.ic_trust_start, 1));

                //Checking SYNCHRONIZATION properties and updating progress
                if (album.getSyncState() == 8) {
                    // Sync state value 8 shows the progress ring; while it runs, aggregate cards
                    // lift the dim cover and swap the large title for the small name.
                    Logger.debug(CLASS_NAME, "getView", "TEST_UPDATE_SYNC_PROGRESS: Syncing..in Progress");
                    if (album.equals(mAllAlbum) || album.equals(mPicAll) || album.equals(mVideoAll)) {
                        holder.cover.setVisibility(View.INVISIBLE);
                        bigNameTxt.setVisibility(View.INVISIBLE);
                        folderName.setVisibility(View.VISIBLE);
                    }

                    // Passes the current progress; updateProgress swaps the trust icon for the
                    // ring until progress reaches 100.
                    updateProgress(view, album.getSyncProgress(), true);
                } else if (album.getSyncState() != 8) {
                    if (album.equals(mAllAlbum) || album.equals(mPicAll) || album.equals(mVideoAll)) {
                        holder.cover.setVisibility(View.VISIBLE);
                        bigNameTxt.setVisibility(View.VISIBLE);
                        folderName.setVisibility(View.INVISIBLE);
                    }

                    updateProgress(view, album.getSyncProgress(), false);
                }

            } else {
                // Untrusted folders hide both the progress ring and the trust icon, so a recycled
                // card cannot keep them.
                holder.progressLayout.setVisibility(View.GONE);
                holder.trust.setVisibility(android.view.View.GONE);
                Logger.debug(CLASS_NAME, "getView", "if (hasTrust) {} else { IconFactory.setBackgroundCompat(viewHolder.trust, IconFactory.getDrawableForResource(R.drawable.ic_trust_start))");
            }
            // In TRUST_LIST mode the highlight follows the grid position set through
            // setSelectedPosition rather than album identity.
            if (FolderListMode.getCurrentMode() == FolderListMode.TRUST_LIST) {
                if (position == mSelectedPosition) {
                    Logger.debug(CLASS_NAME, "getView", "selected position");
                    folderName.setTextColor(mSelectedColor);
                    folderName.setSelected(true);
                } else {
                    if (isCurrentAlbum) {
                        IconFactory.setBackgroundCompat(frameLayout, mNormalBg);
                        folderName.setTextColor(mNormalColor);
                    }
                }
            }
            // SD card badge is set on every bind, so it always reflects the album's path.
            if (SDCardHelper.getInstance().isFolderFromSdCard(album.getPathName())) {
                holder.sdCard.setVisibility(View.VISIBLE);
            } else {
                holder.sdCard.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Runs when the grid recycles a card: if that card has a flip queued, the runnable is removed
     * from both handlers, the animators are ended and cancelled, and every thumbnail's alpha,
     * scale and rotation are restored, so the reused view starts out unflipped.
     */
    private AbsListView.RecyclerListener mRecyclerListener = new AbsListView.RecyclerListener() {

        @Override
        public void onMovedToScrapHeap(View view) {
            // need to do for animation view holder recycle
            FolderListElementHolder holder = (FolderListElementHolder) view.getTag(TAG_BUNDLE);
            if (holder != null) {
                if (holder.handler.hasMessages(0)) {
                    // The listener only enters here when a flip is queued, which getView posts
                    // only after setting mAnimationViewHolder, so that field is set by this point.
                    mAnimationViewHolder.handler.removeCallbacks(mAnimtionRunnable);
                    holder.handler.removeCallbacks(mAnimtionRunnable);
                    holder.mSetRightOut.end();
                    holder.mSetLeftIn.end();
                    holder.mSetLeftIn.cancel();
                    holder.mSetRightOut.cancel();
                    // Ending an animator leaves its end values on the target, so the transforms
                    // are reset by hand to show every face again.
                    for (int n = 0; n < holder.images.length; n++) {
                        holder.images[n].setAlpha(1f);
                        holder.images[n].setScaleX(1f);
                        holder.images[n].setScaleY(1f);
                        holder.images[n].setRotationY(0f);
                    }
                }
            }
        }

    };

    /**
     * Stops the flip on the current animated card and restores all eight thumbnails to their
     * resting transform; it runs through clearElementAnimation's delay.
     */
    private Runnable mClearAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAnimationViewHolder != null) {
                mAnimationViewHolder.handler.removeCallbacks(mAnimtionRunnable);
                mAnimationViewHolder.mSetRightOut.end();
                mAnimationViewHolder.mSetLeftIn.end();
                mAnimationViewHolder.mSetLeftIn.cancel();
                mAnimationViewHolder.mSetRightOut.cancel();
                for (int n = 0; n < mAnimationViewHolder.images.length; n++) {
                    mAnimationViewHolder.images[n].setAlpha(1f);
                    mAnimationViewHolder.images[n].setScaleX(1f);
                    mAnimationViewHolder.images[n].setScaleY(1f);
                    mAnimationViewHolder.images[n].setRotationY(0f);
                }
            }
        }

    };

    /**
     * Drops a pending reset, e.g. when the grid becomes visible again before the delay passes.
     */
    public void cancelClearElementAnimation() {
        if (mClearAnimationHandler != null) {
            mClearAnimationHandler.removeCallbacks(mClearAnimationRunnable);
        }
    }

    /**
     * Schedules the reset ANIMATION_START_OFSET ms later; calling again restarts the delay, so
     * only the last request runs.
     */
    public void clearElementAnimation() {
        if (mClearAnimationHandler != null) {
            mClearAnimationHandler.removeCallbacks(mClearAnimationRunnable);
            mClearAnimationHandler.postDelayed(mClearAnimationRunnable , ANIMATION_START_OFSET);
        }
    }

    /**
     * One flip step: animates pair mAnimationElementIndex, advances the index, loads a random
     * photo into the face the next step turns into view, and re-posts itself every
     * ANIMATION_TIME_DELAY ms while not paused and the photo list is not empty.
     */
    private Runnable mAnimtionRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAnimationViewHolder != null) {
                // On the front pass the front face i rotates out and back face i + 4 rotates in;
                // on the back pass the roles swap.
                if (mIsAnimationFront) {
                    mAnimationViewHolder.mSetRightOut.setTarget(
                            mAnimationViewHolder.images[mAnimationElementIndex]);
                    mAnimationViewHolder.mSetLeftIn.setTarget(
                            mAnimationViewHolder.images[mAnimationElementIndex + 4]);
                } else {
                    mAnimationViewHolder.mSetLeftIn.setTarget(
                            mAnimationViewHolder.images[mAnimationElementIndex]);
                    mAnimationViewHolder.mSetRightOut.setTarget(
                            mAnimationViewHolder.images[mAnimationElementIndex + 4]);
                }

                mAnimationViewHolder.mSetRightOut.start();
                mAnimationViewHolder.mSetLeftIn.start();

                // Example: on the front pass the index runs 0, 1, 2, 3; after pair 3 it wraps to 0
                // and the side toggles, so the next four flips reveal the front faces again.
                mAnimationElementIndex++;
                if (mAnimationElementIndex >= NUMBER_OF_ELEMENTS) {
                    mAnimationElementIndex = 0;
                    mIsAnimationFront = !mIsAnimationFront;
                }

                // An empty photo list also stops the re-posting, so the cycle ends after this
                // flip.
                if (mAnimPhotoList.size() > 0) {
                    Photo photo = mAnimPhotoList.get(
                            (int) (Math.random() * mAnimPhotoList.size()));
                    // Uses the updated index and side, so the loaded face is exactly the one the
                    // next step rotates in. Example: after flipping pair 0 on the front pass the
                    // index is 1, so back face images[5] gets the new photo.
                    FolderThumbImageView image = mIsAnimationFront
                            ? mAnimationViewHolder.images[mAnimationElementIndex + NUMBER_OF_ELEMENTS]
                            : mAnimationViewHolder.images[mAnimationElementIndex];
                    if (photo != null) {
                        image.setImageRotation(photo.getOrientation());
                        if (photo.isVideo()) {
                            imageFetcher.loadImageFromVideo(photo.getID(), photo.getPathName(),
                                    image, photo.getRatio(), 5, 0, false);
                        } else {
                            imageFetcher.loadImage(photo.getID(), photo.getPathName(),
                                    image, photo.getRatio(), 5, photo.isVideo(), false);
                        }
                    }
                    // When paused, no further step is queued, and getView can start the cycle
                    // again later because the handler then has no pending message.
                    if (!FolderListView.mIsPause) {
                        mAnimationViewHolder.handler.postDelayed(
                                mAnimtionRunnable , ANIMATION_TIME_DELAY);
                    }
                }
            }
        }

    };

    /**
     * Shows or dims a card with the cover view: shown makes the cover transparent with no
     * background and uses the shown text colour; hidden makes it opaque over the dimmed drawable
     * with the hidden colour. Both name rows' parents are then brought to the front, so the names
     * stay above the cover.
     */
    private void setDim(FolderListElementHolder holder, boolean shown) {
        // The cover is always made visible; visibility alone never hides it, only its alpha and
        // background do.
        ViewHelper.setAlpha(holder.cover, shown ? 0f : 1f);
        holder.cover.setVisibility(View.VISIBLE);
        // The dimmed drawable is decoded again on every call rather than taken from init's shared
        // ones.
        if (!shown) {
            Drawable drawable = SprDrawable.createFromResourceStream(
                    SApp.getContext().getResources(),
                            R.drawable.folderlist_all_bg_dimmed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.cover.setBackground(drawable);
            } else {
                holder.cover.setBackgroundDrawable(drawable);
            }

            holder.bigName.setTextColor(getContext().getResources().getColor(
                    R.color.gc_folder_list_element_big_name_background_hidden));
            holder.folderName.setTextColor(getContext().getResources().getColor(
                    R.color.gc_folder_list_element_big_name_background_hidden));
        } else {
            // setBackground exists only from Jelly Bean on; older platforms use the older setter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.cover.setBackground(null);
            } else {
                holder.cover.setBackgroundDrawable(null);
            }

            holder.bigName.setTextColor(getContext().getResources().getColor(
                    R.color.gc_folder_list_element_big_name_background_shown));
            holder.folderName.setTextColor(getContext().getResources().getColor(
                    R.color.gc_folder_list_element_big_name_background_shown));
        }

        ((View) holder.folderName.getParent()).bringToFront();
        ((View) holder.bigName.getParent()).bringToFront();
    }

    /**
     * Set only by startTrustIconRotation and stopTrustIconRotation and cleared by
     * clearTrustIconState; nothing in this adapter rotates a view from it.
     */
    private boolean mTrustIconRotation = false;

    /**
     * Switches a trusted card between the progress ring and the trust icon. With showProgress and
     * progress below 100 the ring is shown on top and set to progress; at 100 or above, or without
     * showProgress, the trust icon is shown and the ring hidden. The view must carry a holder
     * under TAG_BUNDLE.
     */
    public void updateProgress(View view, int progress, boolean showProgress) {
        DonutProgress progressBar = (DonutProgress) (((FolderListElementHolder) view.getTag(TAG_BUNDLE)).progress_bar);
        RelativeLayout progressLayout = (RelativeLayout) ((FolderListElementHolder) view.getTag(TAG_BUNDLE)).progressLayout;
        View iconTrust = (((FolderListElementHolder) view.getTag(TAG_BUNDLE)).trust);
        View trustLayout = ((FolderListElementHolder) view.getTag(TAG_BUNDLE)).trustLayout;

        // Cards whose layout has no ring views are left unchanged.
        if (progressBar != null && progressLayout != null) {
            if (showProgress) {
                Logger.debug(CLASS_NAME, "TEST_UPDATE_SYNC_PROGRESS] updateProgress", "progress: " + progress);
                // A finished sync is shown as the trust icon even if the caller still reports a
                // sync running.
                if (progress >= 100) {
                    if (iconTrust != null && iconTrust.getVisibility() == View.GONE) {
                        iconTrust.setVisibility(View.VISIBLE);
                    }
                    trustLayout.bringToFront();
                    if (progressLayout.getVisibility() == View.VISIBLE) {
                        progressLayout.setVisibility(View.GONE);
                    }
                } else {
                    // The ring takes the icon's place while syncing, so the icon is hidden.
                    if (iconTrust != null && iconTrust.getVisibility() == View.VISIBLE) {
                        iconTrust.setVisibility(View.GONE);
                    }
                    if (progressLayout.getVisibility() == View.GONE
                        ) {
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                    progressLayout.bringToFront();
                    progressBar.setProgress(progress);
                }
            } else {
                // trustLayout is brought to the front here before any null check, so the layout
                // must contain it.
                Logger.debug(CLASS_NAME, "TEST_UPDATE_SYNC_PROGRESS] updateProgress", "SHOW_TRUST_ICON");
                if (iconTrust != null && iconTrust.getVisibility() == View.GONE) {
                    iconTrust.setVisibility(View.VISIBLE);
                }
                trustLayout.bringToFront();
                // If the ring is already hidden there is nothing left to change.
                if (progressLayout.getVisibility() == View.GONE) {
                    return;
                } else {
                    progressLayout.setVisibility(View.GONE);
                }

            }
            Logger.debug(CLASS_NAME, "TEST_UPDATE_SYNC_PROGRESS] updateProgress", "invalidate called");
        }
    }

    /**
     * Reports only the flag; it does not check any view.
     */
    public boolean isTrustIconRotating() {
        return mTrustIconRotation;
    }

    public void clearTrustIconState() {
        mTrustIconRotation = false;
    }

    /**
     * Hides the trust icon and sets the rotating flag; the view must carry a holder under
     * TAG_BUNDLE.
     */
    public void startTrustIconRotation(View view) {
        Logger.debug(CLASS_NAME, "startTrustIconRotation", "");
        View iconTrust = (((FolderListElementHolder) view.getTag(TAG_BUNDLE)).trust);
        if (iconTrust != null) {
            mTrustIconRotation = true;
            iconTrust.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the trust icon again and clears the flag.
     */
    public void stopTrustIconRotation(View view) {
        Logger.debug(CLASS_NAME, "stopTrustIconRotation", "");
        View iconTrust = (((FolderListElementHolder) view.getTag(TAG_BUNDLE)).trust);
        if (iconTrust != null) {
            mTrustIconRotation = false;
            iconTrust.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the trust icon visible and resets its background to the start icon; unlike the
     * rotation methods it does not check the icon for null.
     */
    public void showTrustIcon(View view) {
        View iconTrust = (((FolderListElementHolder) view.getTag(TAG_BUNDLE)).trust);
        if (iconTrust.getVisibility() == View.GONE) {
            iconTrust.setVisibility(View.VISIBLE);
        }
        Logger.debug(CLASS_NAME, "showTrustIcon", "call IconFactory.setBackgroundCompat(trustIcon, IconFactory.getDrawableForResource(R.drawable.ic_trust_start))");
        IconFactory.setBackgroundCompat(iconTrust, IconFactory.getDrawableForResource(R.drawable.ic_trust_start, 1));
    }

    /**
     * Shared image loader, filled on the first getView; the flip runnable also uses it and only
     * runs after a getView call.
     */
    private ImageFetcher imageFetcher;
}
