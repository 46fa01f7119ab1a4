/*
 * Handles a digit key. It first clears any error background left by a too-short confirm, then
 * appends the key's label to the password field while the field holds fewer than maxLength
 * characters.
 */
package com.brinetec.android.plugin.keyboard;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.brinetec.android.plugin.ResourceUtils;

final class DigitClickListener implements View.OnClickListener {
    final PasswordKeyboard keyboard;

    DigitClickListener(PasswordKeyboard aKeyboard) {
        this.keyboard = aKeyboard;
    }

    @Override
    public final void onClick(View view) {
        if (this.keyboard.errorShown) {
            int resId = ResourceUtils.getIdentifier(this.keyboard.activity, "drawable", "brinetec_keyboard_pw_bg0");
            this.keyboard.editLayout.setBackgroundResource(resId);
            this.keyboard.errorShown = false;
        }

        Button digitsButton = (Button) view;
        view.setPressed(true);
        CharSequence text = this.keyboard.passwordField.getText();

        // An empty field always accepts a digit. With maxLength 6, a sixth digit is appended to
        // five, but a seventh press leaves the six unchanged.
        if (TextUtils.isEmpty(text) || (text.length() < this.keyboard.maxLength)) {
            String digits = new StringBuilder(this.keyboard.passwordField.getText()).append(digitsButton.getText()).toString();
            this.keyboard.passwordField.setText(digits);
        }

    }
}
