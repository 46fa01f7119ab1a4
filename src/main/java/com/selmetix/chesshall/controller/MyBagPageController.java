/*
 * Runs a 4x4 bag grid page. On the first resume it binds sixteen slot views, draws the bag cached
 * in local storage, then asks the server for the item config table and for the user's bag, and
 * redraws once both replies are in. The local MY_BAG model is the shared state: each handler
 * reloads it through getLocalLoader, changes it and saves it back. Tapping a slot opens a detail
 * dialog, whose button acts on the item by its configured action, or, in delete mode, a delete
 * confirmation. Server replies for delete, compose and recharge-card exchange update the model and
 * redraw the grid through refreshAllMybagInfo.
 */
package com.selmetix.chesshall.controller;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.NavigateToGameComponent;
import com.selmetix.chesshall.controller.component.RefreshUserInfoComponent;
import com.selmetix.chesshall.controller.component.RefreshUserInfoComponent.RefreshListener;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.model.Models.BagConfigInfo;
import com.selmetix.chesshall.model.Models.MyBagInfo;
import com.selmetix.chesshall.model.Models.MyBagItemInfo;
import com.selmetix.chesshall.model.Models.UserInfo;
import com.selmetix.chesshall.network.ImageDownloadExecutor;
import com.selmetix.chesshall.network.ImageDownloadExecutor.ImageDownloadCallback;
import com.selmetix.chesshall.network.RequestQueue;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.protocol.Protocols.BagConfigAck;
import com.selmetix.chesshall.protocol.Protocols.GetMyBagPackagesAck;
import com.selmetix.chesshall.protocol.Protocols.ResponseProtocol;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.LoadingView;
import com.selmetix.chesshall.view.custom.StrokeTextView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;

public class MyBagPageController extends FragmentController {

	private final String TAG = MyBagPageController.class.getSimpleName();
	/**
	 * Guards init so the views are bound and the requests are sent once, not on every resume.
	 */
	private boolean hasInited = false;
	/**
	 * True while the grid is in delete mode; slot taps then open the delete dialog instead of the
	 * detail dialog, and onBackPressed leaves the mode.
	 */
	private boolean isOnDeleting = false;
	/**
	 * Set when the config request completes and checked by the bag request's callback; whichever
	 * of the two finishes second triggers the redraw.
	 */
	private boolean isGetBagConfiOvre = false;
	/**
	 * Counterpart of isGetBagConfiOvre for the user-bag request. compose clears it before fetching
	 * the bag again.
	 */
	private boolean isGetUserBagInfoOver = false;

	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume does setup; later resumes keep the grid as it is.
		if (hasInited == false) {
			init();
		}
	}

	/**
	 * Sixteen slot views in row-major order; slot index k matches entry k of myBagListInfos.
	 */
	private View[] mAllContainer;

	private void init() {

		// Each row container is found by "bag_line<row>", and its cells by "line<row>_item<col>"
		// inside that row. For example i=1, j=2 looks up line2_item3 in bag_line2 and stores it at
		// index 6.
		mAllContainer = new View[16];
		View view;
		for (int i = 0; i < 4; i++) {
			view = findViewById(getIdentifier("bag_line" + (i + 1), "id"));
			for (int j = 0; j < 4; j++) {
				mAllContainer[i * 4 + j] = view
						.findViewById(getIdentifier(String.format(
								"line%d_item%d", (i + 1), (j + 1)), "id"));
			}
		}
		// Binds the delete button before the grid is drawn and before the network requests are
		// started. The grid is first drawn from the cached model, so it shows content before
		// either reply arrives.
		deleteBtn();
		showAllMybagInfos();
		hasInited = true;
		getBagConfigInfos();
		getUserBagInfos();
	}

	private StrokeTextView mDeleteBtn;

	/**
	 * Wires the delete-mode toggle. Each slot's cover view is flipped from its own current
	 * visibility, and the flag and button label follow the last cover flipped. With an empty bag
	 * it only clears the mode and resets the label.
	 */
	private void deleteBtn() {
		mDeleteBtn = (StrokeTextView) findViewById(R.id.btn_clear);
		if (mDeleteBtn != null) {
			AppUtils.setClickZoomEffect(mDeleteBtn);
			mDeleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Models.MyBagInfo model = getLocalLoader().get(
							Models.MY_BAG, Models.MyBagInfo.class);
					// The bag size is read from storage on every click, so after the last item is
					// removed a programmatic click lands in the empty branch and exits delete
					// mode.
					int size = model.myBagListInfos.size();
					if (size > 0) {
						for (int i = 0; i < mAllContainer.length; i++) {
							if (mAllContainer[i] != null) {
								View cover = mAllContainer[i]
										.findViewById(R.id.cover);
								if (cover != null) {
									if (cover.getVisibility() == View.VISIBLE) {
										cover.setVisibility(View.INVISIBLE);
										isOnDeleting = false;
										mDeleteBtn.setText("整  理");
									} else {
										cover.setVisibility(View.VISIBLE);
										isOnDeleting = true;
										mDeleteBtn.setText("完  成");
									}
								}
							}
						}
					} else {
						isOnDeleting = false;
						mDeleteBtn.setText("整  理");
					}

				}
			});
		}
	}

	/**
	 * Fills the first size slots from the stored bag and hides the rest. It assumes at most
	 * sixteen entries, one per slot view.
	 */
	private void showAllMybagInfos() {
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
				Models.UserInfo.class);
		Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		// A cached bag that belongs to a different user id is reset before drawing, so one
		// account's items are not shown to another.
		if (userInfo.id != model.userId) {
			model.resetUserData();
		}

		int size = model.myBagListInfos.size();
		ImageView imgPackage;
		Models.MyBagItemInfo item;
		TextView pName;
		Models.BagConfigInfo bagConfigItem;
		StrokeTextView num;
		for (int i = 0; i < size; i++) {
			item = model.myBagListInfos.get(i);
			// The config entry may be null if the config table has not arrived yet; the name then
			// stays unset, and setBagIcon draws nothing.
			bagConfigItem = model.getBagItemInfosById(item.id);

			imgPackage = (ImageView) mAllContainer[i].findViewById(R.id.bag);
			num = (StrokeTextView) mAllContainer[i].findViewById(R.id.num);
			pName = (TextView) mAllContainer[i].findViewById(R.id.pName);
			setBagIcon(imgPackage, i);
			if (num != null) {
				num.setText(" x" + item.count + " ");
			}

			if (pName != null && bagConfigItem != null) {
				pName.setText(bagConfigItem.title);
			}

			// Copied into a final local so each click listener keeps its own slot index.
			final int index = i;
			mAllContainer[i].setVisibility(View.VISIBLE);
			mAllContainer[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isOnDeleting) {
						showDialogViewByIndex(index, ACTION_TYPE_DELETE);
					} else {
						showDialogViewByIndex(index, ACTION_TYPE_TOUCH);
					}
				}
			});
		}
		// Hides the unused slots, so a shorter list after a delete or a fetch leaves no stale
		// items on screen.
		for (int j = size; j < mAllContainer.length; j++) {
			mAllContainer[j].setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Selects what showDialogViewByIndex opens: the detail dialog for TOUCH, the delete
	 * confirmation for DELETE.
	 */
	private final int ACTION_TYPE_TOUCH = 1;
	private final int ACTION_TYPE_DELETE = 2;

	/**
	 * Chooses the icon from the config entry of the item at mybagItemIndex. No config draws
	 * nothing, ids 14 to 16 are skipped, id 12 uses the coin drawable, and any other id loads from
	 * iconLocalPath, downloading into the "mybag" directory first when that file does not exist.
	 */
	private void setBagIcon(ImageView imgPackage, int mybagItemIndex) {

		if (imgPackage != null) {
			Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
					Models.MyBagInfo.class);
			Models.MyBagItemInfo myBagItemInfo = model.myBagListInfos
					.get(mybagItemIndex);
			Models.BagConfigInfo bagConfigItem = model
					.getBagItemInfosById(myBagItemInfo.id);

			if (bagConfigItem == null) {
				// no config entry yet, so there is nothing to draw
			} else if (bagConfigItem.id == 14 || bagConfigItem.id == 15
					|| bagConfigItem.id == 16) {
				// no icon is set for these items
			} else if (bagConfigItem.id == 12) {
				imgPackage.setImageResource(R.drawable.coin);
			} else {
				File file = new File(bagConfigItem.iconLocalPath);
				if (file.exists() == false) {
					// The download is queued asynchronously; until onDownloaded runs, the view
					// keeps whatever image it already had.
					RequestQueue.getInstance().add(
							new ImageDownloadExecutor(bagConfigItem.iconURL,
									LocalStorage.getAvaliableDir("mybag", 0,
											false),
									new ImageDownloadCallback() {

										@Override
										public void onGetContentLength(
												long length) {

										}

										@Override
										public void onFailed(int errorCode) {
										}

										@Override
										public void onDownloaded(File destFile) {
											// Records the downloaded path in the config entry and
											// saves the whole model, so later draws find the file
											// and skip the download.
											bagConfigItem.iconLocalPath = destFile
													.getAbsolutePath();
											imgPackage
													.setImageDrawable(Drawable
															.createFromPath(bagConfigItem.iconLocalPath));
											getLocalLoader().save(Models.MY_BAG, model);
										}
									}));

				} else {
					imgPackage.setImageDrawable(Drawable
							.createFromPath(bagConfigItem.iconLocalPath));
				}
			}
		}

	}

	/**
	 * Opens the dialog for the slot at touchPosition, or refetches data when the slot's config
	 * entry is missing. If the config table already arrived, the bag is fetched again; otherwise
	 * the config table is fetched again. Nothing opens on that tap.
	 */
	private void showDialogViewByIndex(int touchPosition, int actionType) {
		Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		Models.MyBagItemInfo info = model.myBagListInfos.get(touchPosition);

		int pId = info.id;
		Models.BagConfigInfo bagItemInfo = null;
		bagItemInfo = model.getBagItemInfosById(pId);
		if (bagItemInfo == null) {
			if (isGetBagConfiOvre) {
				getUserBagInfos();
			} else {
				getBagConfigInfos();
			}
		} else {
			switch (actionType) {
			case ACTION_TYPE_TOUCH:
				showbagItemInfo(touchPosition, bagItemInfo, info);
				break;
			case ACTION_TYPE_DELETE:
				showDeleteDialog(touchPosition);
				break;
			}
		}
	}

	// 礼包点击详细信息
	private void showbagItemInfo(final int touchPosition,
			final BagConfigInfo info, final MyBagItemInfo mybagInfo) {
		// Builds the detail dialog. The view bindings run in the created callback because the
		// dialog's views exist only once it has been laid out.
		final DialogView dialog = DialogView.make(19);

		dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

			@Override
			public void onViewCreated(final View view) {
				ImageView icon = (ImageView) view
						.findViewById(R.id.img_package);
				setBagIcon(icon, touchPosition);

				View exit = view.findViewById(R.id.packageInfo_exit);
				if (exit != null) {
					AppUtils.setClickZoomEffect(exit);
					exit.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				// The action button's label and click behaviour come from info.action; see
				// btnActionType.
				btnActionType(view, info, touchPosition, dialog);

				StrokeTextView title = (StrokeTextView) view.findViewById(R.id.title);
				if (title != null) {
					title.setText(info.title);
				}

				StrokeTextView num = (StrokeTextView) view.findViewById(R.id.packageInfo_num);
				if (num != null) {
					num.setText(" x" + mybagInfo.count + " ");
				}

				TextView content = (TextView) view.findViewById(R.id.pContent);
				if (content != null) {
					// Appends the description to the layout's preset prefix text instead of
					// replacing it.
					content.setText(content.getText() + info.describe);
				}

				TextView validity = (TextView) view.findViewById(R.id.pValidity);
				if (validity != null) {
					// An expireLong of 0 hides the validity line altogether.
					if (info.expireLong == 0) {
						validity.setVisibility(View.GONE);
					} else {
						// Treats expireLong as a number of days. For example, 7 gives
						// 7*24*60*60*1000 = 604,800,000 ms, so the range shown is getTime to
						// getTime plus seven days.
						long milliontime = info.expireLong * 24 * 60 * 60
								* 1000;
						validity.setText(validity.getText()
								+ AppUtils.formateDate2(mybagInfo.getTime, 2)
								+ "-"
								+ AppUtils.formateDate2(mybagInfo.getTime
										+ milliontime, 2));
					}
				}
			}
		});
		dialog.show(getFragmentManager());
	}

	/**
	 * Sets the button label for actions 1, 2 and 3, or a default label, and dispatches the click
	 * by the same value. Every branch dismisses the dialog first.
	 */
	private void btnActionType(View view, final BagConfigInfo info,
			final int touchPosition, final DialogView dialog) {
		StrokeTextView btn = (StrokeTextView) view
				.findViewById(R.id.packageInfo_use);
		if (btn != null) {
			switch (info.action) {
			case 1:
				btn.setText("领  取");
				break;
			case 2:
				btn.setText("合  成");
				break;
			case 3:
				btn.setText("立即使用");
				break;
			default:
				btn.setText("确  定");
				break;
			}
			AppUtils.setClickZoomEffect(btn);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (info.action) {

					case 1:
						dialog.dismiss();
						// For action 1, only ids 12 and 14 to 16 send a request, a delete with
						// isUse set; for other ids the click only closes the dialog.
						if ((info.id >= 14 && info.id <= 16) || info.id == 12) {
							deleteItemReq(touchPosition, true);
						}
						break;
					case 2:
						dialog.dismiss();
						compose(touchPosition);
						break;
					case 3:
						dialog.dismiss();
						// Action 3 with id 13 goes to the recharge-card flow; any other id shows
						// its exchange code.
						if (info.id == 13) {
							showRechargeCardDiaView(touchPosition);
						} else {
							showUseCDK(touchPosition);
						}
						break;
					default:
						dialog.dismiss();
						break;
					}
				}
			});
		}
	}

	// 显示充值卡界面
	private void showRechargeCardDiaView(final int touchPosition) {

		// Branches on the stored phone. With exactly 11 characters it shows the read-only dialog
		// with the date and phone; otherwise it shows the input dialog, whose exchange button
		// sends the typed number.
		Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);

		final Models.MyBagItemInfo myBagItemInfo = model.myBagListInfos
				.get(touchPosition);
		final Models.BagConfigInfo configInfo = model
				.getBagItemInfosById(myBagItemInfo.id);
		if (myBagItemInfo.phone.length() == 11) {
			final DialogView dialog = DialogView
					.make(24);
			dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

				@Override
				public void onViewCreated(final View view) {

					TextView msg = (TextView) view.findViewById(R.id.txt_msg);
					if (msg != null) {
						String dateStr = AppUtils.formateDate2(
								myBagItemInfo.getTime, 0);
						// Replaces the "*" placeholder in the layout text with the formatted
						// getTime date, then appends the phone.
						String date = msg.getText().toString()
								.replace("*", dateStr)
								+ myBagItemInfo.phone;
						SpannableStringBuilder builder = new SpannableStringBuilder(
								date);
						ForegroundColorSpan blueSpan = new ForegroundColorSpan(
								0xFF00E6ED);
						// Colours the last 11 characters, the appended phone. The branch runs only
						// when the phone length is 11, so the span starts exactly where the phone
						// begins.
						builder.setSpan(blueSpan, date.length() - 11,
								date.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						msg.setText(builder);
					}

					TextView hint = (TextView) view.findViewById(R.id.txt_hint);
					if (hint != null) {
						String holeString = hint.getText().toString();
						SpannableStringBuilder builder = new SpannableStringBuilder(
								holeString);
						ForegroundColorSpan redSpan = new ForegroundColorSpan(
								0xFF00FFD2);
						// Colours the last 10 characters of the preset hint text; the hint must be
						// at least 10 characters long, or the start index becomes negative.
						builder.setSpan(redSpan, holeString.length() - 10,
								holeString.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						hint.setText(builder);
					}

					View exit = view.findViewById(R.id.exit);
					if (exit != null) {
						AppUtils.setClickZoomEffect(exit);
						exit.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}

					View ok = view.findViewById(R.id.ok);
					if (ok != null) {
						AppUtils.setClickZoomEffect(ok);
						ok.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

					}

				}
			});
			dialog.show(getFragmentManager());

		} else {
			final DialogView dialog = DialogView
					.make(23);
			dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

				@Override
				public void onViewCreated(final View view) {
					TextView msg = (TextView) view.findViewById(R.id.txt_hint);
					if (msg != null) {
						String holeString = msg.getText().toString();
						SpannableStringBuilder builder = new SpannableStringBuilder(
								holeString);
						ForegroundColorSpan redSpan = new ForegroundColorSpan(
								0xFF00FFD2);
						builder.setSpan(redSpan, holeString.length() - 10,
								holeString.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						msg.setText(builder);
					}

					if (configInfo != null) {
						StrokeTextView title = (StrokeTextView) view.findViewById(R.id.title);
						title.setText(configInfo.title);
					}

					View exit = view.findViewById(R.id.exit);
					if (exit != null) {
						AppUtils.setClickZoomEffect(exit);
						exit.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}

					View exchange = view.findViewById(R.id.exchange);
					if (exchange != null) {
						AppUtils.setClickZoomEffect(exchange);
						exchange.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The number is read when exchange is tapped, not when the dialog
								// is created, so it reflects what the user typed.
								final String phoneNum = ((EditText) view
										.findViewById(R.id.et_phoneNum))
										.getText().toString();
								rechargeCardExchangeReq(dialog, myBagItemInfo,
										phoneNum);
							}
						});
					}
				}
			});
			dialog.show(getFragmentManager());
		}
	}

	// 礼包充值卡兑换请求
	private void rechargeCardExchangeReq(final DialogView dialog,
			final Models.MyBagItemInfo info, final String phoneNum) {

		// Nothing happens unless AppUtils.checkNumAndIsShowToast accepts the number with length
		// 11. The dialog stays open in that case, so the user can correct the input.
		if (AppUtils.checkNumAndIsShowToast(phoneNum, 11, true)) {
			dialog.dismiss();
			LoadingView.show(getFragmentManager());
			final Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
					Models.MyBagInfo.class);
			Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
					Models.UserInfo.class);
			final Protocols.RechargeCardExchangeReq req = new Protocols.RechargeCardExchangeReq();
			req.userId = userInfo.id;
			req.token = userInfo.token;
			req.uuid = info.uuid;
			req.id = info.id;
			req.phone = phoneNum;
			getNetworkLoader().get(req, Protocols.ResponseProtocol.class,
					new INetworkLoader.LoaderCallback<ResponseProtocol>() {

						@Override
						public void onLoadCompleted(final ResponseProtocol ack) {
							ToastView.show("充值卡兑换请求成功。");

							// Removes the entry whose uuid matches the exchanged item. The loop
							// breaks right after removal, so the iterator is not advanced over the
							// changed list.
							for (Models.MyBagItemInfo item : model.myBagListInfos) {
								if (item.uuid == info.uuid) {
									model.myBagListInfos.remove(item);
									break;
								}
							}
							getLocalLoader().save(Models.MY_BAG, model);
							refreshAllMybagInfo();
							LoadingView.dismiss(getFragmentManager());
						}

						@Override
						public void onError(final ResponseProtocol ack) {
							LoadingView.dismiss(getFragmentManager());
						}
					});
		}

	}

	// 显示礼包兑换码
	private void showUseCDK(final int touchPosition) {
		// Copies the exchange code to the clipboard before the dialog appears, so the code is
		// copied even if the dialog is dismissed at once.
		final Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		final Models.MyBagItemInfo info = model.myBagListInfos
				.get(touchPosition);

		final ClipboardManager cmb = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);

		cmb.setPrimaryClip(ClipData.newPlainText("内容已经复制到剪切板",
				info.exchangeCode));
		ToastView.show("兑换码已复制到剪切板，请及时使用。");

		final DialogView dialog = DialogView
				.make(22);
		dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

			@Override
			public void onViewCreated(final View view) {
				final GameManager gm = GameManager.getInstance();
				final Models.BagConfigInfo configInfos = model
						.getBagItemInfosById(info.id);
				int gameId = configInfos.appId;

				final GameInfo game = gm.findGameById(gameId);

				if (configInfos != null) {
					TextView title = (TextView) view.findViewById(R.id.title);
					title.setText(configInfos.title);
				}

				TextView hint = (TextView) view.findViewById(R.id.txt_msg);
				// Replaces "*" in the layout text with the game's name, or with an empty string
				// when no game matches appId.
				String string = hint.getText().toString()
						.replace("*", game != null ? game.getName() : "");
				hint.setText(string);

				TextView cdk = (TextView) view.findViewById(R.id.txt_cdk);
				cdk.setText("兑换码:" + info.exchangeCode);
				cdk.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				// A long press copies the code again; returning true consumes the event.
				cdk.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(final View v) {
						ClipboardManager cmb = (ClipboardManager) getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);

						cmb.setPrimaryClip(ClipData.newPlainText("内容已经复制到剪切板",
								info.exchangeCode));
						ToastView.show("兑换码已复制到剪切板，请及时使用。");
						return true;
					}
				});

				View exit = view.findViewById(R.id.mybagCdk_exit);
				AppUtils.setClickZoomEffect(exit);
				exit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				View exchange = view.findViewById(R.id.mybagCdk_exchange);
				AppUtils.setClickZoomEffect(exchange);
				exchange.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Navigation happens only when GameManager knew the game when the dialog
						// was built; otherwise the button just closes the dialog.
						if (game != null) {
							getComponent(NavigateToGameComponent.class)
									.navigate(gameId, 12);
						}

					}
				});
			}
		});
		dialog.show(getFragmentManager());
	}

	/**
	 * Sends a delete for the slot at touchPosition. isUse marks a use rather than a plain removal,
	 * so success refreshes user info and shows a reward toast.
	 */
	private void deleteItemReq(final int touchPosition, final boolean isUse) {
		final FragmentManager fm = getFragmentManager();
		LoadingView.show(fm);

		final Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);

		// The id and uuid are captured before the request, so the callback finds the entry by
		// uuid, not by a position that may have shifted.
		final int pId = model.myBagListInfos.get(touchPosition).id;
		final int uuid = model.myBagListInfos.get(touchPosition).uuid;
		Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
				Models.UserInfo.class);
		Protocols.DeleteBagReq req = new Protocols.DeleteBagReq();
		req.userId = userInfo.id;
		req.token = userInfo.token;
		req.uuid = uuid;
		req.id = pId;
		getNetworkLoader().get(req, Protocols.ResponseProtocol.class,
				new INetworkLoader.LoaderCallback<ResponseProtocol>() {

					@Override
					public void onLoadCompleted(final ResponseProtocol ack) {
						int diamongCount = 0;
						for (Models.MyBagItemInfo item : model.myBagListInfos) {
							if (item.uuid == uuid) {
								// Reward is count times the config's contentCount. For example, 3
								// items with contentCount 50 give 150.
								diamongCount = item.count
										* model.getBagItemInfosById(pId).contentCount;
								model.myBagListInfos.remove(item);
								break;
							}
						}
						getLocalLoader().save(Models.MY_BAG, model);
						// When the last item goes during delete mode, performClick runs the
						// toggle's empty-bag branch, which clears the mode and resets the label.
						if (isOnDeleting && model.myBagListInfos.size() == 0) {
							mDeleteBtn.performClick();
							isOnDeleting = false;
						}

						// Hides the tapped slot right away; refreshAllMybagInfo then redraws all
						// slots from the saved list.
						mAllContainer[touchPosition]
								.setVisibility(View.INVISIBLE);
						LoadingView.dismiss(fm);
						refreshAllMybagInfo();
						if (isUse) {
							RefreshUserInfoComponent instance = getComponent(RefreshUserInfoComponent.class);
							final int diamondCount = diamongCount;
							// The listener is set before refreshUserInfo, so the toast is shown
							// after the refreshed user info arrives.
							instance.setListener(new RefreshListener() {
								
								@Override
								public void onRefreshOver() {
									if (diamondCount > 0) {
										ToastView.show("使用礼包成功，恭喜您获得"
												+ diamondCount + "钻石。");
									} else {
										ToastView.show("使用礼包成功。");
									}
								}
							});
							instance.refreshUserInfo();
						}
					}

					@Override
					public void onError(final ResponseProtocol ack) {
						ToastView.show("礼包删除失败，请稍后重试。");
						LoadingView.dismiss(fm);
					}
				});
	}

	/**
	 * Checks the stack against the config's toBagCount before sending a compose request. Too few
	 * shows a message naming the target item and the count it needs.
	 */
	private void compose(final int touchPosition) {
		final Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		final Models.MyBagItemInfo composeInfo = model.myBagListInfos
				.get(touchPosition);
		final Models.BagConfigInfo configInfo = model
				.getBagItemInfosById(composeInfo.id);

		if (composeInfo.count < configInfo.toBagCount) {
			ToastView.show("对不起，"
					+ model.getBagItemInfosById(configInfo.toBagId).title + "需"
					+ configInfo.toBagCount + configInfo.title + "才能兑换。");
		} else {
			// A stack equal to toBagCount passes even with sixteen entries. With any surplus and a
			// full list of 16, which is the grid size, it stops and asks the user to clear space.
			if (composeInfo.count > configInfo.toBagCount
					&& model.myBagListInfos.size() == 16) {
				ToastView.show("对不起，您的背包已满请先整理后再来合成。");
			} else {
				final FragmentManager fm = getFragmentManager();
				final UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
						Models.UserInfo.class);
				Protocols.ComposeBagReq req = new Protocols.ComposeBagReq();
				LoadingView.show(fm);
				req.userId = userInfo.id;
				req.token = userInfo.token;
				req.uuid = composeInfo.uuid;
				req.id = composeInfo.id;
				getNetworkLoader().get(req, Protocols.ResponseProtocol.class,
						new INetworkLoader.LoaderCallback<ResponseProtocol>() {

							@Override
							public void onLoadCompleted(final ResponseProtocol ack) {
								// Cleared before the bag is refetched, then set again when that
								// reply arrives. The config flag is already set by then, so that
								// reply redraws the grid.
								isGetUserBagInfoOver = false;
								LoadingView.dismiss(fm);
								getUserBagInfos();
								ToastView.show("恭喜您合成成功。");
							}

							@Override
							public void onError(final ResponseProtocol ack) {
								LoadingView.dismiss(fm);
							}
						});
			}
		}

	}

	// 获取礼包配置表
	private void getBagConfigInfos() {
		LoadingView.show(getFragmentManager());
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
				Models.UserInfo.class);
		final Models.MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		// Sends the cached configToken with the request. A reply with an empty config list leaves
		// the cached table and token untouched.
		final Protocols.BagConfigReq req = new Protocols.BagConfigReq();
		req.userId = userInfo.id;
		req.token = userInfo.token;
		req.configToken = model.configToken;
		getNetworkLoader().get(req, Protocols.BagConfigAck.class,
				new INetworkLoader.LoaderCallback<BagConfigAck>() {

					@Override
					public void onLoadCompleted(final BagConfigAck ack) {
						if (ack.bagConfigs.size() > 0) {
							model.configToken = ack.configToken;
							model.allBagInfos = ack.bagConfigs;
							getLocalLoader().save(Models.MY_BAG, model);
						}
						// Set on success even when the list was empty, so the flag means the
						// request finished, not that data changed.
						isGetBagConfiOvre = true;
						LoadingView.dismiss(getFragmentManager());
						// Redraws only if the bag request has also finished; otherwise that
						// request's callback redraws.
						if (isGetUserBagInfoOver) {
							refreshAllMybagInfo();
						}
					}

					@Override
					public void onError(final BagConfigAck ack) {
						LoadingView.dismiss(getFragmentManager());
					}
				});
	}

	// 获取用户背包信息
	private void getUserBagInfos() {
		final Models.UserInfo userInfo = getLocalLoader().get(Models.USER_INFO,
				Models.UserInfo.class);
		final Models.MyBagInfo myBagInfo = getLocalLoader().get(Models.MY_BAG,
				Models.MyBagInfo.class);
		LoadingView.show(getFragmentManager());
		final Protocols.GetMyBagPackagesReq req = new Protocols.GetMyBagPackagesReq();
		req.userId = userInfo.id;
		req.token = userInfo.token;
		// Sends the cached bagToken. Only a non-empty reply replaces the list, the token and the
		// owner id.
		req.bagToken = myBagInfo.bagToken;
		getNetworkLoader().get(req, Protocols.GetMyBagPackagesAck.class,
				new INetworkLoader.LoaderCallback<GetMyBagPackagesAck>() {

					@Override
					public void onLoadCompleted(final GetMyBagPackagesAck ack) {
						if (ack.bags.size() > 0) {
							// Stamps the bag with the current user id, so the owner check in
							// showAllMybagInfos keeps this data.
							myBagInfo.userId = userInfo.id;
							myBagInfo.bagToken = ack.bagToken;
							myBagInfo.myBagListInfos = ack.bags;
							getLocalLoader().save(Models.MY_BAG, myBagInfo);
						}
						// Set even when the reply held no bags, so the pairing with the config
						// request still triggers one redraw.
						isGetUserBagInfoOver = true;
						LoadingView.dismiss(getFragmentManager());
						if (isGetBagConfiOvre) {
							refreshAllMybagInfo();
						}
					}

					@Override
					public void onError(final GetMyBagPackagesAck ack) {
						LoadingView.dismiss(getFragmentManager());
					}
				});

	}

	/**
	 * Redraws the whole grid from storage while a loading view is shown around the redraw.
	 */
	private void refreshAllMybagInfo() {
		LoadingView.show(getFragmentManager(), false);
		showAllMybagInfos();
		LoadingView.dismiss(getFragmentManager(), 200);
	}

	// 显示删除对话框
	private void showDeleteDialog(final int index) {

		final DialogView dialogView = DialogView
				.make(21);
		dialogView
				.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {

					@Override
					public void onViewCreated(final View view) {
						MyBagInfo model = getLocalLoader().get(Models.MY_BAG,
								Models.MyBagInfo.class);
						MyBagItemInfo bagItemInfo = model.myBagListInfos
								.get(index);

						ImageView icon = (ImageView) view
								.findViewById(R.id.img_package);
						setBagIcon(icon, index);

						if (bagItemInfo != null) {

							StrokeTextView num = (StrokeTextView) view
									.findViewById(R.id.itemNum);
							// The count badge is set only when count is above zero; the title line
							// likewise appends "x<count>" only for a positive count.
							if (num != null && bagItemInfo.count > 0) {
								num.setText("x" + bagItemInfo.count);
							}

							TextView titleAndNum = (TextView) view
									.findViewById(R.id.titleAndNum);
							if (titleAndNum != null) {
								Models.BagConfigInfo info = model
										.getBagItemInfosById(bagItemInfo.id);
								if (info != null) {
									titleAndNum.setText(info.title
											+ (bagItemInfo.count > 0 ? "x"
													+ bagItemInfo.count : ""));
								}
							}

							View exit = view.findViewById(R.id.delete_item_exit);
							if (exit != null) {
								AppUtils.setClickZoomEffect(exit);
								exit.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialogView.dismiss();
									}
								});
							}

							View btnSure = view
									.findViewById(R.id.delete_item_ok);
							if (btnSure != null) {
								AppUtils.setClickZoomEffect(btnSure);
								btnSure.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialogView.dismiss();
										deleteItemReq(index, false);

									}
								});
							}

							View btnCancel = view
									.findViewById(R.id.delete_item_cancel);
							if (btnCancel != null) {
								AppUtils.setClickZoomEffect(btnCancel);
								btnCancel
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												dialogView.dismiss();
											}
										});
							}
						}
					}
				});
		dialogView.show(getFragmentManager());
	}

	/**
	 * Resolves a resource id by name through AppUtils; init uses it for the slot ids generated
	 * from row and column numbers.
	 */
	private int getIdentifier(String name, String defType) {
		return AppUtils.getIdentifier(name, defType);
	}

	/**
	 * In delete mode, back clicks the delete button to leave the mode and returns true to consume
	 * the press; otherwise it returns false.
	 */
	@Override
	public boolean onBackPressed() {
		boolean state = false;
		if (isOnDeleting) {
			if (mDeleteBtn != null) {
				mDeleteBtn.performClick();
				state = true;
			}
		}
		return state;
	}

}
