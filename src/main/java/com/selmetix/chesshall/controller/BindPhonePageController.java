/*
 * Binds a phone number to the signed-in account. The page colours part of its prompt, attaches the
 * verification-code sender to the code button, and validates both fields before sending
 * BindMobileReq with the stored user id and token. On success it reports the mission, saves the
 * new mobile to the local UserInfo and shows a confirmation dialog; on error it only closes the
 * loading view.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.controller.component.SendForVerifyCode;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

public class BindPhonePageController extends FragmentController {
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		TextView promptation = (TextView) findViewById(R.id.bindphone_msg);
		String holeString = promptation.getText().toString();
		SpannableStringBuilder builder = new SpannableStringBuilder(holeString);
		// The colour covers fixed offsets from the end of the prompt, from length-11 up to
		// length-1, so the last character stays plain. For a 30-character text that is 19 to 29,
		// and the prompt must have at least 11 characters.
		builder.setSpan(new ForegroundColorSpan(Color.rgb(0, 255, 210)), holeString.length() - 11, holeString.length() - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		promptation.setText(builder);
		initButtonsClickListener();
	}

	public void initButtonsClickListener() {
		final TextView phoneNum = (TextView) findViewById(R.id.edt_bindPhoneNum);
		final TextView verifyCode = (TextView) findViewById(R.id.edt_veryCode);
		StrokeTextView sendVcd = (StrokeTextView) findViewById(R.id.btn_sendVCD);

		getComponent(SendForVerifyCode.class).initGetVerifyCode(sendVcd, phoneNum, null);

		View bindPhone = findViewById(R.id.btn_bindPhone);
		AppUtils.setClickZoomEffect(bindPhone);
		bindPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Phone length 11 is checked before code length 6, so only the first failing field
				// gets a toast.
				if (!AppUtils.checkNum(phoneNum.getText().toString(), 11)) {
					ToastView.show(R.string.msg_wf_phoneNum);
				} else if (!AppUtils.checkNum(verifyCode.getText().toString(), 6)) {
					ToastView.show(R.string.msg_wf_vcd);
				} else {
					LoadingView.show(getFragmentManager());
					final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
					// Parsing happens only after both checks have passed, so the strings here have
					// already passed checkNum.
					final long currentMobile = Long.parseLong(phoneNum.getText().toString());
					Protocols.BindMobileReq req = new Protocols.BindMobileReq();
					req.userId = userInfo.id;
					req.token = userInfo.token;
					req.mobile = currentMobile;
					req.verifyCode = Integer.parseInt(verifyCode.getText().toString());
					getNetworkLoader().get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {

						@Override
						public void onLoadCompleted(Protocols.ResponseProtocol ack) {
							Statistics.onEvent(getContext(), "BindPhone_Success");
							getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(),
									12, false, null);
							userInfo.mobile = currentMobile;
							getLocalLoader().save(Models.USER_INFO, userInfo);
							LoadingView.dismiss(getFragmentManager());
							showBindFhoneSuccessDialog(phoneNum);
						}

						@Override
						public void onError(Protocols.ResponseProtocol ack) {
							LoadingView.dismiss(getFragmentManager());
						}
					});
				}
			}
		});

	}

	private void showBindFhoneSuccessDialog(final TextView phoneNum) {
		// Dialog type 3. Unlike the cancel path and the exit icon, its confirm button also closes
		// the page.
		final DialogView bindPhoneSuccess = DialogView.make(3);
		bindPhoneSuccess.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

			@Override
			public void onViewCreated(View view) {
				TextView phoneNumSet = (TextView) view.findViewById(R.id.bindPhone_message);
				String strPhoneNum = phoneNum.getText().toString();
				// The phone field is read again when the dialog view is created, and its last four
				// characters fill the message; that needs at least four characters in the field.
				SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getResources()
						.getString(R.string.msg_change_phone_prompt,
								strPhoneNum.substring(strPhoneNum.length() - 4, strPhoneNum.length())));
				// Fixed offsets 9 to 13 tint four characters, which must line up with where the
				// resource string puts the digits.
				builder.setSpan(new ForegroundColorSpan(Color.rgb(0, 246, 255)), 9, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				phoneNumSet.setText(builder);
				View exit = view.findViewById(R.id.img_exit);
				AppUtils.setClickZoomEffect(exit);
				exit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bindPhoneSuccess.dismiss();
					}
				});
				View beSure = view.findViewById(R.id.btn_sure);
				AppUtils.setClickZoomEffect(beSure);
				beSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						bindPhoneSuccess.dismiss();
						// Only this path calls finish.
						finish();
					}
				});

			}
		});
		bindPhoneSuccess.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				bindPhoneSuccess.dismiss();
			}
		});
		bindPhoneSuccess.show(getFragmentManager());
	}
}
