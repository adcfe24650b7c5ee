package com.raltevan.util.webserviceconnectionapi.asyncCommunication;

/**
 * Thread permettant l'annulation d'une requete dans un ordonnanceur de requete
 *
 */
public class KCancelThread extends Thread{

    private KScheduler m_ordo;
    private int id;

    /**
     * constructeur de la classe
     * @param ordo Ordonnanceur de requete dans lequel la requete doit etre annulee
     * @param id Identifiant de la requete a annuler
     */
    public KCancelThread(KScheduler ordo,int id){
        super();
        m_ordo=ordo;
        this.id=id;
    }

    /**
     * Methode d'annulation dans l'ordonnanceur de requete
     */
    @Override
    public void run(){
        // A null scheduler makes this thread finish without any effect.
        if(m_ordo!=null){
            // The removal is only made while the scheduler thread is not alive; while it runs,
            // this cancel does nothing.
            if(!m_ordo.isAlive())
                m_ordo.removeRequest(id);
        }
    }

    /**
     * Methode de suppression de l'ordonnanceur de requete
     */
    protected void finalize(){
        m_ordo=null;
    }

}
