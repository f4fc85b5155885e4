/*
 * Keeps the main handler that a concrete handler calls for shared work, such as looking up the
 * user. Every HTTP method defaults to throwing MethodNotAllowedException with a localized message,
 * so subclasses override only the methods they support. It does not itself implement
 * RestUriHandler.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.MethodNotAllowedException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;

/**
 * Basic class containing default methods. Handlers can then be chained.
 */
@Version("%full_filespec: DelegatedUriHandler.java,5:java:W#1 %")
abstract class DelegatedUriHandler<E extends RestUriHandler>{

	/**
	 * Set once in the constructor and handed out unchanged by getMainHandler.
	 */
	private final E mainHandler;
	public DelegatedUriHandler(E mainHandler){
		this.mainHandler = mainHandler;
	}
	
	public E getMainHandler(){
		return mainHandler;
	}
	
	/**
	 * All five defaults build the same message from the same bundle key, so an unsupported method
	 * gives the same error whichever one it is.
	 */
	public void doGetResource(RestCall restCall, String resourceId) throws Exception{
        throw new MethodNotAllowedException((StringBundle.forName("52_patch").getResourceString("httpMethodNotAllowed")));
    }
    
    public void doGetCollection(RestCall request) throws Exception {
        throw new MethodNotAllowedException((StringBundle.forName("52_patch").getResourceString("httpMethodNotAllowed")));     	
    }


    public void doPutResource(RestCall request, String resourceId) throws Exception{
        throw new MethodNotAllowedException(StringBundle.forName("52_patch").getResourceString("httpMethodNotAllowed"));            	
    }
    
    public void doPostCollection(RestCall request) throws Exception{
    	throw new MethodNotAllowedException(StringBundle.forName("52_patch").getResourceString("httpMethodNotAllowed"));            	
    }
    
    public void doDeleteResource(RestCall request, String resourceId) throws Exception{
    	throw new MethodNotAllowedException(StringBundle.forName("52_patch").getResourceString("httpMethodNotAllowed"));            	
    }
    
}
