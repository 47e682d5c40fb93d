package com.samsung.sphoto.module.thumb;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.samsung.sphoto.R;
import com.samsung.sphoto.SApp;
import com.samsung.sphoto.build.BuildConfig;
import com.samsung.sphoto.model.Album;
import com.samsung.sphoto.model.AppPreference;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.thumb.handle.Scrollable;
import com.samsung.sphoto.sensor.ActivityOrientation;
import com.samsung.sphoto.util.DpValues;
import com.samsung.sphoto.util.Logger;
import com.samsung.sphoto.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThumbViewAdapter implements Scrollable {

	private final static String CLASS_NAME = "ThumbViewAdapter";

	private static final float DEFAULT_RATIO_3_2 = 3 / (float) 2;
	private static final float DEFAULT_RATIO_2_3 = 2 / (float) 3;

	/**
	 * 현재 {@link ThumbViewAdapter}에서 나타나는 컬럼수에 대한 각각의 thumb 갭
	 */
	private static int[] mThumbGap = null;

	/**
	 * 
	 * Album은 폴더와는 상관없는 객체임. 폴더의 정보를 가지고 있지 않다.<br>
	 * 앨범: 하나의 범주에 같은 테마를 가진 photo리스트를 묶어 놓은 것을 의미한다.<br>
	 * 폴더: 기기내에서 폴더를 의미한다.
	 * 
	 */
	private Album mAlbum = null;

	/**
	 * {@link Thumb} 리스트
	 */
	private ArrayList<Thumb> mThumbList = null;

	/**
	 * {@link HashMap}으로 한 {@link Thumb} 맵.
	 */
	private Map<Long, Thumb> mThumbMap = null;

	/**
	 * 사진 그리드 위 / 쪽 공백 
	 * mStartY = -(actionbar shadow * 0.5)
	 */
	private float mStartY = 0;

	/**
	 * 사진 그리드 스크롤 상 / 하단의 위치. <br>
	 * 이동에 따른 패턴이 mStartY와 같기 때문에 상단에 대한 변수로서의 의미를 가진다.
	 */
	private float mScreenRelativeTop = 0;

	/**
	 * 뷰의 최상단을 기준으로 계산된 그리드 하단의 위치 사진 그리드가 실제 갖는 길이를 의미한다.
	 */
	private float[] mBottom = null;

	/**
	 * 생성자
	 */
	public ThumbViewAdapter() {
		super();
		mThumbList = new ArrayList<Thumb>();
		mThumbMap = new HashMap<Long, Thumb>();
		initialize();
		computeThumbGap();
	}

	/**
	 * 초기화
	 */
	private void initialize() {
		Logger.debug(CLASS_NAME, "initialize", "");
		// Indexed by column count, so it needs size 6 for indices up to 5.
		mBottom = new float[6];
		// The grid starts half the action bar shadow above the origin, which makes the minimum
		// scroll value negative.
		mStartY = -(SApp.getContext().getResources().getDimension(R.dimen.actionbar_shadow) * 0.5f);
		mScreenRelativeTop = mStartY;
	}

	/**
	 * {@link ThumbViewAdapter}를 작성하고 설정.
	 */
	public ThumbViewAdapter convert(Album album) {
		Logger.debug(CLASS_NAME, "convert", "album : " + album);
		// A null album leaves the current thumbs, layout and scroll untouched.
		if(album == null) return this;
		
		mAlbum = album;
		// computePhotoRect only ever raises mBottom, so these bottoms are zeroed before the layout
		// pass. Without this the grid would keep its old height after photos are removed.
		int startColumn = 2;
		int endColumn = 5;
		for (int i = startColumn; i <= endColumn; i++) {
			mBottom[i] = 0;
		}

		Map<Long, Thumb> newMap = new HashMap<Long, Thumb>();
		ArrayList<Thumb> newList = new ArrayList<Thumb>();

		ArrayList<Photo> list = album.getPhotoList();
		// The loop runs to getPhotoCount(), so that count must not exceed the size of
		// getPhotoList().
		int listSize = album.getPhotoCount();
		Logger.debug(CLASS_NAME, "convert", "listSize : " + listSize);
		Photo photo;
		for (int i = 0; i < listSize; i++) {
			photo = list.get(i);
			// An existing Thumb is reused only when its ID is known and compareTo reports no
			// difference. Otherwise a new one is built.
			if (mThumbMap.get(photo.getID()) == null || (mThumbMap.get(photo.getID()) != null && photo.compareTo(mThumbMap.get(photo.getID())) != 0)) {
				Thumb thumb = createThumb(photo);
				newList.add(thumb);
				newMap.put(photo.getID(), thumb);
			} else {
				newList.add(mThumbMap.get(photo.getID()));
				newMap.put(photo.getID(), mThumbMap.get(photo.getID()));
			}
		}
		// The old collections are cleared before they are replaced. A list obtained earlier from
		// getThumbList() therefore ends up empty instead of stale, and thumbs for photos no longer
		// in the album are dropped.
		mThumbMap.clear();
		mThumbList.clear();
		mThumbMap = newMap;
		mThumbList = newList;

		computeViewCoordinates();
		return this;
	}

	/**
	 * 그리드 내 썸네일의 좌표 계산.
	 */
	private void computeViewCoordinates() {
		Logger.debug(CLASS_NAME, "initialize", "");
		int endColumn = 5;
		// This array is new on every pass, so all column bottoms start at 0 and the order of
		// mThumbList decides where each thumb lands.
		float[][] endY = new float[endColumn + 1][endColumn + 1];
		for (Thumb thumbInfo : mThumbList) {
			if (thumbInfo != null) {
				computePhotoRect(thumbInfo, endY);
			}
		}
	}

	/**
	 * 하나의 썸네일 좌표 계산.
	 * 
	 * @param thumb
	 * @param endY
	 */
	private void computePhotoRect(Thumb thumb, float[][] endY) {

		if (BuildConfig.DEBUG)
			Logger.debug(CLASS_NAME, "computePhotoRect", "thumb : " + thumb);

		int orientation = ActivityOrientation.getInstance().getOrientation() + thumb.getOrientation();
		float screenWidth = Utils.getScreenSize().x;

		int startColumn = 2;
		int endColumn = 5;
		// Lays out this thumb for every column count from 1 to 5 at once, so changing the column
		// count needs no new layout pass. Each thumb goes under the shortest column, and the
		// strict comparison gives a tie to the leftmost column.
		for (int cnt = 1; cnt <= endColumn; cnt++) {
			int minY_col = 1;
			// Thumb width for cnt columns separated by cnt - 1 gaps. With a 1080 px screen and a 3
			// px gap at 3 columns this is (1080 - 6) / 3 = 358.
			float sizeOfThumb = (screenWidth - mThumbGap[cnt] * (cnt - 1)) / cnt;
			RectF rect = thumb.getRect(cnt);
			float minY = endY[cnt][minY_col];

			for (int col = startColumn; col <= cnt; col++) {
				if (endY[cnt][col] < minY) {
					minY_col = col;
					minY = endY[cnt][col];
				}
			}

			// The first thumb in a column starts at 0 with no gap, and each later one leaves one
			// gap below the bottom above it.
			if (minY != 0)
				minY += mThumbGap[cnt];

			float left = getThumbGap(cnt) + sizeOfThumb;
			// At activity orientation 90 the columns are counted from the right. With a step of
			// 361 (3 + 358) at 3 columns, column 2 sits at 361 either way, and column 1 sits at 0,
			// or at 722 when mirrored.
			left *= ActivityOrientation.getInstance().getOrientation() == 90 ? cnt - minY_col : minY_col - 1;

			if (!AppPreference.getInstance().get("thumb_view_mode", false)) {

				// When the summed orientation is a multiple of 180 the clamped ratio is used as
				// height/width, and its inverse otherwise. A width of 358 at ratio 1.5 gives a
				// height of 537.
				if (orientation % 180 == 0)
					rect.set(left, minY, left + sizeOfThumb, minY + sizeOfThumb * getAvailableRatio(thumb.getRatio()));
				else
					rect.set(left, minY, left + sizeOfThumb, minY + sizeOfThumb / getAvailableRatio(thumb.getRatio()));

			} else {
				// The thumb_view_mode preference forces square cells.
				rect.set(left, minY, left + sizeOfThumb, minY + sizeOfThumb);
			}

			// endY[cnt][col] holds the current bottom of column col in the cnt-column layout.
			// Index 0 is never used.
			endY[cnt][minY_col] = rect.bottom;
			if (mBottom[cnt] < rect.bottom) {
				mBottom[cnt] = rect.bottom;
			}
		}

	}

	/**
	 * Clamps the ratio to the range 2/3 to 3/2, so very tall or very wide photos cannot produce
	 * extreme cells.
	 */
	private static float getAvailableRatio(float Ratio) {

		if (Ratio < DEFAULT_RATIO_2_3)
			return DEFAULT_RATIO_2_3;
		else if (Ratio > DEFAULT_RATIO_3_2) {
			return DEFAULT_RATIO_3_2;
		} else {
			return Ratio;
		}

	}

	public float getContainerBottom(int col) {
		return mBottom[col];
	}

	/**
	 * {@link Thumb} 생성.
	 * 
	 * @param photo
	 * @return
	 */
	private Thumb createThumb(Photo photo) {
		return new Thumb(photo);
	}

	/**
	 * 썸네일 간의 간격을 계산
	 */
	private void computeThumbGap() {
		// The gap table is static, so it is filled once per process and shared by every adapter.
		// Every column count gets the same 1 dp gap.
		if (mThumbGap == null) {
			mThumbGap = new int[6];
			for (int cnt = 0; cnt < mThumbGap.length; cnt++) {
				mThumbGap[cnt] = DpValues.get(1);
			}
		}
	}

	/**
	 * 현재 content {@link ThumbViewAdapter}가 가지고 있는 thumb 리스트
	 * 
	 * @return
	 */
	public ArrayList<Thumb> getThumbList() {
		return mThumbList;
	}

	/**
	 * 표시 되는 열수 반환.
	 * 
	 * @return
	 */
	public int getColumnNumber() {
		return ThumbViewAdapterManager.getInstance().getCurrentColumn();
	}

	/**
	 * 현재 열수에서의 그리드 하단의 위치를 반환.
	 * 
	 * @return
	 */
	public float getRelativeBottom() {
		return mBottom[getColumnNumber()];
	}

	public float getMinScreenRelativeY() {
		return mStartY;
	}

	public float getMaxScreenRelativeY(int column) {
		// If the grid is taller than the visible area, the maximum lets the last row reach the
		// bottom of the screen. Otherwise it equals the minimum and the grid cannot scroll.
		// Example with screen 1920, action bar 168, 1 dp = 3 and start -4: the limit is 1920 - 175
		// = 1745, and a bottom of 3000 gives 3000 - 1920 + 168 + 3 = 1251.
		return mBottom[column] > (Utils.getScreenSize().y - (-getMinScreenRelativeY() + Utils.getActionBarHeight(true) + DpValues.get(1)))
				? mBottom[column] - Utils.getScreenSize().y + Utils.getActionBarHeight(true) + DpValues.get(1) : getMinScreenRelativeY();

	}

	public float getMaxScreenRelativeY() {
		return mBottom[getColumnNumber()] > (Utils.getScreenSize().y - (-getMinScreenRelativeY() + Utils.getActionBarHeight(true) + DpValues.get(1)))
				? mBottom[getColumnNumber()] - Utils.getScreenSize().y + Utils.getActionBarHeight(true) + DpValues.get(1) : getMinScreenRelativeY();

	}

	/**
	 * thumb의 스크린 상 top을 설정.
	 * 
	 * @param deltaY
	 * @return
	 */
	public boolean populateScreenRelativeTop(float deltaY) {
		// Returns false when the move was clamped at either end. The limits come from the current
		// column count.
		float min = getMinScreenRelativeY();
		float max = getMaxScreenRelativeY(getColumnNumber());
		boolean result = true;

		mScreenRelativeTop += deltaY;

		if (mScreenRelativeTop < min) {
			mScreenRelativeTop = min;
			result = false;
		} else if (mScreenRelativeTop > max) {
			mScreenRelativeTop = max;
			result = false;
		}

		return result;
	}

	/**
	 * {@link ThumbViewAdapter}의 상단 위치 값을 설정.
	 * 
	 * @param top
	 */
	public void setScreenRelativeTop(float top) {
		float min = getMinScreenRelativeY();
		float max = getMaxScreenRelativeY(getColumnNumber());
		mScreenRelativeTop = top;
		if (mScreenRelativeTop < min) {
			mScreenRelativeTop = min;
		} else if (mScreenRelativeTop > max) {
			mScreenRelativeTop = max;
		}
		if (BuildConfig.DEBUG)
			Logger.debug(CLASS_NAME, "setScreenRelativeTop", "top : " + mScreenRelativeTop);

	}

	/**
	 * {@link ThumbViewAdapter}의 상단의 위치 값을 반환.
	 * 
	 * @return
	 */
	public float getScreenRelativeTop() {
		return mScreenRelativeTop;
	}

	/**
	 * 인덱스로 해당 {@link Thumb}객체를 반환.
	 * 
	 * @param position
	 * @return
	 */
	public Thumb getThumb(int position) {
		return position < 0 || mThumbList.size() <= position ? null : mThumbList.get(position);
	}

	/**
	 * path name으로 해당 {@link Thumb}객체를 반환.
	 * 
	 * @param pathName
	 * @return
	 */
	public Thumb getThumb(String pathName) {
		if (pathName != null) {
			for (Thumb thumb : mThumbList) {
				if (thumb.getPathName().equals(pathName))
					return thumb;
			}
		}
		return null;
	}

	/**
	 * {@link Thumb} 내 위치를 반환.
	 * 
	 * @param child
	 * @return
	 */
	public int indexOfThumb(Thumb child) {
		return mThumbList.indexOf(child);
	}

	/**
	 * {@link Thumb}의 수를 반환.
	 * 
	 * @return
	 */
	public int getThumbCount() {
		return mThumbList.size();
	}

	/**
	 * 열수를 설정.
	 * 
	 * @param column
	 */
	public void setColumn(int column) {
		ThumbViewAdapterManager.getInstance().setCurrentColumn(column);
	}

	/**
	 * 이전에 그려졌던 background 정보를 삭제.
	 */
	public void clearDrawableWrapper() {
		for (Thumb thumb : mThumbList) {
			thumb.setDrawableWrapper(null);
		}
	}

	/**
	 * 무효 이벤트의 리스너를 등록한다.
	 * 
	 * @param who
	 */
	public void setOnInvalidateListener(Drawable.Callback who) {
		for (Thumb thumb : mThumbList) {
			thumb.setOnInvalidateListener(who);
		}
	}

	/**
	 * 입력된 열수에 대한 {@link Thumb}간의 간격을 반환한다.
	 * 
	 * @param column
	 *            열수
	 * @return 해당 열수에 대한 {@link Thumb}간의 간격을 반환한다.
	 */
	public int getThumbGap(int column) {
		return mThumbGap[column];
	}

	@Override
	public String getIndicatorForPosition(int childposition) {
		return Utils.getDate(getThumb(childposition).getDate());
	}

	@Override
	public int getScrollPosition(int childposition) {
		return 0;
	}

	/**
	 * 썸네일의 현재 위치에 대한 범위를 확인하여 움직일수 없는 범위로 진입한다면 보정을 해준다.
	 */
	private void checkPositionRange() {
		// Re-clamps the scroll after the content height changed.
		if (getScreenRelativeTop() > getMaxScreenRelativeY()) {
			setScreenRelativeTop(getMaxScreenRelativeY());
		} else if (getScreenRelativeTop() < getMinScreenRelativeY()) {
			setScreenRelativeTop(getMinScreenRelativeY());
		}
	}

	/**
	 * 앨범 내용을 다시 반영하고 스크롤 위치를 보정한다.
	 * @param album
	 */
	public void update(Album album) {
		Logger.debug(CLASS_NAME, "update", "album : " + album);
		convert(album);
		checkPositionRange();
	}

	/**
	 * 단말 View Orientation 변경시 호출.
	 * 
	 * 그리드 블록 및 Thumb Item 의 좌표 계산 
	 */
	public void changeOrientation() {
		
		if(getAlbum() != null){
			int column = getColumnNumber();
			// This is read before the coordinates are recomputed, because afterwards the same
			// scroll offset points at different thumbs.
			int currentThumbIndex = getThumbIndexInCenter(column);
			int startColumn = 2;
			int endColumn = 5;
			for (int i = startColumn; i <= endColumn; i++) {
				mBottom[i] = 0;
			}
			computeViewCoordinates();
			checkPositionRange();
			// The index is -1 when no thumb was found at the centre, and then the scroll position
			// is only clamped.
			if (currentThumbIndex >= 0) {
				setScreenRelativeTop(getThumbCenterPositionY(getThumb(currentThumbIndex), column));
			}
		}
		
	}
	
	/**
	 * 뷰모드 변경시 호출
	 * 
	 * 그리드 블록 및 Thumb Item 의 좌표 다시 계산. 
	 */
	public void changeViewMode() {
		if(getAlbum() != null){
			int startColumn = 2;
			int endColumn = 5;
			for (int i = startColumn; i <= endColumn; i++) {
				mBottom[i] = 0;
			}
			computeViewCoordinates();
			checkPositionRange();
		}
		
	}

	/**
	 * Get Y of a thumb in the viewport specified by column value
	 * @param thumb
	 * @param column
	 * @return 
	 */
	private float getThumbCenterPositionY(Thumb thumb, int column) {
		float newRelativeTop;

		if (thumb == null) {
			newRelativeTop = getScreenRelativeTop();
		} else {
			Logger.debug(CLASS_NAME, "getThumbCenterPositionY", "thumb : " + thumb + ", column : " + column);

			float viewHeight = Utils.getScreenSize().y - SApp.getContext().getResources().getDimension(R.dimen.actionbar_height);
			// This is the scroll top that centres the thumb vertically. With a view height of
			// 1752, top 4000 and height 537 it is 4000 - (1752 - 537) / 2 = 3392.5, and
			// setScreenRelativeTop clamps it.
			newRelativeTop = thumb.getTop(column) - (viewHeight - thumb.getRect(column).height()) / 2;
		}

		return newRelativeTop;
	}

	/**
	 * Get Thumb Index of the center in the Viewport specified by column value   
	 * @param column in the viewport
	 * @return
	 */
	private int getThumbIndexInCenter(int column) {
		Logger.debug(CLASS_NAME, "getThumbIndexInCenter", "getRelativeTop() : " + getScreenRelativeTop());

		int viewWidth = Utils.getScreenSize().x;
		float viewHeight = Utils.getScreenSize().y - SApp.getContext().getResources().getDimension(R.dimen.actionbar_height); // minus actionbar height
		float centerX = viewWidth / (float) 2;
		float centerY = viewHeight / (float) 2;

		return indexOfThumb(findThumb(centerX, getScreenRelativeTop() + centerY, column));
	}

	/**
	 * Find a Thumb in the View port surrounding given (x, y) point with width same as thumb gap
	 * @param x
	 * @param y
	 * @param column
	 * @return
	 */
	private Thumb findThumb(float x, float y, int column) {
		Logger.debug(CLASS_NAME, "findThumb", "x : " + x + ", y : " + y + ", column : " + column);

		Thumb thumb;

		int gap = getThumbGap(column);
		for (int idx = 0; idx < getThumbCount(); idx++) {
			thumb = getThumb(idx);
			// Besides the point itself, six points shifted by one gap are tested, so a centre that
			// falls in a gap still hits a neighbour. The first match in list order wins.
			if (thumb != null && (thumb.getRect(column).contains(x, y) || thumb.getRect(column).contains(x - gap, y - gap) || thumb.getRect(column).contains(x + gap, y + gap)
					|| thumb.getRect(column).contains(x + gap, y) || thumb.getRect(column).contains(x, y + gap) || thumb.getRect(column).contains(x - gap, y)
					|| thumb.getRect(column).contains(x, y - gap))) {
				return thumb;
			}
		}

		return null;
	}

	/**
	 * {@link Album} 가져오기.
	 * 
	 * @return {@link Album}
	 */
	public Album getAlbum() {
		return mAlbum;
	}

	/**
	 * 앨범의 top photo가 있으면 스크롤 위치를 최상단으로 설정.
	 */
	public void loadConfiguration() {
		if (mAlbum != null) {
			Logger.debug(CLASS_NAME, "loadConfiguration", "topIndex : " + mAlbum.getTopPhotoIndex());
			// The scroll is reset to the top only when getTopPhotoIndex() names an existing thumb.
			Thumb thumb = getThumb(mAlbum.getTopPhotoIndex());
			if (thumb != null) {
				setScreenRelativeTop(getMinScreenRelativeY());
			}
		}
	}

}
