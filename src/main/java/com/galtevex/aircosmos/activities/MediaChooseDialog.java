/*
 * Dialog with audio, picture and cancel buttons that reports the choice to a MediaChooserListener
 * and closes on any button. The theme is used both as the dialog theme and as the window
 * animation.
 */
package com.galtevex.aircosmos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.galtevex.aircosmos.R;

public class MediaChooseDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * Callbacks for the two media choices; cancel has no callback.
	 */
	public interface MediaChooserListener {
		public void onChooseAudio();
		public void onChoosePicture();
	}
	
	private Button _btnAudio;
	private Button _btnPicture;
	private Button _btnCancel;
	private MediaChooserListener _listener;

	public MediaChooseDialog(Context context, int theme, MediaChooserListener listener) {
		super(context, theme);
		getWindow().getAttributes().windowAnimations = theme;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.media_choose);
		
		_listener = listener;
		
		_btnAudio = (Button) findViewById(R.id.btn_audio);
		_btnPicture = (Button) findViewById(R.id.btn_picture);
		_btnCancel = (Button) findViewById(R.id.btn_cancel);

		_btnAudio.setOnClickListener(this);
		_btnPicture.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_audio){
			if(_listener != null){
				_listener.onChooseAudio();
			}
		} else if(v.getId() == R.id.btn_picture){
			if(_listener != null){
				_listener.onChoosePicture();
			}
		}
		
		// Reached for every button, so cancel, or a null listener, simply closes the dialog.
		dismiss();
	}

}
