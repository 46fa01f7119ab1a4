/*
 * Shows the signed-in player's profile page: nickname, diamond and coin counts, avatar, and a
 * pager of recently played games, all read from the user record in the local loader. onCreate
 * fills the views, starts a profile refresh and, unless the diamond-mission flag is set, the user
 * guides. It then wires every button and subscribes to head and user-info events, which onDestory
 * unsubscribes. Most buttons first close the inline nickname editor, then open a secondary page
 * guarded by isBtnClicked, which onResume clears. A changed nickname is validated locally and sent
 * to the server; on success it is saved, broadcast and reported as a completed mission.
 */
package com.selmetix.chesshall.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.controller.component.RefreshUserInfoComponent;
import com.selmetix.chesshall.controller.component.UserGuides;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.FragmentStatePagerAdapter;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;
import com.selmetix.chesshall.view.custom.ViewPager;

import java.io.File;
import java.util.ArrayList;

public class UserInfoPageController extends FragmentController {
	final String TAG = UserInfoPageController.class.getCanonicalName();
	/**
	 * True while the inline nickname editor is open; flipped by the edit button's click handler
	 * and cleared by hideNickNameEditState.
	 */
	private boolean isEditNickNameShow;
	
	/**
	 * Avatar view; it must be found before setUserInfos or either event listener sets its image.
	 */
	private ImageView mHeadIcon;
	
	/**
	 * Built-in avatars. For the DEFAULT avatar type the stored avatar string is parsed as an index
	 * into this array, so valid values are 0 to 8.
	 */
	private int[] mHeadResIds = {
			R.drawable.head1,
			R.drawable.head2,
			R.drawable.head3,
			R.drawable.head4,
			R.drawable.head5,
			R.drawable.head6,
			R.drawable.head7,
			R.drawable.head8,
			R.drawable.head9,
	};
	
	/**
	 * Set when a button starts navigation, so a second tap cannot open another page until onResume
	 * clears it.
	 */
	private boolean isBtnClicked = false;
	
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		isEditNickNameShow = false;
		
		mHeadIcon = (ImageView) findViewById(R.id.image_headIcon);
		
		setUserInfos();

		initRecentGames();
		
		Models.UserInfo userInfo = getLocalLoader().get(
				Models.USER_INFO, Models.UserInfo.class);
		TextView registeType = (TextView) findViewById(R.id.txt_userinfo_registe);
		// A visitor who is logged in gets one label on the register button; any other user gets
		// the other.
		if (userInfo.isVistor && userInfo.isLogined()){
			registeType.setText("升级账号");
		}else {
			registeType.setText("注册账号");
		}
		
		getComponent(RefreshUserInfoComponent.class).refreshUserInfo();
		
		// The guide runs only when the page was not opened for the diamond mission; in that case
		// onCreate opens the nickname editor below instead. Guide touches 1 and 2 lead to the same
		// pages as the bag and register buttons and also set isBtnClicked.
		if (!argments.getBoolean("IS_DIAMOND_MISSION")){
			final UserGuides instance = getComponent(UserGuides.class);
			instance.startUserGuides(new UserGuides.UserGuideTouchListener() {
				@Override
				public void onTouchIn(int guideIndex) {
					instance.removeView();
					switch (guideIndex) {
					case 1:
						isBtnClicked = true;
						Statistics.onEvent(getContext(), "MyBag");
						enterSecondaryPage(25);
						break;
						
					case 2:
						isBtnClicked = true;
						Statistics.onEvent(getContext(), "Registe_UserInfo");
						enterSecondaryPage(6);
						break;
						
					default:
						break;
					}
				}
			});
		}
		
		initAllBtnFuncs();
		initEventListener();
		// The editor opens once its button has its listener.
		if (argments.getBoolean("IS_DIAMOND_MISSION")){
			View nickNameEdit = findViewById(R.id.img_editNickName);
			nickNameEdit.performClick();
		}
	}
	
	private void setUserHeadIcon(final Models.UserInfo userInfo){
		// Picks the avatar source from avatarType. For DEFAULT, a parse error or an index outside
		// 0..8 is swallowed and the current image stays. CUSTOM holds a local file path, which is
		// downloaded again if the file is gone; REMOTE is always downloaded. Other types leave the
		// icon as it is.
		switch (userInfo.avatarType) {
		case Models.AvataType.DEFAULT:
			try {
				int avatarId = Integer.parseInt(userInfo.avatar);
				mHeadIcon.setImageResource(mHeadResIds[avatarId]);
			} catch (Exception e) {
			}
			break;
			
		case Models.AvataType.CUSTOM:
			File file = new File(userInfo.avatar);
			if (file.exists()){
				mHeadIcon.setImageURI(Uri.fromFile(file));
			}else {
				downloadHeadIcon(userInfo);
			}
			break;
			
		case Models.AvataType.REMOTE:
			downloadHeadIcon(userInfo);
			break;
			
		default:
			break;
		}
	}
	
	
	private void initEventListener(){
		EventDispatcher.addListener("HEAD_CHANGED", new EventDispatcher.EventListener() {
			@Override
			public void onEvent(String event, Object extra) {
				// Rereads the saved user record rather than using the event's extra argument.
				final Models.UserInfo userInfo = getLocalLoader().get(
						Models.USER_INFO, Models.UserInfo.class);
				switch (userInfo.avatarType) {
				case Models.AvataType.DEFAULT:
					mHeadIcon.setImageResource(mHeadResIds[Integer.parseInt(userInfo.avatar)]);
					break;
					
				case Models.AvataType.CUSTOM:
					// ImageView ignores setImageURI with a URI equal to the current one, so
					// clearing it first forces a rewritten file at the same path to be reloaded.
					mHeadIcon.setImageURI(null);
					mHeadIcon.setImageURI(Uri.fromFile(new File(userInfo.avatar)));
					break;

				default:
					break;
				}
			}
		});
		// Refreshes nickname, diamonds, coins and avatar after another part of the app saves the
		// user record.
		EventDispatcher.addListener("USERINFO_CHANGED", new EventDispatcher.EventListener() {
			@Override
			public void onEvent(String event, Object extra) {
				setUserInfos();
			}
		});
	}
	
	private void downloadHeadIcon(final Models.UserInfo userInfo){
		// Queues the avatar URL for download into the "imgs" storage directory. On success the
		// record is switched to CUSTOM with the local absolute path and saved, so later calls to
		// setUserHeadIcon load the file instead of downloading again. A failure leaves the record
		// and the icon unchanged.
		RequestQueue.getInstance().add(new ImageDownloadExecutor(userInfo.avatar, 
				LocalStorage.getAvaliableDir("imgs", 0L, false),
				new ImageDownloadExecutor.ImageDownloadCallback() {
				
				@Override
				public void onGetContentLength(long length) {
					
				}
				
				@Override
				public void onFailed(int errorCode) {
					
				}
				
				@Override
				public void onDownloaded(File destFile) {
					userInfo.avatarType = Models.AvataType.CUSTOM;
					userInfo.avatar = destFile.getAbsolutePath();
					getLocalLoader().save(Models.USER_INFO, userInfo);
					mHeadIcon.setImageURI(Uri.fromFile(destFile));
				}
			}));
	}
	
	private void initRecentGames() {
		final ViewPager viewPager = (ViewPager) findViewById(R.id.list_rec_play);
		final GamePageAdapter adapter = new GamePageAdapter(getFragmentManager());
		// Pages are built on demand from this list by GamePageAdapter.getItem.
		adapter.setGames(GameManager.getInstance().getRecentPlayedGames());
		viewPager.setAdapter(adapter);
		
		final View indicator = findViewById(R.id.indicator);
		final View indicator1 = findViewById(R.id.indicator1);
		final View indicator2 = findViewById(R.id.indicator2);
		final View arrowLeft = findViewById(R.id.arrow_left);
		final View arrowRight = findViewById(R.id.arrow_right);
		
		// With zero or one page, neither the arrows nor the indicator show. Otherwise the pager
		// starts on page 0, so only the right arrow shows and the first dot is selected.
		if (adapter.getCount() < 2) {
			indicator.setVisibility(View.INVISIBLE);
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		}else {
			indicator.setVisibility(View.VISIBLE);
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			indicator1.setSelected(true);
			indicator2.setSelected(false);
			
			arrowLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentItem = viewPager.getCurrentItem();
					if (currentItem > 0){
						viewPager.setCurrentItem(currentItem - 1, true);
					}
				}
			});
			arrowRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentItem = viewPager.getCurrentItem();
					if (currentItem < adapter.getCount()){
						viewPager.setCurrentItem(currentItem + 1, true);
					}
				}
			});
		}
		
		// getCount caps the pager at two pages, so any position other than 0 is the last page, and
		// the arrows and dots are swapped to match.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					arrowLeft.setVisibility(View.INVISIBLE);
					arrowRight.setVisibility(View.VISIBLE);
					indicator1.setSelected(true);
					indicator2.setSelected(false);
				}else {
					arrowLeft.setVisibility(View.VISIBLE);
					arrowRight.setVisibility(View.INVISIBLE);
					indicator1.setSelected(false);
					indicator2.setSelected(true);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	public void setUserInfos(){
		// Reads the user record from the local loader each time, so the page shows whatever was
		// last saved; called from onCreate and on USERINFO_CHANGED.
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		TextView nickNameShown = (TextView) findViewById(R.id.txt_nickName);
		nickNameShown.setText(userInfo.nickName);
		
		TextView diamondUser = (TextView) findViewById(R.id.txt_diamond);
		diamondUser.setText(String.valueOf(userInfo.score));
		
		TextView coinUser = (TextView) findViewById(R.id.txt_coins);
		coinUser.setText(String.valueOf(userInfo.coins));
		
		setUserHeadIcon(userInfo);
	}
	
	public void initAllBtnFuncs(){
		// Each call only attaches a click listener. This must run before the diamond-mission
		// performClick in onCreate, or that click would find no listener.
		nickNameEditBtnFunc();
		nickNameEditCancelBtnFunc();
		changeHeadPicBtnFunc();
		rechargeBtnFunc();
		myBagBtnFunc();
		diamondRechargeBtnFunc();
		bindPhoneButtonTouched();
		changePswBtnFunc();
		consumptionRecordsBtnFunc();
		registeBtnFunc();
		diamondShopBtnFunc();
	}
	
	private void myBagBtnFunc(){
		View myBagBtn = findViewById(R.id.myBag);
		myBagBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the other navigation buttons: close the nickname editor, then
				// record the statistic and open the page only if no button has already started
				// navigation.
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "PersonalInfo_MyBag");
					enterSecondaryPage(25);
				}
			}
		});
		
	}
	
	private void nickNameEditBtnFunc(){
		final View nickNameEdit = findViewById(R.id.img_editNickName);
		nickNameEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap opens the editor: commit icon, edit box with keyboard, plain label
				// hidden. The second tap closes it and sends the new name only if the box is not
				// empty; the label keeps the old name until the server answers.
				if (!isEditNickNameShow) {
					((ImageView)v).setImageResource(R.drawable.edit_commit);
					findViewById(R.id.nickEdit).setVisibility(View.VISIBLE);
					EditText nickNameEdit = (EditText) findViewById(R.id.edit_nickName);
					AppUtils.showInputMethod(nickNameEdit);
					findViewById(R.id.txt_nickName).setVisibility(View.INVISIBLE);
					Statistics.onEvent(getContext(), "EditNickName");
				}else {
					findViewById(R.id.nickEdit).setVisibility(View.INVISIBLE);
					findViewById(R.id.txt_nickName).setVisibility(View.VISIBLE);
					((ImageView)v).setImageResource(R.drawable.diamond_nickname);
					
					EditText nickNameChanged = (EditText) findViewById(R.id.edit_nickName);
					AppUtils.hideInputMethod(nickNameChanged);
					if (!nickNameChanged.getText().toString().isEmpty()){
						sendChangeNickNameProtocal();
					}
				}
				isEditNickNameShow = !isEditNickNameShow ? true : false;
			}
		});
	}
	
	private void nickNameEditCancelBtnFunc(){
		View nickNameEditCancel = findViewById(R.id.img_edit_cancel);
		nickNameEditCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes the editor and clears the typed text without sending anything.
				hideNickNameEditState();
			}
		});
	}
	
	private void changeHeadPicBtnFunc(){
		View changeHeadPicBtn = findViewById(R.id.change_head_icon);
		changeHeadPicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "ChangeHeadPic");
					enterSecondaryPage(18);
				}
			}
		});
	}
	
	private void rechargeBtnFunc(){
		View rechargeBtn = findViewById(R.id.btn_coin_charge);
		rechargeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Charge_UserInfo");
					enterSecondaryPage(16);
				}
			}
		});
	}
	
	private void diamondRechargeBtnFunc(){
		View rechargeBtn = findViewById(R.id.btn_diamond_charge);
		rechargeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "DiamondCharge_UserInfo");
					// Both recharge buttons open the same page; only the statistic name differs.
					enterSecondaryPage(16);
				}
			}
		});
	}
	
	private void changePswBtnFunc(){
		View changePsw = findViewById(R.id.btn_changePsw_userInfo);
		changePsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
				Statistics.onEvent(getContext(), "ChangePassword");
				Models.UserInfo userInfo = getLocalLoader().get(
						Models.USER_INFO, Models.UserInfo.class);
				// Visitors get a toast instead. isBtnClicked is set only when the page actually
				// opens, so the toast can show again on each tap.
				if(!userInfo.isVistor){
					enterSecondaryPage(13);
					isBtnClicked = true;
				}else {
					ToastView.show(R.string.msg_vistor_changePsw);
				}
			}}
		});
	}
	
	private void consumptionRecordsBtnFunc(){
		View consumptionRecords = findViewById(R.id.btn_consumption_userInfo);
		consumptionRecords.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "ConsumptionRecordsPage");
					enterSecondaryPage(11);
				}
			}
		});
	}
	
	private void registeBtnFunc(){
		View registe = findViewById(R.id.btn_registe_userInfo);
		registe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Registe_UserInfo");
					enterSecondaryPage(6);
				}
			}
		});
	}
	
	private void diamondShopBtnFunc(){
		View shop = findViewById(R.id.shop);
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Shop");
					enterSecondaryPage(15);
				}
			}
		});
	}
	
	private void sendChangeNickNameProtocal(){
		// Does nothing unless checkLogin passes. A name rejected by checkNickName only shows a
		// toast, and the editor stays closed.
		if(AppUtils.checkLogin(this ,true)){
			final Models.UserInfo userInfo = getLocalLoader().get(
					Models.USER_INFO, Models.UserInfo.class);
			final EditText nickNameChanged = (EditText) findViewById(R.id.edit_nickName);
			if (!checkNickName(nickNameChanged.getText().toString())){
				ToastView.show(R.string.msg_wf_nickName);
			}else {
				// The loading view is dismissed in both callbacks.
				LoadingView.show(getFragmentManager());
				Protocols.ModifyNicknameReq req = new Protocols.ModifyNicknameReq();
				req.nickname = nickNameChanged.getText().toString();
				req.userId = userInfo.id;
				req.token = userInfo.token;
				// On success, the label, the saved record and listeners of NICK_NAME_CHANGED all
				// get the name read from the edit box at that moment, and mission 10 is then
				// reported complete. On error only the loading view goes away.
				getNetworkLoader().get(req, Protocols.ResponseProtocol.class, 
						new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
						
						@Override
						public void onLoadCompleted(Protocols.ResponseProtocol ack) {
							TextView nickNameShown = (TextView) findViewById(R.id.txt_nickName);
							nickNameShown.setVisibility(View.VISIBLE);
							nickNameShown.setText(nickNameChanged.getText().toString());
							userInfo.nickName = nickNameChanged.getText().toString();
							getLocalLoader().save(Models.USER_INFO, userInfo);
							EventDispatcher.dispatch("NICK_NAME_CHANGED", null);
							LoadingView.dismiss(getFragmentManager());
							Statistics.onEvent(getContext(), "EditNickNameSuccess");
							getComponent(DiamondsMission.class).sendMissionCompleteToServer(
									getContext(), 10, true, null);
						}
						
						@Override
						public void onError(Protocols.ResponseProtocol ack) {
							LoadingView.dismiss(getFragmentManager());
						}
					});
			}
		}
	}
	
	@Override
	public void onDestory() {
		super.onDestory();
		EventDispatcher.removeListener("HEAD_CHANGED");
		EventDispatcher.removeListener("USERINFO_CHANGED");
	}
	
	// Accepts CJK ideographs, digits and characters in the range 'A'..'z'
	private boolean checkNickName(String nickName){
		// Returns false at the first character that is not CJK, not a digit and not in 'A'..'z',
		// logging that character; otherwise returns true. For example, "ab_1" passes because '_'
		// lies between 'Z' and 'a', while "a b" fails at the space. An empty string passes.
		boolean isPureNumber = true;
		char[] chars = nickName.toCharArray();
		for (char c : chars) {
			if (isChinese(c)){
			}else if (Character.isDigit(c)) {
			}else {
				if((c >= 'A') && (c <= 'z')){
				}else {
					Log.e("汉字方法判断出错字符", "checkNickName::" + c);
					isPureNumber = false;
					break;
				}
			}
			isPureNumber = true;
		}
		return isPureNumber;
	}
	
	private static boolean isChinese(char c) {
		// A char is one UTF-16 unit, so ideographs outside the Basic Multilingual Plane arrive as
		// surrogate halves and match none of these three blocks.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);  
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
		||ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
		||ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {  
		return true;  
		}
		return false;  
	}
	
	private void hideNickNameEditState(){
		// Does nothing when the editor is closed. Otherwise it discards the typed text, hides the
		// keyboard, and restores the label and the edit icon.
		if (isEditNickNameShow){
			EditText nickNameChanged = (EditText) findViewById(R.id.edit_nickName);
			nickNameChanged.setText("");
			AppUtils.hideInputMethod(nickNameChanged);
			findViewById(R.id.nickEdit).setVisibility(View.INVISIBLE);
			findViewById(R.id.txt_nickName).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_editNickName)).setImageResource(R.drawable.diamond_nickname);	
			isEditNickNameShow = false;
		}
	}
	
	private void bindPhoneButtonTouched(){
		View btnBindPhone = findViewById(R.id.btn_bindPhone_userInfo);
		btnBindPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNickNameEditState();
				if (!isBtnClicked){
					Statistics.onEvent(getContext(), "BindPhone");
					Models.UserInfo userInfo = getLocalLoader().get(
							Models.USER_INFO, Models.UserInfo.class);
					// Visitors get a toast. A user with a saved mobile number sees a dialog; a
					// user without one goes to the binding page, the only path here that sets
					// isBtnClicked.
					if(!userInfo.isVistor){
					if(!(userInfo.mobile == 0)){
						final DialogView dialogView = DialogView.make(20);
						dialogView.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
							@Override
							public void onViewCreated(View view) {
								Models.UserInfo userInfo = getLocalLoader().get(
										Models.USER_INFO, Models.UserInfo.class);
								// mobile is numeric, so it is formatted as text and its last four
								// digits are inserted into the message; 13800001234 gives "1234".
								String phoneNum = userInfo.mobile + "";
								String holeString = getContext().getResources().getString(
										R.string.msg_change_phone_prompt,phoneNum.substring(phoneNum.length() - 4, phoneNum.length()));
								SpannableStringBuilder spanToChange = new SpannableStringBuilder(holeString);
								// Colors characters 9 to 12 of the formatted message.
								spanToChange.setSpan(new ForegroundColorSpan(0xff00f6ff), 9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								TextView numTxt = (TextView) view.findViewById(R.id.bindPhone_message);
								numTxt.setText(spanToChange);
								
								View btnExit = view.findViewById(R.id.img_exit);
								AppUtils.setClickZoomEffect(btnExit);
								btnExit.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogView.dismiss();
									}
								});
								
								View btnSure = view.findViewById(R.id.btn_ok);
								AppUtils.setClickZoomEffect(btnSure);
								btnSure.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogView.dismiss();
									}
								});
								
								View changeBinding = view.findViewById(R.id.btn_unbundling);
								// The unbinding button is looked up with a null check; when it is
								// present, it closes the dialog and opens a secondary page.
								if (changeBinding != null) {
									AppUtils.setClickZoomEffect(changeBinding);
									changeBinding.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Statistics.onEvent(getContext(), "BtnUnbundling");
											dialogView.dismiss();
											enterSecondaryPage(26);
										}
									});
								}
							}
						});
						dialogView.show(getFragmentManager());
					}else {
					isBtnClicked = true;
					enterSecondaryPage(12);
				}}else {
					ToastView.show(R.string.msg_vistor_bindphone);
				}}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the navigation buttons each time the page returns to the front.
		isBtnClicked = false;
	}
	
	/**
	 * Splits the recent games into pages of four. Each page is a RecentPlayGameController fragment
	 * that receives the page's game ids and its page index.
	 */
	private static class GamePageAdapter extends FragmentStatePagerAdapter {
		private ArrayList<GameInfo> mGames;

		public GamePageAdapter(FragmentManager fm) {
			super(fm);
		}

		void setGames(ArrayList<GameInfo> games) {
			mGames = games;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			
			// Example with 6 games at position 1: start is 4, end is min(8, 6) - 1 = 5, so ids
			// holds the ids of games 4 and 5.
			int start = position*4;
			ArrayList<GameInfo> games = mGames;
			int end = Math.min(start + 4, games.size()) - 1;
			
			int ids[] = new int[end - start + 1];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = games.get(start + i).getId();
			}
			args.putIntArray("ids", ids);
			args.putInt("page", position);
			return SimpleControlledFragment.newInstance(R.layout.item_games, RecentPlayGameController.class, args);
		}

		// Four games per page, at most two pages
		@Override
		public int getCount() {
			// Example: 5 games give 5/4 + 1 = 2 pages; 10 games are capped at 8, which also gives
			// 2; exactly 4 give 1.
			int size = mGames.size();
			if (size > 8) {
				size = 8;
			}
			return mGames == null ? 0 : size / 4 + (size % 4 == 0 ? 0 : 1);
		}
	}
}
