/*
 * Wires a send-verification-code button with a 60-second resend cooldown. initGetVerifyCode must
 * run first, because it sets the controller and fragment manager that the click handler and
 * timeToGo use. A click reads the phone number, checks it has 11 digits and that the user is
 * logged in, then sends a code request. On success it stores the send time in the Timers model and
 * restarts the countdown. The static mPhoneNum carries the last valid number across instances, so
 * it can be written back into the phone field while the cooldown runs.
 */
package com.selmetix.chesshall.controller.component;

import android.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

/**
 * 发送验证码公共控制器
 */
public class SendForVerifyCode extends ControllerComponent {


    /**
     * Set by initGetVerifyCode, so it stays null until that call.
     */
    private BaseController controller = null;
    private FragmentManager fragmentManager = null;
    private TextView mPhoneNumTextView = null;//对应的手机号

    /**
     * Being static, it is shared by every instance. timeToGo restores it into the phone field only
     * while the cooldown is active.
     */
    public static String mPhoneNum = "";//mPhoneNum的状态用于下次显示发送的验证码操作，仅要求手机号正确

    private SendVerifyCodeSuccess mListener;

    public void initGetVerifyCode(StrokeTextView btnSend, TextView textViewPhoneNum, String phoneNum) {
        controller = getController();
        if (controller instanceof ActivityController) {
            // If the controller is neither an activity nor a fragment controller, fragmentManager
            // stays null.
            fragmentManager = ((ActivityController) controller).getFragmentManager();
        } else if (controller instanceof FragmentController) {
            fragmentManager = ((FragmentController) controller).getFragmentManager();
        }
        // A null argument keeps whatever text view an earlier call stored.
        if (textViewPhoneNum != null) {
            mPhoneNumTextView = textViewPhoneNum;
        }
        btnSendFunc(btnSend, textViewPhoneNum, phoneNum);
    }

    private void btnSendFunc(final StrokeTextView btnSend, final TextView textViewPhoneNum, final String phoneNum) {
        checkSendVCDButtonState(btnSend);
        AppUtils.setClickZoomEffect(btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text view wins over the fixed phoneNum. When both are null, the empty string
                // goes on to the 11-digit check.
                String phoneNumString = "";
                if (textViewPhoneNum != null) {
                    phoneNumString = textViewPhoneNum.getText().toString();
                } else if (phoneNum != null) {
                    phoneNumString = phoneNum;
                }
                if (!AppUtils.checkNum(phoneNumString, 11)) {
                    ToastView.show(R.string.msg_wf_phoneNum);
                } else {
                    // The login check runs before LoadingView.show, so an early return leaves no
                    // loading view to dismiss.
                    if (!AppUtils.checkLogin(controller, true)) {
                        return;
                    }
                    LoadingView.show(fragmentManager);
                    final Models.UserInfo userInfo = controller.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                    final Protocols.VerifyCodeReq req = new Protocols.VerifyCodeReq();
                    req.userId = userInfo.id;
                    req.token = userInfo.token;
                    // Parsing happens only after AppUtils.checkNum has accepted the string with
                    // length 11.
                    req.phone = Long.parseLong(phoneNumString);
                    // Gives the anonymous callback an effectively final copy of the number.
                    final String numPhone = phoneNumString;

                    controller.getNetworkLoader().get(req, Protocols.VerifyCodeAck.class, new INetworkLoader.LoaderCallback<Protocols.VerifyCodeAck>() {
                        @Override
                        public void onLoadCompleted(Protocols.VerifyCodeAck verifyCodeAck) {
                            ToastView.show(R.string.msg_vcdhasSend);
                            mPhoneNum = numPhone;
                            if (mListener != null) {
                                mListener.onSended(numPhone);
                            }
                            // The timestamp must be saved before the state check, so timeToGo sees
                            // the new send time and starts the countdown.
                            saveTimerByTimerType();
                            checkSendVCDButtonState(btnSend);
                            LoadingView.dismiss(fragmentManager);
                        }

                        @Override
                        public void onError(Protocols.VerifyCodeAck verifyCodeAck) {
                            // No timestamp is saved on error, so the button keeps its enabled
                            // state.
                            LoadingView.dismiss(fragmentManager);
                        }
                    });
                }
            }
        });
    }

    /**
     * 限定重发时间，未超出一分钟按钮变灰
     *
     * @param btnSend
     */
    private void checkSendVCDButtonState(final StrokeTextView btnSend) {
        timeToGo(controller, null, btnSend);
    }

    private void timeToGo(final BaseController controller, final EditText phoneNumShow, final StrokeTextView btnSend) {
        final Models.Timer timer = controller.getLocalLoader().get(Models.TIMERS, Models.Timer.class);
        // The cooldown is measured from the stored send time. For example, a code sent 12,500 ms
        // ago is inside the 60,000 ms window, so the button is disabled.
        if ((System.currentTimeMillis() - timer.sendVeryCode) < 60 * 1000) {
            // Only the public checkSendVCDButtonState passes an EditText. The private path passes
            // null and falls back to mPhoneNumTextView.
            if (phoneNumShow != null && !mPhoneNum.isEmpty()) {
                phoneNumShow.setText(mPhoneNum);
            } else if (!mPhoneNum.isEmpty() && mPhoneNumTextView != null) {
                mPhoneNumTextView.setText(mPhoneNum);
            }
            btnSend.setEnabled(false);
            // The runnable runs on the button's UI thread and re-posts itself every second until
            // the window has passed.
            btnSend.post(new Runnable() {
                @Override
                public void run() {
                    long interval = (System.currentTimeMillis() - timer.sendVeryCode);
                    if (interval < 60 * 1000) {
                        // Integer division gives the seconds left. At 12,500 ms it shows 60 - 12 =
                        // 48, at 59,999 ms it shows 1, and at 60,000 ms the else branch re-enables
                        // the button.
                        btnSend.setText(controller.getContext().getString(R.string.label_btn_sendVCD1, String.valueOf(60 - interval / 1000)));
                        btnSend.postDelayed(this, 1000);
                    } else {
                        btnSend.setEnabled(true);
                        btnSend.setText(R.string.label_btn_sendVCD);
                    }
                }
            });
        } else {
            btnSend.setEnabled(true);
            btnSend.setText(R.string.label_btn_sendVCD);
        }
    }

    /**
     * 检测发送验证码按钮的状态
     *
     * @param controller
     * @param phoneNumShow
     * @param btnSend
     */
    public void checkSendVCDButtonState(final BaseController controller, final EditText phoneNumShow, StrokeTextView btnSend) {
        // phoneNumShow must be non-null. A typed number that passes the silent 11-digit check
        // replaces mPhoneNum before the cooldown is applied.
        String pNum = phoneNumShow.getText().toString();
        if (AppUtils.checkNumAndIsShowToast(pNum, 11, false)) {
            mPhoneNum = pNum;
        }
        timeToGo(controller, phoneNumShow, btnSend);
    }

    /**
     * 设置相应的本地信息 记录获取验证码的时间
     */
    private void saveTimerByTimerType() {
        // Read-modify-save keeps the Timers model's other fields intact.
        Models.Timer timer = controller.getLocalLoader().get(Models.TIMERS, Models.Timer.class);
        long currentTimer = System.currentTimeMillis();
        timer.sendVeryCode = currentTimer;
        controller.getLocalLoader().save(Models.TIMERS, timer);
    }

    public void setSendVerifyCodeSuccessListener(SendVerifyCodeSuccess listener) {
        this.mListener = listener;
    }

    public interface SendVerifyCodeSuccess {
        void onSended(String phoneNum);
    }

}
