package com.selmetix.chesshall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selmetix.chesshall.view.LoadingActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The channels set as meta-data in the manifest reach the servers they are sent to. */
public class ManifestMetaDataTest extends HallTestBase {

	/**
	 * First start: the visitor registration carries QF_USER_CHANNEL_ID to the hall server, and the
	 * statistics records carry UMENG_CHANNEL.
	 */
	@Test
	public void channelsReachHallAndStatisticsServers() throws Exception {
		ReflectionHelpers.setStaticField(LoadingActivity.class, "sStatisticsInited", false);
		launchHall();
		waitFor("the registration and an event", () -> !mServer.getReceivedBodies(0x7101).isEmpty()
				&& mServer.getStatisticsPosts().stream().anyMatch(p -> p.startsWith("/ums/postEvent ")));
		assertEquals(20001, new JSONObject(mServer.getReceivedBodies(0x7101).get(0)).getInt("userChannel"));
		List<String> posts = mServer.getStatisticsPosts();
		assertFalse(posts.isEmpty());
		for (String post : posts) {
			if (post.startsWith("/ums/postEvent ")) {
				assertEquals("official", new JSONObject(post.substring(post.indexOf(' ') + 1)).getString("channel"));
			}
		}
	}
}
