/*
 * Drives the game hall's main screen. On the first resume it wires the buttons and event
 * listeners, fills a gallery of recommended games and a paged grid of recent and special games,
 * and starts a login run whose numbered progress steps set off background requests, a location
 * lookup and pager refreshes. A fixed queue of startup dialogs (a hall update check, a scratch
 * guide, a login prompt and a RecInstall dialog) is worked through one entry at a time by
 * autoToastDialogView. The isDialogShowing flag keeps dialogs from overlapping, and each dialog's
 * close path calls back into the queue. Badge dots follow local settings and dispatcher events,
 * and the listeners added to the global EventDispatcher and the location client are removed in
 * onDestory.
 */
package com.selmetix.chesshall.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.selmetix.chesshall.ChessHallApplication;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.BigGift;
import com.selmetix.chesshall.controller.component.CheckUpdateComponent;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.controller.component.LoginComponent;
import com.selmetix.chesshall.controller.component.RecInstall;
import com.selmetix.chesshall.controller.component.RecommendGamesComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.anim.CheckInIcon;
import com.selmetix.chesshall.view.anim.DiamondsAnimation;
import com.selmetix.chesshall.view.anim.GiftIcon;
import com.selmetix.chesshall.view.anim.MarqueeTextView;
import com.selmetix.chesshall.view.anim.OneShotAnimationView;
import com.selmetix.chesshall.view.anim.ScratchGuide;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.FragmentStatePagerAdapter;
import com.selmetix.chesshall.view.custom.GameGallery;
import com.selmetix.chesshall.view.custom.ToastView;
import com.selmetix.chesshall.view.custom.ViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * Overrides the ActivityController lifecycle hooks (onCreate, onResume, onPause, onBackPressed,
 * onDestory) and relies on its helpers getLocalLoader, getNetworkLoader, getComponent and
 * enterSecondaryPage for storage, requests and navigation.
 */
public class MainActivityController extends ActivityController {
	// game gallery

	private ViewPager mGamePager;
	/**
	 * Stays null until initGamePager runs on the first resume, which is why getSpecialGamesCount
	 * checks it before use.
	 */
	private GamePageAdapter mGamePagerAdapter;
	
	private CheckInIcon mBtnCheckIn;
	/**
	 * mIndicator is the container, shown only when there are two or more pages; mIndicator1 to
	 * mIndicator3 mark the selected page, and the third one also stands for any position of 2 or
	 * more.
	 */
	private View mIndicator, mIndicator1, mIndicator2, mIndicator3;
	private View mArrowLeft, mArrowRight;
	/**
	 * Badge dots: mPointMore follows notices and feedback, mPointMerged follows diamond tasks and
	 * activity updates, and mPointForum follows forum messages; while notifications are off, each
	 * is hidden or left as it is.
	 */
	private View mPointMore,mPointMerged,mPointForum;
	
	
	private final String TAG = MainActivityController.class.getSimpleName();
	
	/**
	 * Opened through an external ACTION_VIEW activity by the html5 button that handleHtml5 sets
	 * up.
	 */
	private static final String HTML5_URL = "http://www.h5games.example";
	
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		// These views are looked up once here, because the badge code and the login step handler
		// change them later without looking them up again.
		mPointMore=findViewById(R.id.point_more);
		mPointMerged=findViewById(R.id.point_diamond);
		mPointForum=findViewById(R.id.point_forum);
		mBtnCheckIn = (CheckInIcon)findViewById(R.id.btn_sign);
		// The static queue is rebuilt on each onCreate, so every new controller starts with all
		// four entries unshown.
		initDialogShowList();
	}
	//dialogView
	private static ArrayList<DialogShowInfo> mDialogList;
	
	/**
	 * Set at the end of doSomeThingInBackground; it keeps onResume's one-time setup and the
	 * gallery and pager creation from running twice.
	 */
	private boolean hasDone = false;
	/**
	 * True while a dialog from this screen, or one reported through a component's
	 * DialogViewListener, is open; each dialog entry point checks it, so only one dialog is up at
	 * a time.
	 */
	private boolean isDialogShowing=false;
	/**
	 * Set when a queue pass finds nothing to handle; this class only ever sets it to true, and
	 * after that autoToastDialogView returns at once.
	 */
	private boolean isDialogShowOver=false;
	/**
	 * The switch sets the queue order by index: ids 1, 13, 14, 12. autoToastDialogView maps each
	 * id to its handler.
	 */
	private void initDialogShowList(){
		mDialogList=new ArrayList<DialogShowInfo>();
		for(int i=0;i<4;i++){
			DialogShowInfo item =null ;
			switch(i){
			case 0:
				item=new DialogShowInfo(1);
				break;
			case 1:
				item=new DialogShowInfo(13);
				break;
			case 2:
				item=new DialogShowInfo(14);
				break;
			case 3:
				item=new DialogShowInfo(12);
				break;
			}
			if(item!=null)mDialogList.add(item);
		}
	}

	/**
	 * One queue entry: dialogId selects the handler in autoToastDialogView, and hasShow marks the
	 * entry as done so later passes skip it.
	 */
	public class DialogShowInfo{
		public int dialogId = -1;
		public boolean hasShow=false;
		public DialogShowInfo(int dialogIndex) {
			dialogId=dialogIndex;
		}
	}
	
	/**
	 * Passed to components that open their own dialogs, so that they can report show and dismiss
	 * and keep isDialogShowing in step with this screen.
	 */
	public interface DialogViewListener{
		void onDialogViewDismiss();
		void onDialogViewShow();
	}
	
	/**
	 * Walks the queue in order, hands the first unshown entry to its handler and then stops. The
	 * handler, or the close callback of the dialog it opens, marks the entry shown and calls this
	 * method again, so the queue moves on by one dialog per call. Only id 1 can be passed over:
	 * with no network it stays unshown and the loop tries the next entry, which lets a later call
	 * retry it. Example: offline and nothing shown yet, id 1 is skipped and id 13's handler runs.
	 */
	private void autoToastDialogView() 
	{
		// The early return stops a second dialog from opening while one is up, and stops any work
		// once the queue is over.
		if(isDialogShowing || isDialogShowOver) return;
		boolean hasShowDialog = false;
		for(int i=0;i<mDialogList.size();i++){
			DialogShowInfo item = mDialogList.get(i);
			if(!item.hasShow){
				boolean isDone = true;
				switch(item.dialogId){
				case 1: 	//主界面版本升级
					// A connect type of 0 is taken as offline; elsewhere in this class a value
					// above 0 means connected.
					if(AppUtils.getNetWorkConnectType() == 0){
						isDone = false;
					}
					else{
						// The entry is marked shown only later, when the update component reports
						// no update or its dialog is dismissed.
						checkUpdate(i);
					}
					break;
				case 13:   //自动弹出刮刮乐指引动画
					showScratchGuide(i);
					break;
				case 14: //推荐登录
					showRecLoginDialogView(i);
					break;
				case 12://推荐安装
					DialogViewListener listener = new DialogViewListener() {
						public void onDialogViewShow() {
							isDialogShowing=true;
						}
						public void onDialogViewDismiss() {
							isDialogShowing=false;
						}
					};
					// This entry is marked shown as soon as it is handed over. Its listener only
					// toggles isDialogShowing on dismiss and does not call the queue again.
					getComponent(RecInstall.class).recInstallDialogView(getFragmentManager(),listener);
					item.hasShow=true;
					break;
				}
				// Any handled entry ends the pass: its handler has either opened a dialog or
				// already moved the queue on by calling back in.
				if(isDone){
					hasShowDialog=true;
					break;
				}
			}
		}
		if(!hasShowDialog){
			// Reached when every entry is shown, or when the only unshown one is id 1 while
			// offline. Example: offline with ids 13, 14 and 12 done.
			isDialogShowOver=true;
		}
	}
	
	/**
	 * Prompts at most once per 24 hours, and only for a logged-in visitor whose user name starts
	 * with the prefix checked, who has at least one stored user name, and who is online. Each
	 * early exit marks the entry shown and calls the queue again, so the next entry gets its turn.
	 */
	private void showRecLoginDialogView(final int index){
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		//非快速登录账号
		if(!userInfo.userName.startsWith("QF")){
			mDialogList.get(index).hasShow=true;
		    autoToastDialogView();
		    return;
		}
		Models.UserNameHistory userNameList = getLocalLoader().get(Models.USER_NAME_HISTORY, Models.UserNameHistory.class);
		//没有登录账号 或没有可恢复账号
		if(!userInfo.isLogined() || !userInfo.isVistor || userNameList.userList.size()<=0 || AppUtils.getNetWorkConnectType()<=0){//没有登录账户 或已有账号
			mDialogList.get(index).hasShow=true;
			isDialogShowing=false;
			autoToastDialogView();
			return;
		}
		final Models.Timer timer = getLocalLoader().get(Models.TIMERS, Models.Timer.class);
		//今天已经提示过了
		if(System.currentTimeMillis()-timer.recLoginTime < 24*3600*1000){
			mDialogList.get(index).hasShow=true;
			isDialogShowing=false;
			autoToastDialogView();
			return;
		}
		// Set before the dialog is shown, so that any other entry point that checks the flag backs
		// off at once.
		isDialogShowing = true;
		final DialogView recommendLogin = DialogView.make(14);
		recommendLogin.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
			@Override
			public void onViewCreated(View view) {
				// The timestamp is saved when the view is created, so the 24-hour window starts
				// when the dialog appears, whichever button is then pressed.
				timer.recLoginTime = System.currentTimeMillis();
				getLocalLoader().save(Models.TIMERS, timer);
				View yes = view.findViewById(R.id.btn_sure);
				AppUtils.setClickZoomEffect(yes);
				yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The confirm path opens a secondary page and does not call the queue; the
						// queue goes on at a later call such as onResume.
						recommendLogin.dismiss();
						enterSecondaryPage(5);
						mDialogList.get(index).hasShow=true;
						isDialogShowing=false;
					}
				});
				View cancel = view.findViewById(R.id.btn_cancel);
				AppUtils.setClickZoomEffect(cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recommendLogin.dismiss();
						mDialogList.get(index).hasShow=true;
						isDialogShowing=false;
						autoToastDialogView();
					}
				});
				View exit = view.findViewById(R.id.img_exit);
				AppUtils.setClickZoomEffect(exit);
				exit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						recommendLogin.dismiss();
						mDialogList.get(index).hasShow=true;
						isDialogShowing=false;
						autoToastDialogView();
					}
				});
			}
		});
		// Cancelling through DialogView counts the same as the cancel and exit buttons: the entry
		// is marked shown and the queue moves on.
		recommendLogin.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				recommendLogin.dismiss();
				mDialogList.get(index).hasShow=true;
				isDialogShowing=false;
				autoToastDialogView();
			}
		});
		recommendLogin.show(getFragmentManager());
	}
	/**
	 * Sends the stored version stamp. On success the server's stamp is written into the object,
	 * but it is saved only together with a non-empty id list, after removeCompleteGameIds has
	 * pruned that list. On error nothing is saved and the failure is only logged.
	 */
	private void getRecDownloadGameIds(){
		//获取游戏id文件
		final Models.RecDownloadGamesInfo recDownloadGamesInfo = getLocalLoader().get(Models.REC_DOWNLOAD_GAMES, Models.RecDownloadGamesInfo.class);
		Protocols.GetRecommendDownloadGamesReq req = new Protocols.GetRecommendDownloadGamesReq();
		req.userId = AppUtils.getUserId();
		req.recDownloadVS = recDownloadGamesInfo.recDownloadVS;
		getNetworkLoader().get(req, Protocols.GetRecommendDownloadGamesAck.class,
			new INetworkLoader.LoaderCallback<Protocols.GetRecommendDownloadGamesAck>() {
				public void onLoadCompleted(final Protocols.GetRecommendDownloadGamesAck ack) {
					if(recDownloadGamesInfo.recDownloadVS != ack.serverVS){
						recDownloadGamesInfo.recDownloadVS = ack.serverVS;
					}
					if(ack.gameIds != null && ack.gameIds.size() > 0){
						recDownloadGamesInfo.diamonds = ack.diamonds;
						recDownloadGamesInfo.gameIds = ack.gameIds;
						recDownloadGamesInfo.removeCompleteGameIds();
						getLocalLoader().save(Models.REC_DOWNLOAD_GAMES, recDownloadGamesInfo);
					}
				}
				
				public void onError(Protocols.GetRecommendDownloadGamesAck ack) {
					Log.e(TAG, "#GetRecommendDownloadGamesAck:ERROR");
				}
			});
	}
	
	/**
	 * Kept so that a later initForLBS can unregister the previous listener before adding a new
	 * one, and so that onDestory can unregister it.
	 */
	private BDLocationListener mLocationListener;
	
	//初始化LBS
	private void initForLBS(){
		// The stored region is reused for 86,400,000 ms (24 hours). Example: a region stored 30
		// hours ago fails the check, so a new lookup runs.
		Models.LBSGameInfo gameInfo = getLocalLoader().get(Models.LBS_GAMEINFO, Models.LBSGameInfo.class);
		if(gameInfo.region != null && !gameInfo.region.isEmpty() && System.currentTimeMillis()-gameInfo.regionTime <= 86400000){
			return;
		}
		final LocationClient lc = ChessHallApplication.getInstance().getLocationClient();
		final Models.LBSGameInfo lbsGameInfo = gameInfo;
		// A last known location is used at once; without one, a listener is registered and the
		// client is started to wait for a fix.
		BDLocation loc = lc.getLastKnownLocation();
		if(loc != null){
			if(lbsGameInfo.region != null && lbsGameInfo.region.equalsIgnoreCase(loc.getProvince())){
				return;
			}
			String province = loc.getProvince();
			if(province != null){
				// Only the first two characters of the province are kept. Example: a
				// four-character province name is stored as its first two characters, while a
				// two-character name is stored unchanged.
				if(province.length()>2) lbsGameInfo.region = province.substring(0,2);
				else lbsGameInfo.region = province;
				getLocalLoader().save(Models.LBS_GAMEINFO, lbsGameInfo);
				// The pager is rebuilt because the stored region is saved before GameManager
				// builds its recent and special list again.
				refreshGamePager();
			}
		}else{
			if(mLocationListener != null) lc.unRegisterLocationListener(mLocationListener);
			mLocationListener = new BDLocationListener() {
				public void onReceiveLocation(BDLocation loc) {
					if(loc != null){
						// Stops the client after the first non-null fix, so that no more updates
						// arrive after the region has been saved.
						lc.stop();
						String province = loc.getProvince();
						if(province != null){
							if(province.length()>2) lbsGameInfo.region = province.substring(0,2);
							else lbsGameInfo.region = province;
							getLocalLoader().save(Models.LBS_GAMEINFO, lbsGameInfo);
							refreshGamePager();
						}
					}
				}
			};
			lc.registerLocationListener(mLocationListener);
			lc.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the tab guard, so that the tab buttons work again after coming back from a
		// secondary page.
		istabBtnClicked = false;
		Models.SettingsInfo settings = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		// The queue is started from here only after the scratch guide has been done; until then,
		// login step 6 starts it.
		if(!settings.isVirginForScratch){
			autoToastDialogView();
		}
		// Badge dots are worked out again from stored state on every resume.
		checkMissonTaskForGameId();
		// One-time setup on the first resume; doSomeThingInBackground sets hasDone at its end.
		if(!hasDone){
			Statistics.onEvent(getContext(), "Enter_Chesshall");
			setUserNickName();
			initEventDispatcher();
			initAllBtnClicks();
			doSomeThingInBackground();
			AppUtils.initSound(getContext());
		}
	}

	/**
	 * Starts a LoginComponent run and reacts to the steps it reports. Step 2 updates the nickname,
	 * step 3 sets the check-in shake and starts background requests, step 5 refreshes the game
	 * lists, step 6 runs the dialog queue and step 7 looks up the location.
	 */
	private void loginList(){
		getComponent(LoginComponent.class).execute(new LoginComponent.OnLoginProgressListener() {
			public void onStep(int step, boolean firstLoadSuccess, boolean hasUpdateInfo) {
				switch(step){
				case 2:
					setUserNickName();
					if(firstLoadSuccess)
					Statistics.onEvent(getContext(), "Enter_Chesshall_LoginSuccess");
					break;
				case 3:
					Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
					// The check-in icon shakes only when the user is online, has not signed today
					// and holds a non-empty token; otherwise the shake is stopped.
					if(AppUtils.getNetWorkConnectType() == 0 || userInfo.isSignToday || userInfo.token == null || userInfo.token.isEmpty()){
						mBtnCheckIn.endSharking();
					}
					else{
						mBtnCheckIn.startSharking();
					}
					internetRequestInBackground();
					break;
				case 5:
					// The lists are rebuilt only when the first load succeeded and reported new
					// information; otherwise the lists from startup stay in place.
					if(firstLoadSuccess && hasUpdateInfo){
						refreshGameGallery();
						refreshGamePager();;
					}
					break;
				case 7:
					initForLBS();
					break;
				case 6:
					autoToastDialogView();
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Set by the tab buttons before they open a page, which blocks repeat taps until onResume
	 * clears it.
	 */
	private boolean istabBtnClicked = false;

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Also run by the RELOADING event. After the first run, hasDone skips creating the gallery and
	 * pager again, but the login run, the html5 button setup and the pending-page check run each
	 * time.
	 */
	private void doSomeThingInBackground() {
		if(!hasDone){
			initGameGallery();
			initGamePager();
		}
		loginList();
		handleHtml5();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		// A stored "page" value other than "-1" is a page waiting to be opened. It is reset to
		// "-1" before navigating, so it opens only once. Example: "19" is cleared and then
		// enterSecondaryPage(19) runs.
		String entry_pId = settings.getString("page", "-1");
		if (Integer.parseInt(entry_pId) != -1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("page", "-1");
			editor.commit();
			enterSecondaryPage(Integer.parseInt(entry_pId));
		}
		hasDone = true;
	}
	
	/**
	 * Moves the queue entry at index on only through onNoUpdate and the dismiss of the component's
	 * dialog; the onSuccess and onCancel callbacks do nothing here.
	 */
	private void checkUpdate(final int index){
		CheckUpdateComponent checkUpdateComponent = getComponent(CheckUpdateComponent.class);
		checkUpdateComponent.checkHallUpdate(true, 
			new CheckUpdateComponent.OnUpdateHallCancelledListener() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onCancel() {
				}
				@Override
				public void onNoUpdate() {
					mDialogList.get(index).hasShow=true;
					isDialogShowing=false;
					autoToastDialogView();
				}
			});
		checkUpdateComponent.setDialogViewListener(new DialogViewListener() {
			public void onDialogViewShow() {
				isDialogShowing=true;
			}
			public void onDialogViewDismiss() {
				mDialogList.get(index).hasShow=true;
				isDialogShowing=false;
				autoToastDialogView();
			}
		});
	}
	
	private void checkMissonTaskForGameId(){
		final Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		final Models.GetDiamonds dinmonds = getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
		// Iterates from the end, so that remove(i) only shifts entries already visited. Example:
		// with three ids, removing index 2 leaves indexes 1 and 0 where they were.
		for(int i = dinmonds.gameIdSaved.size()-1;i>=0;i--){
			final Integer item = dinmonds.gameIdSaved.get(i);
			final Protocols.DiamondTaskItemInfo data = dinmonds.getMissionInfoByActionType(item);
			if(data != null){
				getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(), item, true, new DiamondsMission.OnSendMissionCompleteCallback() {
					public void onCallback() {
						// Runs when the server call completes, so the diamond dot can change again
						// after the synchronous badge pass below has already set it.
						if(settingsInfo.isNotificationOn && dinmonds.isNotReceivedMission()){
							mPointMerged.setVisibility(View.VISIBLE);
						}
						else{
							mPointMerged.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
			else{//无效的GameId
				// i is an int, so List.remove(int) removes by position, not by the Integer value.
				dinmonds.gameIdSaved.remove(i);
			}
		}
		// With notifications off, both dots are hidden. Otherwise More shows for updated notices
		// or feedback answers, and the diamond dot shows for an unreceived mission or a task
		// update, but only when online.
		if(!settingsInfo.isNotificationOn){
			mPointMore.setVisibility(View.INVISIBLE);
			mPointMerged.setVisibility(View.INVISIBLE);
		}
		else{
			if(settingsInfo.isNoticeUpdated || settingsInfo.isFeedbackAnswerUpdated){
				mPointMore.setVisibility(View.VISIBLE);
			}
			else{
				mPointMore.setVisibility(View.INVISIBLE);
			}
			if((dinmonds.isNotReceivedMission() || settingsInfo.isDiamondTaskUpdate) && AppUtils.getNetWorkConnectType()>0){
				mPointMerged.setVisibility(View.VISIBLE);
			}
			else{
				mPointMerged.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Wires each button on the main screen. Pages that need an account go through
	 * AppUtils.checkLogin first, and the tab buttons use istabBtnClicked to ignore repeat taps.
	 */
	private void initAllBtnClicks() {
		// 我的详情界面
		findViewById(R.id.layout_mine).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike btn_mine, this area does not check or set istabBtnClicked.
				Statistics.onEvent(getContext(), "PersonalInfomation");
				if (AppUtils.checkLogin(MainActivityController.this, true)) {
					enterSecondaryPage(10);
				}
			}
		});
		// 我的按钮
		findViewById(R.id.btn_mine).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(istabBtnClicked) return;
				AppUtils.soundPlay(0);
				Statistics.onEvent(getContext(), "PersonalInfomation");
				if (AppUtils.checkLogin(MainActivityController.this, true)) {
					// Set only when a page opens: after the login dialog the button must work again.
					istabBtnClicked = true;
					enterSecondaryPage(10);
				}
			}
		});
		// 签到界面
		mBtnCheckIn.setClickEffectEnable(true);
		mBtnCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.onEvent(getContext(), "Sign");
				if(AppUtils.checkLogin(MainActivityController.this,true)){
					showCheckInDialogView();
				}
			}
		});
		// 商城
		findViewById(R.id.btn_shop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(istabBtnClicked) return;
				istabBtnClicked = true;
				AppUtils.soundPlay(0);
				Statistics.onEvent(getContext(), "Main_Shop");
				enterSecondaryPage(15);
			}
		});
		// 论坛
		findViewById(R.id.btn_forum2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(istabBtnClicked) return;
				istabBtnClicked = true;
				AppUtils.soundPlay(0);
				Statistics.onEvent(getContext(), "Main_Forum");
				enterSecondaryPage(24);
			}
		});
		// 更多
		findViewById(R.id.btn_more2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(istabBtnClicked) return;
				istabBtnClicked = true;
				AppUtils.soundPlay(0);
				Statistics.onEvent(getContext(), "Main_More");
				enterSecondaryPage(17);
			}
		});
		// 大礼包
		GiftIcon btnRechargeBag = (GiftIcon)findViewById(R.id.btn_recharge_bag);
		btnRechargeBag.setClickEffectEnable(true);
		btnRechargeBag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Ignored while another dialog is open; the gift dialog's dismiss clears the flag
				// and calls the queue again.
				if(isDialogShowing) return;
				if(AppUtils.checkLogin(MainActivityController.this,true)){
					Statistics.onEvent(getContext(), "Main_Charge_Bag");
					final DialogViewListener listener = new DialogViewListener() {
						public void onDialogViewShow() {
							isDialogShowing=true;
						}
						public void onDialogViewDismiss() {
							isDialogShowing=false;
							autoToastDialogView();
						}
					};
					getComponent(BigGift.class).init(listener);
				}

			}
		});
		//钻石任务
		View diamondTasks = findViewById(R.id.btn_diamondTask);
		AppUtils.setClickZoomEffect(diamondTasks);
		diamondTasks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(AppUtils.checkLogin(MainActivityController.this, true)){
					Statistics.onEvent(getContext(), "DiamondTasks");
					// The task-update flag is cleared and saved only when online; offline, the
					// page still opens but the flag stays set.
					if(AppUtils.getNetWorkConnectType() > 0){
						Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
						if(settingsInfo.isDiamondTaskUpdate){
							settingsInfo.isDiamondTaskUpdate=false;
							getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
						}
					}
					enterSecondaryPage(19);
				}
			}
		});

		//小游戏
		littleGamesTouchEvent();
		//所有游戏
		goToAllGamesPage();
		//跳到排行榜界面
		goToRankListPage();
	}

	/**
	 * Leaves the label alone when the stored nickname is null or empty, or already matches, so an
	 * empty stored value never blanks a shown name.
	 */
	private void setUserNickName() {
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		TextView txtNickname = (TextView)findViewById(R.id.nick_name);
		if(txtNickname != null) {
			String nickName = txtNickname.getText().toString();
			if(userInfo.nickName == null || userInfo.nickName.isEmpty() || nickName.equals(userInfo.nickName))
				return;
			txtNickname.setText(userInfo.nickName);
		}
	}
	
	private EventDispatcher.EventListener mNickNameChangedListener ;
	
	private void initEventDispatcher() {
		// These listeners are added by event type. onDestory removes NICK_NAME_CHANGED by instance
		// and the other types by name.
		EventDispatcher.addListener("REFRESG_GAMEINFO", new EventDispatcher.EventListener(){
			@Override
			public void onEvent(String type, Object obj) {
				refreshGameGallery();
				refreshGamePager(false);
			}
		});
		EventDispatcher.addListener("RECENT_PLAYED_CHANGED", new EventDispatcher.EventListener() {
			@Override
			public void onEvent(String type, Object obj) {
				// The payload is a Boolean that decides whether to jump back to the first page; a
				// null payload goes through refreshGamePager(), which does jump back.
				if (obj != null) {
					boolean backToFirtPage = (Boolean) obj;
					refreshGamePager(backToFirtPage);
				} else
					refreshGamePager();
			}
		});
		mNickNameChangedListener = new EventDispatcher.EventListener() {
			@Override
			public void onEvent(String type, Object obj) {
				Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
				TextView nickName = (TextView)findViewById(R.id.nick_name);
				nickName.setText(userInfo.nickName);
			}
		};
		EventDispatcher.addListener("NICK_NAME_CHANGED", mNickNameChangedListener);
		
		EventDispatcher.addListener("PEOPLE_ONLINE", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				// Copies the stored online counts into GameManager, saving a game only when its
				// count changed; ids that GameManager cannot find are skipped.
				Models.RecGamesPeopleOnLineInfo gamesOnLineInfo = getLocalLoader().get(Models.REC_GAMES_PEO_ONLINE, Models.RecGamesPeopleOnLineInfo.class);
				GameManager gm = GameManager.getInstance();
				GameInfo game;
				for(Models.OnlineInfo item : gamesOnLineInfo.peopleOnlineInfos){
					game = gm.findGameById(item.gameId);
					if (game != null && game.getPeopleOnlineNum() != item.onlineCount){
						game.setPeopleOnlineNum(item.onlineCount);
						gm.saveGame(game);
					}
				}
			}
		});
		EventDispatcher.addListener("DIAMOND_TASK_UPDATE",new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				mPointMerged.setVisibility(View.VISIBLE);
			}
		});
		EventDispatcher.addListener("TOKEN_ERROR", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				getComponent(LoginComponent.class).loginLite(getContext());
			}
		});
		// 论坛消息的小红点
		EventDispatcher.addListener("FORUM_GET_MESSAGE", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				// The extra is cast to Boolean, so this event needs a non-null Boolean payload.
				boolean isGetMessage = (Boolean)extra;
				Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
				if(!settingsInfo.isNotificationOn){
					return;
				}
				if(isGetMessage){
					mPointForum.setVisibility(View.VISIBLE);
				}
				else{
					mPointForum.setVisibility(View.INVISIBLE);
				}
			}
		});
		// 活动 升级 的小红点
		EventDispatcher.addListener("ACTIVITY_UPDATE", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
				if(!settingsInfo.isNotificationOn){
					return;
				}
				mPointMerged.setVisibility(View.VISIBLE);
			}
		});
		
		EventDispatcher.addListener("MORE_POINT", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
				if(!settingsInfo.isNotificationOn){
					return;
				}
				mPointMore.setVisibility(View.VISIBLE);
			}
		});
		
		// Runs the reload path, which starts another login run; see doSomeThingInBackground.
		EventDispatcher.addListener("RELOADING", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				doSomeThingInBackground();
			}
		});
		// Covers bind results that arrive before login step 3; internetRequestInBackground then
		// removes this type by name and registers its own listener.
		EventDispatcher.addListener("BAIDU_PUSH_BIND_SUCCESS", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				sendBaiduPushInfoToServer();
			}
		});
		EventDispatcher.addListener("FIRST_LOGIN", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				loginList();
			}
		});
	}

	/**
	 * Called on each doSomeThingInBackground, so a changed isH5IconShow setting takes effect on
	 * reload. The click listener is set only while the icon is visible.
	 */
	private void handleHtml5() {
		Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		View html5 = findViewById(R.id.btn_html5);
		if(settingsInfo.isH5IconShow){
			html5.setVisibility(View.VISIBLE);
			AppUtils.setClickZoomEffect(html5);
			html5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Statistics.onEvent(getContext(), "Main_Html5");
						Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(HTML5_URL));
						getContext().startActivity(it);
					} catch (Exception e) {
						ToastView.show("请安装浏览器后重新尝试！");
					}
				}
			});
		}else{
			html5.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Does nothing while another dialog is open. initCheckInStatus fills the dialog's buttons and
	 * day cells once its view exists.
	 */
	private void showCheckInDialogView(){
		if(isDialogShowing) return;
		final DialogView dialog = DialogView.make(0);
		dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
			@Override
			public void onViewCreated(View view) {
				initCheckInStatus(dialog,view);
			}
		});
		dialog.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				dialog.dismiss();
				isDialogShowing=false;
				autoToastDialogView();
			}
		});
		dialog.show(getFragmentManager());
		// The flag is set after show() returns; every close path of this dialog clears it and
		// calls the queue again.
		isDialogShowing=true;
	}

	/**
	 * Shows the check-in or checked-in button according to isSignToday, wires the close paths, and
	 * marks the day cells.
	 */
	private void initCheckInStatus(final DialogView dialog,final View rootView){
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		final View btnCheckIn=rootView.findViewById(R.id.btn_checkIn);
		View btnCheckIned = rootView.findViewById(R.id.btn_checkIned);
		if(userInfo.isSignToday){
			btnCheckIn.setVisibility(View.GONE);
			btnCheckIned.setVisibility(View.VISIBLE);
		}else{
			btnCheckIn.setVisibility(View.VISIBLE);
			btnCheckIned.setVisibility(View.GONE);
		}
		AppUtils.setClickZoomEffect(btnCheckIned);
		btnCheckIned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isDialogShowing=false;
				autoToastDialogView();
			}
		});
		AppUtils.setClickZoomEffect(btnCheckIn);
		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before the request, so repeat taps send nothing; it is
				// enabled again on an error other than result 16.
				if(btnCheckIn.isEnabled()){
					btnCheckIn.setEnabled(false);
					checkInForDiamond(userInfo,rootView);
				}
			}
		});
		View exit = rootView.findViewById(R.id.checkIn_exit);
		AppUtils.setClickZoomEffect(exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				isDialogShowing=false;
				autoToastDialogView();
			}
		});
		// Consumes touches on the dialog body, so that only touches outside it reach the root's
		// dismiss handler.
		rootView.findViewById(R.id.dialog).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dismisses on ACTION_UP only, so one tap outside the body closes the dialog once.
				if(event.getAction()==MotionEvent.ACTION_UP){
					dialog.dismiss();
					isDialogShowing=false;
					autoToastDialogView();
				}
				return true;
			}
		});
		// Days before the last signed day get style 1, and the last signed day gets style 2 if it
		// was today. Example: signCount 3, signed today: days 1 and 2 get style 1 and day 3 gets
		// style 2 with its check shown. Not signed today: days 1 to 3 get style 1, and day 4 gets
		// style 2 with its check hidden.
		boolean isSignToday = userInfo.isSignToday;
		for(int i = 0;i<userInfo.signCount;i++){
			if(i != userInfo.signCount-1){
				setCheckInStatus(rootView,i+1,1);
			}
			else{
				if(isSignToday){//今天已签
					setCheckInStatus(rootView,i+1,2);
				}
				else{
					setCheckInStatus(rootView,i+1,1);
				}
			}
		}
		if(!isSignToday){
			setCheckInStatus(rootView,userInfo.signCount+1,2);
		}
	}
	
	/**
	 * Style 1 shows checkin_bg1 with a visible check. Any other bgIndex shows checkin_bg2, with
	 * the check shown only when the stored user has signed today.
	 */
	private void setCheckInStatus(View rootView,int setDay,int bgIndex){
		// The view id is looked up by name, for example "checkIn_item4" for day 4; a day with no
		// matching view in the layout is left untouched.
		int itemId = AppUtils.getIdentifier(String.format("checkIn_item%d", setDay), "id");
		View checkItem = rootView.findViewById(itemId);
		if(checkItem != null){
			View bg = checkItem.findViewById(R.id.itemBg);
			View check = checkItem.findViewById(R.id.checkin_checked);
			if(bgIndex == 1){
				bg.setBackgroundResource(R.drawable.checkin_bg1);
				check.setVisibility(View.VISIBLE);
			}
			else{
				Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
				bg.setBackgroundResource(R.drawable.checkin_bg2);
				if(userInfo.isSignToday){
					check.setVisibility(View.VISIBLE);
				}
				else{
					check.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Sends the sign-in request and on success updates the stored user, stops the icon shake and
	 * plays the animation. userInfo is the object loaded when the dialog was built, and it is
	 * changed and saved here.
	 */
	private void checkInForDiamond(final Models.UserInfo userInfo,final View v) {
		final Protocols.SignInReq req = new Protocols.SignInReq();
		req.token = userInfo.token;
		req.userId = userInfo.id;
		getNetworkLoader().get(req, Protocols.SignInAck.class,
				new INetworkLoader.LoaderCallback<Protocols.SignInAck>() {
					@Override
					public void onLoadCompleted(Protocols.SignInAck ack) {
						Statistics.onEvent(getContext(), "SignSuccess");
						// signCount is raised before the animation, so performCheckinAnimation's
						// reread marks the new day.
						userInfo.isSignToday=true;
						userInfo.signCount++;
						userInfo.score=ack.score;
						getLocalLoader().save(Models.USER_INFO, userInfo);
						mBtnCheckIn.endSharking();
						AppUtils.soundPlay(1);
						performCheckinAnimation(v);
					}

					@Override
					public void onError(Protocols.SignInAck ack) {
						Log.e(TAG, "#SignInAck:Error!");
						// Results other than 1 come here, toasted by the request: 16 records today as signed locally.
						if(ack != null && ack.result == 16){//本地和服务器不同步
							userInfo.signCount++;
							userInfo.isSignToday = true;
							getLocalLoader().save(Models.USER_INFO, userInfo);
							return;
						}
						View btnCheckIn = v.findViewById(R.id.btn_checkIn);
						if(btnCheckIn != null) btnCheckIn.setEnabled(true);
					}
				});
	}
	//排行榜点击事件
	private void goToRankListPage(){
		View rankList=findViewById(R.id.ranklist);
		AppUtils.setClickZoomEffect(rankList);
		rankList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Statistics.onEvent(getContext(), "Main_Rank");
				enterSecondaryPage(22);
			}
		});
	}
	// 小游戏点击事件
	private void littleGamesTouchEvent() {
		// Opens the little-games dialog, which does nothing while another dialog is open.
		View littleGames = findViewById(R.id.littleGames);
		AppUtils.setClickZoomEffect(littleGames);
		littleGames.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLittleGamesDialogView();
			}
		});
	}
	//小游戏弹窗精灵
	private void showLittleGamesDialogView(){
		if (isDialogShowing)
			return;
		final DialogView dialogView = DialogView.make(17);
		dialogView.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
			@Override
			public void onViewCreated(View view) {
				View startGameScratch = view.findViewById(R.id.startgame_scratch);
				AppUtils.setClickZoomEffect(startGameScratch);
				startGameScratch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Starting a game clears the flag but does not call the queue; each game
						// button passes its index both as the target and as the "page" argument.
						dialogView.dismiss();
						isDialogShowing=false;
						Statistics.onEvent(getContext(), "Enter_HappyScratch");
						Bundle args = new Bundle();
						args.putBoolean("IsBackToMain", true);
						args.putInt("page", 0);
						enterLittleGamePage(0, args);
					}
				});
				View startGameFlipCard = view.findViewById(R.id.startgame_flipcard);
				AppUtils.setClickZoomEffect(startGameFlipCard);
				startGameFlipCard.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogView.dismiss();
						isDialogShowing=false;
						Statistics.onEvent(getContext(), "Enter_FlipCard");
						Bundle args = new Bundle();
						args.putBoolean("IsBackToMain", true);
						args.putInt("page", 1);
						enterLittleGamePage(1, args);
					}
				});
				View startGameMoneyTree = view.findViewById(R.id.startgame_moneytree);
				AppUtils.setClickZoomEffect(startGameMoneyTree);
				startGameMoneyTree.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogView.dismiss();
						isDialogShowing=false;
						Statistics.onEvent(getContext(), "Enter_MoneyTree");
						Bundle args = new Bundle();
						args.putBoolean("IsBackToMain", true);
						args.putInt("page", 2);
						enterLittleGamePage(2, args);
					}
				});
				View exit = view.findViewById(R.id.littleGames_exit);
				AppUtils.setClickZoomEffect(exit);
				exit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialogView.dismiss();
						isDialogShowing=false;
						autoToastDialogView();
					}
				});
				// Set only once the dialog view exists. The cancel and exit paths clear it and
				// call the queue again.
				isDialogShowing = true;
			}
		});
		dialogView.setCancelable(true);
		dialogView.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
			public void onCancel() {
				isDialogShowing = false;
				autoToastDialogView();
			}
		});
		dialogView.show(getFragmentManager());
	}
	
	// 推荐游戏
	private GameGallery mGameGallery;
	
	/**
	 * Called once, from the first doSomeThingInBackground; refreshGameGallery later swaps in a new
	 * list through the same gallery.
	 */
	private void initGameGallery(){
		mGameGallery = (GameGallery) findViewById(R.id.rec_games);
		mGameGallery.setController(this);
		mGameGallery.setGames(GameManager.getInstance().getRecommendGames());
		
		View btnNext = findViewById(R.id.btn_arrow_right);
		AppUtils.setClickZoomEffect(btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGameGallery.moveToNext();
			}
		});
		
		View btnPre  = findViewById(R.id.btn_arrow_left);
		AppUtils.setClickZoomEffect(btnPre);
		btnPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGameGallery.moveToPrevious();
			}
		});
	}
	
	private void initGamePager(){
		mGamePager = (ViewPager) findViewById(R.id.game_pager);
		// The adapter yields at most three pages, so a limit of 3 leaves every page within range
		// of any selected one.
		mGamePager.setOffscreenPageLimit(3);
		mGamePagerAdapter = new GamePageAdapter(getFragmentManager());
		mGamePagerAdapter.setGames(GameManager.getInstance().getRecentPlayedAndSpecialGames());
		mGamePager.setAdapter(mGamePagerAdapter);
		
		mIndicator  = findViewById(R.id.indicator);
		mIndicator1 = findViewById(R.id.indicator1);
		mIndicator2 = findViewById(R.id.indicator2);
		mIndicator3 = findViewById(R.id.indicator3);
		mArrowLeft  = findViewById(R.id.arrow_left);
		mArrowRight = findViewById(R.id.arrow_right);
		// With fewer than two pages, the indicator and both arrows are hidden; otherwise the pager
		// starts on page 0, with only the right arrow and the first indicator active.
		if(mGamePagerAdapter.getCount() < 2) {
			mIndicator.setVisibility(View.INVISIBLE);
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		} else {
			mIndicator.setVisibility(View.VISIBLE);
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.VISIBLE);
			mIndicator1.setSelected(true);
			mIndicator2.setSelected(false);
			mIndicator3.setSelected(false);
		}
		mArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curItem = mGamePager.getCurrentItem();
				if(curItem > 0) {
					mGamePager.setCurrentItem(curItem - 1, true);
				}
			}
		});
		mArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int curItem = mGamePager.getCurrentItem();
				if(curItem < mGamePagerAdapter.getCount()) {
					mGamePager.setCurrentItem(curItem + 1, true);
				}
			}
		});
		mGamePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The cases match the adapter's limit of three pages: position 0, position 1, and
				// anything else treated as the last page.
				switch(position) {
				case 0:
					mArrowLeft.setVisibility(View.INVISIBLE);
					mArrowRight.setVisibility(View.VISIBLE);
					mIndicator1.setSelected(true);
					mIndicator2.setSelected(false);
					mIndicator3.setSelected(false);
					break;
				case 1:
					mArrowLeft.setVisibility(View.VISIBLE);
					mArrowRight.setVisibility(View.VISIBLE);
					mIndicator1.setSelected(false);
					mIndicator2.setSelected(true);
					mIndicator3.setSelected(false);
					Statistics.onEvent(getContext(), "TabToPageTwo");
					break;
				default:
					mArrowLeft.setVisibility(View.VISIBLE);
					mArrowRight.setVisibility(View.INVISIBLE);
					mIndicator1.setSelected(false);
					mIndicator2.setSelected(false);
					mIndicator3.setSelected(true);
					Statistics.onEvent(getContext(),"TabToPageThree");
					break;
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
	
	private void refreshGameGallery(){
		mGameGallery.setGames(GameManager.getInstance().getRecommendGames());
	}
	
	private void refreshGamePager(){
		refreshGamePager(true);
	}
	/**
	 * Resets the games, optionally jumps to page 0, and then sets the arrows and indicators from
	 * the current item, using the same rules as initGamePager and onPageSelected.
	 */
	private void refreshGamePager(boolean isBacktoFirstPage){
		mGamePagerAdapter.setGames(GameManager.getInstance().getRecentPlayedAndSpecialGames());
		if(isBacktoFirstPage)
			mGamePager.setCurrentItem(0);
		if(mGamePagerAdapter.getCount() < 2) {
			mIndicator.setVisibility(View.INVISIBLE);
			mArrowLeft.setVisibility(View.INVISIBLE);
			mArrowRight.setVisibility(View.INVISIBLE);
		}else{
			mIndicator.setVisibility(View.VISIBLE);
			mArrowLeft.setVisibility(mGamePager.getCurrentItem()==0 ? View.INVISIBLE : View.VISIBLE);
			mArrowRight.setVisibility(mGamePager.getCurrentItem()>=2 ? View.INVISIBLE : View.VISIBLE);
			mIndicator1.setSelected(mGamePager.getCurrentItem()==0);
			mIndicator2.setSelected(mGamePager.getCurrentItem()==1);
			mIndicator3.setSelected(mGamePager.getCurrentItem()>=2);
		}
	}
	
	
	/**
	 * When the one-shot animation ends, it swaps in the checked-in button and marks the day at the
	 * stored signCount with style 2, which now shows a check because isSignToday was saved as
	 * true.
	 */
	private void performCheckinAnimation(final View view) {
		DiamondsAnimation checkinAnim = (DiamondsAnimation)view.findViewById(R.id.checkInAnim);
		checkinAnim.setVisibility(View.VISIBLE);
		checkinAnim.setOnAnimationListener(new OneShotAnimationView.OnAnimationListener() {
			@Override
			public void onAnimationEnd(OneShotAnimationView v) {
				view.findViewById(R.id.btn_checkIn).setVisibility(View.GONE);
				view.findViewById(R.id.btn_checkIned).setVisibility(View.VISIBLE);
				Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
				setCheckInStatus(view,userInfo.signCount,2);
			}
		});
		checkinAnim.start();
	}

	/**
	 * Splits the game list into pages of 8 games each, and each page becomes a
	 * SpecialGamePageController fragment that receives the game ids and its page index.
	 */
	private static class GamePageAdapter extends FragmentStatePagerAdapter {

		private ArrayList<GameInfo> mGames;

		public GamePageAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public int getGamesCount(){
			return mGames==null?0:mGames.size();
		}

		/**
		 * The list is kept by reference and not copied; notifyDataSetChanged makes the pager ask
		 * for its pages again.
		 */
		void setGames(ArrayList<GameInfo> games) {
			mGames = games;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			int offset = position * 8;
			Fragment fragment;
			if (mGames == null) {
				fragment = null;
			} else {
				// Example: 19 games, page 2: offset 16, endIndex min(24,19)-1 = 18, so 3 ids
				// (indexes 16 to 18) go into the fragment.
				int endIndex = Math.min(offset + 8, mGames.size()) - 1;
				int[] gameIds = new int[endIndex - offset + 1];
				for (int i = 0; i < gameIds.length; i++) {
					gameIds[i] = mGames.get(i + offset).getId();
				}
				args.putIntArray("ids", gameIds);
				args.putInt("page",position);
				fragment = FragmentController.SimpleControlledFragment.newInstance(R.layout.fragment_games_page,
						SpecialGamePageController.class,args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// At most 24 games are counted, 8 to a page and rounded up. Example: 19 games give 2 +
			// 1 = 3 pages, 16 give 2, 30 are capped to 24 and give 3, and 0 give none.
			int pageCount = 0;
			if (mGames != null) {
				int gamesCount = mGames.size();
				if (gamesCount > 24)
					gamesCount = 24;
				if (mGames != null) {
					pageCount = gamesCount / 8 + (gamesCount % 8 == 0 ? 0 : 1);
				}
			}
			return pageCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// 始终重建页面
			return -2;
		}

	}
	
	@Override
	public boolean onBackPressed() {
		// The back key is always consumed; leaving happens only when RecommendGamesComponent calls
		// onExitGame, which deletes the rankIcons folder under GameHallData, cancels any toast and
		// finishes.
		getComponent(RecommendGamesComponent.class).init(new RecommendGamesComponent.onExitListener() {
			public void onExitGame() {
				File file = new File(LocalStorage.getExternalRootDir(), "GameHallData");
				if (file.exists()) {
					File rankIconPath = new File(file, "rankIcons");
					if (rankIconPath.exists()) {
						AppUtils.deleteFile(rankIconPath);
					}
				}
				exit();
				finish();
			}
		});
		return true;
	}

	private void exit() {
		ToastView.cancel();
	}


	/**
	 * Rebuilds the marquee list from the stored broadcasts, or from two built-in strings when none
	 * are stored.
	 */
	private void initBroadcast() {
		broadcastStrings = new ArrayList<String>();
		Models.BroadcastMessage broadcastMessage = getLocalLoader().get(Models.BROADCASTS, Models.BroadcastMessage.class);
		if (broadcastMessage.messages.size() > 0) {
			for (int i = 0; i < broadcastMessage.messages.size(); i++) {
				broadcastStrings.add(broadcastMessage.messages.get(i));
			}
		} else {
			broadcastStrings.add(getContext().getResources().getString(R.string.msg_broast1));
			broadcastStrings.add(getContext().getResources().getString(R.string.msg_broast2));
		}
	}
	
	//跳到全部游戏界面
	private void goToAllGamesPage(){
		View allGames=findViewById(R.id.allGames);
		AppUtils.setClickZoomEffect(allGames);
		allGames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.onEvent(getContext(), "SpecialGamesAll");
				enterSecondaryPage(9);
			}
		});
	}
	
	private void showScratchGuide(final int index){
		final Models.SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		// Shown only while the scratch flag is still set and there are more than 8 special games,
		// so 9 or more, which is enough for a second pager page. Otherwise the entry is marked
		// shown and the queue moves on.
		if(settingsInfo.isVirginForScratch && getSpecialGamesCount()>8){
			isDialogShowing=true;
			final DialogView dialog = DialogView.make(13,true,false);
			dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
				@Override
				public void onViewCreated(View view) {
					final ScratchGuide scratchGuide = (ScratchGuide)view;
					scratchGuide.setScratchListener(new ScratchGuide.ScratchEndListener() {
						public void onScratchEnd() {
							// A finished scratch is handled like a touch end: the guide stops, the
							// dialog closes and the flag is saved as false, so the guide does not
							// come back.
							onTouchEnd();
						}
						public void onTouchEnd() {
							scratchGuide.end();
							dialog.dismiss();
							settingsInfo.isVirginForScratch=false;
							getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
						}
					});
					scratchGuide.setOnAnimationListener(new OneShotAnimationView.OnAnimationListener() {
						@Override
						public void onAnimationEnd(OneShotAnimationView view) {
							// The queue moves on when the guide's animation ends, not when the
							// dialog is dismissed.
							mDialogList.get(index).hasShow=true;
							isDialogShowing=false;
							autoToastDialogView();
						}
					});
					scratchGuide.start();
				}
			});
			dialog.show(getFragmentManager());
		}
		else{
			mDialogList.get(index).hasShow=true;
			autoToastDialogView();
		}
	}

	private ArrayList<String> broadcastStrings;

	/**
	 * 登录后的后台网络请求
	 */
	private void internetRequestInBackground() {
		// Runs at login step 3: fetches the recommended download games, the broadcasts and the
		// next-day award, then registers for push binding and starts push work with the api_key
		// from the app's meta-data.
		getRecDownloadGameIds();
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		getBroadcasts(userInfo);
		getTomorrowAward(userInfo);
		// Earlier listeners for this event are removed first, so only one stays registered
		// although loginList reaches here at step 3 on each login run.
		EventDispatcher.removeListener("BAIDU_PUSH_BIND_SUCCESS");
		EventDispatcher.addListener("BAIDU_PUSH_BIND_SUCCESS", new EventDispatcher.EventListener() {
			public void onEvent(String key, Object extra) {
				sendBaiduPushInfoToServer();
			}
		});
		PushManager.startWork(getContext(), PushConstants.LOGIN_TYPE_API_KEY,
				AppUtils.getApplicationMetaDataValue(getContext(), "api_key"));
	}

	/**
	 * Posts the stored push user and channel ids, each "-1" when missing, with the user id. Two
	 * reported IMEIs fill imei and imei2, one fills imei only, and any other count falls back to
	 * AppUtils.getIMEI().
	 */
	private void sendBaiduPushInfoToServer()
	{
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		Protocols.BaiduPushInfoReq req = new Protocols.BaiduPushInfoReq();
		req.pushId = sharedPref.getString("BaiduPushUserId", "-1");
		req.channelId = sharedPref.getString("BaiduPushChannelId", "-1");
		req.userId = userInfo.id;
		ArrayList<String> IMEIs = AppUtils.getIMEIs();
		if(IMEIs.size() == 2)
		{
			req.imei = IMEIs.get(0);
			req.imei2 =IMEIs.get(1);
		}else if(IMEIs.size() == 1)
		{
			req.imei =IMEIs.get(0);
		}else{
			req.imei = AppUtils.getIMEI();
		}
		getNetworkLoader().get(req,Protocols.ResponseProtocol.class,
			new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
				@Override
				public void onLoadCompleted(Protocols.ResponseProtocol ack) {
					Log.e(TAG, "#BaiduPushInfoReq:Success!");
				}

				@Override
				public void onError(Protocols.ResponseProtocol ack) {
					Log.e(TAG, "##BaiduPushInfoReq:Failed!");
				}
		});
	}
	/**
	 * Saves ack.award into userInfo.awardTomorrow; the userInfo saved is the object loaded in
	 * internetRequestInBackground.
	 */
	private void getTomorrowAward(final Models.UserInfo userInfo) {
		Protocols.LogoutMessageReq req = new Protocols.LogoutMessageReq();
		req.userId = userInfo.id;
		req.token = userInfo.token;
		getNetworkLoader().get(req, Protocols.LogoutMessageAck.class,
				new INetworkLoader.LoaderCallback<Protocols.LogoutMessageAck>() {
					@Override
					public void onLoadCompleted(
							Protocols.LogoutMessageAck ack) {
						userInfo.awardTomorrow = ack.award;
						getLocalLoader().save(Models.USER_INFO, userInfo);
					}
					@Override
					public void onError(Protocols.LogoutMessageAck ack) {
						Log.e("LoginComponent", "#GetTomorrowAward:Failed!");			
					}
		});
	}

	private void getBroadcasts(final Models.UserInfo userInfo) {
		Protocols.BroadcastReq req = new Protocols.BroadcastReq();
		req.userId = AppUtils.getUserId();
		getNetworkLoader().get(req, Protocols.BroadcastAck.class,
				new INetworkLoader.LoaderCallback<Protocols.BroadcastAck>() {
					@Override
					public void onLoadCompleted(Protocols.BroadcastAck ack) {
						Models.BroadcastMessage broadcastMessage = new Models.BroadcastMessage();
						broadcastMessage.messages = ack.contents;
						// The new messages are saved before startBroadcast, because initBroadcast
						// reads them back from local storage.
						getLocalLoader().save(Models.BROADCASTS, broadcastMessage);
						startBroadcast();
					}

					@Override
					public void onError(Protocols.BroadcastAck ack) {
						Log.e(TAG, "#GetBroadcastMessagesFailed!");
						// On failure the marquee still starts, using the stored messages or the
						// built-in defaults.
						startBroadcast();
					}
				});
	}
	
	private void startBroadcast(){
		initBroadcast();
		String stringForBroadcast = "";
		for (int i = 0; i < broadcastStrings.size(); i++) {
			// The strings are joined with no separator; the list itself is also handed to the
			// marquee.
			stringForBroadcast += broadcastStrings.get(i);
		}
		MarqueeTextView broastcast = (MarqueeTextView) findViewById(R.id.txt_broadcast);
		broastcast.setText(stringForBroadcast,broadcastStrings,0);
	}
	
	/**
	 * Returns 0 before initGamePager has created the adapter, and otherwise the full list size,
	 * which is not capped at 24 the way getCount is.
	 */
	private int getSpecialGamesCount(){
		int specialGamesCount = 0;
		specialGamesCount = mGamePagerAdapter!=null?mGamePagerAdapter.getGamesCount():0;
		return specialGamesCount;
	}
	/**
	 * The listeners added in initEventDispatcher, internetRequestInBackground and initForLBS are
	 * removed here.
	 */
	@Override
	public void onDestory() {
		super.onDestory();
		// NICK_NAME_CHANGED is removed by instance, so other listeners of that type stay
		// registered.
		EventDispatcher.removeListener("NICK_NAME_CHANGED", mNickNameChangedListener);
		EventDispatcher.removeListener("RECENT_PLAYED_CHANGED");
		EventDispatcher.removeListener("FIRST_LOGIN");
		EventDispatcher.removeListener("REFRESG_GAMEINFO");
		EventDispatcher.removeListener("PEOPLE_ONLINE");
		EventDispatcher.removeListener("DIAMOND_TASK_UPDATE");
		EventDispatcher.removeListener("TOKEN_ERROR");
		EventDispatcher.removeListener("FORUM_GET_MESSAGE");
		EventDispatcher.removeListener("ACTIVITY_UPDATE");
		EventDispatcher.removeListener("MORE_POINT");
		EventDispatcher.removeListener("RELOADING");
		EventDispatcher.removeListener("BAIDU_PUSH_BIND_SUCCESS");
		// The client's location listener is removed only if initForLBS has created one.
		if(mLocationListener != null) ChessHallApplication.getInstance().getLocationClient().unRegisterLocationListener(mLocationListener);
	}
}
