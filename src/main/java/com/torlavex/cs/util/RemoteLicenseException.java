/*
 * A LicenseException subtype that carries only a message, which is passed unchanged to the
 * superclass constructor.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;
import com.torlavex.licensing.LicenseException;

@Version("%full_filespec: RemoteLicenseException.java,1:java:W#1 %")
public class RemoteLicenseException extends LicenseException {

    public RemoteLicenseException(String warningMessage) {
        super(warningMessage);
    }

}
