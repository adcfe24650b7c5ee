package com.raltevan.util.webserviceconnectionapi.communication.communication;

import com.raltevan.util.webserviceconnectionapi.communication.clientHttp.KClientHttp;
import com.raltevan.util.webserviceconnectionapi.communication.util.KErreur;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe generant les appels ou reponses du serveurs
 *
 */
public class KCommunication {

    /**
     * One static client serves every call, including those from concurrent worker threads.
     */
    private static KClientHttp m_CH = new KClientHttp();

    /**
     * Methode d'executions de la requete au serveur
     * @param addr Adresse de la requete HTTP de type HTTP POST pour la methode
     * @return Reponse donnee par le serveur
     */
    public static String executerRequete(HttpPost addr){

        String result = null;
        // Up to 4 attempts, stopping at the first non-null result; with 30 s connect timeouts, an
        // unreachable server can hold a worker for about 4 × 30 = 120 s.
        int tryRequest = 4;
        for(int i = 0;i<tryRequest;i++){
            result = m_CH.retrieve(addr);

            if(result != null){
                break;
            }
        }

        return result;
    }

    /**
     * Methode de transformation de la reponse du serveur en objet JSONObject utilisable par la classe KACResult
     * @param reponse Chaine de caractere de la reponse du serveur
     * @return instance de JSONObject contenant les donnees de la reponse
     */
    public static JSONObject restructurerReponse(String reponse){
        JSONObject objJSon = null;

        try {
            // Malformed JSON gives the -11 error value; a null response raises
            // NullPointerException and gives -14.
            objJSon = new JSONObject(reponse);
        } catch (JSONException e) {
			objJSon = (JSONObject) KErreur.setLastError(KErreur.ACErrCorruptedData);
        } catch(NullPointerException npe){
			objJSon = (JSONObject) KErreur.setLastError(KErreur.ACErrConnexion);
        }

        return objJSon;
    }
}
