/*
 * Shows one game as a stage figure with a light and an online-player count, kept in step with that
 * game's GameInfo in the GameManager singleton. Painting waits until the view is attached and has
 * a game id. updateUIWithGame then registers for state and online-count callbacks, loads the
 * figure from GlobalBitmapCache, assets, disk or a role-picture download, and applies the state.
 * State changes dim or brighten the images and start or stop an endless rotation on the light.
 * performGameIconClick runs state-driven download, pause, install or launch actions with a fixed
 * source value of 2.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.cache.GlobalBitmapCache;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.component.DownloadGames;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GameStageView extends RelativeLayout implements GameInfo.OnStateChangedListener, GameInfo.OnPeopleOnlineNumChangedListener {

	public GameStageView(Context context) {
		super(context);
		init();
	}

	public GameStageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GameStageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		mFigure = (ImageView) findViewById(R.id.figure);
		mLight = (ImageView) findViewById(R.id.light);
		mPeopleOnlineNum = (TextView) findViewById(R.id.txt_peopleOnline);

		setBright(false);

		mIsAttached = true;

		updateUIWithGame();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears mIsAttached and the state listener before handing off to super.
		mIsAttached = false;
		if (mGameId != -1) {
			GameInfo game = GameManager.getInstance().findGameById(mGameId);
			if (game != null) {
				game.removeOnStateChangedListener(this);
			}
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean isInEditMode() {
		return true;
	}

	public void setController(ActivityController controller) {
		mController = controller;
	}

	/**
	 * Divides the scale by 0.95, which undoes one zoomOut: 1.0 * 0.95 = 0.95, then 0.95 / 0.95 =
	 * 1.0. Calls compound, so two zoomIn calls from 1.0 give about 1.108.
	 */
	public void zoomIn() {
		setScaleX(getScaleX() / 0.95f);
		setScaleY(getScaleY() / 0.95f);
	}


	public void zoomOut() {
		setScaleX(getScaleX() * 0.95f);
		setScaleY(getScaleY() * 0.95f);
	}

	public void setStatisticsPosition(int position) {
		mStatisticsPosition = position;
	}

	public int getStatisticsPosition() {
		return mStatisticsPosition;
	}

	/**
	 * The null checks make this a no-op before the first attach, when the images are not yet
	 * bound.
	 */
	public void setBright(boolean bright) {
		if (mFigure != null) {
			if (bright) {
				mFigure.clearColorFilter();
			} else {
				mFigure.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			}
		}
		if (mLight != null) {
			if (bright) {
				mLight.clearColorFilter();
			} else {
				mLight.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	/**
	 * Both the state listener and the online-count listener of the old game are removed before the
	 * id changes.
	 */
	public void setGameId(int gameId) {
		if (mGameId != gameId) {
			if (mGameId != -1) {
				GameManager gm = GameManager.getInstance();
				GameInfo game = gm.findGameById(mGameId);
				if (game != null) {
					game.removeOnStateChangedListener(this);
					game.removeOnPeopleOnlineNumChangedListener();
				}
			}

			mGameId = gameId;

			updateUIWithGame();
		}
	}

	public void performGameIconClick() {
		final GameManager gm = GameManager.getInstance();
		final GameInfo game = gm.findGameById(mGameId);
		if (game != null) {
			int state = game.getState();
			int postion = getStatisticsPosition();
			// Only positions below 8 are logged: position 7 sends GamePosition_7, while position 8
			// sends nothing. The action below runs in either case.
			if(postion<8){
				String eventName = "GamePosition_" + postion;
				Statistics.onEvent(getContext(), eventName);
			}			
			switch (state) {
				case 0:
					// This view always records source 2, unlike the icon tile, which uses a
					// settable source.
					game.setDownloadSource(2);
					mController.getComponent(DownloadGames.class).downloadGame(mGameId);
					break;
				case 1:
					int type = AppUtils.getNetWorkConnectType();
					if (type == 2) {
						gm.pauseDownloadGame(mGameId);
					}
					break;
				case 2:
					mController.getComponent(DownloadGames.class).downloadGame(mGameId);
					break;
				case 3:
				case 6:
					game.setInstallSource(2);
					gm.installGame(mGameId);
					break;
                case 4:
                    if (game.isNeedUpdate() && !game.isUpdatePrompted()) {
                        final DialogView dialog = DialogView.make(15);
                        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
                            @Override
                            public void onViewCreated(View view) {
                                TextView title = (TextView) view.findViewById(R.id.title);
                                title.setText(getContext().getString(R.string.msg_app_update_title, game.getName()));

                                TextView version = (TextView) view.findViewById(R.id.version);
                                version.setText(game.getVersion());

                                TextView message = (TextView) view.findViewById(R.id.txt_msg);
                                message.setText(game.getUpdatePrompt());
                                view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        game.setIsUpdatePrompted(true);
                                        game.setLaunchSource(2);
                                        Statistics.onGameLaunched(getContext(), game);
                                        gm.launchGame(mGameId);
                                    }
                                });
                                view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        // OK sets download source 11 through the forced setter and
                                        // downloads again instead of launching.
                                        game.setDownloadSourceForced(11);
                                        mController.getComponent(DownloadGames.class)
                                                .downloadGame(mGameId);
                                    }
                                });
                            }
                        });
                        dialog.show(mController.getFragmentManager());
                    } else {
                        game.setLaunchSource(2);
                        Statistics.onGameLaunched(getContext(), game);
                        gm.launchGame(mGameId);
                    }
                    break;
				default:
					break;
			}
		}
	}

	private void updateUIWithGame() {
		if (mIsAttached && mGameId != -1) {
			GameManager gm = GameManager.getInstance();
			GameInfo game = gm.findGameById(mGameId);
			if (game != null) {
				game.addOnStateChangedListener(this);
				game.setOnPeopleOnlineNumChangedListener(this);

				if (game != null) {
					// The figure is resolved in this order: cache hit first. Next, a path starting
					// with games/ is read from assets when the connect type is 0 and downloaded
					// otherwise. Other paths use the disk file only if its length equals a
					// positive role size and its MD5 matches or none is given; otherwise the file
					// is deleted and downloaded again. An empty or null path goes straight to
					// download.
					String iconLocalPath = game.getRoleLocalPath();
					if (iconLocalPath != null && iconLocalPath.length() > 0) {
						GlobalBitmapCache cache = GlobalBitmapCache.getInstance();
						Bitmap bitmap = cache.get(iconLocalPath);
						if (bitmap == null) {
							if (iconLocalPath.startsWith("games/")) { // 预置下载
								if (AppUtils.getNetWorkConnectType() != 0) {
									downloadGameRoleIcon(mFigure, game);
								} else {
									try {
										// A bitmap decoded from assets is cached under the same
										// path key, so the next bind is a cache hit.
										InputStream in = getContext().getAssets().open(iconLocalPath);
										try {
											Drawable drawable = Drawable.createFromStream(
													in,
													null);
											mFigure.setImageDrawable(drawable);
											if (drawable != null
													&& drawable instanceof BitmapDrawable) {
												cache.put(iconLocalPath,
														((BitmapDrawable) drawable).getBitmap());
											}
										} finally {
											in.close();
										}
									} catch (IOException e) {
										Log.e(TAG, "Create bitmap from assets file failed!", e);
									}
								}
							} else {
								if (new File(iconLocalPath).exists()) { // 第一次进大厅预置下载，磁盘下载
									String iconMD5 = game.getRoleIconMD5();
									File iconFile = new File(iconLocalPath);
									if (game.getRoleSize() > 0
											&& game.getRoleSize() == iconFile.length()
											&& (iconMD5 == null || iconMD5.isEmpty() || AppUtils
													.validateFileWithMD5(iconLocalPath, iconMD5))) {
										// An accepted disk file is shown by URI and its bitmap is
										// cached under its path.
										mFigure.setImageURI(Uri.parse(iconLocalPath));
										Drawable drawable = mFigure.getDrawable();
										if (drawable != null
												&& drawable instanceof BitmapDrawable) {
											cache.put(iconLocalPath,
													((BitmapDrawable) drawable).getBitmap());
										}
									} else {
										LocalStorage.delete(new File(iconLocalPath));
										downloadGameRoleIcon(mFigure, game);
									}
								} else {
									downloadGameRoleIcon(mFigure, game); // 第一次进大厅图标未下载，网络下载
								}
								
							}
						} else {
							mFigure.setImageBitmap(bitmap);
						}
					} else {
						downloadGameRoleIcon(mFigure, game);
					}
				}

				// The count label is made visible here only when the count is positive and is
				// never hidden again, so a zero count leaves the label as it was.
				if (game.getPeopleOnlineNum() > 0) {
					mPeopleOnlineNum.setVisibility(View.VISIBLE);
					mPeopleOnlineNum.setText(game.getPeopleOnlineNum() + "人在线");
				}

				updateWidthGameState(game);
			}
		}
	}

	/**
	 * Sets a one-shot listener on the game and then asks GameManager to fetch the role picture.
	 * When the picture arrives, the listener removes itself, shows the file in the captured
	 * ImageView and caches its bitmap by path.
	 */
	private void downloadGameRoleIcon(final ImageView icon, final GameInfo game) {
		game.setOnRoleIconDownloadedListener(new GameInfo.OnRoleIconDownloadedListener() {
			@Override
			public void onRoleIconDownloaded(String iconLocalPath, GameInfo game) {
				game.removeOnRoleIconDownloadedListener();
				icon.setImageURI(Uri.parse(iconLocalPath));
				Drawable drawable = icon.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					GlobalBitmapCache.getInstance().put(iconLocalPath,
							((BitmapDrawable) drawable).getBitmap());
				}
			}
		});

		GameManager.getInstance().downloadGameRolePicture(game.getId());
	}

	@Override
	public void onStateChanged(int state, GameInfo game) {
		updateWidthGameState(game);
	}

	/**
	 * Only states 1 and 5 start the rotation. It is built once as a linear 0 to 360 degree turn
	 * about the light's center every 10 seconds (36 degrees a second), repeating forever, and is
	 * reset when reused. States 0, 2, 3 and 4 cancel it. State 7 shows the light without touching
	 * the animation. Only state 0 dims the images.
	 */
	private void updateWidthGameState(GameInfo game) {
		int state = game.getState();
		switch (state) {
			case 4:
				setBright(true);
				mLight.setAlpha(0f);
				mLight.setVisibility(View.INVISIBLE);
				if (mIsLightRunning) {
					if (mDownloadingAnim != null) {
						mDownloadingAnim.cancel();
					}
					mIsLightRunning = false;
				}
				break;
			case 2:
				setBright(true);
				mLight.setAlpha(1f);
				mLight.setVisibility(View.VISIBLE);
				if (mIsLightRunning) {
					if (mDownloadingAnim != null) {
						mDownloadingAnim.cancel();
					}
					mIsLightRunning = false;
				}
				break;
			case 0:
				setBright(false);
				mLight.setAlpha(0f);
				mLight.setVisibility(View.INVISIBLE);
				if (mIsLightRunning) {
					if (mDownloadingAnim != null) {
						mDownloadingAnim.cancel();
					}
					mIsLightRunning = false;
				}
				break;
			case 1:
			case 5:
				setBright(true);
				mLight.setAlpha(1f);
				mLight.setVisibility(View.VISIBLE);
				// mIsLightRunning keeps repeated callbacks for a running state from restarting the
				// rotation partway through a turn.
				if (!mIsLightRunning) {
					if (mDownloadingAnim == null) {
						mDownloadingAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
								RotateAnimation.RELATIVE_TO_SELF, 0.5f);
						mDownloadingAnim.setDuration(10 * 1000);
						mDownloadingAnim.setFillAfter(true);
						mDownloadingAnim.setInterpolator(new LinearInterpolator());
						mDownloadingAnim.setRepeatCount(Animation.INFINITE);
					} else {
						mDownloadingAnim.reset();
					}
					mLight.startAnimation(mDownloadingAnim);
					mIsLightRunning = true;
				}
				break;
			case 3:
				setBright(true);
				mLight.setAlpha(0f);
				mLight.setVisibility(View.INVISIBLE);
				if (mIsLightRunning) {
					if (mDownloadingAnim != null) {
						mDownloadingAnim.cancel();
					}
					mIsLightRunning = false;
				}
				break;
			case 7:
				setBright(true);
				mLight.setAlpha(1f);
				mLight.setVisibility(View.VISIBLE);
				break;
			default:
				setBright(true);
				break;
		}
	}

	@Override
	public void onPeopleNumChanged(Long newPeopleNum) {
		mPeopleOnlineNum.setVisibility(View.VISIBLE);
		mPeopleOnlineNum.setText(newPeopleNum + "人在线");
	}

	private ActivityController mController;
	private boolean mIsAttached;

	private int mGameId = -1;

	private ImageView mFigure;
	private ImageView mLight;
	private TextView mPeopleOnlineNum;
	/**
	 * True while the rotation is running on mLight; it is set when the animation starts and
	 * cleared whenever it is cancelled.
	 */
	private boolean mIsLightRunning;

	private RotateAnimation mDownloadingAnim;

	private int mStatisticsPosition;

	private static final String TAG = GameStageView.class.getSimpleName();

}
