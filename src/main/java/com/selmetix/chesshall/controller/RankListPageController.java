/*
 * Shows the ranked player list, with the current user's own standing above it. onCreate fills in
 * the user's name and avatar. It then requests the user's rank info and the first page of the
 * list, and shows a loading view that each rank-list response dismisses. Pages hold 10 entries.
 * setState picks the refresh, append or replace-last-partial-page mode and stores it in mState.
 * getPageIndex reads mState to choose the page number, so setState must run before getRankList
 * builds its request.
 */
package com.selmetix.chesshall.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.AutoListView;
import com.selmetix.chesshall.view.custom.LoadingView;

import java.io.File;
import java.util.ArrayList;

public class RankListPageController extends FragmentController implements AutoListView.OnRefreshListener, AutoListView.OnLoadMoreListener {
    private static final String TAG = RankListPageController.class.getSimpleName();
    private Context mContext;
    /**
     * Built-in avatars, indexed directly by the number stored in a DEFAULT avatar, so valid
     * indices are 0 to 8.
     */
    private int[] headResIds = {R.drawable.head1, R.drawable.head2, R.drawable.head3, R.drawable.head4, R.drawable.head5, R.drawable.head6, R.drawable.head7, R.drawable.head8, R.drawable.head9};
    private ImageView headIcon;
    /**
     * Load modes carried from getRankList into setRankData and onLoadOrRefreshEnd; callers pass
     * only REFRESH or LOADMORE, and only setState produces LOADLAST.
     */
    public static final int STATE_REFRESH = 0;
    public static final int STATE_LOADMORE = 1;
    public static final int STATE_LOADLAST = 2;
    /**
     * Mode of the latest request; getPageIndex reads it, so setState must update it before the
     * request is built.
     */
    private int mState = STATE_REFRESH;

    private AutoListView mListView;
    private RankAdapter mAdapter;
    private ArrayList<Models.RankListItemInfo> rankListData;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        mContext = getContext();

        // The user info is read from local storage, so it must have been saved before this page
        // opens.
        Models.UserInfo info = getLocalLoader().get(Models.USER_INFO, Models.UserInfo.class);
        TextView userName = (TextView) findViewById(R.id.txt_nickName);
        userName.setText(info.nickName);
        headIcon = (ImageView) findViewById(R.id.img_headIcon);
        setUserIcon(info);
        getMoreDiamonds();
        // Dismissed by either outcome of the rank-list request, not by the rank-info request.
        LoadingView.show(getFragmentManager());
        getUserRankInfo(info);

        // setState runs first as the argument, so mState is already REFRESH when getPageIndex is
        // consulted and page 0 is requested.
        getRankList(setState(STATE_REFRESH));
        goToRewardPage();
    }

    private void goToRewardPage() {
        final View getReward = findViewById(R.id.ranklist_precious);
        AppUtils.setClickZoomEffect(getReward);
        getReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.onEvent(getContext(), "RankList_GetReward");
                enterSecondaryPage(23);
            }
        });
    }

    /**
     * loadState is captured when the request is sent, so a later mode change does not alter how
     * this response is merged.
     */
    private void getRankList(final int loadState) {
        if (rankListData == null) {
            rankListData = new ArrayList<>();
        }

        Protocols.GameRankListReq req = new Protocols.GameRankListReq();
        // For example, 23 loaded rows outside refresh mode give page 2, and the LOADLAST branch of
        // setRankData then replaces those 3 trailing rows with the response.
        final int page = getPageIndex();
        req.userId = AppUtils.getUserId();
        req.reqNum = page;

        getNetworkLoader().get(req, Protocols.GameRankListAck.class, new INetworkLoader.LoaderCallback<Protocols.GameRankListAck>() {
            @Override
            public void onLoadCompleted(Protocols.GameRankListAck data) {
                if (loadState == STATE_REFRESH) {
                    if (mAdapter != null)
                        mAdapter.clear();
                }
                // An empty page makes setRankData return early, but the list and the loading view
                // are still finished below.
                setRankData(data.listInfo, loadState);
                onLoadOrRefreshEnd(loadState);
                LoadingView.dismiss(getFragmentManager());
            }

            @Override
            public void onError(Protocols.GameRankListAck result) {
                Log.e(TAG, "#getRankList:GameRankListReq:Failed!");
                onLoadOrRefreshEnd(loadState);
                LoadingView.dismiss(getFragmentManager());
            }
        });
    }

    /**
     * An empty page changes nothing, so the adapter and list view are only created on the first
     * non-empty response. Until then onRefresh and onLoadMore cannot fire, because their listeners
     * are registered in the same step.
     */
    private void setRankData(ArrayList<Models.RankListItemInfo> listInfo, int state) {
        if (listInfo.size() == 0) {
            return;
        }

        if (mListView == null || mAdapter == null) {
            mAdapter = new RankAdapter(getContext());
            mListView = (AutoListView) findViewById(R.id.listview);
            mListView.setAdapter(mAdapter);
            mListView.setOnLoadListener(this);
            mListView.setOnRefreshListener(this);
        }
        if (listInfo.size() > 0) {
            mListView.setRefreshEnable(true);
            mListView.setLoadEnable(true);
            // The blank placeholder is hidden once any data arrives, and nothing here shows it
            // again.
            findViewById(R.id.blank_ranklist).setVisibility(View.INVISIBLE);
        } else {
            mListView.setRefreshEnable(false);
            mListView.setLoadEnable(false);
        }
        int size = mAdapter.getCount();
        switch (state) {
            case STATE_REFRESH:
                if (size != 0) {
                    mAdapter.clear();
                }
                // setData keeps the response's own list, so later appendData calls add to that
                // same list.
                mAdapter.setData(listInfo);
                break;
            case STATE_LOADMORE:
                mAdapter.appendData(listInfo);
                break;
            case STATE_LOADLAST:
                // Keep only the full pages of 10 and replace the partial last page
                int lastCount = size % 10;
                // For example, with 23 rows lastCount is 3, rows 0 to 19 are copied, and the
                // response page is appended after them.
                ArrayList<Models.RankListItemInfo> currentData = new ArrayList<>();
                for (int i = 0; i < size - lastCount; i++) {
                    currentData.add(mAdapter.getData().get(i));
                }
                for (Models.RankListItemInfo info : listInfo) {
                    currentData.add(info);
                }
                mAdapter.clear();
                mAdapter.setData(currentData);
                break;
        }
        mAdapter.notifyDataSetChanged();

        // Only a count of exactly 100 marks the list as full and stops further loads.
        if (mAdapter.getCount() == 100) {
            mListView.onLoadFull();
        }
    }

    /**
     * DEFAULT holds an index into headResIds, CUSTOM a file path, REMOTE a download source; a
     * CUSTOM file that no longer exists falls back to downloadUserHeadIcon with the same avatar
     * value.
     */
    private void setUserIcon(Models.UserInfo info) {
        switch (info.avatarType) {
            case Models.AvataType.DEFAULT:
                try {
                    // A non-numeric value or an index outside 0 to 8 throws here and is swallowed,
                    // leaving the layout's default icon.
                    int avatar = Integer.parseInt(info.avatar);
                    headIcon.setImageResource(headResIds[avatar]);
                } catch (Exception e) {
                }
                break;
            case Models.AvataType.CUSTOM:
                final File file = new File(info.avatar);
                if (file.exists()) {
                    headIcon.setImageURI(Uri.fromFile(file));
                } else {
                    downloadUserHeadIcon(info);
                }
                break;
            case Models.AvataType.REMOTE:
                downloadUserHeadIcon(info);
                break;
        }
    }

    /**
     * On success the avatar becomes CUSTOM with the saved file's path and is stored, so the next
     * setUserIcon loads the file instead of downloading. A failure leaves the icon unchanged.
     */
    private void downloadUserHeadIcon(final Models.UserInfo info) {
        RequestQueue.getInstance().add(new ImageDownloadExecutor(info.avatar, LocalStorage.getAvaliableDir("imgs", 0, false), new ImageDownloadExecutor.ImageDownloadCallback() {
            @Override
            public void onFailed(int errorCode) {

            }

            @Override
            public void onDownloaded(File destFile) {
                info.avatarType = Models.AvataType.CUSTOM;
                info.avatar = destFile.getAbsolutePath();
                getLocalLoader().save(Models.USER_INFO, info);
                headIcon.setImageURI(Uri.fromFile(destFile));
            }

            @Override
            public void onGetContentLength(long contentLength) {

            }
        }));
    }

    /**
     * Returns without any request for an empty userName, leaving the header as the layout defines
     * it. Both callbacks end in setUserRankInfo, which reads the stored RankList back, so on error
     * the last cached values are shown.
     */
    private void getUserRankInfo(Models.UserInfo info) {
        if (info.userName.isEmpty()) {
            return;
        }

        final Models.RankList rankList = getLocalLoader().get(Models.RANK_LIST, Models.RankList.class);
        Protocols.PlayerRankInfoReq req = new Protocols.PlayerRankInfoReq();
        req.userId = AppUtils.getUserId();
        req.userName = info.userName;
        req.contentVersion = rankList.contentVersion;
        getNetworkLoader().get(req, Protocols.PlayerRankInfoAck.class, new INetworkLoader.LoaderCallback<Protocols.PlayerRankInfoAck>() {
            @Override
            public void onLoadCompleted(Protocols.PlayerRankInfoAck result) {
                rankList.playerRankInfo.rank = result.rank;
                rankList.playerRankInfo.diamonds = result.diamonds;
                rankList.playerRankInfo.isreward = result.isreward;
                rankList.playerRankInfo.diamondDifference = result.diamondDifference;
                // The texts only change when a positive version and non-empty content arrive. The
                // content is split at the first caret, e.g. "a^b^c" gives "a" and "b^c". Without a
                // caret the texts stay as they were, but the new version is still stored.
                if (result.contentVersion > 0 && result.content != null && !result.content.isEmpty()) {
                    int indexOf = result.content.indexOf("^");
                    if (indexOf >= 0) {
                        rankList.playerRankInfo.content1 = result.content.substring(0, indexOf);
                        rankList.playerRankInfo.content2 = result.content.substring(indexOf + 1);
                    }
                    rankList.contentVersion = result.contentVersion;
                }
                getLocalLoader().save(Models.RANK_LIST, rankList);

                setUserRankInfo();
            }

            @Override
            public void onError(Protocols.PlayerRankInfoAck result) {
                setUserRankInfo();

                Log.e(TAG, "#getUserRankInfo:PlayerRankInfoReq:Failed!");
            }
        });
    }

    /**
     * Nothing changes unless rank is positive. A rank above 100 or zero diamonds stops after the
     * diamond count and text, skipping the badge, the shortfall text and the click handler.
     */
    private void setUserRankInfo() {
        final Models.RankList rankList = getLocalLoader().get(Models.RANK_LIST, Models.RankList.class);
        int rank = rankList.playerRankInfo.rank;
        if (rank > 0) {
            TextView diamonds = (TextView) findViewById(R.id.diamondCount);
            diamonds.setText("" + rankList.playerRankInfo.diamonds);
            TextView hintMsg = (TextView) findViewById(R.id.hintMsg);
            hintMsg.setText(rankList.playerRankInfo.content1);
            if (rank > 100 || rankList.playerRankInfo.diamonds == 0) {
                return;
            } else if (rankList.playerRankInfo.diamonds > 0) {
                View allPlaceHolder = findViewById(R.id.allPlaceHolder);
                ImageView placeHolder, placeHolder1, placeHolder2;
                // Badges are drawables looked up by name: ranks 1 to 3 use rank_g plus the rank, 4
                // to 9 use rank_n plus the rank, and 10 to 99 use two digit images, e.g. 37 gives
                // rank_n3 and rank_n7.
                if (rank < 4) {
                    allPlaceHolder.setVisibility(View.INVISIBLE);
                    placeHolder = (ImageView) findViewById(R.id.placeHolder);
                    placeHolder.setVisibility(View.VISIBLE);
                    placeHolder.setImageResource(getIdentifierByName("rank_g" + rank));
                } else if (rank < 10) {
                    allPlaceHolder.setVisibility(View.INVISIBLE);
                    placeHolder = (ImageView) findViewById(R.id.placeHolder);
                    placeHolder.setVisibility(View.VISIBLE);
                    placeHolder.setImageResource(getIdentifierByName("rank_n" + rank));
                } else if (rank < 100) {
                    placeHolder1 = (ImageView) allPlaceHolder.findViewById(R.id.placeHolder1);
                    placeHolder2 = (ImageView) allPlaceHolder.findViewById(R.id.placeHolder2);
                    placeHolder1.setImageResource(getIdentifierByName("rank_n" + rank / 10));
                    placeHolder2.setImageResource(getIdentifierByName("rank_n" + rank % 10));
                } else if (rank == 100) {
                    allPlaceHolder.setVisibility(View.INVISIBLE);
                    findViewById(R.id.rank_100).setVisibility(View.VISIBLE);
                }
            }

            if (rankList.playerRankInfo.diamondDifference > 0) {
                TextView rankInfo = (TextView) findViewById(R.id.notInRank_info);
                String holeString1 = "差" + rankList.playerRankInfo.diamondDifference + "钻提升名次";
                SpannableStringBuilder builder1 = new SpannableStringBuilder(holeString1);
                // The span covers only the number, starting after the one-character prefix and
                // stopping before the five-character suffix; e.g. a difference of 250 makes a
                // 9-character string and colours characters 1 to 3.
                builder1.setSpan(new ForegroundColorSpan(0xFF00F6FF), 1, holeString1.length() - 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                rankInfo.setText(builder1);
            }

            View rankContainer = findViewById(R.id.rankContainer);
            rankContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scrolls to the user's own row only once enough pages are loaded to contain
                    // it; rank is 1-based while list positions are 0-based.
                    if (mListView != null && mAdapter != null
                            && mAdapter.getCount() >= rank) {
                        mListView.setSelection(rank - 1);
                    }
                }
            });
        }
    }

    private void getMoreDiamonds() {
        View getMore = findViewById(R.id.rank_getMoreDiamond);
        getMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statistics.onEvent(getContext(), "Rank_NormalQ");
                Bundle bundle = new Bundle();
                bundle.putString("SetSelection", "");
                enterSecondaryPage(3, bundle);
            }
        });
    }

    /**
     * Rows live in rankListItemInfos, replaced by setData and extended by appendData; this page
     * reads them through getData, since getItem returns null.
     */
    public class RankAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private ArrayList<Models.RankListItemInfo> rankListItemInfos = new ArrayList<>();

        RankAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rankListItemInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public void setData(ArrayList<Models.RankListItemInfo> datas) {
            this.rankListItemInfos = datas;
        }

        public void appendData(ArrayList<Models.RankListItemInfo> datas) {
            for (Models.RankListItemInfo info : datas) {
                rankListItemInfos.add(info);
            }
        }

        public ArrayList<Models.RankListItemInfo> getData() {
            return this.rankListItemInfos;
        }

        public void clear() {

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each badge and icon starts from the layout
            // defaults; ranks above 100 and empty head URLs keep those defaults.
            final View view = mInflater.inflate(R.layout.item_ranklist, null);
            final Models.RankListItemInfo data = rankListItemInfos.get(position);
            if (data == null)
                return view;
            final TextView nickName = (TextView) view.findViewById(R.id.txt_nickName);
            if (nickName != null)
                nickName.setText(data.nickName);
            TextView diamonds = (TextView) view.findViewById(R.id.diamondCount);
            if (diamonds != null)
                diamonds.setText("" + data.diamonds);
            handleRank(view, data.rank);
            ImageView headIcon = (ImageView) view.findViewById(R.id.img_headIcon);
            setHeadIcon(headIcon, data);
            return view;
        }
    }

    /**
     * A URL first gets a random built-in head (Math.random() * 9 + 1 truncates to 1 to 9). The
     * download into rankIcons then replaces it on the ImageView captured by the callback.
     */
    private void setHeadIcon(final ImageView headIcon, Models.RankListItemInfo data) {
        if (data.headUrl.isEmpty()) return;
        if (data.headUrl.startsWith("http:") || data.headUrl.startsWith("https:")) {
            int resID = getIdentifierByName("head" + (int) (Math.random() * 9 + 1));
            headIcon.setImageResource(resID);
            RequestQueue.getInstance().add(new ImageDownloadExecutor(false, data.headUrl, LocalStorage.getAvaliableDir("rankIcons", 0, false), new ImageDownloadExecutor.ImageDownloadCallback() {
                @Override
                public void onFailed(int errorCode) {
                }

                @Override
                public void onDownloaded(File destFile) {
                    headIcon.setImageURI(Uri.fromFile(destFile));
                }

                @Override
                public void onGetContentLength(long contentLength) {
                }
            }));
        } else {
            // The stored value is offset by one. Only results 0–9 select that head, and anything
            // else gets a random one.
            int headIndex = Integer.parseInt(data.headUrl) + 1;
            if (headIndex >= 0 && headIndex <= 9) {
                int resId = getIdentifierByName("head" + headIndex);
                headIcon.setImageResource(resId);
            } else {
                int resID = getIdentifierByName("head" + (int) (Math.random() * 9 + 1));
                headIcon.setImageResource(resID);
            }
        }
    }

    /**
     * Hides the rank_100 marker first, then draws the row's badge with the same rank ranges as
     * setUserRankInfo. Only ranks below 4 show a crown, taken from ranklist_rank plus the rank;
     * ranks above 100 change nothing further.
     */
    private void handleRank(View view, int rank) {
        View allHolder = view.findViewById(R.id.allPlaceHolder);
        ImageView placeHolder = (ImageView) view.findViewById(R.id.placeHolder);
        ImageView placeHolder1 = (ImageView) view.findViewById(R.id.placeHolder1);
        ImageView placeHolder2 = (ImageView) view.findViewById(R.id.placeHolder2);
        ImageView crown = (ImageView) view.findViewById(R.id.ranklist_crown);
        View rank100 = view.findViewById(R.id.rank_100);
        if (rank100.getVisibility() == View.VISIBLE) {
            rank100.setVisibility(View.INVISIBLE);
        }
        if (rank < 4) {
            allHolder.setVisibility(View.INVISIBLE);
            placeHolder.setVisibility(View.VISIBLE);
            placeHolder.setImageResource(getIdentifierByName("rank_g" + rank));
            crown.setVisibility(View.VISIBLE);
            crown.setImageResource(getIdentifierByName("ranklist_rank" + rank));
            rank100.setVisibility(View.INVISIBLE);
        } else if (rank < 10) {
            allHolder.setVisibility(View.INVISIBLE);
            placeHolder.setVisibility(View.VISIBLE);
            placeHolder.setImageResource(getIdentifierByName("rank_n" + rank));
            crown.setVisibility(View.INVISIBLE);
            rank100.setVisibility(View.INVISIBLE);
        } else if (rank < 100) {
            view.findViewById(R.id.rank_100).setVisibility(View.VISIBLE);
            allHolder.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.INVISIBLE);
            placeHolder1.setImageResource(getIdentifierByName("rank_n" + rank / 10));
            placeHolder2.setImageResource(getIdentifierByName("rank_n" + rank % 10));
            crown.setVisibility(View.INVISIBLE);
            rank100.setVisibility(View.INVISIBLE);
        } else if (rank == 100) {
            allHolder.setVisibility(View.INVISIBLE);
            placeHolder.setVisibility(View.INVISIBLE);
            crown.setVisibility(View.INVISIBLE);
            rank100.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves a drawable by name at runtime; Resources.getIdentifier returns 0 when no such
     * drawable exists. It uses mContext, which is set in onCreate.
     */
    private int getIdentifierByName(String fileName) {
        return mContext.getResources().getIdentifier(fileName, "drawable", mContext.getPackageName());
    }

    @Override
    public void onRefresh() {
        rankListData.clear();
        // setState returns REFRESH, so page 0 is requested and the response replaces the adapter's
        // list.
        getRankList(setState(STATE_REFRESH));
    }

    @Override
    public void onLoadMore() {
        // mAdapter is non-null whenever this fires, because this listener is registered together
        // with the adapter, which setState below relies on.
        if (mListView != null) {
            mListView.setSelection(mListView.getBottom());
        }
        getRankList(setState(STATE_LOADMORE));
    }

    /**
     * Zero-based page number: a refresh asks for page 0, otherwise the number of full pages
     * loaded, e.g. 30 rows give page 3 and 23 rows give page 2.
     */
    private int getPageIndex() {
        int page = 0;
        if (mAdapter != null && mState != STATE_REFRESH) {
            page = mAdapter.getCount() / 10;
        }
        return page;
    }

    /**
     * LOADLAST falls to the default branch and completes like a load-more.
     */
    private void onLoadOrRefreshEnd(int state) {
        if (mListView != null) {
            switch (state) {
                case STATE_REFRESH:
                    mListView.onRefreshComplete();
                    break;
                case STATE_LOADMORE:
                default:
                    mListView.onLoadComplete();
                    break;
            }
        }
    }

    // A load-more after a partial page reloads that last page instead
    private int setState(int state) {
        if (mState != state) {
            mState = state;
        }
        // For example, with 20 rows 20 % 10 is 0 and the mode stays LOADMORE, while with 23 rows
        // both mState and the result become LOADLAST; callers must pass on the returned value, not
        // their argument.
        if (state == STATE_LOADMORE && mAdapter.getCount() % 10 > 0) {
            mState = STATE_LOADLAST;
            state = mState;
        }
        return state;
    }
}
