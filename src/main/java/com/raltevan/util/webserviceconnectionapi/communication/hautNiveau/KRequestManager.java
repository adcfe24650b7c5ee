package com.raltevan.util.webserviceconnectionapi.communication.hautNiveau;

import android.os.Handler;

import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KAddRequestThread;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KCancelThread;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KCommunicationThread;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KRequest;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KScheduler;
import com.raltevan.util.webserviceconnectionapi.communication.communication.KCommunication;
import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.raltevan.util.webserviceconnectionapi.communication.util.KUrlFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Gestionnaire de requête, ce gestionnaire permet d'effectuer 
 * une requête quel que soit son type, il gère l'annulation 
 * des requêtes et fait une synthèse du résultat.
 */
public class KRequestManager {
	
	/**
	 * Contient les informations des thread des requêtes lancées.
	 */
	private Map<Integer, KCommunicationThread> m_runningRequests;
	/**
	 * Objet permettant d'avertir la vue en cas de modification du modèle.
	 */
	private Handler m_target;
	/**
	 * Objet ordonnanceur des requêtes.
	 */
	private KScheduler m_ordonnanceur;
	
	/**
	 * Créer le gestionnaire avec une cible d'avertissement.
	 * @param fromTarget	la cible du gestionnaire d'avertissement
	 */
	public KRequestManager(Handler fromTarget){
		// Only parallel requests are stored here, keyed by request id. Sequential requests live in
		// the scheduler, so cancelling them needs sequentiel set to true. This HashMap is not
		// synchronized, so the manager is meant to be called from one thread.
		m_runningRequests = new HashMap<Integer, KCommunicationThread>();
		m_ordonnanceur = null;
		// Every request thread is given this handler, so all replies are posted through it.
		m_target = fromTarget;
	}
	
	
	/**
	 * Exécute une requête synchronement et retourne un KACResult assemblé au format du serveur.
	 * @param urlServeur	l'url du serveur
	 * @param action		l'action à demander au serveur
	 * @param parametres	les couples ClefValeur des paramêtres
	 * @return				KACResult : le résultat assemblé
	 */
	public KACResult runSyncRequest(String urlServeur, String action, Map<Object,Object> parametres) {
		//Construction de la requête
		HttpPost url = KUrlFactory.makeUrl(urlServeur, action,  parametres);
		//Exécution de la requete
		String data = KCommunication.executerRequete(url);
		//Rassemblement des informations
		JSONObject result = KCommunication.restructurerReponse(data);
		//Retour de l'information
		return new KACResult( result );
	}
	/**
	 * Exécute une requête de manière asynchronement, la réponse sera stockée dans un autre thread.
	 * @param urlServeur		l'url du serveur
	 * @param action			l'action à demander au serveur
	 * @param parametres		les couples ClefValeur des paramêtres
	 * @param sequentiel		indique si les requêtes seront exécuter de manière séquentielles ou de manière parallèle.
	 * @return				int : l'identifiant de la requête
	 */
	public int runAsyncRequest(String urlServeur, String action, Map<Object,Object> parametres, boolean sequentiel) {
		if(!sequentiel){
			//Construction de la requête
			KRequest m_request = new KRequest( KUrlFactory.makeUrl(urlServeur, action,  parametres) );
			//Exécution de la requête
			KCommunicationThread wt = new KCommunicationThread(m_target, m_request) ;
			// The thread is registered before it starts, so a cancelRequest that comes right after
			// the returned id is known will find it. Threads that have ended leave the map first.
			m_runningRequests.values().removeIf(t -> !t.isAlive());
			m_runningRequests.put(m_request.getId(), wt) ;
			wt.start();
			//Retour de l'identifiant de la requête
			return m_request.getId();
		}else{
			//Construction de la requête
			KRequest m_request = new KRequest( KUrlFactory.makeUrl(urlServeur, action,  parametres) );
			//Test de l'ordonnanceur
			if(m_ordonnanceur == null || m_ordonnanceur.getState() == Thread.State.TERMINATED) {
				// A scheduler that has ended, for example after cancelAllRequest, is not reused.
				// The next sequential request builds a new one; one not started yet is kept, so
				// requests sent back to back share it and still run one at a time.
				m_ordonnanceur = new KScheduler();
			}
			//Exécution de la requête
			KAddRequestThread b = new KAddRequestThread(m_ordonnanceur, m_target, m_request) ;
			// The request reaches the scheduler through a separate thread so the caller does not
			// block. The id is returned before the request has run.
			b.start();
			//Retour de l'identifiant de la requête
			return m_request.getId();
		}
	}

	/**
	 * Exécute une requête de manière asynchronement, la réponse sera stockée dans un autre thread.
	 * @param urlServeur		l'url du serveur
	 * @param action			l'action à demander au serveur
	 * @param parametres		les couples ClefValeur des paramêtres
	 * @param keyContent		la clef de la première valeur de l'URL
	 * @param extension		extension des données
	 * @param data				les données au format string
	 * @param sequentiel		indique si les requêtes seront exécuter de manière séquentielles ou de manière parallèle.
	 * @return				int : l'identifiant de la requête
	 */
	public int runAsyncRequestWithContent(String urlServeur, String action, Map<Object,Object> parametres, String keyContent, String extension, String[] data, boolean sequentiel){	
		//Lancement de la requête asynchrone
		if(!sequentiel){
			//Construction de la requête
			KRequest m_request = new KRequest(KUrlFactory.makeUrlWithContent(urlServeur, action, parametres, keyContent, extension, data));
			//Lancement de la thread
			KCommunicationThread wt = new KCommunicationThread(m_target, m_request) ;
			//Enregistrement de la thread
			m_runningRequests.values().removeIf(t -> !t.isAlive());
			m_runningRequests.put(m_request.getId(), wt) ;
			//Démarrage de la thread
			wt.start();
			//Retour de l'identifiant
			return m_request.getId();
		}else{
			//Construction de la requête
			KRequest m_request = new KRequest(KUrlFactory.makeUrlWithContent(urlServeur, action, parametres, keyContent, extension, data)) ;
			//Test de l'ordonnanceur
			if(m_ordonnanceur == null || m_ordonnanceur.getState() == Thread.State.TERMINATED) {
				// Same lazy creation rule as for the plain sequential request.
				m_ordonnanceur = new KScheduler();
			}
			//Exécution de la requête
			KAddRequestThread b = new KAddRequestThread(m_ordonnanceur, m_target, m_request) ;
			b.start();
			//Retour de l'identifiant de la requête
			return m_request.getId();
		}
	}
	
	/**
	 * Exécute une requête de manière asynchronement, la réponse sera stockée dans un autre thread.
	 * @param urlServeur		l'url du serveur
	 * @param action			l'action à demander au serveur
	 * @param parametres		les couples ClefValeur des paramêtres
	 * @param images			les données images au format string
	 * @param audios			les données audios au format string
	 * @param sequentiel		indique si les requêtes seront exécuter de manière séquentielles ou de manière parallèle.
	 * @return				int : l'identifiant de la requête
	 */
	public int runAsyncRequestWithContent(String urlServeur, String action, Map<Object,Object> parametres, String [] images, String [] audios, boolean sequentiel){	
		//Lancement de la requête asynchrone
		if(!sequentiel){
			//Construction de la requête
			KRequest m_request = new KRequest(KUrlFactory.makeUrlWithContent(urlServeur, action, parametres, images, audios));
			//Lancement de la thread
			KCommunicationThread wt = new KCommunicationThread(m_target, m_request) ;
			//Enregistrement de la thread
			m_runningRequests.values().removeIf(t -> !t.isAlive());
			m_runningRequests.put(m_request.getId(), wt) ;
			//Démarrage de la thread
			wt.start();
			//Retour de l'identifiant
			return m_request.getId();
		}else{
			//Construction de la requête
			KRequest m_request = new KRequest(KUrlFactory.makeUrlWithContent(urlServeur, action, parametres, images, audios)) ;
			//Test de l'ordonnanceur
			if(m_ordonnanceur == null || m_ordonnanceur.getState() == Thread.State.TERMINATED) {
				m_ordonnanceur = new KScheduler();
			}
			//Exécution de la requête
			KAddRequestThread b = new KAddRequestThread(m_ordonnanceur, m_target, m_request) ;
			b.start();
			//Retour de l'identifiant de la requête
			return m_request.getId();
		}
	}

	/**
	 * Annuler une requête passée par son identifiant.
	 * @param id				int : l'identifiant de la requête à annuler
	 * @param sequentiel		informe si la requête en question a été passée de manière séquentiel ou parallèle.
	 */
	public void cancelRequest(int id, boolean sequentiel) {
		if(!sequentiel){
			if(m_runningRequests.containsKey(id)){
				KCommunicationThread wt = m_runningRequests.get(id); 
				// Entries leave the map here, or once ended, when the next parallel request is
				// registered.
				if (wt.isAlive()) {
					wt.interrupt();
				}
				m_runningRequests.remove(id);
			}
		}else{
			// The cancel is handed to its own thread, like the add. The scheduler reference can
			// still be null here if no sequential request was ever made.
			new KCancelThread(m_ordonnanceur, id).start();
		}
	}

	/**
	 * Annuler toutes les requêtes actuellement passées au lanceur asynchrone et à l'ordonnanceur.
	 */
	public void cancelAllRequest(){
		//On ferme d'abord les threads des requêtes lancées en parallèle
		Set<?> entries = m_runningRequests.entrySet();
		// Every parallel thread is interrupted, including finished ones, then the map is cleared.
		Iterator<?> it = entries.iterator();
		Map.Entry courant;
		KCommunicationThread wt;
		while (it.hasNext()) {
			courant = (Map.Entry) it.next();
			wt = (KCommunicationThread)courant.getValue(); 
			wt.interrupt();
		}	
		m_runningRequests.clear();
		//On ferme ensuite la thread de l'ordonnanceur
		if (m_ordonnanceur!=null && m_ordonnanceur.isAlive()) {
			// If the scheduler stops after this interrupt, the next sequential request creates a
			// fresh one.
			m_ordonnanceur.interrupt();
		}
	}
}
