/*
 * Loads one user name and a stored encrypted password from an XML file in the wsconfig directory,
 * and exposes static methods that publish or clear those credentials through ChangeApi. Readers
 * call readUsername or readPassword, which reload the file only when it has changed. A clear-text
 * password found in the file is encrypted and written back at once. Publishing and revoking share
 * one static flag and one lock, so each publish happens at most once until a revoke clears the
 * flag.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Configuration utility to support single sign-on from Torlavex Change to Torlavex Synergy.
 * The Torlavex Synergy user must also be OS level user to support single sign-on.
 */
public class CmSessionUser extends ChangeConfigData {
    static final Logger log = Logger.getLogger(CmSessionUser.class);
    /**
     * Guards every read and write of sessionUserPublished, so the check and the update of the flag
     * happen as one step.
     */
    private static final Object PUBLISH_REVOKE_LOCK = new Object();

    private String filePath = PTUtility.getWsconfigDir() + "synergy_user.xml";

    public CmSessionUser() {
        dataFile = new File(filePath);
        // The modification time is recorded before the first load, so a later reloadIfNecessary
        // compares against the state the constructor read.
        lastModifiedTime = dataFile.lastModified();
        try {
            reload();
        } catch (IOException e) {
            // A read failure is only logged, so the object still gets built with whatever fields
            // were already set.
            log.error("Not able to read the CM Session user's information.");
        }
    }

    public String readUsername() throws IOException {
        reloadIfNecessary();
        return username;
    }
    /*
     * Read user's password, the password is stored encrypted
     * in the xml file.
     */
    public String readPassword() throws IOException {
        reloadIfNecessary();
        return getDecryptedPassword();
    }
    
    private static boolean sessionUserPublished = false;
    
    /**
     * Publishes the session user. This is done only once until the session user is revoked.
     * @param cmSession
     * @param userName
     * @param passWord
     * @return true if the user successfully published.
     */
    public static boolean publishSessionUser(CmSession cmSession, String userName, String passWord) throws CcmApiException  {
        synchronized (PUBLISH_REVOKE_LOCK) {
            // A repeated publish returns false without calling ChangeApi until revokeSessionUser
            // clears the flag.
            if (sessionUserPublished) return false;
            PTError errObj = new PTError();
            ChangeApi changeApi = new ChangeApi(errObj);
            changeApi.setChangeUserInfo(cmSession, userName, passWord);
            log.info("Enabled single sign-on from Torlavex Change to Torlavex Synergy.");
            // The flag is set only after setChangeUserInfo returns; if that call throws, the flag
            // stays false and a later call can try again.
            sessionUserPublished = true;
            return true;
        }
    }

    /**
     * Publish the session user based on the configured credentials.
     */
    public static boolean publishSessionUser(CmSession cmSession) throws CcmApiException, IOException {
        synchronized (PUBLISH_REVOKE_LOCK) {
            // Checking here first skips reading the configuration file when the user is already
            // published.
            if(sessionUserPublished) return false;
            CmSessionUser sessionUser = new CmSessionUser();
            // This nested call takes the same lock again, which Java monitors allow, and checks
            // the flag a second time before publishing.
            return CmSessionUser.publishSessionUser(cmSession,
                sessionUser.readUsername(),sessionUser.readPassword());
        }
    }

    public static void revokeAndPublishSessionUser(CmSession cmSession, String userName, String passWord) throws CcmApiException {
        synchronized (PUBLISH_REVOKE_LOCK) {
            // Revoking first clears the flag, so the publish below always goes ahead. If nothing
            // was published, the revoke does nothing. If the revoke throws, no publish is
            // attempted.
            revokeSessionUser(cmSession);
            CmSessionUser.publishSessionUser(cmSession,userName, passWord);
        }
    }

    public static void revokeSessionUser(CmSession cmSession) throws CcmApiException {
        synchronized (PUBLISH_REVOKE_LOCK) {
            // Without a prior publish there is nothing to clear, so ChangeApi is not called.
            if(!sessionUserPublished) return;
            PTError errObj = new PTError();
            ChangeApi changeApi = new ChangeApi(errObj);
            changeApi.clearChangeUserInfo(cmSession);
            log.info("Disabled single sign-on from Torlavex Change to Torlavex Synergy.");
            sessionUserPublished = false;
        }
    }
    /**
     * Saves the user information in the seperate synergy session xml file.
     * @param user
     * @param password
     */
    public void save(String user, String password) throws IOException {
        saveSynergySessionUserInfo(filePath, user, encryptPassword(password));
    }

    private void reloadIfNecessary() throws IOException {
        if (isFileModified()) reload();
    }

    /**
     * XML or read errors are logged and leave username and password unchanged; an empty or null
     * result also changes nothing.
     */
    private void reload() throws IOException {
        Map data = null;
        try {
            data = XMLService.readXML(filePath, tagList);
        } catch (XMLStreamException e) {
            log
                    .error("CM Session user configuration is malformed. May not be able to start sessions.");
            return;
        } catch (IOException e) {
            log
                    .error("Not able to read synergy session user's configuration file. May not be able to start sessions.");
            return;
        }
        // update the instance variables
        if (data != null && data.size() > 0) {
            username = (String) data.get("user-id");
            String unencryptedPassword = (String) data.get("password-unencrypted");
            // A non-empty password-unencrypted value wins over the password tag. It is encrypted
            // and the file is rewritten with only user-id and the encrypted password, which drops
            // the clear text from disk.
            if ((unencryptedPassword != null) && (unencryptedPassword.length() > 0)) {
                password = encryptPassword(unencryptedPassword);
                saveSynergySessionUserInfo(filePath, username, password);
            } else {
                String encryptedPassword = (String) data.get("password");
                // A missing password tag keeps the previous password rather than setting it to
                // null.
                if (encryptedPassword != null)
                    password = encryptedPassword;
            }
        }
    }

    /**
     * The header text tells editors about the password-unencrypted replacement that reload
     * performs.
     */
    private void saveSynergySessionUserInfo(String filePath, String user,
            String password) throws IOException {
        String eol = "\n";
        StringBuilder sb = new StringBuilder();
        sb.append(eol).append("Indicates the Torlavex Synergy user used to start backend sessions.");
        sb.append(eol).append("This user must be an OS user (as required by Torlavex Synergy).");
        sb.append(eol).append(eol).append("Changes to this file are applied when the next session is started.");
        sb.append(eol).append(eol).append("To override the existing encrypted password, delete the password tag");
        sb.append(eol).append("and replace it with a password-unencrypted tag with a clear text password.");
        sb.append(eol).append("The clear text password will be encrypted and removed the next time this file");
        sb.append(eol).append("is accessed.").append(eol);

        // LinkedHashMap hands the entries to XMLService.saveXML in the order they are put:
        // comments, root, user-id, then password.
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("comments", sb.toString());
        map.put("root", "synergy-user"); // root tag
        map.put("user-id", user);
        map.put("password", password);
        try {
            XMLService.saveXML(filePath, map);
        } catch (XMLStreamException e) {
            // An XML error is logged and rethrown as an IOException.
            log.error("XML Error while writing the file: " + filePath);
            // The XML error is wrapped as an IOException so callers only have to handle one
            // exception type.
            throw new IOException("XML Error while writing the file: " + filePath, e);
        }
        SecureFile.secure(filePath);
    }
}
