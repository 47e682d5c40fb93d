/*
 * Shows short toasts whose text is drawn into an offscreen bitmap turned by an angle in degrees,
 * so the message lines up with the current device orientation. A static default angle is set by an
 * orientation listener, and each new toast copies it when it is built unless a caller passes its
 * own angle. The static showToast methods cancel the last toast they showed, then build and show a
 * new one on the activity's UI thread. show() wraps a RotatedTextView in a LinearLayout and picks
 * a gravity for the angle. The view paints the rounded box and text into the bitmap and keeps the
 * box's unrotated bounds, which onMeasure and onDraw use to size and crop it.
 */
package com.samsung.sphoto.util.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.sensor.Orientation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

public class RotatedToast extends Toast {
    private static final String CLASS_NAME = "RotatedToast";

    public static boolean isRotatedToastEnable = false;
    /**
     * Most recent toast started by a static showToast method, kept so the next call can cancel it.
     */
    private static RotatedToast mToast = null;
    /**
     * Default angle shared by all toasts; it is read only when a toast is built, so later changes
     * leave existing toasts unchanged.
     */
    private static float mRotate = 0;
    /**
     * Only 0, 90, 180 and 270 get their own gravity, size and draw offset; any other angle keeps
     * the default Toast gravity and draws as if upright.
     */
    private float mRenderRotate = 0;
    private String mText = null;
    private final Context mContext;
    /**
     * Kept static so destroy() can deregister the same listener instance that
     * initOrientationListener registered.
     */
    private static ActivityOrientation.OrientationChangeListener mListener;

    public static void initOrientationListener() {
        mListener = new ActivityOrientation.OrientationChangeListener(){
            @Override
            public void onChange(int orientation) {
                Logger.debug(CLASS_NAME,"onChange", "orientation"+orientation);
                // The int orientation becomes the float default angle for every toast built after
                // this point.
                RotatedToast.setRotation(orientation);
            }
        };
        ActivityOrientation.getInstance().registerChangeListener(mListener);
    }
    public static void destroy() {
        ActivityOrientation.getInstance().deregisterChangeListener(mListener);
    }

    public static RotatedToast makeText(Context context, int resId, int duration)  {
        return makeText(context, context.getText(resId).toString(), duration);
    }

    private static RotatedToast makeText(Context context, int resId, int duration, float rot)  {
        return makeText(context, context.getText(resId).toString(), duration, rot);
    }

    public static void setRotation(float rot)  {
        mRotate = rot;
    }

    @Override
    public void setText(int resId) {
        setText(mContext.getText(resId));
    }

    /**
     * Only stores the text; the view is built from it in show(), so text set after show() is not
     * displayed until show() is called again.
     */
    @Override
    public void setText(CharSequence s) {
        mText = s.toString();
    }

    @Override
    public void show() {
        // The view is rebuilt on each show, so it always uses the current mText and mRenderRotate.
        RotatedTextView textv = new RotatedTextView(mText, mContext);

        // The view's box is already computed in its constructor, and its onMeasure ignores the
        // specs, so this only sets the measured size up front.
        textv.measure(0, 0);

        LinearLayout ll = new LinearLayout(mContext);
        ll.addView(textv);

        setView(ll);

        // Each angle places the toast on the screen edge where the turned text sits: 20 px from
        // the left at 90, 70 px from the top at 180, from the right at 270, and twice the action
        // bar height above the bottom at 0.
        if      (mRenderRotate == 90)  setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL, 20, 0);
        else if (mRenderRotate == 180) setGravity(Gravity.TOP, 0, 70);
        else if (mRenderRotate == 270) setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL, 20, 0);
        else if (mRenderRotate == 0)   setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0, (int) (Utils.getActionBarHeight(false) * 2));

        super.show();
    }

    private static RotatedToast makeText(Context context, String text, int duration) {
        RotatedToast toast;

        toast = new RotatedToast(context);
        toast.setText(text);
        toast.setDuration(duration);

        return toast;
    }

    private static RotatedToast makeText(Context context, String text, int duration, float rot) {
        RotatedToast toast;

        toast = RotatedToast.makeText(context, text, duration);
        // Replaces the angle the constructor copied from mRotate.
        toast.setRenderRotation(rot);

        return toast;
    }

    private RotatedToast(Context context) {
        super(context);

        mContext = context;
        // Snapshot of the shared angle at build time.
        mRenderRotate = mRotate;
    }

    public void setRenderRotation(float rot) {
        mRenderRotate = rot;
    }

    public static void showToast(final int id)
    {
        showToast(id, mRotate);
    }

    public static void showToast(final String text)
    {
        showToast(text, mRotate);
    }

    // 보여주고자 하는 화면의 실시간 UI방향과 나란한 토스트를 띄워야 하는 경우 이 메소드를 사용하세요.
    public static void showToast2(final String text)
    {
        // Takes the angle from Orientation instead of the listener-maintained mRotate.
        showToast(text, Orientation.getInstance().getOrientation());
    }

    public static void showToastWithoutRotate(final int id)
    {
        // Angle 0 gives an upright toast at the bottom center.
        showToast(id, 0);
    }

    public static void showToastWithoutRotate(final String text)
    {
        showToast(text, 0);
    }

    public static void showToast(final int id, final float rotation)
    {
        // The cancel runs on the calling thread, while the new toast is built and assigned inside
        // the UI-thread runnable.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        SApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToast = (RotatedToast) makeText(SApp.getContext(), id, Toast.LENGTH_SHORT, rotation);
                mToast.show();
            }
        });
    }

    public static void showToast(final String text, final float rotation)
    {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        SApp.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToast = (RotatedToast) makeText(SApp.getContext(), text, Toast.LENGTH_SHORT, rotation);
                mToast.show();
            }
        });
    }

    protected class RotatedTextView extends View {
        private final Rect rect = new Rect();
        private Bitmap mBitmap = null;

        public RotatedTextView(String text, Context context) {
             super(context);

            Paint paint = new Paint();
            Rect bounds = new Rect();
            Rect sub_bounds = new Rect();
            RectF rectf = new RectF();
            // Each line is measured, shortened and drawn on its own.
            String[] lines = text.split("\n");
            boolean first_line = true;
            // Text Size setting
            paint.setTextSize(mContext.getResources().getDimensionPixelSize(R.dimen.text_toast_size));

            for (int i=0; i<lines.length; i++) {
                String line = lines[i];
                paint.getTextBounds(line, 0, line.length(), sub_bounds);

                // Each pass drops the last seven characters and appends "...", a net loss of four;
                // a 20-character line becomes 16 characters, then 12. Math.max keeps at least one
                // character.
                while(sub_bounds.width() > (Utils.getScreenSize().x - DpValues.get(30))) {
                    int end = line.length()-7;
                    end = Math.max(1, end);
                    line = line.substring(0, end)+"...";
                    lines[i] = line;
                    paint.getTextBounds(line, 0, line.length(), sub_bounds);
                }
                // bounds grows into the union of all line bounds, measured relative to the
                // baseline, so top is usually negative.
                if(first_line) {
                    bounds.set(sub_bounds);
                    first_line = false;
                } else {
                    bounds.top = Math.min(sub_bounds.top, bounds.top);
                    bounds.bottom = Math.max(sub_bounds.bottom, bounds.bottom);
                    bounds.left = Math.min(sub_bounds.left, bounds.left);
                    bounds.right = Math.max(sub_bounds.right, bounds.right);
                }
            }

            int width = bounds.width();
            // Line pitch is the union height plus 4 px.
            int height = (bounds.bottom - bounds.top) + 4;
            // Widens the box by half the extra lines on each side; with 3 lines and a pitch of 40,
            // top and bottom each move 40 px, giving 120 px in all.
            bounds.bottom += ((lines.length-1)*height)/2;
            bounds.top -= ((lines.length-1)*height)/2;
            int padding = (int) mContext.getResources().getDimension(R.dimen.text_toast_size);
            // Shifts the box and text down from the bitmap center by five times the text-size
            // dimension.
            int offset_y = padding*5;

            Logger.debug(CLASS_NAME, "new RotatedTextView", "width : " + width);
            if (width < 640) width = 640;

            // The square bitmap's side is twice the width, at least 1280 px, which leaves room for
            // the box after it is turned about the center.
            mBitmap = Bitmap.createBitmap(width *2, width *2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mBitmap);
            canvas.save();
            // Everything below is positioned in upright coordinates, and the rotation turns it
            // into place; rect therefore holds the box before rotation.
            canvas.rotate(mRenderRotate, canvas.getWidth() / 2.f, canvas.getHeight() / 2.f);
            // The box is the text block centered on the canvas center, plus padding on every side
            // and moved down by offset_y.
            rect.left = (canvas.getWidth() / 2 - bounds.width() / 2) + bounds.left  -padding;
            rect.top = (canvas.getHeight() / 2 + bounds.top) -padding + offset_y;
            rect.right = (canvas.getWidth() / 2 - bounds.width() / 2) + bounds.right + padding;
            rect.bottom =  canvas.getHeight() / 2 + bounds.bottom +padding + offset_y;

            rectf.left = rect.left;
            rectf.top = rect.top;
            rectf.right = rect.right;
            rectf.bottom = rect.bottom;

            paint.setAntiAlias(true);
            paint.setStyle(Style.FILL);
            // Translucent dark gray background at alpha 200.
            paint.setColor(Color.argb(200,75,75,75));
            canvas.drawRoundRect(rectf, 50, 50, paint);

            paint.setStyle(Style.FILL);
            paint.setColor(Color.WHITE);
            int ypos = canvas.getHeight() / 2 + offset_y - ((lines.length-1)*height)/2;
            for(String textline : lines){
                Logger.debug(CLASS_NAME, "RotatedTextView", "line : "+textline);
                // Every line starts at the same x, so lines are left-aligned within the centered
                // block.
                canvas.drawText(textline, canvas.getWidth() / 2 - bounds.width() / 2, ypos, paint);
                ypos += height;
            }

            canvas.restore();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int padding = (int) mContext.getResources().getDimension(R.dimen.text_normal_size);
            // At 90 and 270 the box lies sideways, so width and height swap and get extra padding
            // from the normal text size.
            if (mRenderRotate == 90 || mRenderRotate == 270)
                setMeasuredDimension(rect.height() + padding, rect.width() + padding);
            else
                setMeasuredDimension(rect.width(), rect.height());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                // A 90-degree turn about the center maps the box to x from height minus
                // rect.bottom and y from rect.left, so these negative offsets bring it to the view
                // origin. The other branches likewise shift the turned box to the top-left corner.
                if (mRenderRotate == 90)
                    canvas.drawBitmap(mBitmap, - (mBitmap.getHeight() - rect.bottom), - rect.left, null);
                else if (mRenderRotate == 270) {
                    int padding = (int) mContext.getResources().getDimension(R.dimen.text_normal_size);
                    canvas.drawBitmap(mBitmap, - rect.top, - rect.left + padding/2, null);
                }
                else if (mRenderRotate == 180)
                    canvas.drawBitmap(mBitmap, - rect.left, - (mBitmap.getHeight()- rect.bottom), null);
                else
                    canvas.drawBitmap(mBitmap, - rect.left, - rect.top, null);
            }
        }
    }
}
