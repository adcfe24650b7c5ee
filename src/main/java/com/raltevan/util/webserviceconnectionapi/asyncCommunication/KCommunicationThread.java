package com.raltevan.util.webserviceconnectionapi.asyncCommunication;

import android.os.Handler;

import com.raltevan.util.webserviceconnectionapi.communication.communication.KCommunication;
import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;

import org.json.JSONObject;

/**
 * Thread permettant d'executer une requete et de retourner le resultat par son handler
 *
 */
public class KCommunicationThread extends Thread{

    private Handler m_handler=null;
    private KRequest m_Request;
    private boolean isInter;

    /**
     * constructeur de la classe
     * @param handler Handler de la clase appelante a appeler lors de la reception de la reponse
     * @param request Requete a executer en HttpPost
     */
    public KCommunicationThread(Handler handler, KRequest request){
        super();
        m_handler=handler;
        m_Request=request;
    }

    /**
     * Methode d'execution le la requete et de retour de la reponse
     */
    @Override
    public void run(){

        String reponse=new String();
        JSONObject donnees=null;
        // isInter is checked again before each step, so an interrupt between sending, parsing and
        // dispatch skips the remaining steps and nothing is posted to the handler.
        if(!isInter)
            reponse=KCommunication.executerRequete(m_Request.getRequest());
        if(!isInter)
            donnees=KCommunication.restructurerReponse(reponse);

        if(!isInter)
            m_handler.sendMessage(m_handler.obtainMessage(m_Request.getId(),new KACResult(donnees)));

        // Cleared after the run so a finished thread keeps neither the handler nor the request.
        m_handler=null;
        m_Request=null;
        
    }

    /**
     * Methode de destruction de l'objet gerant la communication
     */
    protected void finalize(){
        m_handler=null;
        m_Request=null;

    }

    @Override
    public void interrupt(){
        // The flag is set before interrupting so the checks in run see it even if the HTTP call
        // returns normally.
        isInter=true;
        super.interrupt();
    }

}
