/*
 * Shows the user's recharge and exchange history in one list switched by two tabs, along with the
 * nickname and a coin count that stays current. onCreate calls init to wire the tabs, buttons and
 * the USERINFO_CHANGED listener, then loads recharge records. Each loader fetches from the server
 * when its stored timer is over a minute old and otherwise reads the locally cached records. It
 * then calls the matching show method, which feeds a single shared adapter and lets showBlankPage
 * switch between the list and the empty-state view. onDestory removes the listener that init
 * registered.
 */
package com.selmetix.chesshall.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.BigGift;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.view.custom.LoadingView;

import java.util.ArrayList;

public class ConsumpationRecordsPageController extends FragmentController {

	/**
	 * Renders whichever record list it currently holds. Each row is checked with instanceof, so
	 * one adapter can serve both tabs.
	 */
	public class MyAdapater extends BaseAdapter {

		/**
		 * Raw list holding RechargeRecord or ExchangeRecord objects. Rows of any other type keep
		 * whatever text their recycled view already had.
		 */
		public ArrayList allRecords;

		private LayoutInflater mInflater;

		MyAdapater(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return allRecords == null ? 0 : allRecords.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recharge_record,
						null);
				holder = new ViewHolder();
				holder.coins = (TextView) convertView.findViewById(R.id.txt_coins);
				holder.result = (TextView) convertView
						.findViewById(R.id.txt_result);
				holder.gameName = (TextView) convertView
						.findViewById(R.id.txt_gameName);
				holder.time = (TextView) convertView.findViewById(R.id.txt_time);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if(allRecords != null){
				Object object = allRecords.get(position);
				String strCoin = getContext().getResources().getString(R.string.msg_coin);
				if (object instanceof Models.RechargeRecord) {
					Models.RechargeRecord rechargeRecord = (Models.RechargeRecord) object;
					String allcoinStr = rechargeRecord.coins+strCoin;
					SpannableStringBuilder coinSpannableStr = new SpannableStringBuilder(allcoinStr);
					// The span leaves the last three characters uncolored. With a three-character
					// suffix, 500 coins give a length of 6 and a span of 0 to 3, covering only the
					// digits.
					coinSpannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF), 0, allcoinStr.length()-3,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.coins.setText(coinSpannableStr);
					
					// getStringFronPayType returns null for pay types outside 1 to 9, and the
					// length call below needs a non-null string. For example, if the text has
					// length 12 and the fee is 30, the span runs from 12-1-2=9 to 11.
					String payTypeStr = getStringFronPayType(
							rechargeRecord.payType, rechargeRecord.fee);
					SpannableStringBuilder spannableStr = new SpannableStringBuilder(
							payTypeStr);
					// Highlights the fee, which sits just before the last character
					spannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF),
							payTypeStr.length()
									- 1
									- String.valueOf(((Models.RechargeRecord) object).fee)
											.length(), payTypeStr.length() - 1,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.gameName.setText(spannableStr);
					// Only status 1 counts as success; every other value shows the failed text and
					// the grey color.
					if (rechargeRecord.status == 1) {
						holder.result.setText(R.string.msg_recharge_success);
						holder.result.setTextColor(0xFFFFEF81);
						
					} else {
						holder.result.setText(R.string.msg_recharge_failed);
						holder.result.setTextColor(0xFFA8A8A8);
						
					}
					holder.time.setText(rechargeRecord.createTime);
				}else if(object instanceof Models.ExchangeRecord){
					Models.ExchangeRecord exchangeRecord = (Models.ExchangeRecord)object;
					String allcoinStr = exchangeRecord.count+strCoin;
					SpannableStringBuilder coinSpannableStr = new SpannableStringBuilder(allcoinStr);
					coinSpannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF), 0, allcoinStr.length()-3,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.coins.setText(coinSpannableStr);
					// Exchange rows have no pay type, so the middle line is a fixed prefix joined
					// to the target app name.
					holder.gameName
					.setText("兑换至"+exchangeRecord.appName);
					if (exchangeRecord.status == 1) {
						holder.result.setText(R.string.msg_exchange_success);
						holder.result.setTextColor(0xFFFFEF81);
						
					} else {
						holder.result.setText(R.string.msg_exchange_failed);
						holder.result.setTextColor(0xFFA8A8A8);
						
					}
					holder.time.setText(exchangeRecord.createTime);
				}
			}

			return convertView;
		}

		class ViewHolder {
			TextView coins;
			TextView result;
			TextView gameName;
			TextView time;
		}

	}

	/**
	 * Latest records for each tab, null until first loaded. The show methods and showBlankPage
	 * read them.
	 */
	public Models.RechargeRecords rechargeRecords = null;
	public Models.ExchangeRecords exchangeRecords = null;
	
	private View btnRechargeRecords = null;
	private View btnExchangeRecords = null;
	
	/**
	 * Created lazily on the first show call and then reused by both tabs, which swap its
	 * allRecords.
	 */
	private MyAdapater myAdapater = null;
	private EventDispatcher.EventListener mUserInfoListener;
	
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		init();
		getRechargeResords();
		
	}
	public void init() {
		// Read once for the static nickname and starting coin count; the listener below reads it
		// again on changes.
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
		
		btnRechargeRecords = findViewById(R.id.tab_recharge_records);
		btnExchangeRecords = findViewById(R.id.tab_exchange_records);

		// The recharge tab starts selected to match the getRechargeResords call made in onCreate.
		btnRechargeRecords.setSelected(true);
		TextView nickNameTextView = (TextView) findViewById(R.id.nickname);
		nickNameTextView.setText(userInfo.nickName);

		// Declared final so the USERINFO_CHANGED listener can capture it and refresh the count.
		final TextView coins = (TextView) findViewById(R.id.txt_coins);
		coins.setText(String.valueOf(userInfo.coins));

		View btnAddCoins = findViewById(R.id.btn_addCoins);
		btnAddCoins.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Statistics.onEvent(getContext(), "Charge_UserInfo");
				enterSecondaryPage(16);
			}
		});

		btnRechargeRecords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a switch from the other tab triggers a load, so tapping the active tab
				// again does nothing.
				if (btnRechargeRecords.isSelected() == false) {
					btnRechargeRecords.setSelected(true);
					btnExchangeRecords.setSelected(false);
					getRechargeResords();
				}
			}
		});
		btnExchangeRecords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnExchangeRecords.isSelected() == false) {
					btnExchangeRecords.setSelected(true);
					btnRechargeRecords.setSelected(false);
					getExchangeResords();
				}
			}
		});
		
		// Kept in mUserInfoListener so onDestory can remove exactly this instance.
		EventDispatcher.addListener("USERINFO_CHANGED",
				mUserInfoListener = new EventDispatcher.EventListener() {

					@Override
					public void onEvent(String key, Object extra) {
						Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
								Models.UserInfo.class);
						coins.setText(String.valueOf(userInfo.coins));
					}
				});
		
		rechargeBigGiftBtnFunc();
	}

	@Override
	public void onDestory() {
		// This removes the listener registered in init, leaving other pages' listeners of the key.
		// Without it, the callback would keep updating this page's view after destruction.
		super.onDestory();
		EventDispatcher.removeListener("USERINFO_CHANGED", mUserInfoListener);
	}

	public void getRechargeResords() {
	
		// Final because the success callback writes the new fetch time into this same object and
		// saves it.
		final Models.Timer timer = getLocalLoader().get(Models.TIMERS, Models.Timer.class);
		
		long now = System.currentTimeMillis();
		// Reload from the server at most once a minute, otherwise use the cached records
		if(now - timer.rechargeRecords > 60000){

			LoadingView.show(getFragmentManager());
			
			Protocols.RechargeHistoryReq req = new Protocols.RechargeHistoryReq();
			Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
					Models.UserInfo.class);
			req.userId = userInfo.id;
			req.token = userInfo.token;
			
			getNetworkLoader().get(req,
					Protocols.RechargeHistoryAck.class,
					new INetworkLoader.LoaderCallback<Protocols.RechargeHistoryAck>() {

						@Override
						public void onLoadCompleted(Protocols.RechargeHistoryAck data) {
							
							// An empty reply leaves rechargeRecords as it was and shows the blank
							// page. A non-empty reply replaces the field, caches it under
							// RECHARGE_RECORDS and shows it.
							if (data.orderList.size() > 0) {
								
								rechargeRecords = new Models.RechargeRecords();
								rechargeRecords.allRecords.addAll(data.orderList);
								ConsumpationRecordsPageController.this.getLocalLoader().save(
										Models.RECHARGE_RECORDS, rechargeRecords);
								showRechargeRecords();
							} else {
								showBlankPage(1);
							}
							
							// The timer advances on any successful reply, even an empty one, but
							// not on error, so a failed request can be retried at once.
							timer.rechargeRecords = System.currentTimeMillis();
							getLocalLoader().save(Models.TIMERS, timer);
							
							LoadingView.dismiss(getFragmentManager());
						}

						@Override
						public void onError(Protocols.RechargeHistoryAck data) {
							// The loading view is dismissed in both callbacks, so it closes
							// whether the request succeeds or fails.
							showBlankPage(1);
							LoadingView.dismiss(getFragmentManager());
						}
					});
		}else{
			// The cache is read here only while the timer is less than a minute old.
			rechargeRecords = getLocalLoader().get(Models.RECHARGE_RECORDS, Models.RechargeRecords.class);
			showRechargeRecords();
		}
		
	}

	public void showRechargeRecords() {

		// The first call binds a new adapter to the list and needs rechargeRecords to be non-null.
		// Later calls swap the list only when there are records, otherwise the adapter keeps its
		// old rows.
		if (myAdapater == null) {
			ListView listView = (ListView) findViewById(R.id.list_rechargeRecords);
			myAdapater = new MyAdapater(getContext());
			myAdapater.allRecords = rechargeRecords.allRecords;
			listView.setAdapter(myAdapater);
		} else {
			if (rechargeRecords != null && rechargeRecords.allRecords.size() > 0) {
				myAdapater.allRecords = rechargeRecords.allRecords;
				myAdapater.notifyDataSetChanged();
			}
		}

		// Called whether or not the adapter was updated, so the empty view follows the current
		// field contents.
		showBlankPage(1);
	}

	public void showExchangeRecords() {
		// Uses the same list view and adapter as the recharge tab, so whichever tab loads first
		// creates the adapter.
		if (myAdapater == null) {
			ListView listView = (ListView) findViewById(R.id.list_rechargeRecords);
			myAdapater = new MyAdapater(getContext());
			myAdapater.allRecords = exchangeRecords.allRecords;
			listView.setAdapter(myAdapater);
		} else {
			if (exchangeRecords != null && exchangeRecords.allRecords.size() > 0) {
				myAdapater.allRecords = exchangeRecords.allRecords;
				myAdapater.notifyDataSetChanged();
			}
		}

		showBlankPage(2);
	}

	/**
	 * Maps pay types 1 to 9 to their format strings with the fee as the argument, for example type
	 * 3 with fee 30 formats msg_recharge_type3 with "30". Any other type returns null.
	 */
	public String getStringFronPayType(int payType, int fee) {
		String str = null;
		switch (payType) {
		case 1:
			str = getContext().getResources().getString(R.string.msg_recharge_type1, String.valueOf(fee));
			break;
		case 2:
			str = getContext().getResources().getString(R.string.msg_recharge_type2, String.valueOf(fee));
			break;
		case 3:
			str = getContext().getResources().getString(R.string.msg_recharge_type3, String.valueOf(fee));
			break;
		case 4:
			str = getContext().getResources().getString(R.string.msg_recharge_type4, String.valueOf(fee));
			break;
		case 5:
			str = getContext().getResources().getString(R.string.msg_recharge_type5, String.valueOf(fee));
			break;
		case 6:
			str = getContext().getResources().getString(R.string.msg_recharge_type6, String.valueOf(fee));
			break;
		case 7:
			str = getContext().getResources().getString(R.string.msg_recharge_type7, String.valueOf(fee));
			break;
		case 8:
			str = getContext().getResources().getString(R.string.msg_recharge_type8, String.valueOf(fee));
			break;
		case 9:
			str = getContext().getResources().getString(R.string.msg_recharge_type9, String.valueOf(fee));
			break;

		default:
			break;
		}
		return str;
	}

	public void showBlankPage(int index) {

		ListView listView = (ListView) findViewById(R.id.list_rechargeRecords);
		View blankView = findViewById(R.id.blank_all);
		TextView msg = (TextView) findViewById(R.id.txt_blank);
		TextView txtRechage = (TextView) findViewById(R.id.txt_recharge);
		String rechageStr = txtRechage.getText().toString();
		SpannableStringBuilder rechargeSpannableStr = new SpannableStringBuilder(rechageStr);
		// Recolors the last two characters of the recharge hint on every call, whichever tab
		// asked.
		rechargeSpannableStr.setSpan(new ForegroundColorSpan(0xFF00FFD2),
				rechageStr.length()-2,rechageStr.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		txtRechage.setText(rechargeSpannableStr);
		
		// 1 selects the recharge tab and 2 the exchange tab. An empty state shows the blank view
		// and sets the list to INVISIBLE, which keeps its layout space.
		switch (index) {
		case 1:
			if (rechargeRecords == null || rechargeRecords.allRecords.size() == 0) {
				
				blankView.setVisibility(View.VISIBLE);
				msg.setText("您还没有充值记录哦~");
				listView.setVisibility(View.INVISIBLE);
			} else {
				blankView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);

			}
			break;
		case 2:
			if (exchangeRecords == null || exchangeRecords.allRecords.size() == 0) {
				blankView.setVisibility(View.VISIBLE);
				msg.setText("您还没有兑换记录哦~");
				listView.setVisibility(View.INVISIBLE);
			} else {
				blankView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			// Any other index is handled like the recharge tab, but rechargeRecords must already
			// be set because there is no null check here.
			if (rechargeRecords.allRecords.size() == 0) {
				blankView.setVisibility(View.VISIBLE);
				msg.setText("您还没有充值记录哦~");
				listView.setVisibility(View.INVISIBLE);
			} else {
				blankView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
			break;
		}

	}

	public void getExchangeResords() {

		final Models.Timer timer = getLocalLoader().get(Models.TIMERS, Models.Timer.class);
		
		long now = System.currentTimeMillis();
		
		// Reload from the server at most once a minute, otherwise use the cached records
		if(now - timer.exchangeRecords > 60000){

			
			LoadingView.show(getFragmentManager());
			
			Protocols.OrderExchangeHistoryReq req = new Protocols.OrderExchangeHistoryReq();
			Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
					Models.UserInfo.class);
			req.userId = userInfo.id;
			req.token = userInfo.token;
			
			getNetworkLoader().get(req,
					Protocols.OrderExchangeHistoryAck.class,
					new INetworkLoader.LoaderCallback<Protocols.OrderExchangeHistoryAck>() {
	
						@Override
						public void onLoadCompleted(Protocols.OrderExchangeHistoryAck data) {
	
							// Like the recharge branch, an empty reply keeps the previous
							// exchangeRecords and the caller sees the blank page; a non-empty one
							// is cached under EXCHANGE_RECORDS.
							if (data.orderList.size() > 0) {
								
								exchangeRecords = new Models.ExchangeRecords();
								exchangeRecords.allRecords.addAll(data.orderList);
								
								getLocalLoader().save(Models.EXCHANGE_RECORDS, exchangeRecords);
								
								showExchangeRecords();
							} else {
	
								showBlankPage(2);
							}
							
							// Advanced only after a successful reply, which starts a new
							// one-minute window in which cached records are used.
							timer.exchangeRecords = System.currentTimeMillis();
							getLocalLoader().save(Models.TIMERS, timer);
							LoadingView.dismiss(getFragmentManager());
						}
	
						@Override
						public void onError(Protocols.OrderExchangeHistoryAck data) {
	
							showBlankPage(2);
							LoadingView.dismiss(getFragmentManager());
						}
					});
		}else{

			// The cached value is read only inside the one-minute window, after a successful fetch
			// has written it.
			exchangeRecords = getLocalLoader().get(Models.EXCHANGE_RECORDS, Models.ExchangeRecords.class);
			 
			showExchangeRecords();
		
			
		}

	}

	/**
	 * Each click gets the BigGift component and calls its init.
	 */
	private void rechargeBigGiftBtnFunc() {
		View rechargeBigGift = findViewById(R.id.consumpation_biggift);
		rechargeBigGift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getComponent(BigGift.class).init();
			}
		});
	}
	
	
	
}
