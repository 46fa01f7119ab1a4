/*
 * Builds a CustomStyleDialog from an option map passed as extLogParam: optional "title" and
 * "content" values are set through toString, and "btns" maps button labels to click listeners. A
 * label containing "取消" goes to the negative button, and any other label goes to the positive one.
 * The parameter must be a HashMap; another type fails the cast, and a null map throws
 * NullPointerException at the first get.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ehoo.app.DialogProxy;

import java.util.HashMap;
import java.util.Map;

public class CustomUIProxy implements DialogProxy {

	private static final String TAG = "CustomUIProxy";

	@Override
	public Dialog create(Context context, Object extLogParam) {

		CustomDialogInterface dialog = null;

		HashMap<String, Object> uiOption = (HashMap<String, Object>) extLogParam;

		if (null != uiOption.get("isProgressDialog")) {

            Object progressDialog = uiOption.get("isProgressDialog");
            if (progressDialog instanceof Boolean && (Boolean) progressDialog) {


			}
        }



        dialog = new CustomStyleDialog(context);
        if (uiOption.containsKey("title")) {
            dialog.setTitle(uiOption.get("title").toString());
        }

        if (uiOption.containsKey("content")) {
            dialog.setContent(uiOption.get("content").toString());
        }

        if (uiOption.containsKey("btns")) {
            int[] ids = new int[]{CustomStyleDialog.BUTTON_NEGATIVE,
                    CustomStyleDialog.BUTTON_POSITIVE};

            // This unchecked cast requires "btns" to hold a map from label strings to
            // DialogInterface.OnClickListener.
            HashMap<String, DialogInterface.OnClickListener> btnlist = (HashMap<String, DialogInterface.OnClickListener>) uiOption
                    .get("btns");
            int i = 0;
            // HashMap iteration order is unspecified; if two labels both lack "取消", e.g. "确定" and
            // "好", the one visited later overwrites the positive button's label and listener.
            for (Map.Entry<String, DialogInterface.OnClickListener> entry : btnlist
                    .entrySet()) {
                if (i >= ids.length) {
                    break;
                }
                if (entry.getKey().contains("取消")) {
                    dialog.setButton(CustomStyleDialog.BUTTON_NEGATIVE,
                            entry.getKey(), entry.getValue());
                } else {

                    dialog.setButton(CustomStyleDialog.BUTTON_POSITIVE,
                            entry.getKey(), entry.getValue());
                }
            }


        }

		// The cast holds because the only value assigned to dialog is a CustomStyleDialog, which
		// extends Dialog.
		return (Dialog) dialog;
	}
}
