package com.samsung.sphoto.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;
import com.samsung.sphoto.model.ModelUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Static helpers of the app: API levels, storage, screen size and units, date texts.
 */
public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean hasLolliPop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasMarshMallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/** A removable SD card is mounted. */
	public static boolean hasSDCard() {
		return SDCardHelper.getExternalRootPath(SApp.getContext()) != null;
	}

	public static boolean isFromInternalStorage(String path) {
		return !SDCardHelper.isFolderFromSdCard(path);
	}

	/** The folder new albums go in on internal storage, as "<SD root>/GalleryOn" on the SD card. */
	public static String getApplicationDir() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "GalleryOn";
	}

	/** The folder of a file, as album paths are written: "/a/b.jpg" gives "/a". */
	public static String getFolderPath(String filePath) {
		return ModelUtil.getPath(filePath);
	}

	public static Display getScreenDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/** Size of the display in pixels, held in portrait (x the shorter side). */
	public static Point getScreenSize() {
		Point size = new Point();
		getScreenDisplay(SApp.getContext()).getRealSize(size);
		return size.x <= size.y ? size : new Point(size.y, size.x);
	}

	/** Height of the action bar in pixels, with its shadow when includeShadow. */
	public static float getActionBarHeight(boolean includeShadow) {
		return SApp.getContext().getResources().getDimension(includeShadow ? R.dimen.actionbar_total_height : R.dimen.actionbar_height);
	}

	public static int dpToPixel(int dp) {
		return Math.round(dp * SApp.getContext().getResources().getDisplayMetrics().density);
	}

	public static float convertPixelsToDp(float px) {
		return px / SApp.getContext().getResources().getDisplayMetrics().density;
	}

	public static String getDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String getTime(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	public static String getDateTime(Date date) {
		return ModelUtil.sDateFormat.format(date);
	}

	/**
	 * Sets m to draw src turned by rotation degrees so that it covers dst, centred and cropped.
	 */
	public static void considerExactOrientatitonCenterCrop(Matrix m, RectF src, RectF dst, int rotation) {
		m.reset();
		boolean turned = rotation % 180 != 0;
		float width = turned ? src.height() : src.width();
		float height = turned ? src.width() : src.height();
		if (width <= 0 || height <= 0) {
			return;
		}
		float scale = Math.max(dst.width() / width, dst.height() / height);
		m.postTranslate(-src.centerX(), -src.centerY());
		m.postRotate(rotation);
		m.postScale(scale, scale);
		m.postTranslate(dst.centerX(), dst.centerY());
	}
}
