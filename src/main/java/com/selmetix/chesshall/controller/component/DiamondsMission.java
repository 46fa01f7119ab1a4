/*
 * Keeps the locally saved diamond-mission list in step with the server for two actions: reporting
 * that a mission's action was done, and claiming its diamonds. Both read models through
 * ModelLoader and send a request through its network loader. On success they change a task's
 * status, save the model back and dispatch MISSION_INFOS_CHANGED so listeners refresh. Each public
 * method calls init first, because init fills the loader and controller fields that the private
 * helpers use. Error answers to a claim with result 17 or 18 overwrite the task's status directly.
 */
package com.selmetix.chesshall.controller.component;

import android.content.Context;
import android.util.Log;

import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.view.custom.ToastView;

public class DiamondsMission  extends ControllerComponent{
    /**
     * Tag used only for the claim-failure log.
     */
    private final String TAG = DiamondsMission.class.getSimpleName();
    /**
     * Filled by init; null until a public method has run.
     */
    private BaseController controller = null;
    private ModelLoader mModelLoader = null;


    public interface OnSendMissionCompleteCallback {
        public void onCallback();
    }

    /**
     * Fills both fields only while one is still null, so repeated calls keep the first loader and
     * controller.
     */
    public void init(Context context) {
        if (mModelLoader == null || controller == null) {
            mModelLoader = ModelLoader.getInstance(context);
            controller = getController();
        }
    }

    /**
     * Reports a mission as done for the first task whose actionType matches, but only when that
     * task's status is 0. Otherwise, or when no task matches, no request is sent and the game id
     * is deleted at once if asked. The callback runs only after a successful request, not in the
     * skip or error paths.
     */
    public void sendMissionCompleteToServer(Context context, final int actionType, final boolean isDeleteForActionType, final OnSendMissionCompleteCallback callback) {

        init(context);

        final Models.GetDiamonds getDiamonds = mModelLoader.getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        final Protocols.DiamondTaskItemInfo itemInfo = getInfoByActionType(getDiamonds, actionType);
        if (itemInfo  != null && itemInfo.status == 0) {
                final Models.UserInfo userInfo = mModelLoader.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                final Protocols.MissionCompleteReq req = new Protocols.MissionCompleteReq();
                req.userId = userInfo.id;
                req.token = userInfo.token;
                req.missionID = itemInfo.id;
                mModelLoader.getNetworkLoader().get(req, Protocols.ResponseProtocol.class,new INetworkLoader.LoaderCallback<Protocols.ResponseProtocol>() {
                        @Override
                        public void onLoadCompleted(final Protocols.ResponseProtocol ack) {
                            // Marks the model dirty and steps the task's status from 0 to 1 before
                            // saving, so listeners woken by the event read the new status.
                            getDiamonds.isDirty = true;
                            setStatucByActionType(getDiamonds, actionType);
                            mModelLoader.getLocalLoader().save(Models.GET_DIAMONDS, getDiamonds);
                            EventDispatcher.dispatch("MISSION_INFOS_CHANGED", "MissionCompleted");
                            ToastView.show(itemInfo.title + "成功，请到活动领取奖励哦。");
                            // Deletion loads and saves GET_DIAMONDS on its own, so it runs after
                            // the save above.
                            if (isDeleteForActionType) {
                                deleteGameIdFromDisk(actionType);
                            }
                            if (callback != null) {
                                callback.onCallback();
                            }
                        }

                    @Override
                    public void onError(Protocols.ResponseProtocol ack) {
                        // On failure nothing is saved, no game id is deleted and the callback is
                        // not run.
                        Log.e("#GetDiamondsPage", "MissionComplete:Failed!");
                    }
                });
            }
        else {
            if (isDeleteForActionType) {
                deleteGameIdFromDisk(actionType);
            }
        }
    }

    public void receiveDiamonds(Context context, int missionId){
        init(context);
        receiveDiamonds(missionId);
    }

    /**
     * Removes gameId from the saved game-id list if present, and saves the model either way.
     * Because of the -1 sentinel, a negative gameId is never removed. Integer.valueOf makes remove
     * take the object overload, so for gameId 3 the value 3 is removed rather than the element at
     * index 3.
     */
    private void deleteGameIdFromDisk(int gameId) {
        final ModelLoaderLocal loader = controller.getLocalLoader();
        final Models.GetDiamonds getDiamonds = loader.get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        int targetGameId = -1;
        for (Integer id : getDiamonds.gameIdSaved) {
            if (id.intValue() == gameId) {
                targetGameId = id;
                break;
            }
        }
        if (targetGameId >= 0) {
            getDiamonds.gameIdSaved.remove(Integer.valueOf(targetGameId));
        }
        loader.save(Models.GET_DIAMONDS, getDiamonds);
    }

    /**
     * Claims the diamonds of missionId. On success the stored score is replaced by ack.diamondNum
     * rather than added to, and the task matched by that mission's actionType has its status
     * raised by one. The success toast shows even when missionId is not in the local list.
     */
    private void receiveDiamonds(final int missionId) {
        final Models.UserInfo userInfo = controller.getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        final Models.GetDiamonds getDiamonds = getController().getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        final Protocols.MissionReceiveReq req = new Protocols.MissionReceiveReq();
        req.userId = userInfo.id;
        req.token = userInfo.token;
        req.missionID = missionId;
        mModelLoader.getNetworkLoader().get(req, Protocols.MissionReceiveAck.class, new INetworkLoader.LoaderCallback<Protocols.MissionReceiveAck>() {
            @Override
            public void onLoadCompleted(Protocols.MissionReceiveAck ack) {
                userInfo.score = ack.diamondNum;
                mModelLoader.getLocalLoader().save(Models.USER_INFO, userInfo);

                final Protocols.DiamondTaskItemInfo data = getDiamonds.getMissionInfoById(missionId);
                if (data != null) {
                    getDiamonds.isDirty = true;
                    setStatucByActionType(getDiamonds, data.actionType);
                    mModelLoader.getLocalLoader().save(Models.GET_DIAMONDS, getDiamonds);
                    EventDispatcher.dispatch("MISSION_INFOS_CHANGED", "NO");

                    // Refreshes the user info through the sibling component, only when the mission
                    // was found locally.
                    getController().getComponent(RefreshUserInfoComponent.class).refreshUserInfo();
                }
                ToastView.show("恭喜您钻石领取成功。");
            }

            @Override
            public void onError(final Protocols.MissionReceiveAck ack) {
                Log.e(TAG, "#receiveDiamondsFailed!");
                // Result 18 sets the task to status 2 and result 17 sets it to status 1; any other
                // result, or a null ack, is only logged.
                if (ack != null && ack.result == 18) {
                    changeMissionStatusReceived(missionId);
                } else if (ack != null && ack.result == 17) {
                    changeMissionStatusCompleted(missionId);
                }
            }
        });
    }

    /**
     * Returns the first task with this actionType, or null when none matches or the list is empty.
     */
    private Protocols.DiamondTaskItemInfo getInfoByActionType(Models.GetDiamonds diamondsMission, int actionType) {
        Protocols.DiamondTaskItemInfo returnData = null;
        for (Protocols.DiamondTaskItemInfo info : diamondsMission.allDiamondTasks) {
            if (info.actionType == actionType) {
                returnData = info;
                break;
            }
        }
        return returnData;
    }

    /**
     * Raises the status of only the first task with this actionType by one; with no match the
     * model is left as it was.
     */
    private void setStatucByActionType(Models.GetDiamonds diamondsMission, int actionType) {
        for (int i = 0; i < diamondsMission.allDiamondTasks.size(); i++) {
            if (diamondsMission.allDiamondTasks.get(i).actionType == actionType) {
                diamondsMission.allDiamondTasks.get(i).status++;
                break;
            }
        }
    }

    /**
     * Sets status 2 on the task with this id, and saves and dispatches only when a task matches;
     * no match means no save and no event.
     */
    private void changeMissionStatusReceived(int missionId) {
        Models.GetDiamonds diamondsMissionInfos = mModelLoader.getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        for (Protocols.DiamondTaskItemInfo item : diamondsMissionInfos.allDiamondTasks) {
            if (item.id == missionId) {
                item.status = 2;
                mModelLoader.getLocalLoader().save(Models.GET_DIAMONDS, diamondsMissionInfos);
                EventDispatcher.dispatch("MISSION_INFOS_CHANGED", "NO");
                break;
            }
        }
    }

    /**
     * Works like the received case but sets status 1, and dispatches the event without the second
     * argument.
     */
    private void changeMissionStatusCompleted(int missionId) {
        Models.GetDiamonds diamondsMissionInfos = mModelLoader.getLocalLoader().get(Models.GET_DIAMONDS, Models.GetDiamonds.class);
        for (Protocols.DiamondTaskItemInfo item : diamondsMissionInfos.allDiamondTasks) {
            if (item.id == missionId) {
                item.status = 1;
                mModelLoader.getLocalLoader().save(Models.GET_DIAMONDS, diamondsMissionInfos);
                EventDispatcher.dispatch("MISSION_INFOS_CHANGED");
                break;
            }
        }
    }
}
