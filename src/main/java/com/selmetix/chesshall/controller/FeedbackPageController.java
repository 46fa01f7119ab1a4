/*
 * Collects one feedback submission, checks it and sends it as a FeedbackFirstReq. A submission
 * holds a type, a game, free text, a contact number and up to three pictures. Picked pictures are
 * shrunk to files and shown in three image slots, and imgFilePaths keeps their paths in slot
 * order. Pressing send either builds the request at once or first uploads every picture and builds
 * it when the last upload succeeds. Sends are limited per minute by a timer saved in local
 * storage, and the text is kept as a draft when the server reports an error. A successful send
 * adds the question to FeedbackManager and dispatches "UPDATE_FEEDBACK_LIST".
 */
package com.selmetix.chesshall.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.common.EventDispatcher;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.FeedbackManager;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.network.ImageUploadExecutor;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.FeedbackShowImageActivty;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FeedbackPageController extends FragmentController {

	private Spinner mGameSpinner;
	private Spinner mtypeSpinner;
	private EditText mFeedbackContent;
	private EditText mContact;
	private View mCheck1, mCheck2;
	private boolean isFromPageMore=true;
	private View mBtnUpload;

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		// Defaults to true when the key is absent; the list page passes false.
		isFromPageMore=argments.getBoolean("IsFromPageMore", true);
		mFeedbackContent = (EditText) findViewById(R.id.feedback_edit);
		if(mFeedbackContent!=null){
		    // Restores the draft that the error path of assembleFeedbackReq saves and that a
		    // successful send clears.
		    Models.Temp temp = getLocalLoader().get(Models.TEMP,Models.Temp.class);
		    mFeedbackContent.setText(temp.uncommitFeedbackContent);
		}
		mContact = (EditText) findViewById(R.id.et_phoneNum);
		initBtns();
	}

	private static final String TYPES[] = { "游戏建议", "账号问题", "游戏/活动BUG", "支付问题" };
	private ArrayList<String> imgFilePaths;
	private ArrayList<String> imgUploadUrls;

	private void initBtns() {
		// Both lists are rebuilt on every onCreate, so pictures from an earlier visit are not
		// carried over.
		imgFilePaths = new ArrayList<String>();
		imgUploadUrls = new ArrayList<String>();
		initTypeSpinner();
		initGameSpinner();
		initForUploadPics();
		btnSend();
		handleContacts();
	}

	private void handleContacts() {
		mCheck1 = findViewById(R.id.check1);
		mCheck2 = findViewById(R.id.check2);
		// The first contact option starts selected, so checkContact applies the 11-digit rule
		// until the second option is chosen.
		mCheck1.setSelected(true);
		mCheck2.setSelected(false);
		mCheck1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView img1 = (ImageView) mCheck1.findViewById(R.id.img);
				ImageView img2 = (ImageView) mCheck2.findViewById(R.id.img);

				// Clicking an option that is already selected does nothing. Only a switch swaps
				// the icons and the input hint.
				if (!mCheck1.isSelected()) {
					mCheck1.setSelected(true);
					mCheck2.setSelected(false);
					img1.setImageResource(R.drawable.spinner_selected);
					img2.setImageResource(R.drawable.spinner_unselected);
					mContact.setHint("手机号");
				}
			}
		});
		mCheck2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView img1 = (ImageView) mCheck1.findViewById(R.id.img);
				ImageView img2 = (ImageView) mCheck2.findViewById(R.id.img);

				if (!mCheck2.isSelected()) {
					mCheck1.setSelected(false);
					mCheck2.setSelected(true);
					img1.setImageResource(R.drawable.spinner_unselected);
					img2.setImageResource(R.drawable.spinner_selected);
					mContact.setHint("QQ号");
				}

			}
		});
	}

	private void initForUploadPics() {
		handleImageBtns();
		mBtnUpload = findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked image comes back through onActivityResult.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				((Activity) getContext()).startActivityForResult(intent,
						REQUEST_PICK_PHOTO);
			}
		});
	}

	private static final int REQUEST_PICK_PHOTO = 0x00;

	private View[] mImgContainers;
	private EventDispatcher.EventListener mDeleteListener;

	private void handleImageBtns() {
		// Three slots cap the pictures at three; onActivityResult fills the first hidden slot.
		mImgContainers = new View[3];

		mImgContainers[0] = findViewById(R.id.img1);
		mImgContainers[1] = findViewById(R.id.img2);
		mImgContainers[2] = findViewById(R.id.img3);

		setOnClickListener(mImgContainers[0], 0);
		setOnClickListener(mImgContainers[1], 1);
		setOnClickListener(mImgContainers[2], 2);

		// 监听DeleteUploadImage事件，移除对应图片
		mDeleteListener = new EventDispatcher.EventListener() {
			@Override
			public void onEvent(String e, Object index) {
				// The event data is a slot index boxed as an Integer.
				int i = (Integer) index;
				if (i >= 0 && i < mImgContainers.length) {
					// Out-of-range indexes are ignored.
					imgFilePaths.remove(pathIndex(i));
					mImgContainers[i].setVisibility(View.GONE);
					// A freed slot means another picture can be picked, so the upload button is
					// shown again.
					mBtnUpload.setVisibility(View.VISIBLE);
				}
			}
		};

		EventDispatcher.addListener("DeleteUploadImage", mDeleteListener);
	}

	@Override
	public void onDestory() {
		super.onDestory();
		// A closed page must not take the next page's deletions.
		EventDispatcher.removeListener("DeleteUploadImage", mDeleteListener);
	}

	private void setOnClickListener(View view, final int index) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Converts the slot number to its position in imgFilePaths, since hidden slots
				// before it hold no entry.
				int position = pathIndex(index);
				if (imgFilePaths.size() > position) {
					String filePath = imgFilePaths.get(position);
					if (filePath == null || filePath.isEmpty())
						return;
					Intent intent = new Intent(getContext(),
							FeedbackShowImageActivty.class);
					intent.putExtra("ImgFilePath",
							imgFilePaths.get(position));
					intent.putExtra("Index", index);
					mContext.startActivity(intent);
				}
			}
		});
	}

	/** imgFilePaths holds the shown slots' pictures in order: this slot's is after the shown slots before it. */
	private int pathIndex(int slot) {
		// Example: with slot 0 hidden and slot 1 shown, pathIndex(2) counts only slot 1 and
		// returns 1.
		int position = 0;
		for (int i = 0; i < slot; i++) {
			position += mImgContainers[i].getVisibility() == View.GONE ? 0 : 1;
		}
		return position;
	}

	private void btnSend() {
		View btnSend = findViewById(R.id.feedback_send);
		AppUtils.setClickZoomEffect(btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no pictures the request goes out at once. Otherwise each upload callback
				// appends a URL, and the last one to arrive calls assembleFeedbackReq.
				if (imgFilePaths.isEmpty()) {
					assembleFeedbackReq();
				} else {
					// A send that a check refused uploaded these already: their URLs start over.
					imgUploadUrls.clear();
					for (int i = 0; i < imgFilePaths.size(); i++) {
						String imgPath = imgFilePaths.get(i);
						// The upload callback turns this 1-based index back into a list position.
						uploadimgs(imgPath, i + 1);
					}
				}
			}
		});
	}

	private void assembleFeedbackReq() {
	    final Models.Temp temp = getLocalLoader().get(Models.TEMP,Models.Temp.class);
	    final String content = mFeedbackContent.getText().toString().trim();
        // The length checks use the trimmed text, while the request body takes the untrimmed text.
        if(content.length()>1000){
            ToastView.show(R.string.msg_content_too_long);        
        }else if (content.isEmpty()) {
            ToastView.show(R.string.msg_wf_feedback);
        }else {
	        
	        final Models.Timer timer=getLocalLoader().get(Models.TIMERS, Models.Timer.class);
	        // Milliseconds since the last successful send, as stored in the TIMERS record.
	        final long timeScape=System.currentTimeMillis()-timer.feedbackTimer;
	        // At most two sends are allowed within a minute of the last success. For example,
	        // successes at 0s and 20s leave a count of 2, so a third send at 40s is refused.
	        if(timeScape<60*1000 && timer.feedbackTimesPerMin>=2){
	            ToastView.show(R.string.msg_error_feedback_too_frequency);  
	        }else{
	            // A minute or more since the last success starts a fresh count. The success
	            // callback then finds zero and raises the count to 1.
	            if(timeScape>=60*1000){
	                timer.feedbackTimesPerMin=0;
	            }
                // checkLogin and checkContact show their own messages when they fail, and nothing
                // is sent then.
                if (AppUtils.checkLogin(this,true) && checkContact()) {
                    LoadingView.show(getFragmentManager());
                    final Protocols.FeedbackFirstReq req = new Protocols.FeedbackFirstReq();
                    Models.UserInfo userInfo = getLocalLoader().get(
                            Models.USER_INFO, Models.UserInfo.class);
                    req.userId = userInfo.id;
                    req.token = userInfo.token;

                    final Models.FeedbackInfo.FeedbackContent feedbackContent = new Models.FeedbackInfo.FeedbackContent();

                    feedbackContent.type = mtypeSpinner.getSelectedItem().toString();

                    GameInfo gameInfo = GameManager.getInstance().findGameByName(
                            mGameSpinner.getSelectedItem().toString());
                    // When findGameByName gives null, gameId is -1.
                    if (gameInfo != null) {
                        feedbackContent.gameId = gameInfo.getId();
                    } else {
                        // 其他
                        feedbackContent.gameId = -1;
                    }
                    feedbackContent.content = mFeedbackContent.getText().toString();
                
                    // Null URLs are skipped. The URLs follow upload completion order, not slot
                    // order.
                    for (String url : imgUploadUrls) {
                        if(url!=null){
                            feedbackContent.urls.add(url);
                        }
                    }
                    
                    
                    // The second option sends the number with a "QQ" prefix; the first sends it
                    // bare.
                    if (mCheck2.isSelected()) {
                        feedbackContent.contact = "QQ" + mContact.getText().toString();
                    } else {
                        feedbackContent.contact = mContact.getText().toString();
                    }
                    req.fbContent = feedbackContent;
                    
                    req.mobileModel=AppUtils.getModel();
                    // Connection type 1 is reported as "WiFi", 2 as "Mobile", and any other value
                    // as "none".
                    int type = AppUtils.getNetWorkConnectType();
                    switch (type) {
                        case 1:
                            req.netType="WiFi";
                            break;
                        case 2:
                            req.netType="Mobile";
                            break;
                        default:
                            req.netType="none";
                            break;
                    }
                    req.version=AppUtils.getChessHallVersionName();

                    // This call returns before the ack arrives. The page navigation below runs
                    // immediately, and the callbacks run later.
                    getNetworkLoader().get(req, Protocols.FeedbackFirstAck.class,
                            new INetworkLoader.LoaderCallback<Protocols.FeedbackFirstAck>() {

                                @Override
                                public void onLoadCompleted(Protocols.FeedbackFirstAck t) {
                                    FeedbackManager feedbackManager = FeedbackManager
                                            .getInstance();
                                    String time = AppUtils.formateDate(t.time,
                                            1);
                                    feedbackManager.addQuestion(t.topicId,
                                            t.topicId, feedbackContent, time);
                                    // timeScape and timer were captured when send was pressed, so
                                    // this compares against that moment.
                                    if(timeScape>=60*1000 && timer.feedbackTimesPerMin>0){
                                        timer.feedbackTimesPerMin=0;
                                    } else {
                                        timer.feedbackTimesPerMin++;
                                    }
                                    timer.feedbackTimer=System.currentTimeMillis();
                                    getLocalLoader().save(Models.TIMERS,timer);
                                    // Clearing the draft on success stops the next visit from
                                    // refilling the sent text.
                                    temp.uncommitFeedbackContent="";
                                    getLocalLoader().save(Models.TEMP, temp);
                                    LoadingView.dismiss(getFragmentManager());
                                    ToastView.show(R.string.msg_feedback_success);

                                    Statistics.onEvent(getContext(),
                                            "FeedbackSuccess");
                                    // Makes the list page refresh its adapter.
                                    EventDispatcher.dispatch("UPDATE_FEEDBACK_LIST");
                                    finish();
                                }

                                @Override
                                public void onError(Protocols.FeedbackFirstAck errorAck) {
                                    LoadingView.dismiss(getFragmentManager());
                                    // Keeps the trimmed text as a draft so that onCreate can
                                    // restore it.
                                    temp.uncommitFeedbackContent=content;
                                    getLocalLoader().save(Models.TEMP, temp);
                                }
                            });
                    // When opened from the list page (false), the form just closes; otherwise it
                    // moves on to secondary page 21.
                    if (isFromPageMore) {
                        enterSecondaryPage(21);
                    } else {
                        finish();
                    }
                }
	        }
        }
	}

	private boolean checkContact() {
		boolean flag = true;
		String contact = mContact.getText().toString();
		if (contact != null) {

			// Walks the text from the end, and any non-digit makes it invalid. An empty string
			// passes this loop and then fails the length rules below.
			for (int i = contact.length(); --i >= 0;) {
				if (!(contact.charAt(i) >= '0' && contact.charAt(i) <= '9'))
					flag = false;
			}
		} else
			flag = false;

		// The first option needs exactly 11 characters, so a 10-digit entry fails; the second
		// needs at least 5.
		if (mCheck1.isSelected())
			if (contact.length() != 11)
				flag = false;
		if (mCheck2.isSelected())
			if (contact.length() < 5)
				flag = false;
		if (!flag) {
			ToastView.show(R.string.msg_feedback_contactformat_wrong);
		}
		return flag;
	}

	private void initTypeSpinner() {
		mtypeSpinner = (Spinner) findViewById(R.id.sorts);
		// Uses the custom adapter so the drop-down marks the spinner's current choice.
		MyArrayAdapter titleArrayAdapter = new MyArrayAdapter(getContext(),
				R.layout.spinner_checked_text, TYPES);
		titleArrayAdapter.setTarget(mtypeSpinner);
		mtypeSpinner.setAdapter(titleArrayAdapter);
		titleArrayAdapter
				.setDropDownViewResource(R.layout.spinner_checked_downlist);
	}

	private void initGameSpinner() {
		mGameSpinner = (Spinner) findViewById(R.id.game_sorts);
		ArrayList<GameInfo> games = GameManager.getInstance()
				.getRecentPlayedGames();
		ArrayList<String> gameTitles = new ArrayList<String>();
		for (GameInfo gameInfo : games) {
			gameTitles.add(gameInfo.getName());
		}
		// This fixed entry always comes last, after the recently played game names.
		gameTitles.add("其它");

		MyArrayAdapter arrayAdapter = new MyArrayAdapter(getContext(),
				R.layout.spinner_checked_text, gameTitles);
		arrayAdapter.setTarget(mGameSpinner);
		mGameSpinner.setAdapter(arrayAdapter);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_checked_downlist);
	}

	public class MyArrayAdapter extends ArrayAdapter<String> {

		/**
		 * The spinner whose selected position decides which drop-down row gets the selected check
		 * mark. While it is null, every row shows the unselected mark.
		 */
		Spinner target;

		public MyArrayAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		public void setTarget(Spinner tar) {
			target = tar;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			CheckedTextView view = (CheckedTextView) super.getDropDownView(
					position, convertView, parent);
			// Colour, check mark and background are set on every call because convertView may be a
			// recycled row.
			view.setTextColor(Color.WHITE);
			if (target != null
					&& target.getSelectedItemPosition() == position) {
				view.setCheckMarkDrawable(R.drawable.spinner_selected);
			} else {
				view.setCheckMarkDrawable(R.drawable.spinner_unselected);
			}
			view.setBackgroundResource(R.drawable.spinner_bg_color);
			return view;
		}

		public MyArrayAdapter(Context context, int resource,
				ArrayList<String> objects) {
			super(context, resource, objects);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Only results that carry a content URI are handled, and the picture goes into the
			// first hidden slot.
			Uri uri = data.getData();
			if (uri != null) {
				for (int i = 0; i < mImgContainers.length; i++) {
					ImageView imgView = (ImageView) mImgContainers[i];
					if (imgView.getVisibility() == View.GONE) {
						InputStream is = null;
						try {
							// Each slot writes to its own file, named temp1.jpg to temp3.jpg, so a
							// new pick for that slot overwrites the old file.
							File file = new File(
							        LocalStorage.getAvaliableDir("feedbackUploadImgs", 0, false), "temp"
                                            + (i + 1) + ".jpg");
							is = getContext().getContentResolver()
									.openInputStream(uri);

							 BitmapFactory.Options opts = new
                                     BitmapFactory.Options();
                             // inSampleSize 2 decodes at half width and half height, which is a
                             // quarter of the pixels.
                             opts.inSampleSize = 2;
                             opts.inPurgeable = true;
                             opts.inInputShareable = true;
                             
                             Bitmap bm =
                             BitmapFactory.decodeStream(is,
                             null, opts);
                             LocalStorage.writeBitmap(file, bm, 100);

							// The size in whole kilobytes must not exceed 1024 - 324 = 700. A
							// 716,800-byte file is 700 KB and is kept; a 717,824-byte file is 701
							// KB and is refused, leaving the slot hidden.
							if (file.length() / 1024 > 1024 - 324) {
								ToastView.show(R.string.msg_feedback_uploadimg_sobig);
								return;
							} else {
								imgView.setVisibility(View.VISIBLE);
								imgView.setImageBitmap(bm);
								// Inserting at the slot number keeps the paths in slot order when
								// all earlier slots are shown.
								imgFilePaths.add(i, file.getAbsolutePath());
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
								}
							}
						}
						// Only one slot is filled per pick.
						break;
					}
				}

				// The button stays visible while any slot is hidden. Only when all three are
				// shown, so the loop reaches i == 2, is it made invisible, which keeps its layout
				// space.
				for (int i = 0; i < mImgContainers.length; i++) {
					if (mImgContainers[i].getVisibility() == View.GONE) {
						mBtnUpload.setVisibility(View.VISIBLE);
						break;
					}
					if (i == 2) {
						mBtnUpload.setVisibility(View.INVISIBLE);
					}
				}

			}
		}
	}

	private void uploadimgs(String imgPath, final int index) {
		if (imgPath != null) {
			// Each upload shows the loading view, which is dismissed by the last success or by any
			// failure.
			LoadingView.show(getFragmentManager());
			final File file = new File(imgPath);
			RequestQueue.getInstance().add(
					new ImageUploadExecutor(file,
							new ImageUploadExecutor.ImageUploadCallback() {

								@Override
								public void onUploadCompleted(
										boolean success, String url) {
									if (success) {
										// URLs are appended in the order the uploads complete.
										imgUploadUrls.add(url);
										String fileName = LocalStorage
												.getAvaliableDir("feedbackUploadImgs", 0, false)
												.getAbsolutePath()
												+ "/"+AppUtils.getFileName(url);
										// The local file takes its name from the server URL, and
										// the list entry is updated so that the slot's click opens
										// the renamed file.
										file.renameTo(new File(fileName));
										imgFilePaths.set(index - 1, fileName);
										// The request goes out only when every picture has a URL.
										// A failure leaves the count short, so nothing is sent
										// until send is pressed again.
										if (imgUploadUrls.size() == imgFilePaths
												.size()) {
											LoadingView
													.dismiss(getFragmentManager());
											assembleFeedbackReq();
										}
									} else {
										LoadingView.dismiss(getFragmentManager());
										ToastView.show(R.string.msg_upload_image_failed);
									}
								}
							}));

		}
	}
}
