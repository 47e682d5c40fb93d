/*
 * Shows one album's thumbnail grid as a page. The album path comes from the "album" argument and
 * is read in onCreate, along with the grid adapter fetched for that path from
 * ThumbViewAdapterManager. onCreateView inflates the page, wires the ThumbView to the host
 * activity's OnPhotoEventListener and that adapter, and binds a QuickScroll to the same view and
 * adapter. The grid is refreshed on creation and on each resume. onPause reads the first visible
 * index, and onDestroyView closes both the quick scroll and the grid while the view still exists.
 * The host activity must implement OnPhotoEventListener, or attaching throws.
 */
package com.samsung.sphoto.module.thumb;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.PhotoManager;
import com.samsung.sphoto.module.thumb.handle.QuickScroll;
import com.samsung.sphoto.photo.OnPhotoEventListener;
import com.samsung.sphoto.util.Logger;

/**
 * Fragment of contentView
 *
 */
public class ThumbFragment extends Fragment {

    private static final String CLASS_NAME = "ThumbFragment";
    /**
     * Set in onCreate; it can be null if the arguments lack an "album" entry, and it is empty if
     * there are no arguments.
     */
    private String mAlbumPathName;
    private ThumbViewAdapter mThumbViewAdapter = null;
    private OnPhotoEventListener mPhotoActionCallback = null;
    private ThumbView mThumbView = null;

    public ThumbFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On first attach the path is still null here, because onAttach runs before onCreate.
        Logger.debug(CLASS_NAME, "onAttach", "AlbumPathName : " + mAlbumPathName + ", activity : " + activity);

        try {
            // An activity that does not implement the listener makes this cast fail; the exception
            // is rethrown with the activity's text in the message.
            mPhotoActionCallback = (OnPhotoEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mAlbumPathName = getArguments() != null ? getArguments().getString("album") : "";
        Logger.debug(CLASS_NAME, "onCreate", "AlbumPathName: " + mAlbumPathName);
        // Fetched before super.onCreate, so the adapter exists by the time onCreateView hands it
        // to the view.
        mThumbViewAdapter = ThumbViewAdapterManager.getInstance().getThumbContainer(mAlbumPathName);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(CLASS_NAME, "onCreateView", "AlbumPathName : " + mAlbumPathName);
        View v = inflater.inflate(R.layout.fr_thumbpager_item, container, false);
        ThumbView thumbView = (ThumbView) v.findViewById(R.id.thumbview);
        // Listener and adapter are set before refresh, so the first refresh has its data source
        // and event target.
        thumbView.setOnPhotoEventListener(mPhotoActionCallback);
        thumbView.setThumbViewAdapter(mThumbViewAdapter);
        mThumbView = thumbView;
        thumbView.refresh();

        QuickScroll quickscroll = (QuickScroll) v.findViewById(R.id.quickscroll);
        // The quick scroll drives the same view and adapter as the grid; it fades over 250 and its
        // text is 15 dip.
        quickscroll.init(thumbView, mThumbViewAdapter);
        quickscroll.setFadeDuration(250);
        quickscroll.setFixedSize(1);
        quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        quickscroll.setTextPadding(10, 0, 0, 0);
        return v;
    }

    /**
     * Set only in onCreateView; null before the first view is built.
     */
    public ThumbView getThumbView() {
        return mThumbView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.debug(CLASS_NAME, "onActivityCreated", "AlbumPathName : " + mAlbumPathName);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Logger.debug(CLASS_NAME, "onResume", "AlbumPathName : " + mAlbumPathName);
        super.onResume();
        // Guarded because resume can be reached with no view created.
        if (getThumbView() != null) {
            getThumbView().refresh();
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug(CLASS_NAME, "onDestroyView", "AlbumPathName : " + mAlbumPathName);
        // Runs before super.onDestroyView, so getView still returns the page and close can find
        // its children.
        close();
        super.onDestroyView();
    }



    @Override
    public void onDetach() {
        Logger.debug(CLASS_NAME, "onDetach", "AlbumPathName : " + mAlbumPathName);
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.debug(CLASS_NAME, "onPause", "AlbumPathName : " + mAlbumPathName);
        saveConfiguration();
        super.onPause();
    }

    private void saveConfiguration(){

        if (mAlbumPathName != null && mThumbView != null) {
            PhotoManager.getInstance().getAlbum(mAlbumPathName);
            int saveIndex = mThumbView.getFirstVisibleIndex();
            // A negative index, such as -1 when nothing is visible, is raised to 0.
            saveIndex = Math.max(saveIndex, 0);
            Logger.debug(CLASS_NAME, "saveConfiguration", "saveIndex : " + saveIndex);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(CLASS_NAME, "onDestroy", "AlbumPathName : " + mAlbumPathName);

        super.onDestroy();
    }

    /**
     * Looks the widgets up through getView instead of the stored field, so it does nothing once
     * the view is gone.
     */
    public void close() {
        Logger.debug(CLASS_NAME, "close", "AlbumPathName : " + mAlbumPathName);

        if (getView() != null) {
            QuickScroll quickscroll = (QuickScroll) getView().findViewById(R.id.quickscroll);
            if (quickscroll != null) {
                quickscroll.close();
            }
            ThumbView thumbView = (ThumbView) getView().findViewById(R.id.thumbview);
            if (thumbView != null) {
                thumbView.close();
            }
        }
    }

    /**
     * Does nothing when the fragment has no view.
     */
    public void hideQuickScroll() {
        if (getView() != null) {
            QuickScroll quickscroll = (QuickScroll) getView().findViewById(R.id.quickscroll);
            quickscroll.hideQuickScroll();
        }
    }

}
