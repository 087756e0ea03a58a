/*
 * Draws a vertical A–Z index strip (with "#" first) and reports which entry a finger is over.
 * onMeasure splits the view height into equal bands, one per entry, and dispatchTouchEvent maps a
 * touch's y coordinate to a band index, stores it in mChoose and passes its label to the
 * registered listener. While a finger is down, mShowBkg makes the view measure as wide as the
 * screen and draw a translucent strip plus a centred box showing the chosen letter in large type.
 * The static getAlpha turns any string into the label it should be filed under.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexerBar extends View {

	/**
	 * Entry i owns the band from i*mSingleHeight to (i+1)*mSingleHeight, so drawing and touch
	 * handling both index this array by band; "#" is first because getAlpha returns it for
	 * anything that is not a letter.
	 */
	private String[] mIndexer = new String[] { "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	private int mBackgroundColor = 0x0000FF00;
	private int mSingleWidth, mSingleHeight;
	/**
	 * -1 means nothing is selected; it never equals a loop index in onDraw, so no large letter is
	 * drawn.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint();
	private static final int TEXT_SIZE = 15;

	private RectF mRect = new RectF();

	/**
	 * True only between a down event and the matching up or cancel; onMeasure and onDraw both
	 * branch on it.
	 */
	boolean mShowBkg = false;

	private static final String PATTERN = "^[A-Za-z]+$";
	private static final String HASH_MARK = "#";

	public IndexerBar(Context context) {
		super(context);
	}

	public IndexerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int tipSize = 0;
		if (dm.widthPixels > dm.heightPixels) {
			tipSize = dm.heightPixels;
		} else {
			tipSize = dm.widthPixels;
		}

		// The tip box side is a fifth of the shorter screen side, e.g. 1080x1920 gives 1080 / 5 =
		// 216 px.
		tipSize = tipSize / 5;
		int height = getHeight();
		int width = getWidth();
		int xPosOffset = 0;
		if (mShowBkg) {
			mPaint.setColor(0x60000000); // set alpha
			// rectangle for single letter
			mRect.top = height / 2 - tipSize / 2;
			mRect.bottom = height / 2 + tipSize / 2;

			mRect.left = width / 2 - tipSize / 2;
			mRect.right = width / 2 + tipSize / 2;

			canvas.drawRoundRect(mRect, 10, 10, mPaint);

			// rectangle for 'sidebar'
			mPaint.setColor(0x30000000);
			mRect.top = 0;
			mRect.bottom = height;

			mRect.left = width - mSingleWidth;
			mRect.right = width;

			canvas.drawRoundRect(mRect, 5, 5, mPaint);
			// Shifts letters to the centre of the right-hand strip: width / 2 + (width -
			// mSingleWidth) / 2 = width - mSingleWidth / 2, e.g. 1080 and 30 give 1065.
			xPosOffset = (width - mSingleWidth) / 2;
		} else {
			// Colour 0 is fully transparent, so the same shapes are drawn but nothing shows.
			mPaint.setColor(0);
			// rectangle for single letter
			mRect.top = height / 2 - tipSize / 2;
			mRect.bottom = height / 2 + tipSize / 2;

			mRect.left = width / 2 - tipSize / 2;
			mRect.right = width / 2 + tipSize / 2;

			canvas.drawRoundRect(mRect, 10, 10, mPaint);

			// rectangle for 'sidebar'
			mPaint.setColor(0);
			mRect.top = 0;
			mRect.bottom = height;

			mRect.left = width - mSingleWidth;
			mRect.right = width;
			canvas.drawRoundRect(mRect, 5, 5, mPaint);
			xPosOffset = (width - mSingleWidth) / 2;
		}

		for (int i = 0; i < mIndexer.length; i++) {
			mPaint.setColor(0xFF999999);
			mPaint.setTextSize(mSingleHeight * 8 / 10);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setAntiAlias(true);

			float xPos = width / 2 - mPaint.measureText(mIndexer[i]) / 2
					+ xPosOffset;
			// The baseline sits at the bottom of band i, so the text, sized to 80% of the band,
			// fills it from above.
			float yPos = mSingleHeight * i + mSingleHeight;

			canvas.drawText(mIndexer[i], xPos, yPos, mPaint);

			if (i == mChoose) {
				mPaint.setTextSize(tipSize / 2);
				mPaint.setColor(0xFFFFFFFF);
				// Half the letter's measured width is added to height / 2 to lower the baseline.
				canvas.drawText(mIndexer[i], width / 2
						- mPaint.measureText(mIndexer[i]) / 2, height / 2
						+ mPaint.measureText(mIndexer[i]) / 2, mPaint);
			}
			// reset clears colour, size, typeface and anti-aliasing, which is why all four are set
			// again at the top of each pass.
			mPaint.reset();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		// With a height of 540 px and 27 entries, each band is 20 px high and the strip is 30 px
		// wide.
		mSingleHeight = measureHeight / mIndexer.length;
		mSingleWidth = mSingleHeight * 3 / 2;

		if (mShowBkg) {

			getLayoutParams().width = dm.widthPixels;// 横向全屏
			setMeasuredDimension(dm.widthPixels, measureHeight);
		} else {
			getLayoutParams().width = dm.widthPixels;// 横向全屏
			setMeasuredDimension(mSingleWidth, measureHeight);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final float touchY = event.getY();
		final int oldChoose = mChoose;
		final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;

		// With 20 px bands, a touch at y = 45 gives 45 / 20 = 2, which is "B"; a touch above the
		// view or below the last band gives an index outside the array.
		final int c = (int) (touchY / mSingleHeight);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mShowBkg = true;
			if (oldChoose != c) {
				if (c >= 0 && c < mIndexer.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(mIndexer[c]);
					}
					mChoose = c;
				}
			}
			// A new layout is requested because the measured width depends on mShowBkg.
			requestLayout();
			invalidate();

			break;
		case MotionEvent.ACTION_MOVE:
			// An out-of-range index leaves the previous choice in place, and nothing is redrawn
			// while the finger stays inside the same band.
			if (oldChoose != c) {

				if (c >= 0 && c < mIndexer.length) {
					mChoose = c;
					if (listener != null) {
						listener.onTouchingLetterChanged(mIndexer[c]);
					}
				}
				invalidate();
			}

			break;
		// ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture clears the background and
		// choice.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mShowBkg = false;
			mChoose = -1;
			requestLayout();
			invalidate();
			break;
		}

		// Returning true without calling super consumes every event, so onTouchEvent and any
		// OnTouchListener are not reached through this dispatch.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public static interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	/**
	 * 得到索引文字
	 * 
	 * @param str
	 *            待索引的文字
	 * @return 首字母的大写形式，非英文字母时为 "#"
	 */
	public static String getAlpha(String str) {
		String sortStr = null;
		if (str == null) {
			sortStr = HASH_MARK;
			return sortStr;
		}

		if (str.trim().length() == 0) {
			sortStr = HASH_MARK;
			return sortStr;
		}

		// " bob" gives "B", while "3x" or a non-Latin first character gives "#"; null and blank
		// input have already returned "#".
		sortStr = str.trim().substring(0, 1);

		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher = pattern.matcher(sortStr);
		if (matcher.matches()) {
			sortStr = sortStr.toUpperCase();
		} else {
			sortStr = HASH_MARK;
		}

		return sortStr;
	}
}
