package com.raltevan.util.webserviceconnectionapi.communication.rebuilder;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KACResult, structure de l'arbre de traitement des réponses serveur
 * est composé de tableau de string, d'entier, de flottant, de map et de mode d'affichage
 * les méthodes to*() permettent d'accèder aux informations demandées ou de retourner NULL
 * Ce modèle facilite la manipulation des information avec l'évolution du serveur
 * @attention	Pour le tableau et les maps les informations retournées ont des méthodes 
 * paramétrées
 */
public class KACResult {

	/**
	 * Un model d'arbre de réponse serveur, ce modèle de réponse permet d'accéder à
	 * toutes les informations envoyées par le serveur quelle que soit leurs structures
	 */
	private Object oContenu  ;
	
	/**
	 * Constructeur du model de réponse serveur
	 * @param aManipuler	un JSONObject ou un JSONArray  de la réponse serveur
	 */
	public KACResult(Object aManipuler){
		// Any object is accepted. The is*() tests recognise only JSONObject, JSONArray, String,
		// Integer, Float, Double and Boolean, so anything else makes every typed accessor fail.
		setoContenu(aManipuler);
	}
	
	/**
	 * Retourne un entier si possible sinon lève une NullPointerException
	 * @return	un entier
	 */
	public int toInt() {
		// The cast unboxes null when the content is not an Integer, which raises the
		// NullPointerException named above.
		return (Integer)( isInt() ? getoContenu() : null );
	}
	/**
	 * retourne un entier si possible au rang passé en paramètre
	 * @param rang	le rang dans le vecteur à demander l'information
	 * @return	un entier, sinon lève une NullPointerException
	 */
	public int toInt( final int rang) {
		int resultat ;
		try {
			// Each indexed call rebuilds the whole wrapper array through toArray(). Reading n
			// elements this way wraps n times n values, so call toArray() once when looping.
			resultat = isArray() ? toArray()[rang].toInt() : (Integer)null;
		} catch(Exception e) {
			// Unboxing null again inside the catch throws a NullPointerException that leaves the
			// method. This happens for a non-array, an out-of-range rank or a non-Integer element,
			// so check isArray and the length first.
			resultat = (Integer)null;
		}		
		return resultat;
	}
	/**
	 * retourne un entier si possible à la clef de la map passée en paramètre
	 * @param clef	la clef de la map
	 * @return	un entier, sinon lève une NullPointerException
	 */
	public int toInt(final String clef) {
		int resultat ;
		try {
			// A missing key gives null from the map and the call on it fails. The catch then
			// throws NullPointerException to the caller.
			resultat = isMap() ? toMap().get(clef).toInt() : (Integer)null;
		} catch(Exception e) {
			resultat = (Integer)null;
		}	
		return resultat;
	}
	/**
	 * Retourne un float si possible sinon lève une NullPointerException
	 * @return le float attendu
	 */
	public float toFloat() {
		// The class must be exactly Float or Double (the JSON parser's decimals), so an Integer
		// content ends in a NullPointerException.
		return ((Number)( isFloat() ? getoContenu() : null )).floatValue();
	}
	/**
	 * retourne un flottant si possible au rang passé en paramètre
	 * @param rang	le rang dans le vecteur à demander l'information
	 * @return	un flottant, sinon lève une NullPointerException
	 */
	public float toFloat( final int rang) {
		float resultat ;
		try {
			resultat = isArray() ? toArray()[rang].toFloat() : (Float)null;
		} catch(Exception e) {
			resultat = (Float)null;
		}
		return resultat;
	}
	/**
	 * retourne un flottant si possible dans le paramètre associé à la clef
	 * @param clef	la clef de la map
	 * @return	un flottant, sinon lève une NullPointerException
	 */
	public float toFloat(final String clef) {
		float resultat ;
		try {
			resultat = isMap() ? toMap().get(clef).toFloat() : (Float)null;
		} catch(Exception e) {
			resultat = (Float)null;
		}
		return resultat;
	}
	/**
	 * retourne un booléen si possible sinon null
	 * @return un booléen ou null
	 */
	public Boolean toBool() {
		return (Boolean)( isBool() ? getoContenu() : null );
	}
	/**
	 * retourne un booléen au rang passé en paramètre ou null
	 * @param rang	le rang dans le vecteur à demander le booléen
	 * @return	un booléen ou null
	 */
	public Boolean toBool( final int rang) {
		Boolean resultat = null ;
		try {
			// Unlike the int and float accessors, the Boolean, String, date, map, array and format
			// ones return null on any failure instead of throwing.
			resultat = isArray() ? toArray()[rang].toBool() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/**
	 * retourne un booléen au paramètre associé à la clef ou null
	 * @param clef	la clef de la map
	 * @return	un booléen ou null
	 */
	public Boolean toBool(final String clef) {
		Boolean resultat = null ;
		try {
			resultat = isMap() ? toMap().get(clef).toBool() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	
	/**
	 * Retourne une chaine si possible sinon null
	 * @return une string ou null
	 */
	public String mToString() {
		return (String)( isString() ? getoContenu() : null );
	}
	/**
	 * retourne la string au rang passé en paramètre ou null
	 * @param rang
	 * @return	un string ou null
	 */
	public String mToString( final int rang) {
		String resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].mToString() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/**
	 * retourne la string associée à la clef demandée ou null
	 * @param clef	la clef de la map
	 * @return	un string ou null
	 */
	public String mToString(final String clef) {
		String resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).mToString() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/**
	 * Retourne une chaine correspondant à une date où null si impossible au format jj/mm/aaaa
	 * @return la date si possible
	 */
	public String toDate() {
		// isDate guarantees a YYYY-MM-DD prefix, so these substrings cannot go out of range. They
		// are reordered to DD/MM/YYYY, and anything after the tenth character, such as a time
		// part, is dropped.
		return isDate() ? new StringBuilder(((String) getoContenu()).substring(8, 10)).append("/").append(((String) getoContenu()).substring(5, 7)).append("/").append(((String) getoContenu()).substring(0, 4)).toString() : null;
	}
	/**
	 * retourne la date au rang demandé ou null
	 * @param rang	le rang dans le vecteur à demander la date
	 * @return	une date ou null
	 */
	public String toDate( final int rang) {
		String resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].toDate() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/**
	 * retourne la date associée à la clef demandée ou null
	 * @param clef
	 * @return	une date ou null
	 */
	public String toDate(final String clef) {
		String resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).toDate() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	
	/**
	 * retourne l'HashMap si possible sinon null
	 * @return	une Map<String,KACResult> ou null
	 */
	public Map<String,KACResult> toMap() {
		Map<String,KACResult> resultat = null;
		if (isMap()) {
			final JSONObject hMMap = (JSONObject)( getoContenu() );
			// A new map of new wrappers is built on every call, and changes to it never reach the
			// JSON content.
			resultat = new HashMap<String,KACResult>(hMMap.length());	
			Iterator<String> iterateurClef = hMMap.keys();
			while (iterateurClef.hasNext()) {
				String courant = iterateurClef.next();
				if (resultat.containsKey(courant)) {
					resultat.remove(courant);	
				}
				try {
					resultat.put(courant,new KACResult(hMMap.get(courant)));
				} catch (JSONException e) {
					resultat = null;
				}					
			}
			return resultat;
		}else {
			return resultat;
			}
	}
	/**
	 * retourne l'HashMap si possible pour le tableau au rang passé en paramètre ou null
	 * @param rang	le rang dans le vecteur à demander la map
	 * @return	une map de type <String,KACResult> ou null
	 */
	public Map<String, KACResult> toMap( final int rang) {
		Map<String, KACResult> resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].toMap() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/**
	 * retourne la map associée à la clef demandée ou null
	 * @param clef	la clef de la map
	 * @return	une map avec les clefs associées, de type KACResult
	 */
	public Map<String,KACResult> toMap(final String clef) {
		Map<String,KACResult> resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).toMap():resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	
	/**
	 * Retourne un tableau de KACResult si possible ou null
	 * @return	un tableau de type KACResult ou null 
	 */
	public KACResult[] toArray() {
		KACResult[]	resultat	=	null;
		if (isArray()) {
			final JSONArray tMArray = (JSONArray)( getoContenu() );
			// Likewise a new array is allocated on each call, sized to the JSON array, and is
			// empty for an empty JSON array.
			resultat = new KACResult[tMArray.length()];
			for (int i=0; i<tMArray.length(); ++i) {
				try {
					resultat[i] = new KACResult(tMArray.get(i));
				} catch (JSONException e) {
					resultat = null;
				}		
			}
		}
		return resultat;
	}
	/**
	 * retourne le tableau au rang passé en paramètre ou null
	 * @param rang	rang dans le vecteur à demander le tableau
	 * @return	Un tableau de type KACResult ou null
	 */
	public KACResult[] toArray( final int rang){
		KACResult[] resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].toArray() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/** 
	 * retourne le tableau si la clef demandé correspond à une map qui contient un tableau
	 * @param clef	le string correspondant à ClefAMap
	 * @return	le tableau associé à cette clef
	 */
	public KACResult[] toArray(final String clef){
		KACResult[] resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).toArray() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	
	
	/**
	 * Retourne la valeur formatée avec JAVA
	 * @return	Une string correctement formatée par une locale
	 * @see
	 * le symbole monétaire €, le pourcentage % ou d'autre format 
	 * peuvent être ajoutés ici d'où l'utilité du format NUMBER	
	 */
	public String toFormatNumber() {
		// The French locale uses a comma as decimal separator, so 2.5 is written as 2,5.
		final NumberFormat	nf		=	NumberFormat.getInstance(Locale.FRENCH);
		// NumberFormat.format throws IllegalArgumentException when the content is not a Number,
		// and this variant lets it through. The indexed and keyed variants return null instead.
		return nf.format(getoContenu());
	}
	/**
	 * retourne la valeur formatée au rang passé en paramètre ou null
	 * @param rang	rang dans le vecteur à demander la valeur
	 * @return	Une string formatée ou null
	 */
	public String toFormatNumber( final int rang){
		String resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].toFormatNumber() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/** 
	 * retourne la valeur formatée associée à la clef demandée ou null
	 * @param clef	le string correspondant à ClefAMap
	 * @return	la valeur formatée associée à cette clef
	 */
	public String toFormatNumber(final String clef){
		String resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).toFormatNumber() : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		
		return resultat;
	}
	/**
	 * Retourne la valeur formatée avec JAVA
	 * @return	Une string correctement formatée pour une locale
	 * @see
	 * le symbole monétaire €, le pourcentage % ou d'autre format 
	 * peuvent être ajoutés ici d'où l'utilité du format NUMBER
	 * @param	nf
	 * l'objet de formatage des données à traiter
	 */
	public String toFormatNumber(final NumberFormat nf) {
		return nf.format(getoContenu());
	}
	/** 
	 * retourne la valeur formatée au rang passé en paramètre ou null
	 * @param rang	rang de la valeur à renvoyer
	 * @return	la donnée formatée au rang donné
	 * @param	nf
	 * l'objet de formatage des données à traiter
	 */
	public String toFormatNumber(final int rang, final NumberFormat nf){
		String resultat = null;
		try {
			resultat = isArray() ? toArray()[rang].toFormatNumber(nf) : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	/** 
	 * retourne la valeur formatée associée à la clef demandée ou null
	 * @param clef	la clef de la valeur à renvoyer
	 * @return	la donnée formatée associée à la clef
	 * @param	nf
	 * l'objet de formatage des données à traiter
	 */
	public String toFormatNumber(final String clef, final NumberFormat nf){
		String resultat = null;
		try {
			resultat = isMap() ? toMap().get(clef).toFormatNumber(nf) : resultat;
		} catch(Exception e) {
			resultat = null;
		}
		return resultat;
	}
	
	/**
	 * Vrai si l'objet est un entier
	 * @return	true si l'objet est un entier
	 */
	public boolean isInt() {
		boolean rep = false;
		if (null != getoContenu()) {
			final Class<?> classeDeO = getoContenu().getClass();
			// The class must match exactly, so a Long or any other Number subclass is not an int
			// here.
			if (Integer.class == classeDeO) {
				rep = true;
			}
		}
		return rep;
	}

	/**
	 * Vrai si l'objet est un flottant
	 * @return	true si l'objet est un flottant
	 */
	public boolean isFloat() {
		boolean rep = false;
		if (null != getoContenu()) {
			final Class<?> classeDeO = getoContenu().getClass();
			if (Float.class == classeDeO || Double.class == classeDeO) {
				rep = true;
			}
		}
		return rep;
	}
	/**
	 * Vrai si l'objet est une date
	 * @return	true si l'objet est une date
	 */
	public boolean isDate() {
		// Only the shape is checked, so month or day values such as 99 are accepted.
		return (isString() && (null != getoContenu()) ) ? ((String	)(getoContenu())).matches("^[0-9]{4}-[0-9]{2}-[0-9]{2}.*$") : false;
	}
	/**
	 * Vrai si l'objet est une chaine de caractère
	 * @return	true si l'objet est une chaine
	 */
	public boolean isString() {
		boolean rep = false;
		if (null != getoContenu()) {
			final Class<?> classeDeO = getoContenu().getClass();
			if (String.class == classeDeO) {
				rep = true;
			}
		}
		return rep;		
	}
	/**
	 * Vrai si l'objet est une hashMap
	 * @return	true si l'objet est une hashmap
	 */
	public boolean isMap() {
		boolean rep	=	false;
		if (null != getoContenu()) {
			final Class<?>	classeDeO	=	getoContenu().getClass();
			if (JSONObject.class == classeDeO) {
				rep	=	true;
			}
		}
		return rep;		
	}
	/**
	 * Vrai si l'objet est un tableau
	 * @return	true si l'objet est un tableau
	 */
	public boolean isArray() {
		boolean rep = false;
		if (null != getoContenu()) {
			final Class<?> classeDeO = getoContenu().getClass();
			if (JSONArray.class == classeDeO) {
				rep = true;
			}
		}
		return rep;		
	}
	/**
	 * Vrai si l'objet est un booléen
	 * @return	true si l'objet est un booléen
	 */
	public boolean isBool() {
		return ((null != getoContenu()) && (Boolean.class == getoContenu().getClass())) ? true : false;
	}
	/**
	 * Vrai si l'objet n'existe pas
	 * @return	true si l'objet est nul
	 */
	public boolean isNull() {
		// Only Java null counts here. A JSON null kept as the JSONObject.NULL sentinel is not
		// reported by this test.
		return (null == getoContenu()) ? true : false;
	}

	/**
	 * Setteur de l'objet contenu du KACResult
	 * @param	aInserer
	 * l'objet que l'on veut mettre dans le KACResult
	 */
	public void setoContenu(Object aInserer) {
		this.oContenu = aInserer;
	}
	/**
	 * Getteur de l'objet contenu du KACResult
	 * @return	resultat
	 * la méthode retourne l'objet contenu du KACResult
	 */
	public Object getoContenu() {
		return oContenu;
	}
	
	@Override
	public String toString() {
		// Null content prints the text null instead of throwing.
		return (null==getoContenu())?"null":getoContenu().toString();
	}
	
	@Override
	protected void finalize() {
		oContenu = null ;
	}
}
