/*
 * Drives a password-reset screen: the user enters a user name, requests a verification code from
 * the server, then submits a six-digit code with a new password. sendForVeryfyCode records the
 * requesting user name and the server-returned phone in static fields, and the submit handler
 * sends nothing unless a name was recorded and it still matches the input. onCreate wires every
 * click handler through setClickZoomEffectForBtn and has the SendForVerifyCode component set the
 * send button's state, which is repeated after each successful code request. On a successful reset
 * the user name is saved locally and the screen closes.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.SendForVerifyCode;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

public class FindPswPageController extends FragmentController {

    private EditText mPhoneNumEditText;
    final String TAG = FindPswPageController.class.getCanonicalName();

    //请求验证码时的用户名
    private static String reqVeryCodeUserName;
    //请求验证码服务器端返回的手机号拼成的字符串
    private static String getPhoneNum;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        mPhoneNumEditText = (EditText) findViewById(R.id.edt_findPsw_uName);
        // argments must be non-null, because containsKey is called on it directly.
        if (argments.containsKey("UserName")) {
            mPhoneNumEditText.setText(argments.getString("UserName"));
        }
        TextView promptation = (TextView) findViewById(R.id.prompt);
        String holeString = promptation.getText().toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(holeString);
        // The span runs from index length-11 up to, but not including, length-1, so it colors the
        // ten characters before the last one; a 30-character prompt colors indexes 19 to 28. A
        // prompt shorter than 11 characters makes the start negative, and setSpan then throws.
        builder.setSpan(new ForegroundColorSpan(-16711726), holeString.length() - 11, holeString.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        promptation.setText(builder);
        setClickZoomEffectForBtn();
        getComponent(SendForVerifyCode.class).checkSendVCDButtonState(this, mPhoneNumEditText,
                (StrokeTextView) findViewById(R.id.btn_sendVCD));
    }

    public void setClickZoomEffectForBtn() {
        sendVerifyCode();
        submitResetPswData();
        showPsw();
    }

    private void showPsw() {
        final TextView resetPsw = (TextView) findViewById(R.id.edt_psw_fingPsw);
        final ImageView showPsw = (ImageView) findViewById(R.id.img_showPsw_findPsw);
        showPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state tracks visibility: selected means the password is
                // shown as plain text, and each click flips both together.
                if (v.isSelected()) {
                    resetPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    v.setSelected(false);

                } else {
                    resetPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    v.setSelected(true);
                }
            }
        });
    }

    private void sendVerifyCode() {

        View view = findViewById(R.id.btn_sendVCD);
        AppUtils.setClickZoomEffect(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendForVeryfyCode();
            }
        });
    }

    private void submitResetPswData() {

        final View btnFindPsw = findViewById(R.id.btn_findPsw_submit);
        AppUtils.setClickZoomEffect(btnFindPsw);
        btnFindPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String verifyCodeString = ((TextView) findViewById(R.id.et_vcd)).getText().toString();
                String newResPsw = ((TextView) findViewById(R.id.edt_psw_fingPsw)).getText().toString();

                // Needs exactly six digits and a password accepted by checkUserPsw; on failure it
                // returns without a toast of its own.
                if (!AppUtils.checkNum(verifyCodeString, 6)
                        || !AppUtils.checkUserPsw(newResPsw, true)) {
                    return;
                }

                // Null means no code request has succeeded since the process started.
                if (reqVeryCodeUserName == null) {
                    ToastView.show("\u5bf9\u4e0d\u8d77\u60a8\u7684\u9a8c\u8bc1\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\u3002");
                    return;
                }
                final String userName = mPhoneNumEditText.getText().toString();

                // Stops a reset for a name other than the one the code was sent for, for example
                // when the name was edited after requesting the code.
                if (!reqVeryCodeUserName.equals(userName)) {
                    ToastView.show("\u5bf9\u4e0d\u8d77\uff0c\u6b64\u7528\u6237\u540d\u4e0e\u8bf7\u6c42\u9a8c\u8bc1\u7801\u65f6\u7684\u7528\u6237\u540d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                    return;
                }
                // Each exit after this point must dismiss the loading view: the bad-phone branch,
                // onLoadCompleted and onError all do.
                LoadingView.show(getFragmentManager());
                Protocols.SetPasswordReq req = new Protocols.SetPasswordReq();
                req.userId = AppUtils.getUserId();
                // The string passed the six-digit check, so it is expected to parse; leading zeros
                // are dropped, so "012345" is sent as 12345.
                req.verifyCode = Integer.parseInt(verifyCodeString);
                req.password = newResPsw;
                // The server-returned number wins; if it fails the 11-digit check, a user name
                // that passes it is used instead, as when the user typed a phone number as the
                // name.
                if (AppUtils.checkNumAndIsShowToast(getPhoneNum, 11, false)) {
                    req.phone = Long.parseLong(getPhoneNum);
                } else if (AppUtils.checkNumAndIsShowToast(userName, 11, false)) {
                    req.phone = Long.parseLong(userName);
                } else {
                    LoadingView.dismiss(getFragmentManager());
                    ToastView.show("\u8d26\u53f7\u4fe1\u606f\u6709\u8bef\uff0c\u8bf7\u8f93\u5165\u6b63\u786e \u7684\u624b\u673a\u53f7\u3002");
                    return;
                }
                getNetworkLoader().get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
                    @Override
                    public void onLoadCompleted(Protocols.ResponseProtocol ack) {
                        Statistics.onEvent(getContext(), "FindPassWord_Success");
                        LoadingView.dismiss(getFragmentManager());
                        ToastView.show(R.string.msg_success_set_password);
                        Models.UserNameForFindPsw uName = new Models.UserNameForFindPsw();
                        uName.temUserName = userName;
                        // Stored under FINDPSW_TEM_USERNAME before finish() so the name outlives
                        // this screen.
                        getLocalLoader().save(Models.FINDPSW_TEM_USERNAME, uName);
                        finish();
                    }

                    @Override
                    public void onError(Protocols.ResponseProtocol error) {
                        LoadingView.dismiss(getFragmentManager());
                    }
                });

            }
        });
    }

    private void sendForVeryfyCode() {
        // Reads the same view as mPhoneNumEditText, looked up again by id.
        final String userName = ((EditText) findViewById(R.id.edt_findPsw_uName)).getText().toString();

        LoadingView.show(getFragmentManager());
        Protocols.GetPhoneAndVerifyCodeReq req = new Protocols.GetPhoneAndVerifyCodeReq();
        req.userId = AppUtils.getUserId();
        req.userName = userName;

        getNetworkLoader().get(req, Protocols.GetPhoneAndVerifyCodeAck.class, new INetworkLoader.LoaderCallback<Protocols.GetPhoneAndVerifyCodeAck>() {
            @Override
            public void onLoadCompleted(Protocols.GetPhoneAndVerifyCodeAck ack) {
                LoadingView.dismiss(getFragmentManager());
                // Both statics are written only on success, so a failed request leaves the values
                // from any earlier success in place.
                reqVeryCodeUserName = userName;
                getPhoneNum = "" + ack.mobile;
                // The send time is saved to TIMERS before checkSendVCDButtonState runs, so the
                // component sees the new timestamp; the loaded Timer must be non-null for this
                // line.
                Models.Timer timer = getLocalLoader().get(Models.TIMERS, Models.Timer.class);
                timer.sendVeryCode = System.currentTimeMillis();
                getLocalLoader().save(Models.TIMERS, timer);
                getComponent(SendForVerifyCode.class).checkSendVCDButtonState(FindPswPageController.this, mPhoneNumEditText,
                        (StrokeTextView) findViewById(R.id.btn_sendVCD));
                ToastView.show(R.string.msg_vcdhasSend);
            }

            @Override
            public void onError(Protocols.GetPhoneAndVerifyCodeAck error) {
                // Only logs and hides the loading view; no toast is shown and the stored name and
                // phone stay unchanged.
                Log.e(TAG, "#FindPsw:getPhoneNumByUserNameFromServer_Failed!");
                LoadingView.dismiss(getFragmentManager());
            }
        });

    }

}
