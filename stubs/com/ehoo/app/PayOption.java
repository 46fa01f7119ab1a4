// Stand-in for the ehoo SMS pay SDK: options of one payment (charge point, order, dialog look).
// The stand-in keeps the order fields and ignores the look.
package com.ehoo.app;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PayOption {
	String mChargePoint;
	String mOrderDate;
	String mOrderId;
	String mPhone;

	public void setOpenChargePoint(String chargePoint) {
		mChargePoint = chargePoint;
	}

	public void setOrderDate(String orderDate) {
		mOrderDate = orderDate;
	}

	public void setOrderID(String orderId) {
		mOrderId = orderId;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public void setVipBgImageUI(String image, ViewGroup.LayoutParams params) {
	}

	public void setOKButtonUI(RelativeLayout.LayoutParams params, Drawable drawable) {
	}

	public void setCancleButtonUI(RelativeLayout.LayoutParams params, Drawable drawable) {
	}
}
