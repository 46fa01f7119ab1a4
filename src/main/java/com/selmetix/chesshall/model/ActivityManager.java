/*
 * Keeps one lazily loaded in-memory copy of the stored activity list and writes it back through
 * the local loader of ModelLoader. updateActivities loads the list, removes entries that expired
 * before the server time, then puts the new batch at the front and saves. saveActivities writes
 * whatever mActivities holds, which stays null until getActivities or updateActivities has run.
 */
package com.selmetix.chesshall.model;

import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 游戏活动管理器：管理游戏活动的部分接口均由该类实现
 */
public class ActivityManager {
	
	private static final ActivityManager instance=new ActivityManager();
	public static synchronized ActivityManager getInstance(){
		return instance;
	}
	
	private Models.Activities mActivities;
	
	private ActivityManager(){
		
	}
	
	/**
	 * 返回本地存储的所有活动数据
	 * 
	 * @return {@link Models.Activities}
	 */
	public Models.Activities getActivities() {
		if (mActivities == null) {
			mActivities = ModelLoader
					.getInstance(AppUtils.getContext())
					.getLocalLoader()
					.get(Models.ACTIVITIES,
							Models.Activities.class);
		}
		return mActivities;
	}

	/**
	 * 更新活动数据，并校验是否过期，过期既删除
	 * 
	 * @param datas
	 *            新的活动数据
	 * @param serviceTime
	 *            服务器数据返回时间
	 */
	public void updateActivities(final List<Protocols.Activity> datas,
			long serviceTime) {
		// Loads the list first, because the expiry check and the lock below both use mActivities.
		getActivities();
		// Runs before the new batch is added, so only older entries are checked.
		checkActivityExpireState(serviceTime);
		
		synchronized (mActivities) {
			// Reverses the caller's list in place; with stored [X] and batch [A,B], the result is
			// [B,A,X].
			Collections.reverse(datas);
			mActivities.activities.addAll(0, datas);
			ModelLoader
					.getInstance(AppUtils
							.getContext())
					.getLocalLoader().save(Models.ACTIVITIES, mActivities);
		}
	}
	
	/**
	 * 保存游戏活动数据
	 */
	public void saveActivities() {
		ModelLoader.getInstance(
				AppUtils.getContext())
				.getLocalLoader().save(Models.ACTIVITIES, mActivities);
	}

	// 从后往前检测
	private void checkActivityExpireState(long serviceTime) {
		ArrayList<Protocols.Activity> mlistDatas = mActivities.activities;
		int size = mlistDatas.size();
		// Walks from the end so that a removal never shifts an index not yet visited.
		for (int i = size - 1; i >= 0; i--) {
			Protocols.Activity infos = mlistDatas.get(i);
			if (infos.expiryTime < serviceTime) {
				mlistDatas.remove(i);
			}
		}
	}

}
