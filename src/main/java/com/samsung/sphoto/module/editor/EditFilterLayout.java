/*
 * Builds a three-by-three grid of filter previews. Each cell is a RelativeLayout holding an image
 * thumbnail and a centred title. init creates the nine cells in a fixed order and defers sizing
 * until the first global layout. invalidateLayout then derives the cell and image sizes from the
 * container's measured area. fitFilterThumb records the thumbnail's displayed dimensions, and
 * calculator places each title under its fitted image. setBitmap fills a cell by effect,
 * startEnterAnimation morphs the editor image into one cell, and clicks or the back key report the
 * chosen effect through FilterClickListener.
 */
package com.samsung.sphoto.module.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.sphoto.R;
import com.samsung.sphoto.model.Photo;
import com.samsung.sphoto.module.editor.effect.EffectType;
import com.samsung.sphoto.module.editor.imageview.EditImageView;
import com.samsung.sphoto.util.interpolater.SineInOut90;
import com.samsung.sphoto.util.widget.SImageView;

import java.util.ArrayList;

public class EditFilterLayout extends FrameLayout {
	private static final String CLASS_NAME = "EditFilterLayout";

	/**
	 * Duration in milliseconds, applied to every child of the enter AnimatorSet through
	 * setDuration.
	 */
	private static final int ANIMATION_DURATION = 333;
	private static final int FILTER_TITLE_BOTTOM_MARGIN = 20;

	private Photo mPhoto;
	/**
	 * Thumbnail size in displayed orientation. Both stay zero until fitFilterThumb runs, and
	 * calculator's guard then falls back to placing the title at the image height.
	 */
	private int actualWidth;
	private int actualHeight;
	
	private GridLayout mContainer;
	/**
	 * The list order is the grid order, because invalidateLayout adds the cells with UNDEFINED
	 * specs and GridLayout fills them row by row. Both lookups scan this list linearly.
	 */
	private ArrayList<Pair<EffectType, RelativeLayout>> mEffectList = new ArrayList<Pair<EffectType, RelativeLayout>>();
	/**
	 * Cell size computed in invalidateLayout and reused by calculator, so it is zero before the
	 * first layout pass.
	 */
	private int mChildWidth;
	private int mChildHeight;

	private AnimatorSet mEnterAnimation;
	
	private FilterClickListener mListener;
	
	private int mRotation;
	/**
	 * Running zoom during the enter animation, so each frame can hand the editor view a ratio
	 * rather than an absolute zoom.
	 */
	private float mTempScale;
	
	public EditFilterLayout(Context context, Photo photo) {
		super(context);
		mPhoto = photo;
		init();
	}
	
	/**
	 * Recycles every thumbnail bitmap and detaches its drawable, leaving the cells empty.
	 * setBitmap must be called again before the grid can show previews.
	 */
	public void close() {
			
		if (mEffectList != null) {
			for (Pair<EffectType, RelativeLayout> item : mEffectList) {
				SImageView imageView = (SImageView) item.second.findViewById(R.id.edit_filter_image_view);
				if (imageView != null) {
					Drawable d = imageView.getDrawable();
					if(d != null && ( d instanceof BitmapDrawable)){
						Bitmap b =((BitmapDrawable) d).getBitmap();
						if (b!= null && !b.isRecycled()) {
							b.recycle();
						}
						d.setCallback(null);
					}
					imageView.setImageDrawable(null);
				}
			}
		}
	}
	
	private void init() {
		
		// Inflated with a null root, so the grid gets default FrameLayout params when added here.
		mContainer = (GridLayout) inflate(getContext(), R.layout.edit_filter_layout, null);
		addView(mContainer);
		
  	    // Reduced modulo 360 so an orientation such as 450 matches the 90 and 270 checks used
  	    // later.
  	    mRotation = mPhoto.getOrientation() % 360;
	    
		// Index order sets grid position: with three columns NONE (index 4) lands in the centre
		// cell, at row 1, column 1.
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.AUTOFIX, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.PASSIONATE, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.TEMPERATURE, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.FILLLIGHT, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.NONE, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.VIGNETTE_M, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.LOMOISH, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.SEPIA, new RelativeLayout(getContext())));
		mEffectList.add(new Pair<EffectType, RelativeLayout>(EffectType.GRAYSCALE, new RelativeLayout(getContext())));
		
		for (Pair<EffectType, RelativeLayout> item : mEffectList) {
			item.second.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			item.second.setLayoutParams(new GridLayout.LayoutParams());
			item.second.setOnClickListener(mOnClickListener);
			
			// Only right and bottom margins are set, giving the gaps between columns and between
			// rows.
			ViewGroup.MarginLayoutParams mlp = (MarginLayoutParams) item.second.getLayoutParams(); 
			int marginRow = (int) getResources().getDimension(R.dimen.edit_filter_layout_padding_row);
			int marginColumn = (int) getResources().getDimension(R.dimen.edit_filter_layout_padding_column);
			mlp.setMargins(0, 0, marginColumn, marginRow);
			
			item.second.setLayoutParams(mlp);
			
			SImageView mSImageView = new SImageView(getContext());
			TextView mTextView = new TextView(getContext());
			mSImageView.setId(R.id.edit_filter_image_view);
			mTextView.setId(R.id.edit_filter_text_view);

			// The title spans the cell width at a fixed height. invalidateLayout subtracts that
			// height from the cell to size the image.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					  LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.edit_filter_layout_textbox_size));

			mTextView.setLayoutParams(lp);
			
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setTextAppearance(getContext(), R.style.edit_filter_layout_text);
			mTextView.setText(item.first.toString());
			
			mSImageView.setFitToImageEnable(true);
			
			item.second.addView(mSImageView);
			item.second.addView(mTextView);
		}
		
		// Measured sizes are zero until the first layout, so invalidateLayout is deferred to this
		// callback. The listener removes itself so it runs once; before API 16 only the deprecated
		// remove method exists.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
				} else {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
	
				invalidateLayout();
			}
		});
		
	}
	
	/**
	 * Swaps dimensions for quarter-turn rotations. For example, a 4000x3000 bitmap with rotation
	 * 90 is stored as width 3000, height 4000. Sizes are only meaningful once invalidateLayout has
	 * set the cell and image params.
	 */
	public void fitFilterThumb(Bitmap bitmap) {
		actualHeight = (int) (bitmap.getHeight());
		actualWidth = (int) (bitmap.getWidth());
		
		if (mRotation % 180 != 0) {
			int tmp = actualHeight;
			actualHeight = actualWidth;
			actualWidth = tmp;
		}
		
		calculator();
	}
	
	/**
	 * Reapplies the current cell size to every cell and recomputes where each title sits relative
	 * to its fitted thumbnail.
	 */
	public void calculator(){
		for (Pair<EffectType, RelativeLayout> effect : mEffectList) {
			GridLayout.LayoutParams param = (GridLayout.LayoutParams) effect.second.getLayoutParams();
			param.width = mChildWidth;
			param.height = mChildHeight;			
			
			SImageView imageView = (SImageView) effect.second.findViewById(R.id.edit_filter_image_view);
			TextView textView = (TextView) effect.second.findViewById(R.id.edit_filter_text_view);
			RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			
			// A wider image is letterboxed, so the title is placed right below the fitted image
			if (actualWidth > 0 && actualHeight > 0 && lpImage.width > 0 && lpImage.height > 0 && 
					(float)actualWidth/actualHeight > (float)lpImage.width/lpImage.height) {
				// The image is fitted to the cell width, and the title goes just below it.
				// Example: cell 300x400, title 60, thumbnail 400x300. The fitted height is
				// 300*300/400=225, and the spare space is (400-60-225)/2=57 in integer math. The
				// top margin is then 400-60-57=283, which is the image area's height minus the
				// lower gap.
				lpText.topMargin = param.height - lpText.height - (param.height - lpText.height - param.width * actualHeight/actualWidth)/2;
				textView.requestLayout();
			} else {
				// A taller image fills the image area's height, so the title starts right at its
				// bottom edge.
				lpText.topMargin = lpImage.height;
				textView.requestLayout();
			}
		}
	}
	
	/**
	 * type must be one of the nine listed effects, because getViewByType returns null otherwise.
	 * The rotation is taken from the photo's orientation.
	 */
	public void setBitmap(EffectType type, Bitmap bitmap) {
		
		SImageView view = (SImageView) getViewByType(type).findViewById(R.id.edit_filter_image_view);
		view.setScale(1.0f);

		view.setImageRotation(mPhoto.getOrientation());
		view.setImageBitmap(bitmap);

		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	public void setListener(FilterClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Resets the grid's scale and cell alpha and fades in any hidden titles. It then builds three
	 * parallel animators: the grid shrinks onto the target cell, the editor view shrinks onto the
	 * thumbnail and fades, and the editor zoom returns to 1.
	 */
	public void startEnterAnimation(final EditImageView srcView, EffectType dstFilterType) {
		mEnterAnimation = new AnimatorSet();
		
		setVisibility(VISIBLE);
		
		mContainer.setScaleX(1.0f);
		mContainer.setScaleY(1.0f);
		
		int size = mContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			ViewGroup child = (ViewGroup) mContainer.getChildAt(i);
			
			child.setAlpha(1.0f);
			
			if (child.findViewById(R.id.edit_filter_text_view).getAlpha() == 0) {
				child.findViewById(R.id.edit_filter_text_view).animate().alpha(1f).setDuration(300);
			}
		}

		// Source and target rects are both turned into screen coordinates of the image content,
		// excluding padding or letterbox inside each view.
		RectF srcImageRect = srcView.getImageRectNoZoom();
		
		Rect srcGlobalRect = new Rect();
		srcView.getGlobalVisibleRect(srcGlobalRect);
		
		RectF srcRect = new RectF(srcGlobalRect);
		srcRect.left += srcImageRect.left;
		srcRect.top += srcImageRect.top;
		srcRect.right = srcRect.left + srcImageRect.width();
		srcRect.bottom = srcRect.top + srcImageRect.height();
		
		SImageView dstView = (SImageView) getViewByType(dstFilterType).findViewById(R.id.edit_filter_image_view);
		
		RectF dstImageRect = dstView.getImageRect();

		Rect dstGlobalRect = new Rect();
		dstView.getGlobalVisibleRect(dstGlobalRect);
		
		RectF dstRect = new RectF(dstGlobalRect);
		dstRect.left += dstImageRect.left;
		dstRect.top += dstImageRect.top;
		dstRect.right = dstRect.left + dstImageRect.width();
		dstRect.bottom = dstRect.top + dstImageRect.height();

		// The grid starts scaled so the target thumbnail matches the editor image. For example, a
		// 900-wide source over a 300-wide target starts at 3 and animates to 1.
		float scaleX = srcRect.width() / dstRect.width();
		float scaleY = srcRect.height() / dstRect.height();
		PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", scaleX, 1f);
		PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", scaleY, 1f);
		
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mContainer, scaleXHolder, scaleYHolder);
		
		AnimatorSet.Builder builder = mEnterAnimation.play(animator);

		Rect containerRect = new Rect();
		mContainer.getGlobalVisibleRect(containerRect);
		
		// The container scales around the point where the lines through the matching top corners meet
		PointF pivot = getIntersectPoint(
				new PointF(dstRect.left, dstRect.top), 
				new PointF(srcRect.left, srcRect.top), 
				new PointF(dstRect.right, dstRect.top), 
				new PointF(srcRect.right, srcRect.top)
		);
		
		// With no intersection (parallel lines, e.g. equal widths), the container keeps its
		// previous pivot. Otherwise the screen point is shifted into container-local coordinates.
		if (pivot != null) {
			pivot.x -= containerRect.left;
			pivot.y -= containerRect.top;
			
			mContainer.setPivotX(pivot.x);
			mContainer.setPivotY(pivot.y);
		}
		
		// Uses the editor view's position in its parent rather than its screen position, because
		// the animated x and y are parent-relative.
		RectF matrixRect = new RectF();
		matrixRect.set(srcView.getX(), srcView.getY(), srcView.getX() + srcView.getWidth(), srcView.getY() + srcView.getHeight());
		matrixRect.left += srcImageRect.left;
		matrixRect.top += srcImageRect.top;
		matrixRect.right = matrixRect.left +  srcImageRect.width();
		matrixRect.bottom = matrixRect.top + srcImageRect.height();
		
		// The inverse ratio shrinks the editor view down to the thumbnail's size.
		scaleX = dstRect.width() / srcRect.width();
		scaleY = dstRect.height() / srcRect.height();
		
		Matrix matrix = new Matrix();
		// Maps the image rect to where it lands after scaling about its own centre. The x and y
		// holders then move that result onto the target's top-left.
		matrix.setScale(scaleX, scaleY, matrixRect.centerX(), matrixRect.centerY());
		matrix.mapRect(matrixRect);
		
		scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f, scaleX);
		scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f, scaleY);
		
		PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", 0f, dstRect.left - matrixRect.left);
		// Unlike x, y also subtracts the container's top on screen.
		PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", 0f, dstRect.top - containerRect.top - matrixRect.top);
		PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
		
		animator = ObjectAnimator.ofPropertyValuesHolder(srcView, scaleXHolder, scaleYHolder, xHolder, yHolder, alphaHolder);
		
		builder.with(animator);

		// Each frame the animated value is divided by the last applied zoom, and that ratio is
		// passed to setDeltaZoom. Example: from zoom 2, a frame value of 1.5 gives 0.75, and
		// mTempScale becomes 1.5.
		mTempScale = srcView.getCurrentZoom();
		
		ValueAnimator va = ValueAnimator.ofFloat(mTempScale, 1.0f);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				
				float v = (Float) animation.getAnimatedValue();
				v /= mTempScale;
				
				srcView.setDeltaZoom(v);
				
				mTempScale *= v;
			}
		});
		
		builder.with(va);

		mEnterAnimation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
	
				// Hides the editor view only on normal end, leaving the grid in view. A cancelled
				// animation leaves it visible.
				srcView.setVisibility(INVISIBLE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		// The set-level interpolator and duration override those of all three children.
		mEnterAnimation.setInterpolator(new SineInOut90());
		mEnterAnimation.setDuration(ANIMATION_DURATION);
		mEnterAnimation.start();
	}

	/**
	 * Intersection of the line through p1 and p2 with the line through p3 and p4, using the
	 * determinant form. d is zero when the lines are parallel, and the method then returns null.
	 */
	private PointF getIntersectPoint(PointF p1, PointF p2, PointF p3, PointF p4) {
		float d = (p1.x - p2.x) * (p3.y - p4.y) - (p1.y - p2.y) * (p3.x - p4.x);
		
		if (d == 0) {
			return null;
		}
		
		float xi = ((p3.x - p4.x) * (p1.x * p2.y - p1.y * p2.x) - (p1.x - p2.x) * (p3.x * p4.y - p3.y * p4.x)) / d;
		float yi = ((p3.y - p4.y) * (p1.x * p2.y - p1.y * p2.x) - (p1.y - p2.y) * (p3.x * p4.y - p3.y * p4.x)) / d;

		return new PointF(xi, yi);
	}

	/**
	 * Returns null for an effect that is not among the nine cells.
	 */
	public ViewGroup getViewByType(EffectType effect) {
		ViewGroup vg = null;
		
		for (Pair<EffectType, RelativeLayout> item : mEffectList) {
			if (item.first.equals(effect)) {
				vg = item.second;
				break;
			}
		}
		
		return vg;
	}
	
	/**
	 * Falls back to NONE when the view is not one of the cells.
	 */
	private EffectType getTypeByView(ViewGroup vg) {
		EffectType v = EffectType.NONE;
		
		for (Pair<EffectType, RelativeLayout> item : mEffectList) {
			if (item.second.equals(vg)) {
				v = item.first;
				break;
			}
		}
		
		return v;
	}
	
	/**
	 * Shared by every cell. It reports the clicked cell's effect, the cell itself and the grid.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onFilterChanged(getTypeByView((ViewGroup)v), (ViewGroup) v, mContainer);
			}
		}
	};

	/**
	 * Returns false while the enter animation runs. Otherwise it reports the given effect as
	 * chosen, whether or not a listener is set, and returns true.
	 */
	public boolean onBackKeyPress(EffectType effectType) {

		if (mEnterAnimation != null && mEnterAnimation.isRunning()) {
			return false;
		}

		ViewGroup v = getViewByType(effectType);
		
		if (mListener != null) {
			mListener.onFilterChanged(effectType, v, mContainer);
		}
		
		return true;
	}
	
	/**
	 * Rebuilds the grid for the new rotation and then swaps the stored thumbnail dimensions
	 * unconditionally on every call before re-placing the titles.
	 */
	public void rotate(int rotation) {
		mRotation = rotation;
		
		invalidateLayout();
		
		int tmp = actualHeight;
		actualHeight = actualWidth;
		actualWidth = tmp;
		calculator();
	}
	
	private void invalidateLayout() {
		// Cells are removed and re-added so GridLayout re-places them under the new row and column
		// counts.
		mContainer.removeAllViews();
		
		int width = mContainer.getMeasuredWidth() - mContainer.getPaddingLeft() - mContainer.getPaddingRight();
		int height = mContainer.getMeasuredHeight() - mContainer.getPaddingTop() - mContainer.getPaddingBottom(); 

		float ratio = mPhoto.getRatio();
		
		int rotEx = mRotation;
		if (rotEx == 90 || rotEx == 270) {
			ratio = 1f / ratio;
		}
		
		int columnCount = 0, rowCount = 0; 
		columnCount = 3;
		rowCount = 3;
		
		int marginRow = 0, marginColumn = 0;
		// When the grid does not use default margins, two row and two column margins are
		// subtracted from the usable area first.
		if (!mContainer.getUseDefaultMargins()) {
			marginRow = (int) getResources().getDimension(R.dimen.edit_filter_layout_padding_row);
			marginColumn = (int) getResources().getDimension(R.dimen.edit_filter_layout_padding_column);
			width -= marginColumn * 2;
			height -= marginRow * 2;
		}
		
		mContainer.setColumnCount(columnCount);
		mContainer.setRowCount(rowCount);

		// Integer division truncates. For example, 900 usable pixels over 3 columns gives 300 per
		// cell, with any remainder dropped.
		mChildWidth = width / columnCount;
		mChildHeight = height / rowCount;
		
		for (Pair<EffectType, RelativeLayout> effect : mEffectList) {
			GridLayout.LayoutParams param = (GridLayout.LayoutParams) effect.second.getLayoutParams();
			param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
			param.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
			param.width = mChildWidth;
			param.height = mChildHeight;			
			
			mContainer.addView(effect.second);
			
			SImageView imageView = (SImageView) effect.second.findViewById(R.id.edit_filter_image_view);
			imageView.setImageRotation(mRotation);
			TextView textView = (TextView) effect.second.findViewById(R.id.edit_filter_text_view);
			RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			
			// The image takes the full cell width and the height left after the title. calculator
			// later fixes the title position.
			lpImage.width = param.width;
			lpImage.height = param.height - lpText.height;
			
			imageView.requestLayout();

			
		}
		
	}
	
	/**
	 * Zero until the first layout has run invalidateLayout.
	 */
	public int getChildWidth() {
		return mChildWidth;
	}
	
	public int getChildHeight() {
		return mChildHeight;
	}
	
	/**
	 * Receives the chosen effect, its cell and the grid, from either a click or the back key.
	 */
	interface FilterClickListener {
		void onFilterChanged(EffectType type, ViewGroup newView, ViewGroup container);
	}
}
