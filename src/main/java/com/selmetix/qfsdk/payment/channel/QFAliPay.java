/*
 * Pays an order through the Alipay SDK. onPay builds a key="value" order string from the order and
 * the JSON in serverExtraParams, signs it with SHA1WithRSA using the PKCS#8 private key from that
 * JSON, appends the URL-encoded signature and the sign type, and runs PayTask.pay on a new thread.
 * The raw result is posted to mHandler, which parses it with Result and maps the status to toasts
 * and listener calls, going through validateOrderWithServer first when validation is required. The
 * handler and onCashierActivityResult read the context, order, listener and validation flag that
 * onPay or the QFSMSPay constructor stored in fields.
 */
package com.selmetix.qfsdk.payment.channel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.selmetix.qfsdk.QFCashier;
import com.selmetix.qfsdk.payment.QFPaymentListener;
import com.selmetix.qfsdk.payment.QFPaymentOrder;
import com.selmetix.qfsdk.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class QFAliPay extends QFPaymentChannel{
    
    /**
     * The tag is the cashier class name, so this channel logs under that tag.
     */
    private static final String TAG = QFCashier.class.getSimpleName();
    
    /**
     * Message codes for mHandler: SDK_PAY_FLAG carries the PayTask result string, and
     * SDK_CHECK_FLAG's payload is only shown in a toast.
     */
    private static final int SDK_PAY_FLAG = 1;
    
    private static final int SDK_CHECK_FLAG = 2;
    
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * RSA签名方式
     */
    private static final String ALGORITHM = "RSA";
    /**
     * 签名方式
     */
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
    
    ProgressDialog waitDialog;
    
    Context mcontext;
    private QFPaymentListener mListener;
    private QFPaymentOrder mOrder;
    private boolean mNeedValidate;
    
    /**
     * Set to this in onPay; the handler calls validateOrderWithServer through it.
     */
    private QFAliPay mPayAlipay;
    
    @SuppressLint("HandlerLeak")
    
    private Handler mHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SDK_PAY_FLAG:
            {
                // Result splits the raw string on semicolons and pulls resultStatus, result and
                // memo out of their key={...} parts.
                Result resultObj = new Result((String) msg.obj);
                String resultStatus = resultObj.resultStatus;
                
                //判断resultStatus 为“9000”则代表支付成功
                
                Log.e(TAG, "resultStatus = " + resultStatus);
                
                // On status 9000 the server check decides the outcome when validation is required;
                // otherwise onSuccess is called right away.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(mcontext, "支付成功", Toast.LENGTH_SHORT).show();
                    
                    if (mNeedValidate){
                        
                        mPayAlipay.validateOrderWithServer(mOrder, mListener);
                    } else {
                        if (mListener != null){
                            mListener.onSuccess(mOrder);
                        }
                    }
                } else {
                    // “8000”代表支付结果确认中
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // Status 8000 only shows a toast; no listener method is called in this
                        // branch.
                        Toast.makeText(mcontext, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值按支付失败或取消处理
                        
                        if (TextUtils.equals(resultStatus, "4000")) {
                            //订单支付失败
                            if (mListener != null){
                                mListener.onFailed(-1, mOrder);
                            }
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            //用户中途取消
                            if (mListener != null){
                                // Cancellation calls both onCancel overloads, the no-argument one
                                // first.
                                mListener.onCancel();
                                mListener.onCancel(mOrder);
                            }
                            
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            if (mListener != null){
                                // Status 6002 is reported as failure code -305, while 4000 and any
                                // other status, including a null one from a failed parse, give -1.
                                mListener.onFailed(-305, mOrder);
                            }
                        } else if (mListener != null){
                            mListener.onFailed(-1, mOrder);
                        }
                    }
                }
                break;
            }
            case SDK_CHECK_FLAG:
            {
                Toast.makeText(mcontext, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                break;
            }
        };
    };

    public QFAliPay() {
        
    }
    
    /**
     * Takes over the context, listener, order and validation flag from an SMS channel instance.
     */
    public QFAliPay(QFSMSPay mPayChannel) {//将SMSPY中成员变量传递到Alipay中
        mcontext = mPayChannel.mcontext;
        mListener = mPayChannel.mlistener;
        mOrder = mPayChannel.morder;
        mNeedValidate = mPayChannel.mneedValidate;
    }

    /**
     * create the order info. 创建订单信息
     * 
     */
    public String getOrderInfo(QFPaymentOrder order) {
        // partner id
        JSONObject obj=null;
        // Builds the order string as key="value" pairs joined by &, with partner and seller_id
        // both taken from appId in serverExtraParams, notify_url from notifyAddress, and fixed
        // service, payment type, charset, 30-minute timeout and return URL. For an order with id
        // A1, productName Gem and price 6 the middle reads
        // &out_trade_no="A1"&subject="Gem"&body="Gem"&total_fee="6", with the price inserted as
        // the raw int. A missing notifyAddress is printed and that pair is left out.
        try {
            obj = new JSONObject(order.serverExtraParams);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String orderInfo = null;
        try {
            orderInfo = "partner=" + "\"" +obj.getString("appId")+ "\"";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // seller id  合同签约ID
        try {
            orderInfo += "&seller_id=" + "\"" +obj.getString("appId")+ "\"";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" +order.id + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + order.productName + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + order.productName + "\"";

        // 商品金额	
        orderInfo += "&total_fee=" + "\"" + order.price + "\"";

        // 服务器异步通知页面路径
        try {
             orderInfo += "&notify_url=" + "\"" +obj.getString("notifyAddress") + "\"";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 接口名称， 固定值	
        orderInfo += "&service=" + "\"" + "mobile.securitypay.pay" + "\"";

        // 支付类型， 固定值	
        orderInfo += "&payment_type=" + "\"" + "1" + "\"";

        // 参数编码， 固定值	
        orderInfo += "&_input_charset=" + "\"" + "utf-8" + "\"";

        // 设置未付款交易的超时时间：30分钟
        orderInfo += "&it_b_pay=" + "\"" + "30m" + "\"";
        
        // 支付宝处理完请求后跳转的页面路径
        orderInfo += "&return_url=" + "\"" + "m.alipay.com" + "\"";

        return orderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     * 
     * @param content
     *            待签名订单信息
     */
    public String sign(String content, String key) {

                // Decodes the Base64 PKCS#8 private key, signs content's UTF-8 bytes with
                // SHA1WithRSA and returns the signature as Base64. Any failure, such as a
                // malformed key, is printed and yields null, which onPay reports as failure -1.
                KeyFactory keyf = null; 
                PrivateKey priKey = null; 
                Signature signature =null; 
                try {
                    PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( 
                            Base64.decode(key)); 
                    keyf = KeyFactory.getInstance(ALGORITHM); 
                    priKey = keyf.generatePrivate(priPKCS8); 
                    signature = Signature.getInstance(SIGN_ALGORITHMS);
                
                    signature.initSign(priKey); 
                    signature.update( content.getBytes(DEFAULT_CHARSET) ); 
                    byte[] signed = signature.sign(); 
                    return Base64.encode(signed); 
                } catch (Exception e) {
                    e.printStackTrace();
                }
                      
                return null; 
            }
    

    /**
     * get the sign type we use. 获取签名方式
     * 
     */
    public String getSignType() {
        // Returned already in key="value" form so onPay can append it directly after the sign
        // pair.
        return "sign_type=\"RSA\"";
    }


    @Override
    public void onPay(final Context context,
            final QFPaymentOrder order,
            QFPaymentListener listener, final boolean needValidate,
            boolean isQuickly) {
        
        // When mIsCancelled is set the call does nothing and the listener is not notified.
        if (!mIsCancelled){
            
            // These fields must be set before the pay thread starts, because the handler reads
            // them when the result arrives.
            mPayAlipay = this;
            mOrder = order;
            mListener = listener;
            mNeedValidate = needValidate;
            mcontext = context;
            try {
                JSONObject obj;
                    obj = new JSONObject(order.serverExtraParams);
                    
                    String orderInfo = getOrderInfo(order);
                
                    // The signing key is the key entry of serverExtraParams.
                    String sign = sign(orderInfo, obj.getString("key"));
                    if (sign == null) {
                        if (mListener != null){
                            mListener.onFailed(-1, mOrder);
                        }
                        return;
                    }
                    
            //对签名进行编码
                    
                    sign= URLEncoder.encode(sign, "UTF-8");

                    // 完整的符合支付宝参数规范的订单信息
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                            + getSignType();

                    // payInfo ends with &sign="<URL-encoded signature>"&sign_type="RSA".
                    // PayTask.pay blocks until the Alipay flow finishes, so it runs here on its
                    // own thread, and mcontext must be an Activity for the cast to succeed.
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造PayTask 对象
                            PayTask alipay = new PayTask((Activity) mcontext);
                            // 调用支付接口，获取支付结果
                            String result = alipay.pay(payInfo);
                            // 设置支付标识,通知handler更新界面
                            Message msg = new Message();
                            msg.what = SDK_PAY_FLAG;
                            msg.obj = result;
                            mHandler.sendMessage(msg);
                        }
                    };

                    // 在子线程中发起支付
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Unparsable serverExtraParams or a missing key entry ends as failure -1; an
                // encoding error in the catch below is only printed.
                if (mListener != null){
                    mListener.onFailed(-1, mOrder);
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            
        }
    }



    /**
     * Handles a result passed back through the cashier activity: resultCode 0 is success,
     * validated with the server when mNeedValidate is set, and any other code is failure -1. str
     * is shown as a toast in both cases.
     */
    @Override
    public void onCashierActivityResult(int resultCode, String str) {
        Log.e(TAG, "resultCode=" + resultCode );
        if (resultCode == 0) {
            Toast.makeText(mcontext, str, Toast.LENGTH_LONG).show();
            
            if (mNeedValidate){
                
                validateOrderWithServer(mOrder, mListener);
            } else {
                if (mListener != null){
                    mListener.onSuccess(mOrder);
                }
            }
           
            
        } else {
            Toast.makeText(mcontext, str, Toast.LENGTH_LONG).show();
            
            if (mListener != null){
                mListener.onFailed(-1, mOrder);
            }
        }
    }
    /**
     * Parses a raw string shaped like resultStatus={9000};memo={...};result={...} into three
     * fields.
     */
    public class Result {
        String resultStatus;
        String result;
        String memo;

        /**
         * A null or malformed string is printed and leaves the affected fields null, and the
         * handler treats a null status as failure -1.
         */
        public Result(String rawResult) {
            try {
                String[] resultParams = rawResult.split(";");
                for (String resultParam : resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultStatus = gatValue(resultParam, "resultStatus");
                    }
                    if (resultParam.startsWith("result")) {
                        result = gatValue(resultParam, "result");
                    }
                    if (resultParam.startsWith("memo")) {
                        memo = gatValue(resultParam, "memo");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        /**
         * Takes the text after key={ up to the last } in the part, so a value may itself contain
         * braces. For "memo={ok}" and key memo, the value starts at index 6 and the last } is at
         * index 8, giving "ok".
         */
        private String gatValue(String content, String key) {
            String prefix = key + "={";
            return content.substring(content.indexOf(prefix) + prefix.length(),
                    content.lastIndexOf("}"));
        }
    }

}
