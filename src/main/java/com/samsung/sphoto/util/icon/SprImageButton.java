package com.samsung.sphoto.util.icon;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.samsung.android.spr.drawable.SprMorphingAnimationDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.util.Logger;

/**
 * 기존의 ImageButton을 이용해 별도 리소스와 이미지 애니메이션 효과를 넣어야 하는 경우,
 * 리스너 연결 및 토글 기능등을 수행하기 위해 추가한 기능이다. State List Drawable을 지정하지 않은 경우
 * 일반적인 ImageView와 같은 동작을 수행한다.
 */
public class SprImageButton extends ImageView implements Checkable {
    /**
     * Sp
     */
    private static final String CLASS_NAME = " SprButton";

    /**
     * mOnClickListener and mOnCheckedChangeListener do the button's own work. The Custom fields
     * hold the callers' listeners, which run after that work.
     */
    private OnClickListener mOnClickListener    = null;
    private OnClickListener mCustomOnClickListener;
    private OnCheckedChangeListener mOnCheckedChangeListener = null;
    private OnCheckedChangeListener mCustomOnCheckChangedListener = null;

    // 애니메이션 실행 여부
    private boolean mClickEffect = false;
    private boolean mTouchEffect = false;
    private boolean mCheckEffect = false; // 토글 액션시 아이콘 effect 적용여부
    private boolean mCheckable  = true;
    private boolean mChecked  = false;
    private boolean mEnabled = true;
    /**
     * Set while the checked-change listener runs. A setChecked call from inside that listener
     * updates the state without notifying again, so it cannot recurse.
     */
    private boolean isBroadcasting = false; //On change listener currently notifying

    private int mOffResId = 0;
    private int mOnResId = 0;
    private int mDisResId = 0;

    public SprImageButton(Context context) {
        super(context);
        initialize(null);
    }

    /**
     * AttributeSet 정의가 필요한 경우 사용한다.
     * state list 리소스 및 애니메이션 효과여부는 설정하지 않은 경우 기본값 false로 설정할 수 있다.
     * @param context
     * @param attrs
     */
    public SprImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SprImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    /**
     * 버튼이 체크 토글이 가능한지 여부를 결정한다. 기본적으로 체크토글이 설정되어 있다.
     * 내부 layout 파일에서 별도의 속성으로 설정할 수 있다.
     *
     * @param enabled true 토글 가능 상태, false 토글 불가능 상태
     */
    public void setCheckable(boolean enabled) {
        mCheckable = enabled;
    }

    /**
     * Leaves the disabled id and the enabled state alone. A zero off id keeps the current image.
     */
    public void setStateListDrawable(int offResId, int onResId) {
        mOnResId = onResId;
        mOffResId = offResId;
        if (mOffResId != 0)
            setImageDrawable(IconFactory.getDrawableForResource(mOffResId, 1));

    }

    /**
     * When the button is disabled and a disabled id is given, that image wins. Otherwise the off
     * image is shown, and zero ids keep the current image.
     */
    public void setStateListDrawable(int offResId, int onResId, int disResId) {
        mDisResId = disResId;
        mOnResId = onResId;
        mOffResId = offResId;
        if (!mEnabled && mDisResId != 0)
            setImageDrawable(IconFactory.getDrawableForResource(mDisResId, 1));
        else if (mOffResId != 0)
            setImageDrawable(IconFactory.getDrawableForResource(mOffResId, 1));

    }

    /**
     * 리소스가 지정된 경우 클릭 이벤트 발생시 morphing 애니메이션 효과를 적용할 지 여부를 결정한다
     *
     * @param enableEffect true 경우, 애니메이션 effect 사용 on, false 경우 사용 off
     */
    public void setClickEffect(boolean enableEffect) {
        mClickEffect = enableEffect;
    }

    /**
     * The touch listener is only ever added here. Passing false later leaves it attached.
     */
    public void setTouchEffect(boolean enableEffect) {
        mTouchEffect = enableEffect;
        if (mTouchEffect)
            setOnTouchListener(mTouchListener);
    }

    public void setCheckEffect(boolean enableEffect) {
        mCheckEffect = enableEffect;
    }

    /**
     * Shows the off or the disabled image whatever the checked state is. The id is passed on even
     * when it is 0.
     */
    public void setBtnEnabled(boolean enabled) {
        mEnabled = enabled;
        setImageDrawable(IconFactory.getDrawableForResource(mEnabled ? mOffResId : mDisResId,
                1));

        Logger.debug(CLASS_NAME, "setEnabled", "SprButton mEnabled : " + Boolean.toString(mEnabled));
    }

    /**
     * Swaps to the on image while pressed and back to the off image on release or cancel.
     * Returning false lets the view's own click handling run for single-finger taps.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        private boolean mConsumed = false;
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch while disabled, so no click reaches the button.
            if (!mEnabled) {
                return true;
            }

            int action = event.getActionMasked();
            Logger.debug(CLASS_NAME, "onTouch", "action : " + action);
            // 터치 액션중 액션업, 캔슬을 받으면 BackUp Icon으로 리소스를 변경한다.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (v instanceof SprImageButton) { // 직접 drawable을 교체한다.
                        setImageDrawable(
                                IconFactory.getDrawableForResource(((SprImageButton) v).getOnResId(),
                                        1));
                    }
                    // Each new gesture starts unconsumed; only a second finger sets this.
                    mConsumed = false;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v instanceof SprImageButton) { // 직접 drawable을 교체한다.
                        setImageDrawable(
                                IconFactory.getDrawableForResource(((SprImageButton) v).getOffResId(),
                                        1));
                    }
                    break;

                // A second finger restores the off image through a synthetic cancel. It also
                // consumes the rest of the gesture, so no click fires.
                case MotionEvent.ACTION_POINTER_DOWN:
                    // 멀티 터치 down 시 cancel 이벤트를 호출한다.
                    mConsumed = true;
                    // The synthetic event only carries the action; its 0,0 coordinates are not
                    // read.
                    MotionEvent cancel = MotionEvent.obtain(event.getDownTime(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    onTouch(v, cancel);
                    cancel.recycle();
                    break;

                default:
                    break;
            }

            return mConsumed;
        }
    };

    /**
     * Attribute indexes are 0 off, 1 on and 2 disabled resource; 3 click, 4 touch and 5 check
     * effect; 6 checkable (default true); 7 enabled (default true).
     */
    private void initialize(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SprButton);
            // 다음 3가지는 별도의 리소스 적용 및 애니메이션 실행 시점을 설정한다.
            setClickEffect(array.getBoolean(3, false));
            setTouchEffect(array.getBoolean(4, false));
            setCheckEffect(array.getBoolean(5, false));
            mCheckable = array.getBoolean(6, true);
            // Read before setStateListDrawable, so an inflated disabled button starts on its
            // disabled image.
            mEnabled = array.getBoolean(7, true);
            // 속성 적용
            setStateListDrawable(array.getResourceId(0, 0),
                    array.getResourceId(1, 0),
                    array.getResourceId(2, 0));

            array.recycle();
        }

        // Toggles first, so the effect and the caller's listener both see the new checked state.
        mOnClickListener = new OnClickListener() {
            public void onClick(View v) {
                if (!mEnabled) {
                    return;
                }
                toggle();

                // With check effect on, toggle already starts the animation through the
                // checked-change listener; this keeps it from running twice.
                if (!mCheckEffect && mClickEffect) {
                    doIconAnimation(mChecked);
                }

                if (mCustomOnClickListener != null) {
                    mCustomOnClickListener.onClick(v);
                }
            }
        };
        // Goes to super because this class's setOnClickListener only stores the caller's listener.
        super.setOnClickListener(mOnClickListener);

        mOnCheckedChangeListener = new OnCheckedChangeListener() {
            public void onCheckedChanged(View buttonView, boolean isChecked) {
                // A missing resource is only printed. The caller's listener is then skipped.
                try {
                    // While disabled, the checked state has already changed, but neither the image
                    // nor the caller's listener is updated.
                    if (!mEnabled) {
                        return;
                    }
                    // Animates only while the button is on screen. Otherwise the end image is set
                    // directly.
                    if (mCheckEffect && buttonView.isShown()) {
                        doIconAnimation(mChecked);
                    } else {
                        setImageDrawable(
                                IconFactory.getDrawableForResource(isChecked ? mOnResId : mOffResId,
                                        1));
                    }
                    if (mCustomOnCheckChangedListener != null) {
                        mCustomOnCheckChangedListener.onCheckedChanged(buttonView, isChecked);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Does nothing when not checkable, so no listener is told.
     */
    public void toggle() {
        if (mCheckable)
            setChecked(!mChecked);
    }

    public void setChecked(boolean checked) {
        Logger.debug(CLASS_NAME, "setChecked", "checked : " + checked);
        // Setting the current value again notifies nobody.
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
     * Does not replace the internal listener; the caller's listener runs after the toggle.
     */
    public void setOnClickListener(OnClickListener listener) {
        mCustomOnClickListener = listener;
    }

    public void setOnCheckedChangeListener(
            OnCheckedChangeListener listener) {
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
     * Stops any morphing drawable in the image, then morphs between the on and off resources,
     * where direction 1 means toward checked. Without Spr support, the end image is set at once.
     */
    public void doIconAnimation(boolean checked) {
        boolean isGoOn = checked;

        if (IconFactory.isSprAnimationAvail()) {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable instanceof SprMorphingAnimationDrawable)
                ((SprMorphingAnimationDrawable) drawable).stop();

            SprMorphingAnimationDrawable anim = IconFactory.getAnimationDrawable(this, isGoOn ? 1 : 0, mOnResId, mOffResId);
            // A null animation leaves the current image unchanged.
            if (anim != null) {
                setImageDrawable(anim);
                anim.start();
            }
        } else {
            Drawable drawable = IconFactory.getDrawableForResource(isGoOn
                    ? mOnResId : mOffResId,
                    1);
            setImageDrawable(drawable);
        }
    }

    /**
     * 체크 변경 리스너를 정의한다.
     */
    public interface OnCheckedChangeListener {
        /**
         * 버튼이 체크될 때 호출된다.
         *
         * @param buttonView 체크 액션이 이루어진 버튼이다.
         * @param isChecked  체크가 적용된 경우 true, 체크 해제가 적용되는 경우 false
         */
        void onCheckedChanged(View buttonView, boolean isChecked);
    }
}
