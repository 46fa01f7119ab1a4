package com.brinetec.android.plugin.keyboard;

import android.view.View;

final class ClearClickListener
        implements View.OnClickListener {
    final PasswordKeyboard keyboard;

    ClearClickListener(PasswordKeyboard aKeyboard) {
        this.keyboard = aKeyboard;
    }

    @Override
    public final void onClick(View paramView) {
        String str1 = this.keyboard.passwordField.getText().toString();
        if ((str1 != null) && (str1.length() > 1)) {
            String smsCodeText = str1.substring(0, str1.length() - 1);
            this.keyboard.passwordField.setText(smsCodeText);
        } else {
            this.keyboard.passwordField.setText(null);
        }

    }
}
