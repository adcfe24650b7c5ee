/*
 * Turns an error code from the webservice or the request library into a log message and does
 * nothing else: showError picks one French text, writes it through Logger.l and returns without
 * throwing or reporting anything back. BasicRequest.checkResultOk calls it with a negative
 * "result" value or with KErreur.getLastError() when a response has no content.
 */
package com.galtevex.aircosmos.dao;

import com.galtevex.aircosmos.utils.Logger;

/**
 * Manage the error codes that the webservice can send in JSON
 */
public class ErrorManager {
	
	/**
	 * Static function to display and manage a received error
	 * @param iCodeErreur : JSON error code returned by webservice
	 */
	public static void showError(Integer iCodeErreur) {
		// Switching on the Integer unboxes it, so a null code throws NullPointerException here
		// instead of reaching default.
		switch (iCodeErreur) {
			case 1:
	            Logger.l("Succès");
	        	break;	
		    case 0:
		        Logger.l("Pas de résultat à envoyer");
	    	    break;	

			case -1:
                Logger.l("Erreur Inconnu");
				break;		
			case -2:
                Logger.l("Erreur de paramètre");
				break;
			case -3:
                Logger.l("Erreur, non loggé");
				break;
			case -4:
                Logger.l("Erreur de login");
				break;
			case -5:
                Logger.l("Erreur, le login existe déjà");
				break;
			case -6:
                Logger.l("Erreur sur la base de données");
				break;
			case -7:
                Logger.l("Erreur d'envoi de mail");
				break;
			case -8:
                Logger.l("Fonctionnalité non disponible");
				break;
			case -9:
                Logger.l("Erreur d'ecriture sur le systeme de fichier");
				break;
			case -10:
                Logger.l("Erreur de lecture depuis le systeme de fichier");
				break;
			case -11:
                Logger.l("La réponse du webservice est corrompue");
				break;
			case -12:
                Logger.l("Erreur, accés restreint");
				break;
			case -13:
                Logger.l("Erreur systeme");
				break;
			case -14:
                Logger.l("Impossible d'obtenir une réponse du webservice");
				break;
				
			case -102:
                Logger.l("Aucune erreur détectée");
				break;
			case -105:
                Logger.l("Erreur dans la gestion des requètes asynchrones");
				break;
			
		    // Codes without a case, such as -15 or 2, fall through to this generic text.
		    default:
		        Logger.l("Code erreur non reconnu");
	    	    break;	
		}
	}
}
