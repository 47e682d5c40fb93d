/*
 * Supplies a ViewPager with one ThumbFragment per album in a list, each created with the album's
 * path as its "album" argument. Item IDs are mBaseId plus position. Each notifyDataSetChanged
 * raises mBaseId past the old IDs, and getItemPosition answers POSITION_NONE, so after a reorder
 * the pager drops every page and the tag lookup misses old fragments, which forces new ones.
 * getThumbFragment rebuilds the same tag FragmentPagerAdapter gives its fragments, to find the
 * live one, and falls back to an unattached new fragment.
 */
package com.samsung.sphoto.module.thumb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.util.Logger;

import java.util.ArrayList;

/**
 * Image view pager adapter. Create and destroy fragment.
 *
 */
public class ThumbFragmentAdapter extends FragmentPagerAdapter {

    private static final String CLASS_NAME = "ThumbFragmentAdapter";
    private final FragmentManager mFragmentManager;
    private ThumbViewAdapterManager mThumbViewAdapterManager = null;
    private ArrayList<Album> mAlbumList;
    private long mBaseId = 0;
    /**
     * Must equal the ViewPager's id, because it is part of every fragment tag.
     */
    private int mPagerId = 0;

    public ThumbFragmentAdapter(FragmentManager fm, ArrayList<Album> albumList, int pagerId) {
        super(fm);
        mPagerId = pagerId;
        mFragmentManager = fm;
        mThumbViewAdapterManager = ThumbViewAdapterManager.getInstance();
        mAlbumList = albumList;

    }


    private ThumbFragment createThumbFragment(String albumPathName) {
        Logger.debug(CLASS_NAME, "createThumbFragment", "albumPathName: " + albumPathName);
        Bundle args = new Bundle();
        args.putString("album", albumPathName);
        ThumbFragment f = new ThumbFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * An out-of-range position is caught and yields null; for example, with 3 albums, position 5
     * returns null.
     */
    public ThumbFragment getThumbFragment(int position) {
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "getThumbFragment", "position: " + position);
        }

        Album album = null;
        try {
            album = getAlbumList().get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return getThumbFragment(album);
    }

    @Override
    public Fragment getItem(int position) {
        // Clamps to the list; with 3 albums, position 7 becomes 2 and -1 becomes 0, but an empty
        // list gives -1 and get throws.
        position = Math.min(getAlbumList().size() - 1, Math.max(0, position));
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "getItem", "position: " + position);
        }

        Album album = getAlbumList().get(position);
        if (BuildConfig.DEBUG) {
            Logger.debug(CLASS_NAME, "getItem", "album : " + album);
        }
        return createThumbFragment(album.getPathName());
    }

    @Override
    public int getCount() {
        return getAlbumList().size();
    }

    /*
     * Belows are to refresh view pager when album order is changed...
     */
    @Override
    public int getItemPosition(Object object) {
        // Every page counts as removed, so the pager rebuilds all pages on each data change.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        // give an ID different from position when position has been changed
        return mBaseId + position;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base moves before super is notified, so the pager sees the new IDs when it
        // re-queries.
        notifyChangeInPosition(1);
        // notify
        super.notifyDataSetChanged();
    }

    /**
     * Notify that the position ids has changed.
     *
     * @param n : number of items that have been changed
     */
    public void notifyChangeInPosition(int n) {
        // Adds the current count plus n; with 3 albums and n = 1 the base grows by 4.
        mBaseId += getCount() + n; // Should be enough to avoid conflict with
        // previous ones..
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Logger.debug(CLASS_NAME, "instantiateItem", "position: " + position);
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug(CLASS_NAME, "destroyItem", "position: " + position);
        super.destroyItem(container, position, object);


    }

    public ThumbFragment getThumbFragment(Album album) {
        if (album == null) {
            return null;
        }

        // indexOf uses equals; an album not in the list gives -1, which the clamp turns into 0,
        // the first album's fragment.
        int position = getAlbumList().indexOf(album);
        position = Math.min(getAlbumList().size() - 1, Math.max(0, position));

        // Matches the tag FragmentPagerAdapter gives a fragment it adds, so only a page the pager
        // has instantiated is found.
        String name = makeFragmentName(mPagerId, getItemId(position));
        ThumbFragment f = (ThumbFragment) mFragmentManager.findFragmentByTag(name);
        if (f == null) {
            // returns an unattached instance if not found
            f = (ThumbFragment) getItem(position);
        }
        // Can be a fragment that is not added to the manager and has no view.
        return f;
    }

    public ArrayList<Album> getAlbumList() {
        return mAlbumList;
    }

    /**
     * Does not notify the pager; call notifyDataSetChanged after replacing the list.
     */
    public void setAlbumList(ArrayList<Album> albumList) {
        mAlbumList = albumList;
    }


    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }


}
