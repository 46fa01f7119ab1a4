/*
 * Themed dialog built from one layout: the constructor inflates it, finds two text views and two
 * buttons, and hides both buttons. setButton then gives the positive or negative button a label
 * and a listener and makes it visible, so a button appears only after it has been set up.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetix.qfpay.R;

public class CustomStyleDialog extends Dialog implements CustomDialogInterface {

	private static final String TAG = "CustomStyleDialog";

	private TextView title;
	private TextView content;
	
	private Button ok;
	private Button cancel;
	
	public CustomStyleDialog(Context context) {
		super(context, R.style.ehoo_dialog);
		init();
	}
	
	/**
	 * Runs from the constructor, and the setters use the fields it assigns, so they work only
	 * after it has run.
	 */
	public void init(){
		
		setContentView(R.layout.ehoo_custom_style_dialog);
		
		title = (TextView)findViewById(R.id.ehoo_vid_title);
		content = (TextView)findViewById(R.id.ehoo_vid_content);
		ok = (Button)findViewById(R.id.ehoo_vid_button_positive);
		cancel = (Button)findViewById(R.id.ehoo_vid_button_negative);
		
		ok.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		
		
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title.setText(title);
	}
	
	@Override
	public void setContent(CharSequence content) {
		this.content.setText(content);
	}

	@Override
	public void setButton(int buttonId, CharSequence title,
			final DialogInterface.OnClickListener l) {
		Button btn = null;
		switch(buttonId) {
			// BUTTON_POSITIVE and BUTTON_NEGATIVE are the DialogInterface constants; any other id,
			// such as BUTTON_NEUTRAL, leaves btn null and the call does nothing.
			case BUTTON_POSITIVE:
				btn = ok;
				break;
			case BUTTON_NEGATIVE:
				btn = cancel;
				break;
		}
		if(btn != null) {
			btn.setText(title);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(l != null) {
						// The listener receives null as the dialog and 0 as which, not this dialog
						// or the button id, so it cannot rely on those arguments; the dialog is
						// dismissed after the listener runs, and also when no listener was given.
						l.onClick(null, 0);
					}
					CustomStyleDialog.this.dismiss();
					
				}
			});
			
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	
}
