/*
 * Exposes the locally stored user record to other processes through a bound interface whose
 * getters each reload Models.USER_INFO from the disk loader on every call, so callers always see
 * the latest saved values. The service asks to be restarted after being killed, and it starts
 * itself again when destroyed, keeping the binder available.
 */
package com.selmetix.chesshall.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;

public class ChessHallService extends Service{
	
	private static final String TAG = ChessHallService.class.getSimpleName();
	/**
	 * Each getter repeats the same disk lookup instead of caching the record, so a login or
	 * profile change written to disk is visible on the next call.
	 */
	private final IChessHallService.Stub mBinder = new IChessHallService.Stub()
    {

        public String getUserId()
            throws RemoteException
        {
        	
    		Models.UserInfo model = ModelLoader.getInstance(getApplicationContext()).getLocalLoader()
					.getDiskLoader().get(Models.USER_INFO, Models.UserInfo.class);
    		
        	// The numeric id is turned into a string because the interface returns strings only.
        	String userId = String.valueOf(model.id);
        	return userId;
        }
        
        public String getAccessToken()
                throws RemoteException
        {

    		Models.UserInfo model = ModelLoader.getInstance(getApplicationContext()).getLocalLoader()
					.getDiskLoader().get(Models.USER_INFO, Models.UserInfo.class);
    		
    		String token = model.token;
        	return token;
        }
        
        public String getUserName()
                throws RemoteException
        {

    		Models.UserInfo model = ModelLoader.getInstance(getApplicationContext()).getLocalLoader()
					.getDiskLoader().get(Models.USER_INFO, Models.UserInfo.class);
    		
    		String userName = model.userName;
        	return userName;
        }
        
        public String getAvaterNo()
                throws RemoteException
        {

    		Models.UserInfo model = ModelLoader.getInstance(getApplicationContext()).getLocalLoader()
					.getDiskLoader().get(Models.USER_INFO, Models.UserInfo.class);
    		
    		String avaterNo = model.avatar;
    		
    		// Any avatar type other than DEFAULT is reported as "-1", so callers get a stock
    		// avatar number only when the user has a default avatar.
    		if (model.avatarType != Models.AvataType.DEFAULT)
    		{
    			avaterNo = "-1";
    		}
    		
        	return avaterNo;
        }

    };
	

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it for memory.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		// Starting the same service class again from onDestroy brings it back right after it is
		// stopped.
		Intent intent = new Intent();
		intent.setClass(this, ChessHallService.class);
		startService(intent);
		super.onDestroy();
	}

}
