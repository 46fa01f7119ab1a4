/*
 * Drives the phone registration form: phone number, a password with a show/hide toggle, a
 * verification code requested through SendForVerifyCode, and an optional login link. Pressing
 * register first checks for a stored hall address. If there is none and a network is present, it
 * requests the server address, saves it as HallInfo and then registers; if an address is stored,
 * it registers directly. Registration validates the inputs and sends PhoneRegisterReq. On success
 * it reports a mission and shows a dialog echoing the phone number and password, whose confirm
 * button stores the credentials, records login history and reloads the app.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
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
import com.selmetix.chesshall.view.LoadingActivity;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

/**
 * @Description:手机注册
 */
public class RegisterPhoneController extends FragmentController {

    /** 注册电话号码 */
    private TextView phoneNum;
    /** 注册密码 */
    private TextView uPswPhone;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        phoneNum = (TextView) findViewById(R.id.edt_uName_phoneNum);
        uPswPhone = (TextView) findViewById(R.id.edt_psw);
        // Defaults to true when the key is absent; argments itself must not be null.
        boolean isShowLoginBtn = argments.getBoolean("IsShowLoginBtn", true);
        toLogin(isShowLoginBtn);

        showPsw();
        StrokeTextView sendVeryCode = (StrokeTextView) findViewById(R.id.btn_sendVCD);
        // The verification-code component is given the send button and the phone field it reads
        // the number from.
        getComponent(SendForVerifyCode.class).initGetVerifyCode(sendVeryCode, phoneNum, null);

        // 注册监听
        judgeForRegister();
    }

    private void judgeForRegister() {
        View btnRegiste = findViewById(R.id.btn_registe);
        AppUtils.setClickZoomEffect(btnRegiste);
        btnRegiste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //地址不存在时，先在网络连接下获取地址再去注册
                Models.HallInfo hallInfo = getLocalLoader().get(Models.HALL_INFO, Models.HallInfo.class);
                // A null HallInfo, a null url or an empty url all count as having no address.
                if (hallInfo == null || hallInfo.url == null || hallInfo.url.length() <= 0) {
                    // A connect type above 0 is treated as connected; with no address and no
                    // connection, only a toast is shown.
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

    private void toLogin(boolean isShowLoginBtn) {
        TextView login = (TextView) findViewById(R.id.btn_login);
        if (isShowLoginBtn) {
            login.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            AppUtils.setClickZoomEffect(login);
            login.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Statistics.onEvent(getContext(), "Login_Registe");
                    enterSecondaryPage(5);
                }
            });
        } else {
            // When the login link is hidden, INVISIBLE keeps its space in the layout.
            login.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 查看密码
     */
    private void showPsw() {
        ImageView imageView = (ImageView) findViewById(R.id.img_showPsw_registePhone);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon's selected state tracks the mode: unselected switches to
                // visible-password input and marks it selected, and selected switches back to
                // masked input.
                if (!v.isSelected()) {
                    uPswPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    v.setSelected(true);
                } else {
                    uPswPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    v.setSelected(false);
                }
            }
        });
    }

    private void registerForNotLogined() {
        // The address request carries the user id and device UUID; the returned serverURL is
        // stored as the hall url.
        Protocols.ServerAddressReq req = new Protocols.ServerAddressReq();
        req.userId = AppUtils.getUserId();
        req.devUUID = AppUtils.getUUID();

        getNetworkLoader().get(req, Protocols.ServerAddressAck.class, new INetworkLoader.LoaderCallback<Protocols.ServerAddressAck>() {

            @Override
            public void onLoadCompleted(Protocols.ServerAddressAck ack) {
                // A new HallInfo holding only the url replaces whatever was stored under
                // HALL_INFO.
                Models.HallInfo hallInfo = new Models.HallInfo();
                hallInfo.url = ack.serverURL;
                getLocalLoader().save(Models.HALL_INFO, hallInfo);
                // Registration continues at once after the address is saved, so the user does not
                // have to press the button again.
                registerForLogined();
            }

            @Override
            public void onError(Protocols.ServerAddressAck ack) {
               // On failure only a log line is written; no toast is shown and registration is not
               // attempted.
               Log.e("RegisterUsernameController", "#ServerAddressAck::Failed for getting HallUrl Address!");
            }
        });
    }

    private void registerForLogined() {
        final TextView veryCode = (TextView) findViewById(R.id.edt_vcd);

        // The checks run in order and stop at the first failure: phone number (length argument
        // 11), verification code (6), password, then login state. Nothing is sent unless all four
        // pass.
        if (AppUtils.checkNum(phoneNum.getText().toString(), 11)// ----判断号码
                && AppUtils.checkNum(veryCode.getText().toString(), 6)// ----判断验证码
                && AppUtils.checkUserPsw(uPswPhone.getText().toString(), true)// ----密码
                && AppUtils.checkLogin(this, true)) {

            // Loading appears only after validation succeeds and is dismissed in both callbacks.
            LoadingView.show(getFragmentManager());
            // Captured as finals because the dialog's confirm button reads them after this method
            // returns.
            final String registePhoneNum = phoneNum.getText().toString();
            final String registePhonePsw = uPswPhone.getText().toString();

            Protocols.PhoneRegisterReq req = new Protocols.PhoneRegisterReq();
            req.userId = AppUtils.getUserId();
            req.devType = AppUtils.getDeviceInfo();
            // parseLong and parseInt throw NumberFormatException on text they cannot parse, so
            // these lines rely on the checks above.
            req.phoneNumber = Long.parseLong(registePhoneNum);
            req.password = registePhonePsw;
            req.verifyCode = Integer.parseInt(veryCode.getText().toString());
            req.userChannel = AppUtils.getUserChannel();
            req.version = AppUtils.getChessHallVersionName();
            getNetworkLoader().get(req, Protocols.RegisterAck.class, new INetworkLoader.LoaderCallback<Protocols.RegisterAck>() {

                @Override
                public void onLoadCompleted(Protocols.RegisterAck ack) {
                    LoadingView.dismiss(getFragmentManager());
                    Statistics.onEvent(getContext(), "Registe_Phone_Success");
                    // This UserInfo is read at success time; the dialog handlers later edit and
                    // save this same object.
                    final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                    //上报任务完成
                    getComponent(DiamondsMission.class).sendMissionCompleteToServer(getContext(), 6, false, null);
                    // 显示注册信息
                    final DialogView dialogView = DialogView.make(4);
                    // The dialog's content is filled in only once its view has been created.
                    dialogView.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
                        @Override
                        public void onViewCreated(View view) {
                            // 号码高亮显示
                            TextView uName = (TextView) view.findViewById(R.id.txt_userName);
                            String phoneNumString = phoneNum.getText().toString();
                            String holeString1 = uName.getText().toString() + phoneNumString;
                            SpannableStringBuilder builder1 = new SpannableStringBuilder(holeString1);
                            // The span covers only the appended phone number: a 5-character label
                            // plus an 11-digit number gives a span from 5 to 16.
                            builder1.setSpan(new ForegroundColorSpan(0xff00f6ff), holeString1.length() - phoneNumString.length(),
                                    holeString1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            uName.setText(builder1);
                            // 密码高亮显示
                            TextView uPsw = (TextView) view.findViewById(R.id.txt_userPsw);
                            String uPswPhoneString = uPswPhone.getText().toString();
                            String holeString2 = uPsw.getText().toString() + uPswPhoneString;
                            SpannableStringBuilder builder2 = new SpannableStringBuilder(holeString2);
                            // The same highlighting is applied to the password appended after its
                            // label.
                            builder2.setSpan(new ForegroundColorSpan(0xff00f6ff), holeString2.length() - uPswPhoneString.length(),
                                    holeString2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            uPsw.setText(builder2);

                            View btnSuer = view.findViewById(R.id.btn_loginRightNow);
                            AppUtils.setClickZoomEffect(btnSuer);
                            btnSuer.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    //保存用户信息到本地
                                    userInfo.userName = registePhoneNum;
                                    // The registered phone number and password overwrite the login
                                    // name and password of the stored UserInfo.
                                    userInfo.pwd = registePhonePsw;
                                    getLocalLoader().save(Models.USER_INFO, userInfo);
                                    //保存历史登陆用户
                                    Models.UserNameHistory userNameHistory = getLocalLoader().get(Models.USER_NAME_HISTORY, Models.UserNameHistory.class);
                                    // The phone number is added at position 0 of the saved login
                                    // history before the app reloads.
                                    userNameHistory.addUser(0, registePhoneNum);
                                    getLocalLoader().save(Models.USER_NAME_HISTORY, userNameHistory);
                                    //重新加载进hall
                                    LoadingActivity.reloading();
                                }
                            });

                            // The exit button is shown only for users whose isVistor flag is
                            // false; its handler closes the dialog and then this page.
                            if (!userInfo.isVistor) {
                                View btn_exit = view.findViewById(R.id.btn_exit);
                                btn_exit.setVisibility(View.VISIBLE);
                                AppUtils.setClickZoomEffect(btn_exit);
                                btn_exit.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialogView.dismiss();
                                        // 退出游客登陆，改为手机注册的登陆
                                        if (userInfo.isVistor) {
                                            userInfo.userName = registePhoneNum;
                                            userInfo.pwd = registePhonePsw;
                                            getLocalLoader().save(Models.USER_INFO, userInfo);
                                        }
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                    dialogView.show(getFragmentManager());

                    // Users flagged as visitors cannot cancel the dialog, so they must leave
                    // through the confirm button, which reloads; other users may dismiss it.
                    if (userInfo.isVistor) {
                        dialogView.setCancelable(false);
                    } else {
                        dialogView.setCancelable(true);
                    }
                }

                @Override
                public void onError(Protocols.RegisterAck ack) {
                    // On a registration error the loading view is only hidden, and the form keeps
                    // its input.
                    LoadingView.dismiss(getFragmentManager());
                }
            });
        }
    }
}
