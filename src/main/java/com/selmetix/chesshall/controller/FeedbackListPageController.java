/*
 * Shows the stored feedback topics in a list and opens a page either for a new topic or for a
 * selected one. Rows come from FeedbackManager through a CustomListAdapter, which calls back into
 * this controller to build and fill each row. The list redraws when the "UPDATE_FEEDBACK_LIST"
 * event arrives, which the send page dispatches after a successful submission.
 */
package com.selmetix.chesshall.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.CustomListAdapter;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;

public class FeedbackListPageController extends FragmentController implements CustomListAdapter.OnViewUpdateListener<Models.FeedbackInfo> {

    private CustomListAdapter<Models.FeedbackInfo> adapter;

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);
        updateFeedbackList();
        View btnAddNewFeedback = findViewById(R.id.btn_addNew);
        AppUtils.setClickZoomEffect(btnAddNewFeedback);
        btnAddNewFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                // false makes the form page call finish after sending instead of entering
                // secondary page 21.
                bundle.putBoolean("IsFromPageMore", false);
                enterSecondaryPage(1,bundle);
            }
        });

     // 监听UPDATE_FEEDBACK_LIST事件，刷新列表
        EventDispatcher.EventListener el = new EventDispatcher.EventListener(){
            @Override
            public void onEvent(String e, Object data) {
                if(adapter!=null)
                adapter.notifyDataSetChanged();
            }
        };  
        EventDispatcher.addListener("UPDATE_FEEDBACK_LIST", el);  
    }

    private ListView mListView;

    /**
     * On the first call it finds the ListView and attaches a new adapter. Later calls reuse the
     * adapter already set on it. Either way it then hands the adapter the manager's current
     * feedbacks.
     */
    private void updateFeedbackList() {
        if (mListView == null) {
            mListView = (ListView) findViewById(R.id.newFeedbackList);
            
            adapter=new CustomListAdapter<Models.FeedbackInfo>(getContext(), this);
            mListView.setAdapter(adapter);
        } else {
            adapter = (CustomListAdapter<Models.FeedbackInfo>) mListView.getAdapter();
        }
        FeedbackManager feedbackManager = FeedbackManager.getInstance();
          adapter.setData(feedbackManager.getFeedbacks().feedbacks);  
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateItemView(LayoutInflater inflater, CustomListAdapter.ViewHolder holder) {
        View view=inflater.inflate(R.layout.item_feedback, null);
        AppUtils.setClickZoomEffect(view);
        // These held ids are the ones onItemViewUpdate reads back with getView.
        holder.holdView(R.id.txt_title, view);
        holder.holdView(R.id.txt_time, view);
        return view;
    }

    @Override
    public void onItemViewUpdate(CustomListAdapter.ViewHolder holer, final int position, final Models.FeedbackInfo data) {
        // Only the first question of a topic sets the row's text, time and colour.
        final Models.FeedbackInfo.Question question = data.questions.get(0);
        if (question != null) {
            String listContent = question.feedbackContent.content;
            TextView title = holer.getView(R.id.txt_title, TextView.class);
            TextView time = holer.getView(R.id.txt_time, TextView.class);
            // Status 2 gives white text, status 1 gives 0xFF00FF78, and any other value gives
            // 0xFF3EE6FF.
            if (question.feedbackStatus == 2) {
                title.setTextColor(Color.WHITE);
            } else if(question.feedbackStatus == 1){
                title.setTextColor(0xFF00FF78);
            } else {
                title.setTextColor(0xFF3EE6FF);
            }
            time.setText(question.time);
            title.setText(listContent);
            holer.getViewRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle argments = new Bundle();
                    argments.putInt("TopicId", question.id);
                    // The question is marked read by the row's list position, not by question id.
                    // The refresh after navigation redraws the rows from the manager's data.
                    FeedbackManager.getInstance().setQuestionRead(position);
                    enterSecondaryPage(2, argments);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

}
