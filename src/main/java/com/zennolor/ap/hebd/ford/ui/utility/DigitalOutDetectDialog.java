/*
 * Shows a full-screen, transparent, untitled dialog that cannot be dismissed by the back key or an
 * outside touch. Its OK button and border start hidden and disabled; the caller reveals them with
 * showControls and supplies the click handler with setOkClickListener.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.dokodemodiga.R;

/**
 * Dialog showing information about digital output detection with an
 * OK button.
 */
public class DigitalOutDetectDialog extends Dialog {

	/**
	 * Both views are looked up once in the constructor, so later show and hide calls only toggle
	 * them.
	 */
	private View borderView = null;
	private TextView okButton = null;
	
	/**
	 * Constructor
	 * 
	 * @param context Context 
	 */
	public DigitalOutDetectDialog(Context context) {
		super(context);
		
        // The title feature must be dropped before setContentView, because a window rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.digital_out_detect_dialog);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        // With cancelling disabled, the dialog closes only through code that the caller runs.
        setCancelable(false);

        okButton = (TextView) findViewById(R.id.digital_out_detect_dialog_ok_button);
        borderView = findViewById(R.id.digital_out_detect_dialog_border);
        
        hideControls();
	}
	
	/**
	 * Show controls
	 */
	public void showControls(){
		borderView.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		// Enabling the button together with showing it keeps it from accepting input while it is
		// hidden.
		okButton.setEnabled(true);
	}
	
	/**
	 * Set OK click listener
	 * 
	 * @param onClickListener The listener to be called. 
	 */
	public void setOkClickListener(View.OnClickListener onClickListener){
		okButton.setOnClickListener(onClickListener);
	}
	
	/**
	 * Hide controls
	 */
	public void hideControls(){
		borderView.setVisibility(View.INVISIBLE);
		okButton.setVisibility(View.INVISIBLE);
		okButton.setEnabled(false);
	}
}
