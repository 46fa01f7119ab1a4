/*
 * Checks that PlistUtils parses a user-data plist in the old format. The template has a slot for
 * the DOCTYPE line and holds two accounts, one whose password contains a space and an escaped
 * ampersand. Both DOCTYPE forms are filled in, each result is flattened to one line and parsed,
 * and the accounts and a missing key are checked.
 */
package com.selmetix.chesshall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlistUtilsTest {
	/**
	 * The %s is where String.format puts the DOCTYPE line.
	 */
	private static final String USERDATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n%s\n<plist version=\"1.0\">\n"
			+ "<dict>\n\t<key>userdatas</key>\n\t<array>\n"
			+ "\t\t<dict>\n\t\t\t<key>username</key>\n\t\t\t<string>老玩家</string>\n"
			+ "\t\t\t<key>userpsw</key>\n\t\t\t<string>old</string>\n\t\t</dict>\n"
			+ "\t\t<dict>\n\t\t\t<key>username</key>\n\t\t\t<string>player2</string>\n"
			+ "\t\t\t<key>userpsw</key>\n\t\t\t<string>pa ss&amp;2</string>\n\t\t</dict>\n"
			+ "\t</array>\n</dict>\n</plist>\n";
	private static final String DTD = "\"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"";

	/** The old version's userdata.plist, read as UpdateCompatibilityComponent reads it, with either DOCTYPE form. */
	@Test
	public void readsOldUserData() throws Exception {
		// The two DOCTYPE forms differ only in whether the tag ends with "/>" or ">".
		for (String doctype : new String[] {"<!DOCTYPE plist PUBLIC " + DTD + "/>", "<!DOCTYPE plist PUBLIC " + DTD + ">"}) {
			String content = String.format(USERDATA, doctype).replace("\n", "");
			// This pattern removes only the "/>" form. The ">" form stays in the text and reaches
			// the parser.
			content = content.replaceAll("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"/>", "");
			PlistUtils.PLDict dict = PlistUtils.parse(content.getBytes("utf-8")).asDict();
			PlistUtils.PLArray users = dict.get("userdatas").asArray();
			assertEquals(2, users.size());
			assertEquals("老玩家", users.get(0).asDict().get("username").asString().getValue());
			assertEquals("player2", users.get(1).asDict().get("username").asString().getValue());
			// The parser turns &amp; into & and keeps the inner space.
			assertEquals("pa ss&2", users.get(1).asDict().get("userpsw").asString().getValue());
			// A key that is not in the dict gives null rather than an exception.
			assertNull(dict.get("userinfo"));
		}
	}
}
