/*
 * Shows one game as a tappable icon tile that both mirrors and drives that game's state, which is
 * held in the GameManager singleton. The owner supplies a game id, a source value, a statistics
 * position and a FragmentController. Once the view is attached and has an id, updateUIWithGame
 * looks up the GameInfo, registers this view as its state listener and paints the tile. Later
 * state changes come back through onStateChanged into updateWithGameState, which sets the progress
 * ring, install tag, point marker, update badge and corner tag. A tap reaches performGameAction,
 * which logs a position event and then downloads, pauses, installs or launches the game according
 * to its current state.
 */
package com.selmetix.chesshall.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.component.DownloadGames;
import com.selmetix.chesshall.controller.component.GameIconComponent;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;

public class GameIconView extends LinearLayout implements GameInfo.OnStateChangedListener {
    public GameIconView(Context context) {
        super(context);
        init();
    }

    public GameIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIconContainer = findViewById(R.id.icon_container);
        AppUtils.setClickZoomEffect(mIconContainer);
        mIconContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performGameAction();
            }
        });
        mIcon = (ImageView) findViewById(R.id.icon);
        mProgressView = (ProgressView) findViewById(R.id.progressBar);
        mName = (TextView) findViewById(R.id.name);
        mStateInstall = findViewById(R.id.tag_install);
        mTagNew = (ImageView) findViewById(R.id.tag_new);
        mPoint = findViewById(R.id.gameIcon_point);
        mTagUpdate = findViewById(R.id.ic_update);

        mIsAttached = true;

        updateUIWithGame();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;

        if (mGameId != -1) {
            GameManager gm = GameManager.getInstance();
            GameInfo game = gm.findGameById(mGameId);
            if (game != null) {
                game.removeOnStateChangedListener(this);
            }
        }
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    private void init() {
        setLongClickable(false);
    }

    /**
     * Does nothing when the id is unchanged. Otherwise the listener on the previous game is
     * removed first, so the view stops getting callbacks for a game it no longer shows.
     * updateUIWithGame then registers and paints the new game, or leaves that to
     * onAttachedToWindow if the view is not attached yet.
     */
    public void setGameId(int gameId) {
        if (mGameId != gameId) {
            if (mGameId != -1) {
                GameManager gm = GameManager.getInstance();
                GameInfo game = gm.findGameById(mGameId);
                if (game != null) {
                    game.removeOnStateChangedListener(this);
                }
            }

            mGameId = gameId;

            updateUIWithGame();
        }
    }

    /**
     * This value is written to the game as its download, install and launch source; it defaults to
     * 0.
     */
    public void setGameSource(int source) {
        mGameSource = source;
    }

    public void setController(FragmentController controller) {
        mController = controller;
    }

    /**
     * Posting runs the click later on the UI thread through the container's own performClick, so
     * it takes the same listener path as a real tap; the null check drops it if the container has
     * not been bound yet.
     */
    public void performGameIconClick() {
        post(new Runnable() {

            @Override
            public void run() {
                if (mIconContainer != null) {
                    mIconContainer.performClick();
                }
            }
        });
    }

    /**
     * Does nothing if GameManager does not know the id. An event named from the statistics
     * position is logged before the state switch, e.g. position 3 gives GamePosition_3. States 0,
     * 2 and 4 use mController, so setController must have been called first.
     */
    private void performGameAction() {
        final GameManager gm = GameManager.getInstance();
        final GameInfo game = gm.findGameById(mGameId);
        if (game != null) {
            int state = game.getState();
            int postion = getStatisticsPosition();
            String eventName = "GamePosition_" + postion;
            Statistics.onEvent(getContext(), eventName);
            switch (state) {
                // The tile's source is recorded on the game before the DownloadGames component is
                // asked to fetch it.
                case 0:
                    game.setDownloadSource(mGameSource);
                    mController.getComponent(DownloadGames.class).downloadGame(mGameId);
                    break;
                case 1:
                    // A tap in state 1 pauses the download only when the connect type is 2; any
                    // other type leaves the download running.
                    int type = AppUtils.getNetWorkConnectType();
                    if (type == 2) {
                        gm.pauseDownloadGame(mGameId);
                    }
                    break;
                case 2:
                    mController.getComponent(DownloadGames.class).downloadGame(mGameId);
                    break;
                case 3:
                // States 3 and 6 both install, tagging the install with this tile's source.
                case 6:
                    game.setInstallSource(mGameSource);
                    gm.installGame(mGameId);
                    break;
                case 4:
                    // The game is marked as launched and the point marker is hidden straight away,
                    // even when the update dialog below then delays the actual launch.
                    game.setIsLaunched(true);
                    mPoint.setVisibility(View.INVISIBLE);
                    // When an update is flagged and has not been prompted yet, the launch waits on
                    // a dialog instead of starting at once.
                    if (game.isNeedUpdate() && !game.isUpdatePrompted()) {
                        final DialogView dialog = DialogView.make(15);
                        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
                            @Override
                            public void onViewCreated(View view) {
                                // The text fields can only be filled once the dialog's view
                                // exists, so they are filled inside the created callback.
                                TextView title = (TextView) view.findViewById(R.id.title);
                                title.setText(getContext().getString(R.string.msg_app_update_title,
                                        game.getName()));

                                TextView version = (TextView) view.findViewById(R.id.version);
                                version.setText(game.getVersion());

                                TextView message = (TextView) view.findViewById(R.id.txt_msg);
                                message.setText(game.getUpdatePrompt());
                                view.findViewById(R.id.btn_cancel).setOnClickListener(
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancel marks the update as prompted so later taps
                                                // launch directly, then launches with this tile's
                                                // source.
                                                dialog.dismiss();
                                                game.setLaunchSource(mGameSource);
                                                game.setIsUpdatePrompted(true);
                                                Statistics
                                                        .onGameLaunched(getContext(), game);
                                                gm.launchGame(mGameId);
                                            }
                                        });
                                view.findViewById(R.id.btn_ok).setOnClickListener(
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // OK sets download source 11 through the forced
                                                // setter and downloads the game again instead of
                                                // launching it.
                                                game.setDownloadSourceForced(11);
                                                mController.getComponent(DownloadGames.class)
                                                        .downloadGame(mGameId);
                                            }
                                        });
                            }
                        });
                        dialog.show(mController.getFragmentManager());
                    } else {
                        game.setLaunchSource(mGameSource);
                        Statistics.onGameLaunched(getContext(), game);
                        gm.launchGame(mGameId);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Painting needs both attach and a real id, so whichever of onAttachedToWindow and setGameId
     * happens second does the work. The icon image is set only when a controller is present.
     */
    private void updateUIWithGame() {
        if (mIsAttached && mGameId != -1) {
            GameManager gm = GameManager.getInstance();
            GameInfo game = gm.findGameById(mGameId);
            if (game != null) {
                game.addOnStateChangedListener(this);

                if (mController != null) {
                    mController.getComponent(GameIconComponent.class).setGameIconWithGame(mIcon,
                            game);
                }
                mName.setText(game.getName());
                updateWithGameState(game.getState(), game);
            }
        }
    }

    @Override
    public void onStateChanged(int state, GameInfo game) {
        updateWithGameState(state, game);
    }

    /**
     * The point marker is hidden first, and only state 4 can show it again. States 0, 1, 3, 4, 5,
     * 6 and 7 each set their own views; state 2 and any other value leave them as they were, but
     * the corner tag is recomputed every time.
     */
    private void updateWithGameState(int state, GameInfo game) {
        mPoint.setVisibility(View.INVISIBLE);
        switch (state) {
            case 4:
                // When the app is in the background or the ring is not on screen, the ring is
                // hidden at once. Otherwise it is filled to 100 and hidden only when
                // onProgressDone fires after dismissProgress.
                if (AppUtils.isBackground() || !mProgressView.isShown()) {
                    mIcon.clearColorFilter();
                    mProgressView.setVisibility(View.INVISIBLE);
                } else {
                    mProgressView.setProgress(100);
                    mProgressView
                            .setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() {
                                @Override
                                public void onProgressDone() {
                                    mProgressView.setVisibility(View.INVISIBLE);
                                }
                            });
                    mProgressView.dismissProgress();
                }

                mStateInstall.setVisibility(View.INVISIBLE);
                mPoint.setVisibility(game.isIsLaunched() ? View.INVISIBLE : View.VISIBLE);
                mName.setText(game.getName());
                mTagUpdate.setVisibility(game.isNeedUpdate() ? View.VISIBLE : View.INVISIBLE);
                break;
            case 5:
                mStateInstall.setVisibility(View.INVISIBLE);
                mName.setText("正在安装...");
                mTagUpdate.setVisibility(View.INVISIBLE);
                break;
            case 3:
            case 6:
                mIcon.clearColorFilter();
                mProgressView.setVisibility(View.INVISIBLE);
                mStateInstall.setVisibility(View.VISIBLE);
                mName.setText(game.getName());
                mTagUpdate.setVisibility(View.INVISIBLE);
                break;
            case 0:
                // A gray multiply filter dims the icon. States 1, 3, 6 and 7 clear it, state 4
                // clears it only on the immediate-hide branch, and state 5 leaves it as it was.
                mIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

                mProgressView.setVisibility(View.INVISIBLE);
                mStateInstall.setVisibility(View.INVISIBLE);
                mName.setText(game.getName());
                mTagUpdate.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mIcon.clearColorFilter();
                // The progress view takes the icon's bitmap only once. The cast expects the
                // ImageView to hold a BitmapDrawable.
                if (!mProgressView.isIconSet()) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mIcon.getDrawable();
                    if (bitmapDrawable != null) {
                        mProgressView.setImageBitmap(bitmapDrawable.getBitmap());
                    }
                }
                // Integer percent: with 30 downloaded out of 120, this gives 30 * 100 / 120 = 25.
                mProgressView.setProgress((int) (game.getDownloadedSize() * 100 / game
                        .getFileSize()));

                mStateInstall.setVisibility(View.INVISIBLE);
                mName.setText("正在载入...");
                mTagUpdate.setVisibility(View.INVISIBLE);
                break;
            case 7:
                mIcon.clearColorFilter();
                if (!mProgressView.isIconSet()) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mIcon.getDrawable();
                    if (bitmapDrawable != null) {
                        mProgressView.setImageBitmap(bitmapDrawable.getBitmap());
                    }
                }
                mProgressView.setVisibility(View.VISIBLE);
                mStateInstall.setVisibility(View.INVISIBLE);
                mName.setText("等待中...");
                mTagUpdate.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        setTagWithStatus(state, game.getTagStatus());
    }

    /**
     * Chooses the corner image from the tag status. Statuses 2, 3 and 4 are hidden once the game
     * is in state 4, while statuses 5 and 6 show in every state; any other status hides the tag.
     */
    private void setTagWithStatus(int gameState, int status) {
        switch (status) {
            case 2:
                if (4 == gameState) {
                    mTagNew.setVisibility(View.INVISIBLE);
                    break;
                }
                mTagNew.setImageResource(R.drawable.tag_new);
                mTagNew.setVisibility(View.VISIBLE);
                break;
            case 3:
                if (4 == gameState) {
                    mTagNew.setVisibility(View.INVISIBLE);
                    break;
                }
                mTagNew.setImageResource(R.drawable.tag_rec);
                mTagNew.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (4 == gameState) {
                    mTagNew.setVisibility(View.INVISIBLE);
                    break;
                }
                mTagNew.setImageResource(R.drawable.tag_hot);
                mTagNew.setVisibility(View.VISIBLE);
                break;
            case 5:
                mTagNew.setImageResource(R.drawable.tag_activity);
                mTagNew.setVisibility(View.VISIBLE);
                break;
            case 6:
                mTagNew.setImageResource(R.drawable.tag_huafei);
                mTagNew.setVisibility(View.VISIBLE);
                break;
            default:
                mTagNew.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The position becomes the suffix of the event name logged on each tap.
     */
    public void setStatisticsPosition(int position) {
        mStatisticsPosition = position;
    }

    public int getStatisticsPosition() {
        return mStatisticsPosition;
    }

    private FragmentController mController;
    /**
     * -1 means no game is bound; every lookup and listener step is skipped while it holds.
     */
    private int mGameId = -1;
    private boolean mIsAttached;
    private View mIconContainer;
    public ImageView mIcon;
    private ProgressView mProgressView;
    private TextView mName;
    private View mStateInstall;
    private ImageView mTagNew;
    private View mPoint;
    private View mTagUpdate;
    private int mStatisticsPosition;
    /**
     * Passed to the game as its download, install and launch source; set through setGameSource.
     */
    private int mGameSource = 0;

    private static final String TAG = GameIconView.class.getSimpleName();

}
