package com.raltevan.util.webserviceconnectionapi.communication.util;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * KUrlFactory
 * <br/>
 * classe  utilitaire permettant de construire les urls.
 * 
 */
public class KUrlFactory {
	
	/**
	 * 
	 * Construction d'une requete http sans contenu multimedia
	 * 
	 * @param url : l'url
	 * @param action : le nom de l'action a appeler
	 * @param params : les parametres
	 * @return HttpPost
	 */
	public static HttpPost makeUrl(String url, String action, Map<Object, Object> params) {

		// This is only the initial capacity; the list grows with the number of params.
		ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>(2);
		
		// The action is appended as is to the query string. With url "s?a=1" and action "x" the
		// result is "s?a=1&request=x"; with url "s" it is "s?request=x".
		if (action != null) {
			if (url.contains("?"))
				url += "&request=" + action;
			else
				url += "?request=" + action;
		}
		
		HttpPost result = new HttpPost(url);
		// With null params no body is set.
		if (params != null) {
			Set<?> entries = params.entrySet();
			Iterator<?> it = entries.iterator();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry courant = (Map.Entry) it.next();
				// Keys and values are sent through toString(), so a null key or value throws
				// NullPointerException.
				mParams.add(new BasicNameValuePair(courant.getKey().toString(),courant.getValue().toString()));
			}

			try {
				// The params go as a UTF-8 form-encoded POST body; if the encoding is refused, the
				// request has no body.
				result.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.w("UrlFactory error", e);
				
			}
		}

		return result;
	}
	
	
	/**
	 * 
	 * Construction d'une requete http avec des données multimedia
	 * 
	 * @param url : url
	 * @param action : nom de l'action a appeller
	 * @param params : parametre
	 * @param baseKey : nom de base du contenu
	 * @param contentType : type de contenu
	 * @param contentArray : chemins des fichiers
	 * @return HttpPost
	 */
	public static HttpPost makeUrlWithContent(String url, String action, Map<Object, Object> params, String baseKey, String contentType, String[] contentArray) {

		if (action != null) {
			if (url.contains("?"))
				url += "&request=" + action;
			else
				url += "?request=" + action;
		}
		
		HttpPost result = new HttpPost(url);
		// Files are only attached inside this block, so with null params the request has neither
		// fields nor files.
		if (params != null) {
			Set<?> entries = params.entrySet();
			Iterator<?> it = entries.iterator();
			KMultipartEntity fileEntity = new KMultipartEntity();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry courant = (Map.Entry) it.next();
				fileEntity.addPart(courant.getKey().toString(),courant.getValue().toString());
			}
			
			// Each file part is named baseKey plus its index: baseKey "doc" gives doc0, doc1 and
			// so on. A file that fails to be added is skipped without notice and the other parts
			// are still sent.
			for (int i = 0; i < contentArray.length; i++) {
	            try {
	            	Log.d("KUrlFactory", "Clé : "+baseKey+i+" --- Type : "+contentType+" --- Filename : "+contentArray[i]);
	            	fileEntity.addPart(baseKey+i, contentType, (new File(contentArray[i])));
	            } catch (Exception e) {
	            }
			}

			result.setEntity(fileEntity);
		}

		return result;

	}
	
	
	/**
	 * 
	 * Construction d'une requete http avec des images (jpeg) et des sons (mp4)
	 * 
	 */
	public static HttpPost makeUrlWithContent(String url, String action, Map<Object, Object> params, String[] pictureArray, String[] audioArray) {

		if (action != null) {
			if (url.contains("?"))
				url += "&request=" + action;
			else
				url += "?request=" + action;
		}
		
		HttpPost result = new HttpPost(url);
		if (params != null) {
			Set<?> entries = params.entrySet();
			Iterator<?> it = entries.iterator();
			KMultipartEntity fileEntity = new KMultipartEntity();
			while (it.hasNext()) {
				@SuppressWarnings("rawtypes")
				Map.Entry courant = (Map.Entry) it.next();
				fileEntity.addPart(courant.getKey().toString(),courant.getValue().toString());
			}
			
			// Pictures are sent as img0, img1 and so on with type image/jpeg, then audio as
			// audio0, audio1 and so on with audio/mp4. Failing files are skipped.
			for (int i = 0; i < pictureArray.length; i++) {
	            try {
	            	Log.d("KUrlFactory", "Clé : img"+i+" --- Type : image/jpeg --- Filename : "+pictureArray[i]);
	            	fileEntity.addPart("img"+i, "image/jpeg", (new File(pictureArray[i])));
	            } catch (Exception e) {
	            }
			}
			
			for (int i = 0; i < audioArray.length; i++) {
	            try {
	            	Log.d("KUrlFactory", "Clé : audio"+i+" --- Type : audio/mp4 --- Filename : "+audioArray[i]);
	            	fileEntity.addPart("audio"+i, "audio/mp4", (new File(audioArray[i])));
	            } catch (Exception e) {
	            }
			}

			result.setEntity(fileEntity);
		}

		return result;

	}

}
