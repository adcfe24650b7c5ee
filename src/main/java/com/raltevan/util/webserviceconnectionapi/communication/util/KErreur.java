package com.raltevan.util.webserviceconnectionapi.communication.util;

/**
 * 
 * <b>classe KErreur</b> <br/>
 * Les différentes erreurs possibles
 * 
 */
public class KErreur {
	/** erreur inconnu */
	public static final int ACErrUnknown =-1;
	/** mauvais parametres */
	public static final int ACErrBadParams =-2;
	/** pas encore de login */
	public static final int ACErrNotLogged =-3;
	/** login errore */
	public static final int ACErrLogin =-4;
	/** login deja existant */
	public static final int ACErrLoginAlreadyExists =-5;
	/** erreur de base de donnee */
	public static final int ACErrDB =-6;
	/** erreur de mail */
	public static final int ACErrMail =-7;
	/** fonctionnalité non disponible */
	public static final int ACErrFunctionNotAvailable =-8;
	/** Erreur Système de Fichier en lecture */
	public static final int ACErrFileSystemIn =-9;
	/** Erreur Système de Fichier en ecriture */
	public static final int ACErrFileSystemOut =-10;
	/** Données corrompues */
	public static final int ACErrCorruptedData =-11;
	/** Acces requete courante restreint */
	public static final int ACErrRestrictedArea =-12;
	/** Erreur Système */
	public static final int ACErrSystem =-13;
	/** Erreur Connexion */
	public static final int ACErrConnexion =-14;
	/** Pas d'erreur */
	public static final int ACNoError =-102; 
	/** traitement OK */
	public static final int ACOK =1;
	/** resultat vide */
	public static final int ACNoResult =0;
	/** Erreur Scheduler */
	public static final int ACErrScheduler =-105;
	
	/**
	 * Shared by every caller in the process and starts at ACOK until a code is stored. Error codes
	 * are negative; only ACOK (1) and ACNoResult (0) are not.
	 */
	private static int last = ACOK;
	
	
	/**
	 * 
	 * Stockage du dernier code d'erreur retourné par le webservice. 
	 * La valeur par defaut est ACOK.
	 * 
	 * @param le code d'erreur
	 * @return null
	 */
	public static Object setLastError(int le)
	{
		// Only the latest code is kept; each call replaces the previous one.
		last = le;
		// Always returns null, so the call can stand as the null result of a method that returns
		// an object.
		return null;
	}
	
	/**
	 * 
	 * @return Valeur du dernier code d'erreur retourné par le webservice
	 * @see KErreur#setLastError(int)
	 */
	public static  int  getLastError()
	{
		return last;
	}
		
	
}
