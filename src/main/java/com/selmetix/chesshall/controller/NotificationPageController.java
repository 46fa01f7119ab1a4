/*
 * Lists the notices held by NoticeManager and opens a detail page for the one tapped. onCreate
 * shows a blank placeholder when there are no notices. Otherwise it binds them through a
 * CustomListAdapter whose row callbacks are this controller. A tap marks the notice as read by its
 * position and passes its fields to page 14 in a bundle.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.CustomListAdapter;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.NoticeManager;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;

public class NotificationPageController extends FragmentController implements CustomListAdapter.OnViewUpdateListener<Protocols.Notice> {
	
	private CustomListAdapter<Protocols.Notice> noticeListAdapter;
	
	@Override
	public void onCreate(Bundle argments) {
        super.onCreate(argments);
        Models.Notices notices = NoticeManager.getInstance().getNotices();
        // The adapter is created only when there is at least one notice. With an empty list,
        // noticeListAdapter stays null and only the blank view shows.
        if(notices.notices.size() > 0){
        	findViewById(R.id.blank_notice).setVisibility(View.INVISIBLE);
        	final ListView lv = (ListView) findViewById(R.id.list_notification);
			noticeListAdapter = new CustomListAdapter<Protocols.Notice>(getContext(), this);
			noticeListAdapter.setData(notices.notices);
			lv.setAdapter(noticeListAdapter);
        }else{
        	findViewById(R.id.blank_notice).setVisibility(View.VISIBLE);
        }
	}

	@Override
	public View onCreateItemView(LayoutInflater inflater, CustomListAdapter.ViewHolder vh) {
		View view = inflater.inflate(R.layout.item_notification, null);
		// The zoom effect goes on the whole row, because the whole row is the click target.
		AppUtils.setClickZoomEffect(view);
		vh.holdView(R.id.txt_noticeTitle, view);
		vh.holdView(R.id.txt_noticeTime, view);
		return view;
	}

	@Override
	public void onItemViewUpdate(CustomListAdapter.ViewHolder vh, final int position, final Protocols.Notice data) {
		final TextView noticeTitle = vh.getView(R.id.txt_noticeTitle, TextView.class);
		TextView noticeTime = vh.getView(R.id.txt_noticeTime, TextView.class);
		// Read notices are drawn in white and unread ones in the fixed ARGB color 0xff00ffd2.
		if(data.isRead){
			noticeTitle.setTextColor(Color.WHITE);
		}else{
			noticeTitle.setTextColor(0xff00ffd2);
		}
		noticeTime.setText(AppUtils.formateDate(data.issuedTime, 0));
		noticeTitle.setText(data.title);
		// The listener is set again on each update, so position and data match the notice
		// currently bound to the row.
		vh.getViewRoot().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeListAdapter.notifyDataSetChanged();
				// The notice is marked read by its list position in NoticeManager.
				NoticeManager.getInstance().makeNoticeRead(position);
				Bundle bundle = new Bundle();
				// These bundle keys must match the ones NotificationDetailPageController reads.
				bundle.putString("title", data.title);
				bundle.putString("content", data.content);
				bundle.putString("publisher", data.publisher);
				bundle.putLong("time", data.issuedTime);
				enterSecondaryPage(14, bundle);
			}
		});
		
	}
}
