package com.selmetix.chesshall.controller;

import static com.selmetix.chesshall.controller.LoginPageTest.nick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.view.CropPhotoActivty;
import com.selmetix.chesshall.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Change head (18) from the profile: a built-in head, or a photo from the gallery or the camera cropped by CropPhotoActivty. */
@Config(shadows = FdImageDecoder.class)
public class ChangeHeadTest extends HallTestBase {

	/** A built-in head is sent on back (0x7117); the profile shows it, also when opened again. */
	@Test
	public void builtInHeadSentOnBack() throws Exception {
		Screens screens = pickHead();
		assertEquals(View.VISIBLE, screens.find(R.id.image_picked5).getVisibility());
		screens.click(R.id.head2);
		assertEquals(View.VISIBLE, screens.find(R.id.image_picked2).getVisibility());
		assertEquals(View.INVISIBLE, screens.find(R.id.image_picked5).getVisibility());
		assertEquals(R.drawable.head2, headRes(screens));
		assertFalse(mServer.getReceivedIds().contains(0x7117));

		screens.back();
		waitFor("the new head on the profile", () -> headRes(screens) == R.drawable.head2);
		assertTrue(mServer.getReceivedIds().contains(0x7117));
		assertEquals("1", user().avatar);
		assertEquals(Models.AvataType.DEFAULT, user().avatarType);

		// The server keeps it: after a new login the hall's user data (0x710E) brings it back.
		screens.back();
		logInAgain(screens);
		assertEquals("1", user().avatar);
		screens.click(R.id.layout_mine);
		assertEquals(R.drawable.head2, headRes(screens));
	}

	/** Back with a built-in head but no network: nothing is sent, and the head stored before stays. */
	@Test
	public void builtInHeadOfflineKeepsOldHead() throws Exception {
		Screens screens = pickHead();
		screens.click(R.id.head2);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		screens.back();
		HallDialogs.settle();
		assertEquals(screens.top().getString(R.string.msg_upload_image_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(mServer.getReceivedIds().contains(0x7117));
		assertEquals("4", user().avatar);
		assertEquals(Models.AvataType.DEFAULT, user().avatarType);
	}

	/** Logs tester01 in again from the login page; the page stores a fresh user, the hall's login fills it from the server. */
	static void logInAgain(Screens screens) throws Exception {
		MainActivity main = (MainActivity) screens.bottom();
		LoginPageTest.openLogin(main, screens);
		screens.type(R.id.et_userName, "tester01");
		screens.type(R.id.et_password, "abc123");
		screens.click(R.id.btn_login);
		waitFor("the hall logged in again", () -> screens.follow() == 1 && user().isLogined() && user().date != null);
	}

	/** A gallery photo goes through the crop page: uploaded, sent (0x7117), shown on the pick page and the profile. */
	@Test
	public void galleryPhotoCroppedAndUploaded() throws Exception {
		Screens screens = pickHead();
		screens.click(R.id.btn_photo_gallery);
		Intent pick = screens.nextOutside();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.png"));
		shadowOf(screens.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		useCrop(screens);

		File head = new File(user().avatar);
		assertEquals(Models.AvataType.CUSTOM, user().avatarType);
		assertEquals("head.jpg", head.getName());
		assertTrue(head.length() > 0);
		assertEquals(Uri.fromFile(head), ReflectionHelpers.getField(screens.find(R.id.image_headIcon), "mUri"));
		screens.back();
		assertEquals(Uri.fromFile(head), ReflectionHelpers.getField(screens.find(R.id.image_headIcon), "mUri"));
	}

	/** The camera writes its photo to imgs/temp.jpg; leaving the crop page keeps the old head, using it sets the new one. */
	@Test
	public void cameraPhotoCropExitThenUse() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Screens screens = pickHead();
		screens.click(R.id.btn_take_photo);
		Intent capture = screens.nextOutside();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(MediaScanner.CONTENT, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		File temp = new File(MediaScanner.sScanned);
		assertEquals("temp.jpg", temp.getName());
		photo(temp);
		shadowOf(screens.top()).receiveResult(capture, Activity.RESULT_OK, null);
		screens.follow();
		assertTrue(screens.top() instanceof CropPhotoActivty);
		screens.click(R.id.btn_exit);
		assertEquals(3, screens.depth());
		assertEquals(R.drawable.head5, headRes(screens));
		assertEquals(Models.AvataType.DEFAULT, user().avatarType);

		screens.click(R.id.btn_take_photo);
		capture = screens.nextOutside();
		shadowOf(screens.top()).receiveResult(capture, Activity.RESULT_OK, null);
		useCrop(screens);
		assertEquals(Models.AvataType.CUSTOM, user().avatarType);
		assertFalse(temp.exists());
	}

	/** The crop page shows the photo; "use" crops, uploads and returns the file to the pick page. */
	private void useCrop(Screens screens) throws Exception {
		screens.follow();
		assertTrue(screens.top() instanceof CropPhotoActivty);
		View decor = screens.top().getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
		screens.click(R.id.btn_use);
		waitFor("the pick page again", () -> screens.follow() == 3);
		assertEquals(1, Collections.frequency(mServer.getReceivedIds(), 0x7117));
	}

	private Screens pickHead() throws Exception {
		storeAccount("tester01", "abc123");
		MainActivity main = launchHall();
		waitFor("the login", () -> mServer.getReceivedIds().contains(0x7153) && "测试玩家".equals(nick(main)));
		Screens screens = new Screens(main);
		screens.click(R.id.layout_mine);
		screens.click(R.id.change_head_icon);
		assertEquals(main.getString(R.string.title_change_head), screens.title());
		return screens;
	}

	private static File photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Android's media provider, as far as a camera intent needs it: Android turns the intent's
	 * file Uri into a content Uri by asking it to scan the file.
	 */
	public static class MediaScanner extends ContentProvider {
		static final Uri CONTENT = Uri.parse("content://media/external/images/media/1");
		static String sScanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			sScanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, CONTENT);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static int headRes(Screens screens) {
		return shadowOf(((ImageView) screens.find(R.id.image_headIcon)).getDrawable()).getCreatedFromResId();
	}
}
