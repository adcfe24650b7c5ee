package com.raltevan.util.webserviceconnectionapi.asyncCommunication;

import android.os.Handler;
import android.util.Log;

import com.raltevan.util.webserviceconnectionapi.communication.util.KRequestFifo;

import java.util.concurrent.Semaphore;

/**
 * Ordonnanceur de la gestion des requetes au web service
 *
 */
public class KScheduler extends Thread{

    private KRequestFifo m_fifo;
    private Semaphore m_mutexFifo;
    private Semaphore m_mutexThread;
    private Semaphore m_mutexScheduler;
    private Semaphore m_mutexUse;
    /**
     * Released by each public method as its caller leaves, so a run waiting on it looks at the
     * fifo again.
     */
    private Semaphore m_callerLeft;

    private int m_runningRequest;

    private KCommunicationThread m_workerThread;
    private Handler m_handler;
    private boolean isInter;
    /**
     * Set by run, under m_mutexFifo, once it has decided to leave its loop.
     */
    private boolean m_ended;
    /**
     * Counts callers currently inside a public method; run only leaves its loop when this is zero,
     * so a request being added is not stranded by the thread ending.
     */
    private Integer inUse;
    /**
     * constructeur de la classe
     */
    public KScheduler(){
        super();
        m_fifo = new KRequestFifo();
        // One-permit fair semaphores used as locks, handing the permit to waiting threads in
        // arrival order.
        m_mutexFifo = new Semaphore(1, true);
        m_mutexThread = new Semaphore(1, true);
        m_mutexScheduler = new Semaphore(1, true);
        m_mutexUse = new Semaphore(1, true);
        m_callerLeft = new Semaphore(0);

        // 0 means no request is running, since request ids start at 1.
        m_runningRequest = 0;
        m_workerThread = null;
        m_handler = null;
        isInter=false;
        inUse=0;
    }

    /**
     * Methode de modification du Handler de retour de requete
     * @param hand nouvelle Handler de la classe appelante
     */
    public void setHandler(Handler hand){
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        // Counting this call keeps run from leaving its loop while the handler is being replaced.
        ++inUse;
        m_mutexUse.release();
        m_handler = hand;
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        --inUse;
        m_mutexUse.release();
        m_callerLeft.release();
    }

    /**
     * Methode d'ajout d'une requete a la fifo
     * @param request requete http a ajouter a l'ordonnanceur
     */
    public void addRequest(KRequest request){
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        ++inUse;
        m_mutexUse.release();
        // A request added without its own handler keeps the one set now, not a later caller's.
        if(request.getHandler()==null)
            request.setHandler(m_handler);

        try {
            m_mutexFifo.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        m_fifo.addRequest(request);
        m_mutexFifo.release();

        try {
            m_mutexScheduler.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        // m_mutexScheduler keeps two concurrent adders from both starting the thread. A Thread can
        // start only once, so a scheduler that already ran and ended, or is ending, throws here,
        // and the request leaves the queue to run on its own KCommunicationThread, kept as the
        // running request so removeRequest can still cancel it.
        if(!isAlive() || m_ended)
        {
            try{
                this.start();
            }
            catch(Exception e){
                KCommunicationThread comm=new KCommunicationThread(request.getHandler(),request);
                m_mutexFifo.acquireUninterruptibly();
                if(m_fifo.removeRequest(request.getId())){
                    setRunningRequest(request.getId());
                    setWorkeurThread(comm);
                    comm.start();
                }
                m_mutexFifo.release();
            }
        }
        m_mutexScheduler.release();

        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        --inUse;
        m_mutexUse.release();
        m_callerLeft.release();
    }
    /**
     * Methode qui permet de supprimer une requete a partir de son identifiant
     * @param id identifiant de la requete a supprimer
     */
    public void removeRequest(int id){
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        ++inUse;
        m_mutexUse.release();

        try {
            m_mutexFifo.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        // A polled request is no longer in the fifo, so the running one is cancelled by
        // interrupting its worker at once, without waiting for its run to end, and clearing the
        // slot instead.
        if(m_runningRequest == id) {
            m_workerThread.interrupt();
            setRunningRequest(0);
            setWorkeurThread(null);
            m_mutexFifo.release();
        }else{
            m_fifo.removeRequest(id);
            m_mutexFifo.release();
        }

        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
        }
        --inUse;
        m_mutexUse.release();
        m_callerLeft.release();
    }
    /**
     * Permet de changer le thread de la requete en cours
     * @param thread Thread de la requete en cours
     */
    private void setWorkeurThread(KCommunicationThread thread) {
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
            m_mutexUse.acquireUninterruptibly();
        }
        ++inUse;
        m_mutexUse.release();

        m_workerThread = thread;

        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
            m_mutexUse.acquireUninterruptibly();
        }
        --inUse;
        m_mutexUse.release();
    }
    /**
     * Permet de redefinir l'identifiant de la requete en cours
     * @param id Identifiant de la requete en cours
     */
    private void setRunningRequest(int id){
        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
            m_mutexUse.acquireUninterruptibly();
        }
        ++inUse;
        m_mutexUse.release();

        m_runningRequest = id;

        try {
            m_mutexUse.acquire();
        } catch (InterruptedException e) {
            Log.w("scheduler","Scheduler interrupted");
            m_mutexUse.acquireUninterruptibly();
        }
        --inUse;
        m_mutexUse.release();
    }

    private int isInUse(){
        return inUse;
    }
    /**
     * Methode de traitement du thread de l'ordonnanceur
     */
    @Override
    public void run() {
        while (true) {
            try {
                m_mutexFifo.acquire();
            } catch (InterruptedException e) {
                // The wait ends without the permit, so it is taken before the critical section.
                Log.w("scheduler","Scheduler interrupted");
                m_mutexFifo.acquireUninterruptibly();
            }
            // Permits left by callers that have gone are dropped before inUse is read.
            m_callerLeft.drainPermits();
            /*critical section*/
            if (m_fifo.isEmpty() || isInter) {
                if(isInUse()==0){
                    m_ended=true;
                    m_mutexFifo.release();
                    break;
                }
            }
            if (m_fifo.isEmpty()) {
                // A caller is inside a public method: wait until one leaves, then look again.
                m_mutexFifo.release();
                try {
                    m_callerLeft.acquire();
                } catch (InterruptedException e) {
                    Log.w("scheduler","Scheduler interrupted");
                }
                continue;
            }

            KRequest sommet = m_fifo.poll();
            // Running id and worker are set while m_mutexFifo is held, so removeRequest finds the
            // request either in the fifo or as running, never neither.
            setRunningRequest(sommet.getId());
            setWorkeurThread(new KCommunicationThread(sommet.getHandler(), sommet));
            m_mutexFifo.release();
            /*end of critical section*/

            try {
                // Held across start and join, so requests run one at a time in fifo order.
                m_mutexThread.acquire();
            } catch (InterruptedException e) {
                Log.w("scheduler", "Scheduler interrupted");
                m_mutexThread.acquireUninterruptibly();
            }

            // Null here means removeRequest cancelled this request after it was polled and before
            // it started.
            if(m_workerThread == null) {
                Log.w("scheduler","current request interrupted");
            }else{
                try {
                    m_workerThread.start();
                    try {
                        m_workerThread.join();
                    } catch (InterruptedException e) {
                        Log.w("scheduler", "Scheduler interrupted");
                    }

                }catch(NullPointerException e){
                    Log.w("annul\u00c5\u00bd","requ\u00ef\u00bf\u00bdte annul\u00c5\u00bd");
                }
            }

            m_mutexThread.release();


        }

    }
    /**
     * suppression de l'ordonnanceur
     */
    protected void finalize() {
        m_fifo=null;
        m_handler=null;
        m_mutexFifo=null;
        m_mutexThread=null;
        m_workerThread=null;
    }

    @Override
    public void interrupt() {
        // Sets the flag that lets run leave its loop, and forwards the interrupt to the running
        // worker so it skips posting its result.
        isInter=true;
        if(m_workerThread!=null)
            m_workerThread.interrupt();
        super.interrupt();
    }

}
