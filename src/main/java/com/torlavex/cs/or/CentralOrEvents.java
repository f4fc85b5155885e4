package com.torlavex.cs.or;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On the central server: a change of a central CR is queued for every task database (all
 * databases but the central CR database), each queue dispatching to its database's object
 * registrar on its own thread.
 */
public class CentralOrEvents implements OrEvents {

    private final ExecutorService threads = Executors.newCachedThreadPool(new NamedThreadFactory("OR Events"));
    private final Map<String, OrEventQueue> queues = new HashMap<String, OrEventQueue>();

    public void fireChangeEvent(int cvid, Set<String> attributes) {
        OrEvent event = new OrEvent(cvid, attributes);
        String centralDatabase = PTUtility.getSystemData().getCentralCrDatabase();
        for (DatabaseEntry database : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
            if (!database.getName().equals(centralDatabase)) {
                queueFor(database.getName()).enqueue(Collections.singleton(event));
            }
        }
    }

    private synchronized OrEventQueue queueFor(String database) {
        OrEventQueue queue = queues.get(database);
        if (queue == null) {
            queue = new OrEventQueue(database);
            queues.put(database, queue);
            threads.execute(queue);
        }
        return queue;
    }
}
