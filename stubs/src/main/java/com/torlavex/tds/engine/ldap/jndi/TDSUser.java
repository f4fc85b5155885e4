// Stand-in for the directory client library's TDSUser (com.torlavex.tds.engine.ldap.jndi): a user entry. Not the real library.
package com.torlavex.tds.engine.ldap.jndi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class TDSUser extends TDSObject
{
    /** A user known only by name (no directory entry): its user name is the given name. */
    public TDSUser(String userName)
    {
        super(null, new BasicAttributes("tdsSYNERGYUserName", userName, true));
    }

    public TDSUser(String dn, Attributes attributes)
    {
        super(dn, attributes);
    }

    public String getAttrIdVal(String id) throws javax.naming.NamingException
    {
        return asString(firstValue(id));
    }

    @SuppressWarnings("rawtypes")
    public Vector getAttrIdVals(String id)
    {
        return values(id);
    }

    /** Whole days until the password expires (attribute passwordExpirationTime, generalized time); 0 when it never does. */
    public int getPasswordExpiryTime()
    {
        String expiry = asString(firstValue("passwordExpirationTime"));
        if (expiry == null)
            return 0;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = format.parse(expiry.substring(0, 14)).getTime() - System.currentTimeMillis();
            return millis <= 0 ? 0 : (int) (millis / 86400000L) + 1;
        }
        catch (ParseException e)
        {
            return 0;
        }
    }
}
