/*
 * Shows a small dialog half the screen wide whose only content is a centered "确定" text used as a
 * button. Its click is handled by an ExitClickListener that receives this dialog. The constructor
 * sizes the window, and onCreate later builds rootLayout and then calls initLayout. initLayout
 * adds to rootLayout, so it depends on onCreate having created it first.
 */
package com.unicom.unicomallsmspayment.utiltools;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class Exitdialog extends Dialog {
	private Window window = null;
	private android.widget.TextView confirmButton;
	private RelativeLayout rootLayout;
	int dialogType;
	Activity activity;
	
	public Exitdialog(Activity activity, int dialogType) {
		super(activity);
		this.dialogType = dialogType;
		this.activity=activity;
		// With both flags off, neither the back key nor a tap outside the dialog dismisses it.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);		

		// For example, a 1080-pixel-wide screen gives a width of 540. A height of -2 is
		// WRAP_CONTENT.
		int singlepixel = getScreenWidth(activity)*1/2;
		setProperty(0,0,singlepixel,-2);
	}

	public static int getScreenWidth(Activity activity) {
		android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	public void initLayout() {
		
		confirmButton = new android.widget.TextView(activity);		
		// The button spans the dialog's width and is 40 dp tall, converted to pixels for this
		// activity.
		RelativeLayout.LayoutParams layout2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dipToPx(activity,40));
		layout2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		confirmButton.setLayoutParams(layout2);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setText(ComponentCode.sshellpay_confirm_char);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		rootLayout.addView(confirmButton);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new RelativeLayout(activity);		
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		initLayout();
		setContentView(rootLayout);		
		confirmButton.setOnClickListener(new ExitClickListener(this));
	}

	public void setProperty(int x,int y,int width,int height){
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = x;
		lp.y = y;
		lp.width = width;
		lp.height = height;
		// A dimAmount of 0 leaves the activity behind the dialog undimmed.
		lp.dimAmount=0.0f;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
	}
}
