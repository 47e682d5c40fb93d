/*
 * A checkable view whose background switches between off, on and disabled icons taken from
 * IconFactory's shared cache. Clicks go through an internal listener that toggles the checked
 * state. Each change in that state runs an internal check listener, which either plays a morphing
 * animation or swaps the static icon, then calls the caller's listener. Optional touch handling
 * shows the on icon while a finger is down. The internal click and check handlers skip their work
 * while the button is disabled, though setChecked still updates the state.
 */
package com.samsung.sphoto.util.icon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import com.samsung.android.spr.drawable.SprMorphingAnimationDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.util.Logger;

public class SprButton extends View implements Checkable {
    private static final String CLASS_NAME = " SprButton";

    /**
     * Listener registered with View itself, distinct from mCustomOnClickListener, which callers
     * set.
     */
    private View.OnClickListener mOnClickListener = null;
    private View.OnClickListener mCustomOnClickListener;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private OnCheckedChangeListener mCustomOnCheckChangedListener = null;
    private boolean mClickEffect = false;
    private boolean mTouchEffect = false;
    private boolean mCheckEffect = false;
    /**
     * When false, toggle, and so a click, leaves the checked state unchanged.
     */
    private boolean mCheckable = true;
    private boolean mChecked = false;
    private boolean mEnabled = true;
    /**
     * Guards against re-entry: if a check listener calls setChecked again, the new value is
     * stored, but no second notification is sent.
     */
    private boolean isBroadcasting = false;

    /**
     * Resource ids for the off, on and disabled icons; 0 means not set.
     */
    private int mOffResId = 0;
    private int mOnResId = 0;
    private int mDisResId = 0;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View buttonView, boolean isChecked);
    }

    public SprButton(Context context) {
        super(context);
        initialize(null);
    }

    public SprButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SprButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public void setCheckable(boolean check) {
        mCheckable = check;
    }

    /**
     * Shows the off icon whatever the checked state, so calling this while checked shows off until
     * the next change.
     */
    public void setStateListDrawable(int baseId, int resOnId) {
        mOnResId = resOnId;
        mOffResId = baseId;
        if (mOffResId != 0) {
            IconFactory.setBackgroundCompat(this,
                    IconFactory.getDrawableForResource(mOffResId, IconFactory.DRAWBLE_TYPE_SPR));
        }
    }

    /**
     * Shows the disabled icon only when the button is disabled and a disabled id is given,
     * otherwise the off icon, regardless of the checked state.
     */
    public void setStateListDrawable(int baseId, int resOnId, int resDisId) {
        mDisResId = resDisId;
        mOnResId = resOnId;
        mOffResId = baseId;
        if (!mEnabled && mDisResId != 0) {
            IconFactory.setBackgroundCompat(this, IconFactory.getDrawableForResource(mDisResId,
                    IconFactory.DRAWBLE_TYPE_SPR));
        } else if (mOffResId != 0) {
            IconFactory.setBackgroundCompat(this,
                    IconFactory.getDrawableForResource(mOffResId, IconFactory.DRAWBLE_TYPE_SPR));
        }
    }

    public void setClickEffect(boolean click) {
        mClickEffect = click;
    }

    /**
     * Passing true installs mTouchListener; false only clears the flag.
     */
    public void setTouchEffect(boolean touch) {
        mTouchEffect = touch;
        if (mTouchEffect) {
            setOnTouchListener(mTouchListener);
        }
    }

    public void setCheckEffect(boolean check) {
        mCheckEffect = check;
    }

    /**
     * Shows the off or disabled icon without regard to the checked state, so enabling a checked
     * button shows the off icon.
     */
    public void setBtnEnabled(boolean Enabled) {
        mEnabled = Enabled;
        IconFactory.setBackgroundCompat(this, IconFactory.getDrawableForResource(
                mEnabled ? mOffResId : mDisResId, IconFactory.DRAWBLE_TYPE_SPR));
        Logger.debug(CLASS_NAME, "setEnabled",
                "SprButton mEnabled : " + Boolean.toString(mEnabled));
    }

    /**
     * Reads attributes by index in R.styleable.SprButton: 0 to 2 are the off, on and disabled ids,
     * 3 to 5 the click, touch and check effects, 6 checkable and 7 enabled. Enabled is read before
     * setStateListDrawable so that the disabled icon can be chosen. setTouchEffect works here
     * because field initializers, mTouchListener included, finish before the constructor body
     * calls this method.
     */
    private void initialize(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SprButton);
            setClickEffect(a.getBoolean(3, false));
            setTouchEffect(a.getBoolean(4, false));
            setCheckEffect(a.getBoolean(5, false));
            mCheckable = a.getBoolean(6, true);
            mEnabled = a.getBoolean(7, true);
            setStateListDrawable(a.getResourceId(0, 0),
                    a.getResourceId(1, 0),
                    a.getResourceId(2, 0));
            a.recycle();
        }

        // toggle already fires the check listener; the explicit animation covers buttons that have
        // a click effect but no check effect, for which the check listener would only swap the
        // static icon.
        mOnClickListener = new OnClickListener() {
            public void onClick(View view) {
                if (mEnabled) {
                    toggle();
                    if (!mCheckEffect && mClickEffect) {
                        doIconAnimation(mChecked);
                    }
                    if (mCustomOnClickListener != null) {
                        mCustomOnClickListener.onClick(view);
                    }
                }
            }
        };

        // super is needed because this class's own setOnClickListener only stores the caller's
        // listener.
        super.setOnClickListener(mOnClickListener);
        mOnCheckedChangeListener = new OnCheckedChangeListener() {
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                try {
                    if (mEnabled) {

                        // Animates only with a check effect and while the view is shown;
                        // otherwise, for example when the state is set before display, the static
                        // icon swaps at once.
                        if (mCheckEffect && buttonView.isShown()) {
                            doIconAnimation(mChecked);
                        } else {
                            IconFactory.setBackgroundCompat(
                                    buttonView,
                                    IconFactory.getDrawableForResource(
                                            isChecked ? mOnResId : mOffResId,
                                            IconFactory.DRAWBLE_TYPE_SPR));
                        }

                        if (mCustomOnCheckChangedListener != null) {
                            mCustomOnCheckChangedListener.onCheckedChanged(buttonView, isChecked);
                        }
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void toggle() {
        if (mCheckable) {
            setChecked(!mChecked);
        }
    }

    /**
     * Notifies only on an actual change, so setting the same value twice fires once.
     */
    public void setChecked(boolean checked) {
        Logger.debug(CLASS_NAME, "setChecked", "checked : " + checked);

        if (mChecked != checked) {
            mChecked = checked;

            if (!isBroadcasting) {
                isBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
                }

                isBroadcasting = false;
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Overrides View's method so the internal listener stays registered; the given listener runs
     * after the toggle, and only while enabled.
     */
    public void setOnClickListener(View.OnClickListener l) {
        mCustomOnClickListener = l;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCustomOnCheckChangedListener = listener;
    }

    public int getOffResId() {
        return mOffResId;
    }

    public int getOnResId() {
        return mOnResId;
    }

    public int getDisResId() {
        return mDisResId;
    }

    /**
     * Stops any running morph first so that the new one starts cleanly. The tint comes from a
     * THEME_COLORS row chosen by the saved setting_color_theme preference (row 0 if unset): column
     * 2 for the three listed ids and column 4 for the rest, while btn_edit_okay stays untinted.
     * Without animation support it just shows the on or off icon.
     */
    public void doIconAnimation(boolean checked) {
        int OnOff = (checked) ? IconFactory.ON : IconFactory.OFF;

        if (IconFactory.isSprAnimationAvail()) {
            Drawable d = getBackground();
            SprMorphingAnimationDrawable animD = null;
            if (d != null && d instanceof SprMorphingAnimationDrawable) {
                ((SprMorphingAnimationDrawable) d).stop();
            }

            int type = AppPreference.getInstance()
                    .get("setting_color_theme", 0);
            switch (getId()) {
                case R.id.cb_select_all:
                case R.id.btn_view_mode:
                case R.id.btn_time_sort:
                    animD = IconFactory.getAnimationDrawableWithColor(this, OnOff, mOnResId,
                            mOffResId, ModelUtil.THEME_COLORS[type][2]);
                    break;
                case R.id.btn_edit_okay:
                    animD = IconFactory.getAnimationDrawable(this, OnOff, mOnResId, mOffResId);
                    break;
                default:
                    animD = IconFactory.getAnimationDrawableWithColor(this, OnOff, mOnResId,
                            mOffResId, ModelUtil.THEME_COLORS[type][4]);
                    break;
            }

            if (animD != null) {
                IconFactory.setBackgroundCompat(this, animD);
                animD.start();
            }
        } else {
            int resourceId = checked ? mOnResId : mOffResId;
            Drawable d = IconFactory.getDrawableForResource(resourceId, IconFactory.DRAWBLE_TYPE_SPR);
            IconFactory.setBackgroundCompat(this, d);
        }
    }

    /**
     * While a finger is down the on icon shows, and lifting or cancelling restores the off icon
     * even if the button is checked. Single-finger gestures return false so the click still fires;
     * once a second finger lands, consumed stays true for the rest of the gesture, so no click
     * follows.
     */
    private OnTouchListener mTouchListener = new OnTouchListener() {
        private boolean consumed = false;

        public boolean onTouch(View view, MotionEvent event) {
            if (!mEnabled) {
                return true;
            }

            int action = event.getActionMasked();
            Logger.debug(CLASS_NAME, "onTouch", "action : " + action);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (view instanceof SprButton) {
                        IconFactory.setBackgroundCompat(
                                view,
                                IconFactory.getDrawableForResource(((SprButton) view).getOnResId(),
                                        IconFactory.DRAWBLE_TYPE_SPR));
                    }

                    consumed = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (view instanceof SprButton) {
                        IconFactory.setBackgroundCompat(
                                view,
                                IconFactory
                                .getDrawableForResource(((SprButton) view).getOffResId(),
                                        IconFactory.DRAWBLE_TYPE_SPR));
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger cancels the touch and restores the off state
                    consumed = true;
                    // The synthetic cancel runs the UP/CANCEL branch to restore the off icon, and
                    // it is recycled because obtain takes it from a shared pool.
                    MotionEvent cancel = MotionEvent.obtain(event.getDownTime(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    onTouch(view, cancel);
                    cancel.recycle();
                    break;
            }

            return consumed;
        }
    };

    /**
     * The on icon gets unfocusedColor for buttons with a check effect and no touch effect, and
     * focusedColor otherwise. Both tints go on shared cached drawables, so every view using the
     * same ids changes, and the current background is tinted with unfocusedColor whatever the
     * state.
     */
    public void setThemeColor(int focusedColor, int unfocusedColor) {
        int colorId = (mCheckEffect && !mTouchEffect) ? unfocusedColor : focusedColor;
        IconFactory.setColorForDrawable(mOnResId, IconFactory.DRAWBLE_TYPE_SPR, colorId);
        IconFactory.setColorForDrawable(mOffResId, IconFactory.DRAWBLE_TYPE_SPR, unfocusedColor);
        Drawable background = getBackground();
        if (background != null) {
            background.setColorFilter(unfocusedColor, PorterDuff.Mode.SRC_ATOP);
        }
        requestLayout();
    }
}
