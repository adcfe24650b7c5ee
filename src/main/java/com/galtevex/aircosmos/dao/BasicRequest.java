package com.galtevex.aircosmos.dao;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.raltevan.util.webserviceconnectionapi.communication.hautNiveau.KRequestManager;
import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.raltevan.util.webserviceconnectionapi.communication.util.KErreur;
import com.galtevex.aircosmos.utils.Logger;

import java.util.Map;

/**
 * A basic request class to add lots of methods and security to the requests
 * The methods are to be inherited at different levels
 */
public class BasicRequest {

	/** All Handlers that are waiting for a request answer */
	private static SparseArray<Handler> handlers = new SparseArray<Handler>();
	/** KRequestManager class that execute and creates thread for webservice request */
	private KRequestManager m_manager;
	
	/**
	 * Creates a new basic request instances and a KRequestManager with a standard handler ::ResultHandler::
	 */
	protected BasicRequest() {
		// Every instance gets its own KRequestManager, but all of them report into the one static
		// handlers map. The no-argument Handler binds to the Looper of the thread running this
		// constructor. Answers are therefore dispatched on that thread, and that thread must have
		// a Looper.
		m_manager = new KRequestManager(new ResultHandler());
	}

    /**
     * An execute request handler.
     * Send all answer from KRequestManager to all requesters
     */
    static class ResultHandler extends Handler {
    	/**
    	 * msg.what carries the request id that execRequest used as the key. The id returned by the
    	 * manager and the id in its answer must match, or the reply never reaches its requester.
    	 */
    	@Override
    	public void handleMessage(Message msg) {
            // No requester is registered for this id, because none was given, it was removed, or
            // it already got its answer. The reply is dropped.
            if (handlers.get(msg.what) == null) {
            	return;
            }
            // A Message that is being dispatched cannot be sent again, and it is recycled once
            // handleMessage returns. Its content is copied into a fresh Message before forwarding.
            Message mess = new Message();
            mess.copyFrom(msg);
            try {
                handlers.get(msg.what).sendMessage(mess);
            	// Removing after forwarding makes each id deliver at most one reply; a later
            	// message with the same id finds no handler. If sendMessage throws, this line is
            	// skipped and the entry stays registered.
            	handlers.remove(msg.what);
            }
            catch (Exception ex) {
            	Logger.l("Handler error :" + ex.toString());
            }
    	}
    }
    
    /**
     * Request to initialize the webservice
     * @param iLanguageCode : Language code
     * @param iDeviceId : Unique phone Id
     * @param iCanalId : Main category Id to filter contents
     * @param iCommunityId : Community Id
     * @param iContentWidth : Device width in pixels
     * @param iContentHeight : Device height in pixels
     * @param sUserId : Saved user id in phone
     * @param sUserToken : Saved user token in phone
     * @param handler : response message handler
     */
    public Integer hello(String iLanguageCode, String iDeviceId, String iCanalId, String iCommunityId, int iContentWidth, int iContentHeight, String sUserId, String sUserToken, Handler handler) {
    	// Each request method returns the request id. It returns null when building the request
    	// threw or the connection is switched off, and a null id means no handler was registered.
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("lang", iLanguageCode);
	        Params.put("device-id", iDeviceId);
	        Params.put("canal-id", iCanalId);
	        Params.put("community-id", iCommunityId);
	        Params.put("width", iContentWidth);
	        Params.put("height", iContentHeight);
	        // A null or empty user id or token leaves the key out rather than sending an empty
	        // value.
	        if (sUserId != null && !sUserId.isEmpty())
	        	Params.put("user-id", sUserId);
	        if (sUserToken != null && !sUserToken.isEmpty())
	        	Params.put("token", sUserToken);
	
	        iReqId = execRequest("hello", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request hello : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * Request to run a language change for correct webservice contents
     * @param iLanguageCode : Language code
     * @param handler : response message handler
     */
    public Integer lang(String iLanguageCode, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("lang", iLanguageCode);
	
	        iReqId = execRequest("lang", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request lang : " + ex.toString());
    	}
        return iReqId;
    }
    
    /**
     * To trigger a user geolocalisation
     * @param iLatitude : Device latitude
     * @param iLongitude : Device longitude
     * @param handler : response message handler
     */
    public Integer geoloc(double iLatitude, double iLongitude, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("lat", iLatitude);
	        Params.put("long", iLongitude);
	
	        iReqId = execRequest("geoloc", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request geoloc : " + ex.toString());
    	}
        return iReqId;
    }
    
    /**
     * To send or update the current device notification token
     * @param iDeviceId : Unique phone Id
     * @param iToken : Device notification token
     * @param handler : response message handler
     */
    public Integer deviceToken(String iDeviceId, String iToken, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("device-id", iDeviceId);
	        // A null token throws here; the exception is caught, nothing is sent and null is
	        // returned.
	        Params.put("token", iToken.toString());
	        
	        iReqId = execRequest("device-token", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request token : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To trigger a authentication based on Email/password login
     * @param sLogin : User mail
     * @param sPassword : User password
     * @param handler : response message handler
     */
    public Integer logIn(String sLogin, String sPassword, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        Params.put("email", sLogin);
	        Params.put("pwd", sPassword);
	
	        iReqId = execRequest("user-login", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request logIn : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To trigger a authentication based on Facebook infos
     * @param sUserFacebookId : Facebook user Id
     * @param sUserName : User name (facebook or empty)
     * @param sUserMail : User mail (facebook or empty)
     * @param handler : response message handler
     */
    public Integer logInFacebook(String sUserFacebookId, String sUserName, String sUserMail, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("facebookid", sUserFacebookId);
	        if (sUserName != null && !sUserName.isEmpty())
	        	Params.put("username", sUserName);
	        if (sUserMail != null && !sUserMail.isEmpty())
	        	Params.put("email", sUserMail);
	
	        iReqId = execRequest("user-login-facebook", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request logInFacebook : " + ex.toString());
    	}
        return iReqId;
    }
    
    /**
     * To trigger a user logout
     * @param handler : response message handler
     */
    public Integer logOut(Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        iReqId = execRequest("user-logout", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request logOut : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To create a new user in configured database for the webservice
     * @param firstname : User first name
     * @param lastname : User surname
     * @param mail : User mail
     * @param password : User password
     * @param username : User name
     * @param handler : response message handler
     */
    public Integer userCreate(String firstname, String lastname, String mail, String password, String username, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        Params.put("firstname", firstname);
	        Params.put("lastname", lastname);
	        Params.put("email", mail);
	        Params.put("pwd", password);
	        if (username != null && !username.isEmpty())
	        	Params.put("username", username);   	
	
	        iReqId = execRequest("user-register", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userCreate : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To update user identity
     * @param firstname : User first name
     * @param lastname : User surname
     * @param mail : User mail
     * @param password : User password
     * @param username : User name
     * @param handler : response message handler
     */
    public Integer userUpdate(String firstname, String lastname, String mail, String password, String username, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        Params.put("firstname", firstname);
	        Params.put("lastname", lastname);
	        Params.put("email", mail);
	        Params.put("pwd", password);
	        if (username != null && !username.isEmpty())
	        	Params.put("username", username);   	
	
	        iReqId = execRequest("user-update", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userUpdate : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To get user current settings
     * @param handler : response message handler
     */
    public Integer userSettings(Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        iReqId = execRequest("user-settings", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userSettings : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To send a new password for a user
     * @param sLogin : User mail
     * @param handler : response message handler
     */
    public Integer userForget(String sLogin, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("email", sLogin);
	
	        iReqId = execRequest("user-forgotpwd", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userForget : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * To delete a user from database for webservice
     * @param sPassword : User password to confirm
     * @param handler : response message handler
     */
    public Integer userDelete(String sPassword, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        Params.put("pwd", sPassword);
	
	        iReqId = execRequest("user-delete", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userDelete : " + ex.toString());
    	}
        return iReqId;
    }

    /**
     * The ultimate common request execution creation
     * @param sRequestName : Webservice action name
     * @param Params : Map of the json parameters
     * @param handler : user request response handler
     */
    protected Integer execRequest(String sRequestName, Map<Object, Object> Params, Handler handler) {
    	// RequestMappage.init must have been called first, because getWebserviceUrl throws
    	// otherwise and the exception propagates to the calling request method.
    	Integer iReqId = null;
    	if (RequestMappage.ActiveConnection) {
    		if (RequestMappage.debug)
    			Log.e("Rewyer RequestApi", "execRequest : " + sRequestName);
	        iReqId = m_manager.runAsyncRequest(RequestMappage.getWebserviceUrl(), sRequestName, Params, true);
	        // Without a handler the request still runs, but ResultHandler discards its reply. A
	        // handler is stored under its id and replaces any previous handler for the same id.
	        if (handler != null)
	        	handlers.put(iReqId, handler);
    	}
        return iReqId;
    }

    /**
     * The ultimate common request execution creation
     * @param sRequestName : Webservice action name
     * @param Params : Map of the json parameters
     * @param sPictureArray : Picture file list
     * @param sAudioArray : Audio file list
     * @param handler : user request response handler
     */
    protected Integer execRequestWithContent(String sRequestName, Map<Object, Object> Params, String[] sPictureArray, String[] sAudioArray, Handler handler){
    	// Same contract as execRequest. userReport and postAd replace null attachment arrays with
    	// empty ones before calling this.
    	Integer iReqId = null;
    	if (RequestMappage.ActiveConnection) {
    		if (RequestMappage.debug)
    			Log.e("SurfSession RequestApi", "execRequestWithContent : " + sRequestName);
    		iReqId = m_manager.runAsyncRequestWithContent(RequestMappage.getWebserviceUrl(), sRequestName, Params, sPictureArray, sAudioArray, true);
			if(handler != null) {
				handlers.put(iReqId, handler);
			}
		}
    	return iReqId;
    }

    /**
     * To check if a response is good and send it to the end user
     * @param oResult : Webservice response
     */
    public Boolean checkResultOk(KACResult oResult) {
    	// Returns false in three cases: the content is missing (the manager's last error is
    	// reported), "result" is negative (that code is reported and the raw content logged), or
    	// reading the result throws, including for a null oResult. Zero and positive results count
    	// as success.
    	try {
	        if (oResult.getoContenu() == null) {
	        	ErrorManager.showError(KErreur.getLastError());
	        	return false;
	        } else if (oResult.toInt("result")  < 0) {
	            ErrorManager.showError(oResult.toInt("result"));
	            Logger.l(oResult.getoContenu().toString());
	            return false;
	        }
    	} catch (Exception ex) {
    		return false;
    	}
        return true;
    }
    
    /**
     * Removes a handler from the handler list
     * @param handler : User response handler in error or cancelled code
     */
    public void removeHandler(Handler handler) {
    	try {
    		// indexOfValue gives a position, not a key
    		int index = handlers.indexOfValue(handler);
    		// indexOfValue compares by identity and finds only one entry, so a handler registered
    		// for several pending requests stays registered for the others. A result of -1 means
    		// it was not found.
    		if (index >= 0)
    			handlers.removeAt(index);
    	} catch (Exception ex) {
    		// nothing
    	}
    }
}
