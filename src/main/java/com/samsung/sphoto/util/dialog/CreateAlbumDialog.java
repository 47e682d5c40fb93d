/*
 * Builds a dialog for naming a new album: an EditText capped at 50 characters and, when
 * Utils.hasSDCard() is true, a Spinner to pick where to save. The constructor opens the soft
 * keyboard at once and registers a global layout listener on the activity's root view that lifts
 * the dialog by half the height the keyboard covers. The cancel-listener callbacks hide the
 * keyboard, and onCancel also dismisses and removes the layout listener. Callers read the result
 * through getNewAlbumName and getSpinnerSelectedItemPosition.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.util.Utils;

/**
 * Dialog with an EditText for the new album name and, when an SD card is
 * present, a Spinner to choose where to save it.
 */
public class CreateAlbumDialog extends SDialog {

    private EditText mEditText = null;
    /**
     * Stays null when no SD card is present, which getSpinnerSelectedItemPosition reports as -1.
     */
    private Spinner mSpinner = null;

    public CreateAlbumDialog(final Context context, int titleResId) {
        super(0);

        final Resources res = context.getResources();

        this.setTitle(context.getString(titleResId));

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout layout =
                (LinearLayout) inflater.inflate(R.layout.dialog_edit_text, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Left and right padding share one dimension; the top padding is 10 raw pixels.
        layout.setPadding(res.getDimensionPixelSize(R.dimen.dialog_edit_margin_left), 10,
                res.getDimensionPixelSize(R.dimen.dialog_edit_margin_left), 0);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        mEditText = (EditText) layout.findViewById(R.id.editText);
        mEditText.setFocusable(true);
        mEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setSelectAllOnFocus(true);
        // Input past 50 characters is rejected while typing.
        mEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(50)
        });
        mEditText.setSingleLine(true);
        mEditText.setHint(context.getString(R.string.message_new_folder));

        // mutate gives this EditText its own background drawable so the tint does not spread to
        // other views sharing the same drawable state.
        mEditText
                .getBackground()
                .mutate()
                .setColorFilter(
                        res.getColor(R.color.dl_create_album_divider),
                        PorterDuff.Mode.SRC_ATOP);

        // Use the sans-serif typeface
        mEditText.setTypeface(Typeface.SANS_SERIF);

        // The save-in label and spinner are made visible only with an SD card; otherwise they keep
        // the visibility set in the layout.
        if (Utils.hasSDCard()) {
            layout.findViewById(R.id.dl_textview_savein).setVisibility(View.VISIBLE);
            mSpinner = (Spinner) layout.findViewById(R.id.dl_spinner);
            mSpinner.setSelection(0);
            mSpinner.setVisibility(View.VISIBLE);
        } else {
            mSpinner = null;
        }
        setContentView(layout);

        // The current activity must contain a view with id rootLayout for the observer lookup
        // below.
        final View rootView = SApp.getActivity().findViewById(R.id.rootLayout);
        final ViewTreeObserver observer = rootView.getViewTreeObserver();

        // Shift the dialog up by half the height covered by the soft keyboard
        final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView != null) {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    // Example: root height 1920 and visible frame from 0 to 1100 give heightDiff
                    // 820, so the bottom margin becomes 410.
                    int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                    setBottomMargin(heightDiff / 2);
                }
            }
        };
        // Removed only in onCancel; onOk leaves it registered.
        observer.addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // onOk only clears focus and hides the keyboard; it neither dismisses the dialog nor
        // removes the layout listener.
        this.setOnCancelListener(new OnDialogResultListener() {
            @Override
            public void onOk() {

                if (mEditText != null) {
                    mEditText.clearFocus();

                    InputMethodManager imm =
                            (InputMethodManager) SApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
            }

            @Override
            public void onCancel() {
                if (mEditText != null) {
                    mEditText.clearFocus();

                    InputMethodManager imm =
                            (InputMethodManager) SApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                dismiss();

                // removeOnGlobalLayoutListener needs API 16
                if (observer != null && Build.VERSION.SDK_INT >= 16) {
                    observer.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                }
            }
        });
        mEditText.requestFocus();
        InputMethodManager imm   =
                (InputMethodManager) SApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard right away so the user can type without tapping the
        // field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /* getters and setters */
    public int getSpinnerSelectedItemPosition() {
        return (mSpinner != null) ? mSpinner.getSelectedItemPosition() : -1;
    }

    /**
     * Returns null only if the text is null; trailing spaces are kept.
     */
    public String getNewAlbumName() {

        String newAlbumName = null;

        if (mEditText != null) {

            Editable edit = mEditText.getText();

            if ((edit != null)) {

                // Leading spaces are stripped down to at most one, and a single remaining leading
                // space means the name was all spaces, so it becomes "". Examples: "   abc"
                // becomes "abc", " " and "  " both become "".
                newAlbumName = edit.toString();

                // Remove any space at the left of the album name, except for one space
                while (newAlbumName.length() > 1 && newAlbumName.charAt(0) == ' ') {
                    newAlbumName = newAlbumName.substring(1);
                }

                // Remove completely the name if there is a space at the left of album name
                if (newAlbumName.length() > 0 && newAlbumName.charAt(0) == ' ') {
                    newAlbumName = "";
                }

            }
        }

        return newAlbumName;
    }

    public EditText getEditText() {

        return this.mEditText;
    }

}
