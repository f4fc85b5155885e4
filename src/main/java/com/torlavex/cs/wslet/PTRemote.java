/*
 * Submits problem form data either by mailing it or by appending it to a configured mail file,
 * depending on a system setting read through PTUtility. ccmSubmitProblem drives the flow: it
 * formats the form attributes into a mail-style text buffer, then on the mail path writes that
 * buffer to a temp file, runs an external mailer command on the file and deletes it, or on the
 * file path appends the buffer to the configured file. Errors are recorded in the shared PTError
 * field rather than thrown, and each step checks isFatalError after the previous one. ptError must
 * therefore be set by the constructor or by doRun, which reads it from the "PT_ERROR" global
 * parameter, before any of these methods run.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormData;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class PTRemote extends Wslet
{
	static final Logger log = Logger.getLogger(PTRemote.class);
	/**
	 * Error object shared by every step; it stays null after the no-argument constructor until
	 * doRun assigns it from the global parameters.
	 */
	private PTError ptError;
	
	/**
	 * Lets a caller run ccmSubmitProblem directly with its own error object, without going through
	 * doRun.
	 */
	public PTRemote(PTError error)
	{
		super();
		ptError = error;
	}
	
	public PTRemote()
	{
		super();
	}

    /**
     * Returns the resource string "java0237" on success, and null on any failure after appending a
     * step-specific message to ptError. mailFileLocation is only used on the mail path, as a
     * prefix for the Unix mailer script name, so it must end with a separator: "/opt/pt" would
     * give "/opt/ptmailer".
     */
    public String ccmSubmitProblem(FormData pbFormData, String mailFileLocation)
    {
        if (PTUtility.getSystemData().SendMail()) {
            String pbuff = MailParseProblem(pbFormData);

            // The fatal flag is checked as well as the return value because the parse helpers
            // record their errors in ptError before returning null; a flag already set before this
            // call also stops the submission here.
            if (ptError.isFatalError() || pbuff == null){
                ptError.appendMessage("Failed to Parse Problem Data");
                ptError.setGeneralError();
                return null;
            }

            if (log.isDebugEnabled()){
            	log.debug("ccmSubmitProblem: MailBuffer:");
            	log.debug(pbuff);
            }

            // Writes the buffer to a new temp file whose path becomes the mailer's input.
            String mailFile = Mail(pbuff);
            if (ptError.isFatalError() || mailFile == null){
            	ptError.appendMessage("Failed to Create Mail File");
            	ptError.setGeneralError();
                return null;
            }
            
            if (log.isDebugEnabled()){
            	log.debug("ccmSubmitProblem: MailBuffer:");
            	log.debug(mailFile);
            }

            // The boolean result is not used; failure is detected through the fatal flag that
            // MailIt sets, which is why no further setGeneralError call is needed.
            MailIt(mailFile, mailFileLocation);
            if (ptError.isFatalError()){
                ptError.appendMessage("Failed to Mail the Problem");
                return null;
            }
            else {
                // Delete mail file.
                try {

                    // The temp file is only deleted when debug logging is off, so with debug
                    // enabled each submission leaves its MAIL_ file in the temp directory.
                    if (!log.isDebugEnabled()) {
                        // Try to create the File object
                        File file = new File(mailFile);

                        // If file exists delete
                        if (file.exists()) {
                            // A failed delete is only logged; the submission still counts as
                            // successful.
                            if (file.delete() == false)
                                log.info("PTRemote: ccmSubmitProblem: Failed to delete the Mail File");
                        }
                    }
                } catch (NullPointerException e) {
                    log.info("PTRemote: ccmSubmitProblem: Failed to delete the Mail File: " + e.getMessage());
                } catch (SecurityException e) {
                    log.info("PTRemote: ccmSubmitProblem: No Permissions to delete the Mail File: " + e.getMessage());
                }
            }

        } else {
            // File path: the destination is the configured mail file, and mailFileLocation plays
            // no part.
            String mailFile = PTUtility.getSystemData().GetMailFile();

            String pbuff = ParseProblem(pbFormData);

            if (ptError.isFatalError() || pbuff == null) {
                ptError.appendMessage("Failed to Parse Problem Data");
                ptError.setGeneralError();
                return null;
            }

            if (log.isDebugEnabled()) {
                log.debug("ccmSubmitProblem: MailFile: " + mailFile);
                log.debug("ccmSubmitProblem: MailBuffer:");
                log.debug(pbuff);
            }

            // Appends to the existing file, so repeated submissions accumulate there, each
            // beginning with its own From/To/Subject header lines.
            FileIt(mailFile, pbuff);
            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to File Problem Data");
                return null;
            }
        }
        return PTUtility.getSystemData().getResourceString("java0237");
    }

	/**
	 * Loads the shared error object from the "PT_ERROR" global parameter and returns null if it is
	 * absent or already fatal. getControlType returns -1, which only the default branch matches,
	 * so a run logs an invalid type and returns the empty string unless the error has become
	 * fatal.
	 */
	protected String doRun()
	{
		String rTmp = "";
		ptError = (PTError)getGlobalParam("PT_ERROR");
		if (ptError == null)	return null;
		if (ptError.isFatalError())	return null;

		switch (getControlType())
		{
		default:
			log.info("PTRemote: Invalid Type");
		}
		
		if (ptError.isFatalError()) {
			ptError.appendMessage("PTRemote Wslet Failure");
			ptError.setGeneralError();
			return null;
		}
		else return rTmp;
	}

	private int getControlType()
	{
		return -1;
	}

	/**
	 * Builds the message text: From and To lines that both use the configured mail address, a
	 * fixed subject and title line, a blank line, then one entry per form attribute in the order
	 * the FormData enumeration yields them. Attributes of data type 12 or 336 become a multi-line
	 * block between "!text" and "!end_text" lines; all others become a single "!name:value" line.
	 * Returns null with a general error if the form has no attributes, if an attribute is unknown
	 * to the system configuration, or if anything throws.
	 */
	private String MailParseProblem(FormData reqFormData)
    {
        try {
            Enumeration enum_tmp = reqFormData.enumKeys();

            if (enum_tmp.hasMoreElements()) {
                StringBuilder sbuff = new StringBuilder("");

                sbuff.append("From:" + PTUtility.getSystemData().GetMailAddr() + PTUtility.Line_Separator);
                sbuff.append("To:" + PTUtility.getSystemData().GetMailAddr() + PTUtility.Line_Separator);
                sbuff.append("Subject:" + "EMail_Submission" + PTUtility.Line_Separator);
                sbuff.append("PROBTRAC: CM Synergy Change Request Tracking System Submittal Form" + PTUtility.Line_Separator);
                // The blank line separates the header lines from the body.
                sbuff.append(PTUtility.Line_Separator);

                while (enum_tmp.hasMoreElements()) {
                    String attr_name = (String) enum_tmp.nextElement();
                    String field_value = reqFormData.getAttribute(attr_name).getValue();

                    ConfigEntry attrEntry = PTUtility.getSystemData().GetAttributeEntry(attr_name);

                    // A single unknown name aborts the whole buffer rather than skipping that one
                    // field.
                    if (attrEntry == null) {
                        log.info("Invalid Attribute Name: " + attr_name);
                        ptError.appendMessage("Invalid Attribute Name");
                        ptError.setGeneralError();
                        return null;
					}

					int datatype = attrEntry.GetDataType();

					// text data types are written as a text block
					if (datatype == 12 || datatype == 336) {
                        // For attribute "desc" with value "a" the block is three lines:
                        // "!desc:\t!text", "a", "!end_text".
                        sbuff.append("!" + attr_name + ":" + '\t');
                        sbuff.append("!text" + PTUtility.Line_Separator);
                        sbuff.append(textBlockValue(field_value) + PTUtility.Line_Separator);
                        sbuff.append("!end_text" + PTUtility.Line_Separator);
                    }
                    else {
                        // Line breaks are flattened so the value cannot spill onto a following
                        // line that starts a new "!" entry; "x\r\ny" becomes "!name:x y".
                        sbuff.append("!" + attr_name + ":" + singleLineValue(field_value) +
                                PTUtility.Line_Separator);
                    }
                }
                return sbuff.toString();
            } else {
                log.info("PTRemote: MailParseProblem: No Attributes Error");
                ptError.appendMessage("Mail Problem: No Attributes Error");
                ptError.setGeneralError();
                return null;
            }
        } catch (Exception e) {
            log.info("PTRemote: MailParseProblem: EMail File Error: " + e.getMessage());
            ptError.appendMessage("Mail Problem: EMail File Error");
            ptError.setGeneralError();
            return null;
        }
    }

    /**
     * Produces the same format as MailParseProblem, including the mail header lines, for appending
     * to the configured mail file; only the logged text differs.
     */
    private String ParseProblem(FormData reqFormData)
    {
        try {
            Enumeration enum_tmp = reqFormData.enumKeys();

            if (enum_tmp.hasMoreElements()) {
                StringBuilder sbuff = new StringBuilder("");

                sbuff.append("From:" + PTUtility.getSystemData().GetMailAddr() + PTUtility.Line_Separator);
                sbuff.append("To:" + PTUtility.getSystemData().GetMailAddr() + PTUtility.Line_Separator);
                sbuff.append("Subject:" + "EMail_Submission" + PTUtility.Line_Separator);
                sbuff.append("PROBTRAC: CM Synergy Change Request Tracking System Submittal Form" + PTUtility.Line_Separator);
                sbuff.append(PTUtility.Line_Separator);

                while (enum_tmp.hasMoreElements()) {
                    String attr_name = (String) enum_tmp.nextElement();
                    String field_value = reqFormData.getAttribute(attr_name).getValue();

                    ConfigEntry attrEntry = PTUtility.getSystemData().GetAttributeEntry(attr_name);

                    if (attrEntry == null) {
                        log.info("Invalid Attribute Name: " + attr_name);
                        ptError.appendMessage("Invalid Attribute Name");
                        ptError.setGeneralError();
                        return null;
					}

					int datatype = attrEntry.GetDataType();

					// text data types are written as a text block
					if (datatype == 12 || datatype == 336) {
                        sbuff.append("!" + attr_name + ":" + '\t');
                        sbuff.append("!text" + PTUtility.Line_Separator);
                        sbuff.append(textBlockValue(field_value) + PTUtility.Line_Separator);
                        sbuff.append("!end_text" + PTUtility.Line_Separator);
                    }
                    else {
                        sbuff.append("!" + attr_name + ":" + singleLineValue(field_value) +
                                PTUtility.Line_Separator);
                    }
                }
                return sbuff.toString();
            } else {
                log.info("PTRemote: ParseProblem: No Attributes Error");
                ptError.appendMessage("Mail Problem: No Attributes Error");
                ptError.setGeneralError();
                return null;
            }
        } catch (Exception e) {
            log.info("PTRemote: ParseProblem: EMail File Error: " + e.getMessage());
            ptError.appendMessage("Mail Problem: EMail File Error");
            ptError.setGeneralError();
            return null;
        }
    }

	/**
	 * Replaces each line break with one space. "\r\n" is handled first so that a Windows break
	 * becomes one space rather than two.
	 */
	private static String singleLineValue(String value)
	{
		if (value == null) return null;
		return value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Prefixes a space to any value line starting with "!end_text", which would otherwise end the
	 * text block early. (?m) makes ^ match at every line start and the lookahead leaves the marker
	 * itself intact, so "a\n!end_text x" becomes "a\n !end_text x".
	 */
	private static String textBlockValue(String value)
	{
		if (value == null) return null;
		return value.replaceAll("(?m)^(?=!end_text)", " ");
	}

	/**
	 * Builds an OS-specific mailer command line, runs it and waits for it to finish, returning
	 * true only on exit code 0; every failure is recorded in ptError and returns false. On Windows
	 * it calls ccm_mail under the CCM home's bin/util directory with the configured address for -f
	 * and -r, the protocol, server, subject and the quoted file path; elsewhere it calls the
	 * "mailer" script with subject, address and file as positional arguments.
	 */
	private boolean MailIt (String mailFile, String mailFileLocation)
	{
		StringBuilder mailCmdBuff = new StringBuilder("");
		String osname = System.getProperty("os.name");

		try {
			// Any os.name containing "Windows" selects ccm_mail; every other system uses the
			// script.
			if (osname.indexOf("Windows") >= 0) {
				//for windows we are using a custom mailer called ccm_mail
				mailCmdBuff.append("\"" + PTUtility.getCcmHome() + PTUtility.File_Separator
						+ "bin" + PTUtility.File_Separator + "util"
						+ PTUtility.File_Separator);
				mailCmdBuff.append("ccm_mail\"");
				mailCmdBuff.append(" -f ");
				mailCmdBuff.append(PTUtility.getSystemData().GetMailAddr());
				mailCmdBuff.append(" -r ");
				mailCmdBuff.append(PTUtility.getSystemData().GetMailAddr());
				mailCmdBuff.append(" -p ");
				mailCmdBuff.append(PTUtility.getSystemData().GetMailProtocol());
				mailCmdBuff.append(" -m ");
				mailCmdBuff.append(PTUtility.getSystemData().GetMailServer());
                mailCmdBuff.append(" -s ");
                mailCmdBuff.append("EMail_Submission");
				mailCmdBuff.append(" -c \"");
				mailCmdBuff.append(mailFile);
				mailCmdBuff.append("\"");
			} else { //UNIX MAILER
				// The script's presence is checked before running so that a missing mailer
				// produces its own error message instead of an exec failure.
				File fl = new File(mailFileLocation + "mailer");
				boolean fileExists = fl.exists();
				if (fileExists == false) {
					log.info("PTRemote: MailIt: Mailer script cannot be found: "
							+ mailFileLocation + "mailer");
					log.info("Make sure the mailer script is visible from the Web Server");
					ptError.appendMessage("Mailer Script Cannot be Found");
					ptError.setGeneralError();
					return false;
				}

                // With mailFileLocation "/opt/pt/" and mail file "/tmp/MAIL_x" the command is
                // "/opt/pt/mailer EMail_Submission <address> /tmp/MAIL_x".
                mailCmdBuff.append(mailFileLocation + "mailer");
                mailCmdBuff.append(" ");
                mailCmdBuff.append("EMail_Submission");
                mailCmdBuff.append(" ");
                mailCmdBuff.append(PTUtility.getSystemData().GetMailAddr());
                mailCmdBuff.append(" ");
                mailCmdBuff.append(mailFile);
            }
        } catch (Exception e) {
			log.info("PTRemote: MailIt: Build Command Error: " + e.getMessage());
			ptError.appendMessage("Build Maile Command Error");
			ptError.setGeneralError();
			return false;
		}

		if (log.isDebugEnabled()) {
			log.info("PTRemote: MailIt:");
			log.info(mailCmdBuff.toString());
		}
		try {
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(mailCmdBuff.toString());
			// waitFor blocks until the mailer exits; only its exit code decides success.
			int ecode = p.waitFor();

			if (ecode == 0)
				return true;
			else {
				log.info("PTRemote: MailIt: Execute Command Error:");
				ptError.appendMessage("Execute Mail Command Error");
				ptError.setGeneralError();
				return false;
			}   
		} catch (Exception e) {
			log.info("PTRemote: MailIt: EMail File Error: " + e.getMessage());
			ptError.appendMessage("Execute Mail Command Error");
			ptError.setGeneralError();
			return false;
		}
	}

	/**
	 * Writes the buffer to a new randomly named "MAIL_" file in the temp directory and returns its
	 * path, or null with an error. The text is written in UTF-8.
	 */
	private String Mail(String pbuff)
	{
		try {
			// The temp directory and the generated name are concatenated directly, so getTempDir's
			// value must end with a separator.
			String tFile = PTUtility.getTempDir() + DbUtils.GetRandomFileName("MAIL_");
			DataOutputStream tOutputStream = new DataOutputStream(new FileOutputStream(tFile));

			tOutputStream.write(pbuff.getBytes(StandardCharsets.UTF_8));

			tOutputStream.close();
			return tFile;
		} catch (Exception e) {
			log.info("PTRemote: Mail: EMail File Error: " + e.getMessage());
			ptError.appendMessage("EMail File Error");
			ptError.setGeneralError();
			return null;
		}
	}

    /**
     * Opens or creates mailFile for reading and writing, then seeks to its end so the buffer is
     * appended instead of overwriting earlier submissions. Open and write failures get separate
     * messages; both set a general error and return false.
     */
    private boolean FileIt(String mailFile, String pbuff)
    {
        RandomAccessFile mfile;

        try {
            mfile = new RandomAccessFile(mailFile, "rw");
            mfile.seek(mfile.length());
        }
        catch (IOException e) {
            log.info("PTRemote: FileIt: Open EMail File Error: " + e.getMessage());
            ptError.appendMessage("Open EMail File Error");
            ptError.setGeneralError();
            return false;
        }
        try {
            mfile.write(pbuff.getBytes(StandardCharsets.UTF_8));
            mfile.close();
            return true;
        }
        catch (IOException e) {
            log.info("PTRemote: FileIt: Write EMail File Error: " + e.getMessage());
            ptError.appendMessage("Write EMail File Error");
            ptError.setGeneralError();
            return false;
        }
    }
}
