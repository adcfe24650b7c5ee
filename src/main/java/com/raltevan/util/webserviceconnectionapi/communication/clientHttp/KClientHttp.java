package com.raltevan.util.webserviceconnectionapi.communication.clientHttp;

import com.raltevan.util.webserviceconnectionapi.communication.util.KErreur;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Gere les appels HTTP
 */
public class KClientHttp{

    private DefaultHttpClient m_client;
    
    /**
     * Construteur de la classe
     */
    public KClientHttp(){
        // Connect and read timeouts are both 30000 ms (30 s), so one attempt can wait up to 30 s
        // to connect and 30 s on each read.
        HttpParams tp=new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(tp, 30000);
        HttpConnectionParams.setSoTimeout(tp, 30000);
        // The thread-safe manager gives each concurrent request a connection of its own, up to 20
        // to one host, with the default client's schemes (http on 80, https on 443).
        ConnManagerParams.setMaxConnectionsPerRoute(tp, new ConnPerRouteBean(20));
        SchemeRegistry schemes=new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        m_client=new DefaultHttpClient(new ThreadSafeClientConnManager(tp, schemes), tp);
    }

    /**
     * Methode de recuperation des informations
     * @param url Adresse de la requete
     * @return Reponse du serveur
     */
    public String retrieve(String url){
        HttpGet requete=new HttpGet(url);
        HttpResponse reponse;

		try{
			reponse=m_client.execute(requete);
			HttpEntity contenu=reponse.getEntity();

			// Returns null when the response has no entity or an IOException occurs; abort
			// releases the connection held by the failed request.
			if(contenu!=null){
                String s=EntityUtils.toString(contenu);
				// Consuming the entity lets this client reuse the connection.
				contenu.consumeContent();
				return s;
			}
        }catch(IOException e){
            requete.abort();
        }
        return null;
    }

    /**
     * Methode de recuperation des informations en mode POST
     * @param requetePost Requete en mode POST
     * @return Reponse du serveur
     */
    public String retrieve(HttpPost requetePost){
        HttpResponse response;
        HttpEntity contenu;
        String stringContenu=null;

        try {
            try {
                // Socket errors, invalid requests and other I/O or protocol failures return the
                // value of KErreur.setLastError(KErreur.ACErrConnexion); IllegalStateException and
                // any other exception give null.
                response = m_client.execute(requetePost); //HTTP POST
            } catch (SocketException | IllegalArgumentException se) {
				return (String) KErreur.setLastError(KErreur.ACErrConnexion);
            }
            contenu=response.getEntity();

            if(contenu!=null){
                stringContenu = EntityUtils.toString(contenu);
                contenu.consumeContent();
            }
        } catch (ClientProtocolException e) {
			return (String) KErreur.setLastError(KErreur.ACErrConnexion);
        } catch (IOException e) {
            // Aborting releases the connection of a response whose body could not be read.
            requetePost.abort();
			return  (String) KErreur.setLastError(KErreur.ACErrConnexion);
        } catch (IllegalStateException e) {
            stringContenu=null;
        } catch (Exception e){
            stringContenu=null;
        }
        return stringContenu;
    }

}
