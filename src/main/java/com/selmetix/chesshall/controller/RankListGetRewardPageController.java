/*
 * Shows the player's leaderboard reward page: a header with the player's name, avatar, diamond
 * count and placing, and a list of reward rows fetched from the server. The player info comes from
 * the cached rank list and user records, while the reward list is requested over the network,
 * saved to local storage and bound through a CustomListAdapter for which this class builds and
 * updates each row. Each row's button claims its reward in one of two ways. Diamond rewards go out
 * as a direct request. Item rewards first open a dialog that collects a name, address and phone
 * number. After a successful claim the row's data is marked as collected so later rebinds show the
 * finished mark.
 */
package com.selmetix.chesshall.controller;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.CustomListAdapter;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.RefreshUserInfoComponent;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;

//领奖界面
public class RankListGetRewardPageController extends FragmentController implements CustomListAdapter.OnViewUpdateListener<Protocols.RankListRewardInfo>{
    private static final String TAG = RankListGetRewardPageController.class.getSimpleName();
    /**
     * Created on the first successful load and reused afterwards, so a reload only swaps the data.
     */
    private CustomListAdapter<Protocols.RankListRewardInfo> mAdapter;
    private ImageView mHeadIcon;
    private ListView mListView;
    /**
     * Built-in avatars; a default-type avatar string is parsed as an index into this array, so
     * only 0 to 8 resolve.
     */
    private int[] mHeadResIds = {
            R.drawable.head1,R.drawable.head2,R.drawable.head3,R.drawable.head4
            ,R.drawable.head5,R.drawable.head6,R.drawable.head7,R.drawable.head8
            ,R.drawable.head9};

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        // The header is filled from cached records before the network request starts, so it shows
        // even if the reward request fails.
        initUserInfo();
        mListView = (ListView) findViewById(R.id.listview);
        // The list view must be assigned before this call, because a successful response binds the
        // adapter to it.
        getRewardList();
    }

    //获取玩家自己的排名领奖列表
    private void getRewardList(){
        // The loading overlay shown here is dismissed in both callbacks. If the server returns an
        // empty list, nothing is bound and the blank placeholder stays hidden; only the error path
        // reveals it.
        LoadingView.show(getFragmentManager());
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        Protocols.GameRankListRewardReq rankListRewardReq = new Protocols.GameRankListRewardReq();
        rankListRewardReq.userId = userInfo.id;
        rankListRewardReq.token = userInfo.token;
        getNetworkLoader().get(rankListRewardReq, Protocols.GameRankListRewardAck.class,new INetworkLoader.LoaderCallback<Protocols.GameRankListRewardAck>(){

            @Override
            public void onLoadCompleted(Protocols.GameRankListRewardAck object) {
                // The cached reward record is replaced with the server's list and persisted before
                // display, so the stored copy matches what the list shows.
                if (object.rewardList.size() > 0){
                    Models.RankListReward rewardListReward = getLocalLoader().get(Models.RANK_LIST_REWARD, Models.RankListReward.class);
                    if (rewardListReward.rewardList.size() > 0) {
                        rewardListReward.rewardList.clear();
                    }
                    rewardListReward.rewardList = object.rewardList;
                    getLocalLoader().save(Models.RANK_LIST_REWARD, rewardListReward);
                    setListView(rewardListReward);
                }
                LoadingView.dismiss(getFragmentManager());
            }

            @Override
            public void onError(Protocols.GameRankListRewardAck object) {
                findViewById(R.id.blank_ranklist_reward).setVisibility(View.VISIBLE);
                LoadingView.dismiss(getFragmentManager());
                Log.e(TAG, "#getRewardList:GameRankListRewardReq:Failed!");
            }
        });
    }

    /**
     * Creates the adapter with this controller as its row builder and updater, then sets the
     * fetched rewards as its data.
     */
    private void setListView(Models.RankListReward rewardListReward){
        if (mAdapter == null) {
            mAdapter = new CustomListAdapter<>(getContext(), this);
        }
        mAdapter.setData(rewardListReward.rewardList);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Reads the cached rank list and user info; both records and the rank list's player entry are
     * used without null checks, so they must already be cached before this page opens.
     */
    private void initUserInfo(){
        Models.RankList rankList = getLocalLoader().get(Models.RANK_LIST, Models.RankList.class);
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        TextView nickName = (TextView) findViewById(R.id.txt_nickName);
        if (nickName != null) {
            nickName.setText(userInfo.nickName);
        }
        TextView diamondNum = (TextView) findViewById(R.id.diamondCount);
        if (diamondNum != null) {
            // A diamonds value of -1 is shown as the "none" text instead of a number.
            diamondNum.setText(""+(rankList.playerRankInfo.diamonds == -1 ? "无" : rankList.playerRankInfo.diamonds));
        }
        mHeadIcon = (ImageView) findViewById(R.id.img_headIcon);
        setUserIcon(userInfo);
        getMoreDiamonds();
        TextView content = (TextView) findViewById(R.id.hintMsg);
        // The hint text is only replaced when the cached message is non-empty; otherwise the
        // layout's own text stays.
        if (content != null && !rankList.playerRankInfo.content2.isEmpty()){
            content.setText(rankList.playerRankInfo.content2);
        }
        //显示位置
        int rank = rankList.playerRankInfo.rank;
        // The placing is drawn only for ranks up to 100 that carry a positive diamond count, and
        // -1 is skipped. Ranks below 4 use the "rank_g" images, single digits from 4 to 9 use
        // "rank_n", two-digit ranks are drawn one digit per image, and exactly 100 has its own
        // view.
        if (rank != -1 && rank <= 100 && rankList.playerRankInfo.diamonds > 0){
            View allPlaceHolder = findViewById(R.id.allPlaceHolder);
            if(rank < 4) {
                allPlaceHolder.setVisibility(View.INVISIBLE);
                ImageView placeHolder = (ImageView) findViewById(R.id.placeHolder);
                placeHolder.setVisibility(View.VISIBLE);
                placeHolder.setImageResource(getIdentifier("rank_g"+rank));
            }else if(rank < 10){
                allPlaceHolder.setVisibility(View.INVISIBLE);
                ImageView placeHolder = (ImageView) findViewById(R.id.placeHolder);
                placeHolder.setVisibility(View.VISIBLE);
                placeHolder.setImageResource(getIdentifier("rank_n"+rank));
            }else if (rank < 100) {
                // For two-digit ranks the two-digit holder stays visible. For example, rank 47
                // loads "rank_n4" into the first slot (47/10) and "rank_n7" into the second
                // (47%10).
                ImageView placeHolder1 = allPlaceHolder.findViewById(R.id.placeHolder1);
                ImageView placeHolder2 = allPlaceHolder.findViewById(R.id.placeHolder2);
                placeHolder1.setImageResource(getIdentifier("rank_n"+(rank/10)));
                placeHolder2.setImageResource(getIdentifier("rank_n"+(rank %10)));
            }else if (rank == 100){
                allPlaceHolder.setVisibility(View.INVISIBLE);
                findViewById(R.id.rank_100).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the avatar source by type. A default avatar is a numeric index into mHeadResIds; a
     * parse failure or out-of-range index is swallowed and the layout's icon stays. A custom
     * avatar is a local file path, downloaded again if the file is gone. A remote avatar is always
     * downloaded.
     */
    private void setUserIcon(Models.UserInfo userInfo) {
        switch (userInfo.avatarType) {
            case Models.AvataType.DEFAULT://Avatar_Index
                try {
                    int avatarId = Integer.parseInt(userInfo.avatar);
                    mHeadIcon.setImageResource(mHeadResIds[avatarId]);
                } catch (Exception e) {
                }
                break;

            case Models.AvataType.CUSTOM://Avatar_File
                File file = new File(userInfo.avatar);
                if (file.exists()) {
                    mHeadIcon.setImageURI(Uri.fromFile(file));
                } else {
                    downloadHeadIcon(userInfo);
                }
                break;

            case Models.AvataType.REMOTE://Avatar_Url
                downloadHeadIcon(userInfo);
                break;

           default:
               break;
        }
    }

    /**
     * 开始下载玩家头像
     */
    private void downloadHeadIcon(final Models.UserInfo userInfo) {
        // The download runs on the shared request queue. On success the user record is switched to
        // a custom avatar pointing at the saved file and persisted, so the next visit loads it
        // from disk without downloading. Failures are ignored and leave the current icon.
        RequestQueue.getInstance().add(new ImageDownloadExecutor(userInfo.avatar, LocalStorage.getAvaliableDir("imgs", 0L , false),
                new ImageDownloadExecutor.ImageDownloadCallback() {
                    @Override
                    public void onFailed(int errorCode) {

                    }

                    @Override
                    public void onDownloaded(File destFile) {
                        userInfo.avatarType = Models.AvataType.CUSTOM;
                        userInfo.avatar = destFile.getAbsolutePath();
                        getLocalLoader().save(Models.USER_INFO, userInfo);
                        mHeadIcon.setImageURI(Uri.fromFile(destFile));
                    }

                    @Override
                    public void onGetContentLength(long fileSize) {

                    }
                }));
    }

    /**
     * Wires the "get more diamonds" control to record a statistics event and open the secondary
     * page with an empty "SetSelection" argument.
     */
    private void getMoreDiamonds() {
        View getMore = findViewById(R.id.rank_getMoreDiamond);
        getMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.onEvent(getContext(), "RankGetReward_NormalQ");
                Bundle bundle = new Bundle();
                bundle.putString("SetSelection","");
                enterSecondaryPage(3, bundle);
            }
        });
    }

    /**
     * Inflates one reward row and registers its child views with the holder so updates can fetch
     * them without searching again. The object icon's original drawable is kept in its tag so a
     * diamond row can restore it after a recycled row was switched to the item-reward image.
     */
    @Override
    public View onCreateItemView(LayoutInflater inflater, CustomListAdapter.ViewHolder holder) {
        View view = inflater.inflate(R.layout.item_ranklist_reward, null);
        holder.holdView(R.id.txt_num, view);
        holder.holdView(R.id.txt_message, view);
        holder.holdView(R.id.btn_action, view);
        holder.holdView(R.id.img_mission_finished, view);
        holder.holdView(R.id.rankIcon, view);
        holder.holdView(R.id.crown_container, view);
        holder.holdView(R.id.rewardContainer, view);
        ImageView objIcon = (ImageView) view.findViewById(R.id.rankIcon).findViewById(R.id.obj_icon);
        if (objIcon != null) {
            objIcon.setTag(objIcon.getDrawable());
        }
        return view;
    }

    /**
     * Called for every bind of a recycled row. The button state and the message are each fully
     * reset from the data, so no state from an earlier position is left behind.
     */
    @Override
    public void onItemViewUpdate(CustomListAdapter.ViewHolder holder, int position, Protocols.RankListRewardInfo data) {
        holder.getView(R.id.txt_num, TextView.class).setText(""+data.diamond);
        setRewardBtn(holder, data);
        setRewardMessage(holder, data);
    }

    /**
     * Fills the reward text and rank title of one row. Item rewards take priority over diamonds
     * when the content string is non-empty.
     */
    private void setRewardMessage(CustomListAdapter.ViewHolder holder, Protocols.RankListRewardInfo data){
        TextView rewardDiamond = holder.getView(R.id.rewardContainer).findViewById(R.id.txt_num);
        TextView rewardMsg = holder.getView(R.id.rewardContainer).findViewById(R.id.rewardmsg);
        String tmp;
        if (data.rewardContent != null && !data.rewardContent.isEmpty()) {
            // The content is split at the first space, or else the first 'x', or else the first
            // 'X', and the separator stays with the right-hand part. For example, "Mug x2" gives
            // "Mug" and " x2", and "Mugx2" gives "Mug" and "x2". With no separator, the whole text
            // becomes the message and the count is blank.
            int index = data.rewardContent.indexOf(" ");
            if (index < 0){
                if ((index = data.rewardContent.indexOf("x")) < 0) {
                    index = data.rewardContent.indexOf("X");
                }
            }
            rewardDiamond.setVisibility(View.VISIBLE);
            if (index != -1){
                rewardDiamond.setText(data.rewardContent.substring(index));
                tmp = data.rewardContent.substring(0, index);
                rewardMsg.setText(tmp);
            }else {
                rewardDiamond.setText("");
                rewardMsg.setText(data.rewardContent);
            }
            ((ImageView)holder.getView(R.id.rankIcon).findViewById(R.id.obj_icon)).setImageResource(R.drawable.rankreward_obj);
        }else if (data.diamond >= 0 && rewardDiamond != null){
            ImageView objIcon = (ImageView) holder.getView(R.id.rankIcon).findViewById(R.id.obj_icon);
            // Restores the drawable saved in the tag by onCreateItemView, undoing any item-reward
            // image set on this recycled view.
            objIcon.setImageDrawable((Drawable) objIcon.getTag());
            // A zero-diamond row hides the count but still shows the diamond label; a positive
            // count is shown as " x" followed by the number.
            if (data.diamond == 0){
                rewardDiamond.setVisibility(View.INVISIBLE);
                rewardMsg.setText("钻石");

            } else{
                rewardDiamond.setVisibility(View.VISIBLE);
                rewardDiamond.setText(" x"+data.diamond);
                rewardMsg.setText("钻石");
            }
        }
        TextView rankMessage = holder.getView(R.id.txt_message, TextView.class);
        // A rank range without '*' is a single rank and is parsed as an integer, so it must be
        // numeric. Ranks 1 to 3 get their own title and crown image, and any other single rank
        // hides the crown, since a recycled row may still show one.
        if (!data.rankRange.contains("*")) {
            int rank = Integer.parseInt(data.rankRange);
            ImageView crown = holder.getView(R.id.crown_container).findViewById(R.id.img_rank_crown);
            switch (rank) {
                case 1:
                    rankMessage.setText("冠军奖励");
                    crown.setImageResource(R.drawable.ranklist_rank1);
                    crown.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    rankMessage.setText("亚军奖励");
                    crown.setImageResource(R.drawable.ranklist_rank2);
                    crown.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    rankMessage.setText("季军奖励");
                    crown.setImageResource(R.drawable.ranklist_rank3);
                    crown.setVisibility(View.VISIBLE);
                    break;

                default:
                    rankMessage.setText(rank + "名");
                    if (crown.getVisibility() == View.VISIBLE){
                        crown.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }else{
            // A range such as "4*10" is shown with a dash as "4-10" plus the range-reward suffix,
            // and the crown is left untouched.
            rankMessage.setText(data.rankRange.replace("*", "-") + "名奖励");
        }
    }

    /**
     * Resets the button to visible, enabled and unselected with the finished mark hidden, then
     * applies the claim state. 0 disables the button, 1 selects it, and any other value hides it
     * and shows the finished mark.
     */
    private void setRewardBtn(CustomListAdapter.ViewHolder holder, final Protocols.RankListRewardInfo data){
        final StrokeTextView btn = holder.getView(R.id.btn_action, StrokeTextView.class);
        final ImageView alreadyGet = holder.getView(R.id.img_mission_finished, ImageView.class);
        if (btn != null){
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
            btn.setSelected(false);
            alreadyGet.setVisibility(View.INVISIBLE);
            switch (data.isMyReward){
                case 0:
                    btn.setEnabled(false);
                    btn.setStrokeColor(0xFF4A636F);
                    break;
                case 1:
                    btn.setSelected(true);
                    btn.setStrokeColor(0xFF007D12);
                    break;
                default:
                    btn.setVisibility(View.INVISIBLE);
                    alreadyGet.setVisibility(View.VISIBLE);
                    break;
            }
            AppUtils.setClickZoomEffect(btn);
            // The click path is chosen from the data: a positive diamond count claims diamonds
            // directly, otherwise a non-empty content string opens the item dialog, and a row with
            // neither does nothing.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (data.diamond > 0){
                        getRewardDiamondReq(view, alreadyGet, data);
                    }else if (data.rewardContent != null && !data.rewardContent.isEmpty()){
                        showGetObjectDialog(holder, data);
                    }
                }
            });
        }
    }

    /**
     * Sends the diamond claim for this row's rank range. Success is judged by the returned diamond
     * total being greater than the cached score. For example, with a score of 50, a reply of 80
     * counts as success and stores 80 as the new score; a reply of 50 shows the failure toast and
     * leaves the row claimable.
     */
    private void getRewardDiamondReq(final View btn, final ImageView alreadyGet, final Protocols.RankListRewardInfo data){
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        final Protocols.UserRewardGetDiamondReq getDiamond = new Protocols.UserRewardGetDiamondReq();
        LoadingView.show(getFragmentManager());
        getDiamond.userId = userInfo.id;
        getDiamond.token = userInfo.token;
        getDiamond.rankRange = data.rankRange;
        getNetworkLoader().get(getDiamond, Protocols.UserRewardGetDiamondAck.class, new INetworkLoader.LoaderCallback<Protocols.UserRewardGetDiamondAck>() {
            @Override
            public void onLoadCompleted(Protocols.UserRewardGetDiamondAck object) {
                if (object.diamond <= userInfo.score){
                    ToastView.show("钻石领取不成功，请及时与客服联系！");
                    LoadingView.dismiss(getFragmentManager());
                }else {
                    btn.setVisibility(View.INVISIBLE);
                    // Marking the data as collected makes later rebinds of this position take the
                    // finished branch of setRewardBtn.
                    data.isMyReward = 2;
                    userInfo.score = object.diamond;
                    getLocalLoader().save(Models.USER_INFO, userInfo);
                    ToastView.show("恭喜您钻石领取成功！");
                    // Refreshes the shared user-info display after the new score has been saved
                    // locally.
                    getComponent(RefreshUserInfoComponent.class).refreshUserInfo();
                    alreadyGet.setVisibility(View.VISIBLE);
                    LoadingView.dismiss(getFragmentManager());
                }
            }

            @Override
            public void onError(Protocols.UserRewardGetDiamondAck object) {
                Log.e(TAG, "#getDiamond:UserRewardGetDiamondReq:Error!");
                LoadingView.dismiss(getFragmentManager());
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; it closes only through its exit
     * control or a successful submission. Submit reads the three fields and sends the claim only
     * if checkGetObjectMsg accepts them.
     */
    private void showGetObjectDialog(final CustomListAdapter.ViewHolder holder, final Protocols.RankListRewardInfo data){
        final DialogView dialog = DialogView.make(16);
        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
            @Override
            public void onViewCreated(View view) {
                final EditText name = (EditText)view.findViewById(R.id.rank_edt_realName);
                final EditText address = (EditText)view.findViewById(R.id.rank_edt_address);
                final EditText phoneNum  = (EditText)view.findViewById(R.id.rank_edt_phoneNum);
                View exit = view.findViewById(R.id.rank_getobject_exit);
                AppUtils.setClickZoomEffect(exit);
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                View submit = view.findViewById(R.id.btn_submit);
                AppUtils.setClickZoomEffect(submit);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (name != null && address != null && phoneNum != null){
                            String strName = name.getText().toString();
                            String strAddress = address.getText().toString();
                            String strPhoneNum = phoneNum.getText().toString();
                            if (checkGetObjectMsg(strName, strAddress, strPhoneNum)){
                                getRewardObjectReq(holder, dialog, data, strName, strAddress, strPhoneNum);
                            }
                        }
                    }
                });
            }
        });
        dialog.setCancelable(false);
        dialog.show(getFragmentManager());
    }

    /**
     * Only single-rank rows send a request. For a range containing '*' the loading overlay is
     * closed and nothing is sent, so the dialog stays open. The reply is parsed as the diamond
     * acknowledgement type and only its arrival is used.
     */
    private void getRewardObjectReq(final CustomListAdapter.ViewHolder holder, final DialogView dialog, final Protocols.RankListRewardInfo data, String name, String address, String phoneNum){
        final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        LoadingView.show(getFragmentManager());
        Protocols.UserRewardGetObjectReq getObjectReq = new Protocols.UserRewardGetObjectReq();
        getObjectReq.userId = userInfo.id;
        getObjectReq.token = userInfo.token;
        if (data.rankRange.contains("*")){
            LoadingView.dismiss(getFragmentManager());
        }else {
            getObjectReq.rank = Integer.parseInt(data.rankRange);
            getObjectReq.realName = name;
            getObjectReq.address = address;
            getObjectReq.phoneNum = phoneNum;
            getNetworkLoader().get(getObjectReq, Protocols.UserRewardGetDiamondAck.class, new INetworkLoader.LoaderCallback<Protocols.UserRewardGetDiamondAck>() {
                @Override
                public void onLoadCompleted(Protocols.UserRewardGetDiamondAck object) {
                    // On success the dialog closes and the row switches to the finished mark.
                    ToastView.show("领奖消息已受理，请耐心等待！");
                    data.isMyReward = 2;
                    LoadingView.dismiss(getFragmentManager());
                    dialog.dismiss();
                    View btn = holder.getView(R.id.btn_action);
                    if (btn != null){
                        btn.setVisibility(View.INVISIBLE);
                    }
                    View alreadyGet = holder.getView(R.id.img_mission_finished);
                    if (alreadyGet != null){
                        alreadyGet.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(Protocols.UserRewardGetDiamondAck object) {
                    // On error the dialog stays open with the entered details, so the player can
                    // submit again.
                    LoadingView.dismiss(getFragmentManager());
                    Log.e(TAG, "#getRewardObjectReq:Error!");
                }
            });
        }
    }

    /**
     * Returns true only when all three fields are non-empty and AppUtils accepts the phone number.
     * An empty field fails silently, while a rejected phone number shows a toast.
     */
    private boolean checkGetObjectMsg(String name, String address, String phoneNum){
        boolean ret = false;
        if (!name.isEmpty() && !address.isEmpty() && !phoneNum.isEmpty()){
            if (!AppUtils.checkNumAndIsShowToast(phoneNum, 11, false)){
                ToastView.show("您输入的手机号不正确，请重新输入");
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Resolves a drawable by name, as used for the rank digit images built from strings such as
     * "rank_n7".
     */
    private int getIdentifier(String imgName) {
        return AppUtils.getIdentifier(imgName, "drawable");
    }
}
