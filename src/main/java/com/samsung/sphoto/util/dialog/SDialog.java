/*
 * Builds app-wide modal dialogs from inflated layouts and shows each one as a fragment in a shared
 * container of the current activity. The constructor picks a layout by type and wraps it in an
 * SFragment. It also registers for device orientation changes so the dialog body can
 * counter-rotate. The static mInstanceList is a stack of the dialogs currently shown: show()
 * pushes, dismiss() pops this dialog and any shown after it, and the static key handlers close
 * only the topmost entry. A waiting dialog spins its image through a self-reposting runnable,
 * which stops once dismiss() clears the handler.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.spr.drawable.SprDrawable;
import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.ModelUtil;
import com.samsung.sphoto.module.animator.ViewHelper;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;
import com.samsung.sphoto.util.icon.IconFactory;

import java.util.ArrayList;

public class SDialog {
    private static final String CLASS_NAME = "SDialog";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_NARROW = 1;
    public static final int TYPE_PROGRESS = 2;
    public static final int TYPE_WAITING = 3;
    public static final int TYPE_INFORMATION = 4;
    /**
     * Shared by every instance and ordered by show() calls, so the last element is the dialog on
     * top; isShowing() and close() read only this list.
     */
    private static ArrayList<SDialog> mInstanceList = new ArrayList<>();
    protected ViewGroup mDialog;
    private SFragment mFragment;
    private ActivityOrientation.OrientationChangeListener mOrientationChangeListener;
    private OnDialogResultListener mOnResultListener;
    private boolean mCancelable = true;
    private boolean mRotatable = false;
    private boolean mCanceleldOnTouchOutside = false;
    /**
     * Reused by the touch listener on each DOWN and UP event to hold the dialog body's bounds in
     * the root's coordinates.
     */
    private Rect mHitRect = new Rect();
    private ImageView waiting = null;
    private Handler handler = null;
    private int angle = 0;
	/**
	 * Turns the waiting image 30 degrees every 100 ms, which is a full turn in 12 steps or 1.2 s.
	 * It reposts itself as long as handler is non-null, so setting handler to null stops it after
	 * the pending run.
	 */
	final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(CLASS_NAME, "runnable.run", "");
            if (waiting != null) {
        		Logger.debug(CLASS_NAME, "runnable.run", "startAnimation");
	            waiting.setPivotX(waiting.getWidth() / 2);
	            waiting.setPivotY(waiting.getHeight() / 2);
	            angle += 30;
	            waiting.setRotation(angle);
            }
            if(handler != null)
	            handler.postDelayed(runnable , 100);
		}
	};
    /**
     * Last bottom offset applied by setBottomMargin, kept so that repeated calls with the same
     * value do not restart the animation.
     */
    private int mMargin = 0;
    /**
     * Commit identifier of the transaction that added this dialog's fragment; dismiss() pops the
     * back stack back to and including it.
     */
    private int fragmentId = 0;

    /**
     * Reads the activity's inflater, so SApp must already hold an activity when a dialog is built.
     * TYPE_NORMAL and TYPE_NARROW share one layout builder and differ only in the boolean they
     * pass.
     */
    public SDialog(int type) {
        LayoutInflater inflater = (LayoutInflater) SApp.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (type == TYPE_NARROW) {
            mDialog = makeDialogNormal(SApp.getContext(), inflater, false);
        } else if (type == TYPE_NORMAL) {
            mDialog = makeDialogNormal(SApp.getContext(), inflater, true);
        } else if (type == TYPE_PROGRESS) {
            mDialog = makeDialogProgress(SApp.getContext(), inflater);
        } else if (type == TYPE_WAITING) {
            mDialog = makeDialogWaiting(SApp.getContext(), inflater);
        } else if (type == TYPE_INFORMATION) {
        	mDialog = makeDialogInformation(SApp.getContext(), inflater);
        }
        
        mFragment = new SFragment();
        mFragment.setContent(mDialog);
        ActivityOrientation instance = ActivityOrientation.getInstance();
        mOrientationChangeListener = new ActivityOrientation.OrientationChangeListener() {
            @Override
            public void onChange(int orientation) {
                Logger.debug(CLASS_NAME, "onChange", "orientation : " + orientation);
                rotate(orientation);
            }
        };
        // This listener stays registered until dismiss() runs, so a dialog that is built but never
        // dismissed keeps receiving orientation changes.
        instance.registerChangeListener(mOrientationChangeListener);
        setThemeColor();
    }

    /**
     * Back closes the top dialog only if it is cancelable, yet the key is reported as handled
     * whenever any dialog is showing, so Back never reaches the activity under a non-cancelable
     * dialog.
     */
    public static boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean back = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                if (isShowing()) {
                    Logger.debug(CLASS_NAME, "onKeyUp", "");
                    close();
                    back = true;
                }
                break;
            default :
                break;
        }
        return back;
    }

    /**
     * Unlike onKeyUp, this closes the top dialog on a long volume-down press but always returns
     * false, leaving the event to other handlers.
     */
    public static boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean back = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN :
                if (isShowing()) {
                    close();
                }
                break;
            default :
                break;
        }
        return back;
    }

    public static boolean isShowing() {
    	Logger.debug(CLASS_NAME, "isShowing", "size : " + mInstanceList.size());
        return mInstanceList.size() > 0;
    }

    /**
     * Acts only on the topmost dialog; a non-cancelable one stays and blocks closing those beneath
     * it. The explicit remove still drops the entry when dismiss() skipped its work because of
     * state loss.
     */
    public static void close() {
        Logger.debug(CLASS_NAME, "close", "");
        if (mInstanceList.size() > 0) {
            SDialog instance = mInstanceList.get(mInstanceList.size() - 1);
            if (instance != null && instance.isCancelable()) {
            	Logger.debug(CLASS_NAME, "close", "not null");
                instance.cancel();
                mInstanceList.remove(instance);
            }
        }
    }

    /**
     * Swaps in an empty list without dismissing fragments or deregistering listeners, so dialogs
     * still on screen are no longer tracked.
     */
    public static void clear() {
    	Logger.debug(CLASS_NAME, "clear", "size : " + mInstanceList.size());
        mInstanceList = new ArrayList<SDialog>();
    }

    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mCanceleldOnTouchOutside = canceledOnTouchOutside;
    }

    /**
     * The saved theme index selects a row of ModelUtil.THEME_COLORS, and column 4 of that row
     * colors whichever of the three buttons the layout contains.
     */
    private void setThemeColor() {
        int index = AppPreference.getInstance().get("setting_color_theme", 0);
        int accentColor = ModelUtil.THEME_COLORS[index][4];
        Button button_yes = (Button) mDialog.findViewById(R.id.btn_dialog_yes);
        Button button_no = (Button) mDialog.findViewById(R.id.btn_dialog_no);
        Button button_yes2 = (Button) mDialog.findViewById(R.id.btn_dialog_yes2);
        if (button_yes != null) {
            button_yes.setTextColor(accentColor);
        }
        if (button_no != null) {
            button_no.setTextColor(accentColor);
        }
        if (button_yes2 != null) {
            button_yes2.setTextColor(accentColor);
        }
    }

    /**
     * The root fills the dialog container and consumes every touch, blocking input to views
     * beneath. A touch outside the body cancels only when both DOWN and UP land outside it; a
     * press that starts inside and is released outside does nothing.
     */
    private ViewGroup makeDialogNormal(Context context, LayoutInflater inflater, boolean isWide) {
        ViewGroup dialogRoot = (ViewGroup) inflater.inflate(R.layout.s_dialog, null, false);
        dialogRoot.setOnTouchListener(new View.OnTouchListener() {
            // Set when a DOWN lands outside the dialog body, and cleared on CANCEL or after each
            // UP.
            private boolean mDownValid = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int maskedAction = event.getActionMasked();
                switch (maskedAction) {
                    case MotionEvent.ACTION_DOWN : {
                        if (mCanceleldOnTouchOutside && mDialog != null) {
                            View dialog = mDialog.findViewById(R.id.ll_dialog);
                            dialog.getHitRect(mHitRect);
                            if (!mHitRect.contains((int) event.getX(), (int) event.getY())) {
                                mDownValid = true;
                            }
                        }
                    }
                        break;
                    case MotionEvent.ACTION_CANCEL :
                        mDownValid = false;
                        break;
                    case MotionEvent.ACTION_UP : {
                        if (mCanceleldOnTouchOutside && mDialog != null) {
                            View dialog = mDialog.findViewById(R.id.ll_dialog);
                            dialog.getHitRect(mHitRect);
                            if (mDownValid && !mHitRect.contains((int) event.getX(), (int) event.getY())) {
                                cancel();
                            }
                        }
                        mDownValid = false;
                    }
                        break;
                }
                return true;
            }
        });
        ViewGroup llDialog = (ViewGroup) dialogRoot.findViewById(R.id.ll_dialog);
		llDialog.setPadding(DpValues.get(1), DpValues.get(1), DpValues.get(1), DpValues.get(1));

        // width as a ratio of the screen width
        TypedValue outValue = new TypedValue();
        // For example, a ratio of 0.8 on a 1080-pixel-wide screen gives a body width of 864
        // pixels.
        context.getResources().getValue(R.dimen.dialog_width_ratio_normal, outValue, true);
        float weight = outValue.getFloat();
        ViewGroup.LayoutParams params = llDialog.getLayoutParams();
        Point size = Utils.getScreenSize();
        params.width = (int) (size.x * weight);
        llDialog.requestLayout();
        return dialogRoot;
    }
    
    /**
     * The root also consumes every touch but has no outside-touch handling, so a progress dialog
     * cannot be dismissed by tapping around it.
     */
    private ViewGroup makeDialogProgress(Context context, LayoutInflater inflater) {
        ViewGroup dialogRoot = (ViewGroup) inflater.inflate(R.layout.s_dialog_progress, null, false);
        dialogRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ViewGroup llDialog = (ViewGroup) dialogRoot.findViewById(R.id.ll_dialog);
        llDialog.setPadding(0, 0, 0, 0);
        return dialogRoot;
    }
    
    /**
     * Reuses the normal layout, hides the free content and information areas, and shows the
     * waiting area. It then starts the spinner on the main looper, so the first step runs 100 ms
     * after construction.
     */
    private ViewGroup makeDialogWaiting(Context context, LayoutInflater inflater) {
    	ViewGroup dialogRoot = makeDialogNormal(context,inflater, true);
    	dialogRoot.findViewById(R.id.fl_dialog_content).setVisibility(View.GONE);
    	dialogRoot.findViewById(R.id.ll_dialog_content_information).setVisibility(View.GONE);
    	dialogRoot.findViewById(R.id.ll_dialog_content_waiting).setVisibility(View.VISIBLE);
    	
    	waiting = (ImageView)dialogRoot.findViewById(R.id.iv_trust_waiting);
    	// setBackground exists only from API 16, so older platforms use the earlier
    	// setBackgroundDrawable call.
    	if(Build.VERSION.SDK_INT >= 16){
    		waiting.setBackground(SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.trust_waiting_loading));
    	}
    	else{
    		waiting.setBackgroundDrawable(SprDrawable.createFromResourceStream(SApp.getContext().getResources(), R.drawable.trust_waiting_loading));
    	}
    	handler = new Handler(Looper.getMainLooper());
    	handler.postDelayed(runnable , 100);
    	
    	return dialogRoot;
    }
    
    /**
     * Same normal layout, with only the information area left visible; getInformationView()
     * returns that area for callers to fill.
     */
    private ViewGroup makeDialogInformation(Context context, LayoutInflater inflater) {
    	ViewGroup dialogRoot = makeDialogNormal(context,inflater, true);
    	dialogRoot.findViewById(R.id.fl_dialog_content).setVisibility(View.GONE);
    	dialogRoot.findViewById(R.id.ll_dialog_content_waiting).setVisibility(View.GONE);
    	dialogRoot.findViewById(R.id.ll_dialog_content_information).setVisibility(View.VISIBLE);
    	return dialogRoot;
    }

    public void setNoTitle() {
        TextView dialogTitle = (TextView) mDialog.findViewById(R.id.tv_dialog_title);
        if (dialogTitle != null) {
            dialogTitle.setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn_title_content_divider).setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        TextView dialogTitle = (TextView) mDialog.findViewById(R.id.tv_dialog_title);
        if (dialogTitle != null) {
            dialogTitle.setText(title);
        }
    }

    /**
     * Unlike the String overload, this also sets a sans-serif typeface and a fixed opaque text
     * color.
     */
    public void setTitle(int titleId) {
        TextView dialogTitle = (TextView) mDialog.findViewById(R.id.tv_dialog_title);
        if (dialogTitle != null) {
        	dialogTitle.setTypeface(Typeface.SANS_SERIF);
        	dialogTitle.setTextColor(0xff252525);
        	dialogTitle.setText(titleId);
        }
    }

    public ViewGroup getContentView() {
        ViewGroup contentViewGroup = (ViewGroup) mDialog.findViewById(R.id.fl_dialog_content);
        return contentViewGroup;
    }

    public ViewGroup getInformationView() {
        ViewGroup informationViewGroup = (ViewGroup) mDialog.findViewById(R.id.ll_dialog_content_information);
        return informationViewGroup;
    }
    
    /**
     * Adds to the content container instead of replacing it, so calling this twice stacks both
     * views.
     */
    public void setContentView(View view) {
        ViewGroup contentViewGroup = (ViewGroup) mDialog.findViewById(R.id.fl_dialog_content);
        if (contentViewGroup != null) {
            contentViewGroup.addView(view);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup contentViewGroup = (ViewGroup) mDialog.findViewById(R.id.fl_dialog_content);
        if (contentViewGroup != null) {
            contentViewGroup.addView(view, params);
        }
    }

    public void setMessage(String message) {
        TextView dialogContent = (TextView) mDialog.findViewById(R.id.tv_dialog_content);
        if (dialogContent != null) {
            dialogContent.setText(message);
            dialogContent.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(int message) {
        TextView dialogContent = (TextView) mDialog.findViewById(R.id.tv_dialog_content);
        if (dialogContent != null) {
            dialogContent.setText(message);
            dialogContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The single button uses the yes view. The no view is made INVISIBLE rather than GONE, so it
     * keeps its space in the row.
     */
    public void setButton(int stringId, final View.OnClickListener listener) {
        Button button = (Button) mDialog.findViewById(R.id.btn_dialog_yes);
        if (button != null) {
            button.setText(stringId);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(listener);
            mDialog.findViewById(R.id.ll_dialog_buttons).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.btn_dialog_no).setVisibility(View.INVISIBLE);
            mDialog.findViewById(R.id.btn_dialog_divider_1).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn_content_button_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Left text and listener go to the no view, right text and listener go to the yes view.
     */
    public void setButtons(int strIdLeft, final View.OnClickListener okListener, int strIdRight, final View.OnClickListener cancelListener) {
        Button button = (Button) mDialog.findViewById(R.id.btn_dialog_no);
        if (button != null) {
            button.setText(strIdLeft);
            button.setOnClickListener(okListener);

            button = (Button) mDialog.findViewById(R.id.btn_dialog_yes);
            button.setText(strIdRight);
            button.setOnClickListener(cancelListener);

            mDialog.findViewById(R.id.ll_dialog_buttons).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.btn_dialog_divider_1).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn_content_button_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Same as setButtons, except the right action uses the yes2 view while the yes view is removed
     * from the layout.
     */
    public void setTwoButtons(int strIdLeft, final View.OnClickListener okListener, int strIdRight, final View.OnClickListener cancelListener) {
        Button button = (Button) mDialog.findViewById(R.id.btn_dialog_no);
        if (button != null) {
            button.setText(strIdLeft);
            button.setOnClickListener(okListener);

            button = (Button) mDialog.findViewById(R.id.btn_dialog_yes);
            button.setVisibility(View.GONE);

            button = (Button) mDialog.findViewById(R.id.btn_dialog_yes2);
            button.setVisibility(View.VISIBLE);
            button.setText(strIdRight);
            button.setOnClickListener(cancelListener);

            mDialog.findViewById(R.id.ll_dialog_buttons).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.btn_dialog_divider_1).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn_dialog_divider_2).setVisibility(View.GONE);
            mDialog.findViewById(R.id.btn_content_button_divider).setVisibility(View.GONE);
        }
    }

    /**
     * A disabled button is drawn at 30 percent opacity and made unclickable. Only the no view is
     * checked for presence; the other two are assumed to exist when it does.
     */
    public void setButtonsToDisable(boolean disableLeft, boolean disableCenter, boolean disableRight) {
        Button button = (Button) mDialog.findViewById(R.id.btn_dialog_no);
        if (button != null) {
            button.setAlpha(disableLeft ? 0.3f : 1f);
            button.setClickable(disableLeft ? false : true);
            button = (Button) mDialog.findViewById(R.id.btn_dialog_yes);
            button.setAlpha(disableCenter ? 0.3f : 1f);
            button.setClickable(disableCenter ? false : true);
            button = (Button) mDialog.findViewById(R.id.btn_dialog_yes2);
            button.setAlpha(disableRight ? 0.3f : 1f);
            button.setClickable(disableRight ? false : true);
        }
    }

    /**
     * Posts to the UI thread so a background task can update a progress message.
     */
    public void updateProgressMessage(final String message) {
        SApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessage(message);
            }
        });
    }

    /**
     * Turning rotation on immediately applies the current orientation, so the body does not wait
     * for the next change event.
     */
    public void setRotatable(boolean rotatable) {
        mRotatable = rotatable;
        if (rotatable) {
            rotate(ActivityOrientation.getInstance().getOrientation());
        }
    }

    public void setBottomMargin(int margin) {
    	Logger.debug(CLASS_NAME, "setBottomMargin", "margin : " + margin);
    	if (mMargin != margin) {
    		View movedView = mDialog.findViewById(R.id.ll_dialog);
    		// The body is moved up by the margin over 100 ms; a margin of 0 returns it to its
    		// resting place.
    		movedView.animate().translationY(-margin).setDuration(100);
    		mMargin = margin;
    	}
    }
    
    /**
     * Rotation is ignored unless setRotatable(true) was called. A shown dialog animates over half
     * the short icon duration, cancelling any rotation still running, while one not yet shown
     * snaps to the angle at once.
     */
    public void rotate(int orientation) {
        if (mRotatable) {
        	// Mapping 270 to -90 makes the animation from 0 turn 90 degrees the short way instead
        	// of 270 degrees the long way.
        	if (orientation == 270) {
        		orientation = -90;
        	}
            View centerLayout = mDialog.findViewById(R.id.ll_dialog);
            if (mInstanceList.contains(this)) {
                centerLayout.animate().cancel();
                centerLayout.animate().rotation(orientation).setDuration(IconFactory.getAnimShortDuration() / 2).setInterpolator(
                        new LinearInterpolator());
            } else {
                ViewHelper.setRotation(centerLayout, orientation);
            }
        }
    }

    /**
     * Does nothing when the app is not running or when this dialog is already in the list, so a
     * repeated call does not push a second copy.
     */
    public void show() {
        if (SApp.isAppRunning()) {
            Logger.debug(CLASS_NAME, "show", "");
            final String TAG = "SDialog";
            FragmentManager fm = ((FragmentActivity) SApp.getActivity()).getSupportFragmentManager();
            SFragment SFragment = mFragment.startFragment();
            if (SFragment != null && !mInstanceList.contains(this)) {
            	Logger.debug(CLASS_NAME, "show", "add Instance");
                mInstanceList.add(this);
                FragmentTransaction ft = fm.beginTransaction();
                // The fragment is added only when not already attached, and it is committed
                // allowing state loss, so showing while the activity is saving state does not
                // throw.
                if (!SFragment.isVisible() && !SFragment.isAdded()) {
                	// Only the exit animations are set, so the dialog appears at once and animates
                	// out when popped.
                	ft.setCustomAnimations(0, R.anim.anim_exit_dialog, 0, R.anim.anim_exit_dialog);
                    fragmentId = ft.add(R.id.fl_view_for_dialog_and_guide, mFragment, TAG).addToBackStack(TAG).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Skipped entirely when the fragment reports state loss; then the orientation listener stays
     * registered and the spinner keeps running.
     */
    public void dismiss() {
        if (!mFragment.checkStateLoss()) {
            ActivityOrientation instance = ActivityOrientation.getInstance();
            instance.deregisterChangeListener(mOrientationChangeListener);

            FragmentManager fm = ((FragmentActivity) SApp.getActivity()).getSupportFragmentManager();
            try {
                // Popping inclusively to this dialog's commit also removes every dialog shown
                // after it, so the loop pops those from the list, deregisters them and stops their
                // spinners to keep the list in step with the back stack.
                fm.popBackStack(fragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                int index = mInstanceList.indexOf(this);
                while (index >= 0 && mInstanceList.size() > index + 1) {
                    SDialog above = mInstanceList.remove(mInstanceList.size() - 1);
                    instance.deregisterChangeListener(above.mOrientationChangeListener);
                    above.handler = null;
                    above.angle = 0;
                }
            } catch (IllegalStateException e) {
            }
            Logger.debug(CLASS_NAME, "dismiss", "" + mInstanceList.remove(this));
            // Clearing handler makes the already posted runnable stop reposting, ending the
            // waiting animation.
            if(handler != null)
            	handler = null;
            angle = 0;
        }
    }

    /**
     * The listener is told before the dialog is taken down, so its onCancel can still read the
     * dialog's views.
     */
    public void cancel() {
        if (mOnResultListener != null) {
            mOnResultListener.onCancel();
        }
        dismiss();
    }

    /**
     * Only notifies the listener; the dialog stays shown until something calls dismiss() or
     * cancel().
     */
    public void ok() {
        if (mOnResultListener != null) {
            mOnResultListener.onOk();
        }
    }

    /**
     * Despite the name, the listener receives both onCancel and onOk; setting it again replaces
     * the previous one, and null silences both.
     */
    public void setOnCancelListener(final OnDialogResultListener onResult) {
        mOnResultListener = onResult;
    }

    public interface OnDialogResultListener {
        public void onCancel();
        public void onOk();
    }
}
