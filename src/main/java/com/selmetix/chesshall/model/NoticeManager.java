/*
 * Keeps one process-wide notice list, loaded lazily from the local loader on the first getNotices.
 * Each read prunes notices that expired before the last polling time. New unexpired notices are
 * appended and saved. getNotices must run before makeNoticeRead, which reads mNotices directly.
 */
package com.selmetix.chesshall.model;

import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class NoticeManager {
	private static final NoticeManager instance = new NoticeManager();

	public static synchronized NoticeManager getInstance() {
		return instance;
	}
	
	private NoticeManager() {
		
	}
	
	private Models.Notices mNotices;
	
	/**
	 * The settings are re-read on every call, and pruning changes the in-memory list without
	 * saving it.
	 */
	public Models.Notices getNotices() {
		if (mNotices == null) {
			mNotices = ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader().get(Models.NOTICES, Models.Notices.class);
		}
		
		Models.SettingsInfo settingsInfo =  ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader().get(Models.SETTINGS_INFO, Models.SettingsInfo.class);
		checkNoticeExpireState(settingsInfo.lastPollingTime);
		return mNotices;
	}
	
	public boolean updateNotices(List<Protocols.Notice> notices,long currentTime) {
                getNotices();
		
		// Walking backwards keeps the indices still to be visited valid while removing. This trims
		// the caller's own list.
		for (int i = notices.size() - 1; i >= 0; i--) {
			Protocols.Notice notice = notices.get(i);
			if (notice.expiryTime< currentTime) {
				notices.remove(i);
			}
		}
		
		if (notices.isEmpty()) {
			return false;
		}
		else {
			synchronized (mNotices) {
				mNotices.notices.addAll(notices);
				ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader().save(Models.NOTICES, mNotices);
			}
		}
		return true;
	}
	
	/**
	 * mNotices is null until getNotices has run; the index refers to the in-memory list.
	 */
	public void makeNoticeRead(int noticeIndexInDataReady) {
		mNotices.notices.get(noticeIndexInDataReady).isRead = true;
		ModelLoader.getInstance(AppUtils.getContext()).getLocalLoader().save(Models.NOTICES, mNotices);
	}
	
	private void checkNoticeExpireState(long polltime) {
		// A polling time of 0 skips pruning entirely.
		if (polltime != 0) {
			ArrayList<Protocols.Notice> notices = mNotices.notices;
			int len = notices.size();
			for (int i = len - 1; i >= 0; i--) {
				Protocols.Notice notice = notices.get(i);
				if (notice.expiryTime<polltime) {
					notices.remove(i);
				}
			}
		}
	}
}
