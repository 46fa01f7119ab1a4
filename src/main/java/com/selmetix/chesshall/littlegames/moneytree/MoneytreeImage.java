/*
 * An ImageView that draws a countdown over its image, built from the template mCountDownString
 * with the asterisk replaced by an "HH:MM:SS" time. setText turns seconds into that string and
 * keeps its characters for onDraw. onMeasure shrinks or grows the measured size by a factor from
 * the screen size. onLayout sets the text start from 480x509 reference coordinates, centred on the
 * width of the template filled with "00:00:00". onDraw draws the pieces with small vertical
 * offsets.
 */
package com.selmetix.chesshall.littlegames.moneytree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.selmetix.chesshall.R;

public class MoneytreeImage extends ImageView {
	private DisplayMetrics mDisplayMetrics;
	private Paint textPaint;
	private float text_startx;
	private float text_starty;
	private final int origin_text_startx = 242; //文字中心点在原图坐标系中的坐标
	private final int origin_text_starty = 418;
	private final int origin_full_width = 480; //原图坐标系的宽度
	private final int origin_full_height = 509; //原图坐标系的高度
	/**
	 * -1 means the text start has not been recorded yet.
	 */
	private float init_startX = -1;
	private float init_startY = -1;
	/**
	 * Measured once in init, so the centring offset stays the same on every tick.
	 */
	private float textTotalWidt=0; 
	private static final float WIDTH = 480;
	private static final float HEIGHT = 800; //缩放计算基准的屏幕尺寸
	private String mCountDownString = "还有*才能摇";
	
	private String mText = "";
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mScaled = 1;
	private char[] charList;
	
	public MoneytreeImage(Context context) {
		super(context);
		init(context);
	}

	public MoneytreeImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MoneytreeImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context){
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
		setScale();
		textPaint = new Paint();
		textPaint.setColor(0xff7e210d);
		textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.moneytree_text_size));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		 //计算时间总长度
        String p = mCountDownString.replace("*", "00:00:00");
        textTotalWidt=textPaint.measureText(p);
	}
	
	public void setText(int second) {
		// Zero or negative seconds clear the text, so onDraw draws an empty string.
		if(second > 0){
			String newString = assembleCountDownString(second);
			if(newString.isEmpty()){
				return;
			}
			String text = mCountDownString.replace("*", newString);
			mText = text;
			// charList is what onDraw reads; it is only replaced here, and for empty text onDraw
			// never reads it.
			charList = new char[text.length()];
			text.getChars(0, text.length(), charList, 0);
		}
		else{
			mText = "";
		}
		// postInvalidate lets setText be called from a thread other than the UI thread.
		postInvalidate();
	}
	
	public String getText(){
		return mText;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// If the measured width equals the screen width, only the height is scaled. For a
		// 1080x1920 screen at density 3, mScaled is 2.25, so the factor is 2.25*1.5/3 = 1.125.
		if(w == mDisplayMetrics.widthPixels)
			setMeasuredDimension(w,  (int)(h * mScaled  * 1.5f / mDisplayMetrics.density));
		else
			setMeasuredDimension((int)(w * mScaled  * 1.5f / mDisplayMetrics.density), (int)(h * mScaled * 1.5f / mDisplayMetrics.density));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = getWidth();
		int h = getHeight();
		//要减去文字总长度的一半，使文字居中
		text_startx = w * origin_text_startx / origin_full_width - textTotalWidt/2;
		text_starty = h * origin_text_starty / origin_full_height;
		// Only the first layout after the text width is known is recorded; later layouts do not
		// change where onDraw starts.
		if(init_startX < 0 && textTotalWidt!=0){
			//只记录一次初始位置
			init_startX = text_startx;
			init_startY = text_starty;
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mText != null){
			canvas.save();
			// onDraw moves text_startx forward as it draws, so it is reset from the recorded start
			// each frame to keep the text from drifting right.
			if(init_startX > 0){
				text_startx = init_startX;
				text_starty = init_startY;
			}
			if(mText.isEmpty()){
				canvas.drawText(mText, text_startx, text_starty, textPaint);
			}
			else{
				//逐个字符绘制，各字符有不同的纵向偏移，时间部分（8个字符）整体绘制
				for(int c = 0; c < charList.length; c++){
					float woWill;
					// Index 2 starts the 8-character time, which is measured and drawn as one
					// block; indices 3 to 9 match no case, so they add neither width nor glyphs.
					if(c == 2){
						woWill = textPaint.measureText(charList, c, 8);
					}
					else{
						woWill = textPaint.measureText(charList, c, 1);
					}
					// Offsets are in dp turned into pixels: indices 0 and 1 go up 2 and 1 dp, the
					// time goes down 1.5 dp, 10 down 1 dp, 11 stays on the baseline and 12 goes up
					// 1.5 dp.
					float i = mDisplayMetrics.density;
					switch(c){
						case 0:
							canvas.drawText(charList, c, 1, text_startx, text_starty - i*2, textPaint);
							text_startx += woWill;
							break;
						case 1:
							canvas.drawText(charList, c, 1, text_startx, text_starty - i, textPaint);
							text_startx += woWill;
							break;
						case 2:
							canvas.drawText(charList, c, 8, text_startx, text_starty + i * (float)1.5, textPaint);
							text_startx += woWill;
							break;
						case 10:
							canvas.drawText(charList, c, 1, text_startx,  text_starty + i,  textPaint);
							text_startx += woWill;
							break;
						case 11:
							canvas.drawText(charList, c, 1, text_startx,  text_starty,  textPaint);
							text_startx += woWill;
							break;
						case 12:
							canvas.drawText(charList, c, 1, text_startx,  text_starty - i * (float)1.5,  textPaint);
							text_startx += woWill;
							break;
					}
				}
				canvas.restore();
			}
		}
	}
	/*
	 * 将秒数组装成形如"00:18:12"的字符串
	 */
	private String assembleCountDownString(int second){
		if(second <= 0)
			return "";
		else{
			StringBuilder builder = new StringBuilder();
			//小时
			int temp = second / 3600;
			if(temp > 0){
				// More than 99 hours gives three or more hour digits, so the string is longer than
				// 8 characters.
				if(temp > 9)
					builder.append(temp + ":");
				else
					builder.append("0" + temp + ":");
				second %= 3600;
			}
			else
				builder.append("00:");
			temp = second / 60;
			if(temp > 0){
				if(temp > 9)//分钟调整成2位
					builder.append(temp + ":");
				else
					builder.append("0" + temp + ":");
				// If the minutes are zero the remainder is already under 60, so it is reduced only
				// in this branch.
				second %= 60;
			}
			else
				builder.append("00:");
			if(second > 9){
				builder.append(second + "");
			}
			else if(second > 0){
				builder.append("0" + second);
			}
			else{
				builder.append("00");
			}
			return builder.toString();
		}
	}
	
	private void setScale() {
		mScaleX = (float) mDisplayMetrics.widthPixels / WIDTH;
		mScaleY = (float) mDisplayMetrics.heightPixels / HEIGHT;
		// Keeps the smaller of the two ratios against a 480x800 screen; for example, 1080x1920
		// gives 2.25 and 2.4, so 2.25 is used.
		mScaled = mScaleX > mScaleY ? mScaleY : mScaleX;//取较小的缩放系数
	}
}
