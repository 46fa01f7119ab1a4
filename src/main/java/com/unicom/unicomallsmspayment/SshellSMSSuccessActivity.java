package com.unicom.unicomallsmspayment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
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

public class SshellSMSSuccessActivity extends Activity {
	/**
	 * Root of the view tree. onCreate creates it before initLayout adds every child to it.
	 */
	private RelativeLayout rootLayout;
	/**
	 * Created by initLayout. onCreate attaches its click listener, so the field is null until
	 * initLayout has run.
	 */
	private Button confirmButton;
	/**
	 * A TextView styled as the title bar's back button; it is also created by initLayout and wired
	 * in onCreate.
	 */
	private TextView exitButton;

	public void initLayout() {
		TextView copyrightView = new TextView(this);
		RelativeLayout.LayoutParams copyright_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		copyright_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		copyright_params.setMargins(0, 10, 0, 5);
		copyrightView.setLayoutParams(copyright_params);
		// SIMType 0, 1 and 2 each pick a carrier name. Any other value leaves this text empty, and
		// also leaves unset the header background, logo image, button background and welcome text
		// below.
		if (SshellSMSMainActivity.SIMType == 0) {
			copyrightView.setText("版权所有  中国联通");
		} else if (SshellSMSMainActivity.SIMType == 1) {
			copyrightView.setText("版权所有  中国移动");
		} else if (SshellSMSMainActivity.SIMType == 2) {
			copyrightView.setText("版权所有  中国电信");
		}
		// Text sizes use SP units, so they follow the system font scale.
		copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		copyrightView.setTextColor(Color.parseColor("#666666"));
		copyrightView.setGravity(Gravity.CENTER);
		copyrightView.setId(Ids.SHELLPAY_PAY_SUCCESS_COPYRIGHT_TEXTVIEW_ID);
		rootLayout.addView(copyrightView);
		// The header is 55 dp tall, pinned to the top, and centres the logo.
		LinearLayout header_layout = new LinearLayout(this);
		RelativeLayout.LayoutParams header_params;
		header_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(this, 55));
		header_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		header_layout.setLayoutParams(header_params);
		if (SshellSMSMainActivity.SIMType == 0) {
			header_layout.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_header", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 1) {
			header_layout.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinamobile_title_bg", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			header_layout.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_egame_titlebar_bg", "drawable"));
		}
		header_layout.setGravity(Gravity.CENTER);
		header_layout.setId(Ids.SHELLPAY_PAY_SUCCESS_HEADER_LINEAR_ID);
		LinearLayout.LayoutParams logo_params;
		// These 200 by 40 dp params only remain for a SIMType outside 0–2. Each branch replaces
		// them, giving widths of 200, 119 or 93 dp at 40 dp high.
		ImageView logo = new ImageView(this);
		logo_params = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 200),
				DensityUtil.dipToPx(this, 40));
		logo.setLayoutParams(logo_params);
		if (SshellSMSMainActivity.SIMType == 0) {
			logo_params = new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 200),
					DensityUtil.dipToPx(this, 40));
			logo.setLayoutParams(logo_params);
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinaunicom_logo", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 1) {
			logo_params = new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 119),
					DensityUtil.dipToPx(this, 40));
			logo.setLayoutParams(logo_params);
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_chinamobile_logo", "drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			logo_params = new LinearLayout.LayoutParams(
					DensityUtil.dipToPx(this, 93),
					DensityUtil.dipToPx(this, 40));
			logo.setLayoutParams(logo_params);
			logo.setBackgroundResource(ResourceTool.GetResourceId(this,
					"sshellpay_egame_ct_logo", "drawable"));
		}
		header_layout.addView(logo);

		rootLayout.addView(header_layout);
		// The title bar is 40 dp high and sits below the header through the header's id.
		RelativeLayout title_layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(this, 40));
		title_params.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_SUCCESS_HEADER_LINEAR_ID);
		title_layout.setLayoutParams(title_params);
		title_layout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_title", "drawable"));
		title_layout.setId(Ids.SHELLPAY_PAY_SUCCESS_TITLE_RELATIVE_ID);

		RelativeLayout.LayoutParams back_params;
		// The exit control is a TextView, left-aligned and vertically centred with a 10 dp left
		// margin.
		exitButton = new TextView(this);
		back_params = new RelativeLayout.LayoutParams(
				DensityUtil.dipToPx(this, 55), DensityUtil.dipToPx(this, 30));
		back_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back_params.addRule(RelativeLayout.CENTER_VERTICAL);
		back_params.setMargins(DensityUtil.dipToPx(this, 10), 0, 0, 0);
		exitButton.setLayoutParams(back_params);
		exitButton.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_backbutton_selector", "drawable"));
		exitButton.setPadding(DensityUtil.dipToPx(this, 5), 0, 0, 0);
		exitButton.setGravity(Gravity.CENTER);
		exitButton.setText("退出");
		exitButton.setTextColor(Color.WHITE);
		exitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		title_layout.addView(exitButton);

		// Fills the whole title bar with centred gravity, so the icon and label stay centred
		// whatever sits at the left edge.
		LinearLayout title_content_layout = new LinearLayout(this);
		title_content_layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		title_content_layout.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams icon_params;
		// A 30 by 30 dp icon, with the label placed 5 dp to its right.
		ImageView icon = new ImageView(this);
		icon_params = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 30),
				DensityUtil.dipToPx(this, 30));
		icon.setLayoutParams(icon_params);
		icon.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_icon", "drawable"));
		title_content_layout.addView(icon);
		TextView textView1 = new TextView(this);
		LinearLayout.LayoutParams icon_text_params;
		icon_text_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		icon_text_params.setMargins(DensityUtil.dipToPx(this, 5), 0, 0, 0);
		textView1.setLayoutParams(icon_text_params);
		textView1.setText("手机话费支付");
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		textView1.setTextColor(Color.parseColor("#666666"));
		title_content_layout.addView(textView1);
		title_layout.addView(title_content_layout);

		rootLayout.addView(title_layout);

		// A 6 dp shadow strip under the title bar; its id anchors the top of the scroll view.
		ImageView title_shadow = new ImageView(this);
		RelativeLayout.LayoutParams title_shadow_params;
		title_shadow_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(this, 6));
		title_shadow_params.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_SUCCESS_TITLE_RELATIVE_ID);
		title_shadow.setLayoutParams(title_shadow_params);
		title_shadow.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shadow", "drawable"));
		title_shadow.setId(Ids.SHELLPAY_PAY_SUCCESS_SHADOW_IMAGEVIEW_ID);
		rootLayout.addView(title_shadow);

		ScrollView scrollView = new ScrollView(this);
		RelativeLayout.LayoutParams scrollView_params;
		scrollView_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollView_params.addRule(RelativeLayout.ABOVE, Ids.SHELLPAY_PAY_SUCCESS_COPYRIGHT_TEXTVIEW_ID);
		scrollView_params.addRule(RelativeLayout.BELOW, Ids.SHELLPAY_PAY_SUCCESS_SHADOW_IMAGEVIEW_ID);
		scrollView.setLayoutParams(scrollView_params);

		LinearLayout scroll_all_layout = new LinearLayout(this);
		FrameLayout.LayoutParams scroll_all_params;
		// FrameLayout.LayoutParams is used because ScrollView is a FrameLayout and this layout is
		// its only child.
		scroll_all_params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		scroll_all_layout.setLayoutParams(scroll_all_params);
		// A vertical column aligned top and centre, with 10 dp padding on three sides and 5 dp at
		// the bottom.
		scroll_all_layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		scroll_all_layout.setOrientation(LinearLayout.VERTICAL);
		scroll_all_layout.setPadding(DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 10), DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 5));

		// A card with the sshellpay_shape background that stacks the icon row, a divider and the
		// amount line.
		LinearLayout success_title_layout = new LinearLayout(this);
		LinearLayout.LayoutParams success_title_params;
		success_title_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		success_title_layout.setLayoutParams(success_title_params);
		success_title_layout.setBackgroundResource(ResourceTool.GetResourceId(
				this, "sshellpay_shape", "drawable"));
		success_title_layout.setGravity(Gravity.CENTER);
		success_title_layout.setOrientation(LinearLayout.VERTICAL);
		success_title_layout.setPadding(0, 0, 0, DensityUtil.dipToPx(this, 10));

		// An inner row that puts a 40 by 50 dp success icon to the left of the message, 10 dp
		// apart.
		LinearLayout success_title2_layout = new LinearLayout(this);
		LinearLayout.LayoutParams success_title2_params;
		success_title2_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		success_title2_layout.setLayoutParams(success_title2_params);
		success_title2_layout.setGravity(Gravity.CENTER);
		success_title2_layout.setPadding(DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 10), DensityUtil.dipToPx(this, 10),
				DensityUtil.dipToPx(this, 10));

		LinearLayout.LayoutParams success_icon_params;
		ImageView success_icon = new ImageView(this);
		success_icon_params = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 40),
				DensityUtil.dipToPx(this, 50));
		success_icon.setLayoutParams(success_icon_params);
		success_icon.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_success", "drawable"));
		success_title2_layout.addView(success_icon);

		TextView successMsgView = new TextView(this);
		LinearLayout.LayoutParams success_msg_params;
		success_msg_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		success_msg_params.setMargins(DensityUtil.dipToPx(this, 10), 0, 0, 0);
		successMsgView.setLayoutParams(success_msg_params);
		// The text asks the user to judge success from the billing SMS that the system sends.
		successMsgView.setText("支付操作完成，" + "请通过系统发送的计费短信"
				+ "判断支付" + "是否成功");
		successMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		successMsgView.setTextColor(Color.parseColor("#57964a"));
		success_title2_layout.addView(successMsgView);
		success_title_layout.addView(success_title2_layout);

		LinearLayout.LayoutParams success_line_params;
		// Divider, 300 dp wide and 2 dp high.
		ImageView line = new ImageView(this);
		success_line_params = new LinearLayout.LayoutParams(
				DensityUtil.dipToPx(this, 300),
				DensityUtil.dipToPx(this, 2));
		line.setLayoutParams(success_line_params);
		line.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_line", "drawable"));
		success_title_layout.addView(line);

		// The costMoney extra is required, because its length sets the span end below. For
		// costMoney "2", the span runs from index 11 to 12 and colours only the 2 orange.
		String costCode = this.getIntent().getStringExtra("costMoney");

		String tipMsg = "已从您的手机账户中扣除" + costCode + "元话费！";
		SpannableString successInfo = new SpannableString(tipMsg);
		// highlight the amount, which starts right after the 11-character prefix
		successInfo.setSpan(new ForegroundColorSpan(Color.parseColor("#ff6600")), 11, 11 + costCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView successInfoView = new TextView(this);
		successInfoView.setLayoutParams(new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		successInfoView.setText(successInfo);
		successInfoView.setTextColor(Color.parseColor("#666666"));
		successInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		successInfoView.setGravity(Gravity.CENTER);
		success_title_layout.addView(successInfoView);

		scroll_all_layout.addView(success_title_layout);

		// A full-width, 60 dp confirm button 10 dp below the card, with 25 sp text and a
		// background chosen per SIMType.
		confirmButton = new Button(this);
		LinearLayout.LayoutParams confirm_params;
		confirm_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dipToPx(this, 60));
		confirm_params.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		confirmButton.setLayoutParams(confirm_params);
		
		if (SshellSMSMainActivity.SIMType == 0) {
			confirmButton.setBackgroundResource(ResourceTool.GetResourceId(
					this, "sshellpay_chinaunicom_paymentbutton_selector",
					"drawable"));
		} else if (SshellSMSMainActivity.SIMType ==1) {
			confirmButton.setBackgroundResource(ResourceTool.GetResourceId(
					this, "sshellpay_chinamobile_paymentbutton_selector",
					"drawable"));
		} else if (SshellSMSMainActivity.SIMType == 2) {
			confirmButton.setBackgroundResource(ResourceTool.GetResourceId(
					this, "sshellpay_chinatele_paymentbutton_selector",
					"drawable"));
		}
	
		confirmButton.setText("确认");
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		confirmButton.setTextColor(Color.WHITE);
		scroll_all_layout.addView(confirmButton);

		// A welcome note under the button, on the same card background, saying an SMS notice
		// follows a successful payment; its text is chosen per SIMType.
		TextView textWelcomeView = new TextView(this);
		LinearLayout.LayoutParams text_welcome_params;
		text_welcome_params = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		text_welcome_params.setMargins(0, DensityUtil.dipToPx(this, 10), 0, 0);
		textWelcomeView.setLayoutParams(text_welcome_params);
		textWelcomeView.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_shape", "drawable"));
		
		if (SshellSMSMainActivity.SIMType == 0) {
			textWelcomeView.setText("欢迎使用中国联通手机话费支付功能，支付成功后系统会向您发送提示短信。");
		} else if (SshellSMSMainActivity.SIMType == 1) {
			textWelcomeView.setText("欢迎使用中国移动手机话费支付功能，支付成功后系统会向您发送提示短信。");
		} else if (SshellSMSMainActivity.SIMType == 2) {
			textWelcomeView.setText("欢迎使用中国电信手机话费支付功能，支付成功后系统会向您发送提示短信。");
		}
		
		textWelcomeView.setTextColor(Color.parseColor("#666666"));
		textWelcomeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		scroll_all_layout.addView(textWelcomeView);

		// The column is the scroll view's single child, and the scroll view is added to the root
		// last.
		scrollView.addView(scroll_all_layout);
		rootLayout.addView(scrollView);
	}

	/**
	 * Order matters here. requestWindowFeature must come before setContentView, and initLayout
	 * must run before the listeners are attached because it creates both buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The root fills the window and carries the sshellpay_background_xml drawable.
		rootLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setBackgroundResource(ResourceTool.GetResourceId(this,
				"sshellpay_background_xml","drawable"));
		
		initLayout();
		setContentView(rootLayout);

		confirmButton.setOnClickListener(new SuccessActivityDoneClickListener(this));
		exitButton.setOnClickListener(new SuccessActivityCloseClickListener(this));
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;  
            default:
                    return super.onKeyDown(keyCode, event);
	    }  
    }  
}
