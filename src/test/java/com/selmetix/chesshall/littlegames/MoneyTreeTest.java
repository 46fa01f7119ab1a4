package com.selmetix.chesshall.littlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.littlegames.moneytree.MoneytreeImage;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.SecondaryActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Money tree: a shake (the accelerometer) or a tap asks for a package (0x10007153), a fruit falls,
 * and the package dialog claims it into the bag (0x10007154, then the bag 0x7150).
 */
public class MoneyTreeTest extends LittleGamesTestBase {

	private SensorManager mSensors;

	@Before
	public void addAccelerometer() {
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * The shake drops a fruit and the dialog shows the package, already claimed into the bag; its
	 * button opens the bag page. A tap during the countdown gets the server's wait as a toast.
	 */
	@Test
	public void shakeDropsFruitAndClaimsPackageIntoBag() throws Exception {
		LittleGamesAvtivity game = openGame(R.id.startgame_moneytree);
		waitFor("the bag and the package", () -> gameIds().contains(0x10007153) && mServer.getReceivedIds().contains(0x7150));
		settle();
		assertEquals(1, countOf(0x7149));
		assertEquals(1, countOf(0x7150));
		assertEquals("测试玩家", text(game, R.id.nickName));
		assertEquals("x800 ", text(game, R.id.diamonds));

		shake();
		waitTicking("the package dialog", () -> dialogWith(R.id.btn_getPackage) != null);
		assertEquals(1, fallen(game));
		waitFor("the claim and the bag", () -> gameIds().contains(0x10007154) && countOf(0x7150) == 2);
		settle();
		assertEquals(Arrays.asList(0x10007153, 0x10007154), gameIds());
		Models.MyBagInfo bag = local().get(Models.MY_BAG, Models.MyBagInfo.class);
		assertEquals(1, bag.myBagListInfos.size());
		Models.BagConfigInfo item = bag.getBagItemInfosById(bag.myBagListInfos.get(0).id);
		Dialog dialog = dialogWith(R.id.btn_getPackage);
		assertEquals(item.title + "x" + bag.myBagListInfos.get(0).count, text(dialog, R.id.titleAndNum));
		assertTrue(text(dialog, R.id.pContent).endsWith("使用方法：请到背包中查看并及时使用"));
		String wait = ((MoneytreeImage) game.findViewById(R.id.moneytree_tree_text)).getText();
		assertTrue(wait, wait.matches("还有(01:00:00|00:59:\\d\\d)才能摇"));

		click(dialog, R.id.btn_getPackage);
		assertBagPage(shadowOf(game).getNextStartedActivity());

		game.findViewById(R.id.moneytree_container).performClick();
		waitFor("the countdown", () -> gameIds().size() == 3);
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("对不起，您还有00:59:"));
		assertFalse(spinnerShowing());

		// The hall refreshed the user: the header follows.
		Models.UserInfo user = local().get(Models.USER_INFO, Models.UserInfo.class);
		user.nickName = "新昵称";
		user.score = 1234;
		local().save(Models.USER_INFO, user);
		EventDispatcher.dispatch("USERINFO_CHANGED");
		assertEquals("新昵称", text(game, R.id.nickName));
		assertEquals("x1234 ", text(game, R.id.diamonds));

		game.findViewById(R.id.toMybag).performClick();
		assertBagPage(shadowOf(game).getNextStartedActivity());
	}

	/** A full bag (16 items): a shake shows the bag-full dialog instead, whose button leads to the bag page. */
	@Test
	public void fullBagShowsItsDialog() throws Exception {
		mServer.putInBag("tester01", 13, 16);
		LittleGamesAvtivity game = openGame(R.id.startgame_moneytree);
		waitFor("the bag", () -> local().get(Models.MY_BAG, Models.MyBagInfo.class).myBagListInfos.size() == 16);
		settle();
		shake();
		settle();
		Dialog full = dialogWith(R.id.mybagfull_clearUp);
		click(full, R.id.mybagfull_clearUp);
		assertFalse(full.isShowing());
		assertBagPage(shadowOf(game).getNextStartedActivity());
		assertFalse(gameIds().contains(0x10007154));
	}

	/** The page left and closed at once, before the package it asked for has come: the late answer is dropped. */
	@Test
	public void pageClosedBeforeThePackageComes() throws Exception {
		ActivityController<LittleGamesAvtivity> page = gamePage(loggedInHall(), R.id.startgame_moneytree);
		// Not idled after the start, so the package's answer can only be handled after the close.
		page.create().start().postCreate(null).resume();
		page.get().findViewById(R.id.btn_back1).performClick();
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
		waitFor("the package", () -> gameIds().contains(0x10007153));
		settle();
		assertEquals(Arrays.asList(0x10007153), gameIds());
	}

	private void shake() {
		Sensor accelerometer = mSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {18f, 3f, 9.8f}).setTimestamp(1).build());
	}

	private static void assertBagPage(Intent intent) {
		assertEquals(SecondaryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(25, intent.getIntExtra("page", -1));
		assertFalse(intent.getBooleanExtra("fromPrimaryLevel", true));
	}

	/** The fruits gone from the tree. */
	private static int fallen(LittleGamesAvtivity game) {
		ViewGroup tree = game.findViewById(R.id.moneytree_container);
		int n = 0;
		for (int i = 0; i < 10; i++) {
			n += tree.getChildAt(i).getVisibility() == View.GONE ? 1 : 0;
		}
		return n;
	}

	private int countOf(int id) {
		int n = 0;
		for (int i : mServer.getReceivedIds()) {
			n += i == id ? 1 : 0;
		}
		return n;
	}
}
