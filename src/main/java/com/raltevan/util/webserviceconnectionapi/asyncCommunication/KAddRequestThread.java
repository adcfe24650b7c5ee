package com.raltevan.util.webserviceconnectionapi.asyncCommunication;

import android.os.Handler;

/**
 * Thread pour l'ajout d'une requete a l'ordonnanceur de requete
 *
 */
public class KAddRequestThread extends Thread{

    private KScheduler m_ordonnanceur;
    private Handler handler;
    private KRequest m_request;

    /**
     * Constructeur de KAddRequestThread
     * @param ordo Ordonnanceur de requetes a utiliser
     * @param hand Handler de la classe appelante a stocker dans l'ordonnanceur
     * @param req Requetes a ajouter a l'ordonnanceur de requetes
     */
    public KAddRequestThread(KScheduler ordo,Handler hand,KRequest req){
        super();
        m_ordonnanceur=ordo;
        handler=hand;
        m_request=req;
    }

    /**
     * Methode pour appeler l'ordonnanceur de requete pour ajouter un requete et passer le Handler de la classe appelante par le thread
     */
    @Override
    public void run(){
        // The handler goes with the request, so the worker made for it answers this caller even
        // when another caller sets its own handler before the request runs.
        m_request.setHandler(handler);
        m_ordonnanceur.setHandler(handler);
        m_ordonnanceur.addRequest(m_request);
    }

    /**
     * Methode de suppression de l'objet d'ordonnanceur de requete, du handler et de la requete
     */
    protected void finalize(){
        handler=null;
        m_ordonnanceur=null;
        m_request=null;
        try{
            super.finalize();
        }
        catch(Throwable e){
            e.printStackTrace();
        }

    }

}
