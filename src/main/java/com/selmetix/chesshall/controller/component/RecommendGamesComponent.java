/*
 * Decides, on a screen's request or when the player tries to leave, whether to show a dialog
 * recommending up to three games to download or a plain exit dialog. init resets state and calls
 * checkEnvironments, which runs checkStorage only when the network type is 1. checkStorage fills
 * mRecDownloadInfo from the saved REC_DOWNLOAD_GAMES model and checks disk space for those games.
 * Outside exit, the recommend dialog is offered at most once per stored user date, tracked through
 * lastDateToast. Games chosen in it join the recInstall queue that RecInstall later offers, and
 * selectedGameIds links the row toggles to the download button.
 */
package com.selmetix.chesshall.controller.component;

import android.app.FragmentManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.StrokeTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * 推荐下载游戏
 */
public class RecommendGamesComponent extends ControllerComponent {
	private final String TAG = RecommendGamesComponent.class.getSimpleName();
	/**
	 * Set by init. Every dialog here reads controller, fragmentManager, mContext and the two
	 * listeners, so init must run first.
	 */
	private BaseController controller = null;
	private FragmentManager fragmentManager = null;
	private onExitListener mExitListener = null;
	private Context mContext;
	/**
	 * Candidates for the current request; replaced on each init and filled only by checkStorage.
	 */
	private RecDownloadInfo mRecDownloadInfo;
	/**
	 * Holds one entry per row slot: an index into mRecDownloadInfo.gameIds for a picked game, or
	 * -1 for an empty or unpicked slot. setContentForView overwrites the initial values whenever
	 * there are one to three candidates.
	 */
	private int[] selectedGameIds = { 1, 1, 1 };
	private MainActivityController.DialogViewListener mDialogViewListener = null;

	public static interface onExitListener {
		public void onExitGame();
	}

	/**
	 * Parallel lists: diamonds.get(i) is the reward shown for gameIds.get(i).
	 */
	public class RecDownloadInfo {
		public ArrayList<Integer> gameIds = new ArrayList<Integer>();
		public ArrayList<Integer> diamonds = new ArrayList<Integer>();
	}
	
	public void init(onExitListener listener,MainActivityController.DialogViewListener dialogViewListener) {
		controller = getController();
		mDialogViewListener = dialogViewListener;

		// A controller of neither type leaves fragmentManager as it was from an earlier init, or
		// null.
		if (controller instanceof ActivityController) {
			fragmentManager = ((ActivityController) controller)
					.getFragmentManager();
		} else if (controller instanceof FragmentController) {
			fragmentManager = ((FragmentController) controller)
					.getFragmentManager();
		}
		mContext = controller.getContext();
		// A null listener clears any exit listener from an earlier init. A non-null mExitListener
		// is what marks the request as coming from exit.
		if (listener != null) {
			mExitListener = listener;
		} else {
			mExitListener = null;
		}

		// Needs fresh lists on each call, because checkStorage appends to them.
		mRecDownloadInfo = new RecDownloadInfo();
		checkEnvironments();
	}
	
	public void init(onExitListener listener) {
		init(listener, null);
	}

	/**
	 * Walks the saved gameIds in order and keeps up to three that are not already in recInstall,
	 * are known to GameManager, and are in state 0 or 2. For each kept game it copies the diamond
	 * value at the same index. The kept games' file sizes are summed, and LocalStorage is asked
	 * for an apks directory that can hold the total; a non-null directory with a non-empty path
	 * means there is room. The candidates stay in mRecDownloadInfo even when the result is false.
	 * Example: saved [3,5,7,9] with 5 in recInstall and the others in state 0 keeps [3,7,9].
	 */
	private boolean checkStorage() {
		final ModelLoaderLocal localLoader = controller.getLocalLoader();
		final Models.RecDownloadGamesInfo recInfo = localLoader.get(
				Models.REC_DOWNLOAD_GAMES,
				Models.RecDownloadGamesInfo.class);

		long localSize = 0;
		final int size = recInfo.gameIds.size();
		// 最多推荐3个游戏
		for (int i=0; i<size && mRecDownloadInfo.gameIds.size() != 3; i++) {
			int gameId = recInfo.gameIds.get(i);
			GameInfo info = GameManager.getInstance().findGameById(gameId);

			if (!recInfo.recInstall.contains(gameId)
					&& info != null
					&& (info.getState() == 0 || info
							.getState() == 2)) {
				localSize += info.getFileSize();
				mRecDownloadInfo.gameIds.add(gameId);
				mRecDownloadInfo.diamonds.add(recInfo.diamonds.get(i));
			}
		}

		File file = LocalStorage.getAvaliableDir("apks",
				localSize, true);
		if (file != null && file.getAbsolutePath().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检测环境,判断是否要弹窗口
	 */
	private void checkEnvironments() {
		// The && short-circuits, so on any other network type checkStorage is skipped and no
		// candidates are gathered. Outside exit, nothing is shown when the check fails or when the
		// dialog was already offered for the current date.
		if (!(AppUtils.getNetWorkConnectType() == 1 && checkStorage())) {
			// 如果不是wifi环境 或 存储空间不够,则弹出普通退出提示框
			if (mExitListener != null) {
				showNormalExitDialog();
			}
		} else if (!checkIsTodayToast() && mExitListener == null) {
			// 非退出时发起的请求,并且今天还未提示过
			if (mRecDownloadInfo.gameIds.size() > 0) {
				showRecommendGamesDialog();
			}
		} else if (mExitListener != null) {
			// 退出时发起的请求
			if (mRecDownloadInfo.gameIds.size() > 0) {
				showRecommendGamesDialog();
			} else {
				// 如果没有需要推荐游戏,则弹出普通退出提示框
				showNormalExitDialog();
			}

		}
	}

	/**
	 * 推荐每天只提示一次
	 */
	private boolean checkIsTodayToast() {
		// Returns false, meaning not yet offered, only when the stored user date is non-empty and
		// sorts after lastDateToast as a string. A missing or empty user date returns true, which
		// suppresses the dialog outside exit.
		boolean result = false;
		Models.RecDownloadGamesInfo recDownloadGamesInfo = controller
				.getLocalLoader().get(Models.REC_DOWNLOAD_GAMES,
						Models.RecDownloadGamesInfo.class);
		Models.UserInfo userInfo = controller.getLocalLoader().get(
				Models.USER_INFO, Models.UserInfo.class);
		if (userInfo.date != null
				&& userInfo.date.length() > 0
				&& recDownloadGamesInfo != null) {
			// 如果今天没有提示过则返回false,否则返回true
			if (userInfo.date.compareTo(recDownloadGamesInfo.lastDateToast) > 0) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	private void showRecommendGamesDialog() {
		final DialogView dialogView = DialogView
				.make(11);
		dialogView
				.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
					@Override
					public void onViewCreated(View view) {
						final ModelLoaderLocal localLoader = controller
								.getLocalLoader();
						final Models.UserInfo userInfo = localLoader.get(
								Models.USER_INFO, Models.UserInfo.class);
						final Models.RecDownloadGamesInfo recInfo = localLoader.get(
								Models.REC_DOWNLOAD_GAMES,
								Models.RecDownloadGamesInfo.class);
						// Records the current user date as soon as the dialog is built, so
						// checkIsTodayToast returns true for the rest of that date whatever button
						// is pressed.
						recInfo.lastDateToast = userInfo.date;
						localLoader.save(Models.REC_DOWNLOAD_GAMES,
								recInfo);
						setContentForView(view);

						// 确认下载按钮
						final View download = view.findViewById(R.id.btn_sure);
						AppUtils.setClickZoomEffect(download);
						download.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								final GameManager gm = GameManager
										.getInstance();
								// Each slot value other than -1 is an index into
								// mRecDownloadInfo.gameIds. A picked slot navigates to that game,
								// records it once in gameIdsSaved and recInstall, and marks it
								// recently played. checkStorage skips recInstall entries next
								// time, and RecInstall offers them for installation. The model is
								// saved for each picked slot.
								for (int i = 0; i < selectedGameIds.length; i++) {
									if (selectedGameIds[i] != -1) {
										int gameId = mRecDownloadInfo.gameIds
												.get(selectedGameIds[i]);
										// 已经点击下载,并且未下载 存入本地数据库
										getComponent(NavigateToGameComponent.class).navigate(gameId, 6, false);
										if (!recInfo.gameIdsSaved
												.contains(gameId)) {
											recInfo.gameIdsSaved.add(gameId);
											recInfo.recInstall.add(gameId);
										}
										localLoader.save(
												Models.REC_DOWNLOAD_GAMES,
												recInfo);
										gm.addRecentPlayedGame(gameId);
									}
								}
								if (mDialogViewListener != null) {
									mDialogViewListener.onDialogViewDismiss();
								}
							}
						});

						// 取消按钮
						final StrokeTextView calcel = (StrokeTextView) view
								.findViewById(R.id.btn_cancel);
						// In an exit request the cancel button becomes the exit action and calls
						// onExitGame; it does not notify mDialogViewListener.
						if (mExitListener != null) {
							calcel.setText("退 出");
						}
						AppUtils.setClickZoomEffect(calcel);
						calcel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								if (mExitListener != null) {
									mExitListener.onExitGame();
								}
							}
						});

						// 关闭按钮
						View exit = view.findViewById(R.id.img_exit);
						AppUtils.setClickZoomEffect(exit);
						exit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								if (mDialogViewListener != null) {
									mDialogViewListener.onDialogViewDismiss();
								}
							}
						});
						if (mDialogViewListener != null) {
							mDialogViewListener.onDialogViewShow();
						}
					}
				});

		dialogView
				.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						dialogView.dismiss();
						if (mDialogViewListener != null) {
							mDialogViewListener.onDialogViewDismiss();
						}
					}
				});
		dialogView.show(fragmentManager);
	}

	/**
	 * One candidate goes in the middle row, with the outer rows and their view1 and view3
	 * companions hidden. Two go in the outer rows with the middle row hidden, and three fill every
	 * row. Each shown row's index i is recorded in selectedGameIds[i] as selected. With two games,
	 * the third row still writes slot 1, because setContent keys the slot by candidate index.
	 */
	private void setContentForView(View rootView) {
		final View recdownload1 = rootView.findViewById(R.id.recdownload_layout1);
		final View recdownload2 = rootView.findViewById(R.id.recdownload_layout2);
		final View recdownload3 = rootView.findViewById(R.id.recdownload_layout3);
		final View view1 = rootView.findViewById(R.id.view1);
		final View view2 = rootView.findViewById(R.id.view2);
		final View view3 = rootView.findViewById(R.id.view3);
		switch (mRecDownloadInfo.gameIds.size()) {
		case 1:
			recdownload1.setVisibility(View.GONE);
			recdownload3.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
			setContent(recdownload2, 0);
			selectedGameIds[0] = 0;
			selectedGameIds[1] = -1;
			selectedGameIds[2] = -1;
			break;
		case 2:
			setContent(recdownload1, 0);
			setContent(recdownload3, 1);
			recdownload2.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			selectedGameIds[0] = 0;
			selectedGameIds[1] = 1;
			selectedGameIds[2] = -1;
			break;
		case 3:
			setContent(recdownload1, 0);
			setContent(recdownload2, 1);
			setContent(recdownload3, 2);
			selectedGameIds[0] = 0;
			selectedGameIds[1] = 1;
			selectedGameIds[2] = 2;
			break;
		}
	}

	/**
	 * Fills one row from the candidate at index and makes a tap switch between the picked and
	 * notPicked images, writing index or -1 into selectedGameIds[index]. An unknown game is only
	 * logged, and its row gets no click handler.
	 */
	private void setContent(View rootView, final int index) {
		final ImageView icon = (ImageView) rootView.findViewById(R.id.recdownload_icon);
		final TextView gameName = (TextView) rootView.findViewById(R.id.name);
		final TextView diamondNum = (TextView) rootView.findViewById(R.id.diamondNum);
		final View picked = rootView.findViewById(R.id.img_picked);
		final View notPicked = rootView.findViewById(R.id.img_notpicked);
		GameInfo gameInfo = GameManager.getInstance().findGameById(
				mRecDownloadInfo.gameIds.get(index));
		if (gameInfo != null) {
			getComponent(GameIconComponent.class).setGameIconWithGame(icon,gameInfo);
			gameName.setText(gameInfo.getName());
			diamondNum.setText("x "
					+ String.valueOf(mRecDownloadInfo.diamonds.get(index)));
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (picked.getVisibility() == View.GONE) {
						picked.setVisibility(View.VISIBLE);
						notPicked.setVisibility(View.GONE);
						selectedGameIds[index] = index;
					} else {
						notPicked.setVisibility(View.VISIBLE);
						picked.setVisibility(View.GONE);
						selectedGameIds[index] = -1;
					}
				}
			});
		} else {
			Log.e(TAG, "#setContent::gameInfo==null");
		}
	}

	/**
	 * @explain 退出对话框
	 */
	private void showNormalExitDialog() {
		final DialogView dialogView = DialogView
				.make(6);
		dialogView
				.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
					@Override
					public void onViewCreated(View view) {
						final Models.UserInfo userInfo = controller
								.getLocalLoader().get(Models.USER_INFO,
										Models.UserInfo.class);

						TextView message = (TextView) view
								.findViewById(R.id.txt_msg);

						// The highlighted text is "更多钻石" when awardTomorrow is 0; otherwise it is
						// the amount followed by "钻石", so 50 gives "50钻石".
						String diamonds = "";
						if (userInfo.awardTomorrow == 0) {
							diamonds = "更多钻石";
						} else {
							diamonds = "" + userInfo.awardTomorrow + "钻石";
						}

						final String text = mContext.getString(
								R.string.msg_exitGame, diamonds);
						SpannableStringBuilder sb = new SpannableStringBuilder(
								text);

						ForegroundColorSpan fcs = new ForegroundColorSpan(
								0xFF00F6FF);
						// The color span starts at character 10 of the formatted message and
						// covers the length of diamonds, so for "50钻石" it spans characters 10 to
						// 14.
						sb.setSpan(fcs, 10, 10 + diamonds.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						message.setText(sb);

						// 退出按钮
						View btnExit = view.findViewById(R.id.img_exit_exit);
						AppUtils.setClickZoomEffect(btnExit);
						// Closing here only notifies mDialogViewListener; leaving goes through
						// btn_exit, which calls onExitGame instead.
						btnExit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								if (mDialogViewListener != null) {
									mDialogViewListener.onDialogViewDismiss();
								}
							}
						});

						// 退出游戏按钮
						View btnExitGame = view.findViewById(R.id.btn_exit);
						AppUtils.setClickZoomEffect(btnExitGame);
						btnExitGame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								if (mExitListener != null) {
									mExitListener.onExitGame();
								}
							}
						});

						// 领取充值大礼包按钮
						View btnReceive = view
								.findViewById(R.id.btn_receive_big_gift);
						AppUtils.setClickZoomEffect(btnReceive);
						// Both gift views dismiss the dialog, log the same statistics event and
						// open BigGift.
						btnReceive.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();

								// 来自主界面
								Statistics.onEvent(mContext,
										"Main_Charge_Bag");
								controller.getComponent(BigGift.class).init();
							}
						});

						// 充值大礼
						View bigGift = view.findViewById(R.id.exit_biggift);
						bigGift.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogView.dismiss();
								// 来自主界面
								Statistics.onEvent(mContext,
										"Main_Charge_Bag");
								controller.getComponent(BigGift.class).init();
							}
						});
					}
				});

		dialogView
				.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
					@Override
					public void onCancel() {
						dialogView.dismiss();
						if (mDialogViewListener != null) {
							mDialogViewListener.onDialogViewDismiss();
						}
					}
				});
		dialogView.show(fragmentManager);
	}
}
