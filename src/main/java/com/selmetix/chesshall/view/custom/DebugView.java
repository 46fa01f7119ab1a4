/*
 * Draws a live text panel onto a canvas each time the animation base class calls onUpdate, showing
 * build, server, push, download, network, CPU, memory and device-identifier values. init sizes the
 * text from the display density and publishes the panel's size and first baseline through static
 * fields, so the last constructed instance sets them for every reader. Each row is drawn at x 20
 * and the y cursor grows by space after it, so rows stack downward from INIT_Y.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.selmetix.chesshall.common.ServerConfig;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.SystemUtils;
import com.selmetix.chesshall.view.anim.OneShotAnimationView;

import java.util.ArrayList;

public class DebugView extends OneShotAnimationView{
	/**
	 * These are set in init rather than declared as constants because they depend on screen
	 * density. On a density-2 screen INIT_Y is 40, the width 400 and the height 240 pixels.
	 */
	public static float INIT_Y;
	public static int DEBUG_VIEW_WIDTH;
	public static int DEBUG_VIEW_HEIGHT;
	private Paint paint;
	private int space;
	public DebugView(Context context) {
		super(context);
		init();
	}

	public DebugView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DebugView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		paint = new Paint();
		float density = getResources().getDisplayMetrics().density;
		// One value serves as both the text size and the row step, so rows sit one text height
		// apart: 20 pixels at density 2.
		space = (int) (10 * density);
		paint.setTextSize(space);
		paint.setColor(Color.GREEN);
		paint.setShadowLayer(1, .5f, .5f, Color.BLACK);//为文字添加阴影
		setFrameInterval(1000);
		DEBUG_VIEW_WIDTH = (int) (200 * density);
		DEBUG_VIEW_HEIGHT = (int) (120 * density);
		INIT_Y = 20 * density;
	}
	
	@Override
	protected void onUpdate(Canvas canvas, float second) {
		float y = INIT_Y;
		
		canvas.drawText("版本: " + AppUtils.getChessHallVersionName(), 20, y, paint);
		y += space;
		
		// 0: 内网, 1: 外网仿真, 2: 生产环境
		switch (ServerConfig.HallServerType) {
		case 0:
			canvas.drawText("大厅: 内网", 20, y, paint);
			break;
		case 1:
			canvas.drawText("大厅: 外网仿真", 20, y, paint);
			break;
		case 2:
			canvas.drawText("大厅: 生产环境", 20, y, paint);
			break;
		// An unknown server type draws nothing, yet y still advances below it, leaving a blank
		// row.
		default:
			break;
		}
		y +=  space;
		
		switch (ServerConfig.StatisticsServerType) {
		case 0:
			canvas.drawText("统计: 内网", 20, y, paint);
			break;
		case 1:
			canvas.drawText("统计: 外网仿真", 20, y, paint);
			break;
		case 2:
			canvas.drawText("统计: 生产环境", 20, y, paint);
			break;
		default:
			break;
		}
		y +=  space;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		String page = sp.getString("page", "暂无数据");
		String channelId = sp.getString("BaiduPushChannelId", "暂无数据");
		canvas.drawText("bdPage=" + page, 20, y, paint);
		y +=  space;
		canvas.drawText("bdCId=" + channelId, 20, y, paint);
		y +=  space;
		
		canvas.drawText("下载数: " + GameManager.getInstance().getRunningDownloaderCount(), 20, y, paint);
		y += space;
		String networkState;
		
		// Any connect type other than 0 or 1 is shown with the mobile-data label.
		if (AppUtils.getNetWorkConnectType() == 0) {
			networkState = "无";
		} else if (AppUtils.getNetWorkConnectType() == 1) {
			networkState = "WIFI";
		} else {
			networkState = "2G/3G";
		}
		canvas.drawText("网络: " + networkState, 20, y, paint);
		y += space;
		
		canvas.drawText("CPU: " + SystemUtils.getCPUFrequencyCurr() * 100 / SystemUtils.getCPUFrequencyMax() + "%", 20, y, paint);
		y += space;
		
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		// Heap in use as a whole percentage, multiplied by 100 before dividing so the long math
		// keeps precision: 48 MB total with 12 MB free gives 36*100/48 = 75.
		int MEM = (int) ((totalMemory - freeMemory) * 100 / totalMemory);
		canvas.drawText("MEM: " + MEM + "%", 20, y, paint);
		y += space;
		
		canvas.drawText("网络速度: " + SystemUtils.getNetworkSpeed() + "KB/s", 20, y, paint);
		y +=  space;
		
		ArrayList<String> imeis = AppUtils.getIMEIs();
		canvas.drawText("IMEI1: " + imeis.get(0), 20, y, paint);
		// The second identifier row is drawn only when at least two are returned, and the IMSI row
		// follows directly below the last IMEI row.
		if(imeis.size() >= 2){
			y += space;
			canvas.drawText("IMEI2: " + imeis.get(1), 20, y, paint);
		}
		y += space;
		canvas.drawText("IMSI: " + AppUtils.getIMSI() , 20, y, paint);
	}

}
