/*
 * Shows the shop web page inside a WebView and lets that page call back into the app to open games
 * or pages and to copy text. onCreate wires the progress bar, a WebViewClient and a script object
 * named "shopping", then loads the shop URL with the stored user's id and token appended. The
 * client keeps same-host links in the WebView and sends other hosts to an external app. After each
 * page finishes, it sets the secondary page's back-button level by whether the URL starts with the
 * shop index URL. Back presses go back through web history until that index is reached, then
 * finish the controller.
 */
package com.selmetix.chesshall.controller;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.NavigateToGameComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.ToastView;

import java.util.Locale;

public class ShoppingPageController extends FragmentController {
	/**
	 * Used both as the base that is loaded and as the prefix that marks the index page in
	 * onPageFinished and onBackPressed.
	 */
	private final static String URL="http://mall.shop.example/#/index";
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private SecondaryPageController mSecondaryPageController;
	
	/**
	 * Used only to post the delayed back-button update; onDestory clears its pending callbacks.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			
		};
	};
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		
		// Expects the hosting context to be a SecondaryActivity whose controller is a
		// SecondaryPageController; otherwise these casts throw ClassCastException.
		SecondaryActivity secondActivity=(SecondaryActivity) getContext();
		mSecondaryPageController=(SecondaryPageController) secondActivity.getController();
		mProgressBar=(ProgressBar) findViewById(R.id.progressBar_shopping);
		mWebView=(WebView) findViewById(R.id.webView);
		WebSettings webSettings=mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			};
		});
		Object obj=null;
		// From API 17 the WebView exposes only methods marked @JavascriptInterface, so the
		// annotated object is built there. Older versions expose all public methods, so a plain
		// object with the same behaviour is used.
		if(Build.VERSION.SDK_INT>=17){
			obj=new Object(){
				@JavascriptInterface
				public void onNavigateToGame(int gameId){
					// Ids that GameManager knows open that game through NavigateToGameComponent
					// with source 7. Any other id is treated as a secondary page: 16 logs an event
					// and opens page 16 with a "RefreshUserInfo" flag, 20 opens page 3 with
					// "SetSelection", and the rest open the page with the same id.
					GameInfo game=GameManager.getInstance().findGameById(gameId);
					if(game!=null){
						NavigateToGameComponent comp=getComponent(NavigateToGameComponent.class);
						comp.navigate(gameId,7);
					}else{
						if(gameId==16){
							Statistics.onEvent(getContext(), "Shopping_Recharge");
							Bundle bundle=new Bundle();
							bundle.putString("RefreshUserInfo", "");
							enterSecondaryPage(16, bundle);
						}else if(gameId==20){
							Statistics.onEvent(getContext(), "Shopping_NormalQ");
							Bundle bundle=new Bundle();
							bundle.putString("SetSelection", "");
							enterSecondaryPage(3, bundle);
						}else{
							enterSecondaryPage(gameId);
						}
					}
				}
				@JavascriptInterface
				public void onClipText(String text){
					ClipboardManager cmb = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
					// The clip label and the toast use the same text, a notice that the content
					// was copied to the clipboard.
					cmb.setPrimaryClip(ClipData.newPlainText("内容已经复制到剪切板", text));
					ToastView.show("内容已经复制到剪切板");
				}
			};
		}else{
			obj=new Object(){
				@SuppressWarnings("unused")
				public void onNavigateToGame(int gameId){
					GameInfo game=GameManager.getInstance().findGameById(gameId);
					if(game!=null){
						NavigateToGameComponent comp=getComponent(NavigateToGameComponent.class);
						comp.navigate(gameId,7);
					}else{
						// Same routing as the annotated version: known game, then 16, 20, or the
						// id itself as a page.
						switch (gameId) {
						case 16:{
							Statistics.onEvent(getContext(), "Shopping_Recharge");
							Bundle bundle=new Bundle();
							bundle.putString("RefreshUserInfo", "");
							enterSecondaryPage(16, bundle);
							break;
						}
						case 20:{
							Statistics.onEvent(getContext(), "Shopping_NormalQ");
							Bundle bundle=new Bundle();
							bundle.putString("SetSelection", "");
							enterSecondaryPage(3, bundle);
							break;
						}
						default:
							enterSecondaryPage(gameId);
							break;
						}
					}
				}
				@SuppressWarnings("unused")
				public void onClipText(String text){
					ClipboardManager cmb = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
					cmb.setPrimaryClip(ClipData.newPlainText("内容已经复制到剪切板", text));
					ToastView.show("内容已经复制到剪切板");
				}
			};
		}
		// Scripts on the page reach the methods above through the global name "shopping", for
		// example shopping.onNavigateToGame(id).
		mWebView.addJavascriptInterface(obj, "shopping");
		// Requires user info in local storage, because info is dereferenced right away. With id 42
		// and token "abc", the loaded URL is URL followed by "?uid=42&token=abc".
		Models.UserInfo info=getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		String params = String.format(Locale.getDefault(),"?uid=%s&token=%s", String.valueOf(info.id),info.token);
		mWebView.loadUrl(URL+params);
	}
	
	private class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hosts are compared ignoring case. If the shop host is null or differs, the URL goes
			// to ACTION_VIEW, and a missing handler is silently ignored. Returning true stops the
			// WebView from loading that URL itself.
			String shopHost=Uri.parse(URL).getHost();
			if(shopHost==null||!shopHost.equalsIgnoreCase(Uri.parse(url).getHost())){
				try{
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(ActivityNotFoundException e){
				}
				return true;
			}
			// Same-host links load here with the progress bar shown again; onPageFinished or
			// onReceivedError hides it.
			mProgressBar.setVisibility(View.VISIBLE);
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, final String url) {
			super.onPageFinished(view, url);
			// The level changes after a one-second delay: true for the index URL or any URL that
			// extends it, false for deeper pages.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if(url.startsWith(URL)){
						mSecondaryPageController.setBackButtonLevel(true);
					}else{
						mSecondaryPageController.setBackButtonLevel(false);
					}
				}
			}, 1000);
			mProgressBar.setVisibility(View.GONE);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On a load error, the WebView and progress bar are replaced by the blank view.
			mWebView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			findViewById(R.id.shopping_blank).setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onBackPressed() {
		String url=mWebView.getUrl();
		// A null URL or the index page finishes the controller; any other page steps back. The
		// press is always reported as handled.
		if(url!=null&&!url.startsWith(URL)){
			mWebView.goBack();
		}else{
			finish();
		}
		return true;
	}
	
	
	@Override
	public void onDestory() {
		super.onDestory();
		mWebView.clearCache(true);
		// Pending delayed callbacks are removed before the WebView is destroyed, so none of them
		// runs against a torn-down page.
		mHandler.removeCallbacksAndMessages(null);
		mWebView.destroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//如果有未提交的任务，回来之后要检查提交；
		AppUtils.checkMissonTaskForGameId(this);
	}
	
	
}
