/*
 * Builds and shows a modal details dialog for the photo being edited, and does so only while the
 * editor is in normal mode. showDetails reads the string map from ImageInformation and lays out a
 * label column and a value column side by side. It adds a location row below them and wraps both
 * in a vertical layout inside an SDialog. The dialog is kept in a static field and shown again on
 * later calls until the button or a cancel clears it and removeMapFragment drops the preview map.
 * When a location is known, a small static Google map is added after the dialog is shown, and
 * tapping it pushes a full PhotoMapFragment onto the activity's back stack.
 */
package com.samsung.sphoto.module.editor.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.module.editor.model.EditViewData;
import com.samsung.sphoto.module.editor.model.ImageInformation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.dialog.SDialog;

import java.util.HashMap;

public class DetailDialogBuilder {
    private static final String CLASS_NAME = "DetailDialogBuilder";
    /**
     * Shared dialog: when it is non-null, showDetails only shows it again, and both close paths
     * reset it to null so the next call rebuilds it from fresh data.
     */
    private static SDialog mDetailDialog;

    /**
     * Outside NORMAL_MODE nothing happens. On a fresh build it returns without showing anything if
     * the information, its map or its "hasExif" entry is missing.
     */
    public static void showDetails(EditViewData data, ImageInformation information) {
        EditViewData mEditViewData = data;
        if (mEditViewData.mFunctionMode == EditViewData.NORMAL_MODE) {
            boolean hasExif = false;
            String mDate = null;
            String mTime = null;
            String mSize = null;
            String mResolution = null;
            String mPath = null;
            String mLocation = null;

            if (mDetailDialog == null) {
                ImageInformation mInfo = information;
                if (mInfo == null) {
                    return;
                }
                final HashMap<String, String> mDatas = mInfo.getImageInformations();
                if (mDatas == null) {
                    return;
                }
                String strHasExif = mDatas.get("hasExif");
                if (strHasExif == null) {
                    return;
                }
                // Only the exact string "true" selects the EXIF layout; any other value takes the
                // plain branch.
                hasExif = strHasExif.equals("true");
                mDate = mDatas.get("date");
                mTime = mDatas.get("time");
                mSize = mDatas.get("size");
                // A stored width of "0" marks a file whose metadata gave no size, so the
                // dimensions are read from the file header instead.
                if (mDatas.get("imageWidth") != null
                        && mDatas.get("imageWidth").equals("0")) {
                    // Broken case
                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels,
                    // so temp is normally null and the recycle below only guards the other case.
                    mOptions.inJustDecodeBounds = true;
                    mOptions.inPurgeable = true;
                    Bitmap temp = BitmapFactory.decodeFile(mEditViewData.file_path, mOptions);
                    mOptions.inJustDecodeBounds = false;
                    // Sides are swapped for quarter turns so the text matches the displayed
                    // orientation: a 4000x3000 file at rotation 90 shows as "3000x4000".
                    if (mEditViewData.currentRotation == 90
                            || mEditViewData.currentRotation == 270) {
                        mResolution = mOptions.outHeight + "x" + mOptions.outWidth;
                    } else {
                        mResolution = mOptions.outWidth + "x" + mOptions.outHeight;
                    }

                    if (temp != null) {
                        temp.recycle();
                    }
                } else {
                    mResolution = mDatas.get("imageWidth") + "x"
                            + mDatas.get("imageLength");
                }
                mPath = mDatas.get("path");
                mLocation = mDatas.get("location");

                // Set detail texts (left side of the dialog)
                DetailTextView mDetailTextTitle = new DetailTextView(SApp.getContext());
                DetailTextView mDetailTextView;
                mDetailTextView = new DetailTextView(SApp.getContext());
                mDetailTextView.setLeftMargin(DpValues.get(10));

                // An empty resolution drops the resolution row in the EXIF layout, while the plain
                // layout still prints its label with an empty value.
                if (mEditViewData.isBroken == true) {
                    mResolution = "";
                }

                // These paired prefixes go just before the path line in both columns; both are
                // empty here, so they add nothing to either column.
                String prefTitle = "";
                String prefValue = "";
                if (EditViewData.DEBUG) {
                }
                // Check Exif Data exist or not
                // In case of No Exif Data, show simple detail menu like content, size and path
                if (hasExif) {
                    // The two columns are separate TextViews aligned only by line count, so each
                    // label line added or skipped in the title text must be added or skipped in
                    // the value text too, in the same order.
                    Logger.debug(CLASS_NAME, "showDetails", "HAS EXIF");
                    // Analyze Exif Data
                    String aperture = mDatas.get("aperture").contains("null") ? "" : mDatas
                            .get("aperture");
                    // As with aperture above, any value containing "null" is blanked; with hasExif
                    // true, the "aperture", "shutterSpeed" and "iso" keys must exist or these
                    // calls throw NullPointerException.
                    String shutterSpeed = mDatas.get("shutterSpeed").contains("null") ? "" : mDatas
                            .get("shutterSpeed");
                    String iso = mDatas.get("iso").contains("null") ? "" : mDatas.get("iso");
                    // When all three parts are blank this is exactly two spaces, which is the test
                    // used below to drop the EXIF row from both columns.
                    String exif = aperture + " " + shutterSpeed + " " + iso;
                    // Set text
                    mDetailTextTitle.setText(SApp.getContext().getResources().getString(R.string.detail_date)
                            + "\n"
                            + SApp.getContext().getResources().getString(R.string.detail_size)
                            + "\n"
                            + (mResolution.equals("") ? ""
                                    : (SApp.getContext().getResources()
                                            .getString(R.string.detail_resolution) + "\n"))
                            + (exif.equals("  ") ? ""
                                    : (SApp.getContext().getResources()
                                            .getString(R.string.detail_exif) + "\n"))
                            + prefTitle
                            + SApp.getContext().getResources().getString(R.string.detail_path));
                    mDetailTextView.setText(mDate
                            + " "
                            + mTime
                            + "\n"
                            + mSize
                            + "\n"
                            + (mResolution.equals("") ? "" : (mResolution + "\n"))
                            + (exif.equals("  ") ? "" : (exif + "\n"))
                            + prefValue + mPath);
                } else {
                    Logger.debug(CLASS_NAME, "showDetails", "NO EXIF");
                    // Set text
                    mDetailTextTitle.setText(SApp.getContext().getResources().getString(R.string.detail_date)
                            + "\n"
                            + SApp.getContext().getResources().getString(R.string.detail_size)
                            + "\n"
                            + SApp.getContext().getResources().getString(R.string.detail_resolution)
                            + "\n"
                            + prefTitle
                            + SApp.getContext().getResources().getString(R.string.detail_path));
                    mDetailTextView.setText(mDate + " " + mTime + "\n" + mSize + "\n"
                            + mResolution + "\n" + prefValue + mPath);
                }
                // Set full layout
                LinearLayout mDetailContents = new LinearLayout(SApp.getContext());
                mDetailContents.setOrientation(LinearLayout.HORIZONTAL);
                // The 17dp side padding matches the location row below, so the label columns of
                // the two rows start at the same x position.
                mDetailContents.setPadding(DpValues.get(17),
                        DpValues.get(17),
                        DpValues.get(17),
                        0);
                mDetailContents.addView(mDetailTextTitle);
                mDetailContents.addView(mDetailTextView);

                // Set location layout
                DetailTextView mDetailLocationTextTitle = new DetailTextView(SApp.getContext());
                DetailTextView mDetailLocationTextView;
                mDetailLocationTextView = new DetailTextView(SApp.getContext());
                mDetailLocationTextView.setLeftMargin(DpValues.get(10));
                StringBuilder fakeStringBuilder = new StringBuilder();
                // Locale custom : to align location text view
                int leng;
                // Pads the location label with trailing spaces so its value lines up near the
                // value column above: six spaces when the resolution label has at most three
                // characters, five otherwise. With a two-character resolution label, for example,
                // the location label gets six spaces.
                if (SApp.getContext().getResources().getString(R.string.detail_resolution)
                        .length() <= 3) {
                    leng = 6;
                } else {
                    leng = 5;
                }
                for (int i = 0; i < leng; i++) {
                    fakeStringBuilder.append(" ");
                }

                mDetailLocationTextTitle.setText(SApp.getContext().getResources().getString(R.string.detail_location)
                        + fakeStringBuilder.toString());

                // A null location leaves the value empty, but the label row stays.
                mDetailLocationTextView.setText(mLocation);
                LinearLayout mDetailLocation = new LinearLayout(SApp.getContext());
                mDetailLocation.setOrientation(LinearLayout.HORIZONTAL);
                mDetailLocation.setPadding(DpValues.get(17),
                        0,
                        DpValues.get(17),
                        DpValues.get(15));
                mDetailLocation.addView(mDetailLocationTextTitle);
                mDetailLocation.addView(mDetailLocationTextView);

                // Wrapper layout
                final LinearLayout mDetailWrapper = new LinearLayout(SApp.getContext());
                mDetailWrapper.setOrientation(LinearLayout.VERTICAL);
                mDetailWrapper.addView(mDetailContents);
                mDetailWrapper.addView(mDetailLocation);
                boolean isLocationAvailable = false;
                // The map is offered only when a location string exists and differs from the
                // localized no-location text.
                if (mLocation != null) {
                    if (!mLocation.equals(SApp.getContext().getResources().getString(R.string.camera_gps_no_location))) {
                        isLocationAvailable = true;
                    }
                }

                // Create dialog and add wrapper layout on dialog
                mDetailDialog = new SDialog(0);
                mDetailDialog.setTitle(R.string.detail_title);

                // The button dismisses the dialog, clears the shared field so the next call
                // rebuilds, and removes the map fragment.
                mDetailDialog.setButton(R.string.detail_button_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        if (mDetailDialog != null) {
                            mDetailDialog.dismiss();
                            mDetailDialog = null;
                        }
                        removeMapFragment();
                    }
                });

                // Listener for cancelable item
                mDetailDialog.setOnCancelListener(new SDialog.OnDialogResultListener() {
                    @Override
                    public void onOk() {
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling resets the shared field and removes the map the same way the
                        // button does, without calling dismiss here.
                        mDetailDialog = null;
                        removeMapFragment();
                    }
                });
                mDetailDialog.setContentView(mDetailWrapper, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Add MapFragment only if Location info is available.
                // Map will be displayed on mMapLayout frame.
                if (isLocationAvailable) {
                    // A 100dp tall frame that will host the map fragment once the posted task
                    // runs.
                    final FrameLayout mMapLayout = new FrameLayout(SApp.getContext());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, DpValues.get(100));
                    mMapLayout.setLayoutParams(params);

                    // Posting to a Handler on the current thread defers adding the map until this
                    // method has returned, so show() below has already run when the frame and
                    // fragment are inserted.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Besides the localized check above, the raw map value must also
                            // differ from the literal "No Location" before the map is built.
                            if (mDatas != null && mDatas.get("location") != null
                                    && !mDatas.get("location").equals("No Location")
                                    && mMapLayout != null && mDetailWrapper != null) {
                                final MapFragment mapFragment = new MapFragment();
                                FragmentTransaction fragmentTransaction = SApp.getActivity()
                                        .getFragmentManager().beginTransaction();
                                mMapLayout.setPadding(DpValues.get(17),
                                        0,
                                        DpValues.get(17),
                                        DpValues.get(15));
                                // This id becomes the fragment's container id, which is what
                                // removeMapFragment later looks up with findFragmentById.
                                mMapLayout.setId(R.id.edit_google_map);
                                mDetailWrapper.addView(mMapLayout);
                                String name = SApp.getContext().getResources().getResourceName(mMapLayout.getId());
                                if (name != null) {
                                    Logger.debug(CLASS_NAME, "onMapReady", "resource Id: " + name);
                                    fragmentTransaction.add(mMapLayout.getId(), mapFragment)
                                            .commit();

                                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                                        @Override
                                        public void onMapReady(final GoogleMap googleMap) {
                                            Logger.debug(CLASS_NAME, "onMapReady", "");
                                            if (googleMap != null) {
                                                // The preview stays static because gestures and the
                                                // my-location layer are turned off; a tap opens the
                                                // full map instead.
                                                googleMap.getUiSettings().setAllGesturesEnabled(
                                                        false);
                                                googleMap.setMyLocationEnabled(false);
                                                googleMap
                                                        .setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                                                            @Override
                                                            public void onMapClick(LatLng latLng) {
                                                                Logger.debug(CLASS_NAME, "setOnMapClickListener", "");
                                                                PhotoMapFragment photoMapFragment = new PhotoMapFragment();
                                                                photoMapFragment.setLatLng(
                                                                        information.getLatLng());
                                                                FragmentTransaction fragmentTransaction = SApp.getActivity()
                                                                        .getFragmentManager().beginTransaction();
                                                                // The full map goes into the
                                                                // fl_view_for_dialog_and_guide container under the
                                                                // tag "PhotoMapFragment" and onto the back stack, so
                                                                // Back removes it and returns to the screen beneath.
                                                                fragmentTransaction
                                                                        .addToBackStack("PhotoMapFragment");
                                                                fragmentTransaction
                                                                        .add(R.id.fl_view_for_dialog_and_guide,
                                                                                photoMapFragment,
                                                                                "PhotoMapFragment")
                                                                        .commit();

                                                            }
                                                        });

                                                Logger.debug(CLASS_NAME, "onMapReady", "height: "
                                                        + mapFragment.getView().getLayoutParams().height);
                                                if (information.getLatLng() != null) {
                                                    Logger.debug(CLASS_NAME, "onMapReady", "LatLng: "
                                                            + information.getLatLng().toString());
                                                    googleMap
                                                            .addMarker(new MarkerOptions()
                                                                    .position(information.getLatLng()));
                                                    // moveCamera centers on the photo's position at
                                                    // once, then animateCamera zooms to level 13;
                                                    // without a LatLng the map keeps its default view
                                                    // and shows no marker.
                                                    CameraUpdate update = CameraUpdateFactory.newLatLng(information.getLatLng());
                                                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
                                                    googleMap.moveCamera(update);
                                                    googleMap.animateCamera(zoom);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
            // Reached both after a fresh build and when a dialog from an earlier call still
            // exists.
            mDetailDialog.show();

        }
    }

    // Removes the preview map fragment added for the dialog, if any.
    private static void removeMapFragment() {
        FragmentManager fragmentManager = SApp.getActivity().getFragmentManager();
        Fragment mapFragment = fragmentManager.findFragmentById(R.id.edit_google_map);
        if (mapFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // was saved; when no fragment sits in the edit_google_map container, nothing happens.
            fragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }

    // TextView for Detail dialog
    private static class DetailTextView extends TextView {
        /**
         * Applies the details text size in pixels straight from the dimension resource and gives
         * the view its own LinearLayout parameters, so a margin can be set before it is added to a
         * row.
         */
        public DetailTextView(Context context) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_small_size_for_details));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(params);
        }

        /**
         * Depends on the LinearLayout.LayoutParams set in the constructor and changes them in
         * place without requesting a layout, so it takes effect when called before the view is
         * added, as both callers here do.
         */
        public void setLeftMargin(int margin) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
            params.leftMargin = margin;
        }
    }
    
}
