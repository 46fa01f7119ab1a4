package com.selmetix.chesshall.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.view.SecondaryActivity;
import com.selmetix.chesshall.view.custom.GameIconView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Game tiles on screen, and the package installer and launcher that the hall hands games to. */
final class HallGames {

	private HallGames() {
	}

	/** The visible tile showing this name under root, or null. */
	static GameIconView tile(View root, String name) {
		for (GameIconView tile : tiles(root)) {
			if (name.equals(name(tile))) {
				return tile;
			}
		}
		return null;
	}

	static String name(GameIconView tile) {
		return ((TextView) tile.findViewById(R.id.name)).getText().toString();
	}

	/** The visible tiles under root, in layout order. */
	static List<GameIconView> tiles(View root) {
		List<GameIconView> tiles = new ArrayList<GameIconView>();
		collect(root, tiles);
		return tiles;
	}

	private static void collect(View view, List<GameIconView> tiles) {
		if (view instanceof GameIconView) {
			if (view.getVisibility() == View.VISIBLE) {
				tiles.add((GameIconView) view);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), tiles);
			}
		}
	}

	/** A tap on the tile's icon. */
	static void tap(GameIconView tile) {
		tile.findViewById(R.id.icon_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The root view of the hall's game pager page. */
	@SuppressWarnings("deprecation")
	static View pagerPage(Activity main, int index) {
		for (Fragment page : main.getFragmentManager().getFragments()) {
			Bundle args = page.getArguments();
			if (page.getView() != null && args != null && args.containsKey("ids") && args.getInt("page") == index) {
				return page.getView();
			}
		}
		return null;
	}

	/** Names on the hall's first pager page. */
	static List<String> firstPageNames(Activity main) {
		return pageNames(main, 0);
	}

	/** Names on the hall's pager page, none when that page is not built. */
	static List<String> pageNames(Activity main, int index) {
		List<String> names = new ArrayList<String>();
		View page = pagerPage(main, index);
		if (page != null) {
			for (GameIconView tile : tiles(page)) {
				names.add(name(tile));
			}
		}
		return names;
	}

	/** Clicks the view that opens a secondary page and brings that page up. */
	static ActivityController<SecondaryActivity> openPage(Activity from, int viewId) throws InterruptedException {
		from.findViewById(viewId).performClick();
		Intent page = nextStarted("the page", i -> i.getComponent() != null
				&& SecondaryActivity.class.getName().equals(i.getComponent().getClassName()));
		return Robolectric.buildActivity(SecondaryActivity.class, page).setup();
	}

	/** The list's rows on screen. */
	static List<View> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits for an activity start that matches, dropping the others started before it. */
	static Intent nextStarted(String what, Predicate<Intent> matches) throws InterruptedException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] found = new Intent[1];
		for (int i = 0; i < 400 && found[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next; found[0] == null && (next = app.getNextStartedActivity()) != null;) {
				if (matches.test(next)) {
					found[0] = next;
				}
			}
			if (found[0] == null) {
				Thread.sleep(50);
			}
		}
		if (found[0] == null) {
			throw new AssertionError("timed out waiting for " + what);
		}
		return found[0];
	}

	static boolean isInstaller(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType());
	}

	/**
	 * What the system installer does once the user confirms: the package is there, the broadcast
	 * goes out (to host's receivers; none before the hall runs).
	 */
	static void installPackage(Activity host, String packageName, int versionCode, long size) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(packageName);
		stats.codeSize = size;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).addPackage(info, stats);
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new ActivityInfo();
		game.activityInfo.packageName = packageName;
		game.activityInfo.name = packageName + ".GameActivity";
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).setPackage(packageName), game);
		broadcast(host, Intent.ACTION_PACKAGE_ADDED, packageName);
	}

	/** What the system uninstaller does once the user confirms. */
	static void removePackage(Activity host, String packageName) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
		broadcast(host, Intent.ACTION_PACKAGE_REMOVED, packageName);
	}

	/**
	 * Delivers the package broadcast to the receivers registered for it. Android hands such a
	 * receiver the activity that registered it (Robolectric the application), so host stands in.
	 */
	private static void broadcast(Activity host, String action, String packageName) {
		if (host == null) {
			return;
		}
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.intentFilter.match(action, null, "package", intent.getData(), null, "") >= 0) {
				wrapper.getBroadcastReceiver().onReceive(host, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
