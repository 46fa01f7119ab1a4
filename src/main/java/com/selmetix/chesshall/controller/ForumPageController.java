/*
 * Shows the hall forum in a WebView, signed in by the stored user's id and token in the query
 * string. Links open inside the same view, and the progress bar follows loading. A load error
 * swaps in a blank view. Each finished page tells the secondary page controller whether its URL
 * lies under the forum address.
 */
package com.selmetix.chesshall.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.Locale;

/**
 * Page 24: the hall forum, a web page opened for the logged-in user.
 */
public class ForumPageController extends FragmentController {
	private final static String URL = "http://bbs.gamehall.example/forum.php";
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private SecondaryPageController mSecondaryPageController;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);

		// The host must be a SecondaryActivity whose controller is a SecondaryPageController, or
		// these casts throw.
		SecondaryActivity secondActivity = (SecondaryActivity) getContext();
		mSecondaryPageController = (SecondaryPageController) secondActivity.getController();
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar_forum);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			};
		});

		Models.UserInfo info = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		// Example: id 42 and token abc give "?uid=42&token=abc", with both values inserted as they
		// are.
		String params = String.format(Locale.getDefault(), "?uid=%s&token=%s", String.valueOf(info.id), info.token);
		mWebView.loadUrl(URL + params);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mProgressBar.setVisibility(View.VISIBLE);
			view.loadUrl(url);
			// Returning true after loading here keeps every link in this WebView instead of
			// passing it to another app.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Inside the forum the back button goes back a web page.
			mSecondaryPageController.setBackButtonLevel(url.startsWith(URL));
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Nothing in this class makes the WebView visible again after an error.
			mWebView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			findViewById(R.id.forum_blank).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onBackPressed() {
		String url = mWebView.getUrl();
		// A null URL, before any page has loaded, closes the page. A URL outside the forum address
		// goes back one web page.
		if (url != null && !url.startsWith(URL)) {
			mWebView.goBack();
		} else {
			finish();
		}
		return true;
	}

	@Override
	public void onDestory() {
		super.onDestory();
		mWebView.clearCache(true);
	}
}
