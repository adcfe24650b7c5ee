package com.raltevan.util.webserviceconnectionapi.asyncCommunication;

import android.os.Handler;

import org.apache.http.client.methods.HttpPost;

/**
 * Objet contenant une requete et son identifiant
 *
 */
public class KRequest {

    private HttpPost request;
    private static int ClassId=0;
    private int iId;
    private Handler handler;

    /**
     * constructeur de la classe
     * @param request Requete HttpPost
     */
    public KRequest(HttpPost request){
        super();
        // Ids come from one static counter shared by all requests, starting at 1, so 0 never names
        // a request; KScheduler uses 0 for "no running request".
        ClassId++;
        iId=ClassId;
        this.request=request;
    }

    /**
     * Methode de comparaison d'egalite entre un identifiant de requete et l'objet
     * @param idReq Identifiant de requete a comparer
     * @return Vrai si l'identifiant est celui de l'objet
     */
    public boolean equals(int idReq){
        // This overloads Object.equals rather than overriding it, so collections comparing with
        // equals(Object) never call it.
        return idReq==iId;
    }

    /**
     * methode de transformation de l'objet requete en String
     * @return Chaine de caractere representant l'objet requete
     */
    public String toString(){
        return new String("id : "+getId()+"\nrequest : "+getRequest().toString()+"\n");
    }

    //accesseurs
    /**
     * @return Identifiant de la requete
     */
    public int getId(){
        return iId;
    }

    /**
     * @return Requete de l'objet
     */
    public HttpPost getRequest(){
        return request;
    }

    /**
     * @return Handler de la classe appelante qui recoit la reponse de la requete
     */
    public Handler getHandler(){
        return handler;
    }

    /**
     * @param hand Handler de la classe appelante qui recoit la reponse de la requete
     */
    public void setHandler(Handler hand){
        handler=hand;
    }

}
