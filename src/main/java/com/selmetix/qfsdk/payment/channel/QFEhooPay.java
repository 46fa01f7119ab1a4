/*
 * Pays an order through the Ehoo SDK. onPay parses serverExtraParams, configures a PayOption with
 * the pay point, date and order id, styles its dialog with setYfUIOne, and starts Pay with a
 * listener that maps the ResultBean onto the QFPaymentListener. The static mcontext is written by
 * onPay and read by setYfUIOne and getResId, so those helpers rely on it having been set and all
 * instances share the context of the last caller. generateOrder and applyDPFloat do not use that
 * state.
 */
package com.selmetix.qfsdk.payment.channel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.selmetix.qfsdk.common.Logger;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.ehoo.app.OnPayListener;
import com.ehoo.app.Pay;
import com.ehoo.app.PayOption;
import com.ehoo.app.ResultBean;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QFEhooPay extends QFPaymentChannel {

	static Context mcontext;
	private QFEhooPay mehoopay;
	private String TAG = QFEhooPay.class.getSimpleName();
	/**
	 * Builds a 20-character string, drawing each character with java.util.Random from the 62
	 * letters and digits in basis.
	 */
	public static final String generateOrder() {
		String basis = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		String serial = "";
		Random rand = new Random();
		for (int i = 0; i < 20; i++) {
			int index = rand.nextInt(basis.length());
			serial += basis.charAt(index);
		}
		return serial;
	}
	/**
	 * Converts dp to pixels with the display density; for example 292 dp at density 2.0 gives
	 * 584.0.
	 */
	public static float applyDPFloat(Context context, float value) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}
	/**
	 * Styles the Ehoo dialog: the background is the assets PNG named after the pay point code at a
	 * base size of 292 by 205 dp, with a 31 dp close button at the top right and an 85 by 40 dp OK
	 * button centred at the bottom. The close button's margins start at 7 dp and the OK button's
	 * bottom margin at 28 dp.
	 */
	public static void setYfUIOne(PayOption payOption,String strPayCode) {
		String dialogbg = "assets:/"+strPayCode+".png";
		int contentbgWH = (int) applyDPFloat(mcontext, 292);
		int contentHeight = (int) applyDPFloat(mcontext, 205);
		int closebtnwh = (int) applyDPFloat(mcontext, 7);
		int okbtnRight = (int) applyDPFloat(mcontext, 28);

		ViewGroup.LayoutParams vipImageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		vipImageParams.width = contentbgWH;
		vipImageParams.height = contentHeight;

		// scale the dialog down to the screen width if it is too wide
		WindowManager wm = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
		// When the dialog is wider than the screen, the height and both margins are scaled by
		// screen width over dialog width, multiplying before dividing. For example, a 876 by 615
		// px dialog on a 720 px screen gets height 615*720/876 = 505. The button sizes are not
		// scaled.
		if (vipImageParams.width > wm.getDefaultDisplay().getWidth()){
			vipImageParams.height = vipImageParams.height*wm.getDefaultDisplay().getWidth()/vipImageParams.width;
			closebtnwh = closebtnwh*wm.getDefaultDisplay().getWidth()/vipImageParams.width;
			okbtnRight = okbtnRight*wm.getDefaultDisplay().getWidth()/vipImageParams.width;
			// The width is assigned last because the three lines above divide by the old width.
			vipImageParams.width = wm.getDefaultDisplay().getWidth();
		}


		Resources res = mcontext.getResources();
		// Drawables are looked up by name in the host package at runtime, so bokecancelup and
		// bokeconfirmup must exist there; getIdentifier returns 0 for a name it cannot find.
		int cancelup_rid = getResId("drawable", "bokecancelup");
		Drawable cancleDrawable = mcontext.getResources().getDrawable(cancelup_rid);
		RelativeLayout.LayoutParams closeparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeparams.rightMargin = closebtnwh;
		closeparams.topMargin = closebtnwh;
		closeparams.width = (int) applyDPFloat(mcontext, 31);
		closeparams.height = (int) applyDPFloat(mcontext, 31);

		int confirmup_rid = getResId("drawable", "bokeconfirmup");
		Drawable okDrawable = mcontext.getResources().getDrawable(confirmup_rid);
		RelativeLayout.LayoutParams okBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		okBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		okBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		okBtnParams.bottomMargin = okbtnRight;
		okBtnParams.width = (int) applyDPFloat(mcontext, 85);
		okBtnParams.height = (int) applyDPFloat(mcontext, 40);

		payOption.setVipBgImageUI(dialogbg, vipImageParams);
		payOption.setOKButtonUI(okBtnParams, okDrawable);
		payOption.setCancleButtonUI(closeparams, cancleDrawable);
	}
	@Override
	public void onPay(Context context,final QFPaymentOrder order,final QFPaymentListener listener, final boolean needValidate, boolean isQuickly) {
		// A cancelled channel returns without calling the listener.
		if (!mIsCancelled) {
            mcontext = context;
            JSONObject obj;
            try {
                mcontext = context;//得到context
                obj = new JSONObject(order.serverExtraParams);
                
                // Kept so the SDK callback can call validateOrderWithServer on this channel.
                mehoopay = this;//将QFehooPay复制到mEhooPay中
                Pay pay = new Pay(context);
                // 实例化PayOption
                PayOption payOption = new PayOption();
                // 嵌入指定计费点
                payOption.setOpenChargePoint(obj.getString("payPointNum"));
                // 设置时间
                payOption.setOrderDate(obj.getString("date"));
                // 设置订单号
                payOption.setOrderID(order.id);
                // 设置默认手机号码
                payOption.setPhone("0");
                // The pay point code also names the dialog background image in assets.
                setYfUIOne(payOption,obj.getString("payPointNum"));
                pay.setPayOptions(payOption);
                // 设置支付回调监听
                pay.setOnPayListener(new OnPayListener() {
                    @Override
                    public boolean onPostPayResult(ResultBean result) {
                        Logger.e("result.getDetailCode()="+result.getDetailCode());
                        Logger.e("result.getType()="+result.getType());
                        // Success goes through server validation when needValidate is set,
                        // otherwise straight to onSuccess.
                        if (result != null && result.isSuccess()){// 支付成功
                            if (needValidate){
                                
                                mehoopay.validateOrderWithServer(order, listener);
                            } else {
                                if (listener != null){
                                    listener.onSuccess(order);
                                }
                            }
                        } else if (result!=null && (result.getDetailCode()==0x00010105 || result.getDetailCode()==0x00010107 || 
                                result.getDetailCode()==0x00010108 || result.getDetailCode()==0x00010109 
                                || result.getDetailCode()==0x0001010A || result.getDetailCode()==0x00010010) && 
                                (result.getType()==1
                                || result.getType()==2
                                || result.getType()==3)){
                            // One of the listed detail codes together with type 1, 2 or 3 counts
                            // as cancellation and calls both onCancel overloads.
                            if (listener != null){
                                listener.onCancel();
                                listener.onCancel(order);
                            }
                        } else if(result!=null && result.isHideMessage()){
                            // Results flagged isHideMessage become failure -3; every remaining
                            // outcome becomes -1.
                            if (listener != null){
                                 listener.onFailed(-3, order);//-3 隐藏掉
                             }
                        } else {
                            if (listener != null){
                                listener.onFailed(-1, order);
                            }
                        }
                        return true;
                    }
                });
                pay.start();// 启动支付
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Unparsable serverExtraParams or a missing payPointNum or date ends as failure -1
                // before the SDK is started.
                if (listener != null){
                    listener.onFailed(-1, order);
                }
            }
            
        }
		
	}

	private void Logger(String string) {
	}
	/**
	 * Resolves a resource id by type and name in mcontext's package, as in getResId("drawable",
	 * "bokecancelup"); mcontext must already be set.
	 */
	public static int getResId(String variableName, String resName) {
		return mcontext.getResources().getIdentifier(resName, variableName,
				mcontext.getPackageName());
	}
}
