/*
 * Draws the LETTERS column in equal slots across the padded height and turns touches into letters.
 * onDraw and onTouchEvent share mChoose: a touch moves it and redraws, and refreshSideBar moves it
 * from outside without calling the listener. The listener hears a letter on each press and on each
 * change of slot while dragging. The centre text view, if set, is shown on press and move and
 * hidden on release or cancel.
 */
package com.selmetix.chesshall.view.sortListView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;

/**
 * Column of index letters beside the all-games list. Touching or dragging over it reports the
 * letter under the finger and shows it in the centre text view while the finger is down. The
 * current section's letter is drawn highlighted.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	/**
	 * Index 0 is the top slot, so adding or reordering entries moves every letter's touch area.
	 */
	public static final String[] LETTERS = { "*", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
			"#" };

	private static final int TEXT_COLOR = 0xFF666666;

	private static final int CHOSEN_TEXT_COLOR = 0xFFFFFFFF;

	private OnTouchingLetterChangedListener mListener;

	private TextView mTextDialog;

	/**
	 * Index into LETTERS of the highlighted letter, or -1 for none.
	 */
	private int mChoose = -1;

	private final Paint mPaint = new Paint();

	private float mTextSize;

	private Drawable mChosenBg;

	public SideBar(Context context) {
		this(context, null);
	}

	public SideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float defaultSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		// Only textSize is read; when it is absent, the 12sp default converted to pixels applies.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideBar);
		// index 0: textSize
		mTextSize = a.getDimension(0, defaultSize);
		a.recycle();

		mChosenBg = getResources().getDrawable(R.drawable.choosed_letter);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mTextSize);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Highlights the given letter; a letter not in the column clears the highlight.
	 */
	public void refreshSideBar(String letter) {
		int index = indexOf(letter);
		if (index != mChoose) {
			mChoose = index;
			invalidate();
		}
	}

	private static int indexOf(String letter) {
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equals(letter)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// With 560 px of padded height, each of the 28 slots is 20 px tall, and letter i is
		// centred at paddingTop + 20i + 10.
		float singleHeight = (getHeight() - getPaddingTop() - getPaddingBottom())
				/ (float) LETTERS.length;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			float centerY = getPaddingTop() + singleHeight * i + singleHeight / 2;
			if (i == mChoose) {
				// The highlight is a square centred on the letter, as large as the slot allows.
				int half = (int) (Math.min(width, singleHeight) / 2);
				mChosenBg.setBounds(width / 2 - half, (int) centerY - half, width / 2 + half,
						(int) centerY + half);
				mChosenBg.draw(canvas);
				mPaint.setColor(CHOSEN_TEXT_COLOR);
				mPaint.setFakeBoldText(true);
			} else {
				mPaint.setColor(TEXT_COLOR);
				mPaint.setFakeBoldText(false);
			}
			float x = width / 2f - mPaint.measureText(LETTERS[i]) / 2;
			// ascent is negative and descent positive, so subtracting their mean puts the glyph's
			// vertical middle on centerY.
			float baseline = centerY - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LETTERS[i], x, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Before layout the height is zero; returning false avoids dividing by it and leaves the
		// gesture to other views.
		if (height <= 0) {
			return false;
		}
		// With 560 px of padded height, a touch at y = 105 gives 105 / 560 × 28 = 5.25, truncated
		// to 5, the letter E. Touches in the padding or outside the view are clamped to the first
		// or last slot.
		int index = (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Stops the parent from intercepting the rest of the gesture, so drags keep
					// arriving here.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				// A press reports even an unchanged letter, so tapping the highlighted letter
				// jumps again; moves report only on a change of slot.
				if (index != mChoose || event.getAction() == MotionEvent.ACTION_DOWN) {
					mChoose = index;
					invalidate();
					if (mListener != null) {
						mListener.onTouchingLetterChanged(LETTERS[index]);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			// mChoose is kept, so the last touched letter stays highlighted after release.
			case MotionEvent.ACTION_CANCEL:
				if (mTextDialog != null) {
					mTextDialog.setVisibility(View.INVISIBLE);
				}
				break;
		}
		return true;
	}

}
