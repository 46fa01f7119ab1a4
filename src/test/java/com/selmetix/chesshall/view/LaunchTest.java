package com.selmetix.chesshall.view;

import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.selmetix.chesshall.HallTestBase;
import com.selmetix.chesshall.R;

import org.junit.Test;

public class LaunchTest extends HallTestBase {

	@Test
	public void launcherOpensHallAndVisitorLogsIn() throws Exception {
		MainActivity main = launchHall();
		TextView nick = (TextView) main.findViewById(R.id.nick_name);
		String before = nick.getText().toString();
		waitFor("login", () -> !nick.getText().toString().equals(before));
		assertNotEquals(before, nick.getText().toString());
	}
}
