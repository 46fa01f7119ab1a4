/*
 * Shows messages in one reused, top-aligned toast with a custom layout. The toast is created
 * lazily from the context given by AppUtils.getContext. Later calls replace its text in place, so
 * a new message cuts off the one on screen. showByAckResult maps an integer result code to a
 * string resource and shows it, or shows nothing for some codes.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.util.AppUtils;

public class ToastView {

    private static Toast sToast;
    private static final String TAG = ToastView.class.getSimpleName();

    public static void show(int messageResId) {
        Context context = AppUtils.getContext();
        String text = context.getResources().getText(messageResId).toString();
        show(text);
    }

    public static void show(String text) {
        Context context = AppUtils.getContext();
        if (sToast == null) {
            sToast = Toast.makeText(context, text, text.length() > 15 ?
                    Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Toast.setText looks for a TextView with id android.R.id.message inside the custom
            // view, so R.layout.toast must contain one.
            sToast.setView(inflater.inflate(R.layout.toast, null));
            sToast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        }
        // More than 15 characters picks the long duration: a 16-character text shows long and a
        // 15-character one shows short.
        sToast.setDuration(text.length() <= 15 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        sToast.setText(text);
        sToast.show();
    }

    public static void cancel() {
        if (sToast != null) {
            sToast.cancel();
            // Clearing the reference makes the next show build a fresh toast.
            sToast = null;
        }
    }

    public static void showByAckResult(int result) {
        // Codes 14 and 19 keep this unknown-error message. Codes 10 and 11 share one message, and
        // 8 and 9 share another.
        int msgResId = R.string.msg_unknown_error;
        
        switch (result) {
            case 2:
                return;
            case 3:
                msgResId = R.string.msg_error_registetoomany;
                break;
            case 4:
                msgResId = R.string.msg_error_been_registed;
                break;
            case 5:
                msgResId = R.string.msg_error_veycode_wrong;
                break;
            case 6:
                msgResId = R.string.msg_error_psw;
                break;
            case 7:
                msgResId = R.string.msg_error_accountnotexist;
                break;
            case 8:
            case 9:
                msgResId = R.string.msg_error_user_not_login;
                break;
            case 10:
                msgResId = R.string.msg_wf_nickName;
                break;
            case 11:
                msgResId = R.string.msg_wf_nickName;
                break;
            case 12:
                msgResId = R.string.msg_error_veycode_invalid;
                break;
            case 13:
                msgResId = R.string.msg_error_havebind_other;
                break;
            case 14:
            case 19:
                break;
            case 15:
                msgResId = R.string.msg_error_not_bindphone;
                break;
            case 16:
                msgResId = R.string.msg_error_have_checkin;
                break;
            case 17:
                msgResId = R.string.msg_task_missioncompleted;
                break;
            case 18:
                // -99 marks codes that show nothing, as does every unlisted value. Code 2 also
                // shows nothing, returning at once.
                msgResId = -99;
                break;
            case 20:
                msgResId = R.string.msg_error_mobile_notbinded;
                break;
            default:
                msgResId = -99;
                break;
        }
        if (msgResId != -99) {
            show(msgResId);
        }
    }
    
}
