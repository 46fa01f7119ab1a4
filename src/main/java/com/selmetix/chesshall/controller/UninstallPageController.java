/*
 * Lists installed games, each with its name, icon, package size and an uninstall button. onResume
 * rebuilds the list each time, so games removed while the page was away disappear when it comes
 * back. With no games the blank view is shown instead of the list. The adapter is created once and
 * later receives new lists through setData. Row clicks start an uninstall through PackageUtils and
 * mark the button as in progress.
 */
package com.selmetix.chesshall.controller;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.GameIconComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.PackageUtils;
import com.selmetix.chesshall.view.custom.StrokeTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UninstallPageController extends FragmentController{
    private MyAdapater mAdapter = null;
    private ListView mListView = null;
    private LinearLayout mBlank = null;

    @Override
    public void onCreate(Bundle argments) {
        mBlank = (LinearLayout)findViewById(R.id.blank_uninstall);
        mListView = (ListView)findViewById(R.id.list_uninstall);
    }

    @Override
    public void onResume() {
        super.onResume();

        ArrayList<GameInfo> games = getInstalledGames();
        if (games.isEmpty()) {
            mBlank.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        else {
            mBlank.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);

            // The first non-empty resume creates and attaches the adapter; later resumes swap its
            // data and trigger notifyDataSetChanged.
            if (mAdapter == null) {
                mAdapter = new MyAdapater(this, getContext(),games);
                mListView.setAdapter(mAdapter);
            }
            else {
                mAdapter.setData(games);
            }
        }
    }

    private ArrayList<GameInfo> getInstalledGames() {
        ArrayList<GameInfo> games = new ArrayList<GameInfo>();

        //添加已经安装的游戏
        ArrayList<GameInfo> allGameInfos = GameManager.getInstance().getAllGames();
        GameInfo gameInfo;
        for (int i = 0; i < allGameInfos.size(); i++) {
            gameInfo = allGameInfos.get(i);
            // Keeps only games whose state is 4, excluding the game with id 10001.
            if (gameInfo.getState() == 4 && gameInfo.getId() != 10001) {
                games.add(gameInfo);
            }
        }

        return games;
    }


    /**
     * Holds the controller so rows can get GameIconComponent from it.
     */
    public static class MyAdapater extends BaseAdapter{
        public class ViewHolder {
            ImageView gameIcon;
            TextView gameName;
            TextView message;
            StrokeTextView button;
        }

        private LayoutInflater mInflater;
        private ArrayList<GameInfo> mGames;
        private Context mContext;
        private UninstallPageController mController;

        /**
         * Keeps the given list reference and reads from it in getView and getCount.
         */
        MyAdapater(UninstallPageController controller, Context context,ArrayList<GameInfo> data) {
            mController = controller;
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mGames = data;
        }

        public void setData(ArrayList<GameInfo> data){
            mGames=data;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final GameInfo gameInfo = mGames.get(position);

            // A new row is inflated once and its child views are cached in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_uninstall, null);

                holder = new ViewHolder();
                holder.gameIcon = (ImageView) convertView.findViewById(R.id.uninstall_game_icon);
                holder.gameName = (TextView) convertView.findViewById(R.id.uninstall_game_name);
                holder.message = (TextView) convertView.findViewById(R.id.uninstall_message);
                holder.button = (StrokeTextView) convertView.findViewById(R.id.btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //游戏图标
            GameIconComponent iconComponent = mController.getComponent(GameIconComponent.class);
            iconComponent.setGameIconWithGame(holder.gameIcon, gameInfo);

            //游戏名字
            holder.gameName.setText(gameInfo.getName());

            //游戏大小
            final ViewHolder sizeHolder = holder;
            // The message tag records which package the row shows. The size text is cleared only
            // when a recycled row switches to another package, so a repeat bind keeps the old size
            // until the new one arrives.
            if (!gameInfo.getPackageName().equals(sizeHolder.message.getTag())) {
                sizeHolder.message.setText("");
                sizeHolder.message.setTag(gameInfo.getPackageName());
            }
            AppUtils.getPackageSize(gameInfo.getPackageName(), new AppUtils.OnGetPackageSizeListener() {
                @Override
                public void onGetPackageSize(String packageName, long size) {
                    // The size arrives through a callback; if the row has since been rebound to
                    // another package, the result is dropped.
                    if (!gameInfo.getPackageName().equals(sizeHolder.message.getTag())) {
                        return;
                    }
                    // A size of 0 leaves the text blank. 5,242,880 bytes gives "5.00 M", and
                    // 524,288 gives ".50 M" because the "###.00" pattern needs no integer digit.
                    if (size != 0) {
                        DecimalFormat df = new DecimalFormat("###.00");
                        sizeHolder.message.setText(df.format((float) size / 1048576f) + " M");
                    }
                }
            });

            //卸载按钮
            final StrokeTextView button = holder.button;
            // The button is reset on every bind, because a recycled row may still carry the
            // disabled, grey "uninstalling" look from another game.
            button.setEnabled(true);
            button.setText("卸载");
            button.setStrokeColor(Color.rgb(159, 15, 0));

            AppUtils.setClickZoomEffect(button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is greyed and disabled before the uninstall starts. It returns to
                    // normal only when the row is bound again, for example after onResume reloads
                    // the list.
                    button.setEnabled(false);
                    button.setText("卸载中...");
                    button.setStrokeColor(Color.rgb(74, 99, 111));

                    //执行卸载
                    PackageUtils.uninstallNormal(mContext, gameInfo.getPackageName());
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mGames == null ? 0 : mGames.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
