/*
 * Decides when to ask the user to rate the app and shows that request. isTimeOutToShow keeps a day
 * counter and the last call date in AppPreference, and returns true from the third distinct
 * calling day on, until a dialog button stores the shown flag. showPopup and showPopupCustomDialog
 * show the same title, message and two buttons, one through an AlertDialog and one through an
 * SDialog. Both buttons set the shown flag. The positive button also opens the store page through
 * startReviewActivity.
 */
package com.samsung.sphoto.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.util.dialog.SDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RateReviewPopup {

    private static final String CLASS_NAME = "RateReviewPopup";

    /**
     * Persisted flag that either dialog button sets; once it is true, isTimeOutToShow returns
     * false at once and stops updating the date and counter.
     */
    public static final String KEY_RATE_REVIEW_SHOWED = "rate_review_showed";

    /**
     * Number of distinct days on which isTimeOutToShow ran; it is compared against
     * CONDITION_TO_SHOW_COUNT.
     */
    public static final String KEY_RATE_REVIEW_TRY_COUNT = "rate_review_try_count";
    /**
     * Date of the most recent isTimeOutToShow call, stored as yyMMdd text.
     */
    public static final String KEY_RATE_REVIEW_TRY_DATE = "rate_review_try_date";

    private static final int CONDITION_TO_SHOW_COUNT = 3;

    public static boolean isTimeOutToShow(Context context) {

        boolean showedPopup = AppPreference.getInstance().get(KEY_RATE_REVIEW_SHOWED, false);
        Logger.d(CLASS_NAME, "isTimeOutToShow", "showedPopup: " + showedPopup);
        if (showedPopup) {
            return false;
        }

        // A first call finds no stored date; the default can never equal a formatted date because
        // a month is never 00, so the first call always counts a day.
        String latestTryDate = AppPreference.getInstance().get(KEY_RATE_REVIEW_TRY_DATE,
                "000000");

        Logger.debug(CLASS_NAME, "isTimeOutToShow", "latestTryDate: " + latestTryDate);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        String today = dateFormat.format(new Date());
        // Today is stored before the comparison, so several calls on one day raise the counter
        // only once.
        AppPreference.getInstance().put(KEY_RATE_REVIEW_TRY_DATE, today);

        Logger.d(CLASS_NAME, "isTimeOutToShow", "today: " + today);

        if (!latestTryDate.equals(today)) {
            int tryCnt = AppPreference.getInstance().get(KEY_RATE_REVIEW_TRY_COUNT, 0);
            AppPreference.getInstance().put(KEY_RATE_REVIEW_TRY_COUNT, tryCnt + 1);

            Logger.d(CLASS_NAME, "isTimeOutToShow", "update try count: " + (tryCnt + 1));
        }

        // show or not
        int tryCnt = AppPreference.getInstance().get(KEY_RATE_REVIEW_TRY_COUNT, 0);
        Logger.d(CLASS_NAME, "isTimeOutToShow", "tryCnt: " + tryCnt);

        // For example, calls on three different days give counts 1, 2 and 3, and only the third
        // call returns true; every later call also returns true while the shown flag is unset.
        if (CONDITION_TO_SHOW_COUNT <= tryCnt) {
            return true;
        }

        return false;
    }

    public static void showPopup(final Context context,
            DialogInterface.OnDismissListener onDismissListener) {
        Logger.d(CLASS_NAME, "showPopup", "");

        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).create();

        // The back key cannot close the dialog, so the user has to choose one of the two buttons.
        alertDialog.setCancelable(false);

        alertDialog.setTitle(R.string.ui_rate_review_title);
        alertDialog.setMessage(context.getString(R.string.ui_rate_review_message));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(R.string.ui_rate_review_button_positive),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startReviewActivity(context);
                        // The flag is written only after startReviewActivity returns normally.
                        AppPreference.getInstance().put(KEY_RATE_REVIEW_SHOWED, true);
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.ui_rate_review_button_negative),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AppPreference.getInstance().put(KEY_RATE_REVIEW_SHOWED, true);
                    }
                });

        // This listener runs for every dismissal, including the one that follows a button click.
        alertDialog.setOnDismissListener(onDismissListener);

        alertDialog.show();
    }

    public static void showPopupCustomDialog(final Context context,
            final DialogInterface.OnDismissListener onDismissListener) {

        final SDialog alertDialog = new SDialog(0);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.ui_rate_review_title);
        alertDialog.setMessage(R.string.ui_rate_review_message);

        // The negative label and handler come first in setButtons. Each handler dismisses the
        // dialog itself and calls the caller's listener with null, so listeners must not rely on
        // the DialogInterface argument.
        alertDialog.setButtons(R.string.ui_rate_review_button_negative, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreference.getInstance().put(KEY_RATE_REVIEW_SHOWED, true);

                alertDialog.dismiss();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(null);
                }

            }
        }, R.string.ui_rate_review_button_positive, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startReviewActivity(context);
                AppPreference.getInstance().put(KEY_RATE_REVIEW_SHOWED, true);
                alertDialog.dismiss();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(null);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Opens this app's page by package name. It tries the market: scheme first and falls back to
     * the Play Store web URL when no activity can handle that scheme.
     */
    public static void startReviewActivity(Context context) {
        Logger.d(CLASS_NAME, "startReviewActivity", "");

        String packageName = context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }

    }
}
