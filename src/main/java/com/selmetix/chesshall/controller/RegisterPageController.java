/*
 * Hosts the registration screen with two tabs, phone registration and username registration. Each
 * tab is backed by a fragment built from the layout and controller class at the same index in
 * sLayouts and sControllers. onCreate stores the arguments, wires the tab clicks and shows the
 * current tab's fragment. A click on a different tab records the previous index, moves the
 * selection highlight and swaps the content fragment. Fragments are created on first use and
 * reused afterwards, and each receives the same Bundle.
 */
package com.selmetix.chesshall.controller;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;

import java.util.ArrayList;

/**
 * @Description:注册页
 */
public class RegisterPageController extends FragmentController {

    /**
     * Index 0 is phone and index 1 is username; this array must stay parallel to sControllers and
     * to the two tab views wired in init.
     */
    private static final int[] sLayouts = {
            R.layout.fragment_register_phone,
            R.layout.fragment_register_normal
    };

    private static ArrayList<Class<? extends FragmentController>> sControllers = new ArrayList<Class<? extends FragmentController>>(2);
    static {
        sControllers.add(RegisterPhoneController.class);
        sControllers.add(RegisterUsernameController.class);
    }

    /** 注册frgment */
    private Fragment[] mFragments;
    /** 切换tab的view */
    private View[] mTabViews;
    /** 从哪个tab切过来的 */
    private int mPreTabIndex = 0;
    /** 当前tablIndex */
    private int mTabIndex = 0;

    /**
     * Passed unchanged to every content fragment created in updateContent.
     */
    private Bundle mBundle;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        mBundle = argments;
        init();
        updateTabState();
    }

    /**
     * 初始化注册页，包括tab界面、注册内容
     */
    private void init() {
        mTabViews = new View[sLayouts.length];
        mTabViews[0] = findViewById(R.id.tab_reg_phone);
        mTabViews[1] = findViewById(R.id.tab_reg_username);
        for (int i = 0; i < mTabViews.length; i++) {
            // A final copy of the loop index is captured by the listener.
            final int index = i;
            mTabViews[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the tab that is already current does nothing, so its fragment is
                    // not replaced again.
                    if (mTabIndex != index) {
                        mPreTabIndex = mTabIndex;
                        mTabIndex = index;
                        updateTabState();
                        onTabChanged();
                    }
                }
            });
        }

        updateTabState();
        updateContent();
    }

    private void updateTabState() {
        // The previous tab is deselected first, then the current one is selected; on the first
        // call both indices are 0, so tab 0 ends up selected.
        mTabViews[mPreTabIndex].setSelected(false);
        mTabViews[mTabIndex].setSelected(true);
    }

    /**
     * 切换tab的回调
     */
    private void onTabChanged() {
        updateContent();
    }

    /**
     * 更新内容ｆｒａｇｍｅｎｔ
     */
    private void updateContent() {
        if (mFragments == null) {
            mFragments = new Fragment[sLayouts.length];
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Each fragment is built once and kept in mFragments, so switching back reuses the same
        // instance.
        if (mFragments[mTabIndex] == null) {
            mFragments[mTabIndex] = SimpleControlledFragment.newInstance(sLayouts[mTabIndex], sControllers.get(mTabIndex), mBundle);
        }
        // replace swaps whatever fragment currently fills reg_content for the selected tab's
        // fragment.
        transaction.replace(R.id.reg_content, mFragments[mTabIndex]);
        transaction.commit();
    }
}
