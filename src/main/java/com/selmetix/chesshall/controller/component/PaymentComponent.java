package com.selmetix.chesshall.controller.component;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.selmetix.chesshall.controller.base.ControllerComponent;
import com.selmetix.chesshall.model.GameManager;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.qfsdk.QFSDK;
import com.selmetix.qfsdk.transaction.QFPay;
import com.selmetix.qfsdk.transaction.QFPayCallback;
import com.selmetix.qfsdk.transaction.QFPayResult;

public class PaymentComponent extends ControllerComponent {
	/**
	 * 购买金币
	 *
	 * @param productId
	 *            计费ID
	 * @param productName
	 *            计费名称
	 * @param price
	 *            价格
	 */
	public void purchaseCoin(String productId, String productName, int price) {
		QFPay request = new QFPay();// 支付请求数据类
		request.productId = productId;// 计费ID
		request.productName = productName; // 商品名称
		request.price = price; // 价格
		request.needValidateOrder = true; // 是否校验订单
		// The game order ID is the current clock time in milliseconds as a decimal string, taken
		// fresh on every call.
		request.gameOrder = String.valueOf(System.currentTimeMillis());
		// isQuickPay：是否使用快捷支付
		request.isQuickPay = false;
		initSDK();
		// 设置游戏的AppID和AppKey
		QFSDK.setAppID_Key(
				AppUtils.getApplicationMetaDataValue(getContext(), "QF_APP_ID"),
				AppUtils.getApplicationMetaDataValue(getContext(),
						"QF_APP_KEY"));
		// The app ID and key set just above are read from application meta-data on every purchase,
		// and pay is called only after they are set.
		QFSDK.pay(request, new QFPayCallback() {
			/**
			 * 支付回调
			 * 
			 * @param result
			 *            -支付结果实体
			 * @param request
			 *            -支付请求数据实体
			 */
			@Override
			public void onCallback(QFPayResult result, QFPay request) {
				if (result.isSuccess()) {// 判断支付是否成功
					// 支付成功
					Toast.makeText(getController().getContext(), "支付成功",
							Toast.LENGTH_LONG).show();
				} else {// 支付失败
					// A -2 status shows no toast. Every status other than -2 and -305 falls
					// through to the generic failure toast.
					if (-2 == result.statusCode) {// 点击返回键
						// 游戏自行处理
					} else if (-305 == result.statusCode) {// 支付失败：无法连接网络
						Toast.makeText(getController().getContext(),
								"无法连接网络", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(getController().getContext(), "支付失败",
								Toast.LENGTH_LONG).show();						
					}
				}
			}
		});
	}

	/** Starts the SDK on this screen with the logged-in user, in the extras a game is launched with. */
	private void initSDK() {
		Intent intent = new Intent().putExtras(GameManager.getInstance().getUserExtras());
		QFSDK.dispose();
		QFSDK.init((Activity) getContext(), intent, AppUtils.getApplicationMetaDataValue(getContext(), "QF_APP_ID"),
				AppUtils.getApplicationMetaDataValue(getContext(), "QF_APP_KEY"), true);
	}
}
