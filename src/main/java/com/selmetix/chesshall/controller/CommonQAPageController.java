/*
 * Shows a fixed list of common questions and answers, read from two parallel string-array
 * resources. onCreate loads both arrays, gives them to the adapter and attaches it to the list.
 * getView styles each row in one of three ways: a row with an empty question shows its answer as
 * colored contact lines, an answer containing "1." gets its numbered sub titles highlighted, and
 * any other answer is shown as plain text.
 */
package com.selmetix.chesshall.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;

public class CommonQAPageController extends FragmentController {

	/**
	 * Wraps two parallel arrays that onCreate assigns directly. The row count comes from
	 * mQuestions alone, so mAnswers must be at least as long as it.
	 */
	private static class CommonQAAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private String[] mQuestions;
		private String[] mAnswers;

		CommonQAAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is none to recycle, and caches its two TextViews in
			// the tag so reused rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_common_questions, null);
				holder = new ViewHolder();
				holder.question = (TextView) convertView
						.findViewById(R.id.user_id);
				holder.answer = (TextView) convertView
						.findViewById(R.id.content);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mQuestions != null) {
				holder.question.setText(mQuestions[position]);

				// A recycled row may have been hidden earlier, so the visible branch has to set
				// VISIBLE again.
				if (mQuestions[position].isEmpty()) {
					holder.question.setVisibility(View.GONE);
				} else {
					holder.question.setTextColor(0xFFFFEF81);
					holder.question.setVisibility(View.VISIBLE);
				}
			}

			if (mAnswers != null) {
				String strAnswer = mAnswers[position];
				if (strAnswer.isEmpty()) {
					holder.answer.setVisibility(View.GONE);
				} else {
					holder.answer.setVisibility(View.VISIBLE);
					// An entry without a question holds the contact details
					if (mQuestions[position].isEmpty()) {
						holder.answer
								.setText(getContactSpannableStr(strAnswer));
					} else {
						// Any answer containing "1." is treated as a numbered list, and
						// getSubTitleSpannableStr then needs all five markers to be present.
						if(strAnswer.contains("1.")){
							holder.answer
							.setText(getSubTitleSpannableStr(strAnswer));
						}else{
							holder.answer.setText(strAnswer);
						}
						
					}
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView question;
			TextView answer;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return null;
		}

		public int getCount() {
			return mQuestions == null ? 0 : mQuestions.length;
		}

		// Highlights the numbered sub titles "1." to "5." up to the end of their line
		private SpannableStringBuilder getSubTitleSpannableStr(String strAnswer){
			SpannableStringBuilder spannableStr = new SpannableStringBuilder(
					strAnswer);
			
			// Each span runs from one character before its marker to the next newline. For
			// "Intro\n1. Step\n..." start1 is 6 and end1 is 13, so characters 5 to 12 are colored.
			// "1." through "5." must each appear after the first character and be followed by a
			// newline.
			int start1 = strAnswer.indexOf("1.");
			int end1 = strAnswer.indexOf("\n", start1);
			int start2 = strAnswer.indexOf("2.");
			int end2 = strAnswer.indexOf("\n", start2);
			int start3 = strAnswer.indexOf("3.");
			int end3 = strAnswer.indexOf("\n", start3);
			int start4 = strAnswer.indexOf("4.");
			int end4 = strAnswer.indexOf("\n", start4+1);
			int start5 = strAnswer.indexOf("5.");
			int end5 = strAnswer.indexOf("\n", start5+1);
			
			spannableStr.setSpan(
					new ForegroundColorSpan(0xFF00F6FF),start1 -1,
					end1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(
					new ForegroundColorSpan(0xFF00F6FF), start2 -1,
					end2,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(
					new ForegroundColorSpan(0xFF00F6FF), start3 -1,
					end3,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(
					new ForegroundColorSpan(0xFF00F6FF), start4 -1,
					end4,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(
					new ForegroundColorSpan(0xFF00F6FF), start5 -1,
					end5,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			return spannableStr;	
		}
		
		// Colors each "label：value" line, labels in one color and values in another
		private SpannableStringBuilder getContactSpannableStr(String strAnswer) {
			SpannableStringBuilder spannableStr = new SpannableStringBuilder(
					strAnswer);
			// For "A：1\nB：2\nC：3\nD：4", index1 is 1 and index1_1 is 3, so characters 0 to 1 take
			// the label color and character 2 the value color. The text needs four colons and
			// three newlines, alternating.
			int index1 = strAnswer.indexOf("：");
			int index1_1 = strAnswer.indexOf("\n");
			int index2 = strAnswer.indexOf("：", index1 + 1);
			int index2_1 = strAnswer.indexOf("\n", index2 + 1);
			int index3 = strAnswer.indexOf("：", index2 + 1);
			int index3_1 = strAnswer.indexOf("\n", index3 + 1);
			int index4 = strAnswer.indexOf("：", index3 + 1);

			spannableStr.setSpan(new ForegroundColorSpan(0xFFFFEF81), 0,
					index1 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF),
					index1 + 1, index1_1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFFFFEF81), index1_1,
					index2 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF),
					index2 + 1, index2_1 + 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFFFFEF81), index2_1,
					index3 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF),
					index3 + 1, index3_1 + 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			spannableStr.setSpan(new ForegroundColorSpan(0xFFFFEF81), index3_1,
					index4 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			// The last value runs to the end of the text, so the fourth line needs no trailing
			// newline.
			spannableStr.setSpan(new ForegroundColorSpan(0xFF00F6FF),
					index4 + 1, strAnswer.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			return spannableStr;
		}
	}

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		
		Resources resources = getContext().getResources();

		String[] questions = resources
				.getStringArray(R.array.commonQA_Questions);
		String[] answers = resources.getStringArray(R.array.commonQA_Content);
		CommonQAAdapter adapter = new CommonQAAdapter(getContext());

		// Both arrays are set before setAdapter, so the first layout already has the data.
		adapter.mQuestions = questions;
		adapter.mAnswers = answers;
		
		ListView listView = (ListView) findViewById(R.id.listView_commonQA);
		listView.setAdapter(adapter);
		
		// The key's value is never read; its presence alone scrolls row 7 to 11 pixels below the
		// top of the list.
		if (argments.containsKey("SetSelection")) {
			listView.setSelectionFromTop(7, 11);
		}
	}
}
