/*
 * Accumulates a plain-text log, optionally seeded with earlier text. addSubmitSection opens a
 * section with the transition delimiter and a localized line holding the state, the user's display
 * name, the formatted date and, if the user's database pool has a non-empty dcm id, that id.
 * addComment appends lines under a section and needs a non-empty log first. toString returns the
 * whole log.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

public class TransitionLog
{
    public static final String SCCS_ID =
        "@(#) %full_filespec: TransitionLog.java,11:java:W#1 %";
    
    public static final char TRANSITION_DELIMITER = 0x001C;
    public static final char NOTE_DELIMITER = 0x001D;
    public static final char MODIFY_DELIMITER = 0x001E;
    
    private static final char EOL = '\n';
    
    final StringBuilder text;
    private final UserInfo user;
    
    public TransitionLog(final UserInfo user)
    {
        this(user, null);
    }
    
    public TransitionLog(final UserInfo user, final String initialText)
    {
        this.user = user;
        if (initialText == null)
            this.text = new StringBuilder(512);
        else
        {
            this.text = new StringBuilder(initialText.length() + 512);
            this.text.append(initialText);
        }
    }
    
    private void addEolIfMissing()
    {
        final int length = this.text.length();
        // Only a non-empty log gets a newline, so a first section starts at offset 0; "ab" becomes
        // "ab\n" while "ab\n" is left as is.
        if (length > 0 && this.text.charAt(length - 1) != EOL)
            this.text.append(EOL);
    }
    
    public void addSubmitSection(final String stateName, final Date submitDate)
    {
        addEolIfMissing();
        this.text.append(TRANSITION_DELIMITER);
        
        final CsDateFormat format =
            new CsDateFormat(ServiceLocator.dateFormatProvider().getAccentJavaFormat());
        final String dateString = format.format(submitDate);
        final String displayName = LdapCacheService.getUserDisplayName(this.user.getUser());
        final String dcmId = ServiceLocator.sessionPool().getPoolFor(this.user.getDatabase()).getDcmId();
        final String formatKey;
        // Null and empty ids both pick the shorter message key; the argument array below still
        // carries four values either way.
        if (dcmId == null || "".equals(dcmId))
            formatKey = "transitionLogSubmittedToStateXByUserYOnDateZ";
        else
            formatKey = "transitionLogSubmittedToStateXByUserYOnDateZForDatabaseA";
        final String lineText =
            PTUtility.getStringProvider().getResourceString(
                formatKey,
                new Object[]
                {   stateName,
                    displayName,
                    dateString,
                    dcmId
                });
        this.text.append(lineText);
    }
    
    public void addComment(final String comment)
    {
        // The check is on length only, so non-empty seed text counts as a section even without a
        // delimiter.
        if (this.text.length() == 0)
            throw new IllegalStateException("can only add log comments under a section");
        addEolIfMissing();
        // The comment gets no trailing newline; the next addComment or addSubmitSection adds it.
        this.text.append(comment);
    }
    
    @Override
    public String toString()
    {
        return this.text.toString();
    }
}
