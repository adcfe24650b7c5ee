/*
 * Runs a screen with one mandatory mail field: send passes the entered address to
 * ModelRequest.userForget, then shows a confirmation toast and closes on success or an error
 * dialog on failure, while cancel just closes the screen.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.utils.ui.FormEditText;

/**
 * Password controller
 *
 */
public class PasswordController extends BaseController implements View.OnClickListener
{
	private Button _btnCancel;
	private Button _btnSend;
	private FormEditText _mail;
	
	public PasswordController(Activity activity)
	{
		super(activity);
	}
	
	@Override
	protected void init()
	{
		showLoading(false);
		_btnCancel = (Button) findViewById(R.id.btn_cancel);
		_btnSend = (Button) findViewById(R.id.btn_send);
		_mail = (FormEditText) findViewById(R.id.mail);
		
		_mail.setMandatory(true);
		
		_btnCancel.setOnClickListener(this);
		_btnSend.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		// Unlike the login form, the mail field here is only mandatory, not checked as an email
		// address.
		if(view == _btnSend)
		{
			ViewGroup form = (ViewGroup) findViewById(R.id.account_form_container);
			
			if(FormEditText.validate(form))
			{
				showLoading(true);
				setCacheName("pwd");
				ModelRequest.getInstance().userForget(_mail.getText().toString(), this);
			}
		}
		else if(view == _btnCancel)
		{
			getActivity().finish();
		}
	}
	
	@Override
	protected void onSuccess()
	{
		showLoading(false);
		Toast.makeText(getActivity(), getString(R.string.account_password_lost_confirmation), Toast.LENGTH_LONG).show();;
		getActivity().finish();
	}
	
	@Override
	protected void onFail()
	{
		showLoading(false);
		KACResult res = getResult();
		
		// Any server reply gets the common error text rather than its own; only a missing reply is
		// reported as no network.
		if(res != null)
		{
			showDialog(R.string.error, R.string.error_common);
		}
		else
		{
			showDialog(R.string.error, R.string.network_not_available);
		}
	}
}
