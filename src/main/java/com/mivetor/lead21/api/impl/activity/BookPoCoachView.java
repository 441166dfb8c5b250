/*
 * Shows coaching marks over a book page as absolutely positioned image views. playItem picks a
 * builder from the item's url, and each builder scales item coordinates by scale, shifts them by
 * offsetX/offsetY, adds the view and usually starts an entry animation. The view is stored in
 * playedItems, so dismissItem can fade it out and clearItems can hide it. setPara must run before
 * any item is played, because every builder divides by scale. Arrows fly in while fading in, the
 * star spins while shrinking, and the question mark shrinks; the two highlights appear without
 * animation.
 */
package com.mivetor.lead21.api.impl.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.CoachItem;
import com.mivetor.lead21.api.impl.read.Highlight;
import com.mivetor.lead21.api.impl.read.Icon;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.util.HashMap;

public class BookPoCoachView extends
		android.widget.AbsoluteLayout {
	/**
	 * Item urls are compared exactly, case included, against these names to choose a builder; a
	 * url matching none yields no view.
	 */
	private static final String HL_POINT_AT = "highlight.swf";
	private static final String HL_UNDERLINE = "underline.swf";
	private static final String HL_DRAWN_RECTANGLE = "drawn_rectangle.swf";
	private static final String ICON_STAR = "star.swf";
	private static final String ICON_BLOCK_ARROW_SERIES = "block_arrow_series.swf";
	private static final String ICON_BLOCK_ARROW = "block_arrow.swf";
	private static final String ICON_QUESTION_MARK = "question_mark.swf";
	private static final String ICON_FLYING_ARROW = "flying_arrow.swf";

	/**
	 * Used to create every ImageView and to load the interpolators.
	 */
	private Context context;
	BookCoverView.Callback callback;
	private int offsetY = 0;
	private int offsetX = 0;
	/**
	 * Keys are found through CoachItem's own equals and hashCode; a value is null when the item's
	 * url matched no builder.
	 */
	private HashMap<CoachItem, View> playedItems = new HashMap<CoachItem, View>();
	private BookPageCoach pageCoach;

	/**
	 * Divisor from item coordinates to layout pixels; it stays 0 until setPara is called.
	 */
	private float scale;
	/**
	 * Screen height relative to 720 pixels; multiplies the arrow fly-in distances so they grow
	 * with taller screens.
	 */
	private float heightScale;
	
	public BookPoCoachView(Context context) {
		super(context);
		setContext(context);
	}
	
	public BookPoCoachView(final Context context, final BookPageCoach pageCoach){
		super(context);
		this.pageCoach = pageCoach;
		setContext(context);
	}
		
	public BookPoCoachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}
	
	public BookPoCoachView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}
	
	private void setContext(Context context) {
		this.context = context;
	}
	
	public void setCallback(BookCoverView.Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * Offsets are added after scaling, so they are in layout pixels rather than item units.
	 */
	public void setPara(float scale, int offsetX, int offsetY) {
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// For example, a 1440-pixel-tall screen gives 2.0, so the block-arrow flight of 122
		// becomes 244 pixels; this uses the whole display height, not this view's height.
		heightScale =  (float) metrics.heightPixels / 720f;
		
	}
	
	/**
	 * Returns the live map rather than a copy, so a caller's changes alter what dismissItem and
	 * clearItems can find.
	 */
	public HashMap<CoachItem, View> getPlayItems() {
		return playedItems;
	}
	
	/**
	 * Playing an item that is already in the map replaces its entry; the earlier view stays in the
	 * layout but is no longer tracked.
	 */
	public void playItem(CoachItem coachItem) {
		View coachView = null;
		if (coachItem instanceof Highlight) {
			coachView = createHighlightView((Highlight) coachItem);
		} else if (coachItem instanceof Icon) {
			coachView = createIconView((Icon) coachItem);
		}
		playedItems.put(coachItem, coachView);
		invalidate();
	}
	
	/**
	 * An item that was never played, or whose view is null, is just removed from the map with
	 * nothing to animate.
	 */
	public void dismissItem(CoachItem coachItem) {
		View coachView = playedItems.get(coachItem);
		if (coachView!= null) {
			fadeOut(coachView);
		}
		// The entry is removed at once while the 600 ms fade is still running; the view is only
		// hidden afterwards and stays a child of this layout.
		playedItems.remove(coachItem);
	}
	
	/**
	 * Hides every tracked view at once with no fade; the views are set GONE but not removed from
	 * the layout.
	 */
	public void clearItems() {
		for (View iconView : playedItems.values()) {
			if (iconView != null) {
				iconView.setVisibility(View.GONE);
			}
		}
		playedItems.clear();
	}
	
	/**
	 * Only the underline and drawn-rectangle urls produce a view; every other url, including the
	 * point-at name, returns null.
	 */
	private View createHighlightView(Highlight highlight) {
		if (HL_POINT_AT.equals(highlight.url)) {
			
		} else if (HL_UNDERLINE.equals(highlight.url)) {
			return createUnderlineView(highlight);
		} else if (HL_DRAWN_RECTANGLE.equals(highlight.url)) {
			return createDrawnRectangleView(highlight);
		}
		return null;
	}
	
	
	/**
	 * Returns null for an unrecognised url, which playItem still records in playedItems.
	 */
	private View createIconView(Icon icon) {
		if (ICON_STAR.equals(icon.url)) {
			return createStarView(icon);
		} else if (ICON_BLOCK_ARROW_SERIES.equals(icon.url)) {
			return createBlockArrowSeriesView(icon);
		} else if (ICON_BLOCK_ARROW.equals(icon.url)) {
			return createBlockArrowView(icon);
		} else if (ICON_BLOCK_ARROW.equals(icon.url)) {
			return createBlockArrowView(icon);
		} else if (ICON_QUESTION_MARK.equals(icon.url)) {
			return createQuestionMarkView(icon);
		} else if (ICON_FLYING_ARROW.equals(icon.url)) {
			return createFlyingArrowView(icon);
		}
		return null;
	}
	
	/**
	 * Hides a view when its animation ends, so that the view does not snap back to full opacity
	 * once the alpha animation stops applying.
	 */
	private class HideAfterAnimationListener implements AnimationListener {
		private View coachView;
		
		public HideAfterAnimationListener(View coachView) {
			this.coachView = coachView;
		}

		public void onAnimationEnd(Animation arg0) {
			coachView.setVisibility(GONE);
		}

		public void onAnimationRepeat(Animation arg0) {
			
		}

		public void onAnimationStart(Animation arg0) {
			
		}
		
	}
	
	/**
	 * Fades from fully opaque to transparent over 600 ms; the listener then sets the view to GONE,
	 * which keeps it from reappearing.
	 */
	private void fadeOut(View coachView) {
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(600);
		fadeOutAnimation.setAnimationListener(new HideAfterAnimationListener(coachView));
		coachView.startAnimation(fadeOutAnimation);
	}
	
	/**
	 * When the series arrow finishes landing, each child icon is played in order. Each child goes
	 * through playItem, so it enters playedItems; then the series sound plays. A child that is
	 * itself a series arrow chains again when its own animation ends.
	 */
	private class BlockArrowSeriesChildrenListener implements AnimationListener {
		
		private Icon icon;
		
		public BlockArrowSeriesChildrenListener(Icon icon) {
			this.icon = icon;
		}

		public void onAnimationEnd(Animation animation) {
			for(Icon blockArrowChild : icon.children) {
				BookPoCoachView.this.playItem(blockArrowChild);
			}
			// Runs inside the series arrow's end callback, so the children are created only after
			// its 1000 ms landing; the same animation is then passed to a new
			// BlockArrowSeriesAnimationListener.
			new BlockArrowSeriesAnimationListener(BookPoCoachView.this, icon).onAnimationEnd(animation);
		}
		
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		public void onAnimationStart(Animation animation) {
			
		}
		
	}
	
	/**
	 * Builds a rotated series arrow that slides in from flyingOffset away while it fades in; when
	 * the animation ends, its listener plays the children.
	 */
	private View createBlockArrowSeriesView(Icon icon) {
		final Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.block_arrow_series)).getBitmap();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Converts the drawable's width to a box size: for example, a 134-pixel bitmap at density
		// 2 gives 67, then 67 / 0.67 = 100, and with scale 1 the box is 100 pixels.
		final int srcWidth = (int) ((float) bitmap.getWidth() / metrics.density / 0.67f / scale);
		int x = (int) (icon.x / scale);
		int y = (int) (icon.y / scale);
		Matrix matrix = new Matrix();
		matrix.postRotate((int)icon.rotation); 
		// Makes a rotated copy with filtering; for 90 or 270 degrees its width and height swap,
		// but the view box stays square and FIT_CENTER keeps the aspect ratio inside it.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
		// distance the arrow flies in from
		float flyingOffset = 122 * this.heightScale;
		float fromXDelta;
		float fromYDelta;
		
		Logtag.debug("icon.x:" + icon.x + ",x:" + x);
		// place the arrow for its rotation and pick where the fly-in starts
		switch ((int)icon.rotation) {
			case 0:
				// The icon point marks where the flight starts. With x=300, flyingOffset=122 and
				// srcWidth=100, the arrow ends at left edge 322 and starts 122 to the left at 200,
				// so its right edge begins at 300.
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			case 90:
				// At 90 degrees the arrow ends flyingOffset below the icon point, minus its size,
				// and drops in from above; x is moved left by one box width.
				y = (int) (y + flyingOffset) - srcWidth;
				x -= srcWidth;
				fromXDelta = 0f;
				fromYDelta = -flyingOffset;
				break;
			case 180:
				x = (int) (x - flyingOffset);
				y -= srcWidth;
				fromXDelta = flyingOffset;
				fromYDelta = 0f;
				break;
			case 270:
				y = (int) (y - flyingOffset);
				fromXDelta = 0f;
				fromYDelta = flyingOffset;
				break;
			case 360:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			default:
				// Any other angle leaves the arrow at the scaled icon point with no slide, though
				// it still fades in.
				fromXDelta = 0f;
				fromYDelta = 0f;
				break;
		}
		ImageView iconView = new ImageView(this.context);
		iconView.setImageBitmap(resizedBitmap);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setLayoutParams(new AbsoluteLayout.LayoutParams(srcWidth, srcWidth, x + offsetX, y + offsetY));
		this.addView(iconView);
		//pos animation
		TranslateAnimation posAnimation = new TranslateAnimation(fromXDelta, 0f, fromYDelta, 0f);
		posAnimation.setDuration(1000);
		posAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//alpha animation
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1f);
		alphaAnimation.setDuration(1000);
		//set animation
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(posAnimation);
		animation.addAnimation(alphaAnimation);
		animation.setAnimationListener(new BlockArrowSeriesChildrenListener(icon));
		iconView.startAnimation(animation);
		return iconView;
	}
	
	/**
	 * Works like the series arrow and adds a 315-degree case; it has no children, and the end
	 * event goes to BlockArrowAnimationListener with this view and the icon.
	 */
	private View createBlockArrowView(Icon icon) {
		final Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.block_arrow)).getBitmap();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		final int srcWidth = (int) ((float) bitmap.getWidth() / metrics.density / 0.67f / scale);
		int x = (int) (icon.x / scale);
		int y = (int) (icon.y / scale);
		Matrix matrix = new Matrix();
		matrix.postRotate((int)icon.rotation); 
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
		// distance the arrow flies in from
		float flyingOffset = 122 * this.heightScale;
		float fromXDelta;
		float fromYDelta;
		
		Logtag.debug("icon.x:" + icon.x + ",x:" + x);
		// place the arrow for its rotation and pick where the fly-in starts
		switch ((int)icon.rotation) {
			case 0:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			case 90:
				y = (int) (y + flyingOffset) - srcWidth;
				x -= srcWidth;
				fromXDelta = 0f;
				fromYDelta = -flyingOffset;
				break;
			case 180:
				x = (int) (x - flyingOffset);
				y -= srcWidth;
				fromXDelta = flyingOffset;
				fromYDelta = 0f;
				break;
			case 270:
				y = (int) (y - flyingOffset);
				fromXDelta = 0f;
				fromYDelta = flyingOffset;
				break;
			// 315 degrees is placed and animated exactly like 0: it slides in horizontally from
			// the left.
			case 315:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			case 360:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			default:
				fromXDelta = 0f;
				fromYDelta = 0f;
				break;
		}
		ImageView iconView = new ImageView(this.context);
		iconView.setImageBitmap(resizedBitmap);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setLayoutParams(new AbsoluteLayout.LayoutParams(srcWidth, srcWidth, x + offsetX, y + offsetY));
		this.addView(iconView);
		//pos animation
		TranslateAnimation posAnimation = new TranslateAnimation(fromXDelta, 0f, fromYDelta, 0f);
		posAnimation.setDuration(1000);
		posAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//alpha animation
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1f);
		alphaAnimation.setDuration(1000);
		//set animation
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(posAnimation);
		animation.addAnimation(alphaAnimation);
		animation.setAnimationListener(new BlockArrowAnimationListener(this, icon));
		iconView.startAnimation(animation);
		return iconView;
	}
	
	/**
	 * Flying arrows use a larger flight and support the diagonals 45 and 135; angles 90 and 180
	 * fall to the default, with no slide.
	 */
	private View createFlyingArrowView(Icon icon) {
		final Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.flying_arrow)).getBitmap();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Divides by 1.07 where the block arrows divide by 0.67, so the same bitmap gives a
		// smaller box.
		final int srcWidth = (int) ((float) bitmap.getWidth() / metrics.density / 1.07f / scale);
		int x = (int) (icon.x / scale);
		int y = (int) (icon.y / scale);
		Matrix matrix = new Matrix();
		matrix.postRotate((int)icon.rotation); 
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
		// distance the arrow flies in from
		float flyingOffset = 263 * this.heightScale;
		float fromXDelta;
		float fromYDelta;
		Logtag.debug("icon.x:" + icon.x + ", icon screen wh:" + srcWidth + "," + srcWidth);
		// place the arrow for its rotation and pick where the fly-in starts
		switch ((int)icon.rotation) {
			case 0:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			// At 45 degrees the arrow starts flyingOffset up and to the left of its end point, and
			// the icon point stays at the start's right and bottom edge.
			case 45:
				x = (int) (x + flyingOffset) - srcWidth;
				y = (int) (y + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = -flyingOffset;
				break;
			case 135:
				// At 135 degrees it starts flyingOffset to the right and above its end point.
				x = (int) (x - flyingOffset);
				y = (int) (y + flyingOffset) - srcWidth;
				fromXDelta = flyingOffset;
				fromYDelta = -flyingOffset;
				break;
			case 270:
				y = (int) (y - flyingOffset);
				fromXDelta = 0f;
				fromYDelta = flyingOffset;
				break;
			case 360:
				x = (int) (x + flyingOffset) - srcWidth;
				fromXDelta = -flyingOffset;
				fromYDelta = 0f;
				break;
			default:
				fromXDelta = 0f;
				fromYDelta = 0f;
				break;
		}
		
		ImageView iconView = new ImageView(this.context);
		iconView.setImageBitmap(resizedBitmap);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setLayoutParams(new AbsoluteLayout.LayoutParams(srcWidth, srcWidth, x + offsetX, y + offsetY));
		this.addView(iconView);
		//pos animation
		TranslateAnimation posAnimation = new TranslateAnimation(fromXDelta, 0f, fromYDelta, 0f);
		posAnimation.setDuration(1000);
		posAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//alpha animation
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1f);
		alphaAnimation.setDuration(1000);
		//set animation
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(posAnimation);
		animation.addAnimation(alphaAnimation);
		animation.setAnimationListener(new FlyingArrowAnimationListener(this, icon));
		iconView.startAnimation(animation);
		return iconView;
	}

	/**
	 * The view is laid out 1.82 times smaller than the box and centred in it; the scale animation
	 * starts at 1.82, so the star first fills the box and then shrinks to the smaller size.
	 */
	private View createStarView(Icon icon) {
		final Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.star)).getBitmap();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float srcWidth_ = (float) bitmap.getWidth() / metrics.density;
		int srcWidth = (int) (srcWidth_ /0.67f / scale);
		Logtag.debug("res bitmap w,h:" + bitmap.getWidth() + "," + bitmap.getHeight());
		Logtag.debug("screen w,h:" + srcWidth + "," + srcWidth);
		float scaledWidth_ = (float) srcWidth / 1.82f;
		int scaledWidth = (int)scaledWidth_;
		Logtag.debug("screen 2 w,h:" + scaledWidth + "," + scaledWidth);
		// The offset centres the smaller view: with srcWidth 100, scaledWidth is (int)(100 / 1.82)
		// = 54, so x and y each move by (100 - 54) / 2 = 23.
		final int x = (int) (icon.x / scale) + (int)((srcWidth - scaledWidth) / 2);
		final int y = (int) (icon.y / scale);
		final int realY = (int) (y + ((srcWidth - scaledWidth) / 2));
		ImageView iconView = new ImageView(this.context);
		iconView.setImageBitmap(bitmap);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setLayoutParams(new AbsoluteLayout.LayoutParams(scaledWidth, scaledWidth, x + offsetX, realY + offsetY));
		this.addView(iconView);
		//rotate animation
		RotateAnimation rotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  
				                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//Scale animation
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.82f, 1f, 1.82f, 1f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//set animation
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(rotateAnimation);
		animation.addAnimation(scaleAnimation);
		animation.setAnimationListener(new StarAnimationListener(this, icon));
		iconView.startAnimation(animation);
		return iconView;
	}
	
	/**
	 * Unlike the star, width and height are scaled separately, so the box keeps the bitmap's
	 * shape, and it grows by 1.07 instead of shrinking.
	 */
	private View createQuestionMarkView(Icon icon) {
		final Bitmap bitmap = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.question_mark)).getBitmap();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float srcWidth_ = (float) bitmap.getWidth() / metrics.density;
		float srcHeight_ = (float) bitmap.getHeight() / metrics.density;
		int srcWidth = (int) (srcWidth_ * 1.07f / scale);
		int srcHeight = (int) (srcHeight_ * 1.07f / scale);
		Logtag.debug("res bitmap w,h:" + bitmap.getWidth() + "," + bitmap.getHeight());
		Logtag.debug("screen w,h:" + srcWidth + "," + srcHeight);
		float scaledWidth_ = (float) srcWidth / 1.82f;
		float scaledHeight_ = (float) srcHeight / 1.82f;
		int scaledWidth = (int)scaledWidth_;
		int scaledHeight = (int)scaledHeight_;
		Logtag.debug("screen 2 w,h:" + scaledWidth + "," + scaledHeight);
		final int x = (int) (icon.x / scale) + (int)((srcWidth - scaledWidth) / 2);
		final int y = (int) (icon.y / scale);
		// Each axis is centred on its own difference, so a tall bitmap moves down by more than it
		// moves right.
		final int realY = (int) (y + ((srcHeight - scaledHeight) / 2));
		ImageView iconView = new ImageView(this.context);
		iconView.setImageBitmap(bitmap);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setLayoutParams(new AbsoluteLayout.LayoutParams(scaledWidth, scaledHeight, x + offsetX, realY + offsetY));
		this.addView(iconView);
		//Scale animation
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.82f, 1f, 1.82f, 1f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_decelerate_interpolator));
		//set animation
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(scaleAnimation);
		animation.setAnimationListener(new QuestionMarkAnimationListener(this, icon));
		iconView.startAnimation(animation);
		return iconView;
	}
	
	/**
	 * Uses the highlight's own scaled width and height rather than the drawable's size; FIT_XY
	 * stretches the image to fill that box.
	 */
	private View createUnderlineView(Highlight highlight) {
		final int srcWidth = (int) (highlight.width / scale);
		final int srcHeight = (int) (highlight.height / scale);
		final int x = (int) (highlight.x / scale);
		final int y = (int) (highlight.y / scale);
		ImageView highlightView = new ImageView(this.context);
		highlightView.setImageResource(R.drawable.underline);
		highlightView.setScaleType(ScaleType.FIT_XY);
		highlightView.setLayoutParams(new AbsoluteLayout.LayoutParams(srcWidth, srcHeight, x + offsetX, y + offsetY));
		this.addView(highlightView);
		return highlightView;
	}
	
	/**
	 * Built the same way as the underline with a different drawable; the view shows at once, with
	 * no animation and no listener.
	 */
	private View createDrawnRectangleView(Highlight highlight) {
		final int srcWidth = (int) (highlight.width / scale);
		final int srcHeight = (int) (highlight.height / scale);
		final int x = (int) (highlight.x / scale);
		final int y = (int) (highlight.y / scale);
		ImageView highlightView = new ImageView(this.context);
		highlightView.setImageResource(R.drawable.drawn_rectangle);
		highlightView.setScaleType(ScaleType.FIT_XY);
		highlightView.setLayoutParams(new AbsoluteLayout.LayoutParams(srcWidth, srcHeight, x + offsetX, y + offsetY));
		this.addView(highlightView);
		return highlightView;
	}
}
