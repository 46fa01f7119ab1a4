/*
 * Drives the login page: it fills the user-name field from a locally stored name history, offers a
 * dropdown of earlier names, and sends the login request. onCreate first checks whether the
 * history has already been merged with the server's list of names for this device. If it has not
 * and a user is logged in, it fetches and saves that list before calling init; otherwise it calls
 * init at once. init wires the buttons and loads the history into userNameHistory through
 * sort(list, -1). A login that succeeds saves the new user info and moves the name to the front of
 * the stored history.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.CustomListAdapter;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.LoadingActivity;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.util.ArrayList;

public class LoginPageController extends FragmentController implements
		CustomListAdapter.OnViewUpdateListener<String> {

	/**
	 * Log tag shared by the callbacks in this class.
	 */
	final String TAG = LoginPageController.class.getSimpleName();

	/**
	 * Set on the first opening of the dropdown, so the ListView adapter is created only once and
	 * reused after that.
	 */
	private boolean isListForUserListInited = false;
    private CustomListAdapter<String> adapter;
    /**
     * Names shown in the dropdown, in display order. sort fills and reorders it, and the delete
     * button removes from it and writes it back to storage.
     */
    private ArrayList<String> userNameHistory = new ArrayList<String>();
    /**
     * Stays null unless init found more than one stored name. setDownListViewInVisible checks for
     * null because of this.
     */
    private ImageView imgDownList = null;
    /**
     * Name currently shown as the first choice. sort uses it to decide which entry goes second
     * after a reorder.
     */
    private String downListUserName;
    private String veryCodeString;
    /**
     * Guards against double taps on the register and find-password links. onResume clears it, so
     * the links work again after returning to this page.
     */
    private boolean isBtnClicked = false;

	@Override
	public void onCreate(Bundle argments) {
        super.onCreate(argments);

        // The flag on the stored history records whether the server's name list has already been
        // merged in. Once it is set, later creations skip the network request.
        Models.UserNameHistory oldUser = getLocalLoader().get(Models.USER_NAME_HISTORY,Models.UserNameHistory.class);
		if(oldUser.isGetUserNamesFromServerDone){
        	init();
        }else{
        	Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,Models.UserInfo.class);
    		// The server list is only requested for a user who is logged in. Otherwise the page
    		// works from local history alone.
    		if(userInfo.isLogined()){
    			LoadingView.show(getFragmentManager());
    			Protocols.UserNameListReq req = new Protocols.UserNameListReq();
            	req.userId = AppUtils.getUserId();
            	req.devUUID = AppUtils.getUUID();
    			getNetworkLoader().get(req,Protocols.UserNameListAck.class, new INetworkLoader.LoaderCallback<Protocols.UserNameListAck>() {

    				@Override
    				public void onLoadCompleted(Protocols.UserNameListAck ack) {
    					// Server names are appended after the local ones and are not checked for
    					// duplicates.
    					for(String name : ack.userName){
    						oldUser.userList.add(name);
    					}
    					// The flag is saved only on success, so a failed request is tried again
    					// the next time the page is created.
    					oldUser.isGetUserNamesFromServerDone = true;
    					getLocalLoader().save(Models.USER_NAME_HISTORY,oldUser);
    					LoadingView.dismiss(getFragmentManager());
    					init();
    				}

    				@Override
    				public void onError(Protocols.UserNameListAck ack) {
    					LoadingView.dismiss(getFragmentManager());
    					Log.e(TAG, "#GetHistoryAccountsForTargetDeviceFailed!");
    					// The page is still initialised on error, using whatever history is stored
    					// locally.
    					init();
    				}
    			});
    		}else{
    			init();
    		}
        }

	}

    /** 设置ListView的数据内容 */
    private void setListContentForUserNameHistory(ListView lv,ArrayList<String> array){
        // The adapter calls back into this controller through onCreateItemView and
        // onItemViewUpdate for every row.
        adapter = new CustomListAdapter<String>(getContext(), this);
        adapter.setData(array);
        lv.setAdapter(adapter);
    }

	public void initAllBtnClicks() {
		loginBtnFunc();
		registeBtnFunc();
		findPswBtnFunc();
        touchRootViewToHideDownList();
	}

    /** 设置点击界面其他地方就能隐藏下拉列表的功能 */
    private void touchRootViewToHideDownList(){
        // A tap on the page root closes an open dropdown.
        getView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setDownListViewInVisible();
            }
        });
    }

	/* 登录的功能 */
	private void loginBtnFunc() {
        View btnLogin = findViewById(R.id.btn_login);
		AppUtils.setClickZoomEffect(btnLogin);
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Closes the dropdown before reading the fields. The login button is not guarded
                // by isBtnClicked.
                setDownListViewInVisible();
				sendLoginDataToServer();
			}
		});
	}

	/* 转登至注册页面 */
	private void registeBtnFunc() {
        TextView btnRegiste = (TextView) findViewById(R.id.btn_registe);
        AppUtils.setClickZoomEffect(btnRegiste);
        btnRegiste.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnRegiste.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Login_Registe");
					Bundle bundle = new Bundle();
					bundle.putBoolean("IsShowLoginBtn", false);
					// Opens secondary page 6 and passes IsShowLoginBtn=false in the bundle.
					enterSecondaryPage(6,bundle);
				}
			}
		});
	}

	/* 进入找回密码页面 */
	private void findPswBtnFunc() {
		TextView btnFindPsw = (TextView) findViewById(R.id.btn_findPsw);
        AppUtils.setClickZoomEffect(btnFindPsw);
        btnFindPsw.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnFindPsw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                setDownListViewInVisible();
				if(!isBtnClicked){
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "FindPassWord");
					EditText editText = (EditText)findViewById(R.id.et_userName);
	        		String userName = editText.getText().toString();
	        		// The typed name is passed on as UserName only when
	        		// AppUtils.checkNumAndIsShowToast accepts it with these arguments. Otherwise
	        		// page 7 opens with no arguments.
	        		if(AppUtils.checkNumAndIsShowToast(userName, 11, false)){
	        			Bundle args = new Bundle();
	        			args.putString("UserName", userName);
	        			enterSecondaryPage(7,args);
	        		}else{
	        			enterSecondaryPage(7);
	        		}
				}
			}
		});
	}

    /* 准备登录的所有数据，发给服务器 */
    private void sendLoginDataToServer() {
        EditText editText_UName = (EditText) findViewById(R.id.et_userName);
        EditText editText_Psw = (EditText) findViewById(R.id.et_password);
        String userName = editText_UName.getText().toString();
        String userPsw = editText_Psw.getText().toString();
        boolean isNormalUName = AppUtils.checkFormatForUserName(userName);
        // Short-circuit: the password check runs only after the name has passed, so at most one
        // failing check runs.
        boolean isNormalPsw = isNormalUName && AppUtils.checkUserPsw(userPsw, true);
        if (isNormalUName && isNormalPsw) {
            Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
            // Someone who is already logged in goes straight to loginNormally. Otherwise a missing
            // server URL may need to be fetched first.
            if(userInfo.isLogined()){
            	loginNormally(userName,userPsw);
            }else{
            	loginForNotLoginFirst(userName,userPsw);
            }
        }
    }
    
    /* 未登录过时进入此方法，没有url时需要先拿到url之后再登录 */
    private void loginForNotLoginFirst(final String userName,final String userPsw){
    	Models.HallInfo hallInfo = getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
    	// A connect type above zero counts as having a network. Otherwise only a toast is shown
    	// and nothing is sent.
    	if(AppUtils.getNetWorkConnectType() > 0){
    		// Both a null and an empty URL start the address request before the login.
    		if(hallInfo.url == null || hallInfo.url.isEmpty()){
    			Protocols.ServerAddressReq req = new Protocols.ServerAddressReq();
    			req.userId = AppUtils.getUserId();
    			req.devUUID = AppUtils.getUUID();
    			getNetworkLoader().get(req, Protocols.ServerAddressAck.class, new INetworkLoader.LoaderCallback<Protocols.ServerAddressAck>() {
    				@Override
    				public void onLoadCompleted(Protocols.ServerAddressAck ack) {
    					// A fresh HallInfo holding only the URL replaces the stored one, and then
    					// the login continues with the same credentials.
    					Models.HallInfo newHallInfo = new Models.HallInfo();
    					newHallInfo.url = ack.serverURL;
    					getLocalLoader().save(Models.HALL_INFO,newHallInfo);
    					loginNormally(userName,userPsw);
    				}
    				
    				@Override
    				public void onError(Protocols.ServerAddressAck ack) {
    					// On failure the error is only logged. No login is attempted and no
    					// message is shown.
    					Log.e("LoginPageController", "#ServerAddressAck::Failed for getting Url Address!");
    				}
    			});
    		}else{
    			loginNormally(userName,userPsw);
    		}
    	}else{
    		ToastView.show(R.string.msg_no_netconnect);
    	}
    }

    /* 登录 */
    private void loginNormally(String userName, String userPsw) {
        Protocols.LoginReq req = new Protocols.LoginReq();
        req.userId = AppUtils.getUserId();
        req.userName = userName;
        req.password = userPsw;
        req.devUUID = AppUtils.getUUID();
        // The validation code field is read only when veryCodeString is non-null and exactly four
        // characters long.
        if (veryCodeString != null && veryCodeString.length() == 4) {
            req.validationCode = ((EditText) findViewById(R.id.et_vcd))
                    .getText().toString();
        }
        req.version = AppUtils.getChessHallVersionName();
        ArrayList<String> imei = AppUtils.getIMEIs();
        // Two IMEIs fill imei and imei2, and one fills imei. Any other count, including none,
        // falls back to AppUtils.getIMEI().
        if (imei.size() == 2) {
            req.imei = imei.get(0);
            req.imei2 = imei.get(1);
        } else if (imei.size() == 1) {
            req.imei = imei.get(0);
        } else {
            req.imei = AppUtils.getIMEI();
        }
        req.devNetEnv = AppUtils.getNetTypeInString();

        LoadingView.show(getFragmentManager());
        getNetworkLoader().get(req, Protocols.LoginAck.class,
                new INetworkLoader.LoaderCallback<Protocols.LoginAck>() {
                    @Override
                    public void onLoadCompleted(Protocols.LoginAck ack) {
                        LoadingView.dismiss(getFragmentManager());
                        // The page is finished before the results are stored. The callback then
                        // saves them through the local loader and reloads through LoadingActivity.
                        finish();
                        // A new UserInfo replaces the stored one. Only the fields set below are
                        // filled from the typed credentials and the reply.
                        Models.UserInfo userInfo = new Models.UserInfo();
                        userInfo.userName = userName;
                        userInfo.pwd = userPsw;
                        userInfo.id = ack.userId;
                        userInfo.token = ack.token;
                        userInfo.nickName = ack.nickname;
                        getLocalLoader().save(Models.USER_INFO, userInfo);
                        Models.UserNameHistory oldUser = getLocalLoader().get(Models.USER_NAME_HISTORY,Models.UserNameHistory.class);
                        // The logged-in name is added at index 0 of the stored history, so init
                        // shows it first next time.
                        oldUser.addUser(0, userName);
                        getLocalLoader().save(Models.USER_NAME_HISTORY,oldUser);
                        LoadingActivity.reloading();
                    }

                    @Override
                    public void onError(Protocols.LoginAck ack) {
                        // On error only the loading view is dismissed. The typed fields stay as
                        // they are.
                        LoadingView.dismiss(getFragmentManager());
                    }

                });

    }

    @Override
    public View onCreateItemView(LayoutInflater inflater, final CustomListAdapter.ViewHolder vh) {
        View view = inflater.inflate(R.layout.item_old_accout, null);
        // Keeps the account TextView in the holder, so onItemViewUpdate can fetch it without
        // searching the view again.
        vh.holdView(R.id.txt_account, view);
        return view;
    }

    @Override
    public void onItemViewUpdate(final CustomListAdapter.ViewHolder vh, final int position, final String data) {

        vh.getView(R.id.txt_account, TextView.class).setText(data);

        View view = vh.getViewRoot();

        View btn_delete = view.findViewById(R.id.delete);
        AppUtils.setClickZoomEffect(btn_delete);
        // Listeners are set again on every update, so the captured position and data match the
        // row's current binding.
        btn_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes by position in userNameHistory. The remaining list then overwrites
                // the stored history in its current order.
                userNameHistory.remove(position);
                // When the last name is deleted, the dropdown icon is hidden.
                if(userNameHistory.size() < 1){
                    imgDownList.setVisibility(View.INVISIBLE);
                }
                Models.UserNameHistory userNameList = getLocalLoader().get(Models.USER_NAME_HISTORY,Models.UserNameHistory.class);
                userNameList.userList = userNameHistory;
                getLocalLoader().save(Models.USER_NAME_HISTORY,userNameList);
                adapter.notifyDataSetChanged();
            }
        });
        final View txt = view.findViewById(R.id.txt_account) ;
        txt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clicked name is put into the field and the dropdown closed before sort
                // reorders the list, so position still refers to the order the row was drawn from.
                listItemClicked(data);
                sort(null, position);
            }
        });
    }

    private void listItemClicked(String userName){
        imgDownList.setImageResource(R.drawable.downlist);
        imgDownList.setSelected(false);
        ListView lv = (ListView) findViewById(R.id.list_userNameHistory);
        lv.setVisibility(View.INVISIBLE);
        TextView editText = (TextView) findViewById(R.id.et_userName);
        editText.setText(userName);
    }

    /** 整理用户名历史：index为-1时载入列表，否则把选中的用户名移到最前并刷新ListView
     * @param arrayList 要载入的用户名列表
     * @param index 被选中的位置，-1表示载入
     */
    public void sort(ArrayList<String> arrayList, int index) {
        // Load mode: the first name becomes the current one, and every entry is appended to
        // userNameHistory without clearing it first. The index -1 path relies on a non-null list
        // with at least one entry, which init guarantees by calling it only when there is more
        // than one name.
        if (index == -1 && arrayList != null) {
            // |--第一个用户名作为当前显示的用户名
            downListUserName = arrayList.get(0) ;
            for (int i = 0; i < arrayList.size(); i++) {
                userNameHistory.add(arrayList.get(i));
            }
            return;
        }
        // A click on the first entry leaves the order unchanged.
        if(index == 0){
            return ;
        }
        // Example: with history [A,B,C,D], current name A and index 2, newArray becomes [C], then
        // [C,A], then B and D are appended, giving [C,A,B,D]. C becomes the current name.
        ArrayList<String> newArray = new ArrayList<String>();
        String str = userNameHistory.get(index);
        // |--把用户点击的元素拿到第一位
        newArray.add(str);
        // |--把当前显示的用户名放到第二位
        if (userNameHistory.contains(downListUserName)) {
            newArray.add(downListUserName);
        }
        // |--把剩下的余下元素往后面列
        for (int i = 0; i < userNameHistory.size(); i++) {
            // Entries equal to the current name are skipped by value, and the clicked entry is
            // skipped by position, so neither is added twice.
            if (!userNameHistory.get(i).equals(downListUserName)) {
                if (index != i) {
                    newArray.add(userNameHistory.get(i));
                }
            }
        }
        downListUserName = str;
        userNameHistory.clear();
        for (int i = 0; i < newArray.size(); i++) {
            userNameHistory.add(newArray.get(i));
        }
        // |--刷新列表
        adapter.notifyDataSetChanged();
    }

    /** 设置下拉列表不可见 */
    public void setDownListViewInVisible(){
        // imgDownList is null when there were fewer than two stored names. The selected state of
        // the icon is what marks the list as open.
        if(imgDownList != null){
            if (imgDownList.isSelected()) {
                imgDownList.setImageResource(R.drawable.downlist);
                imgDownList.setSelected(false);
                ListView lv = (ListView) findViewById(R.id.list_userNameHistory);
                lv.setVisibility(View.INVISIBLE);
            }
        }
    }



    
    /**
     * Called once from onCreate, after the optional server merge, so it reads the merged history.
     * The dropdown is set up only for two or more names. A single name just fills the field, and
     * an empty history changes nothing.
     */
    public void init(){
    	initAllBtnClicks();
        TextView editText = (TextView) findViewById(R.id.et_userName);
        Models.UserNameHistory oldUser = getLocalLoader().get(Models.USER_NAME_HISTORY,Models.UserNameHistory.class);
        int userListSize = oldUser.userList.size();
        if (userListSize > 1) {
            imgDownList = (ImageView) findViewById(R.id.img_downlist);
            sort(oldUser.userList, -1);
            editText.setText(downListUserName);
            final ListView lv = (ListView) findViewById(R.id.list_userNameHistory);
            imgDownList.setVisibility(View.VISIBLE);
            imgDownList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected state of the icon toggles the list. It switches between the
                    // downlist and downlist1 images and shows or hides the ListView.
                    if (imgDownList.isSelected()) {
                        imgDownList.setSelected(false);
                        imgDownList.setImageResource(R.drawable.downlist);
                        lv.setVisibility(View.INVISIBLE);
                    } else {
                        imgDownList.setSelected(true);
                        imgDownList.setImageResource(R.drawable.downlist1);
                        lv.setVisibility(View.VISIBLE);
                        if (!isListForUserListInited) {
                        	isListForUserListInited = true;
                            setListContentForUserNameHistory(lv,userNameHistory);
                        }
                    }
                }
            });
        } else if (userListSize == 1) {
            editText.setText(oldUser.userList.get(0));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
		isBtnClicked = false;
        // A name left under FINDPSW_TEM_USERNAME is copied into the field once. It is then reset
        // to "" and saved, so the next resume does not apply it again.
        Models.UserNameForFindPsw uName = getLocalLoader().get(Models.FINDPSW_TEM_USERNAME, Models.UserNameForFindPsw.class);
        if (uName.temUserName.length() > 0) {
            EditText et = (EditText) findViewById(R.id.et_userName);
            et.setText(uName.temUserName);
            uName.temUserName = "";
            getLocalLoader().save(Models.FINDPSW_TEM_USERNAME, uName);
        }
    }

}
