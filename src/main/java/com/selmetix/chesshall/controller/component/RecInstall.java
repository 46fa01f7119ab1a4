/*
 * Shows a dialog offering up to three games whose state is 3 for installation, drawing them from a
 * queue saved under Models.REC_DOWNLOAD_GAMES. When that queue is empty, recInstallDialogView
 * refills it from getAllDownloadGamesInsort. It then pops entries until three usable games are
 * found and saves the shortened queue, so later calls go on with the rest. handleRecInstallBtns
 * places the games in the three slots, and setInfos fills each slot and adds its game to the
 * shared chooser list that the install button walks.
 */
package com.selmetix.chesshall.controller.component;

import android.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.model.ModelLoaderLocal;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.DialogView;

import java.util.ArrayList;

public class RecInstall extends ControllerComponent {
	/**
	 * Collects the ids of games in state 3 and orders them by the recommend rank list, then by the
	 * special rank list. A game found in neither list is dropped, and a game in both keeps its
	 * first position. Example: state-3 ids {4,8,9}, a recommend list [9,2,4] and a special list
	 * [4,8] give [9,4,8].
	 */
	private ArrayList<Integer> getAllDownloadGamesInsort() {
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		final GameManager gm = GameManager.getInstance();
		for (GameInfo info : gm.getAllGames()) {
			if (info.getState() == 3) {
				ids.add(info.getId());
			}
		}

		ArrayList<Integer> idsInSort = new ArrayList<Integer>();
		for (Integer id : gm.getConfig().getRecmmondGameRankList()) {
			if (ids.contains(id)) {
				idsInSort.add(id);
			}
		}

		for (Integer id : gm.getConfig().getSpecialGameRankList()) {
			if (ids.contains(id) && !idsInSort.contains(id)) {
				idsInSort.add(id);
			}
		}
		return idsInSort;
	}

	public void recInstallDialogView(FragmentManager fm) {
		recInstallDialogView(fm, null);
	}

	public void recInstallDialogView(FragmentManager fm,
			final MainActivityController.DialogViewListener listener) {
		final BaseController controller = getController();
		final ModelLoaderLocal localLoader = controller.getLocalLoader();
		final GameManager gm = GameManager.getInstance();

		final Models.RecDownloadGamesInfo recDownloadGamesInfo = localLoader
				.get(Models.REC_DOWNLOAD_GAMES,
						Models.RecDownloadGamesInfo.class);

		// The queue is refilled only once it is used up; a non-empty saved queue is consumed as it
		// stands.
		final int size=recDownloadGamesInfo.recInstall.size();
		if (size == 0) {
			recDownloadGamesInfo.recInstall = getAllDownloadGamesInsort();
			recDownloadGamesInfo.recInstall.size();
			localLoader.save(Models.REC_DOWNLOAD_GAMES,
					recDownloadGamesInfo);
		}

		int count=0;
		final ArrayList<Integer> gameIds = new ArrayList<Integer>();
		// Iterating a clone lets the loop remove ids from the saved queue without disturbing the
		// iteration. remove(id) receives an Integer, so it removes by value, not by index.
		ArrayList<Integer> tempArrayList=(ArrayList<Integer>) recDownloadGamesInfo.recInstall.clone();
		for (Integer id : tempArrayList) {
			// The loop stops after three accepted games, before removing the next id, so that id
			// and every later one stay queued. Example: with queue [5,6,7,8,9] and 6 no longer in
			// state 3, gameIds becomes [5,7,8] and [9] is saved.
			if(count>=3){
				break;
			}
			GameInfo gameInfo = gm.findGameById(id);
			if (gameInfo != null
					&& gameInfo.getState() == 3) {
				gameIds.add(id);
				count++;
			}
			
			recDownloadGamesInfo.recInstall.remove(id);
		}

		// With no usable game no dialog is shown, yet the ids popped above are still saved as
		// consumed.
		if (gameIds.size() > 0) {
			final ArrayList<GameInfo> chooser = new ArrayList<GameInfo>();
			final DialogView dialogView = DialogView
					.make(12);
			dialogView
					.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
						@Override
						public void onViewCreated(View view) {
							TextView message = (TextView) view
									.findViewById(R.id.message);
							message.setText(R.string.msg_rec_install);

							// Fills the slots and the chooser list before the buttons are wired,
							// so the install button sees the preselected games.
							handleRecInstallBtns(gameIds, view, dialogView,
									chooser);

							View btnInstall = view
									.findViewById(R.id.btn_install);
							AppUtils.setClickZoomEffect(btnInstall);
							btnInstall.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Installs every game still in chooser after the slot taps.
									// Every closing path here, including the back-cancel one,
									// tells the listener of the dismissal.
									dialogView.dismiss();
									for (GameInfo gameinfo : chooser) {
										gm.installGame(gameinfo.getId());
									}

									if (listener != null) {
										listener.onDialogViewDismiss();
									}
								}
							});

							View btnCancel = view.findViewById(R.id.btn_cancel);
							AppUtils.setClickZoomEffect(btnCancel);
							btnCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogView.dismiss();

									if (listener != null) {
										listener.onDialogViewDismiss();
									}
								}
							});

							View btnExit = view.findViewById(R.id.img_exit);
							AppUtils.setClickZoomEffect(btnExit);
							btnExit.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogView.dismiss();

									if (listener != null) {
										listener.onDialogViewDismiss();
									}
								}
							});

							if (listener != null) {
								listener.onDialogViewShow();
							}
						}
					});
			dialogView
					.setOnDialogCancelListener(new DialogView.OnDialogCancelListener() {
						@Override
						public void onCancel() {
							dialogView.dismiss();

							if (listener != null) {
								listener.onDialogViewDismiss();
							}
						}
					});
			dialogView.show(fm, true);
		}
		localLoader.save(Models.REC_DOWNLOAD_GAMES, recDownloadGamesInfo);
	}

	/**
	 * Resolves ids to GameInfo, skipping unknown ones. One game goes in the middle slot with the
	 * outer two hidden. Two games go in the outer slots with the middle one hidden. Three or more
	 * fill every slot in order. If none resolve, the dialog is dismissed at once.
	 */
	private void handleRecInstallBtns(final ArrayList<Integer> gameIds,
			View rootView, final DialogView dialogView,
			final ArrayList<GameInfo> recInstallGameIds) {
		final ArrayList<GameInfo> gameInfos = new ArrayList<GameInfo>();
		final GameManager gm = GameManager.getInstance();
		for (int id : gameIds) {
			GameInfo gameInfo = gm.findGameById(id);
			if (gameInfo != null) {
				gameInfos.add(gameInfo);
			}
		}

		if (gameInfos.size() > 0) {
			final View item1 = rootView.findViewById(R.id.recInstall_layout1);
			final View item2 = rootView.findViewById(R.id.recInstall_layout2);
			final View item3 = rootView.findViewById(R.id.recInstall_layout3);
			switch (gameInfos.size()) {
			case 1: {
				item1.setVisibility(View.GONE);
				item3.setVisibility(View.GONE);

				setInfos(item2, gameInfos.get(0), recInstallGameIds);
				break;
			}

			case 2: {
				item2.setVisibility(View.GONE);

				setInfos(item1, gameInfos.get(0), recInstallGameIds);
				setInfos(item3, gameInfos.get(1), recInstallGameIds);
				break;
			}

			default: {
				setInfos(item1, gameInfos.get(0), recInstallGameIds);
				setInfos(item2, gameInfos.get(1), recInstallGameIds);
				setInfos(item3, gameInfos.get(2), recInstallGameIds);
				break;
			}
			}
		} else {
			dialogView.dismiss();
		}
	}

	/**
	 * Adds the game to the shared selection list up front, then makes the slot a toggle. A tap
	 * while checkIn is visible hides it and drops the game; otherwise it shows checkIn and adds
	 * the game back.
	 */
	private void setInfos(final View view, final GameInfo gameInfo,
			final ArrayList<GameInfo> recInstallGameIds) {
		recInstallGameIds.add(gameInfo);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		final View checkin = view.findViewById(R.id.checkIn);

		((TextView) view.findViewById(R.id.name)).setText(gameInfo.getName());
		getComponent(GameIconComponent.class).setGameIconWithGame(icon,
				gameInfo);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkin.getVisibility() == View.VISIBLE) {
					checkin.setVisibility(View.INVISIBLE);
					recInstallGameIds.remove(gameInfo);
				} else {
					checkin.setVisibility(View.VISIBLE);
					recInstallGameIds.add(gameInfo);
				}
			}
		});
	}
}
