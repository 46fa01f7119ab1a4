package com.dralevan.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The dralevan SDK utilities, called as their public entries are (nothing in the tree calls them). */
@RunWith(RobolectricTestRunner.class)
public class DralevanUtilTest {
	private Application mApp;

	@Before
	public void freshStorage() {
		// Each test is a new process: the shared storage and database helper start anew.
		ReflectionHelpers.setStaticField(LogStorage.class, "instance", null);
		DatabaseHelper.release();
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Upload records: each is stored pending as "<RSA key>_<encoded device info>"; the lowest
	 * pending index comes first, an uploaded one is skipped, and the next record purges uploaded
	 * ones below its index.
	 */
	@Test
	public void uploadRecordsGoPendingToUploaded() {
		LogStorage storage = LogStorage.getInstance(mApp);
		assertNull(storage.getNextPendingLog());
		assertEquals(-1, storage.getMaxDataIndex(0));
		assertTrue(storage.saveRecord(1, 5) > 0);
		assertTrue(storage.saveRecord(1, 3) > 0);
		assertEquals(5, storage.getMaxDataIndex(0));

		LogRecord first = storage.getNextPendingLog();
		assertEquals(3, first.dataIndex);
		String[] parts = first.log.split("_");
		assertEquals(2, parts.length);
		assertEquals(256, Base64.decode(parts[0], Base64.DEFAULT).length);
		byte[] content = Base64.decode(parts[1], Base64.DEFAULT);
		assertTrue(content.length >= 32 && content.length % 16 == 0);

		storage.markUploaded(3);
		assertEquals(5, storage.getNextPendingLog().dataIndex);
		storage.markUploaded(5);
		assertNull(storage.getNextPendingLog());
		storage.saveRecord(1, 4);
		// The uploaded 5 is not below the new index 4, so it stays.
		assertEquals(4, storage.getNextPendingLog().dataIndex);
		assertEquals(5, storage.getMaxDataIndex(0));
	}

	/** Stored values: an int per key replaced, a set of strings per key, and the one stored string. */
	@Test
	public void storedValuesKeepTheirRules() {
		LogStorage storage = LogStorage.getInstance(mApp);
		assertEquals(0, storage.getIntValue(7, 0));
		storage.putIntValue(7, 10);
		storage.putIntValue(7, 11);
		assertEquals(11, storage.getIntValue(7, 0));

		assertEquals("a", storage.addStringValue(2, "a"));
		storage.addStringValue(2, "b");
		String both = storage.addStringValue(2, "a");
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(both.split(","))));
		assertEquals(both, storage.addStringValue(2, ""));

		assertEquals("", storage.getStoredString(0));
		storage.putStringValue(1, "first");
		storage.putStringValue(9, "second");
		storage.putStringValue(9, "");
		assertEquals("second", storage.getStoredString(3));
	}

	/** Local log lines: the 4 newest, newest first, joined by the separator; cleared lines are gone. */
	@Test
	public void recentLogsAreTheFourNewest() {
		LogStorage storage = LogStorage.getInstance(mApp);
		assertEquals("", storage.getRecentLogs());
		for (String line : new String[] {"one", "two", "", "three", "four", "five"}) {
			storage.addLog(line);
		}
		assertEquals("five\tnext data\tfour\tnext data\tthree\tnext data\ttwo", storage.getRecentLogs());
		storage.clearLogs();
		assertEquals("", storage.getRecentLogs());
	}

	/** deflate gives zlib data that inflates back; a lead byte frames it as lead, data, 'z'. */
	@Test
	public void deflateInflatesBackAndFrames() throws Exception {
		byte[] text = "the hall the hall the hall the hall".getBytes("UTF-8");
		byte[] plain = new Compressor().deflate(text, (byte) 0, (byte) 0);
		assertArrayEquals(text, inflate(plain));
		byte[] framed = new Compressor().deflate(text, (byte) 7, (byte) 0);
		assertEquals(plain.length + 2, framed.length);
		assertEquals(7, framed[0]);
		assertEquals('z', framed[framed.length - 1]);
		assertArrayEquals(plain, Arrays.copyOfRange(framed, 1, framed.length - 1));
	}

	/** md5Hex is the 32-char lowercase MD5, bytes below 16 padded with a zero. */
	@Test
	public void md5HexPadsEveryByte() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5Hex("abc".getBytes("UTF-8")));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.md5Hex(new byte[0]));
	}

	/** The SIM's state codes, and its subscriber id only with READ_PHONE_STATE. */
	@Test
	public void simInfoReadsStateAndIdWithPermission() {
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		SimInfo info = new SimInfoReader().getSimInfo(mApp);
		assertEquals(5, info.simState);
		assertEquals("", info.subscriberId);

		shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
		info = new SimInfoReader().getSimInfo(mApp);
		assertEquals(2, info.simState);
		assertEquals("460001234567890", info.subscriberId);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(1, new SimInfoReader().getSimInfo(mApp).simState);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
		assertEquals(0, new SimInfoReader().getSimInfo(mApp).simState);
	}

	private static byte[] inflate(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		while (!inflater.finished()) {
			out.write(buffer, 0, inflater.inflate(buffer));
		}
		inflater.end();
		return out.toByteArray();
	}
}
