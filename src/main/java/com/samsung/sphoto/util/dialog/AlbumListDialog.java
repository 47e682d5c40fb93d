/*
 * Builds a dialog that lists albums in a ListView, each row showing a thumbnail, name, photo count
 * and SD-card mark, or shows a message instead when the list is empty and a message is given. The
 * constructor inflates the layout, wires an AlbumAdapter over the given list and stores the last
 * tapped row, which getSelectedAlbumIndex returns. An album passed to setAddAlbum is drawn as a
 * "new album" row; it is matched by reference, so it must be the same instance the adapter holds.
 * setAlbums and clearAll change the adapter's contents after construction.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.ImageFetcher;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.util.icon.IconFactory;
import com.samsung.sphoto.util.widget.FolderThumbImageView;

import java.util.ArrayList;

/**
 * Dialog that lists albums to choose from, optionally with an entry for
 * creating a new album.
 */
public class AlbumListDialog extends SDialog {

    private ListView listView = null;
    private AlbumAdapter adapter = null;
    /**
     * Compared with == in getView, so only the identical object in the adapter gets the new-album
     * look; an equal but separate Album is drawn as a normal row.
     */
    private Album addAlbum = null;
    /**
     * Stays -1 until a row is tapped and is updated only by the constructor's click listener, so
     * calling setOnItemClickListener stops it from changing.
     */
    private int listViewSelectedItemPosition = -1;
    LinearLayout layout;

    /* constructor */
    public AlbumListDialog(final Context context, final String titleBar,
            @Nullable final String message, ArrayList<Album> albums) {
        super(0);

        setTitle(titleBar);

        final LayoutInflater inflater = (LayoutInflater) SApp.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.dialog_album_list,
                null, false);

        // The message replaces the list only when both conditions hold; an empty list with a null
        // message still shows the (empty) list view.
        if (albums.size() == 0 && message != null) {
            // No albums: show the message instead of the list

            layout.findViewById(R.id.dialog_albums_listview).setVisibility(
                    View.GONE);
            layout.findViewById(R.id.dialog_albums_message).setVisibility(
                    View.VISIBLE);
            ((TextView) layout.findViewById(R.id.dialog_albums_message))
                    .setText(message);
        } else {

            layout.findViewById(R.id.dialog_albums_message).setVisibility(
                    View.GONE);
            layout.findViewById(R.id.dialog_albums_listview).setVisibility(
                    View.VISIBLE);
        }

        // Created even when the list view is hidden, so setAlbums and clearAll still have an
        // adapter to act on, but neither of them changes which view is visible.
        adapter = new AlbumAdapter(context, albums);
        listView = (ListView) layout
                .findViewById(R.id.dialog_albums_listview);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The position is the adapter index, so if the new-album entry is in the list it
                // counts as a row too.
                listViewSelectedItemPosition = position;
            }
        });

        setContentView(layout);

        // The width override is applied after setContentView, and requestLayout makes the changed
        // LayoutParams take effect.
        ViewGroup dialog = (ViewGroup) mDialog.findViewById(R.id.ll_dialog);
        ViewGroup.LayoutParams params = dialog.getLayoutParams();
        params.width = (int) context.getResources().getDimension(R.dimen.dialog_albums_width);
        dialog.requestLayout();
    }

    /**
     * Replaces the constructor's listener, so getSelectedAlbumIndex keeps its last value after
     * this is called.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {

        if (null != listView) {
            listView.setOnItemClickListener(l);
        }
    }

    /**
     * The describe text and its divider are shown or hidden together.
     */
    public void setDescribeTextVisibility(int visibility) {

        layout.findViewById(R.id.dialog_text_describe).setVisibility(visibility);
        layout.findViewById(R.id.dialog_album_list_sub_divider).setVisibility(visibility);
    }

    public void setDescribeText(String txt) {

        ((TextView) layout.findViewById(R.id.dialog_text_describe)).setText(txt);
    }

    public int getSelectedAlbumIndex() {

        return this.listViewSelectedItemPosition;
    }

    public void setAddAlbum(Album add) {

        this.addAlbum = add;
    }

    /**
     * Tests adapter but acts on listView; the constructor sets both, so the check covers each.
     */
    public void setListAlbumSelector(int res){

        if(null != this.adapter){
            this.listView.setSelector(res);
        }
    }

    public void clearAll(){

        if(null != this.adapter){
            this.adapter.clear();
        }
    }

    /**
     * Appends rather than replaces; call clearAll first to swap the contents.
     */
    public void setAlbums(ArrayList<Album> albums){

        if(null != this.adapter){
            this.adapter.addAll(albums);
        }
    }

    /**
     * ArrayAdapter keeps the list it is given, so clear and addAll through this adapter change the
     * caller's ArrayList as well.
     */
    private class AlbumAdapter extends ArrayAdapter<Album> {

        private LayoutInflater layoutInflater = null;
        private ImageFetcher imageFetcher;

        public AlbumAdapter(final Context context, ArrayList<Album> albumList) {
            super(context, R.layout.dialog_album_list_element, albumList);

            this.layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            imageFetcher = ImageFetcher.getInstance(SApp.getContext());
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (position > this.getCount()) {
                return null;
            }

            AlbumHolder viewHolder;

            // Rows are recycled: a new view gets an AlbumHolder stored as its tag, a reused one
            // gets its holder back from the tag, so the findViewById calls run once per inflated
            // row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.dialog_album_list_element, null);

                viewHolder = new AlbumHolder(convertView);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (AlbumHolder) convertView.getTag();
            }

            Album album = this.getItem(position);

            if (null != AlbumListDialog.this.addAlbum && album == AlbumListDialog.this.addAlbum) {

                // Rotation and visibilities are reset because a recycled row may still carry a
                // photo's orientation or hidden views from its last use.
                viewHolder.albumThumbnail.setImageRotation(0);
                viewHolder.albumThumbnail.setImageBitmap(BitmapFactory
                        .decodeResource(this.getContext().getResources(),
                                R.drawable.ic_new_album_nopadding));
                viewHolder.albumName.setText(this.getContext().getString(
                        R.string.title_new_album));
                viewHolder.albumPhotoCount.setVisibility(View.GONE);
                viewHolder.sdcardIndicator.setVisibility(View.GONE);

            } else {

                // The first photo in the album's list serves as the thumbnail.
                if (album.getPhotoCount() > 0) {

                    viewHolder.albumPhotoCount.setVisibility(View.VISIBLE);
                    Photo photo = album.getPhotoList().get(0);

                    viewHolder.albumThumbnail.setImageRotation(photo
                            .getOrientation());
                    // Cancels any load still pending for this recycled ImageView so an image meant
                    // for an earlier row does not land here.
                    this.imageFetcher.cancelWork(viewHolder.albumThumbnail);
                    if (photo.isVideo()) {
                        imageFetcher.loadImageFromVideo(photo.getID(), photo
                                        .getPathName(), viewHolder.albumThumbnail,
                                photo.getRatio(), 5,
                                0, false);
                    } else {
                        imageFetcher.loadImage(photo.getID(), photo
                                        .getPathName(), viewHolder.albumThumbnail,
                                photo.getRatio(), 5,
                                photo.isVideo(), false);
                    }
                } else {

                    // An empty album shows the placeholder image, and the count still appears, as
                    // "(0)".
                    viewHolder.albumPhotoCount.setVisibility(View.VISIBLE);
                    viewHolder.albumThumbnail.setImageRotation(0);
                    final Bitmap bm = BitmapFactory.decodeResource(getContext()
                            .getResources(), R.drawable.empty_photo);
                    viewHolder.albumThumbnail.setImageBitmap(bm);
                }

                // The SD-card mark is set both ways because recycled rows may have it visible from
                // another album.
                if (SDCardHelper.getInstance()
                        .isFolderFromSdCard(album.getPathName())) {
                    viewHolder.sdcardIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sdcardIndicator.setVisibility(View.GONE);
                }

                viewHolder.albumName.setText(album.getName());
                // For an album with 12 photos this shows "(12)".
                viewHolder.albumPhotoCount.setText(String.format("(%d)",
                        album.getPhotoCount()));

            }

            return convertView;
        }

        private class AlbumHolder {

            FolderThumbImageView albumThumbnail;
            TextView albumName;
            TextView albumPhotoCount;
            View sdcardIndicator;

            public AlbumHolder(View v) {
                this.albumThumbnail = (FolderThumbImageView) v
                        .findViewById(R.id.dialog_albums_element_thumbnail);
                this.albumName = (TextView) v
                        .findViewById(R.id.dialog_albums_element_name);
                this.albumPhotoCount = (TextView) v
                        .findViewById(R.id.dialog_albums_element_size);
                this.sdcardIndicator = v
                        .findViewById(R.id.dialog_albums_element_sdcard_indicator);

                // The SD-card icon is attached once, when the row is first inflated, not on each
                // getView.
                IconFactory.setBackgroundCompat(this.sdcardIndicator,
                        SprDrawable.createFromResourceStream(SApp.getContext().getResources(),
                                R.drawable.ic_sdcard));

                this.albumThumbnail.findViewById(R.id.dialog_albums_element_thumbnail);
                this.albumThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                this.albumThumbnail.setVisibility(View.VISIBLE);
            }
        }
    }
}
