/*
 * Prepares a download of an engine object's source. It first shows the object to the user through
 * the database's access layer, then fetches the object's source into the temp directory and wraps
 * that file in a CachedDownload.
 */
package com.torlavex.cs;

import com.torlavex.cs.api.IdException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Fetches the source of an engine object into the temp directory for download, after checking
 * that the user may read the object.
 */
public class ObjectDownloadService
{
    private static final Logger log = Logger.getLogger(ObjectDownloadService.class);

    public static CachedDownload cacheObject(UserInfo user, String cvid, String database)
        throws ObjectNotReadableException
    {
        PTError error = new PTError();
        DatabaseAccess access = DatabaseAccessFactory.getDatabaseAccess(database, error);

        FormData form = new FormData();
        form.addAttribute(new FormAttribute("cvid", cvid, false));
        form.addAttribute(new FormAttribute("name", true));
        try
        {
            // Fills the form's requested name attribute, which later becomes the download's
            // display name. Any IdException is rethrown unchecked, keeping its message.
            access.showObject(user, form, true);
        }
        catch (IdException e)
        {
            throw new ChangeRuntimeException(e.getMessage(), e);
        }

        String fileName = access.getObjectSource(user, cvid);
        if (fileName == null)
        {
            log.warn("No source for object " + cvid + " in " + database + ": " + error.getMessage());
            // The user sees only the java0139 resource message; the details held in the PTError go
            // to the log.
            throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("java0139"));
        }
        return new CachedDownload(new File(PTUtility.getTempDir(), fileName), form.getAttribute("name").getValue(), "BINARY", false);
    }
}
