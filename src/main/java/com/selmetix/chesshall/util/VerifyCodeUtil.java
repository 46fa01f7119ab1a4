/*
 * Renders a code string into a verification bitmap with a fixed background and each character in
 * its own cell, using a random color, boldness and skew. Random lines and points are then drawn
 * over the text. One shared Random and one Paint are reused, and every helper overwrites the
 * paint's color before drawing.
 */
package com.selmetix.chesshall.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 验证码图片的绘制
 */
public class VerifyCodeUtil {

    private static Random random = new Random();

    private VerifyCodeUtil() {
    }

    /**
     * 将生成的验证码字符串绘制到画布中.
     */
    public static Bitmap createCodeBitmap(String code, float w, float h) { 
        // w and h are truncated to int and must be at least 1, because createBitmap and
        // Random.nextInt reject 0.
        Bitmap bitmap = Bitmap.createBitmap((int) w,(int) h, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(bitmap); 
        canvas.drawColor(0xff448aca); // 设置不透光的背景色 
        Paint paint = new Paint();  
        paint.setColor(Color.BLUE);  

        char[] buf = code.toCharArray();
        // Each character gets an equal share of the width; an empty code makes this infinite, but
        // the loop then draws nothing, leaving only the background and the noise.
        float cellWidth = w / buf.length;

        for (int i = 0; i < buf.length; i++) {
            // Text size is three quarters of the smaller side, so 200 by 60 gives 45.
            float textSize = randomTextStyle(paint, Math.min(w, h) * 3 / 4);
            float x = randomLeft(i, cellWidth);
            float y = randomTop(h, textSize);
            canvas.drawText(String.valueOf(buf[i]), x, y, paint);
        }

        // Between 3 and 7 lines and between 128 and 255 points are drawn after the text, so they
        // overlay it.
        int lineCount = random.nextInt(5) + 3;
        for (int i = 0; i < lineCount; i++) {
            drawLine(canvas, paint, w, h);
        }
        int pointCount = random.nextInt(128) + 128;
        for (int i = 0; i < pointCount; i++) {
            drawPoints(canvas, paint, w, h);
        }

        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
        canvas.restore();
        return bitmap;
    }

    /**
     * 获取随机颜色
     * 
     * @param size
     *            颜色分量的除数
     */
    private static int randomColor(int size) {
        // nextInt(255) yields 0 to 254, so each component is at most 254 divided by size.
        int r = random.nextInt(255) / size;
        int g = random.nextInt(255) / size;
        int b = random.nextInt(255) / size;
        return Color.rgb(r, g, b);
    }

    /**
     * 设置笔的随机风格
     */
    private static float randomTextStyle(Paint paint, float textSize) {
        int color = randomColor(1);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(random.nextBoolean());
        // nextInt(8) gives 0 to 7, so the skew ranges from 0 to 0.7 with a random sign.
        float skewX = random.nextInt(8) / 10f; // 控制字体的倾斜度，取值为不包括1的0-1之间
        skewX = random.nextBoolean() ? skewX : -skewX;
        paint.setTextSkewX(skewX);
        return textSize;
    }

    /**
     * 生成x坐标
     * 
     * @param i
     *            循环字符的索引
     * @param cellWidth
     *            每个字符所占的宽度
     */
    private static float randomLeft(int i, float cellWidth) {
        // With cellWidth 50, nextInt(6) adds 0 to 5 and then 7 more, so character i starts between
        // 50·i + 7 and 50·i + 12.
        return cellWidth * i + random.nextInt((int) cellWidth / 10 + 1) + 7f;
    }

    /**
     * 生成y坐标
     * 
     * @param h
     *            画布的高度
     * @param textSize
     *            文字大小
     */
    private static float randomTop(float h, float textSize) {
        float top = (h - textSize) / 2;
        float extra = random.nextInt((int) top + 1); // 允许浮动的范围，值最大为(h-textSize)/2
        extra = random.nextBoolean() ? extra : -extra;
        // The result is the text baseline: with h 60 and textSize 45, top is 7.5 and extra is plus
        // or minus 0 to 7, giving y from 38 to 52.
        return textSize + extra;
    }

    /**
     * 绘制干扰线
     */
    private static void drawLine(Canvas canvas, Paint paint, float w, float h) {
        int color = randomColor(1);
        int startX = random.nextInt((int) w);
        int startY = random.nextInt((int) h);
        int stopX = random.nextInt((int) w);
        int stopY = random.nextInt((int) h);
        paint.setStrokeWidth(1 + random.nextFloat());
        paint.setColor(color);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * 绘制干扰点
     */
    private static void drawPoints(Canvas canvas, Paint paint, float w, float h) {
        int color = randomColor(1);
        int stopX = random.nextInt((int) w);
        int stopY = random.nextInt((int) h);
        paint.setStrokeWidth(1 + random.nextFloat());
        paint.setColor(color);
        canvas.drawPoint(stopX, stopY, paint);
    }
}
