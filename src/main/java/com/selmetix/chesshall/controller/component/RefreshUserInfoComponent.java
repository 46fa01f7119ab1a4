/*
 * Refreshes the signed-in user's coins and score from the server. It reads the stored user info,
 * sends its id and token as a user data request, and in the callback copies any coin or score
 * value that differs back onto that same object. Only when something changed does it save the
 * record, dispatch "USERINFO_CHANGED" and notify the listener.
 */
package com.selmetix.chesshall.controller.component;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;

public class RefreshUserInfoComponent extends ControllerComponent {

    /**
     * Called only after a refresh that changed coins or score. A response equal to the stored
     * values leaves it uncalled.
     */
    private RefreshListener mListener;

    public void refreshUserInfo() {

        final BaseController controller = getController();

        final Protocols.UserDataReq req = new Protocols.UserDataReq();
        // The callback below captures this same object and mutates it, so the saved record keeps
        // every other field it had when read here.
        final Models.UserInfo userInfo = controller.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        req.userId = userInfo.id;
        req.token = userInfo.token;

        controller.getNetworkLoader().get(req, Protocols.UserDataAck.class, new INetworkLoader.LoaderCallback<Protocols.UserDataAck>() {
            @Override
            public void onLoadCompleted(Protocols.UserDataAck userDataAck) {
                boolean isDataChanged = false;
                if (userInfo.coins != userDataAck.coins) {
                    userInfo.coins = userDataAck.coins;
                    isDataChanged = true;
                }

                if (userInfo.score != userDataAck.score) {
                    userInfo.score = userDataAck.score;
                    isDataChanged = true;
                }

                // One save and one dispatch cover a change to either field or to both.
                if (isDataChanged) {
                    controller.getLocalLoader().save(Models.USER_INFO, userInfo);
                    EventDispatcher.dispatch("USERINFO_CHANGED");
                    if (mListener != null) {
                        mListener.onRefreshOver();
                    }
                }
            }

            @Override
            public void onError(Protocols.UserDataAck userDataAck) {

            }
        });

    }

    public void setListener(RefreshListener l){
        mListener = l;
    }

    public interface RefreshListener{
        public void onRefreshOver();
    }

}
