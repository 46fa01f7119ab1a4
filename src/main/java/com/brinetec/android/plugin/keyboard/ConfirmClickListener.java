/*
 * Handles the confirm key. A trimmed password shorter than the keyboard's minLength gets an error
 * toast and background. Otherwise the keyboard closes, the text is prefixed with its length and
 * followed by the salt, and the result is encrypted through ResourceUtils. The outcome goes to the
 * stored JavaScript callback: status 0 with the encrypted buffer, or 1 with an error text when the
 * buffer is empty.
 */
package com.brinetec.android.plugin.keyboard;

import android.view.View;

import com.brinetec.android.plugin.ResourceUtils;
import com.brinetec.android.plugin.util.text.StringUtils;

final class ConfirmClickListener implements View.OnClickListener {
    final PasswordKeyboard keyboard;

    ConfirmClickListener(PasswordKeyboard aKeyboard) {
        this.keyboard = aKeyboard;
    }

    @Override
    public final void onClick(View view) {
        String pwdText = keyboard.passwordField.getText().toString().trim();

        if (pwdText.length() < this.keyboard.minLength) {
            keyboard.showError("密码位数不宜小于" + this.keyboard.minLength + "位",
                    "brinetec_keyboard_red_bg");
            // Set so that the next digit press restores the normal field background.
            keyboard.errorShown = true;
        } else {
            this.keyboard.dismiss();

            // encode
            String pwdLen = "";
            // The length is written as two digits, so 6 gives "06" and 12 gives "12"; password
            // "123456" with salt S becomes "06123456" followed by S.
            if (pwdText.length() < 10) {
                pwdLen = "0" + pwdText.length();
            } else {
                pwdLen = "" + pwdText.length();
            }
            String pwdBuf = pwdLen + pwdText + keyboard.salt;
            pwdBuf = ResourceUtils.encrypt(keyboard.passwordField.getContext(), pwdBuf);

            // send result to callback
            if (pwdText == null || StringUtils.isEmpty(pwdBuf)) {
                keyboard.jsBridge.exeJsMethodFromFuncs(keyboard.callbackId, 1,
                        "密码加密出错", pwdText.length(), "");
            } else {
                keyboard.jsBridge.exeJsMethodFromFuncs(keyboard.callbackId, 0,
                        "", pwdText.length(), pwdBuf);
            }
        }
    }
}
