package com.selmetix.chesshall;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmetix.chesshall.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command (mvn -q -B test -Dtest=StartHall): starts the stand-in hall server,
 * runs the launcher through to the hall after a visitor login, prints the texts on screen and
 * writes a screenshot to target/hall.png (drawn with -Drobolectric.graphicsMode=NATIVE, which Robolectric's
 * native runtime here offers on x86_64 only; blank in the default legacy graphics).
 */
public class StartHall extends HallTestBase {
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	@Test
	public void start() throws Exception {
		useWifi();
		MainActivity main = launchHall();
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.game_pager);
		View marquee = main.findViewById(R.id.txt_broadcast);
		// The login's last step asks for the region games (0x7153).
		waitFor("the hall's games and broadcast", () -> pager.getChildCount() > 0 && mServer.getReceivedIds().contains(0x7153)
				&& !ReflectionHelpers.<String>getField(marquee, "mContent").isEmpty());
		idleFor(1);

		View decor = main.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, WIDTH, HEIGHT);
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		StringBuilder ids = new StringBuilder();
		for (int id : mServer.getReceivedIds()) {
			ids.append(" 0x").append(Integer.toHexString(id).toUpperCase());
		}
		System.out.println("Hall server received:" + ids);
		System.out.println("On screen:" + texts);
		System.out.println("  broadcast: " + ReflectionHelpers.getField(marquee, "mContent"));

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/hall.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}

	private static boolean inWindow(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		return xy[0] < WIDTH && xy[0] + view.getWidth() > 0 && xy[1] < HEIGHT && xy[1] + view.getHeight() > 0;
	}

	/** The texts of the TextViews on screen (not hidden, not outside the window), in view-tree order. */
	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && inWindow(view)) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
