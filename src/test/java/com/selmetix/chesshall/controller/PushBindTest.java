package com.selmetix.chesshall.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.model.Models;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The push bind (stand-in push service, the hall's PushReceiver) and the push ids the hall sends with 0x7146. */
public class PushBindTest extends HallTestBase {

	/** After the login the hall binds to push; the bound ids reach the hall server for the logged-in user. */
	@Test
	public void boundPushIdsReachHallServer() throws Exception {
		launchHall();
		waitFor("the push ids", () -> mServer.getReceivedIds().contains(0x7146));
		List<Integer> ids = mServer.getReceivedIds();
		assertTrue(ids.indexOf(0x7146) > ids.indexOf(0x710E));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String pushId = prefs.getString("BaiduPushUserId", "-1");
		String channelId = prefs.getString("BaiduPushChannelId", "-1");
		assertFalse("-1".equals(pushId) || "-1".equals(channelId));
		Models.UserInfo user = user();
		for (String body : mServer.getReceivedBodies(0x7146)) {
			JSONObject sent = new JSONObject(body);
			assertEquals(pushId, sent.getString("pushId"));
			assertEquals(channelId, sent.getString("channelId"));
			assertEquals(user.id, sent.getLong("userId"));
		}
	}
}
