/*
 * Handles the keypad's clear key by deleting the last character of the password field, or by
 * emptying the field when one character or none is left.
 */
package com.brinetec.android.plugin.keyboard;

import android.view.View;

final class ClearClickListener
        implements View.OnClickListener {
    final PasswordKeyboard keyboard;

    ClearClickListener(PasswordKeyboard aKeyboard) {
        this.keyboard = aKeyboard;
    }

    @Override
    public final void onClick(View view) {
        String text = this.keyboard.passwordField.getText().toString();
        // Two or more characters lose only the last one, so "1234" becomes "123"; a single
        // character or empty text goes to the else branch and clears the field.
        if ((text != null) && (text.length() > 1)) {
            String smsCodeText = text.substring(0, text.length() - 1);
            this.keyboard.passwordField.setText(smsCodeText);
        } else {
            this.keyboard.passwordField.setText(null);
        }

    }
}
