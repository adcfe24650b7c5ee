/*
 * Drives a form that either creates an account or edits the signed-in one, chosen by a boolean
 * intent extra read in init. init shows the matching container, marks mandatory fields and wires
 * the buttons. Clicks validate the form, set a request name and send a create or update call with
 * this controller as the callback. onSuccess stores the returned user through LoginManager and
 * then branches on that request name; onFail shows the server message or a network error.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.model.UserLogin;
import com.galtevex.aircosmos.utils.Tools;
import com.galtevex.aircosmos.utils.ui.FormEditText;
import com.google.gson.Gson;

public class AccountController extends BaseController implements View.OnClickListener {

	public final static String EXTRA_ACCOUNT_CREATION_MODE = "EXTRA_ACCOUNT_MODE";
	
	private boolean _isInCreationMode;
	
	private UserLogin _user;
	
	private FormEditText _firstName;
	private FormEditText _lastName;
	private FormEditText _nickname;
	private FormEditText _mail;
	private FormEditText _password;
	private FormEditText _newPassword;
	
	private Button _btnCreate;
	private Button _btnModify;
	private Button _btnDisconnect;
	
	
	public AccountController(Activity activity) {
		super(activity);
	}

	@Override
	protected void init() {
		// The mode defaults to modification when the extra is absent.
		_isInCreationMode = getActivity().getIntent().getBooleanExtra(EXTRA_ACCOUNT_CREATION_MODE, false);
		
		showLoading(false);
		
		_firstName = (FormEditText) findViewById(R.id.account_firstname);
		_lastName = (FormEditText) findViewById(R.id.account_lastname);
		_nickname = (FormEditText) findViewById(R.id.account_nickname);
		_mail = (FormEditText) findViewById(R.id.account_mail);
		_password = (FormEditText) findViewById(R.id.account_pwd);
		_newPassword = (FormEditText) findViewById(R.id.account_newpwd);
		
		_mail.setMandatory(true);
		_mail.setIsEmail(true);	
		
		_password.setMandatory(true);
		_newPassword.setMandatory(true);
		_nickname.setMandatory(true);
		
		// Only one of the two button containers is visible, so only the buttons of the current
		// mode are looked up and given listeners.
		findViewById(R.id.account_creation_container).setVisibility(_isInCreationMode ? View.VISIBLE : View.GONE);
		findViewById(R.id.account_modification_container).setVisibility(_isInCreationMode ? View.GONE : View.VISIBLE);
		
		if(_isInCreationMode){
			_btnCreate = (Button) findViewById(R.id.btn_create);
			_btnCreate.setOnClickListener(this);
		}
		else{
			// In modification mode the form is prefilled from the stored login; with no stored
			// login the fields stay empty.
			_user = new LoginManager(getActivity()).getLogin();
			
			if(_user != null){
				_firstName.setText(_user.getFirstName());
				_mail.setText(_user.getEmail());
				_lastName.setText(_user.getLastName());
				_firstName.setText(_user.getFirstName());
				_nickname.setText(_user.getUsername());		
			}
			
			_btnModify = (Button) findViewById(R.id.btn_modify);
			_btnDisconnect = (Button) findViewById(R.id.btn_disconnect);
			
			_btnModify.setOnClickListener(this);
			_btnDisconnect.setOnClickListener(this);
		}
	}
	
	/**
	 * In creation mode the second password field acts as a confirmation, and the request is only
	 * sent when both are identical.
	 */
	private boolean checkPasswordsMatch(){
		return _password.getText().toString().equals(_newPassword.getText().toString());
	}

	@Override
	public void onClick(View v) {
		Tools.closeKeyboard(getActivity());
		
		if(v.getId() == R.id.btn_create){
			ViewGroup form = (ViewGroup) findViewById(R.id.account_form_container);
			if(FormEditText.validate(form) && checkPasswordsMatch()){
				showLoading(true);
				// This name is what onSuccess compares against to decide between the success
				// dialog and closing the screen.
				setCacheName("createAccount");
				ModelRequest.getInstance().userCreate(_firstName.getText().toString(), _lastName.getText().toString(),
														_mail.getText().toString(), _password.getText().toString(),
														_nickname.getText().toString(), this);
			}			
		}		
		else if(v.getId() == R.id.btn_modify){
			ViewGroup form = (ViewGroup) findViewById(R.id.account_form_container);
			if(FormEditText.validate(form)){
				showLoading(true);
				setCacheName("modifyAccount");
				// The update sends the second password field, not the first, as the password
				// value.
				ModelRequest.getInstance().userUpdate(_firstName.getText().toString(), _lastName.getText().toString(),
														_mail.getText().toString(), _newPassword.getText().toString(),
														_nickname.getText().toString(), this);
			}			
		}
		else if(v.getId() == R.id.btn_disconnect){
			// Clears the stored login and closes the screen without any server request.
			new LoginManager(getActivity()).disconnect();
			getActivity().finish();
		}
	}

	@Override
	protected void onSuccess() {
		showLoading(false);
		Gson gson = new Gson();
		UserLogin oldUser = new LoginManager(getActivity()).getLogin();
		// The server result is parsed as a UserLogin and marked to be remembered, replacing the
		// stored login.
		UserLogin user = gson.fromJson(getResult().toString(), UserLogin.class);
		user.setRemember(true);	
		// No previous login exists when a new account has just been created
		if(oldUser != null){
			// Facebook link details are carried over from the previous login, since they are kept
			// from the stored login rather than taken from the server result.
			user.setIsFb(oldUser.isFb());
			user.setFbId(oldUser.getFbId());
		}
		new LoginManager(getActivity()).setLogin(user);
		
		// After creation the screen stays open behind a dialog, while after modification a toast
		// is shown and the screen closes.
		if(getRequestName().equals("createAccount")){
			showDialog(R.string.success, getString(R.string.account_create_success));
		}
		else if(getRequestName().equals("modifyAccount")){
			Toast.makeText(getActivity(), getString(R.string.account_modify_success), Toast.LENGTH_LONG).show();
			
			
			getActivity().finish();
		}		
	}

	@Override
	protected void onFail() {
		showLoading(false);
		// A non-null result is shown as the error text itself; otherwise the failure is reported
		// as no network.
		if(getResult() != null){
			showDialog(R.string.error, getResult().toString());
		}
		else{
			showDialog(R.string.error, R.string.network_not_available);
		}
	}
}
