/*
 * Reports a gallery pick back to whoever started SApp's current activity. getMaxItemCount reports
 * how many items may be chosen. updateResults writes the content URIs of the chosen photos into
 * the launching intent and sets that intent as the activity result. Both treat a request as
 * multiple-pick when the API level is at least 16 and any of three intent flags is set.
 */
package com.samsung.sphoto.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.model.PhotoManager;

import java.util.ArrayList;

public class PickerHandler {

    private static final String CLASS_NAME = "PickerHandler";
    public static final String ACTION_SAMSUNG_MULTIPLE_PICK = "android.intent.action.MULTIPLE_PICK";
    private static final String KEY_MULTIPLE_PICK = "multi-pick";
    private static final String KEY_PICK_MAX_ITEM = "pick-max-item";

    /**
     * A multiple-pick intent without pick-max-item allows as many items as getAllAlbum holds
     * photos, and a negative extra is clamped to 0. Single pick, or an API level below 16, allows
     * 1.
     */
    public static int getMaxItemCount() {
        Intent intent = SApp.getActivity().getIntent();

        if (Build.VERSION.SDK_INT >= 16
                && (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) // AOSP
                                                                               // Multiple
                                                                               // pick
                        || intent.getAction().equalsIgnoreCase(ACTION_SAMSUNG_MULTIPLE_PICK) // Samsung
                                                                                             // Gallery
                                                                                             // MULTIPLE
                                                                                             // pick
                || intent.getBooleanExtra(KEY_MULTIPLE_PICK, false))) {
            return Math.max(0, SApp.getActivity().getIntent()
                    .getIntExtra(KEY_PICK_MAX_ITEM, PhotoManager.getInstance().getAllAlbum().getPhotoCount()));
        } else {
            return 1;
        }
    }

    @SuppressWarnings("deprecation")
    public static void updateResults(ArrayList<Photo> arrPicked) {
        Logger.debug(CLASS_NAME, "updateResults", "pick size : " + arrPicked.size());
        // Outside picker mode, nothing is set.
        if (SApp.isPickerMode()) {
            Activity activity = SApp.getActivity();
            Intent intent = activity.getIntent();

            // With an empty list or an API level below 16, the incoming intent goes back unchanged
            // with RESULT_OK.
            if (arrPicked.size() > 0 && Build.VERSION.SDK_INT >= 16) {
                if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) // AOSP
                                                                               // Multiple
                                                                               // pick
                        || intent.getAction().equalsIgnoreCase(ACTION_SAMSUNG_MULTIPLE_PICK) // Samsung
                                                                                             // Gallery
                                                                                             // MULTIPLE
                                                                                             // pick
                        || intent.getBooleanExtra(KEY_MULTIPLE_PICK, false)) {
                    // Clip data already on the incoming intent is extended rather than replaced.
                    ClipData newClip = intent.getClipData();

                    Logger.debug(CLASS_NAME, "updateResults", "targetClipData : " + newClip);

                    // The request's extras, or a new bundle, receive the selection keys and are
                    // put back on the intent.
                    Bundle dstBundle = intent.getExtras();

                    Logger.debug(CLASS_NAME, "updateResults", "bundle : " + dstBundle);
                    if (dstBundle == null) {
                        dstBundle = new Bundle();
                    }

                    final ArrayList<Uri> listUri = new ArrayList<Uri>();

                    if (newClip == null) {
                        // Each URI is built under the video store for videos and the image store
                        // otherwise, with the photo ID appended.
                        Uri uri = ContentUris.withAppendedId(arrPicked.get(0).isVideo()
                                ? Video.Media.EXTERNAL_CONTENT_URI
                                : Images.Media.EXTERNAL_CONTENT_URI,
                                arrPicked.get(0).getID());
                        
                        Item item = new ClipData.Item(uri);
                        // The clip's MIME types come from the intent type, or are empty when it
                        // has none.
                        newClip = new ClipData(null, intent.getType() != null
                                ? new String[] {intent.getType()} : new String[0], item);

                        listUri.add(uri);
                    }

                    // Starts after the photo that made the new clip above, if one did.
                    for (int i = listUri.size(); i < arrPicked.size(); i++) {
                        Uri uri = ContentUris.withAppendedId(arrPicked.get(i).isVideo()
                                ? Video.Media.EXTERNAL_CONTENT_URI
                                : Images.Media.EXTERNAL_CONTENT_URI,
                                arrPicked.get(i).getID());

                        newClip.addItem(new Item(uri));

                        listUri.add(uri);
                    }

                    // For example, three picks with no incoming clip give a three-item clip,
                    // selectedItems with three URIs and selectedCount 3. With an incoming clip,
                    // all three are appended after its existing items, and selectedCount is still
                    // 3.
                    dstBundle.putParcelableArrayList("selectedItems", listUri);
                    dstBundle.putInt("selectedCount", listUri.size());

                    intent.putExtras(dstBundle);
                    intent.setClipData(newClip);
                } else {
                    // A single pick returns only the first photo's URI as the intent data.
                    intent.setData(ContentUris.withAppendedId(arrPicked.get(0).isVideo()
                            ? Video.Media.EXTERNAL_CONTENT_URI
                            : Images.Media.EXTERNAL_CONTENT_URI,
                            arrPicked.get(0).getID()));
                }
            }
            // The launching intent itself is used as the result.
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }
}
