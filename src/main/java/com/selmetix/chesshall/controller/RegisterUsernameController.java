/*
 * Registers a username-and-password account. Clicking register first checks whether a hall server
 * URL is cached locally. If there is none, it fetches the server address, but only when a network
 * connection exists, saves it, and then runs the same registration request. On success it reports
 * a mission completion and shows a dialog echoing the new name and password. That dialog's confirm
 * button saves the credentials to the local user info and name history, then reloads the hall.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DiamondsMission;
import com.selmetix.chesshall.model.INetworkLoader.LoaderCallback;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.Models.HallInfo;
import com.selmetix.chesshall.model.Models.UserInfo;
import com.selmetix.chesshall.model.Models.UserNameHistory;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.protocol.Protocols.RegisterAck;
import com.selmetix.chesshall.protocol.Protocols.ServerAddressAck;
import com.selmetix.chesshall.protocol.Protocols.ServerAddressReq;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.LoadingActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.DialogView.OnDialogViewCreatedListener;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

public class RegisterUsernameController extends FragmentController {
	/**
	 * Username and password inputs, looked up once in onCreate and read again each time a
	 * registration request is built.
	 */
	private TextView userNameNormal;
	private TextView userPswNormal;

	@Override
	public void onCreate(Bundle aguments) {
		super.onCreate(aguments);

		userNameNormal = (TextView) findViewById(R.id.edt_uNameNormal);
		userPswNormal = (TextView) findViewById(R.id.edt_uPswNormal);

		showPsw();
		// The bundle is dereferenced, so this controller needs non-null arguments; when the key is
		// absent the login link is shown.
		boolean isShowLoginBtn = aguments.getBoolean("IsShowLoginBtn", true);
		toLogin(isShowLoginBtn);

		// Only wires the register button; nothing is sent until it is clicked.
		judgeForRegister();
	}

	private void judgeForRegister() {
		View registe = findViewById(R.id.btn_register);
		AppUtils.setClickZoomEffect(registe);
		registe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				HallInfo hallInfo = getLocalLoader().get(Models.HALL_INFO, HallInfo.class);
				// A missing hall info, a null URL or an empty URL all count as having no server
				// yet, so the address must be fetched before registering.
				if (hallInfo == null || hallInfo.url == null || hallInfo.url.length() <= 0) {
					// Only a connect type above zero is treated as online; otherwise the user gets
					// a toast and no request is made.
					if (AppUtils.getNetWorkConnectType() > 0) {
						registerForNotLogined();
					} else {
						ToastView.show(R.string.msg_no_netconnect);
					}
				} else {
					registerForLogined();
				}

			}

		});
	}

	private void registerForLogined() {
		final String userNameString = userNameNormal.getText().toString();
		final String userPswString = userPswNormal.getText().toString();

		// Each validation returns false to stop here, before the loading view appears or any
		// request is sent.
		if (!AppUtils.checkUserNameNormal(userNameString, true)) {
			return;
		}

		if (!AppUtils.checkUserPsw(userPswString, true)) {
			return;
		}

		// The loading view shown here is dismissed in both the success and the error callback.
		LoadingView.show(getFragmentManager());

		Protocols.NameRegisterReq nreq = new Protocols.NameRegisterReq();
		nreq.userId = AppUtils.getUserId();
		nreq.devType = AppUtils.getDeviceInfo();
		nreq.userName = userNameString;
		nreq.password = userPswString;
		nreq.userChannel = AppUtils.getUserChannel();
		nreq.version = AppUtils.getChessHallVersionName();

		// The request carries the current user id, so an existing id is registered under the typed
		// name and password.
		getNetworkLoader().get(nreq, RegisterAck.class, new LoaderCallback<RegisterAck>() {

			@Override
			public void onLoadCompleted(RegisterAck model) {
				LoadingView.dismiss(getFragmentManager());
				Statistics.onEvent(getContext(), "Registe_Normal_Success");
				// Read once when the request succeeds and captured by the dialog's listeners
				// below, which change and save this same object.
				final UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, UserInfo.class);
				// 上报注册任务完成
				getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(),
						6, false, null);

				final DialogView dialogView = DialogView.make(4);
				dialogView.setOnDialogViewCreatedListener(new OnDialogViewCreatedListener() {

					@Override
					public void onViewCreated(View view) {
						TextView uName = (TextView) view.findViewById(R.id.txt_userName);
						// The typed name is appended to the label's own text, and the span covers
						// only the appended part. For example, a 5-character label plus "bob"
						// gives length 8, so characters 5 to 8 get the highlight color.
						String uNameString = uName.getText().toString() + userNameString;
						int sum = uNameString.length();
						SpannableStringBuilder stylename = new SpannableStringBuilder(uNameString);
						stylename.setSpan(new ForegroundColorSpan(0xFF00F6FF),
								sum - userNameString.length(), sum, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						uName.setText(stylename);

						TextView uPsw = (TextView) view.findViewById(R.id.txt_userPsw);
						// Same highlighting as the name: the span starts at the label length and
						// ends at the end of the combined string.
						String uPswString = uPsw.getText().toString() + userPswString;
						SpannableStringBuilder stylepsw = new SpannableStringBuilder(uPswString);
						stylepsw.setSpan(new ForegroundColorSpan(0xFF00F6FF),
								uPswString.length() - userPswString.length(), uPswString.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						uPsw.setText(stylepsw);

						TextView btnSuer = (TextView) view.findViewById(R.id.btn_loginRightNow);

						AppUtils.setClickZoomEffect(btnSuer);
						// 选择确定，设置注册用户的用户信息并缓存
						btnSuer.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
								// Confirming writes the new credentials into the cached user info
								// before the hall is reloaded, so the reload sees them.
								userInfo.userName = userNameString;
								  userInfo.pwd = userPswString;
								getLocalLoader().save(Models.USER_INFO, userInfo);
								// 更新记录过的历史记录
								UserNameHistory userNameHistory = getLocalLoader().get(
										Models.USER_NAME_HISTORY, UserNameHistory.class);
								// The history returned by the loader is used without a null check,
								// so this step relies on a stored history object.
								userNameHistory.addUser(0, userNameString);
								getLocalLoader().save(Models.USER_NAME_HISTORY, userNameHistory);
								// 重新加载大厅
								LoadingActivity.reloading();
							}

						});

						// The exit button is only made visible for users who are not visitors.
						if (!userInfo.isVistor) {
							final View btn_exit = view.findViewById(R.id.btn_exit);
							btn_exit.setVisibility(View.VISIBLE);
							AppUtils.setClickZoomEffect(btn_exit);
							btn_exit.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									dialogView.dismiss();
									if (userInfo.isVistor) {
										userInfo.userName = userNameString;
										userInfo.pwd = userPswString;
										getLocalLoader().save(Models.USER_INFO, userInfo);
									}
									finish();
								}

							});
						}
					}
				});

				dialogView.show(getFragmentManager());
				// A visitor's dialog cannot be cancelled, so the confirm button is the only way
				// out; other users can cancel it or use exit.
				if (userInfo.isVistor) {
					dialogView.setCancelable(false);
				} else {
					dialogView.setCancelable(true);
				}
			}

			@Override
			public void onError(RegisterAck errorModel) {
				LoadingView.dismiss(getFragmentManager());

			}

		});
	}

	/**
	 * Asks for the hall server address using the user id and device UUID. On success it stores the
	 * returned URL and continues with registerForLogined, which reads the input fields at that
	 * moment. On error it only logs; no loading view has been shown yet, so there is nothing to
	 * dismiss.
	 */
	private void registerForNotLogined() {
		ServerAddressReq sreq = new ServerAddressReq();
		sreq.userId = AppUtils.getUserId();
		sreq.devUUID = AppUtils.getUUID();

		getNetworkLoader().get(sreq, ServerAddressAck.class, new LoaderCallback<Protocols.ServerAddressAck>() {

			@Override
			public void onLoadCompleted(ServerAddressAck model) {
				// A fresh HallInfo is built with only its url set from the reply.
				HallInfo hallInfo = new HallInfo();
				hallInfo.url = model.serverURL;
				getLocalLoader().save(Models.HALL_INFO, hallInfo);
				// 获取到hallinfo后开始注册 继续调用register
				registerForLogined();
			}

			@Override
			public void onError(ServerAddressAck errorModel) {
				Log.e("RegisterUsernameController", "#ServerAddressAck::Failed for getting HallUrl Address!");
			}

		});
	}

	/**
	 * Index 5 passed to enterSecondaryPage is the login entry in SecondaryPageController's title
	 * table.
	 */
	private void toLogin(boolean isShowLoginBtn) {
		TextView login = (TextView) findViewById(R.id.btn_login);
		if (isShowLoginBtn) {
			// setFlags overwrites the paint's whole flag set, leaving only underline.
			login.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
			AppUtils.setClickZoomEffect(login);
			login.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Statistics.onEvent(getContext(), "Login_Registe");
					enterSecondaryPage(5);
				}
			});
		} else {
			// INVISIBLE keeps the link's layout space, so the surrounding views do not shift.
			login.setVisibility(View.INVISIBLE);
		}
	}

	private void showPsw() {
		// The password field is looked up again rather than taken from the field assigned in
		// onCreate.
		final TextView userPswNormal = (TextView) findViewById(R.id.edt_uPswNormal);
		ImageView showPsw = (ImageView) findViewById(R.id.img_showPsw_registeNormal);
		showPsw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's selected state records whether the password is currently shown:
				// unselected switches to visible text, selected switches back to masked.
				if (!v.isSelected()) {
					userPswNormal.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					v.setSelected(true);
				} else {
					userPswNormal.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					v.setSelected(false);
				}
			}

		});
	}
}
