/*
 * Checks the server for a newer app version and, when one is offered, takes the user through a
 * confirm dialog, then a progress dialog, then an install. checkHallUpdate sends the version
 * request and picks a forced or an optional confirm dialog from the ack. The OK button leads to
 * downloadHall, which finds a storage directory, shows a cancellable progress dialog and runs a
 * FileDownloadExecutor whose completion hands the file to the package installer. The
 * OnUpdateHallCancelledListener given to checkHallUpdate is passed through every step. The dialog
 * listener set by setDialogViewListener is shared by all the dialogs and is told when one appears
 * or goes away.
 */
package com.selmetix.chesshall.controller.component;

import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.network.FileDownloadExecutor;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.LocalStorage;
import com.selmetix.chesshall.util.PackageUtils;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.ToastView;

import java.io.File;

public class CheckUpdateComponent extends ControllerComponent {
    /**
     * Optional observer set through setDialogViewListener; it is told when the confirm dialog's
     * view is created and whenever a flow here closes a dialog, and null means nobody is told.
     */
    private MainActivityController.DialogViewListener mlistener;

    /**
     * Callbacks reporting how an update check ended; onSuccess can later be followed by onCancel
     * for the same check when the user declines or the download stops.
     */
    public interface OnUpdateHallCancelledListener {
        public void onCancel();
        public void onSuccess();
        public void onNoUpdate();
    }

    /**
     * Builds the version request from the user id, current version name and channel, then routes
     * the answer. updateResult 2 with canForceUpdate set gives a dialog without a cancel button,
     * updateResult 1 gives one with it, and anything else ends in onNoUpdate. For example, an ack
     * with updateResult 2 and canForceUpdate false reports no update.
     */
    public void checkHallUpdate(final boolean canForceUpdate, final OnUpdateHallCancelledListener listener) {
        final BaseController controller = getController();
        Protocols.VersionCheckReq req = new Protocols.VersionCheckReq();
        req.userId = AppUtils.getUserId();
        req.version = AppUtils.getChessHallVersionName();
        req.userChannel = AppUtils.getUserChannel();
        controller.getNetworkLoader().get(req, Protocols.VersionCheckAck.class,
                new INetworkLoader.LoaderCallback<Protocols.VersionCheckAck>() {
                    @Override
                    public void onLoadCompleted(Protocols.VersionCheckAck ack) {
                        if (canForceUpdate && ack.updateResult == 2) {
                            showUpdateConfirmDialog(true, listener, ack);
                            // onSuccess fires right after the dialog is requested, before the user
                            // presses anything, so it only means an update was offered.
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else if ( ack.updateResult == 1) {
                            showUpdateConfirmDialog(false, listener, ack);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            if (listener != null) {
                                listener.onNoUpdate();
                            }
                        }
                    }

                    // A failed request is also reported as onNoUpdate, so callers cannot tell an
                    // error from an up-to-date app.
                    @Override
                    public void onError(Protocols.VersionCheckAck ack) {
                        if (listener != null) {
                            listener.onNoUpdate();
                        }
                    }
                });
    }

    public void setDialogViewListener(MainActivityController.DialogViewListener listener) {
        mlistener = listener;
    }

    /**
     * Shows the non-cancellable confirm dialog filled from the ack; its widgets are wired in
     * onViewCreated because the view exists only once the dialog has been created.
     */
    private void showUpdateConfirmDialog(final boolean forceUpdate, final OnUpdateHallCancelledListener listener, final Protocols.VersionCheckAck ack) {
        final DialogView dialog = DialogView.make(1);
        dialog.setCancelable(false);
        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
            @Override
            public void onViewCreated(final View v) {
                final TextView txtVersion = (TextView) v.findViewById(R.id.version);
                txtVersion.setText(ack.version);
                final TextView txtDesc = (TextView) v.findViewById(R.id.txt_msg);
                txtDesc.setText(ack.describe);
                // OK closes this dialog, records the event and moves on to downloadHall with the
                // same listener.
                View btnOk = v.findViewById(R.id.btn_ok);
                AppUtils.setClickZoomEffect(btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Statistics.onEvent(getController().getContext(), "Update_OK");
                        downloadHall(ack, listener);
                    }
                });
                View btnCancel = v.findViewById(R.id.btn_cancel);
                AppUtils.setClickZoomEffect(btnCancel);
                // In forced mode the cancel button is hidden and gets no handler, and with
                // setCancelable(false) OK is the only way out.
                if (forceUpdate) {
                    btnCancel.setVisibility(View.GONE);
                } else {
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onCancel();
                            }
                            if (mlistener != null) {
                                mlistener.onDialogViewDismiss();
                            }
                            Statistics.onEvent(getController().getContext(), "Update_Cancel");
                        }
                    });
                }
                // Reported on view creation, so the show notice comes once the layout exists
                // rather than when show() is called.
                if (mlistener != null) {
                    mlistener.onDialogViewShow();
                }
            }
        });
        // The fragment manager comes from whichever controller kind owns this component; for any
        // other controller kind no dialog is shown.
        final BaseController controller = getController();
        if (controller instanceof ActivityController) {
            dialog.show(((ActivityController)controller).getFragmentManager());
        }
        else if (controller instanceof FragmentController) {
            dialog.show(((FragmentController)controller).getFragmentManager());
        }
    }

    /**
     * Downloads the package named in the ack into a storage directory while a non-cancellable
     * progress dialog with its own cancel button is shown. Each exit that ends the flow without
     * installing reports onCancel and a dialog dismissal.
     */
    private void downloadHall(final Protocols.VersionCheckAck ack, final OnUpdateHallCancelledListener listener) {
        final DialogView dialog = DialogView.make(2);
        dialog.setCancelable(false);
        File dir = LocalStorage.getAvaliableDir("apks", ack.packSize, true);
        // No directory was found, so the flow ends here with a storage toast, before any dialog or
        // download is created.
        if (dir == null) {
            ToastView.show(R.string.msg_download_faild_storage);
            if (listener != null) {
                listener.onCancel();
            }
            if (mlistener != null) {
                mlistener.onDialogViewDismiss();
            }
            return;
        }
        // The downloader is built before the dialog listener because the cancel button's handler
        // needs this final reference to stop it.
        final FileDownloadExecutor downloader = new FileDownloadExecutor(ack.updateURL, ack.packSize, dir, new FileDownloadExecutor.DownloadCallback() {
            @Override
            public void onFailed(int status) {
                dialog.dismiss();
                ToastView.show(R.string.msg_download_faild_network);
                if (listener != null) {
                    listener.onCancel();
                }
                if (mlistener != null) {
                    mlistener.onDialogViewDismiss();
                }
            }

            @Override
            public void onDownloading(long downloadBytes, long totalBytes) {
                // Progress may arrive before the dialog view exists, and those updates are
                // skipped. The percentage uses integer division, so 2,999,999 of 12,000,000 bytes
                // shows "(24%)" rather than 25.
                if(dialog.getView()!=null){
                    TextView txtProgress = (TextView) dialog.getView().findViewById(R.id.progress);
                    if (txtProgress != null) {
                        final long percentage = 100L * downloadBytes / totalBytes;
                        final String text = "(" + percentage + "%)";
                        txtProgress.setText(text);
                    }
                }
            }

            @Override
            public void onDownloadCompleted(String downloadUrl, File destFile) {
                final String absPath = destFile.getAbsolutePath();
                // A file in internal storage is made readable by everyone, not only its owner, so
                // the installer started by installNormal can open it.
                if (LocalStorage.isInternalFile(absPath)) {
                    destFile.setReadable(true, false);
                }
                dialog.dismiss();
                if (mlistener != null) {
                    mlistener.onDialogViewDismiss();
                }
                PackageUtils.installNormal(getController().getContext(), absPath);
            }
        });

        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
            @Override
            public void onViewCreated(final View v) {
                View btnCancel = v.findViewById(R.id.btn_cancel);
                AppUtils.setClickZoomEffect(btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        downloader.stop();
                        if (listener != null) {
                            listener.onCancel();
                        }
                        if (mlistener != null) {
                            mlistener.onDialogViewDismiss();
                        }
                    }
                });
            }
        });
        final BaseController controller = getController();
        if (controller instanceof ActivityController) {
            dialog.show(((ActivityController)controller).getFragmentManager());
        }
        else if (controller instanceof FragmentController) {
            dialog.show(((FragmentController)controller).getFragmentManager());
        }
        // The download starts only after the progress dialog has been asked to show.
        downloader.start();
    }
}
