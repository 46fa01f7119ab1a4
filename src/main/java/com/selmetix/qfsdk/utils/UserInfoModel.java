/*
 * Holds a process-wide user id, name and token, loaded once from a JSON file in the app's private
 * files directory when the instance is first requested. Parsing goes through JsonUtils into the
 * nested UserInfo class, whose fields are then copied onto the singleton.
 */
package com.selmetix.qfsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class UserInfoModel {

    private static final String TAG = UserInfoModel.class.getSimpleName();

    private static final String FILE_USER_INFO = "0";

    public static class UserInfo {
        public long id;
        public String userName;
        public String token;
    }

    private static UserInfoModel instance;

    public long id;
    public String userName;
    public String token;

    /**
     * Synchronized so that concurrent first calls create only one instance. The context is used
     * only on that first call and ignored afterwards.
     */
    public static synchronized UserInfoModel getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoModel(context);
        }
        return instance;
    }

    private UserInfoModel(Context context) {
        // Every failure is logged and leaves id at 0 and name and token null. This includes a null
        // result from JsonUtils.fromJson, which makes the field reads below throw.
        try {
            File fileUserInfo = new File(context.getFilesDir(), FILE_USER_INFO);
            if (fileUserInfo.exists()) {
                String json = AppUtils.readString(new FileInputStream(fileUserInfo));
                if (json != null) {
                    UserInfo userInfo = JsonUtils.fromJson(json, UserInfo.class);
                    id = userInfo.id;
                    userName = userInfo.userName;
                    token = userInfo.token;
                } else {
                    Log.e(TAG, "Read user info failed!");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Read user info failed!", e);
        }
    }

}
