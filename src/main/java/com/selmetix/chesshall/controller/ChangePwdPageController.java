/*
 * Changes the account password. Each eye icon toggles whether its password field shows plain text,
 * using the icon's selected state as the flag. Submit checks both inputs with checkUserPsw, then
 * sends ChangePasswordReq with the stored id and token. On success it saves the new password into
 * the local UserInfo and closes the page.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

public class ChangePwdPageController extends FragmentController {

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		handelAllButtons();
	}

	public void handelAllButtons() {
		View changePsw = findViewById(R.id.btn_sure);
		final TextView oldPsw = (TextView) findViewById(R.id.edt_oldPsw);
		final TextView newPsw = (TextView) findViewById(R.id.edt_newPsw);
		ImageView showPsw1 = (ImageView) findViewById(R.id.img_showPsw1);
		ImageView showPsw2 = (ImageView) findViewById(R.id.img_showPsw2);
		showPsw1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view's selected flag holds the toggle state: unselected switches to visible
				// text and selects the icon, and selected switches back.
				if (!v.isSelected()) {
					oldPsw.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					v.setSelected(true);
				} else {
					oldPsw.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					v.setSelected(false);
				}
			}
		});
		showPsw2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					newPsw.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					v.setSelected(true);
				} else {
					newPsw.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					v.setSelected(false);
				}
			}
		});

		AppUtils.setClickZoomEffect(changePsw);
		changePsw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String oldPswString = oldPsw.getText().toString();
				final String newPswString = newPsw.getText().toString();
				// Both values must pass; if either fails, nothing is sent and the loading view is
				// never shown.
				if (AppUtils.checkUserPsw(oldPswString, true) && AppUtils.checkUserPsw(newPswString, true)) {
					final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
					LoadingView.show(getFragmentManager());
					Protocols.ChangePasswordReq req = new Protocols.ChangePasswordReq();
					req.userId = userInfo.id;
					req.token = userInfo.token;
					req.oldPw = oldPswString;
					req.newPw = newPswString;
					getNetworkLoader().get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {

						@Override
						public void onLoadCompleted(Protocols.ResponseProtocol ack) {
							// The stored password is replaced only after the server accepts the
							// change, so a failed request leaves the local copy as it was.
							userInfo.pwd = newPswString;
							getLocalLoader().save(Models.USER_INFO, userInfo);
							LoadingView.dismiss(getFragmentManager());
							ToastView.show(R.string.msg_success_change_password);
							finish();
						}

						@Override
						public void onError(Protocols.ResponseProtocol ack) {
							// On error only the loading view is closed; the page stays open with
							// the entered values.
							LoadingView.dismiss(getFragmentManager());
						}
					});
				}
			}
		});

	}

}
