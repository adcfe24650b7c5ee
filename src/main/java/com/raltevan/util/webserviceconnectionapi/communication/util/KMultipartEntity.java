package com.raltevan.util.webserviceconnectionapi.communication.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 
 * KMultipartEntity
 * <br/>
 * corps multipart/form-data : champs texte en UTF-8 et fichiers.
 * 
 */
public class KMultipartEntity extends MultipartEntity {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Ajoute un champ texte.
	 */
	public void addPart(String name, String value) {
		try {
			addPart(name, new StringBody(value, UTF8));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ajoute un fichier, envoyé sous son nom avec le type de contenu donné.
	 */
	public void addPart(String name, String contentType, File file) {
		addPart(name, new FileBody(file, contentType));
	}
}
