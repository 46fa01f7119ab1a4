// Stand-in for ShareSDK's one-key share module (the hall's customised copy): collects the share
// content and hands it to Android's own share sheet (ACTION_SEND) instead of ShareSDK's platform
// grid.
package cn.sharesdk.onekeyshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	private static final String TAG = OnekeyShare.class.getSimpleName();

	/**
	 * Told when the share closes without anything being shared.
	 */
	public interface CancelDirectly {
		void onCancel();
	}

	private String mTitle;
	private String mTitleUrl;
	private String mComment;
	private String mSite;
	private String mSiteUrl;
	private String mImageUrl;
	private String mText;
	private String mUrl;
	private boolean mIsSSODisabled;
	private PlatformActionListener mCallback;

	public void disableSSOWhenAuthorize() {
		mIsSSODisabled = true;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleUrl(String titleUrl) {
		mTitleUrl = titleUrl;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public void setSite(String site) {
		mSite = site;
	}

	public void setSiteUrl(String siteUrl) {
		mSiteUrl = siteUrl;
	}

	/**
	 * show() never reads this here and sends text only, whereas ShareSDK's OnekeyShare shares the
	 * image.
	 */
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Stored but never called in this stub; in ShareSDK's OnekeyShare this listener gets each
	 * platform's completion, error or cancel.
	 */
	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void show(Context context, CancelDirectly cancelListener) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		String text = mText != null ? mText : mComment;
		if (mUrl != null && (text == null || !text.contains(mUrl))) {
			text = text == null ? mUrl : text + " " + mUrl;
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, mSite);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No share target", e);
			if (cancelListener != null) {
				cancelListener.onCancel();
			}
		}
	}
}
