/*
 * Shows a full-screen popup numeric keypad for password entry and returns the encrypted password
 * to a JavaScript bridge callback. show2 is the entry point: it hides the system soft keyboard,
 * inflates the layout by resource name and builds the popup. The constructor looks up the views
 * and attaches the digit, clear, cancel, confirm and field listeners. The listener classes share
 * state through the package fields here: passwordField holds the text, editLayout and errorShown
 * track the error background, and minLength, maxLength and salt drive validation and encoding.
 * callbackId and jsBridge are static, so each show2 call replaces them for every keyboard.
 */
package com.brinetec.android.plugin.keyboard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.ResourceUtils;
import com.brinetec.android.plugin.bridge.JsBridge;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PasswordKeyboard extends PopupWindow {
    static String callbackId;
    static JsBridge jsBridge;
    Activity activity;
    LinearLayout editLayout;
    boolean errorShown;
    Button passwordField;
    private int state;
    private Button confirmButton;
    int maxLength = 0;
    int minLength = 0;
    String salt;
    private View rootView;

    /**
     * These are static and reassigned by every constructor, and initDigitButtons reads them, so
     * they must be set before it runs.
     */
    private static Resources resources;
    private static String packageName;

    private PasswordKeyboard(Activity activity, View rootView, int minLength, int maxLength, String salt) {
        // Full width and full height, and not focusable, because the last argument is false.
        super(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        this.activity = activity;
        resources = activity.getResources();
        packageName = this.activity.getPackageName();
        this.rootView = rootView;
        this.state = 1;
        this.maxLength = maxLength;
        this.salt = salt;
        this.minLength = minLength;

        // initDigitButtons runs before the other lookups. It relies on resources, packageName and
        // rootView set above, and on digitListener, which as a field initializer is already
        // assigned before this constructor body runs.
        this.initDigitButtons();
        rootView.findViewById(resources.getIdentifier("brinetec_keyboardLayout", "id", this.packageName));

        // 获取输入框
        this.editLayout = ((LinearLayout) rootView.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "brinetec_keyboard_editText")));
        this.passwordField = ((Button) rootView.findViewById(resources.getIdentifier("brinetec_keyboard_password", "id", this.packageName)));
        this.passwordField.setTextColor(Color.BLACK);

        // Tapping the displayed password only drops focus; its text is changed by the keypad
        // listeners.
        this.passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PasswordKeyboard.this.passwordField.clearFocus();
            }
        });

        // 关闭按钮
        int cancelID = ResourceUtils.getIdentifier(this.activity, "id", "brinetec_keyborad_cancel");
        // The cancel button is wired only when its id resolves to a non-zero value, so a layout
        // without it is skipped.
        if (cancelID != 0) {
            ( rootView.findViewById(cancelID)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PasswordKeyboard.this.dismiss();
                }
            });

        }

        // 确认按钮
        this.confirmButton = ((Button) rootView.findViewById(resources.getIdentifier("brinetec_confirm_keyboard", "id", packageName)));
        this.confirmButton.setOnClickListener(new ConfirmClickListener(this));
    }


    /**
     * Stores the callback target before building the keyboard, so ConfirmClickListener reports to
     * this call's callbackId until a later show2 overwrites it.
     */
    public static PasswordKeyboard show2(Activity aContext, View aParentView,
                                         String aCallbackId, JsBridge aJsBridge,
                                         int aMinLength, int aMaxLength,
                                         String aSalt) {
        callbackId = aCallbackId;
        jsBridge = aJsBridge;
        InputMethodManager inputMethodManager = (InputMethodManager) aContext.getSystemService("input_method");
        View focusedView = aContext.getCurrentFocus();
        // Hides the system input method only when a view holds focus and the input method manager
        // reports it active.
        if ((focusedView != null) && (inputMethodManager.isActive())) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        LayoutInflater inflater = (LayoutInflater) aContext.getSystemService("layout_inflater");
        Resources res = aContext.getResources();
        String packageName = aContext.getPackageName();
        int id = res.getIdentifier("brinetec_plugin_keyboard", "layout", packageName);
        View layout = inflater.inflate(id, null);
        PasswordKeyboard keyboard = new PasswordKeyboard(aContext, layout,
                aMinLength, aMaxLength, aSalt);

        keyboard.setBackgroundDrawable(new BitmapDrawable());
        keyboard.update();
        keyboard.showAtLocation(aParentView, Gravity.BOTTOM, 0, 0);
        return keyboard;
    }

    /**
     * 设置数字键点击监听器，并为数字键设置数字
     */
    private void initDigitButtons() {
        rootView.findViewById(resources.getIdentifier("brinetec_digitBodyLayout", "id", packageName)).setVisibility(View.VISIBLE);

        ((Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_clear", "id", packageName))).setOnClickListener(new ClearClickListener(this));

        // Buttons are listed in id order 0 to 9, so button i gets label digits[i]; with a shuffle
        // starting [3, 7, 0], the button with id brinetec_digit_0 shows "3".
        List buttons = new ArrayList();
        Button button0 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_0", "id", packageName));
        Button button1 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_1", "id", packageName));
        Button button2 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_2", "id", packageName));
        Button button3 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_3", "id", packageName));
        Button button4 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_4", "id", packageName));
        Button button5 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_5", "id", packageName));
        Button button6 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_6", "id", packageName));
        Button button7 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_7", "id", packageName));
        Button button8 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_8", "id", packageName));
        Button button9 = (Button) rootView.findViewById(resources.getIdentifier("brinetec_digit_9", "id", packageName));

        buttons.add(button0);
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);
        buttons.add(button5);
        buttons.add(button6);
        buttons.add(button7);
        buttons.add(button8);
        buttons.add(button9);
        int[] digits = randomDigits();
        for (int i = 0; i < buttons.size(); i++) {
            Button button = (Button) buttons.get(i);
            // All ten buttons share the single DigitClickListener, which appends whatever label
            // the pressed button shows, so the entered value follows the labels, not the ids.
            button.setOnClickListener(this.digitListener);
            button.setText(String.valueOf(digits[i]));
        }

        buttons.clear();
    }

    // 随机打乱0-9的顺序
    private static int[] randomDigits() {
        // Draws without replacement: each step picks index j among the first 10 - i unused slots,
        // takes that value, and moves the last unused value into slot j.
        int[] shuffled = new int[10];
        int[] array = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        Random random = new SecureRandom();
        for (int i = 0; i < array.length; i++) {
            // With i = 0 and j = 4, shuffled[0] becomes 4 and array[4] takes 9 from slot 9, which
            // can no longer be drawn because the next index is below 9.
            int j = random.nextInt(array.length - i);
            shuffled[i] = array[j];
            array[j] = array[(array.length - 1 - i)];
        }
        return shuffled;
    }

    /**
     * Sets the named drawable as the field background only when it resolves to a positive id and
     * editLayout exists; the toast is shown either way.
     */
    public final void showError(String aMsg, String aErrorBg) {
        int i = ResourceUtils.getIdentifier(this.activity, "drawable", aErrorBg);
        if ((i > 0) && (this.editLayout != null)) {
            this.editLayout.setBackgroundResource(i);
        }
        Toast.makeText(this.activity, aMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    private View.OnClickListener digitListener = new DigitClickListener(this);
}
