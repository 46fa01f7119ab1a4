/*
 * Shows a gift-pack offer dialog. init finds the owning controller's fragment manager and asks the
 * server for the current offer while a loading view is shown. If the reply has isFirstBuy equal to
 * 0, the user is sent to secondary page 16 instead; otherwise the offer is saved to the local
 * BIG_GIFT_INFO record and the dialog is built from that record. On a network error, the cached
 * offer is still shown if an earlier fetch completed. The dialog draws the price, coins and bonus
 * amount with per-digit drawables, and its get button starts a purchase through PaymentComponent.
 */
package com.selmetix.chesshall.controller.component;

import android.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.MainActivityController;
import com.selmetix.chesshall.controller.base.ActivityController;
import com.selmetix.chesshall.controller.base.BaseController;
import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.model.INetworkLoader;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.DialogView;
import com.selmetix.chesshall.view.custom.LoadingView;

import java.util.ArrayList;

/**
 * 大礼包组件
 *
 */
public class BigGift extends ControllerComponent {
    private static final String TAG = BigGift.class.getSimpleName();

    /**
     * Filled in by init. Every other method here uses this field and the fragment manager, so init
     * must run first.
     */
    private BaseController controller  = null;
    /**
     * Stays null when the controller is neither an ActivityController nor a FragmentController.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Optional. It is told when the dialog's views are created and when either button closes the
     * dialog.
     */
    private MainActivityController.DialogViewListener mListener = null;

    public void init() {
        init(null);
    }

    public void init(MainActivityController.DialogViewListener l) {
        controller = getController();
        mListener = l;
        if (controller instanceof ActivityController) {
            fragmentManager = ((ActivityController) controller).getFragmentManager();
        } else if (controller instanceof FragmentController) {
            fragmentManager = ((FragmentController) controller).getFragmentManager();
        }
        getBigGiftMessageFromServer();
    }

	/**
	 * 从服务器获取大礼包信息
	 */
	private void getBigGiftMessageFromServer(){
		// The cached copy under BIG_GIFT_INFO is read before the request so onError can still show a
		// gift fetched earlier.
		final Models.BigGiftInfo bigGiftInfo = controller.getLocalLoader().get(Models.BIG_GIFT_INFO,
                Models.BigGiftInfo.class);
		LoadingView.show(fragmentManager);
        // The user id and token are read from the locally stored USER_INFO record and sent with
        // the request.
        Models.UserInfo userInfo = controller.getLocalLoader().get(
                Models.USER_INFO, Models.UserInfo.class);
        Protocols.BigGiftReq req = new Protocols.BigGiftReq();
        req.userId = userInfo.id;
        req.token  = userInfo.token;

		controller.getNetworkLoader().get(req, Protocols.BigGiftAck.class,
				new INetworkLoader.LoaderCallback<Protocols.BigGiftAck>() {

			@Override
			public void onLoadCompleted(Protocols.BigGiftAck ack) {
				if(ack.isFirstBuy == 0){
					Statistics.onEvent(getContext(), "Charge_UserInfo");
					controller.enterSecondaryPage(16);
				}else{
					// The reply is copied into the object read before the request and then saved.
					// showDialogView reads the record back from the local loader rather than using
					// this object.
					bigGiftInfo.id = ack.id;
					bigGiftInfo.price = ack.price;
					bigGiftInfo.coins = ack.coins;
					bigGiftInfo.giving =ack.giving;
					bigGiftInfo.describe = ack.describe;
					bigGiftInfo.isGetInfoDone = true;
					bigGiftInfo.isFirstBuy = ack.isFirstBuy;
					controller.getLocalLoader().save(Models.BIG_GIFT_INFO, bigGiftInfo);
					showDialogView();
				}
				// The loading view is dismissed in both branches, after the page switch or the
				// dialog show call.
				LoadingView.dismiss(fragmentManager);
			}

			@Override
			public void onError(Protocols.BigGiftAck ack) {
				LoadingView.dismiss(fragmentManager);
				// isGetInfoDone is set true only after a successful fetch, so on error the dialog
				// appears only if an earlier fetch was cached.
				if (bigGiftInfo.isGetInfoDone) {
					showDialogView();
				}
				Log.e(TAG, "#getBigGiftInfoFailed!");
			}
		});
	}

	private void showDialogView() {
        final Models.BigGiftInfo bigGiftInfo = controller.getLocalLoader().get(
                Models.BIG_GIFT_INFO, Models.BigGiftInfo.class);
        final DialogView dialog = DialogView.make(9);
        dialog.setOnDialogViewCreatedListener(new DialogView.OnDialogViewCreatedListener() {
            @Override
            public void onViewCreated(final View view) {
                // Each of the three containers holds its own num_1 to num_4 images, so the same
                // ids resolve to different views in each subtree.
                setRMBNum(view.findViewById(R.id.rmb_num), bigGiftInfo.price);
                setCoinNum(view.findViewById(R.id.coin_num), bigGiftInfo.coins);
                setDiamondNum(view.findViewById(R.id.diamond_num), bigGiftInfo.giving);
                View exit = view.findViewById(R.id.recharge_bag_exit);
                AppUtils.setClickZoomEffect(exit);
                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onDialogViewDismiss();
                        }
                    }
                });

                View toGet = view.findViewById(R.id.btn_get);
                AppUtils.setClickZoomEffect(toGet);
                toGet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Statistics.onEvent(controller.getContext(), "Main_Charge_Bag_Get");

                        PaymentComponent component = controller.getComponent(PaymentComponent.class);
                        // The purchase is started with the gift id as a string, its describe text
                        // and its price. The dialog closes at once, without waiting for the
                        // purchase result.
                        component.purchaseCoin(String.valueOf(bigGiftInfo.id), bigGiftInfo.describe, bigGiftInfo.price);
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onDialogViewDismiss();
                        }
                    }
                });

                if (mListener != null) {
                    mListener.onDialogViewShow();
                }
            }
        });
        dialog.show(fragmentManager);
    }

	private void setRMBNum(View rootView, int rmbnum) {
		ImageView num1 = (ImageView) rootView.findViewById(R.id.num_1);
		ImageView num2 = (ImageView) rootView.findViewById(R.id.num_2);

		// Shows two digits. For example, a price of 68 gives tens 6 and units 8, so the drawables
		// checkin_num6 and checkin_num8 are used.
		int rmb1 = rmbnum / 10;
		if (rmb1 == 0) {
			// A zero tens digit hides the first image instead of showing a leading zero. For a
			// price of 6, only checkin_num6 is shown. The units image is always set.
			num1.setVisibility(View.GONE);
		} else {
			int resId1 = getContext().getResources().getIdentifier(
				"checkin_num" + rmb1, "drawable", getContext().getPackageName());
			num1.setImageResource(resId1);
		}

		int resId2 = getContext().getResources().getIdentifier(
				"checkin_num" + rmbnum % 10, "drawable", getContext().getPackageName());
		num2.setImageResource(resId2);
	}

	/**
	 * Uses the same two-image digit layout as setRMBNum, applied to the coin count.
	 */
	private void setCoinNum(View rootView, int coinNum) {
		ImageView num1 = (ImageView) rootView.findViewById(R.id.num_1);
		ImageView num2 = (ImageView) rootView.findViewById(R.id.num_2);

		int coin1 = coinNum / 10;
		if (coin1 == 0) {
			num1.setVisibility(View.GONE);
		} else {
			int resId1 = getContext().getResources().getIdentifier(
				"checkin_num" + coin1, "drawable", getContext().getPackageName());
			num1.setImageResource(resId1);
		}

		int resId2 = getContext().getResources().getIdentifier(
				"checkin_num" + coinNum % 10, "drawable", getContext().getPackageName());
		num2.setImageResource(resId2);
	}

	private void setDiamondNum(View rootView, int diamondNum) {
        final ImageView num1 = (ImageView) rootView.findViewById(R.id.num_1);
        final ImageView num2 = (ImageView) rootView.findViewById(R.id.num_2);
        final ImageView num3 = (ImageView) rootView.findViewById(R.id.num_3);
        final ImageView num4 = (ImageView) rootView.findViewById(R.id.num_4);
        ArrayList<Integer> diamondNums = new ArrayList<>();
        // 从低位到高位拆分各位数字
        int dNum = diamondNum;
        // Digits are collected least significant first: 1250 gives [0, 5, 2, 1].
        while (dNum / 10 != 0) {
            diamondNums.add(dNum % 10);
            dNum = dNum / 10;
        }
        // For 0 the loop does not run and this check skips the zero, so the list is empty and no
        // image is changed.
        if (dNum != 0) {
            diamondNums.add(dNum);
        }
        int size = diamondNums.size();
        int item;
        // Walking the list from its end puts the most significant digit in num1. For 1250: i=3
        // gives case 1 with digit 1, i=2 gives case 2 with 2, i=1 gives case 3 with 5, and i=0
        // gives case 4 with 0.
        for (int i = (size - 1); i >= 0; i--) {
            item = diamondNums.get(i);
            switch (size - i) {
                case 1:
                    num1.setImageResource(getResIdByFileName("checkin_num" + item));
                    break;
                case 2:
                    num2.setImageResource(getResIdByFileName("checkin_num" + item));
                    break;
                case 3:
                    // num3 and num4 are made visible only when the number has that many digits. A
                    // fifth digit, counting from the most significant, reaches the default branch
                    // and is not drawn.
                    num3.setVisibility(View.VISIBLE);
                    num3.setImageResource(getResIdByFileName("checkin_num" + item));
                    break;
                case 4:
                    num4.setVisibility(View.VISIBLE);
                    num4.setImageResource(getResIdByFileName("checkin_num" + item));
                    break;
                default:
                    break;
            }
        }
	}

    /**
     * Looks up a drawable by name at runtime through Resources.getIdentifier, which returns 0 when
     * no drawable has that name.
     */
    private int getResIdByFileName(final String fileName) {
        return getContext().getResources().getIdentifier(fileName, "drawable", getContext().getPackageName());
    }
}
