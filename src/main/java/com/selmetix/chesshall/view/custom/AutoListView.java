/*
 * Adds pull-to-refresh and load-more behaviour to a ListView. A header view is kept hidden above
 * the first row by a negative top padding, and a drag at the top of the list shows it by reducing
 * that padding. Touch moves drive a four-state machine (normal, pull, release-to-refresh, loading)
 * through switchViewState, which also updates the header arrow, spinner and tip text. Releasing in
 * the release state calls the refresh listener, and the caller must then call onRefreshComplete. A
 * footer row expands and calls the load-more listener when the list comes to rest with that footer
 * as the last visible row, and the caller collapses it with onLoadComplete.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmetix.chesshall.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AutoListView extends ListView implements AbsListView.OnScrollListener {
    public AutoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public AutoListView(Context context) {
        super(context);

        init(context);
    }

    /**
     * Called once each time the user releases a pull beyond the header height; the list stays in
     * the loading state until onRefreshComplete is called.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    /**
     * The state moves NORMAL to PULL to RELEASE_REFRESH on a downward drag, back to PULL or NORMAL
     * if the finger returns, and to LOADING only on release from RELEASE_REFRESH.
     */
    public interface IListViewState {
        /** 普通状态 */
        int LVS_NORMAL = 0;
        /** 下拉过程 */
        int LVS_PULL = 1;
        /** 松开刷新 */
        int LVS_RELEASE_REFRESH = 2;
        /** 正在刷新 */
        int LVS_LOADING = 3;
    }

    /**
     * Divisor between finger travel and header travel; with 1 the header follows the finger pixel
     * for pixel.
     */
    private static final int RATIO = 1;

    /**
     * mIsRecord is true once a drag has started while the first row was visible, and mStartY holds
     * the finger's y at that moment; both are reset on finger up.
     */
    private boolean mIsRecord = false;
    private int mStartY = 0;
    /**
     * Updated by onScroll; while it is -1, before any scroll callback, no drag can start.
     */
    private int mFirstItemIndex = -1;
    private OnRefreshListener mRefreshListener;
    /**
     * Natural header height, measured once in initHeadView and used as the hide offset and as the
     * pull threshold.
     */
    private int mHeadContentHeight;
    private View mHeadView;
    private ImageView mHArrow;
    private ProgressBar mHProgressBar;
    private TextView mHLatestRefreshTime, mHTip;
    private RotateAnimation mRotateAnimation;
    private RotateAnimation mReverseAnimation;
    private int mViewState = IListViewState.LVS_NORMAL;
    /**
     * Set when a drag returns from release back to pull, so the arrow plays the reverse flip;
     * cleared when that flip starts and on finger up.
     */
    private boolean mBack = false;

    private OnLoadMoreListener mLoadMoreListener;
    private View mFootViewContainer;
    private LinearLayout mFootView;
    /**
     * True from onLoadMoreStart until onLoadComplete; it stops a second load from starting while
     * one is running.
     */
    private boolean mIsLoadingMore = false;

    private boolean mloadMoreEnable = true;
    private boolean mRefreshEnable = true;
    /**
     * Set by onLoadFull and cleared by a refresh; while true, reaching the footer starts no load.
     */
    private boolean isLoadFull;

    /**
     * 设置是否使用刷新功能
     * 
     * @param isEnable : true 为可用，false为不可用
     */
    public void setRefreshEnable(boolean isEnable) {
        mRefreshEnable = isEnable;
    }

    public boolean isRefreshEnable() {
        return mRefreshEnable;
    }

    /**
     * 设置是否使用LoadMore功能
     * 
     * @param loadEnable : true 为可用，false为不可用
     */
    public void setLoadEnable(boolean loadEnable) {
        mloadMoreEnable = loadEnable;
    }

    public boolean isLoadEnable() {
        return mloadMoreEnable;
    }

    public void removeFootView() {
        removeFooterView(mFootView);
    }

    /**
     * Registering a listener also turns load-more on again, as setOnLoadMoreListener does.
     */
    public void setOnLoadListener(OnLoadMoreListener onLoadListener) {
        mloadMoreEnable = true;
        mLoadMoreListener = onLoadListener;
    }

    /**
     * 获取当前时间
     * 
     * @return MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    private void onRefresh() {
        if (mRefreshListener != null && mRefreshEnable) {
            mRefreshListener.onRefresh();
            // Cleared only when the refresh listener actually ran, so after a refresh the footer
            // can start loads again.
            isLoadFull = false;
        }
    }

    /**
     * 刷新完成，隐藏头部，恢复正常状态
     */
    public void onRefreshComplete() {
        // The padding hides the header again, and the NORMAL state lets the next drag be handled,
        // since moves are ignored while loading.
        mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
        mHLatestRefreshTime.setText("最近更新：" + getCurrentTime());
        switchViewState(IListViewState.LVS_NORMAL);
    }

    private void init(Context context) {
        // The footer container must exist before onLoadComplete runs, because that call collapses
        // it to zero height so that the footer starts hidden.
        initHeadView(context);
        initLoadMoreView(context);
        onLoadComplete();
        initAnimation();
        setOnScrollListener(this);
    }

    private void initAnimation() {
        // fillAfter keeps the arrow in its final angle after each animation ends, so a flip to
        // -180 stays pointing up until the reverse animation turns it back.
        mRotateAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(250);
        mRotateAnimation.setFillAfter(true);
        mReverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseAnimation.setInterpolator(new LinearInterpolator());
        mReverseAnimation.setDuration(200);
        mReverseAnimation.setFillAfter(true);
    }

    private void initHeadView(Context context) {
        mHeadView = LayoutInflater.from(context).inflate(R.layout.autolistview_pull_to_refresh_header, null);
        mHArrow = (ImageView) mHeadView.findViewById(R.id.refreshArrow);
        mHArrow.setMinimumWidth(60);
        mHProgressBar = (ProgressBar) mHeadView.findViewById(R.id.refreshing);
        mHTip = (TextView) mHeadView.findViewById(R.id.headerTip);
        mHLatestRefreshTime = (TextView) mHeadView.findViewById(R.id.lastUpdate);

        // Measure the header and hide it above the list
        measureView(mHeadView);
        mHeadContentHeight = mHeadView.getMeasuredHeight();

        // A top padding equal to minus the measured height pushes the whole header out of view;
        // for example, a 80px header gets padding -80.
        mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
        mHeadView.invalidate();

        // The header is added as a non-selectable row, which keeps it at position 0 above the data
        // rows.
        addHeaderView(mHeadView, null, false);
    }

    private void initLoadMoreView(Context context) {
        mFootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.autolistview_footer, null);
        mFootViewContainer = mFootView.findViewById(R.id.container);
        addFooterView(mFootView);
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Width is measured with a zero, unspecified parent spec, and height is exact only for a
        // positive layout height; otherwise it is unspecified, so the header reports its natural
        // height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
        // Only the first visible position is kept; drags start only when it is 0.
        mFirstItemIndex = firstVisiableItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            ifNeedLoad(view, scrollState);
        }
    }

    /**
     * 滚动到底部且空闲时，触发加载更多
     */
    private void ifNeedLoad(AbsListView view, int scrollState) {
        boolean started = false;
        try {
            // Load-more starts only when the footer is the last visible row, no load is running,
            // the data is not marked full, a listener exists and load-more is enabled.
            if (view.getLastVisiblePosition() == view.getPositionForView(mFootView) && !mIsLoadingMore && !isLoadFull
                    && scrollState == OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getPositionForView(mFootView) && !mIsLoadingMore
                    && !isLoadFull && mLoadMoreListener != null && mloadMoreEnable && !isLoadFull) {
                onLoadMoreStart();
                // Set before the listener call, so that if the listener throws, the footer is
                // collapsed and the loading flag cleared; an exception thrown before this point is
                // swallowed and nothing changes.
                started = true;
                mLoadMoreListener.onLoadMore();
            }
        } catch (Exception e) {
            if (started) {
                onLoadComplete();
            }
        }
    }

    /**
     * 展开底部加载视图
     */
    private void onLoadMoreStart() {
        ViewGroup.LayoutParams lp = mFootViewContainer.getLayoutParams();
        // WRAP_CONTENT lets the footer container take its natural height and show the loading row.
        lp.height = LayoutParams.WRAP_CONTENT;
        mFootViewContainer.setLayoutParams(lp);
        mIsLoadingMore = true;
    }

    /**
     * Callers invoke this when a load ends, which collapses the footer and allows the next load to
     * start.
     */
    public void onLoadComplete() {
        ViewGroup.LayoutParams lp = mFootViewContainer.getLayoutParams();
        lp.height = 0;
        mFootViewContainer.setLayoutParams(lp);
        mIsLoadingMore = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pull handling runs only with a refresh listener set and refresh enabled; the event is
        // always passed on to the ListView so normal scrolling still works.
        if (mRefreshListener != null && mRefreshEnable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    doActionDown(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    doActionUp(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    doActionMove(ev);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void doActionDown(MotionEvent ev) {
        if (!mIsRecord && mFirstItemIndex == 0) {
            mStartY = (int) ev.getY();
            mIsRecord = true;
        }
    }

    private void doActionMove(MotionEvent ev) {
        int mMoveY = (int) ev.getY();

        // A drag that began lower in the list starts recording here once the list has scrolled to
        // its top, so the pull is measured from that point.
        if (!mIsRecord && mFirstItemIndex == 0) {
            mStartY = (int) ev.getY();
            mIsRecord = true;
        }

        if (mIsRecord && mViewState != IListViewState.LVS_LOADING) {
            // Example with an 80px header: a 50px drag gives padding -30 and PULL, and a 100px
            // drag gives padding 20 and RELEASE_REFRESH.
            int offset = (mMoveY - mStartY) / RATIO;

            switch (mViewState) {
                case IListViewState.LVS_NORMAL:
                    if (offset > 0) {
                        mHeadView.setPadding(0, offset - mHeadContentHeight, 0, 0);
                        switchViewState(IListViewState.LVS_PULL);
                    }
                    break;
                case IListViewState.LVS_PULL:
                    // Holding the selection at row 0 keeps the list at its top while the header
                    // padding grows.
                    setSelection(0);

                    mHeadView.setPadding(0, offset - mHeadContentHeight, 0, 0);
                    if (offset < 0) {
                        switchViewState(IListViewState.LVS_NORMAL);
                    } else if (offset > mHeadContentHeight) {
                        // If user scroll over the height of head content, it
                        // will switch to "release refresh" state
                        switchViewState(IListViewState.LVS_RELEASE_REFRESH);
                    }
                    break;
                case IListViewState.LVS_RELEASE_REFRESH:
                    setSelection(0);

                    mHeadView.setPadding(0, offset - mHeadContentHeight, 0, 0);

                    // Returning to within the header height goes back to PULL with the reverse
                    // flip; moving above the start point goes back to NORMAL.
                    if (offset >= 0 && offset <= mHeadContentHeight) {
                        // If user drags back up, it will switch to "pull" state
                        mBack = true;

                        switchViewState(IListViewState.LVS_PULL);
                    } else if (offset < 0) {
                        switchViewState(IListViewState.LVS_NORMAL);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void doActionUp(MotionEvent ev) {
        mIsRecord = false;
        mBack = false;

        if (mViewState != IListViewState.LVS_LOADING) {
            switch (mViewState) {
                case IListViewState.LVS_RELEASE_REFRESH:
                    // Zero padding shows the whole header while the refresh runs.
                    mHeadView.setPadding(0, 0, 0, 0);
                    switchViewState(IListViewState.LVS_LOADING);
                    onRefresh();
                    break;
                case IListViewState.LVS_PULL:
                    // A release before the threshold hides the header again without a refresh.
                    mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
                    switchViewState(IListViewState.LVS_NORMAL);
                    break;
            }
        }
    }

    /**
     * The NORMAL branch only resets the arrow; the PULL and RELEASE_REFRESH branches restore the
     * arrow, spinner and tip, so the next drag redraws the header.
     */
    private void switchViewState(int state) {
        switch (state) {
            case IListViewState.LVS_NORMAL:
                mHArrow.clearAnimation();
                mHArrow.setImageResource(R.drawable.pull_to_refresh_arrow);
                break;
            case IListViewState.LVS_PULL:
                mHProgressBar.setVisibility(View.GONE);
                mHArrow.setVisibility(View.VISIBLE);
                mHTip.setText("下拉刷新");
                mHArrow.clearAnimation();
                if (mBack) {
                    mBack = false;
                    mHArrow.clearAnimation();
                    mHArrow.startAnimation(mReverseAnimation);
                }
                break;
            case IListViewState.LVS_RELEASE_REFRESH:
                mHProgressBar.setVisibility(View.GONE);
                mHArrow.setVisibility(View.VISIBLE);
                mHTip.setText("释放立即刷新");
                mHArrow.clearAnimation();
                mHArrow.startAnimation(mRotateAnimation);
                break;
            case IListViewState.LVS_LOADING:
                mHProgressBar.setVisibility(View.VISIBLE);
                mHArrow.clearAnimation();
                mHArrow.setVisibility(View.GONE);
                mHTip.setText("载入中...");
                break;
            default:
                break;
        }

        // The new state is stored after the header is updated, so the branches above can rely on
        // mBack but not on the old state.
        mViewState = state;
    }

    /**
     * 设置LoadMore功能的监听实现
     * 
     * @param loadMoreListener :
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        mloadMoreEnable = true;
        mLoadMoreListener = loadMoreListener;
    }

    /**
     * Callers mark the data as complete so load-more stops firing; the next refresh clears the
     * mark.
     */
    public void onLoadFull() {
        isLoadFull = true;
    }
}
