/*
 * Keeps the connected clients in a Hashtable keyed by client ID and runs a background thread that
 * evicts idle ones. Each accessor locks the Hashtable itself for a single operation. The sweeper
 * thread starts as soon as a list is constructed. It locks the ClientList object instead and goes
 * through these same accessors. It stops a client whose timestamp is older than CLIENT_LIFETIME
 * and drops it from the map.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * List with all connected clients
 * @see server.Client
 * @see server.ClientList.GarbageCollector
 */
public class ClientList {
        /**
         * storage of the clients
         * key=client_id value=client class
         * @see Client
         */
        private Hashtable clients;

        /**
         * Timeout manager
         * @see ClientList.GarbageCollector
         */
        private GarbageCollector gc = new GarbageCollector(this);

        /**
         * Constructor - creates internal storage structures
         */
        public ClientList() {
                clients = new Hashtable();
                // Started only after the Hashtable exists, because the sweeper's first pass calls
                // keys() on it right away.
                gc.start();
        }

        public boolean containsKey(Integer id) {
                synchronized (clients) {
                        return clients.containsKey(id);
                }
        }

        /**
         * Looks up by the client's current ID, so a client whose ID changed after put is not found
         * under its new ID.
         */
        public boolean containsKey(Client c) {
                synchronized (clients) {
                        return clients.containsKey(c.getID());
                }
        }

        /**
         * The Enumeration is handed out after the lock is released, so callers walk it without
         * this list's lock held.
         */
        public Enumeration elements() {
                synchronized (clients) {
                        return clients.elements();
                }
        }

        public Client get(Integer hostId) {
                synchronized (clients) {
                        return (Client) (clients.get(hostId));
                }
        }

        public Enumeration keys() {
                synchronized (clients) {
                        return clients.keys();
                }
        }

        /**
         * Stores under the client's current ID; a second client with the same ID replaces the
         * first, which is returned.
         */
        public Client put(Client c) {
                synchronized (clients) {
                        return (Client) (clients.put(c.getID(), c));
                }
        }

        /**
         * Returns the removed client, or null if no entry had that ID.
         */
        public Client remove(Integer hostId) {
                synchronized (clients) {
                        return (Client) (clients.remove(hostId));
                }

        }

        public int size() {
                synchronized (clients) {
                        return clients.size();
                }
        }

        /**
         * stops Garbage Collector
         * @see GarbageCollector
         */
        public void stopGarbageCollector() {
                gc.stopGC();
        }

        /**
         * Remove Clients from Client List if the lifetime is expired
         */

        static class GarbageCollector extends Thread {

                private ClientList clients;
                private boolean run;

                /**
                 * The thread is created in the run state but is not started here; the ClientList
                 * constructor starts it.
                 */
                public GarbageCollector(ClientList list) {
                        run = true;
                        clients = list;
                }

                public void run() {
                        ErrorLog.logInformation("starting garbage collector");
                        while (run) {
                                synchronized (clients) {
                                        long time = System.currentTimeMillis();
                                        Enumeration keyenum = clients.keys();
                                        while (keyenum.hasMoreElements()) {
                                                Client c = clients.get((Integer) keyenum.nextElement());
                                                // A client is expired once its last-operation time
                                                // plus CLIENT_LIFETIME lies in the past. A timestamp
                                                // still at 0 therefore counts as expired as soon as
                                                // the clock passes CLIENT_LIFETIME.
                                                if (c.getTimeStamp() + JustDukeIt_Server.CLIENT_LIFETIME < time) {
                                                        // Asks the client's own thread to leave its read
                                                        // loop before the entry is dropped from the map.
                                                        c.stopClientThread();
                                                        clients.remove(c.getID());
                                                        ErrorLog.logWarning("Client " + c.getID() + " removed from Clientlist due to timeout");
                                                        ErrorLog.logInformation("total clients: " + clients.size());
                                                }
                                        }
                                }

                                synchronized (this) {
                                        try {
                                                // Sleeps GC_WAIT between sweeps; stopGC's interrupt
                                                // ends this wait early so the loop can see run is
                                                // false.
                                                wait(JustDukeIt_Server.GC_WAIT);
                                        } catch (InterruptedException ie) {
                                        }
                                }
                        }
                }

                /**
                 * stops the Garbage Collector
                 */
                public void stopGC() {
                        run = false;
                        // If the interrupt lands during a sweep, the thread's interrupt flag makes
                        // the next wait return at once.
                        interrupt();

                        ErrorLog.logInformation("stopped garbage collector");
                }
        }
}
