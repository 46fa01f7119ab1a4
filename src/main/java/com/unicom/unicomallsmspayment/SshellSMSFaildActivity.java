package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unicom.unicomallsmspayment.utiltools.DensityUtil;
import com.unicom.unicomallsmspayment.utiltools.Ids;
import com.unicom.unicomallsmspayment.utiltools.ResourceTool;

/**
 * 支付失败Activity
 */
public class SshellSMSFaildActivity extends Activity{
	/**
	 * Root container for every view on the screen. It must be created before initLayout runs,
	 * because initLayout adds each section to it directly.
	 */
	private RelativeLayout rl_Root;
	
	/**
	 * Exit control in the title bar. It is assigned inside initLayout and stays null until then,
	 * so its click listener can only be set after initLayout.
	 */
	private TextView savBack;
	/**
	 * Retry button under the result panel. Like savBack, it is created in initLayout and only gets
	 * its listener in onCreate afterwards.
	 */
	private Button btnRecharge;
	
	
	/**
	 * Adds the sections to rl_Root and links them with RelativeLayout rules that point at view ids
	 * from Ids. The header sits at the top, the title goes below the header, the shadow below the
	 * title, and the scroll view fills the space between the shadow and the footer. Each id used
	 * in an ABOVE or BELOW rule must be set on a view inside rl_Root, or that rule has nothing to
	 * anchor to.
	 */
	public void initLayout(){
		/**
		 * 版权信息
		 */
		TextView tv_LowInfo = new TextView(this);
		RelativeLayout.LayoutParams rlp_LowInfo = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp_LowInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// setMargins takes raw pixels, so this 10 top and 5 bottom are not scaled by density,
		// unlike the dipToPx sizes used elsewhere.
		rlp_LowInfo.setMargins(0, 10, 0, 5);
		tv_LowInfo.setLayoutParams(rlp_LowInfo);
		// Only SIMType 0, 1 and 2 are handled. Any other value leaves the footer with no text,
		// though it still takes its place in the layout.
		if (SshellSMSMainActivity.SIMType == 0) {
			tv_LowInfo.setText("版权所有  中国联通");
		} else if (SshellSMSMainActivity.SIMType == 1) {
			tv_LowInfo.setText("版权所有  中国移动");
		} else if (SshellSMSMainActivity.SIMType == 2) {
			tv_LowInfo.setText("版权所有  中国电信");
		}
		tv_LowInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv_LowInfo.setTextColor(Color.parseColor("#666666"));
		tv_LowInfo.setGravity(Gravity.CENTER);
		// This id is the lower anchor for the scroll view's ABOVE rule.
		tv_LowInfo.setId(Ids.SHELLPAY_PAY_FAILD_COPYRIGHT_TEXTVIEW_ID);
		rl_Root.addView(tv_LowInfo);
		
		/**
		 * logo
		 */
		LinearLayout ll_TitleLogoBackGroud = new LinearLayout(this);
		RelativeLayout.LayoutParams rlp_TitleLogoBackGroud = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				DensityUtil.dipToPx(this, 55));
		// Fixed 55dp strip at the top. Its id becomes the anchor for the title bar's BELOW rule.
		rlp_TitleLogoBackGroud.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ll_TitleLogoBackGroud.setLayoutParams(rlp_TitleLogoBackGroud);
		// Same three-way SIMType choice as the footer. An unknown value leaves the header strip
		// with no background.
		if (SshellSMSMainActivity.SIMType == 0) {
			ll_TitleLogoBackGroud.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_header", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 1) {
			ll_TitleLogoBackGroud.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinamobile_title_bg", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			ll_TitleLogoBackGroud.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_egame_titlebar_bg", "drawable"));
		}
		ll_TitleLogoBackGroud.setGravity(Gravity.CENTER);
		ll_TitleLogoBackGroud.setId(Ids.SHELLPAY_PAY_FAILD_HEADER_LINEAR_ID);
		
		ImageView iv_TitleLogo = new ImageView(this);
		// These default params (200x40dp) are replaced in each known SIMType branch. They only
		// stay in place when SIMType matches none of them, and then the logo also gets no
		// drawable.
		iv_TitleLogo.setLayoutParams(new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 200), 
				DensityUtil.dipToPx(this, 40)));
		if (SshellSMSMainActivity.SIMType == 0) {
			iv_TitleLogo.setLayoutParams(new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 200), 
					DensityUtil.dipToPx(this, 40)));
			iv_TitleLogo.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinaunicom_logo", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 1) {
			// The logo width changes with the branding (200, 119 or 93dp) while the height stays
			// at 40dp, so each drawable keeps its own proportions.
			iv_TitleLogo.setLayoutParams(new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 119), 
					DensityUtil.dipToPx(this, 40)));
			iv_TitleLogo.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinamobile_logo", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			iv_TitleLogo.setLayoutParams(new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 93),
					DensityUtil.dipToPx(this, 40)));
			iv_TitleLogo.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_egame_ct_logo", "drawable"));
		}
		ll_TitleLogoBackGroud.addView(iv_TitleLogo);
		rl_Root.addView(ll_TitleLogoBackGroud);
		
		/**
		 * 标题
		 */
		RelativeLayout rl_Title = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp_Title = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				DensityUtil.dipToPx(this, 40));
		rlp_Title.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_FAILD_HEADER_LINEAR_ID);
		rl_Title.setLayoutParams(rlp_Title);
		rl_Title.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_title", "drawable"));
		// The shadow strip below uses this id in its BELOW rule.
		rl_Title.setId(Ids.SHELLPAY_PAY_FAILD_TITLE_RELATIVE_ID);
		savBack = new TextView(this);
		RelativeLayout.LayoutParams rlp_savBack = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(this, 55), 
				DensityUtil.dipToPx(this, 30));
		// The exit control is pinned left and centred vertically, so it overlaps the left edge of
		// the full-size centred icon-and-title row added after it.
		rlp_savBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp_savBack.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp_savBack.setMargins(DensityUtil.dipToPx(this, 10), 
				0, 
				0, 
				0);
		savBack.setLayoutParams(rlp_savBack);
		savBack.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_backbutton_selector", "drawable"));
		savBack.setPadding(DensityUtil.dipToPx(this, 5), 0, 0, 0);
		savBack.setGravity(Gravity.CENTER);
		savBack.setText("退出");
		savBack.setTextColor(Color.WHITE);
		savBack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		rl_Title.addView(savBack);
		LinearLayout ll_Title = new LinearLayout(this);
		// MATCH_PARENT in both directions lets the centred LinearLayout place the icon and title
		// in the middle of the whole 40dp bar, whatever the exit control's width.
		ll_Title.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT));
		ll_Title.setGravity(Gravity.CENTER);
		ImageView iv_Title = new ImageView(this);
		iv_Title.setLayoutParams(new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 30), 
				DensityUtil.dipToPx(this, 30)));
		iv_Title.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_icon", "drawable"));
		ll_Title.addView(iv_Title);
		TextView tv_Title = new TextView(this);
		LinearLayout.LayoutParams llp_tv_Title = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp_tv_Title.setMargins(DensityUtil.dipToPx(this, 5), 
				0, 
				0, 
				0);
		tv_Title.setLayoutParams(llp_tv_Title);
		tv_Title.setText("手机话费支付");
		tv_Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tv_Title.setTextColor(Color.parseColor("#666666"));
		ll_Title.addView(tv_Title);
		rl_Title.addView(ll_Title);
		rl_Root.addView(rl_Title);
		
		
		/**
		 * 阴影
		 */
		ImageView iv_shape = new ImageView(this);
		RelativeLayout.LayoutParams rlp_iv_shape = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				DensityUtil.dipToPx(this, 6));
		// A thin 6dp strip under the title bar. Its id is the upper anchor of the scroll view.
		rlp_iv_shape.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_FAILD_TITLE_RELATIVE_ID);
		iv_shape.setLayoutParams(rlp_iv_shape);
		iv_shape.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_shadow", "drawable"));
		iv_shape.setId(Ids.SHELLPAY_PAY_FAILD_SHADOW_IMAGEVIEW_ID);
		rl_Root.addView(iv_shape);
		
		/**
		 * 主要内容
		 */
		ScrollView sv_Main = new ScrollView(this);
		// With both ABOVE and BELOW rules set, the MATCH_PARENT height is limited to the gap
		// between the shadow and the footer. Content taller than that gap scrolls instead of
		// covering the footer.
		RelativeLayout.LayoutParams rlp_sv_Main = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		rlp_sv_Main.addRule(RelativeLayout.ABOVE, Ids.SHELLPAY_PAY_FAILD_COPYRIGHT_TEXTVIEW_ID);
		rlp_sv_Main.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_FAILD_SHADOW_IMAGEVIEW_ID);
		sv_Main.setLayoutParams(rlp_sv_Main);
		LinearLayout ll_MainBackGroud = new LinearLayout(this);
		// ScrollView is a FrameLayout, so its one child takes FrameLayout params. WRAP_CONTENT
		// height is what lets the child grow past the viewport and scroll.
		ll_MainBackGroud.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT));
		ll_MainBackGroud.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		ll_MainBackGroud.setOrientation(LinearLayout.VERTICAL);
		// 10dp of padding on the left, top and right, and 5dp at the bottom, around both the white
		// panel and the button.
		ll_MainBackGroud.setPadding(//left,top,right,bottom
				DensityUtil.dipToPx(this, 10), 
				DensityUtil.dipToPx(this, 10), 
				DensityUtil.dipToPx(this, 10), 
				DensityUtil.dipToPx(this, 5));
		
		LinearLayout ll_Main = new LinearLayout(this);
		LinearLayout.LayoutParams llp_Main = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_Main.setLayoutParams(llp_Main);
		ll_Main.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_shape", "drawable"));
		ll_Main.setGravity(Gravity.CENTER);
		ll_Main.setOrientation(LinearLayout.VERTICAL);
		ll_Main.setPadding(0, 0, 0, DensityUtil.dipToPx(this, 10));
		
		// A horizontal row holding the error icon and the large "支付失败" label side by side, with
		// 10dp of padding above and below.
		LinearLayout ll_ResultInfo = new LinearLayout(this);
		LinearLayout.LayoutParams llp_ResultInfo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_ResultInfo.setLayoutParams(llp_ResultInfo);
		ll_ResultInfo.setGravity(Gravity.CENTER);
		ll_ResultInfo.setPadding(0, 
				DensityUtil.dipToPx(this, 10), 
				0, 
				DensityUtil.dipToPx(this, 10));
		
		ImageView iv_ResultInfoIcon = new ImageView(this);
		LinearLayout.LayoutParams llp_iv_ResultInfoIcon = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 60), 
				DensityUtil.dipToPx(this, 40));
		iv_ResultInfoIcon.setLayoutParams(llp_iv_ResultInfoIcon);
		iv_ResultInfoIcon.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_error", "drawable"));
		ll_ResultInfo.addView(iv_ResultInfoIcon);
		
		TextView tv_ResultInfoText = new TextView(this);
		LinearLayout.LayoutParams llp_tv_ResultInfoText = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv_ResultInfoText.setLayoutParams(llp_tv_ResultInfoText);
		tv_ResultInfoText.setText("支付失败");
		tv_ResultInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		tv_ResultInfoText.setTextColor(Color.parseColor("#57964a"));
		ll_ResultInfo.addView(tv_ResultInfoText);
		
		ll_Main.addView(ll_ResultInfo);
		
		// A fixed 300dp-wide, 2dp divider between the result row and the hint text. It does not
		// stretch with screen width.
		ImageView iv_ResultInfoLine = new ImageView(this);
		LinearLayout.LayoutParams llp_iv_ResultInfoLine = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 300), 
				DensityUtil.dipToPx(this, 2));
		iv_ResultInfoLine.setLayoutParams(llp_iv_ResultInfoLine);
		iv_ResultInfoLine.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_line", "drawable"));
		ll_Main.addView(iv_ResultInfoLine);
		
		TextView tv_ResultInfoTipInfo = new TextView(this);
		LinearLayout.LayoutParams llp_tv_ResultInfoTipInfo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv_ResultInfoTipInfo.setLayoutParams(llp_tv_ResultInfoTipInfo);
		tv_ResultInfoTipInfo.setText("支付失败，请重新购买！");
		tv_ResultInfoTipInfo.setTextColor(Color.parseColor("#666666"));
		tv_ResultInfoTipInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv_ResultInfoTipInfo.setGravity(Gravity.CENTER);
		ll_Main.addView(tv_ResultInfoTipInfo);
		
		ll_MainBackGroud.addView(ll_Main);
				
		// Added to ll_MainBackGroud after ll_Main, so it appears below the panel with a 10dp gap.
		// Its background follows the same SIMType choice as the header, and an unknown value
		// leaves the default button background.
		btnRecharge = new Button(this);
		LinearLayout.LayoutParams llp_btnRecharge = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				DensityUtil.dipToPx(this, 60));
		llp_btnRecharge.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		btnRecharge.setLayoutParams(llp_btnRecharge);
		if (SshellSMSMainActivity.SIMType == 0) {
			btnRecharge.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinaunicom_paymentbutton_selector", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 1) {
			btnRecharge.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinamobile_paymentbutton_selector", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			btnRecharge.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_chinatele_paymentbutton_selector", "drawable"));
		}
		btnRecharge.setText("重新购买");
		btnRecharge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		btnRecharge.setTextColor(Color.WHITE);
		ll_MainBackGroud.addView(btnRecharge);
		
		sv_Main.addView(ll_MainBackGroud);
		rl_Root.addView(sv_Main);
	}
	
	/**
	 * Sets the window up, builds the view tree, shows it and then wires the click listeners, in
	 * that order.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after the
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		rl_Root = new RelativeLayout(this);
		rl_Root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		rl_Root.setBackgroundResource(ResourceTool.GetResourceId(this, "sshellpay_background_xml", "drawable"));
		// Builds the views before setContentView, so the whole tree is attached at once. It also
		// assigns savBack and btnRecharge, which the listener lines below need.
		initLayout();
		setContentView(rl_Root);
		@SuppressWarnings("unused")
		Bundle resultData = getIntent().getExtras();
		// Each listener gets this activity as its constructor argument.
		savBack.setOnClickListener(new FailedActivityBackClickListener(this));
		btnRecharge.setOnClickListener(new FailedActivityRetryClickListener(this));
	};
	
	/**
	 * Handles only the back key and passes every other key to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent backResultData = new Intent();
	        backResultData.putExtra("result", 2);
	        // Sets result code 3000 with "result" = 2 before finishing, so the calling activity
	        // receives this result in place of the default cancel. Returning true consumes the key
	        // event, so the framework's own back handling does not run.
	        setResult(3000, backResultData);
	        this.finish();
	        return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
