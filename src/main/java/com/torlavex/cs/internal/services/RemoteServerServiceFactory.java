/*
 * Builds client proxies for RemoteServerService calls to a remote server's "RemoteService"
 * endpoint. Two Hessian proxy factories are kept: the default one for connectTo, and one created
 * with "allowedWithoutCentralConfigured" set to "true" for connectToUnregistered. Both use chunked
 * posts, and each returned proxy is wrapped by RemoteExceptionHandler.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.internal.services.types.ChangeHessianProxyFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.apache.log4j.Logger;

@Version("%full_filespec: RemoteServerServiceFactory.java,15.1.1:java:W#1 %")
public class RemoteServerServiceFactory {
    static final Logger             log = Logger.getLogger(RemoteServerServiceFactory.class);

    private final ChangeHessianProxyFactory hessianProxyFactory;
    private final ChangeHessianProxyFactory hessianProxyFactoryForNonConfiguredRemotes;
    private boolean isDebugEnabled = false;

    static {

        // The hostname verifier for HTTPS calls is shared with CentralServerServiceFactory.
        CentralServerServiceFactory.initHostNameVerifierForSsl();
    }

    public RemoteServerServiceFactory() {
        hessianProxyFactory = new ChangeHessianProxyFactory();
        hessianProxyFactory.setChunkedPost(true);
        hessianProxyFactoryForNonConfiguredRemotes = new ChangeHessianProxyFactory(Collections.singletonMap("allowedWithoutCentralConfigured", "true"));
        hessianProxyFactoryForNonConfiguredRemotes.setChunkedPost(true);
    }

    public void setDebug(boolean debug) {
        isDebugEnabled = debug;
    }

    /**
     * Returns an RemoteServerService connection for use with method calls.
     * @param url
     * @return connection
     */
    public RemoteServerService connectTo(String url) {
        return connectToAny(url, false);
    }

    public RemoteServerService connectToUnregistered(String url) {
        return connectToAny(url, true);
    }

    private RemoteServerService connectToAny(String url, boolean unregistered) {
        RemoteServerService result = null;
        ChangeHessianProxyFactory factory = (unregistered ? hessianProxyFactoryForNonConfiguredRemotes : hessianProxyFactory);
        // The debug flag is copied onto the shared factory on every connect, so a setDebug call
        // only affects proxies created afterwards.
        factory.setDebug(isDebugEnabled);
        try {
            // Resolve the RemoteService endpoint against the given URL.
            URI uri = new URI(url.endsWith("/") ? url : url + "/").resolve("RemoteService");
            result = (RemoteServerService)factory.create(RemoteServerService.class, uri.toString());

            result = RemoteExceptionHandler.wrap(result);
        } catch (MalformedURLException e) {
            // Both URL errors are rethrown as ChangeRuntimeException, which RemoteServerPinger
            // treats as an unreachable server.
            throw new ChangeRuntimeException(e);
        } catch (URISyntaxException e) {
            throw new ChangeRuntimeException(e);
        }

        return result;
    }

}
