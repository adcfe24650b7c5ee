package com.galtevex.aircosmos.model;

/**
 * The logged-in user, as the web service sends it and as LoginManager stores it (Gson both
 * ways). password, fb_id, is_fb and remember are set by the app to log in again at start.
 */
public class UserLogin {

	private String id;
	private String username;
	private String first_name;
	private String last_name;
	private String email;
	private String password;
	private String fb_id;
	private boolean is_fb;
	private boolean remember;

	public String getStringId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFirstName() {
		return first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFbId() {
		return fb_id;
	}

	public void setFbId(String fb_id) {
		this.fb_id = fb_id;
	}

	public boolean isFb() {
		return is_fb;
	}

	public void setIsFb(boolean is_fb) {
		this.is_fb = is_fb;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}
}
