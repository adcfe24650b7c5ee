/*
 * Records one microphone clip into a caller-given file path and lets the user play, redo, cancel
 * or accept it. The buttons switch between an idle state, with the record button shown and the
 * command group hidden, and a recording state with the commands visible and stop or play.
 * _recorder is set by record() and cleared by stop() and delete(), the shared reset that drops the
 * recorder, removes the file and returns to idle. Validate keeps the file and notifies the
 * listener; cancel and back press discard it.
 */
package com.galtevex.aircosmos.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.utils.Logger;

import java.io.File;
import java.io.IOException;

public class AudioDialog extends Dialog implements View.OnClickListener
{
	private ImageButton _btnDelete;
	private ImageButton _btnPlay;
	private ImageButton _btnStop;
	private Button _btnRecord;
	
	private View _commands;
	
	private Button _btnCancel;
	private Button _btnValidate;
	
	private MediaRecorder _recorder;
	
	private String _file;
	
	private AudioRecoderListener _listener;
	
	public interface AudioRecoderListener
	{
		public void onRecorded();
	}
	
	public AudioDialog(Context context, int themeId, String path, AudioRecoderListener listener) 
	{
		super(context, themeId);
		getWindow().getAttributes().windowAnimations = themeId;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.audio_record);
		_file = path;
		_btnDelete = (ImageButton) findViewById(R.id.btn_audio_delete);
		_btnPlay = (ImageButton) findViewById(R.id.btn_audio_play);
		_btnStop = (ImageButton) findViewById(R.id.btn_audio_stop);
		_btnRecord = (Button) findViewById(R.id.btn_audio_record);
		_commands = findViewById(R.id.audio_commands);
		_btnCancel = (Button) findViewById(R.id.btn_cancel);
		_btnValidate = (Button) findViewById(R.id.btn_validate);
		_listener = listener;
		
		_btnRecord.setOnClickListener(this);
		_btnPlay.setOnClickListener(this);
		_btnStop.setOnClickListener(this);
		_btnDelete.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
		_btnValidate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		// Buttons are told apart by view id; cancel deletes before dismissing, while validate
		// leaves the file in place for the listener.
		if(v.getId() == _btnRecord.getId())
			record();
		else if(v.getId() == _btnPlay.getId())
			play();
		else if(v.getId() == _btnStop.getId())
			stop();
		else if(v.getId() == _btnDelete.getId())
			delete();
		else if(v.getId() == _btnCancel.getId())
		{
			delete();
			dismiss();
		}
		else if(v.getId() == _btnValidate.getId())
		{
			if(_listener!=null)
				_listener.onRecorded();
			dismiss();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// super closes the dialog, then the unaccepted recording is discarded.
		super.onBackPressed();
		delete();
	}
	
	private void record()
	{
		try 
		{
			// Starting over first discards any earlier take and recorder. The setters follow the
			// order MediaRecorder requires: source, then format, then encoder and output file,
			// then prepare and start.
			delete();
			_recorder = new MediaRecorder();
			_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			_recorder.setOutputFile(_file);
			_recorder.prepare();
			_recorder.start();
			_btnPlay.setVisibility(View.GONE);
			_btnStop.setVisibility(View.VISIBLE);
			_commands.setVisibility(View.VISIBLE);
			_btnRecord.setVisibility(View.GONE);
		}
		catch (IOException e) 
		{
			// A failed prepare is only printed; the buttons stay idle.
			e.printStackTrace();
		}
	}
	
	public void stop()
	{
		try
		{
			// Releasing and nulling the recorder makes a later delete() skip it; any failure, such
			// as MediaRecorder.stop throwing when no valid audio was captured, is printed and
			// leaves the buttons unchanged.
			_recorder.stop();
			_recorder.release();
			_recorder = null;
			_btnStop.setVisibility(View.GONE);
			_btnPlay.setVisibility(View.VISIBLE);
			Logger.l("Audio recorded successfully");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void play()
	{
		try
		{
			// Each press creates a new player for the file at the path, released once it ends.
			MediaPlayer m = new MediaPlayer();
			m.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer player)
				{
					player.release();
				}
			});
			m.setDataSource(_file);
			// prepare is synchronous, so a missing or unreadable file fails here and is only
			// printed.
			m.prepare();
			m.start();
			Logger.l("Playing audio");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void delete()
	{
		// A recording still running is dropped and its microphone released.
		if(_recorder != null)
		{
			_recorder.release();
			_recorder = null;
		}
		// File.delete just returns false when there is no file yet.
		new File(_file).delete();
		_btnPlay.setVisibility(View.GONE);
		_btnStop.setVisibility(View.VISIBLE);
		_commands.setVisibility(View.GONE);
		_btnRecord.setVisibility(View.VISIBLE);
	}

}
