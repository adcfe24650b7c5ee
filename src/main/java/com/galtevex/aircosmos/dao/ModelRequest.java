package com.galtevex.aircosmos.dao;

import android.os.Handler;

import com.galtevex.aircosmos.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Requests for the application contents
 * Singleton !
 */
public class ModelRequest extends BasicRequest {

	/** Unique instance */
	private static ModelRequest uniqueInstance;
	
	/**
	 * The constructor is private, so getInstance is the only way to build one. The BasicRequest
	 * constructor runs here, so the first caller's thread decides which Looper receives all
	 * replies.
	 */
	private ModelRequest() {
	}
	
	/**
	 * synchronized so that two threads calling this first at the same time still share one
	 * instance.
	 */
	public static synchronized ModelRequest getInstance()
	{   
	    if (uniqueInstance == null)
	    	uniqueInstance = new ModelRequest();	
	    return uniqueInstance;
	}
	
	/**
	 * To get application structure from webservice (highlights, sections with code, sub-sections...)
	 * @param handler : response message handler
	 */
	public Integer structure(Handler handler) {
    	Integer iReqId = null;
    	try {
	        // Sent with no parameters; the action name alone selects the reply.
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        iReqId = execRequest("structure", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request structure : " + ex.toString());
    	}
        return iReqId;
    }
	
	/**
	 * To get weather informations from webservice
	 * @param handler : response message handler
	 */
	public Integer weather(Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        iReqId = execRequest("weather", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request weather : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * Youtube channel getter/refresher
	 * @param handler : response message handler
	 */
	public Integer youtubeChannel(Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        iReqId = execRequest("youtubeChannel", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request youtubeChannel : " + ex.toString());
    	}
        return iReqId;
    }
	
	/**
	 * To get the gallery contents
	 * @param sAlbumId : Optional album Id
	 * @param handler : response message handler
	 */
	public Integer gallery(String sAlbumId, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        // Only null omits the album. An empty string is sent as an empty album-id, unlike the
	        // isEmpty checks used elsewhere.
	        if (sAlbumId != null)
	        	Params.put("album-id", sAlbumId);
	        
	        iReqId = execRequest("gallery", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request gallery : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * Event list getter
	 * @param settings : Hashmap of filters
	 * @param iFirstIndex : Results to get first index
	 * @param iCount : How much results to get
	 * @param sBestOf : Sort field
	 * @param sSortOrder : Sort order
	 * @param handler : response message handler
	 */
	public Integer eventsList(HashMap<String,String> settings, int iFirstIndex, int iCount, String sBestOf, String sSortOrder, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        // Builds the JSON object text by hand and sends it as one string parameter, not a
	        // nested object. JSONObject.quote escapes each key and value. Example: {a=1, b=2}
	        // gives {"a":"1","b":"2"}, in the HashMap's unspecified iteration order, and an empty
	        // map gives {}. A null map, key or value throws, and the request returns null.
	        String settingStr = "{";
			Set<?> set = settings.entrySet();
	        Iterator<?> i = set.iterator();
	        while (i.hasNext()) {
	        	@SuppressWarnings("unchecked")
				Map.Entry<String,String> courant = (Map.Entry<String,String>) i.next();
	        	settingStr += JSONObject.quote(courant.getKey().toString());
	        	settingStr += ":";
	        	settingStr += JSONObject.quote(courant.getValue().toString());
	        	settingStr += ",";
	        }
	        // drop the trailing comma, if any
	        if (settingStr.endsWith(","))
	        	settingStr = settingStr.substring(0, settingStr.length() - 1);
	        settingStr += "}";	
	        
	        Params.put("settings", settingStr);
	        // index and count are passed through unchecked, so zero or negative values are sent as
	        // given.
	        Params.put("index", iFirstIndex);
	        Params.put("count", iCount);
	        Params.put("sort", sBestOf);
	        Params.put("order", sSortOrder);
	
	        iReqId = execRequest("events-list", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request eventsLists : " + ex.toString());
    	}
        return iReqId;
    }
	
	/**
	 * Article ids getter
	 * @param sSectionId : ID of section to get
	 * @param sKeyWord : Filter for Title and Body article search
	 * @param handler : response message handler
	 */
	public Integer allArticleIds(String sSectionId, String sKeyWord, Handler handler) {
		try
		{
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        // The literal "is_highlight", in any letter case, asks for highlighted articles
	        // instead of a section. A null section id throws and null is returned.
	        if (sSectionId.equalsIgnoreCase("is_highlight"))
	        	Params.put("is_highlight", "1");
	        else
	        	Params.put("section-id", sSectionId);
	        // Always asks for the first 50 results, sent as the strings "0" and "50", whereas
	        // articlesList sends index and count as integers.
	        Params.put("index", "0");
	        Params.put("count", "50");
	        if (sKeyWord != null && !sKeyWord.isEmpty())
	        	Params.put("keyword", sKeyWord);
	        // Returns null, not an id, if building the parameters threw.
	        return execRequest("articles-full", Params, handler);
	    }
	    catch (Exception ex)
	    {
    		Logger.l("Error Request allArticleIds : " + ex.toString());
	    }
		return null;
	}
	
	/**
	 * Article list getter
	 * @param sSectionId : ID of section to get
	 * @param iFirstIndex : Results to get first index
	 * @param iCount : How much results to get
	 * @param sKeyWord : Filter for Title and Body article search
	 * @param handler : response message handler
	 */
	public Integer articlesList(String sSectionId, int iFirstIndex, int iCount, String sKeyWord, Handler handler){
		try
		{
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        if (sSectionId.equalsIgnoreCase("is_highlight"))
	        	Params.put("is_highlight", "1");
	        else
	        	Params.put("section-id", sSectionId);
	        Params.put("index", iFirstIndex);
	        Params.put("count", iCount);
	        if (sKeyWord != null && !sKeyWord.isEmpty())
	        	Params.put("keyword", sKeyWord);
	
	        return execRequest("articles-list", Params, handler);
		}
		catch (Exception ex)
		{
			Logger.l("Error Request articlesList : " + ex.toString());
		}
		return null;
		
	}

	/**
	 * To get a webservice generated HTML for displaying the article
	 * @param sArticleId : ID of the article to get
	 * @param handler : response message handler
	 */
	public Integer getHTMLBody(String sArticleId, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        Params.put("article-id", sArticleId);
	
	        iReqId = execRequest("get-html", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request getHTMLBody : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To post a comment to the article
	 * @param sArticleId : ID of article to comment
	 * @param userId : sender user ID
	 * @param sComment : The text of the comment by the user
	 * @param sParentCommentId : Optional parent comment ID if it answers a comment
	 * @param handler : response message handler
	 */
	public Integer postComment(String sArticleId, String userId, String sComment, String sParentCommentId, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        Params.put("article-id", sArticleId);
	        Params.put("user-id", userId);
	        Params.put("comment", sComment);
	        // Only a non-empty parent id makes the comment a reply; otherwise the key is absent.
	        if (sParentCommentId != null && !sParentCommentId.isEmpty())
	        	Params.put("parent-id", sParentCommentId);
	
	        iReqId = execRequest("comment-post", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request postComment : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To post a new user report
	 * @param sType : Report type
	 * @param sDateTime : Concerned date time
	 * @param sTitle : Report title
	 * @param bodyText : Associated text message
	 * @param iLatitude : Latitude
	 * @param iLongitude : Longitude
	 * @param sSectionTitle : City
	 * @param sCat : Category type
	 * @param sPictureArray : Attached pictures
	 * @param sAudioArray : Attached audio
	 * @param handler : response message handler
	 */
	public Integer userReport(String sType, String sDateTime, String sTitle, String bodyText, double iLatitude, double iLongitude, String sSectionTitle, String sCat, String[] sPictureArray, String[] sAudioArray, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        if (sType != null && !sType.isEmpty())
	        	Params.put("type", sType);
	        if (sDateTime != null && !sDateTime.isEmpty())
	        	Params.put("date", sDateTime);
	        if (sTitle != null && !sTitle.isEmpty())
	        	Params.put("title", sTitle);
	        if (bodyText != null && !bodyText.isEmpty())
	        	Params.put("body", bodyText);
	        // A coordinate of exactly 0 is treated as unset and left out, and each coordinate is
	        // checked on its own. Example: latitude 0 with longitude 2.5 sends only longitude.
	        if (iLatitude != 0)
	        	Params.put("latitude", iLatitude);
	        if (iLongitude != 0)
	        	Params.put("longitude", iLongitude);
	        if (sSectionTitle != null && !sSectionTitle.isEmpty())
	        	Params.put("city", sSectionTitle);
	        if (sCat != null && !sCat.isEmpty())
	        	Params.put("cat", sCat);

			// Absent attachments become empty arrays, so execRequestWithContent never receives
			// null from here.
			if (sPictureArray == null) {
				sPictureArray = new String[0];
			}
			if (sAudioArray == null) {
				sAudioArray = new String[0];
			}
	        
	       	iReqId = execRequestWithContent("user-report", Params, sPictureArray, sAudioArray, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request userReport : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To post a new advertising/announce
	 * @param annTitle : Announce title
	 * @param annText : Associated text
	 * @param sCity : Post city
	 * @param sPC : Post code
	 * @param annPrice : Associated price
	 * @param sPhoneNumber : Contact phone number for the announce
	 * @param annTypeId : Announce type Id
	 * @param sPictureArray : List of attached pictures
	 * @param sAudioArray : List of attached audio
	 * @param handler : response message handler
	 */
	public Integer postAd(String annTitle, String annText, String sCity, String sPC, String annPrice, String sPhoneNumber, String annTypeId, String[] sPictureArray, String[] sAudioArray, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        if (annTitle != null && !annTitle.isEmpty())
	        	Params.put("title", annTitle);
	        if (annText != null && !annText.isEmpty())
	        	Params.put("text", annText);
	        if (sCity != null && !sCity.isEmpty())
	        	Params.put("city", sCity);
	        if (sPC != null && !sPC.isEmpty())
	        	Params.put("postal-code", sPC);
	        if (annPrice != null && !annPrice.isEmpty())
	        	Params.put("price", annPrice);
	        if (sPhoneNumber != null && !sPhoneNumber.isEmpty())
	        	Params.put("phone", sPhoneNumber);
	        if (annTypeId != null && !annTypeId.isEmpty())
	        	Params.put("type-id", annTypeId);
	        
			// Same null-to-empty rule as userReport.
			if (sPictureArray == null) {
				sPictureArray = new String[0];
			}
			if (sAudioArray == null) {
				sAudioArray = new String[0];
			}
	        
	       	iReqId = execRequestWithContent("announce-post", Params, sPictureArray, sAudioArray, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request postAd : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To get a list of all active announces
	 * @param sSearchWord : Optional search key word to filter
	 * @param sTypeId : The announce category index to get
	 * @param sPC : Optional parameter to filter by postal code
	 * @param iFirstIndex : Results to get first index
	 * @param iCount : Number of result to get
	 * @param bMe : To get only user's announces
	 * @param handler : response message handler
	 */
	public Integer adsList(String sSearchWord, String sTypeId, String sPC, int iFirstIndex, int iCount, boolean bMe, Handler handler) {
    	Integer iReqId = null;
    	try {
    		Map<Object, Object> Params = RequestMappage.getInitializedMap();
	
	        if (sSearchWord != null && !sSearchWord.isEmpty())
	        	Params.put("keyword", sSearchWord);
	        if (sTypeId != null && !sTypeId.isEmpty())
	        	Params.put("type-id", sTypeId);
	        if (sPC != null && !sPC.isEmpty())
	        	Params.put("postal-code", sPC);
	        Params.put("index", iFirstIndex);
	        Params.put("count", iCount);
	        // "mine" is sent only when true; false omits the key rather than sending "0".
	        if (bMe)
	        	Params.put("mine", "1");
	
	        iReqId = execRequest("announces-list", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request adsList : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To get a announce HTML to display the announce
	 * @param sAnnounceId : Id of the announce to get
	 * @param handler : response message handler
	 */
	public Integer adHTML(String sAnnounceId, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        Params.put("announce-id", sAnnounceId);
	
	        iReqId = execRequest("announce-html", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request adHTML : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To delete an announce
	 * @param sAnnounceId : Id of the announce to delete
	 * @param handler : response message handler
	 */
	public Integer deleteAd(String sAnnounceId, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        Params.put("announce-id", sAnnounceId);
	
	        iReqId = execRequest("announce-delete", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request deleteAd : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To post the sections users want to get contents from
	 * @param sSectionsList : Section array that has been checked
	 * @param handler : response message handler
	 */
	public Integer setHomeSections(String[] sSectionsList, Handler handler) {
    	Integer iReqId = null;
    	try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        
	        String sections = "";
	        // Joins the ids with commas, with no spaces or quoting: {"3","7","12"} becomes
	        // "3,7,12". An empty array sends an empty string, and a null array throws, so null is
	        // returned.
	        for (int i = 0; i < sSectionsList.length; i++) {
	        	if (i > 0) {
	        		sections += ",";
	        	}
        		sections += sSectionsList[i];
	        }
	        
	        Params.put("sections", sections);
	
	        iReqId = execRequest("set-home-sections", Params, handler);
    	} catch (Exception ex) {
    		Logger.l("Error Request setHomeSections : " + ex.toString());
    	}
        return iReqId;
    }

	/**
	 * To update user settings for push messages
	 * @param bPushCheck : Is push activated
	 * @param handler : response message handler
	 */
	public Integer userPush(boolean bPushCheck, Handler handler) {
		try {
	        Map<Object, Object> Params = RequestMappage.getInitializedMap();
	        // The server receives the string "1" or "0", not a JSON boolean.
	        Params.put("is-push", (bPushCheck ? "1" : "0"));
	
	       	return execRequest("user-push", Params, handler);
		} catch (Exception ex) {
			Logger.l("Error Request userPush : " + ex.toString());
		}
		return null;
	}
}
