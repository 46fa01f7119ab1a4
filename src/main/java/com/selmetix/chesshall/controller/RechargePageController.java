/*
 * Shows the recharge screen: the player's nickname, coin and diamond counts, and a two-column list
 * of goods that can be bought. onCreate can ask RefreshUserInfoComponent to refresh the user
 * first, fills the header from the locally stored UserInfo, then loads goods. Goods come from the
 * cached RechargeList when it is non-empty and still valid, otherwise from the network, and a
 * non-empty reply is saved back to local storage. A USERINFO_CHANGED listener keeps the coin label
 * current until onDestory removes it. The inner adapter packs two goods per row and starts a
 * purchase through PaymentComponent when a cell is tapped.
 */
package com.selmetix.chesshall.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.PaymentComponent;
import com.selmetix.chesshall.controller.component.RefreshUserInfoComponent;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.LoadingView;

import java.util.ArrayList;

/**
 * @Description:充值页逻辑处理
 */
public class RechargePageController extends FragmentController {

    /** 充值列表adapter */
    private RechargeItemAdapter mAdapter;
    /** 空界面 */
    private View mEmptyView;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        // argments is dereferenced, so callers must pass a non-null Bundle; only the presence of
        // the key matters, not its value.
        if (argments.containsKey("RefreshUserInfo")) {
            // 刷新用户信息
            refreshUserInfo();
        }
        // 初始化空界面
        mEmptyView = findViewById(R.id.blank_recharge);

        // The header is filled from cached data right away; if a refresh was started above, its
        // completion calls setUserInfo again with the fresh values.
        setUserInfo();
        // 获取商品信息，并显示在界面上
        getShoppingList();
    }

    private void refreshUserInfo() {
        // The listener is attached before refreshUserInfo() is called, so the finished refresh is
        // routed back to setUserInfo.
        RefreshUserInfoComponent instance = getComponent(RefreshUserInfoComponent.class);
        instance.setListener(new RefreshUserInfoComponent.RefreshListener() {

            @Override
            public void onRefreshOver() {
                setUserInfo();
            }
        });
        instance.refreshUserInfo();
    }

    private void setUserInfo() {
        // 设置并显示用户信息
        Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        TextView nickname = (TextView) findViewById(R.id.recharge_userName);
        nickname.setText(userInfo.nickName);
        // 设置金币数
        final TextView coins = (TextView) findViewById(R.id.txt_coins);
        coins.setText(String.valueOf(userInfo.coins));
        // 设置钻石数
        final TextView diamondNum = (TextView) findViewById(R.id.txt_diamond);
        // The diamond label is optional in the layout; when it is absent, that step is skipped.
        if (diamondNum != null) {
            // The diamond count shown is the score field of UserInfo.
            diamondNum.setText("" + userInfo.score);
        }
        // On each USERINFO_CHANGED event the listener re-reads UserInfo from local storage and
        // updates only the coin label; nickname and diamonds keep the values set above.
        EventDispatcher.addListener("USERINFO_CHANGED", new EventDispatcher.EventListener() {

            @Override
            public void onEvent(String key, Object extra) {
                Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
                coins.setText(String.valueOf(userInfo.coins));
            }
        });
    }

    @Override
    public void onDestory() {
        super.onDestory();
        // Removes the USERINFO_CHANGED listener so events stop reaching this page's views once it
        // is destroyed.
        EventDispatcher.removeListener("USERINFO_CHANGED");
    }

    private void getShoppingList() {
        // When the login check fails, no request is made and only the empty view is shown.
        if (AppUtils.checkLogin(this, false)) {
            final Models.RechargeList rechargeList = getLocalLoader().get(Models.RECHARGELIST, Models.RechargeList.class);
            // The cache is used only when it holds goods and checkValidate() passes; an empty or
            // expired list triggers a request.
            if (!rechargeList.allGoodsInfo.isEmpty() && rechargeList.checkValidate()) {
                // 有效期内，展示商品列表
                showRechargeList(rechargeList);
            } else {
                // 过期更新商品列表
                Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);

                // 显示loading
                LoadingView.show(getFragmentManager());

                Protocols.HallGoodsReq req = new Protocols.HallGoodsReq();
                req.userId = AppUtils.getUserId();
                // The cached goodsToken is sent with the request so the server can compare it with
                // its own list.
                req.goodsToken = rechargeList.goodsToken;
                req.userId = userInfo.id;
                getNetworkLoader().get(req, Protocols.HallGoodsAck.class ,new INetworkLoader.LoaderCallback<Protocols.HallGoodsAck>() {

                    @Override
                    public void onLoadCompleted(Protocols.HallGoodsAck ack) {
                        // An empty reply leaves the cached goods and token untouched, so
                        // showRechargeList then shows whatever was cached, or the empty view if
                        // nothing was.
                        if (ack.goodsList.size() > 0) {// 更新商品信息
                            // Old goods are cleared before the new list and token replace them,
                            // and the result is saved so a later visit can use the cache while
                            // checkValidate holds.
                            rechargeList.clearGoodsInfo();
                            rechargeList.allGoodsInfo = ack.goodsList;
                            rechargeList.goodsToken = ack.goodsToken;
                            getLocalLoader().save(Models.RECHARGELIST, rechargeList);
                        }
                        showRechargeList(rechargeList);
                        // Loading is dismissed only after the list has been handed to the adapter.
                        LoadingView.dismiss(getFragmentManager());
                    }

                    @Override
                    public void onError(Protocols.HallGoodsAck ack) {
                        // On error the empty view is shown first; if stale cached goods exist,
                        // showRechargeList hides it again and shows them.
                        mEmptyView.setVisibility(View.VISIBLE);
                        LoadingView.dismiss(getFragmentManager());
                        if (!rechargeList.allGoodsInfo.isEmpty()) {
                            showRechargeList(rechargeList);
                        }
                    }
                });
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showRechargeList(Models.RechargeList rechargeList) {
        // The adapter and its ListView binding are created once, on the first call; later calls
        // only swap the data.
        if (mAdapter == null) {
            ListView list = (ListView) findViewById(R.id.list_recharge);
            mAdapter = new RechargeItemAdapter(getContext());
            list.setAdapter(mAdapter);
        }
        // The empty view is visible exactly when the goods list is empty.
        mEmptyView.setVisibility(rechargeList.allGoodsInfo.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // The adapter keeps a reference to the same list, so it shows the model's current goods.
        mAdapter.setData(rechargeList.allGoodsInfo);
    }

    /**
     * @Description:充值金币列表adapter
     */
    private class RechargeItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Stays null until setData is called; getCount then reports 0 rows.
         */
        private ArrayList<Models.HallGoodsInfo> mData;

        RechargeItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * 改变数据源
         * @param data 数据源
         */
        public void setData(ArrayList<Models.HallGoodsInfo> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Each row holds two goods, so rows = ceil(n/2): for 5 goods, 5/2 + 5%2 = 2 + 1 = 3
            // rows, and the last row has only a left cell.
            return mData != null ? mData.size() / 2 + mData.size() % 2 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are bound by position in getView, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_recharges, null);
                holder = new ViewHolder();
                holder.item1 = convertView.findViewById(R.id.item1);
                holder.item2 = convertView.findViewById(R.id.item2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row p covers goods 2p and 2p+1: with 5 goods, row 2 maps to index 4 on the left, and
            // index 5 is not below the size, so the right cell is hidden.
            int position1 = position * 2;
            setChargeItemInfo(holder.item1, position1);

            int position2 = position * 2 + 1;
            if (position2 < mData.size()) {
                // Visibility is set in both branches because a recycled convertView may still
                // carry the previous row's state.
                holder.item2.setVisibility(View.VISIBLE);
                setChargeItemInfo(holder.item2, position2);
            } else {
                holder.item2.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private void setChargeItemInfo(View rootView, final int position) {
            // Binding reattaches the click listener each time, so a recycled cell always buys the
            // goods it currently shows.
            final Models.HallGoodsInfo data = mData.get(position);
            AppUtils.setClickZoomEffect(rootView);
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The statistics id is the 1-based goods index, e.g. index 0 gives
                    // "ChargeID_1". The purchase passes the goods id as text, a title made of the
                    // price followed by the msg_coin string, and the price.
                    Statistics.onEvent(mContext, "ChargeID_" + (position + 1));
                    // 购买逻辑
                    getComponent(PaymentComponent.class).purchaseCoin(String.valueOf(data.id),
                            data.price + getContext().getResources().getString(R.string.msg_coin), data.price);
                }
            });

            TextView diamondGiven = (TextView) rootView.findViewById(R.id.diamondNum);
            if (diamondGiven != null) {
                // A giving value of 0 hides the diamond bonus label; any other value is shown as
                // is.
                if (data.giving == 0) {// ----送钻石信息
                    diamondGiven.setVisibility(View.INVISIBLE);
                } else {
                    diamondGiven.setVisibility(View.VISIBLE);
                    diamondGiven.setText(String.valueOf(data.giving));
                }
            }

            // A givingAdd value of 0 hides the whole giving block, not just its number.
            if (data.givingAdd == 0) {// ----赠送描述
                rootView.findViewById(R.id.giving).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.giving).setVisibility(View.VISIBLE);
                TextView giving = (TextView) rootView.findViewById(R.id.diamondNum_giving);
                if (giving != null) {
                    giving.setText(String.valueOf(data.givingAdd));
                }
            }

            TextView coins = (TextView) rootView.findViewById(R.id.coins);// ----金币
            if (coins != null) {
                coins.setText(String.valueOf(data.coins));
            }

            TextView price = (TextView) rootView.findViewById(R.id.price);
            if (price != null) {
                // The price is shown followed by the literal 元.
                price.setText(data.price + "元");
            }
        }

        /**
         * Caches the two cell views of a row so that recycled rows skip the lookups.
         */
        class ViewHolder {
            View item1;
            View item2;
        }
    }
}
