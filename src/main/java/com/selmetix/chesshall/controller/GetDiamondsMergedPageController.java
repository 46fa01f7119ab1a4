/*
 * Shows a two-tab page: a diamond-task list fetched from the network when the page is created, and
 * a web page of activities that is set up and loaded only the first time its tab is chosen.
 * getTaskList stores the fetched tasks in the local loader's GetDiamonds model, then showTaskList
 * builds MyAdapter over that model's list and registers a listener that re-sorts and refreshes it
 * on "MISSION_INFOS_CHANGED" events. webviewerInit gives the WebView a script bridge named
 * "activities", loads the start URL with URL-encoded user parameters, and hands navigation to
 * MyWebViewClient, which keeps same-host pages inside the view and updates the
 * SecondaryPageController back-button level. onDestory removes the listener, and onBackPressed
 * walks web history while the activities tab is active.
 */
package com.selmetix.chesshall.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.controller.component.GameIconComponent;
import com.selmetix.chesshall.controller.component.NavigateToGameComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class GetDiamondsMergedPageController extends FragmentController {

    private static final String TAG = GetDiamondsMergedPageController.class.getSimpleName();

    /**
     * Assigned only in webviewerInit, before loadUrl, so the MyWebViewClient callbacks that use it
     * run after it is set.
     */
    private SecondaryPageController mSecondaryPageController;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Stays null until showTaskList finds at least one task; the event listener and onResort both
     * check for null before using it.
     */
    private MyAdapter mMyAdapter;
    private EventDispatcher.EventListener mMissionListener;

    private View btnRecActivities = null;
    private View btnDiamondMissions = null;

    /**
     * Already carries a query string, so the parameters appended in webviewerInit begin with "&".
     * It is also the prefix that onBackPressed and onPageFinished test to recognise the start
     * page, and its host decides which links leave the app.
     */
    private final String URL = "http://www.gamehub.example/index.php?s=activities";

    /**
     * Ensures the WebView is configured and loaded once, on the first switch to the activities
     * tab.
     */
    private boolean isWebInited = false;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        btnRecActivities = findViewById(R.id.tab_rec_activities);
        btnDiamondMissions = findViewById(R.id.tab_diamond_mission);

        // The tab buttons' selected state is what the click handlers and onBackPressed read to
        // know which tab is active, so the task tab starts selected.
        btnDiamondMissions.setSelected(true);
        initTab();

        getTaskList();
    }

    private void initTab() {
        btnDiamondMissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clicking the tab that is already active does nothing, so views are not toggled
                // again.
                if (btnDiamondMissions.isSelected()) {
                    return;
                }
                btnDiamondMissions.setSelected(true);
                btnRecActivities.setSelected(false);
                findViewById(R.id.webview).setVisibility(View.GONE);
                findViewById(R.id.list_diamondmission).setVisibility(View.VISIBLE);
            }
        });

        btnRecActivities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (btnRecActivities.isSelected()) {
                    return;
                }
                btnRecActivities.setSelected(true);
                btnDiamondMissions.setSelected(false);
                findViewById(R.id.webview).setVisibility(View.VISIBLE);
                findViewById(R.id.list_diamondmission).setVisibility(View.GONE);

                // The web page is first loaded here, not in onCreate, so its load cost is paid
                // only by users who open this tab.
                if (!isWebInited) {
                    webviewerInit();
                    isWebInited = true;
                }
            }
        });
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void webviewerInit() {
        // Throws ClassCastException unless this controller is hosted by a SecondaryActivity whose
        // controller is a SecondaryPageController.
        final SecondaryActivity secondaryActivity = (SecondaryActivity) getContext();
        mSecondaryPageController = (SecondaryPageController) secondaryActivity.getController();

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_merged_activity);

        mWebView = (WebView) findViewById(R.id.web_merged_activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });
        Object jsObject;
        // From API 17 on, page script can call only methods annotated with @JavascriptInterface;
        // below 17 every public method is reachable, so both branches expose the same two methods.
        if (Build.VERSION.SDK_INT >= 17) {
            jsObject = new Object() {
                @JavascriptInterface
                public void onNavigateToGame(final int gameId) {
                    // A game known to GameManager is opened through NavigateToGameComponent with 4
                    // as the second argument; an unknown id is used as a secondary page id.
                    final GameInfo game = GameManager.getInstance().findGameById(gameId);
                    if (game != null) {
                        getComponent(NavigateToGameComponent.class).navigate(gameId, 4);
                    } else {
                        GetDiamondsMergedPageController.this.enterSecondaryPage(gameId);
                    }
                }

                @JavascriptInterface
                public void onDownloadGameByUrl(final String url) {
                    try{
                        // If no installed app handles ACTION_VIEW for the URL, startActivity
                        // throws and the catch shows a toast.
                        final Intent it=new Intent("android.intent.action.VIEW", Uri.parse(url));
                        getContext().startActivity(it);
                    }catch(Exception e)
                    {
                        ToastView.show("请安装浏览器后重新尝试！");
                    }
                }
            };
        } else {
            jsObject = new Object() {
                public void onNavigateToGame(final int gameId) {
                    final GameInfo game = GameManager.getInstance().findGameById(gameId);
                    if (game != null) {
                        getComponent(NavigateToGameComponent.class).navigate(gameId, 4);
                    } else {
                        GetDiamondsMergedPageController.this.enterSecondaryPage(gameId);
                    }
                }

                public void onDownloadGameByUrl(final String url) {
                    try{
                        final Intent it=new Intent("android.intent.action.VIEW", Uri.parse(url));
                        getContext().startActivity(it);
                    }catch(Exception e)
                    {
                        ToastView.show("请安装浏览器后重新尝试！");
                    }
                }
            };
        }

        // Registered before loadUrl so the first page can already call
        // window.activities.onNavigateToGame or onDownloadGameByUrl.
        mWebView.addJavascriptInterface(jsObject, "activities");

        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        // When the user is not logged in, the nickname becomes fixed placeholder text and uname
        // becomes "0"; every value passes through enc, so a nickname such as "a b" is sent as
        // "a+b".
        final String params = String.format(Locale.getDefault(), "&nickname=%s&uid=%s&uname=%s&token=%s&uuid=%s"
                , enc(userInfo.isLogined() ? String.valueOf(userInfo.nickName) : "未登录")
                , enc(String.valueOf(userInfo.id)), enc(userInfo.isLogined() ? userInfo.userName : "0")
                , enc(userInfo.token), enc(AppUtils.getUUID()));

        mWebView.loadUrl(URL + params);
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding. UTF-8 is a
     * charset every Java platform must support, so the catch exists only because the exception is
     * checked.
     */
    private static String enc(final String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * 赚取钻石中的任务列表
     */
    private void showTaskList() {
        // On the error path this reads whatever task list was cached earlier. An empty list shows
        // the blank view, and no adapter or listener is created.
        Models.GetDiamonds getdiaDinmonds = getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        if (getdiaDinmonds.allDiamondTasks.size() == 0) {
            findViewById(R.id.blank_diamondtasks).setVisibility(View.VISIBLE);
        } else {
            ListView listView = (ListView) findViewById(R.id.list_diamondmission);
            mMyAdapter = new MyAdapter(getContext());
            listView.setAdapter(mMyAdapter);
            mMissionListener = new EventDispatcher.EventListener() {
                @Override
                public void onEvent(final String key, final Object extra) {
                    if (mMyAdapter != null) {
                        // Only the extra "MissionCompleted" triggers a re-sort; any other event
                        // for this key just redraws rows with their current data.
                        if (extra != null && extra.toString().equals("MissionCompleted")) {
                            onResort();
                        }
                        mMyAdapter.notifyDataSetChanged();
                    }
                }
            };
            // Removed again in onDestory with the same key and listener object.
            EventDispatcher.addListener("MISSION_INFOS_CHANGED", mMissionListener);
        }
    }

    private void getTaskList() {
        // Dismissed in both onLoadCompleted and onError, so the loading view closes whether or not
        // the request succeeds.
        LoadingView.show(getFragmentManager());
        Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.GetDiamondTasksReq req = new Protocols.GetDiamondTasksReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;
        req.page = 0;
        req.pageLimit = 0;
        getNetworkLoader().get(req, Protocols.GetDiamondTasksAck.class, new INetworkLoader.LoaderCallback<Protocols.GetDiamondTasksAck>() {
            @Override
            public void onLoadCompleted(final Protocols.GetDiamondTasksAck ack) {
                Models.GetDiamonds getDinmonds = getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
                // The fetched list replaces the cached one, and initSparseArray runs before save
                // so the stored model is rebuilt from the new list.
                getDinmonds.allDiamondTasks = ack.taskList;
                getDinmonds.initSparseArray();

                getLocalLoader().save(Models.GET_DIAMONDS, getDinmonds);
                showTaskList();

                LoadingView.dismiss(getFragmentManager());
            }

            @Override
            public void onError(final Protocols.GetDiamondTasksAck ack) {
                Log.e(TAG, "#getDiamondTaskList!");
                // A failed request still shows the list, using the previously cached tasks.
                showTaskList();
                LoadingView.dismiss(getFragmentManager());
            }
        });
    }

    private void startGameTaskById(int gameId) {
        // Passes 5 as the second argument, where the web bridge passes 4.
        getComponent(NavigateToGameComponent.class).navigate(gameId, 5);
    }

    /**
     * Stable partition of the adapter's list by status: status 1 first, then status 0, then every
     * other status, each group keeping its earlier order. Example: statuses [0,2,1,0,1] become
     * [1,1,0,0,2]. The list is cloned first because it is cleared and refilled while the copy is
     * read.
     */
    private void onResort() {
        if (mMyAdapter != null) {
            ArrayList<Protocols.DiamondTaskItemInfo> tempList = new ArrayList<Protocols.DiamondTaskItemInfo>();
            ArrayList<Protocols.DiamondTaskItemInfo> cloneArrayList = (ArrayList<Protocols.DiamondTaskItemInfo>) mMyAdapter.allTasks.clone();
            ArrayList<Protocols.DiamondTaskItemInfo> tempList1 = new ArrayList<Protocols.DiamondTaskItemInfo>();
            ArrayList<Protocols.DiamondTaskItemInfo> tempList2 = new ArrayList<Protocols.DiamondTaskItemInfo>();
            mMyAdapter.allTasks.clear();
            for (Protocols.DiamondTaskItemInfo object : cloneArrayList) {
                if (object.status == 1) {
                    mMyAdapter.allTasks.add(object);
                } else if (object.status == 0) {
                    tempList1.add(object);
                } else {
                    tempList2.add(object);
                }
            }
            for (int i = 0; i < tempList1.size(); i++) {
                mMyAdapter.allTasks.add(tempList1.get(i));
            }
            for (int i = 0; i < tempList2.size(); i++) {
                mMyAdapter.allTasks.add(tempList2.get(i));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.checkMissonTaskForGameId(this);
    }

    @Override
    public void onDestory() {
        super.onDestory();
        // The listener must be removed, or it would keep referring to this controller's adapter
        // after the page is gone.
        EventDispatcher.removeListener("MISSION_INFOS_CHANGED", mMissionListener);
        if (mWebView != null) {
            // Passing true also deletes the WebView's cached files on disk, not only the in-memory
            // cache.
            mWebView.clearCache(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // On the activities tab, back moves through web history until the current URL again starts
        // with URL, then closes the page. The loaded start URL carries appended parameters but
        // still starts with URL, so it counts as the start page. Returning true consumes the
        // event.
        if (btnRecActivities.isSelected()) {
            if (mWebView.getUrl() != null && !mWebView.getUrl().startsWith(URL)) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Binds each DiamondTaskItemInfo of the cached GetDiamonds list to a row with title, reward,
     * icon and a status-driven action button.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Protocols.DiamondTaskItemInfo> allTasks;

        MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            allTasks = getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class).allDiamondTasks;
        }

        public int getCount() {
            return allTasks.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final Protocols.DiamondTaskItemInfo myData = allTasks.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_get_diamonds, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.title = (TextView) convertView.findViewById(R.id.txt_message);
                holder.diamondNum = (TextView) convertView.findViewById(R.id.txt_num);
                holder.statucForBtn = (StrokeTextView) convertView.findViewById(R.id.btn_action);
                holder.missionFinished = (ImageView) convertView.findViewById(R.id.img_mission_finished);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Status 2 hides the button and shows the finished image, and no other status
                // restores them, so a recycled row is reset here before binding.
                holder.missionFinished.setVisibility(View.INVISIBLE);
                holder.statucForBtn.setVisibility(View.VISIBLE);
            }

            //设置title
            holder.title.setText(myData.title);
            // A reward of 20 diamonds shows as "x20".
            holder.diamondNum.setText("x" + myData.diamondNum);

            setBtnAndImgState(myData, holder);

            return convertView;
        }

        //设置按钮和图片的状态
        private void setBtnAndImgState(final Protocols.DiamondTaskItemInfo info, ViewHolder holder) {
            // Status 0 shows an enabled, unselected action button, status 1 shows an enabled,
            // selected claim button, and status 2 replaces the button with the finished image.
            switch (info.status) {
                case 0:
                    holder.statucForBtn.setText("去完成");
                    // 0xff006696 exceeds Integer.MAX_VALUE, so Integer.parseInt would throw;
                    // Long.parseLong parses it and the int cast keeps the low 32 bits as the ARGB
                    // color.
                    holder.statucForBtn.setStrokeColor((int) Long.parseLong("ff006696", 16));
                    holder.statucForBtn.setSelected(false);
                    holder.statucForBtn.setEnabled(true);
                    break;
                case 1:
                    holder.statucForBtn.setText("领取");
                    holder.statucForBtn.setStrokeColor((int) Long.parseLong("ff007d12", 16));
                    holder.statucForBtn.setEnabled(true);
                    holder.statucForBtn.setSelected(true);
                    break;
                case 2:
                    holder.statucForBtn.setVisibility(View.INVISIBLE);
                    holder.missionFinished.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Action types 6, 12, 19 and 10 have fixed drawables; any other action type is looked
            // up as a game id for its icon.
            switch (info.actionType) {
                case 6:/*补充注册*/
                    holder.icon.setImageResource(R.drawable.ic_registe);
                    break;
                case 12:
                    holder.icon.setImageResource(R.drawable.ic_bind_phone);
                    break;
                case 19:
                    holder.icon.setImageResource(R.drawable.diamond_head);
                    break;
                case 10:
                    holder.icon.setImageResource(R.drawable.diamond_nickname);
                    break;
                default:
                    final GameInfo gameInfo = GameManager.getInstance().findGameById(info.actionType);
                    if (gameInfo != null) {
                        getComponent(GameIconComponent.class).setGameIconWithGame(holder.icon, gameInfo);
                    } else {
                        Log.e(TAG, "#GetDiamondsPageController:gameIdNotRight!(钻石任务活动的游戏id不对，在所有游戏中找不到！)");
                    }
                    break;
            }

            AppUtils.setClickZoomEffect(holder.statucForBtn);

            // The listener is replaced on every bind so that a recycled button acts on the task
            // currently shown in its row.
            holder.statucForBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.status == 0) {
                        // An action type above the length of SecondaryActivity.sLayoutIds is
                        // treated as a game id and launched. Values from 0 up to and including
                        // that length open the secondary page with that id, and negative values do
                        // nothing. Example: with 20 layout ids, 25 launches game 25 and 12 opens
                        // page 12.
                        if (info.actionType > SecondaryActivity.sLayoutIds.length) {
                            startGameTaskById(info.actionType);
                        } else if (info.actionType >= 0) {
                            // Action 12 is refused with a toast for visitor accounts instead of
                            // opening its page.
                            if (info.actionType == 12
                                    && getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class).isVistor) {
                                ToastView.show(R.string.msg_vistor_bindphone);
                            } else {
                                Bundle bundle = new Bundle();
                                // Marks the secondary page as opened from a diamond task.
                                bundle.putBoolean("IS_DIAMOND_MISSION", true);
                                // Action 19 opens page 18 rather than a page numbered 19.
                                if (info.actionType == 19) {
                                    enterSecondaryPage(18, bundle);
                                } else {
                                    enterSecondaryPage(info.actionType, bundle);
                                }
                            }
                        }
                    } else if (info.status == 1) {
                        if (info.status == 1) {
                            getComponent(DiamondsMission.class).receiveDiamonds(getContext(), info.id);
                        }
                    }
                }
            });

        }

        class ViewHolder {
            ImageView icon, missionFinished;
            TextView title, diamondNum;
            StrokeTextView statucForBtn;

        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A link to another host is handed to an external app, and returning true stops the
            // WebView from loading it. Same-host links are loaded here, the progress bar is shown,
            // and the back-button level is set to false.
            if (!Uri.parse(URL).getHost().equals(Uri.parse(url).getHost())) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    ToastView.show("请安装浏览器后重新尝试！");
                }
                return true;
            }
            view.loadUrl(url);
            mProgressBar.setVisibility(View.VISIBLE);
            mSecondaryPageController.setBackButtonLevel(false);
            return true;
        }

        @Override
        public void onPageFinished(WebView viwe, final String url) {
            super.onPageFinished(viwe, url);
            // The back-button level is true only on the start page when SecondaryPageController
            // reports isFromPrimaryLevel; any other page sets it to false.
            if (url.startsWith(URL) && mSecondaryPageController.isFromPrimaryLevel()) {
                mSecondaryPageController.setBackButtonLevel(true);
            } else {
                mSecondaryPageController.setBackButtonLevel(false);
            }
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On a load error the WebView is hidden and the blank placeholder is shown if the
            // layout contains it.
            mWebView.setVisibility(View.GONE);
            final View blankView = findViewById(R.id.blank_activity);
            if (blankView != null) {
                blankView.setVisibility(View.VISIBLE);
            }
        }
    }
}
