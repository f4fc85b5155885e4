/*
 * Keeps the OAuth friend servers in a map keyed by FriendKey and persists them as an oauth-friends
 * XML file through JAXB. load creates the service on a file in the wsconfig directory and reads
 * it; reload replaces the map from disk. Add, edit and remove change the map and rewrite the whole
 * file under one lock, and they restore the map entry when the write fails. Lookup by URL first
 * tries an exact key match and then a looser match that ignores the context segment's value. If
 * the file exists but cannot be parsed, the map starts empty and every write is refused so the
 * file is kept.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthFriendService.java,6:java:W#1 %")
public class OAuthFriendService {

    private static final Logger log = Logger.getLogger(OAuthFriendService.class);
    /**
     * Guards friendServers and unreadable. Every method that reads or changes them synchronizes on
     * it, except writeFriends, which is only reached from code already holding it.
     */
    private Object lock = new Object();
    private Map<FriendKey, OAuthFriend> friendServers = Generic.hashMap();
    private final File xmlFile;
    /**
     * Set when the XML file exists but could not be parsed; writes are refused while it is there, so it is not overwritten.
     */
    private boolean unreadable;
    
    /**
     * A new JAXB context is built on each read or write; it must list both classes because the
     * wrapper's elements are OAuthFriend instances.
     */
    private static JAXBContext jaxb() throws JAXBException {
        return JAXBContext.newInstance(OAuthFriend.class, OAuthFriendCollection.class);
    }
    
    /**
     * Reads nothing; callers such as load must call reload before the map holds anything.
     */
    OAuthFriendService(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    public static OAuthFriendService load() {
        OAuthFriendService service = new OAuthFriendService(new File(PTUtility.getWsconfigDir(), "oauth_friends.xml"));
        service.reload();
        return service;
    }
    
    /**
     * Builds a fresh map and swaps it in, so a parse failure leaves the service empty rather than
     * stale. Each entry costs a DNS lookup through FriendKey. When two entries produce equal keys,
     * the later one replaces the earlier. Entries whose URL does not parse are logged and skipped.
     */
    public void reload() {
        synchronized (lock) {
            Collection<OAuthFriend> conumers = readFriends();
            friendServers = Generic.hashMap(conumers.size());
            for (OAuthFriend friend: conumers ) {
                try {
                    FriendKey key = new FriendKey(new URI(friend.getRootServices()));
                    friendServers.put(key, friend);
                } catch (URISyntaxException e) {
                    log.error("Malformed URL in OAuth friends file. Ignoring " + friend.getRootServices());
                }
            }
        }
    }

    
    private static final Pattern SLASH = Pattern.compile("/");
    
    /**
     * Identifies a server by scheme, canonical host, port and context, the first path segment. Two
     * URLs that differ only after that segment, such as two documents under the same context, give
     * equal keys.
     */
    private static class FriendKey {
        private final String scheme;
        private final String host;
        private final int port;
        private final String context;
        
        public FriendKey(URI url) {
            this.scheme = url.getScheme();
            this.host = bestHostname(url);
            // URI.getPort gives -1 when no port is written, so a URL with no port and the same URL
            // with its default port written out give different keys.
            this.port = url.getPort();
            
            // Takes the first segment after the leading slash, for example path
            // "/jts/rootservices" gives remainder "jts/rootservices" and context "jts"; path "/"
            // gives remainder "", which splits to one empty string, so the context is "" rather
            // than null.
            String path = url.getPath();
            if (PTUtility.isNullOrEmpty(path)) {
                context = null;
            }
            else {
                String remainder = path.substring(1);
                if (remainder == null) {
                    context = null;
                } else {
                    String[] parts = SLASH.split(remainder);
                    context = parts[0];
                }
            }
        }
        
        /**
         * Resolving through DNS lets an alias and the canonical name give the same key; if
         * resolution fails, the raw host is kept and a warning logged.
         */
        private static String bestHostname(URI url) {
            try {
                return InetAddress.getByName(url.getHost()).getCanonicalHostName();
            } catch (UnknownHostException e) {
                log.warn("Unable to determine normalized hostname for friend on '"+url.getHost()+"'. " +
                            "This friend may be unreachable.");
                return url.getHost();
            }
        }
        
        @Override
        public String toString() {
            return host + ":" + port + (context == null ? "" : " " + context);
        }

        /**
         * Uses only port and scheme. Equal keys always agree on both, so this stays consistent
         * with equals while keys that differ only by host or context share a bucket.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + port;
            result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
            return result;
        }

        /**
         * Equal means equalsIgnoreContext holds and, in addition, the schemes match and the
         * context strings are exactly equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // Scheme is compared here only, not by equalsIgnoreContext.
            if (!equalsIgnoreContext(obj))
                return false;
            FriendKey other = (FriendKey) obj;
            if (scheme == null) {
                if (other.scheme != null)
                    return false;
            } else if (!scheme.equals(other.scheme))
                return false;
            if (context == null) {
                if (other.context != null)
                    return false;
            } else if (!context.equals(other.context))
                return false;
            return true;
        }

        /**
         * Requires equal ports and that both or neither key has a context; the context values
         * themselves and the schemes are not compared. Hosts match when their strings are equal or
         * both resolve to the same address. For example, contexts "jts" and "ccm" on the same host
         * and port match here.
         */
        public boolean equalsIgnoreContext(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FriendKey other = (FriendKey) obj;
            if (port != other.port)
                return false;
            if (context == null) {
                if (other.context != null)
                    return false;
            } else if (other.context == null)
                return false;
            if (host == null) {
                if (other.host != null)
                    return false;
            } else if (!host.equals(other.host)) {
                // Two DNS lookups run on every call that reaches this branch, and a lookup failure
                // counts as a mismatch.
                try {
                    if (!InetAddress.getByName(host).equals(InetAddress.getByName(other.host))) {
                        return false;
                    }
                } catch (UnknownHostException e) {
                    return false;
                }
            }
            return true;
        }
        
    }
        
    /**
     * Returns the exact key's friend if present, otherwise the first friend found by
     * equalsIgnoreContext in HashMap iteration order. That order is unspecified, so with several
     * friends on one host and port the one returned may vary. Returns null when nothing matches.
     */
    public OAuthFriend getFriendForNonExactUrl(URI uri) {
        // Built before taking the lock so the DNS lookup in FriendKey does not block other
        // callers.
        FriendKey key = new FriendKey(uri);
        
        synchronized (lock) {
            OAuthFriend consumer = friendServers.get(key);
            if (consumer != null) {
                return consumer;
            } else if (consumer == null) {
                // Try matching without comparing the context path.
                Set<Map.Entry<FriendKey, OAuthFriend>> entries = friendServers.entrySet();
                for (Iterator<Map.Entry<FriendKey, OAuthFriend>> iter = entries.iterator(); iter.hasNext(); ) {
                    Map.Entry<FriendKey, OAuthFriend> entry = iter.next();
                    if (entry.getKey().equalsIgnoreContext(key)) {
                        return entry.getValue();
                    }
                }
            }

            log.debug("No friend defined for URL '" + uri + "'.");
            return null;
        }
    }
    
    /**
     * Add a friend
     * @throws ChangeRuntimeException if a different friend is already defined for the same server.
     */
    public void addFriend(OAuthFriend friend) {
        // Fetches the root services document outside the lock, so an unreachable or malformed
        // friend fails before the map or file changes.
        friend.validate();
        synchronized (lock) {
            FriendKey key = new FriendKey(URI.create(friend.getRootServices()));
            OAuthFriend existing = friendServers.get(key);
            // Re-adding an entry equal to the stored one is allowed and simply rewrites the file;
            // only a different entry under the same key is refused.
            if (existing != null && !existing.equals(friend)) {
                throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("duplicateFriend"));
            }
            
            saveFriend(friend);
        }
    }
    
    /**
     * Skips validate, so no root services fetch is made. When an entry already exists under the
     * key, a null or empty secret in the submission is replaced by the stored secret before
     * saving.
     */
    public void editFriend(OAuthFriend friend) {
        synchronized (lock) {
            FriendKey key = new FriendKey(URI.create(friend.getRootServices()));
            OAuthFriend existing = friendServers.get(key);
            if (existing != null) {
                // An empty secret keeps the existing one.
                if (PTUtility.isNullOrEmpty(friend.getConsumerSecret())) {
                    friend.setConsumerSecret(existing.getConsumerSecret());
                }
            }
            saveFriend(friend);
        }
    }

    // Precondition: Thread.holdsLock(lock)
    private void saveFriend(OAuthFriend friend) {
        assert Thread.holdsLock(lock);
        
        FriendKey key = new FriendKey(URI.create(friend.getRootServices()));
        
        OAuthFriend previous = friendServers.put(key, friend);
        try {
            writeFriends(friendServers.values());
        } catch (Exception e) {
            log.error("Failed to save OAuth consumer. " + e.getMessage());
            if (previous != null) {
                friendServers.put(key, previous);
            } else {
                friendServers.remove(key);
            }
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("failedToSaveOAuthFriendX",
                    friend.getDisplayName()),
                    e);
        }
    }
    
    /**
     * Matches the trimmed argument against stored root services strings exactly and removes the
     * first match. The file is rewritten even when nothing matched. On a failed write, the removed
     * entry is put back under a key built from the argument, which equals the stored URL string.
     */
    public void removeFriendForRootServices(String rootServices) {
        rootServices = rootServices.trim();
        synchronized (lock) {
            
            OAuthFriend removedFriend = null;
            for (Iterator<OAuthFriend> iter = friendServers.values().iterator(); iter.hasNext(); ) {
                OAuthFriend friend = iter.next();
                if (friend.getRootServices().equals(rootServices)) {
                    removedFriend = friend;
                    iter.remove();
                    break;
                }
            }
            try {
                writeFriends(friendServers.values());
            } catch (IOException e) {
                if (removedFriend != null) {
                    friendServers.put(new FriendKey(URI.create(rootServices)), removedFriend);
                }
                log.debug("Failed to removed firend", e);
                throw new ChangeRuntimeException(
                        PTUtility.getStringProvider().getResourceString("failedToRemoveFriendDueToX", e.getMessage()));
            }
        }
    }

    /**
     * A missing file gives an empty list and clears the flag. A parse failure also gives an empty
     * list but sets the flag, which is what later blocks writeFriends from overwriting the file.
     */
    private Collection<OAuthFriend> readFriends() {
        assert Thread.holdsLock(lock);
        
        if (!xmlFile.exists()) {
            unreadable = false;
            return Generic.arrayList();
        }
        try {            
            OAuthFriendCollection collection = (OAuthFriendCollection) jaxb().createUnmarshaller().unmarshal(xmlFile);
            unreadable = false;
            return collection.getFriends();
        } catch (JAXBException e) {
            log.error("Could not parse OAuth friends file. " + e.getMessage());
            unreadable = true;
            return Generic.arrayList();
        }
    }
 
    private void writeFriends(Collection<OAuthFriend> friends) throws IOException {
        // The refusal lasts until a reload succeeds or the file is deleted; once it no longer
        // exists, writes are allowed again.
        if (unreadable && xmlFile.exists()) {
            throw new IOException("OAuth friends file " + xmlFile + " could not be parsed and will not be overwritten.");
        }
        try {
            Marshaller marshaller = jaxb().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(new OAuthFriendCollection(friends), xmlFile);
            // Run after each successful write, on the file's absolute path.
            SecureFile.secure(xmlFile.getAbsolutePath());
        } catch (JAXBException e) {
            // JAXB failures are wrapped so callers handle one checked exception type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copies the values under the lock and sorts the copy outside it. Entries with no display name
     * sort first, ordered among themselves by consumer key; the rest follow in locale collation
     * order of their names.
     */
    public List<OAuthFriend> getFriends() {
        ArrayList<OAuthFriend> result;
        synchronized (lock) {
            result = Generic.arrayList(friendServers.values());
        }
        
        final Collator coll = Collator.getInstance();
        
        Collections.sort(result, new Comparator<OAuthFriend>() {
           @Override
           public int compare(OAuthFriend o1, OAuthFriend o2) {
               // getDisplayName falls back to the host, so null here only arises when an entry has
               // neither a name nor a host in its URL.
               if (o1.getDisplayName() == null) {
                   return o2.getDisplayName() == null ? coll.compare(o1.getConsumerKey(), o2.getConsumerKey()) : -1; 
               } else if (o2.getDisplayName() == null) { 
                   return 1;
               }
               return coll.compare(o1.getDisplayName(), o2.getDisplayName());
           } 
        });
        
        return result;
    }
    

    /**
     * JAXB root wrapper holding the list of friend elements.
     */
    @XmlRootElement(name="oauth-friends")
    private static class OAuthFriendCollection {

        private Collection<OAuthFriend> friends;
        
        /**
         * Used by JAXB when reading; starts with an empty list that unmarshalling fills.
         */
        private OAuthFriendCollection() {
            this.friends = Generic.arrayList();
        }
        
        /**
         * Used for writing; it keeps the given collection itself, here the map's live values view,
         * and marshals it while the caller holds the lock.
         */
        private OAuthFriendCollection(Collection<OAuthFriend> friends) {
            this.friends = friends;
        }

        @XmlElement(name="oauth-friend")
        public Collection<OAuthFriend> getFriends() {
            return friends;
        }

        public void setFriends(Collection<OAuthFriend> friends) {
            this.friends = friends;
        }
    }
}
