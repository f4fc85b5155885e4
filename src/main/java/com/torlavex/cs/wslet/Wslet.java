package com.torlavex.cs.wslet;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An abstract class representing a Wslet. This class provides the basic
 * Wslet parameter passing and invocation management.
 */
public abstract class Wslet {

    /**
     * Both maps start empty so lookups work before any setter is called.
     */
    private Hashtable localParams = new Hashtable();

    private Hashtable globalParams = new Hashtable();

    /**
     * Sets the local parameters.
     *
     * @param localParams
     *            a <code>java.util.Hashtable</code> containing parameter names and
     *            values.
     */
    public final void setLocalParams(Hashtable localParams)
    {
        // The caller's map is kept by reference; later changes to it are seen here.
        this.localParams = localParams;
    }

    /**
     * Sets the global parameters.
     *
     * @param globalParams
     *            a <code>java.util.Hashtable</code> containing parameter names and
     *            values.
     */
    public final void setGlobalParams(Hashtable globalParams)
    {
        this.globalParams = globalParams;
    }
    
    /**
     * Gets a local parameter
     * 
     * @param name
     *            a String containing the parameter name
     * @return the value object of the parameter
     */
    public final Object getLocalParam(Object name)
    {
        // Hashtable throws NullPointerException for a null name.
        return localParams.get(name);
    }

    /**
     * Gets a global parameter
     * 
     * @param name
     *            a String containing the parameter name
     * @return the value object of the parameter
     */
    public final Object getGlobalParam(Object name)
    {
        return globalParams.get(name);
    }
    
    /**
     * Add a local parameter
     * 
     * @param name
     *            the name of the parameter
     * @param value
     *            the value of the parameter
     */
    public final void addLocalParam(Object name, Object value)
    {
        // Hashtable refuses null values, so null is stored as "", and the name then counts as
        // present to a non-null check.
        if (value == null)
            localParams.put (name,"");
        else
            localParams.put(name, value);
    }
    /**
     * Removes a local parameter
     * 
     * @param name
     *            the name of the parameter
     */
    public final void removeLocalParam(Object name)
    {
        if (getLocalParam(name) != null)
            localParams.remove(name);
    }

    /**
     * Add a global parameter
     * 
     * @param name
     *            the name of the parameter
     * @param value
     *            the value of the parameter
     */
    public final void addGlobalParam(Object name, Object value)
    {
        if (value == null)
            globalParams.put (name,"");
        else
            globalParams.put(name, value);
    }
    /**
     * Removes a global parameter
     * 
     * @param name
     *            the name of the parameter
     */
    public final void removeGlobalParam(Object name)
    {
        if (getGlobalParam(name) != null)
            globalParams.remove(name);
    }

    public final Enumeration enumLocalParams()
    {
        return localParams.keys();
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public final Hashtable getLocalParams()
    {
        return localParams;
    }
    
    public final Enumeration enumGlobalParams()
    {
        return globalParams.keys();
    }
    
    public final Hashtable getGlobalParams()
    {
        return globalParams;
    }

    /**
     * The entry point of the Wslet execution.
     * 
     * @return A String that will be substituted as-is into location of the
     *         Wslet call in template
     * @throws WsletException
     */
    protected abstract String doRun() throws WsletException;

}
