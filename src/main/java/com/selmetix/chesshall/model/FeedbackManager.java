/*
 * Holds the stored feedback topics, loaded lazily, as two parallel lists: topic ids in
 * mFeedbacks.ids and their FeedbackInfo in mFeedbacks.feedbacks at the same index. Each
 * FeedbackInfo likewise pairs question ids with questions. addQuestion adds to an existing topic
 * or opens a new one at the front, updateFeedbacks attaches answers, and setQuestionRead marks a
 * topic read. Each of these saves the whole object. addQuestion and setQuestionRead use mFeedbacks
 * without loading it, so one of the loading methods must run first.
 */
package com.selmetix.chesshall.model;

import com.selmetix.chesshall.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈管理器：管理反馈的部分接口均由该类实现
 */
public class FeedbackManager {
	private static final FeedbackManager instance=new FeedbackManager();
	public static synchronized FeedbackManager getInstance(){
		return instance;
	}
	
	private Models.Feedbacks mFeedbacks;
	
	private FeedbackManager(){
		
	}
	
	public Models.Feedbacks getFeedbacks() {
		if (mFeedbacks == null) {
			mFeedbacks = ModelLoader.getInstance(AppUtils.getContext())
					.getLocalLoader().get(Models.FEEBACKS, Models.Feedbacks.class);
		}
		return mFeedbacks;
	}
	
	/**
	 * 添加一条反馈提问内容，包括之前存在的反馈话题和新建反馈主题
	 * 
	 * @param topicId
	 *            反馈话题
	 * @param feedbackId
	 *            反馈提问id
	 * @param content
	 *            反馈提问内容，包括问题内容和附加用户信息
	 * @param time
	 *            问题时间
	 */
	public void addQuestion(int topicId, int feedbackId,
			Models.FeedbackInfo.FeedbackContent content, String time) {
		// The position from ids.indexOf is also the topic's position in feedbacks, since both
		// lists stay aligned.
		if (mFeedbacks.ids.contains(topicId)) {
			Models.FeedbackInfo.Question ques = new Models.FeedbackInfo.Question();
			ques.id = feedbackId;
			ques.feedbackContent=content;
			ques.time = time;
			mFeedbacks.feedbacks.get(mFeedbacks.ids.indexOf(topicId)).questions
					.add(ques);
			mFeedbacks.feedbacks.get(mFeedbacks.ids.indexOf(topicId)).ids
					.add(feedbackId);
		} else {
			Models.FeedbackInfo feedbackInfo = new Models.FeedbackInfo();
			Models.FeedbackInfo.Question ques = new Models.FeedbackInfo.Question();
			ques.id = feedbackId;
			ques.feedbackContent=content;
			ques.time = time;
			// A new topic's first question starts at status 0; an arriving answer sets 1 and
			// setQuestionRead sets 2.
			ques.feedbackStatus = 0;
			feedbackInfo.questions.add(ques);
			feedbackInfo.ids.add(feedbackId);

			// Inserting into both lists at index 0 keeps them aligned and lists the newest topic
			// first.
			mFeedbacks.feedbacks.add(0, feedbackInfo);
			mFeedbacks.ids.add(0, topicId);
		}
		ModelLoader.getInstance(AppUtils
				.getContext()).getLocalLoader()
				.save(Models.FEEBACKS, mFeedbacks);
	}

	/**
	 * 添加一条反馈提问内容，包括之前存在的反馈话题和新建反馈主题
	 * 
	 * @param topicId
	 *            反馈话题
	 * @param questionId
	 *            反馈提问id
	 * @param content
	 *            反馈提问内容，包括问题内容和附加用户信息
	 * @param time
	 *            问题时间
	 */
	public void addQuestion(int topicId, int questionId,
			Models.FeedbackInfo.FeedbackContent content, long time) {
		// Formats the timestamp with AppUtils.formateDate(time,0) and passes it to the String
		// overload.
		addQuestion(topicId, questionId, content, AppUtils.formateDate(time,0));
	}

	/**
	 * 更新反馈回答内容
	 * 
	 * @param answers
	 *            新的反馈回答内容
	 */
	public void updateFeedbacks(final List<Models.FeedbackInfo.Answer> answers) {
		getFeedbacks();
		ArrayList<Models.FeedbackInfo> infos = mFeedbacks.feedbacks;
		ArrayList<Integer> topicIds = mFeedbacks.ids;
		synchronized (mFeedbacks) {
			for (Models.FeedbackInfo.Answer ans : answers) {
				// Answers whose topic id is unknown are skipped.
				int index = topicIds.indexOf(ans.topicId);
				if (index >= 0) {
					Models.FeedbackInfo item = infos.get(index);
					if (item != null) {
						// Finds the answered question through item.ids, which runs parallel to
						// item.questions.
						index = item.ids.indexOf(ans.feedbackId);
						// The status is kept on the topic's first question, and it is set for any
						// answer to the topic, even one whose feedbackId matches no question.
						Models.FeedbackInfo.Question ques = item.questions.get(0);
						if (ques != null) {
							ques.feedbackStatus = 1;
						}
						if (index >= 0) {
							ques = item.questions.get(index);
							if (ques != null) {
								ques.answers.add(ans);
							}
						}
					}
				}
			}
			ModelLoader
					.getInstance(AppUtils.getContext())
					.getLocalLoader().save(Models.FEEBACKS, mFeedbacks);
		}
	}

	/**
	 * 返回本地存储的反馈提问内容
	 * 
	 * @param topicId
	 *            反馈话题id
	 * @return 反馈提问列表
	 */
	public ArrayList<Models.FeedbackInfo.Question> getQuestions(int topicId) {
		getFeedbacks();
		ArrayList<Models.FeedbackInfo> infos = mFeedbacks.feedbacks;
		ArrayList<Integer> topicIds = mFeedbacks.ids;
		// An unknown topic gives a new empty list. A known topic gives the stored list itself, so
		// changes to it change the cached data.
		int index = topicIds.indexOf(topicId);
		ArrayList<Models.FeedbackInfo.Question> quesList;
		if (index >= 0) {
			Models.FeedbackInfo item = infos.get(index);
			quesList = item.questions;
		} else {
			quesList = new ArrayList<Models.FeedbackInfo.Question>();
		}

		return quesList;
	}

	/**
	 * 设置反馈回答已阅读
	 * 
	 * @param fid
	 *            需要设置为已阅读的反馈话题在列表中的位置
	 */
	public void setQuestionRead(final int fid) {
		// fid is a position in the feedbacks list, not a topic id.
		mFeedbacks.feedbacks.get(fid).questions.get(0).feedbackStatus = 2;
		ModelLoader
				.getInstance(AppUtils.getContext())
				.getLocalLoader().save(Models.FEEBACKS, mFeedbacks);
	}

	/**
	 * 返回已有提问问题总数。
	 * 
	 * @return 问题总数
	 */
	public int getQuestionsLength() {
		if (mFeedbacks == null) {
			mFeedbacks = ModelLoader
					.getInstance(AppUtils.getContext())
					.getLocalLoader().get(Models.FEEBACKS, Models.Feedbacks.class);
		}
		// Loads the data if needed, then leaves the counting to Models.Feedbacks.
		return mFeedbacks.getQuestionsLength();
	}

}
