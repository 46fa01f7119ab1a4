/*
 * Unbinds the phone number from the current account. The send-code button is driven by
 * SendForVerifyCode, which reports the number a code was sent to. The verify button checks the
 * input and then sends an UnBundling request with the stored user id and token. On success the
 * stored mobile is set to 0, this page finishes and secondary page 12 opens. Errors only hide the
 * loading view.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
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

public class UnbundlingPageController extends FragmentController{
    private final static String TAG = UnbundlingPageController.class.getSimpleName();
    private TextView mPhoneNum;
    private TextView mVerifyCode;
    /**
     * Null until SendForVerifyCode reports a send. It is then the number checked against the input
     * and the number sent in the request.
     */
    private String mPhoneNumSended;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        mPhoneNum = (TextView) findViewById(R.id.edt_bindPhoneNum);
        mVerifyCode = (TextView) findViewById(R.id.edt_veryCode);

        setColorForQQNum();

        btnTouchEvents();
    }

    private void setColorForQQNum() {
        TextView phoneNumSet = (TextView) findViewById(R.id.bindphone_msg);
        String strPhoneNum = phoneNumSet.getText().toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(strPhoneNum);
        // Colours the ten characters that end just before the last character; for text of length
        // 20 that is indices 9–18. The text must be at least 11 characters long, or setSpan
        // throws.
        builder.setSpan(new ForegroundColorSpan(Color.rgb(0, 246, 255)), strPhoneNum.length() - 11,
                strPhoneNum.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        phoneNumSet.setText(builder);
    }

    private void btnTouchEvents() {
        StrokeTextView btnSendVerifyCode = (StrokeTextView) findViewById(R.id.btn_sendVCD);
        if (btnSendVerifyCode != null) {
            AppUtils.setClickZoomEffect(btnSendVerifyCode);

            SendForVerifyCode sendForVerifyCode = getComponent(SendForVerifyCode.class);
            // The component reads the number from mPhoneNum; the third argument is passed as null.
            sendForVerifyCode.initGetVerifyCode(btnSendVerifyCode, mPhoneNum, null);
            sendForVerifyCode.setSendVerifyCodeSuccessListener(new SendForVerifyCode.SendVerifyCodeSuccess() {
                @Override
                public void onSended(String phoneNum) {
                    mPhoneNumSended = phoneNum;
                }
            });
        }

        View btnVerify = findViewById(R.id.btn_verify);
        if (btnVerify != null) {
            AppUtils.setClickZoomEffect(btnVerify);

            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkOut()) {
                        Statistics.onEvent(getContext(), "Unbind_Verify");
                        unbundlingReq();
                    }
                }
            });
        }
    }

    /**
     * Passes only if the phone text passes checkNum with 11 and the code text passes checkNum with
     * 6. If a code was already sent, the typed number must also equal the number it was sent to; a
     * mismatch shows a toast and fails.
     */
    private boolean checkOut() {
        String temp;
        boolean result = false;

        temp = mPhoneNum.getText().toString();
        if (AppUtils.checkNum(temp, 11)) {
            if (AppUtils.checkNum(mVerifyCode.getText().toString(), 6)) {
                if (mPhoneNumSended != null && !mPhoneNumSended.equals(temp)) {
                    ToastView.show(R.string.msg_error_unbind_diffent);
                }
                else {
                    result = true;
                }
            }
        }

        return result;
    }

    private void unbundlingReq() {
        int netState = AppUtils.getNetWorkConnectType();
        // A connection type of 0 is treated as offline: a toast is shown and no request is made.
        if (netState == 0) {
            ToastView.show(R.string.msg_no_network);
        }
        else {
            //显示正在加载的视图
            LoadingView.show(getFragmentManager());

            // Kept final so the success callback can change this same object and save it back.
            final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
            INetworkLoader loader = getNetworkLoader();

            Protocols.UnBundling req = new Protocols.UnBundling();
            req.userId = userInfo.id;
            req.token = userInfo.token;
            // Prefers the number the code was sent to over the current field text.
            req.phone = getPhoneNum();
            req.verifyCode = mVerifyCode.getText().toString();

            loader.get(req, Protocols.ResponseProtocol.class, new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
                @Override
                public void onLoadCompleted(Protocols.ResponseProtocol ack) {
                    //隐藏正在加载视图
                    LoadingView.dismiss(getFragmentManager());

                    ToastView.show(R.string.msg_unbundling_success);

                    //将模型中的手机设为0
                    userInfo.mobile = 0;
                    // The change is saved so later reads of USER_INFO see no bound mobile.
                    getLocalLoader().save(Models.USER_INFO, userInfo);
                    //返回前一级页面
                    finish();
                    // The current page is finished before page 12 is opened.
                    enterSecondaryPage(12);
                }

                @Override
                public void onError(Protocols.ResponseProtocol ack) {
                    //隐藏正在加载视图
                    LoadingView.dismiss(getFragmentManager());
                }
            });
        }
    }

    /**
     * Returns the sent-to number when it is non-empty; otherwise the field text, with null for an
     * empty field or a missing view.
     */
    private String getPhoneNum() {
        String phone;

        if (mPhoneNumSended != null && !mPhoneNumSended.isEmpty()) {
            phone = mPhoneNumSended;
        }
        else {
            if (mPhoneNum != null) {
                phone = mPhoneNum.getText().toString();
                if (phone.isEmpty()) {
                    phone = null;
                }
            }
            else {
                phone = null;
            }
        }

        return phone;
    }
}
