package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Thread safe table of CcmHost objects and their hostname
 * 
 * @see CcmHost
 */
public class CcmHostList {

    private static final Logger log = Logger.getLogger(CcmHostList.class);

    // Map of hostnames to CcmHost configuration DTO
    private final Map<String, CcmHost> hostsTable = new HashMap<String, CcmHost>();

    
    public CcmHostList() {
    }

    /**
     * Add a new host to the list
     * 
     * @param current
     *            host to add
     */
    public synchronized void addHost(CcmHost current) {

        final String name = (current.getHostname());
        // The first host registered under a hostname wins. A later host with the same name is
        // logged and dropped, not swapped in, so replacing a host needs delHost first.
        if (!hostsTable.containsKey(name)){
            hostsTable.put(name, current);
        }
        else{
            // TODO - this should never happen!
            log.info("'" + name + "' is a duplicate host entry and was ignored.");
        }
    }

    /**
     * Delete the specified hostname
     * 
     * @param name of the host
     */
    public synchronized void delHost(String name) {
        hostsTable.remove(name);
    }

    /**
     * Accessor to return the CcmHost registered under the given hostname
     * 
     * @param name of the host
     */
    public synchronized CcmHost getHost(String name) {
    	return hostsTable.get(name);
    }
    

    /**
     * 
     * @return a CcmHost with the least sessions sorted on compareTo in CcmHost
     */
    public synchronized CcmHost getNextHost() {
        CcmHost least = null;
        boolean isAnyHostEnabled = false;

        // Checking for an empty table first keeps three distinct errors: no hosts configured, all
        // hosts disabled, and all hosts full.
        if (hostsTable.values().isEmpty()){
            throw new SessionException("No hosts avaialable. An administrator must configure at least one host.");
        }

        for (CcmHost cur : hostsTable.values()) {
            // Null entries are skipped here and in every other loop over the table.
            if (cur == null) {
                continue;
            }

            if (cur.enabled() == true) {
                isAnyHostEnabled = true;
                
                if (cur.hasSessionsAvailalable()){
                    // no pre-allocated CcmHost yet, select this one.
                    if (least == null) {
                        least = cur;
                    }else{
                        // otherwise assign "least = cur" if it ranks above the previously selected member.
                        if (cur.compareTo(least) > 0) {
                            least = cur;
                        }                           
                    }
                }
            }
        }

        // The disabled check comes before the capacity check. At least one enabled host with none
        // having sessions available gives the capacity error.
        if (!isAnyHostEnabled){
            throw new SessionException("All hosts are disabled. An administrator must enable at least one host.");
        }else if (least != null) {
            return least;
        }else{
            throw new SessionException("All hosts have reached maximum session capacity.");
        }
    }

    /**
     * Convert this list of CcmHost into XML
     * 
     * @return snap shot of this with one element per host in the following format:
     *         <HOST ENABLED="true" SESSIONS="8">foo.example</HOST>
     *         <HOST ENABLED="true" SESSIONS="1">bar.example</HOST>
     */
    public synchronized String getXMLSnapShot() {
        StringBuilder str = new StringBuilder();
        
        for (CcmHost cur : hostsTable.values()) {
            if (cur == null){
                continue;
            }

            // One HOST element per non-null host, in HashMap iteration order, with no enclosing
            // element.
            str.append("<HOST ENABLED=\"" + cur.enabled() + "\" " + "SESSIONS=\""
                    + cur.getSessionCount() + "\">" + cur.getHostname() + "</HOST>");
        }
        return str.toString();
    }
    
    /**
     * @return description of every host in format:
     * 
     * <br>Shared v4t host 0 (host1.example:4700) Reference=AutoDiscovery-1
     * <br>Shared v4t host 1 (host1.example:1300) Reference=AutoDiscovery-2 ... etc
     */
    public synchronized String hostDescriptions(){
        StringBuilder hosts = new StringBuilder();
        hosts.append(PTUtility.Line_Separator + getStrings().getResourceString("activeHostInfo"));
        Iterator<CcmHost> hostsIter = hostsTable.values().iterator();
        // Only an empty table gets the "no active hosts" line. A table holding only null entries
        // writes the header alone.
        if (hostsIter.hasNext()){
            while (hostsIter.hasNext()){
                CcmHost cur = (hostsIter.next());
                if (cur == null){
                    continue;
                }
                hosts.append(cur.toString());
            }
        }else{
            hosts.append(PTUtility.Line_Separator);
            hosts.append("     " + getStrings().getResourceString("noActiveHosts") + PTUtility.Line_Separator);
        }
        return hosts.toString();
    }
    
    StringProvider getStrings(){
        return PTUtility.getSystemData();
    }

    
    @Override
    public synchronized String toString(){
        StringBuilder str = new StringBuilder();
        str.append("Torlavex Change is configured to use " + hostsTable.size() + " hosts:" + PTUtility.Line_Separator);
        str.append(PTUtility.Line_Separator);
        for (CcmHost cur : hostsTable.values()) {
            if (cur == null){
                continue;
            }else{
                str.append(cur.toString());
                str.append(PTUtility.Line_Separator);
            }
        }
        return str.toString();
    }
}
