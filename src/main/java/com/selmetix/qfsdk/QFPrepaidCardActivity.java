/*
 * Collects a carrier prepaid card's number, password and face value, and hands them back to the
 * launching activity as result extras. onCreate builds the screen from resources looked up by name
 * at runtime through getResId. It marks the carrier tab that matches the device's operator and
 * binds that carrier's price list to the spinner. Tab clicks in onClick change ppcTypeIndex and
 * swap the spinner adapter, and the spinner listener records priceIndex. onPayClicked checks the
 * entered lengths against per-carrier tables indexed by ppcTypeIndex, then finishes with RESULT_OK
 * and the extras; onBackClicked finishes with RESULT_CANCELED.
 */
package com.selmetix.qfsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.selmetix.qfsdk.common.OperatorTypes;
import com.selmetix.qfsdk.utils.AppUtils;

public class QFPrepaidCardActivity extends Activity implements OnClickListener,
		OnEditorActionListener {

	/**
	 * Spinner adapter over an array of integer prices. getView inflates a new row on every call
	 * without reusing convertView, and labels it with the price followed by the yuan suffix.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private int[] mList;

		@Override
		public int getCount() {
			return mList.length;
		}

		@Override
		public Object getItem(int position) {
			// The int is autoboxed to Integer, which the selection listener depends on when it
			// casts getItemAtPosition back to Integer.
			return mList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public MyAdapter(Context context, int[] list) {
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// The layout and view ids are resolved by name, so resources named spinnerlist and
			// textView1 must exist in the host package.
			View view = inflater.inflate(getResId("layout", "spinnerlist"),
					null); // 加载布局
			if (view != null) {
				TextView textView = (TextView) view.findViewById(getResId(
						"id", "textView1"));
				// For example, a value of 50 is shown as 50元.
				textView.setText(mList[position] + "元");
			}
			return view;
		}
	}

	private TextView text_cmcc, text_cucc, text_ctcc;
	private LinearLayout ll_ppc_no, ll_ppc_pwd;
	private EditText ppcNo, ppcPwd;

	/**
	 * Holds an OperatorTypes value (0, 1 or 2) and is also the index into ppc_no_lengths and
	 * ppc_pwd_lengths; it starts at CMCC.
	 */
	private int ppcTypeIndex = 0;
	/**
	 * Spinner position, used to index whichever price array matches the current carrier.
	 */
	private int priceIndex = 0;

	/**
	 * CMCC offers six face values, while CUCC and CTCC share the four-value list.
	 */
	private int[] cmccPrices = { 10, 20, 30, 50, 100, 300 };
	private int[] cucc_ctccPrices = { 20, 30, 50, 100 };
	/**
	 * Required card number and password lengths, indexed by OperatorTypes: CMCC 17 and 18, CUCC 15
	 * and 19, CTCC 19 and 18.
	 */
	private int[] ppc_no_lengths = { 17, 15, 19 };
	private int[] ppc_pwd_lengths = { 18, 19, 18 };
	private MyAdapter Adapter_cmcc, Adapter_cucc_ctcc;
	Spinner spinner1 = null;
	private int SelectPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before super.onCreate, and the no-title feature is
		// requested before setContentView, because Android requires window features to be set
		// before content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Orientation comes from the caller's isPortrait extra and defaults to portrait when the
		// extra is absent.
		if (getIntent().getBooleanExtra("isPortrait", true)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(getResId("layout", "qf_prepaid_card"));

		this.text_cmcc = (TextView) findViewById(getResId("id", "text_cmcc"));
		this.text_cmcc.setOnClickListener(this);
		this.text_cucc = (TextView) findViewById(getResId("id", "text_cucc"));
		this.text_cucc.setOnClickListener(this);
		this.text_ctcc = (TextView) findViewById(getResId("id", "text_ctcc"));
		this.text_ctcc.setOnClickListener(this);
		spinner1 = (Spinner) findViewById(getResId("id",
				"launchrepair_spinner1"));
		// createList installs a CMCC adapter and the selection listener; the switch below may
		// replace that adapter with the one for the detected operator.
		createList();

		ll_ppc_no = (LinearLayout) findViewById(getResId("id", "ll_ppc_no"));
		ll_ppc_pwd = (LinearLayout) findViewById(getResId("id", "ll_ppc_pwd"));

		ppcNo = (EditText) findViewById(getResId("id", "qf_ppc_no"));
		ppcNo.setOnClickListener(this);
		ppcNo.setOnEditorActionListener(this);

		ppcPwd = (EditText) findViewById(getResId("id", "qf_ppc_pwd"));
		ppcPwd.setOnClickListener(this);
		ppcPwd.setOnEditorActionListener(this);

		this.Adapter_cmcc = new MyAdapter(this, this.cmccPrices);
		this.Adapter_cucc_ctcc = new MyAdapter(this, this.cucc_ctccPrices);
		int optype = AppUtils.getOperatorType(this);
		String yuan = getString(getResId("string", "qf_yuan"));
		// For UNKNOWN or any other value, no tab is marked, ppcTypeIndex stays 0 and the spinner
		// keeps the CMCC list from createList.
		switch (optype) {
		case OperatorTypes.CMCC:
			text_cmcc.setSelected(true);
			text_cucc.setSelected(false);
			text_ctcc.setSelected(false);
			spinner1.setAdapter(Adapter_cmcc);
			ppcTypeIndex = optype;
			break;
		case OperatorTypes.CUCC:
			text_cucc.setSelected(true);
			text_cmcc.setSelected(false);
			text_ctcc.setSelected(false);
			spinner1.setAdapter(Adapter_cucc_ctcc);
			ppcTypeIndex = optype;
			break;
		case OperatorTypes.CTCC:
			text_ctcc.setSelected(true);
			text_cucc.setSelected(false);
			text_cmcc.setSelected(false);
			spinner1.setAdapter(Adapter_cucc_ctcc);
			ppcTypeIndex = optype;
			break;
		default:
			break;
		}
		adjustDefaultPriceWithType();
	}

	/**
	 * Every carrier type reaches the default branch, so priceIndex is always reset to the first
	 * price.
	 */
	private void adjustDefaultPriceWithType() {
		String yuan = getString(getResId("string", "qf_yuan"));
		switch (this.ppcTypeIndex) {
		default:
			this.priceIndex = 0;
			break;
		}
	}

	/* The click listen (first method) */
	public void onPPCTypeClicked(View v) {
		// Both handlers open the context menu of the clicked view, which appears only if that view
		// was registered for one.
		this.openContextMenu(v);
	}

	/* The click listen (second method) */
	public void onPPCPriceClicked(View v) {
		this.openContextMenu(v);
	}

	public void onBackClicked(View v) {
		// The caller receives no card details with this result.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Checks run in a fixed order: number empty, number length, password empty, password length.
	 * The first failure focuses the field, shows a toast and returns without setting a result.
	 * Lengths are measured after trimming; for example, a CUCC card needs a 15-character number
	 * and a 19-character password.
	 */
	public void onPayClicked(View v) {
		if (ppcNo.getText().toString().trim().length() == 0) {
			ppcNo.requestFocus();
			Toast.makeText(this, getResId("string", "qf_msg_empty_ppc_no"),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (ppcNo.getText().toString().trim().length() != ppc_no_lengths[ppcTypeIndex]) {
				ppcNo.requestFocus();
				Toast.makeText(this, getResId("string", "qf_msg_wrong_ppc_no"),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (ppcPwd.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getResId("string", "qf_msg_empty_ppc_pwd"),
					Toast.LENGTH_SHORT).show();
			ppcPwd.requestFocus();
			return;
		} else {
			if (ppcPwd.getText().toString().trim().length() != ppc_pwd_lengths[ppcTypeIndex]) {
				ppcPwd.requestFocus();
				Toast.makeText(this, getResId("string", "qf_msg_wrong_ppc_pwd"),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		Intent intent = new Intent();
		intent.putExtra("ppc_type", ppcTypeIndex);
		// The price array is chosen by carrier; for example, CTCC with priceIndex 2 gives
		// cucc_ctccPrices[2] = 50.
		intent.putExtra("ppc_price", ppcTypeIndex == OperatorTypes.CMCC ? cmccPrices[priceIndex]
				: cucc_ctccPrices[priceIndex]);
		// The extras carry the field text as typed, not the trimmed text that was validated.
		intent.putExtra("ppc_no", ppcNo.getText().toString());
		intent.putExtra("ppc_pwd", ppcPwd.getText().toString());
		// The tradeid extra from the launching intent is passed back unchanged.
		intent.putExtra("tradeid", this.getIntent().getStringExtra("tradeid"));

		setResult(RESULT_OK, intent);
		finish();
	}

	private void createList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		spinner1 = (Spinner) findViewById(getResId("id",
				"launchrepair_spinner1"));
		MyAdapter adapter = new MyAdapter(this, cmccPrices);
		spinner1.setAdapter(adapter);
		// A selection stores the position in priceIndex and the Integer value in SelectPrice, and
		// makes imageView1 visible.
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView image1 = (ImageView) findViewById(getResId("id",
						"imageView1"));
				image1.setVisibility(View.VISIBLE);
				priceIndex = position;
				SelectPrice = (Integer) parent.getItemAtPosition(position);
				Log.d("SelectPrice", String.valueOf(SelectPrice));
				ImageView image2 = (ImageView) findViewById(getResId("id",
						"imageView1"));
				image2.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
	}

	private int getResId(String type, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists in the app's
		// package.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	public void onClick(View view) {
		// Ids are resolved at runtime rather than being compile-time constants, so an if/else
		// chain stands in for a switch.
		int id = view.getId();
		// Each carrier tab marks itself selected, clears the other two, sets ppcTypeIndex and
		// swaps in its price adapter; CUCC and CTCC share one adapter instance.
		if (id == this.getResId("id", "text_cmcc")) {
			this.text_cmcc.setSelected(true);
			this.text_cucc.setSelected(false);
			this.text_ctcc.setSelected(false);
			ppcTypeIndex = OperatorTypes.CMCC;
			spinner1.setAdapter(this.Adapter_cmcc);
		} else if (id == this.getResId("id", "text_cucc")) {
			this.text_cucc.setSelected(true);
			this.text_cmcc.setSelected(false);
			this.text_ctcc.setSelected(false);
			ppcTypeIndex = OperatorTypes.CUCC;
			spinner1.setAdapter(this.Adapter_cucc_ctcc);
		} else if (id == this.getResId("id", "text_ctcc")) {
			this.text_ctcc.setSelected(true);
			this.text_cucc.setSelected(false);
			this.text_cmcc.setSelected(false);
			ppcTypeIndex = OperatorTypes.CTCC;
			spinner1.setAdapter(this.Adapter_cucc_ctcc);
		} else if (id == this.getResId("id", "qf_ppc_no")) {
			this.ll_ppc_no.setBackgroundResource(getResId("drawable",
					"qf_bg_edit_focus"));
			this.ll_ppc_pwd.setBackgroundResource(getResId("drawable",
					"qf_bg_editbox"));
		} else if (id == this.getResId("id", "qf_ppc_pwd")) {
			this.ll_ppc_pwd.setBackgroundResource(getResId("drawable",
					"qf_bg_edit_focus"));
			this.ll_ppc_no.setBackgroundResource(getResId("drawable",
					"qf_bg_editbox"));
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Every action id falls through to default and returns false, which leaves the IME action
		// to the system's default handling.
		switch (actionId) {
		default:
			return false;
		}
	}
}
