/*
 * Minimal contract a custom dialog implements so CustomUIProxy can set title, content and buttons
 * without knowing the concrete dialog class.
 */
package dialog;

import android.content.DialogInterface;

public interface CustomDialogInterface {

	void setTitle(CharSequence title);
	
	void setContent(CharSequence content);
	
	void setButton(int buttonId,CharSequence title,DialogInterface.OnClickListener listener);

}
