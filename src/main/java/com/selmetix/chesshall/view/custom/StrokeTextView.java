/*
 * Outlines text by keeping a second, unattached TextView. It holds the same text, layout params,
 * measure specs and bounds, but paints with a stroke style in the outline colour. It is drawn just
 * before the normal text, so the fill sits over the stroke. The Context-only constructor reads no
 * attributes, leaving width 0 and colour 0 until setStrokeColor is called.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.R;

public class StrokeTextView extends TextView {

	// 镶边的宽度
	private float mStrokeWidth;
	// 镶边的颜色
	private int mStrokeColor;
	// 描边的TextView
	private TextView mBorderText = null;

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// TypedArray 是一个数组容器，用来存放由 Resources.obtainAttributes 返回的值。
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView,
				defStyle, 0);

		// Indices 0 and 1 are positions in R.styleable.StrokeTextView, read as a dimension
		// defaulting to 0 and a colour defaulting to black.
		mStrokeWidth = a.getDimension(0, 0);
		mStrokeColor = a.getColor(1, Color.BLACK);

		a.recycle();
		mBorderText = new TextView(context, attrs, defStyle);
		// Must run after mBorderText and both attributes are set, since it copies them into the
		// border's paint.
		init();
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public StrokeTextView(Context context) {

		super(context);
		mBorderText = new TextView(context);
		init();
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
		mBorderText.setTextColor(color);
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// The super constructor may call setEnabled before mBorderText is assigned.
		if (mBorderText != null)
			mBorderText.setEnabled(enable);
	}

	public void setSelected(boolean enable) {
		super.setSelected(enable);
		mBorderText.setSelected(enable);
	}

	protected boolean onSetAlpha(int alpha) {
		return false; // 不支持
	}

	public void init() {
		TextPaint tp1 = mBorderText.getPaint();
		tp1.setStrokeWidth(mStrokeWidth);
		tp1.setStyle(Paint.Style.STROKE);
		mBorderText.setTextColor(mStrokeColor);
		mBorderText.setGravity(getGravity());

	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		mBorderText.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Copies text set through paths that skip the setText override. The border is then
		// measured with the same specs so both views get identical sizes.
		CharSequence tt = mBorderText.getText();
		if (tt == null || !tt.equals(this.getText())) {
			mBorderText.setText(getText());
			postInvalidate(); // 防止setText 必须刷新
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBorderText.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mBorderText.layout(left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mBorderText.draw(canvas);
		super.onDraw(canvas);
	}

	public boolean isInEditMode() {
		return true;
	}

	@Override
	public void setText(CharSequence text,BufferType type) {
		super.setText(text, type);
		// The super constructor can set text before mBorderText exists.
		if(mBorderText != null)
			mBorderText.setText(text);
	}

}
