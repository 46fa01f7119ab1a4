/*
 * Builds the settings page. The register row is labeled "upgrade account" for logged-in visitors
 * and "register account" otherwise, and the current version is shown. Three toggle rows each load
 * SettingsInfo, flip one boolean, repaint an ON/OFF label and save the result. Further buttons
 * start an update check, or open the register page (6) or login page (5) in
 * SecondaryPageController. One isBtnClicked flag, shared by register and login, allows a single
 * navigation until onResume clears it.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.CheckUpdateComponent;
import com.selmetix.chesshall.controller.component.CheckUpdateComponent.OnUpdateHallCancelledListener;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.Models.SettingsInfo;
import com.selmetix.chesshall.model.Models.UserInfo;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.ToastView;

public class SettingsPageController extends FragmentController {

	/**
	 * Shared by the register and login handlers; set on the first click and cleared only in
	 * onResume.
	 */
	private boolean isBtnClicked = false;
	
	@Override
	public void onCreate(Bundle aguments) {
		super.onCreate(aguments);

        init();
	}
	
    private void init() {
    	TextView currentVersionLabel = (TextView) findViewById(R.id.version);

    	UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, UserInfo.class);
    	TextView registeType = (TextView) findViewById(R.id.txt_settings_registe);
        // The upgrade label needs both conditions: the user is a visitor and is logged in.
        if(userInfo.isVistor && userInfo.isLogined()){
        	registeType.setText("升级账号");
        }else
        {
        	registeType.setText("注册账号");
        }
        
        currentVersionLabel.setText(AppUtils.getChessHallVersionName());
        
        initAllBtnClicks();
    }

    public void initAllBtnClicks() {
    	MessageReminderBtnFunc();
    	SoundEffectBtnFunc();
    	CheckUpdateBtnFunc();
    	RegisteBtnFunc();
    	LoginBtnFunc();
    	InstallationBtnFunc();
    }
    
    private void MessageReminderBtnFunc(){
    	// Each toggle handler keeps the SettingsInfo instance it loaded here, flips one field on
    	// it, and saves that instance on every click.
    	final SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, SettingsInfo.class);
    	
    	View message = findViewById(R.id.btn_activity_notify);
    	final TextView notifySwitch = (TextView) message.findViewById(R.id.switch_notify);
    	
    	// 设置初始化状态
    	setSwitchButtonByState(notifySwitch, settingsInfo.isNotificationOn);
    	
    	message.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				settingsInfo.isNotificationOn = !settingsInfo.isNotificationOn;
				setSwitchButtonByState(notifySwitch, settingsInfo.isNotificationOn);
				
				// 保存为本地存储
				getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
			}
		});
    }

    private void SoundEffectBtnFunc() {
    	final SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, SettingsInfo.class);
    	
    	View voice = findViewById(R.id.btn_sound_switch);
    	final TextView soundSwitch = (TextView) voice.findViewById(R.id.switch_sound);
    	
    	// 设置初始化状态
    	setSwitchButtonByState(soundSwitch, settingsInfo.isSoundOn);
    	
    	voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				settingsInfo.isSoundOn = !settingsInfo.isSoundOn;
				setSwitchButtonByState(soundSwitch, settingsInfo.isSoundOn);
				
				// 保存为本地存储
				getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
			}
		});
    }
    
    private void InstallationBtnFunc() {
    	final SettingsInfo settingsInfo = getLocalLoader().get(Models.SETTINGS_INFO, SettingsInfo.class);
    	
    	View installation = findViewById(R.id.btn_installation_switch);
    	final TextView wifiSwitch = (TextView) installation.findViewById(R.id.switch_installation);
    	
    	// 设置初始化状态
    	setSwitchButtonByState(wifiSwitch, settingsInfo.isInstallSliently);
    	
    	installation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same toggle pattern as the other switches, applied to the silent-install flag.
				settingsInfo.isInstallSliently = !settingsInfo.isInstallSliently;
				setSwitchButtonByState(wifiSwitch, settingsInfo.isInstallSliently);
				
				// 保存为本地存储
				getLocalLoader().save(Models.SETTINGS_INFO, settingsInfo);
			}
		});
    }

    private void CheckUpdateBtnFunc() {
    	View checkUpdateView = findViewById(R.id.btn_check_version);
    	checkUpdateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Statistics.onEvent(getContext(), "Settings_Update");
				// The update check only starts when checkLogin returns true. Only the no-update
				// outcome gives feedback, a toast; success and cancel do nothing here.
				if(AppUtils.checkLogin(SettingsPageController.this, true))
					getComponent(CheckUpdateComponent.class).checkHallUpdate(false, new OnUpdateHallCancelledListener() {
						
						@Override
						public void onSuccess() {
						}
						
						@Override
						public void onNoUpdate() {
							ToastView.show(R.string.msg_no_need_update);
						}
						
						@Override
						public void onCancel() {
						}
					});
			}
		});
    }
    
	private void RegisteBtnFunc() {
		View btnRegister = findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After the first click, further clicks on register or login are ignored until the
				// page resumes. This stops repeated taps from opening several pages.
				if (!isBtnClicked) {
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Settings_Registe");
					enterSecondaryPage(6);
				}
			}
		});
	}
	
    private void LoginBtnFunc() {
    	View btnLogin = findViewById(R.id.btn_login);
    	btnLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isBtnClicked) {
					isBtnClicked = true;
					Statistics.onEvent(getContext(), "Settings_Login");
					enterSecondaryPage(5);
				}
			}

		});
    }

    /**
     * Sets the label to ON or OFF and gives each state its own text color.
     */
    private void setSwitchButtonByState(TextView switchButton, boolean isON) {
    	if (isON) {
    		switchButton.setText("ON");
    		switchButton.setTextColor(0xFF70EA17);
    	} else {
    		switchButton.setText("OFF");
    		switchButton.setTextColor(0xFF5C8141);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Coming back to this page re-enables the register and login buttons.
    	isBtnClicked = false;
    }
}
