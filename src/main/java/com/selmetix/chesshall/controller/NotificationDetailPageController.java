/*
 * Shows one notice, reading the title, content, publisher and time from the arguments under the
 * keys that NotificationPageController writes.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.util.AppUtils;

public class NotificationDetailPageController extends FragmentController {

	@Override
	public void onCreate(Bundle argments) {
        super.onCreate(argments);
        String title = argments.getString("title");
        String content = argments.getString("content");
        String publisher = argments.getString("publisher");
        // The time is a long timestamp, formatted with AppUtils.formateDate(ts, 0), the same
        // format the notice list uses.
        long ts = argments.getLong("time");
        ((TextView)findViewById(R.id.noticedetail_tile)).setText(title);
        ((TextView)findViewById(R.id.noticedetail_time)).setText(AppUtils.formateDate(ts, 0));
        ((TextView)findViewById(R.id.noticedetail_content)).setText(content);
        ((TextView)findViewById(R.id.noticedetail_sender)).setText(publisher);

	}

}
