package com.torlavex.cs;

import com.torlavex.cs.util.PasswordManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The relational database behind a Change database (Informix or Oracle): where it is, who
 * connects, and JDBC connections to it. The password is kept as given, which may be encrypted.
 */
public abstract class AbstractDataSource
{
    public abstract Connection getConnection() throws SQLException;

    public abstract Connection getConnection(String username, String password) throws SQLException;

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getHostname();

    public abstract int getPort();

    public abstract String getOracleSid();

    public abstract String getChangeDatabasePath();

    public abstract boolean isInformixDatabase();

    public abstract String getInformixDatabaseName();

    public abstract String getInformixServerName();

    public abstract String getOracleDatabaseName();

    /**
     * The password in clear text: an encrypted one is decrypted, one that is not encrypted is
     * returned as given; "" for none.
     */
    protected String getDecryptedPassword(String password)
    {
        if (password == null || password.length() == 0)
            return "";
        try
        {
            return new PasswordManager().decrypt(password);
        }
        catch (ChangeRuntimeException e)
        {
            return password;
        }
    }
}
