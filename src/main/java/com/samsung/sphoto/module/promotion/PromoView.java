/*
 * show attaches a full-size layer to the current activity's content view and keeps it in mView;
 * close, called directly or by a tap on the layer, detaches it and clears mView so a later show
 * can add it again.
 */
package com.samsung.sphoto.module.promotion;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;

/**
 * The promotion overlay of the "post_memo" item: a dimmed layer over the activity with the item's
 * name, closed by a tap or by close().
 */
public class PromoView {

    private View mView;

    public void show() {
        Activity activity = SApp.getActivity();
        ViewGroup root = (activity == null) ? null : (ViewGroup) activity.findViewById(android.R.id.content);
        // Without an activity or content view nothing is shown, and while a layer is held a second
        // call adds no duplicate.
        if (root == null || mView != null) {
            return;
        }
        TextView text = new TextView(activity);
        text.setText(R.string.promo_post_memo);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.argb(0xb3, 0, 0, 0));
        layer.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Setting a click listener makes the layer clickable, so taps on it are consumed and never
        // reach the content underneath.
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mView = layer;
    }

    public void close() {
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        // Cleared even if the layer was already detached elsewhere, so show is never blocked by a
        // stale reference.
        mView = null;
    }
}
