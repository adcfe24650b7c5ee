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
            // removeRequest takes the request out of the fifo, or interrupts it while it runs.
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
