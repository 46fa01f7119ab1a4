/*
 * Hosts every secondary page in one activity. The "page" argument chooses the title from a fixed
 * table, and "fromPrimaryLevel" chooses which of two back buttons is visible. Both back buttons
 * play sound 0 and perform a back press. While the page is alive, a TOKEN_ERROR listener triggers
 * a lite login; onDestory removes it.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.common.EventDispatcher.EventListener;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.component.LoginComponent;
import com.selmetix.chesshall.util.AppUtils;

public class SecondaryPageController extends ActivityController {
	/**
	 * The page index is the position in this table: 0 is settings, 5 login, 6 register, 17 more.
	 * title_feedback appears twice, at indexes 1 and 21. The table has 28 entries.
	 */
	private static final int[] sPageTitleIds = { R.string.title_settings, R.string.title_feedback,
			R.string.title_feedback_details, R.string.title_normal_qa, R.string.title_notification,
			R.string.title_login, R.string.title_register, R.string.title_find_password, R.string.title_about,
			R.string.title_special_games, R.string.title_user_profile, R.string.title_consumption_records,
			R.string.title_bind_phone, R.string.title_change_pwd, R.string.title_notification_details,
			R.string.title_shop, R.string.title_recharge, R.string.title_more, R.string.title_change_head,
			R.string.title_activity, R.string.title_uninstall_games, R.string.title_feedback, R.string.title_ranklist,
			R.string.title_ranklist_reward, R.string.title_forum, R.string.title_my_bag, R.string.title_change_phonebind
			, R.string.title_change_bind
	};

	private boolean mFromPrimaryLeve;
	private View btnBack1 = null;
	private View btnBack2 = null;

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);

		// Page defaults to 0, the settings title; any value outside 0 to 27 makes the title lookup
		// throw.
		int page = argments.getInt("page", 0);
		// A missing key reads as false, which selects the second-level back button.
		mFromPrimaryLeve = argments.getBoolean("fromPrimaryLevel");
		TextView title = (TextView) findViewById(R.id.title);

		// 设置title
		title.setText(sPageTitleIds[page]);

		// 添加返回按钮
		btnBack1 = findViewById(R.id.btn_back1);
		btnBack2 = findViewById(R.id.btn_back2);
		btnBack1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.soundPlay(0);
				getContext().onBackPressed();
			}

		});

		btnBack2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.soundPlay(0);
				getContext().onBackPressed();
			}

		});

		// Must run after both back views are assigned, because it sets visibility on each of them.
		setBackButtonLevel(mFromPrimaryLeve);

		switch (page) {
		// Only page 17, the "more" page, shows the light view; every other page hides it with
		// GONE.
		case 17:
			findViewById(R.id.light).setVisibility(View.VISIBLE);
			break;
		default:
			findViewById(R.id.light).setVisibility(View.GONE);
			break;
		}

		addTokenInvalidateListener();
	}

	private void addTokenInvalidateListener() {
		// The listener is registered under the event type string, and onDestory removes it by the
		// same string.
		EventDispatcher.addListener("TOKEN_ERROR", new EventListener() {

			@Override
			public void onEvent(String type, Object extra) {
				getComponent(LoginComponent.class).loginLite(getContext());
			}

		});
	}

	/**
	 * 是否从主界面进来的，跳转则为true
	 */
	public boolean isFromPrimaryLevel() {
		return mFromPrimaryLeve;
	}

	/**
	 * 
	 * @param isFromPrimaryLeve
	 *            是否为一级界面跳转进来的 设置返回按钮是一级的还是二级的
	 */
	public void setBackButtonLevel(boolean isFromPrimaryLeve) {
		// Exactly one back button is visible at a time; the hidden one stays INVISIBLE, so it
		// keeps its layout space.
		if (isFromPrimaryLeve) {
			btnBack1.setVisibility(View.VISIBLE);
			btnBack2.setVisibility(View.INVISIBLE);
		} else {
			btnBack2.setVisibility(View.VISIBLE);
			btnBack1.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the title table length, 28, so valid page indexes run from 0 to one less than this.
	 */
	public static int getAllPageCount() {
		return sPageTitleIds.length;
	}

	@Override
	public void onDestory() {
		super.onDestory();
		EventDispatcher.removeListener("TOKEN_ERROR");
	}
}
