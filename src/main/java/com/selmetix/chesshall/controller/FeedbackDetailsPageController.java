/*
 * Shows one feedback topic as a list in which each question is followed by its answers, and lets
 * the user post a new question to that topic. onCreate reads the topic id, wires the send button
 * in init, and starts loader 0. That loader's QALoader flattens the FeedbackManager questions into
 * rows, and onLoadFinished hands them to a single adapter, which calls back into onCreateItemView
 * and onItemViewUpdate. Sending is limited per minute through the stored Timer, and text that
 * failed to send is kept in the stored Temp until a later send succeeds. A successful send records
 * the question in FeedbackManager and forces loader 0 to run again, so the list refreshes.
 */
package com.selmetix.chesshall.controller;

import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.CustomListAdapter;
import com.selmetix.chesshall.common.CustomListAdapter.ViewHolder;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader.LoaderCallback;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.Models.FeedbackInfo.Answer;
import com.selmetix.chesshall.model.Models.FeedbackInfo.FeedbackContent;
import com.selmetix.chesshall.model.Models.FeedbackInfo.Question;
import com.selmetix.chesshall.model.Models.Model;
import com.selmetix.chesshall.model.Models.Temp;
import com.selmetix.chesshall.model.Models.Timer;
import com.selmetix.chesshall.model.Models.UserInfo;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols.FeedbackAck;
import com.selmetix.chesshall.protocol.Protocols.FeedbackReq;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;
import java.util.ArrayList;

public class FeedbackDetailsPageController extends FragmentController implements CustomListAdapter.OnViewUpdateListener<Model>, LoaderCallbacks<ArrayList<Model>> {

    /**
     * Subdirectory of LocalStorage where question images are cached, each under the file name
     * AppUtils.getFileName derives from its URL.
     */
    private static final String DIR = "feedbackUploadImgs";

    /**
     * Topic whose questions are listed and to which new questions are posted; it is also the key
     * QALoader passes to FeedbackManager.getQuestions.
     */
    private int mTopicId;
    /**
     * Built on the first onLoadFinished and reused afterwards, so later reloads only replace its
     * data.
     */
    private CustomListAdapter<Model> mAdapter;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        // The arguments must carry "TopicId"; Bundle.getInt yields 0 when the key is absent.
        mTopicId = argments.getInt("TopicId");

        init();

        LoadingView.show(getFragmentManager());
        LoaderManager loaderManger = getLoaderManager();
        // QALoader does not override onStartLoading, so initLoader alone would not run
        // loadInBackground; the forceLoad below starts it, and onLoadFinished dismisses the
        // loading view shown above.
        loaderManger.initLoader(0, null, this);
        loaderManger.getLoader(0).forceLoad();


    }

    private void init() {

        View btnSend = findViewById(R.id.feedback_send);
        AppUtils.setClickZoomEffect(btnSend);
        final TextView txtContent =  (TextView) findViewById(R.id.feedback_edit);

        // Temp carries the text of a send that failed, so reopening the page puts the unsent draft
        // back into the edit box.
        final Temp temp = getLocalLoader().get(Models.TEMP, Temp.class);
        if (!temp.uncommitFeedbackContent.isEmpty()) {
            txtContent.setText(temp.uncommitFeedbackContent);
        }

        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String content = txtContent.getText().toString().trim();
                // The limit applies to the trimmed text: 1000 characters pass and 1001 are
                // refused, while input made only of whitespace counts as empty.
                if (content.length() > 1000) {
                    ToastView.show(R.string.msg_content_too_long);
                } else if (content.isEmpty()) {
                    ToastView.show(R.string.msg_wf_feedback);
                } else {
                    final Timer timer = getLocalLoader().get(Models.TIMERS, Timer.class);
                    // Milliseconds since the last successful send, because feedbackTimer is set
                    // only in onLoadCompleted.
                    final long timeScape = System.currentTimeMillis() - timer.feedbackTimer;
                    Log.e("#FeedbackTest2", "#TimeScape1=" + timeScape + ": feedbackTimesPerMin=" + timer.feedbackTimesPerMin);
                    // At most two sends count inside a minute measured from the last success. For
                    // example, successes at 0 s and 20 s leave the count at 2, so a try at 50 s
                    // (30 000 ms elapsed) is refused, while a try at 90 s (70 000 ms) passes and
                    // the count restarts.
                    if (timeScape < 60000L && timer.feedbackTimesPerMin >= 2) {
                        ToastView.show(R.string.msg_error_feedback_too_frequency);
                    } else {
                        if (timeScape >= 60000L) {
                            timer.feedbackTimesPerMin = 0;
                        }

                        // When the login check fails, the method returns before the loading view
                        // is shown, so nothing needs dismissing.
                        if (!AppUtils.checkLogin(FeedbackDetailsPageController.this, true)) {
                            return;

                        }
                        LoadingView.show(getFragmentManager());

                        final FeedbackReq req = new FeedbackReq();
                        final UserInfo userInfo = getLocalLoader().get(Models.USER_INFO, UserInfo.class);
                        req.userId = userInfo.id;
                        req.token = userInfo.token;
                        req.topicId = mTopicId;

                        final FeedbackContent feedbackContent = new FeedbackContent();
                        feedbackContent.content = content;
                        req.fbContent = feedbackContent;
                        req.mobileModel = AppUtils.getModel();

                        final int type = AppUtils.getNetWorkConnectType();
                        // Connection type 2 is reported as "Mobile", 1 as "WiFi", and any other
                        // value as "none".
                        switch (type) {

                            case 2:
                                req.netType = "Mobile";
                                break;
                            case 1:
                                req.netType = "WiFi";
                                break;
                            default:
                                req.netType = "none";
                                break;
                        }
                        req.version = AppUtils.getChessHallVersionName();
                        getNetworkLoader().get(req, FeedbackAck.class, new LoaderCallback<FeedbackAck>() {

                            @Override
                            public void onLoadCompleted(FeedbackAck ack) {

                                final FeedbackManager feedbackManager = FeedbackManager.getInstance();
                                // Stores the question locally with the id and time from the ack,
                                // so the reload below can list it without fetching it again.
                                feedbackManager.addQuestion(mTopicId, ack.id, feedbackContent, ack.time);

                                // Reruns QALoader for the current topic so the new question
                                // appears in the list.
                                getLoaderManager().getLoader(0).forceLoad();

                                // Continuing the example above: the send at 90 s was reset to 0
                                // before sending, so this branch is not taken and the count
                                // becomes 1; back-to-back sends within a minute raise it to 2 and
                                // trigger the limit.
                                if (timeScape >= 60000L && timer.feedbackTimesPerMin > 0) {
                                    timer.feedbackTimesPerMin = 0;
                                } else {
                                    timer.feedbackTimesPerMin += 1;

                                }
                                Log.e("#FeedbackTest2", "#TimeScape2=" + timeScape + ": feedbackTimesPerMin=" + timer.feedbackTimesPerMin);
                                // The window restarts at each success, so the 60 000 ms limit is
                                // measured from the latest accepted send.
                                timer.feedbackTimer = System.currentTimeMillis();
                                getLocalLoader().save(Models.TIMERS, timer);

                                // The draft is cleared only after success; the save is skipped
                                // when there is nothing stored.
                                if (!temp.uncommitFeedbackContent.isEmpty()) {
                                    temp.uncommitFeedbackContent = "";
                                    getLocalLoader().save(Models.TEMP, temp);
                                }

                                txtContent.setText("");
                                LoadingView.dismiss(getFragmentManager());
                                ToastView.show(R.string.msg_feedback_success);
                                Statistics.onEvent(getContext(), "FeedbackSuccess");
                            }

                            @Override
                            public void onError(FeedbackAck ack) {
                                // Keeps the typed text as the draft so init restores it on the
                                // next visit; the edit box itself is left as it is.
                                LoadingView.dismiss(getFragmentManager());
                                temp.uncommitFeedbackContent = content;
                                getLocalLoader().save(Models.TEMP, temp);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public View onCreateItemView(LayoutInflater inflater, ViewHolder holder) {
        // holdView caches the six child views on the holder, so formatContent can fetch them by id
        // without searching the row again.
        View view = inflater.inflate(R.layout.item_feedback_details, null);

        holder.holdView(R.id.type1, view);
        holder.holdView(R.id.type, view);
        holder.holdView(R.id.uploadImgs, view);
        holder.holdView(R.id.game, view);
        holder.holdView(R.id.describe, view);
        holder.holdView(R.id.time, view);

        return view;
    }

    @Override
    public void onItemViewUpdate(ViewHolder holder, int position, Model data) {
        // Rows of any other Model type are left as they were.
        if (data instanceof Question) {
            formatContent(true, holder, data);
        } else if (data instanceof Answer) {
            formatContent(false, holder, data);
        }
    }

    private void formatContent(boolean isQuestion, ViewHolder holder, Model data) {
        final TextView questionType = holder.getView(R.id.type1, TextView.class);
        final TextView type = holder.getView(R.id.type, TextView.class);
        final TextView game = holder.getView(R.id.game, TextView.class);
        final TextView describe = holder.getView(R.id.describe, TextView.class);
        final TextView time = holder.getView(R.id.time, TextView.class);
        // Rows are recycled, so the image area and all three slots are hidden first; only this
        // question's images are then made visible again.
        hideImages(holder.getView(R.id.uploadImgs));
        if (isQuestion) {
            final Question question = (Question) data;
            questionType.setText("Q:");
            questionType.setTextColor(Color.WHITE);
            // Each of type, game and description is shown only when it has text and hidden
            // otherwise, so a recycled row cannot keep a previous value.
            if (question.feedbackContent != null) {
                if (!question.feedbackContent.type.isEmpty()) {
                    type.setVisibility(View.VISIBLE);
                    type.setText("问题类型:" + question.feedbackContent.type);
                    type.setTextColor(Color.WHITE);
                } else {
                    type.setVisibility(View.GONE);
                }

                // The game line is hidden both when no game matches gameId and when the matched
                // game has an empty name.
                GameInfo gameInfo = GameManager.getInstance().findGameById(question.feedbackContent.gameId);
                if (gameInfo != null) {
                    String gameName = gameInfo.getName();
                    if (!gameName.isEmpty()) {
                        game.setVisibility(View.VISIBLE);
                        game.setText("对应游戏:" + gameName);
                        game.setTextColor(Color.WHITE);
                    }else {
                        game.setVisibility(View.GONE);
                    }
                }else {
                    game.setVisibility(View.GONE);
                }

                if (!question.feedbackContent.content.isEmpty()) {
                    describe.setVisibility(View.VISIBLE);
                    describe.setText("问题描述:" + question.feedbackContent.content);
                    describe.setTextColor(Color.WHITE);
                }else {
                    describe.setVisibility(View.GONE);
                }

                // URLs are matched to slots by their position in the list; setImage fills only
                // positions 0 to 2.
                int size = question.feedbackContent.urls.size();
                if (size > 0) {

                    final View uploadImgs = holder.getView(R.id.uploadImgs);
                    uploadImgs.setVisibility(View.VISIBLE);
                    for (int i = 0; i < size; i++) {
                        final String url = question.feedbackContent.urls.get(i);
                        // A file already present in the cache directory is shown at once, with no
                        // network request.
                        final File imgFile = new File(LocalStorage.getAvaliableDir(DIR, 0, false), AppUtils.getFileName(url));
                        final int index = i;
                        if (imgFile.exists()) {
                            setImage(uploadImgs, imgFile, index);
                        } else {
                            // Otherwise a download is queued; onDownloaded fills the slot through
                            // setImage, while a failure leaves it hidden.
                            RequestQueue.getInstance().add(new ImageDownloadExecutor(url, LocalStorage.getAvaliableDir(DIR, 0, false),new ImageDownloadExecutor.ImageDownloadCallback() {

                                @Override
                                public void onFailed(int errorCode) {

                                }

                                @Override
                                public void onGetContentLength(long fileSize) {

                                }

                                @Override
                                public void onDownloaded(File destFile) {
                                    setImage(uploadImgs, imgFile, index);
                                }
                            }));
                        }
                    }
                }

                // A question's time is shown as stored, whereas an answer's numeric time is
                // formatted with AppUtils.formateDate in mode 1.
                time.setText(question.time);
                time.setTextColor(Color.WHITE);
            }
        } else {
            final Answer answer = (Answer) data;
            questionType.setText("A:");
            // Answers use 0xFF59A1FF for the marker, the reply text and the time, while questions
            // use white.
            questionType.setTextColor(0xFF59A1FF);
            type.setVisibility(View.GONE);
            game.setVisibility(View.GONE);
            describe.setVisibility(View.VISIBLE);
            describe.setText("回复内容：" + answer.content);
            describe.setTextColor(0xFF59A1FF);
            time.setText(AppUtils.formateDate(answer.time, 1));
            time.setTextColor(0xFF59A1FF);
        }
    }

    /**
     * Maps index 0, 1 and 2 to img1, img2 and img3 and makes that slot visible; any other index is
     * ignored, so a row shows at most three images.
     */
    private void setImage(final View rootView, final File imgFile, final int index) {
        switch (index) {

            case 0:
                ImageView img1 = (ImageView) rootView.findViewById(R.id.img1);
                img1.setVisibility(View.VISIBLE);
                img1.setImageURI(Uri.fromFile(imgFile));
                break;
            case 1:
                ImageView img2 = (ImageView) rootView.findViewById(R.id.img2);
                img2.setVisibility(View.VISIBLE);
                img2.setImageURI(Uri.fromFile(imgFile));
                break;
            case 2:
                ImageView img3 = (ImageView) rootView.findViewById(R.id.img3);
                img3.setVisibility(View.VISIBLE);
                img3.setImageURI(Uri.fromFile(imgFile));
                break;
        }
    }

    /**
     * Hides the image container and each slot; formatContent calls this before every update
     * because rows are reused.
     */
    private void hideImages(final View rootView) {
        rootView.setVisibility(View.GONE);
        rootView.findViewById(R.id.img1).setVisibility(View.GONE);
        rootView.findViewById(R.id.img2).setVisibility(View.GONE);
        rootView.findViewById(R.id.img3).setVisibility(View.GONE);
    }

    @Override
    public Loader<ArrayList<Model>> onCreateLoader(int id, Bundle args) {
        // The loader is tied to the topic id read in onCreate.
        return new QALoader(getContext(), mTopicId);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Model>> loader, ArrayList<Model> data) {
        if (mAdapter == null) {
            mAdapter = new CustomListAdapter<Model>(getContext(), this);
            final ListView list = (ListView) findViewById(R.id.feedback_listView);
            list.setAdapter(mAdapter);
        }

        // Each reload replaces the whole row list, and the loading view shown in onCreate or on
        // send is dismissed here.
        mAdapter.setData(data);
        LoadingView.dismiss(getFragmentManager());
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Model>> loader) {
        mAdapter.setData(null);
    }

    /**
     * Loads the rows for one topic on a background thread; the constructor's feedbackId is the
     * topic id.
     */
    private static class QALoader extends AsyncTaskLoader<ArrayList<Model>> {

        private int mFeedbackId;

        public QALoader(Context context, int feedbackId) {
            super(context);
            mFeedbackId = feedbackId;
        }

        @Override
        public ArrayList<Model> loadInBackground() {
            // Rows are flattened so each question comes before its answers: questions Q1 (answers
            // a, b) and Q2 (none) give Q1, a, b, Q2.
            final ArrayList<Question> questions = FeedbackManager.getInstance().getQuestions(mFeedbackId);
            final ArrayList<Model> results = new ArrayList<Model>();
            for (Question q : questions) {
                results.add(q);
                for (Answer answer : q.answers) {
                    results.add(answer);
                }
            }
            return results;
        }
    }
}
