/*
 * Starts a game download by id, asking for confirmation first when the network type reported by
 * AppUtils is 2. It looks the game up in GameManager and records it as recently played. It then
 * either calls GameManager.downloadGame directly or shows a dialog whose continue button does so.
 * An empty apk URL gives a toast instead, and an unknown id does nothing. The dialog message uses
 * the layout's own text as a format template, fills it with the game name and size in millions of
 * bytes, and colours both values by character offsets.
 */
package com.selmetix.chesshall.controller.component;

import android.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.text.DecimalFormat;

public class DownloadGames extends ControllerComponent{
    private BaseController controller;
    /**
     * Refreshed from the controller on each downloadGame call; stays null if the controller is
     * neither an activity nor a fragment controller.
     */
    private FragmentManager fragmentManager;

    public DownloadGames() {
        controller = null;
        fragmentManager = null;
    }

    public void downloadGame(final int id) {
        controller = getController();
        if (controller instanceof ActivityController) {
            fragmentManager = ((ActivityController)controller).getFragmentManager();
        }
        else if (controller instanceof FragmentController) {
            fragmentManager = ((FragmentController)controller).getFragmentManager();
        }

        final GameManager gm = GameManager.getInstance();
        final GameInfo game = gm.findGameById(id);

        if (game != null) {
            if (game.getApkUrl().length() > 0) {
                // The game counts as recently played as soon as a download is requested, even if
                // the user then leaves the dialog.
                gm.addRecentPlayedGame(id);
                if (AppUtils.getNetWorkConnectType() == 2) {
                    final DialogView Dialog = DialogView.make(8);
                    Dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
                        @Override
                        public void onViewCreated(View view) {
                            TextView msg = (TextView) view.findViewById(R.id.txt_msg);
                            View btnExit;
                            if (msg != null)
                            {
                                String Name = game.getName();
                                float Size = game.getFileSize();
                                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                                // The size is shown in millions of bytes with two decimals and no
                                // forced leading digit: 12,345,678 gives "12.35" and 512,000 gives
                                // ".51".
                                String s = decimalFormat.format(Size / 1000000f);
                                String text1 = msg.getText().toString();
                                String text = String.format(text1, Name, s);
                                SpannableStringBuilder style = new SpannableStringBuilder(text);
                                // The game name starts at a fixed offset of 12 in the message template
                                style.setSpan(new ForegroundColorSpan(0xffffef81), 12, 12 + Name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                // Colours the size text. The span starts one character after the
                                // name and runs four characters past the length of s, so for Name
                                // "Chess" and s "12.35" it covers offsets 18 to 26.
                                style.setSpan(new ForegroundColorSpan(0xff00f6ff), 12 + Name.length() + 1, 12 + Name.length() + s.length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                msg.setText(style);
                            }

                                btnExit = view.findViewById(R.id.checkdownload_exit);
                                AppUtils.setClickZoomEffect(btnExit);
                                btnExit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Dialog.dismiss();
                                    }
                                });

                                // btnExit is reused for all three buttons; this one, like the exit
                                // button, only closes the dialog.
                                btnExit = view.findViewById(R.id.checkdownload_down);
                                AppUtils.setClickZoomEffect(btnExit);
                                btnExit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Dialog.dismiss();
                                    }
                                });
                                // Only continue records the download start and hands the id to
                                // GameManager before closing.
                                btnExit = view.findViewById(R.id.checkdownload_continue);
                                AppUtils.setClickZoomEffect(btnExit);
                            btnExit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Statistics.onGameDownloadStarted(getContext(), game);
                                        gm.downloadGame(id, true);
                                        Dialog.dismiss();
                                    }
                                });

                            }
                        });
                    Dialog.show(fragmentManager);
                }
                else {
                    // Other network types start the download at once, with the same statistics
                    // call and flag.
                    Statistics.onGameDownloadStarted(getContext(), game);
                    gm.downloadGame(id, true);
                }
            }
            else {
                ToastView.show(R.string.msg_download_faild_invalid_url);
            }
        }
    }
}
