/*
 * Runs a one-time migration when no version name is stored and the app's version name starts with
 * "2.". It reads the old userdata.plist from internal storage into memory: the last entry becomes
 * the UserInfo with name and password, and the earlier usernames go into UserNameHistory. It then
 * deletes the internal files and an external directory, and saves the migrated models and the new
 * version name. Every failure is caught and ignored.
 */
package com.selmetix.chesshall.controller.component;

import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.util.PlistUtils;

import java.io.File;
import java.util.Scanner;

/**
 * 升级到2.x版本时迁移旧版用户信息并清除旧存储
 */
public class UpdateCompatibilityComponent extends ControllerComponent {

    public void execute(){
        try{
            final Models.VersionInfo versionInfo = getController().getLocalLoader().get(Models.VERSION, Models.VersionInfo.class);
            String oldVersion = versionInfo.versionName;
            String newVersion = AppUtils.getChessHallVersionName();
            // Writing versionName at the end is what stops this branch from running again. If
            // something throws before that write, the name stays null and the migration runs on
            // the next call.
            if (oldVersion == null && newVersion.startsWith("2.")){ // 需要升级
                final File dir = getController().getContext().getFilesDir();
                File userDataFile = new File(dir, "userdata.plist");
                Models.UserInfo userInfo = null;
                Models.UserNameHistory history = null;
                // The plist must be read before the deletion below, which removes every file in
                // this directory.
                if (userDataFile.exists()){ // 存在老userdata.plist
                    // 读取老userdata.plist
                    Scanner s = new Scanner(userDataFile);
                    StringBuilder sb = new StringBuilder();
                    while (s.hasNextLine()){
                        // nextLine drops line terminators, so the content is joined into one line.
                        sb.append(s.nextLine());
                    }
                    s.close();
                    String content = sb.toString();
                    // Strips this exact doctype text before the bytes are handed to
                    // PlistUtils.parse.
                    content = content.replaceAll("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"/>","");
                    PlistUtils.PLDict dict = PlistUtils.parse(content.getBytes("utf-8")).asDict();
                    PlistUtils.PLArray userDataArray = dict.get("userdatas").asArray();
                    int arraySize = userDataArray.size();
                    for (int i = 0; i < arraySize; i++) {
                        PlistUtils.PLDict userDataDict = userDataArray.get(i).asDict();
                        String username = userDataDict.get("username").asString().getValue();
                        // For entries A, B and C, history holds [A, B] and userInfo is C. A single
                        // entry leaves history null, and an empty array leaves both null.
                        if (i == arraySize - 1){
                            userInfo = new Models.UserInfo();
                            userInfo.userName = username;
                            userInfo.pwd = userDataDict.get("userpsw").asString().getValue();
                        }else{
                            if (history == null) {
                                history = new Models.UserNameHistory();
                            }
                            history.userList.add(username);
                        }
                    }
                }
                // 删除内部存储
                if (dir != null){
                    try{
                        // Deletes only the direct entries. File.delete does not remove non-empty
                        // subdirectories, and a null array from listFiles throws here and is
                        // swallowed.
                        File[] files = dir.listFiles();
                        for (File file : files){
                            file.delete();
                        }
                    }catch (Exception e){
                        //do nothing
                    }
                }
                // 删除外部存储
                try{
                    if (LocalStorage.isExternalStorageAvaliable()) {
                        LocalStorage.deleteDir(new File(LocalStorage.getExternalRootDir(), "Qifan"));
                    }
                } catch (Exception e) {
                    //do nothing
                }
                // 保存数据到实体
                if (userInfo != null){
                    try{
                        // A null userInfo or history means nothing is saved for that model.
                        getController().getLocalLoader().save(Models.USER_INFO, userInfo);
                    }catch (Exception e){
                        //do nothing
                    }
                }
                if (history != null){
                    try{
                        getController().getLocalLoader().save(Models.USER_NAME_HISTORY, history);
                    }catch (Exception e){
                    //do nothing
                    }
                }
                if (versionInfo != null){
                    try {
                        versionInfo.versionName = newVersion;
                        getController().getLocalLoader().save(Models.VERSION, versionInfo);
                    }catch(Exception e){
                        //do nothing
                    }
                }
            }
        } catch (Exception e){
            // do nothing
        }
    }
}
