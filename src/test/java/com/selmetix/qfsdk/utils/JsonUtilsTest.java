/*
 * Checks JsonUtils converting a QFPayResult to JSON and back, including lenient reads and null on
 * bad input.
 */
package com.selmetix.qfsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selmetix.qfsdk.transaction.QFPayResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric supplies a working org.json; the plain Application keeps the app's own one from
 * starting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonUtilsTest {

	@Test
	public void payResultRoundTripsAndLeavesOutNulls() throws Exception {
		QFPayResult result = new QFPayResult(0);
		result.orderId = "o-1";
		result.price = 600;
		JSONObject json = JsonUtils.toJsonObject(result);
		// userId was never set, so the test expects it to be left out rather than written as null.
		assertFalse(json.has("userId"));
		QFPayResult back = JsonUtils.fromJson(json.toString(), QFPayResult.class);
		assertEquals("o-1", back.orderId);
		assertEquals(600, back.price);
		assertTrue(back.isSuccess());
	}

	@Test
	public void missingFieldKeepsDefaultAndNullTextBecomesNull() {
		// Expected reads: the text "null" becomes null, "12" becomes int 12, and the absent
		// statusCode stays -1.
		QFPayResult back = JsonUtils.fromJson("{\"orderId\":\"null\",\"price\":\"12\"}", QFPayResult.class);
		assertNull(back.orderId);
		assertEquals(12, back.price);
		assertEquals(-1, back.statusCode);
		assertFalse(back.isSuccess());
		// Unparsable text should give null instead of throwing.
		assertNull(JsonUtils.fromJson("not json", QFPayResult.class));
	}
}
