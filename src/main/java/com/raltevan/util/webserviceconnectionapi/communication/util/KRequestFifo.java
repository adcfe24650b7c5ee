/*
 * Queues KRequest objects for asynchronous execution on a ConcurrentLinkedQueue. Adds, removals
 * and lookups are synchronized on the instance, while poll relies only on the queue's own thread
 * safety and returns null when empty.
 */
package com.raltevan.util.webserviceconnectionapi.communication.util;

import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KRequest;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * KRequestFifo<br/>
 * 
 * Classe contenant les requetes asynchrones a executer
 * 
 */
public class KRequestFifo {

	/**
	 * liste de requete
	 */
	private ConcurrentLinkedQueue<KRequest> m_queue;
	
	public KRequestFifo(){
		m_queue = new ConcurrentLinkedQueue<KRequest>();
	}
	
	/**
	 * ajoute une requete
	 * @param req
	 * @return
	 */
	public synchronized Boolean addRequest(KRequest req){
		Boolean b;
		try{
			// add throws NullPointerException for a null request, which becomes false.
			b =  m_queue.add(req);
		}catch (NullPointerException e) {
			b = false;
		}
		return b;
	}
	
	/**
	 * supprime une requete
	 * @param idRequest
	 * @return
	 */
	public synchronized Boolean removeRequest(int idRequest){
		if(!m_queue.isEmpty())
		{
			// Matches with KRequest.equals against the boxed int id and removes only the first
			// match.
			for(KRequest req : m_queue)
				if(req.equals(idRequest))
					return m_queue.remove(req);
			
			return false;
		}
		
		return false;
	}
	
	public synchronized Boolean isEmpty()
	{
		return m_queue.isEmpty();
	}
	
	public synchronized Boolean contains(int idRequest)
	{

			for(KRequest req : m_queue)
				if(req.equals(idRequest))
					return true;
		
		return false;
	}

	public KRequest poll()
	{
		 return m_queue.poll();
	}
	
	
	
	@Override
	public String toString() {
		// One line per request, in queue order.
		String ret = new String();
		for(KRequest req : m_queue)
			ret += req.toString() + "\n";
		return ret;
	}

}
