/*
 * Shows a dialog with a row of five colour swatches and an indicator marking the current theme.
 * The constructor builds the dialog through SDialog, widens its box to fit the swatch row, and
 * wires the swatches. Each swatch is painted from the theme colour table, and a click moves the
 * indicator and applies the theme to the action bar. The indicator's first position comes from the
 * saved theme preference once layout has run, because swatch positions are unknown before then.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.module.actionbar.ActionBar;

public class ThemeDialog extends SDialog {
    /**
     * Must match the five swatch ids bound below and the rows read from ModelUtil.THEME_COLORS.
     */
    private static final int NUMBER_OF_COLORS = 5;
    private Context mContext;
    private ImageButton[] mColorButtons;
    private View mIndicatorView;
    
    public ThemeDialog(Context context) {
        super(0);
        mContext = context;

        setTitle(context.getResources().getString(R.string.dialog_theme_title));
        setButton(R.string.title_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dialog_theme, null, false);
        setContentView(layout);
        
        // The box width becomes the swatch row width plus the left dialog margin counted twice, so
        // the row has equal space on both sides.
        ViewGroup dialog = (ViewGroup)mDialog.findViewById(R.id.ll_dialog);
        ViewGroup.LayoutParams params = dialog.getLayoutParams();
        params.width = (int)context.getResources().getDimension(R.dimen.dialog_theme_colors_layout_width)
                        + (int)context.getResources().getDimension(R.dimen.dialog_margin_left) * 2;
        dialog.setLayoutParams(params);
        dialog.requestLayout();
        
        mIndicatorView = layout.findViewById(R.id.theme_indicator_view);
        mColorButtons = new ImageButton[] {
                (ImageButton)layout.findViewById(R.id.theme_color_item_0),
                (ImageButton)layout.findViewById(R.id.theme_color_item_1),
                (ImageButton)layout.findViewById(R.id.theme_color_item_2),
                (ImageButton)layout.findViewById(R.id.theme_color_item_3),
                (ImageButton)layout.findViewById(R.id.theme_color_item_4) };
        
        initColorButtons();
    }
    
    private void initColorButtons() {
        // Swatch x positions are only valid after layout, so placement waits for the first global
        // layout. The listener then removes itself so it runs once, using the method name
        // available on the running API level.
        mIndicatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    mIndicatorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mIndicatorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The saved preference is used directly as an index into the swatch array, with 0
                // as the default.
                setIndicatorPosition(mColorButtons[AppPreference.getInstance().get(
                                            "setting_color_theme", 0)]);
            }
        });

        for (int i = 0; i < NUMBER_OF_COLORS; ++i) {
            // The tag carries the swatch index, which the click handler reads back as the theme
            // number.
            mColorButtons[i].setTag(i);
            int color = ModelUtil.THEME_COLORS[i][0];

            ((GradientDrawable)mColorButtons[i].getBackground()).setColor(color);

            mColorButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActionBar ab = ActionBar.getActionBar();
                    // With no action bar, a click changes nothing, and the indicator does not move
                    // either.
                    if (ab != null) {
                        setIndicatorPosition(view);
                        ab.setTheme((Integer)view.getTag());
                    }
                }
            });
        }
    }

    /**
     * Places the indicator left of the swatch by the margin dimension; for example, a swatch at x
     * = 100 with an offset of 8 puts it at 92.
     */
    private void setIndicatorPosition(View anchor) {
        float offsetX = mContext.getResources().getDimension(R.dimen.dialog_theme_indicator_margin_left);
        mIndicatorView.setX(anchor.getX() - offsetX);
    }
}
