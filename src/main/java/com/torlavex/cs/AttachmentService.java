package com.torlavex.cs;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.management.relation.RelationNotFoundException;

import org.apache.log4j.Logger;

/**
 * CS specific business logic around CM API calls relating to attachments.
 */
public class AttachmentService
{
    private static void throwOnFatalError(PTError ptError)
        throws ChangeRuntimeException
    {
        if (ptError.isFatalError())
        {
            throw new ChangeRuntimeException(ptError.getMessage());
        }
    }

    public void attachFile(UserInfo userInfo, File file,
                           String originalFilename, String crNumber,
                           String description)
    {
        addAttachment(userInfo, crNumber, file,
                      originalFilename, "attachment", description);
    }


    /**
     * Attach a file to a change request.
     * 
     * @param userInfo The user info that grants permission to perform this operation.
     * @param crNumber The formatted CR number to which the attachment will be attached.
     * @param tmpFile The temporary file corresponding to the uploaded file.
     * @param originalFileName The full path and file name of the original file.
     * @param attachType The relation name used to attach the file to the Change Request.
     * @param description A comment to be attached to the file.
     */
    public void addAttachment(UserInfo userInfo,
                              String crNumber, File tmpFile,
                              String originalFileName, String attachType,
                              String description)
    {
        addAttachment(userInfo, crNumber, tmpFile, originalFileName,
                      attachType, description, null, null);
    }

    /**
     * Attach a file to a change request.
     * 
     * @param userInfo The user info that grants permission to perform this operation.
     * @param crNumber The formatted CR number to which the attachment will be attached.
     * @param tmpFile The temporary file corresponding to the uploaded file.
     * @param originalFileName The full path and file name of the original file.
     * @param attachType The relation name used to attach the file to the Change Request.
     * @param description A comment to be attached to the file.
     * @param readers The readers of the attachment, or null.
     * @param editors The editors of the attachment, or null.
     */
     public void addAttachment(UserInfo userInfo, String crNumber,
                               File tmpFile, String originalFileName,
                               String attachType, String description,
                               String readers, String editors)
     {
         PTError ptError = new PTError();
         ChangeApi changeApi = new ChangeApi(ptError);
         
         // security check on parent CR
         throwIfCrNotWritable(userInfo, crNumber);
             
             // create attachment
             Hashtable attributes = new Hashtable();
             attributes.put("problem_number", crNumber);
             attributes.put("attachment_name", originalFileName);
             attributes.put("source", tmpFile.getName());

             attributes.put("relation_name", attachType);
             attributes.put("object_web_type", "BINARY");
             if (description != null)
             {
                 // The comment is added to the attachment as well
                 attributes.put("comment", description);
             }

             if (readers != null)
             {
                 attributes.put(READERS, readers);
             }

             if (editors != null)
             {
                 attributes.put(EDITORS, editors);
             }
             
             String attachmentCvid;
             try
             {
                 attachmentCvid = changeApi.ccmCreateAttachment(userInfo.getToken(),
                                                                attributes, true);
                 throwOnFatalError(ptError);
                 
                 if (attachmentCvid == null)
                 {
                     String message = PTUtility.getStringProvider().getResourceString("java0195");
                     throw new ChangeRuntimeException(message);
                 }

             }
             catch (CcmApiException e)
             {
                 throw new ChangeRuntimeException(e);
             }

             // relate files to parent CR
             RelationApi relationApi = new RelationApi(ptError);
             relationApi.ccmCreateAttachmentRelation(userInfo.getToken(), attachType,
                                                     crNumber, attachmentCvid,
                                                     true);
             throwOnFatalError(ptError);
     }
     
       /**
        * Gets a list of the attachments in a Change Request.
        * 
        * @param userInfo The user info that grants permission to perform this operation.
        * @param crNumber The formatted Change Request number of the request to be evaluated.
        * @return the attachments of the Change Request, empty if the lookup failed
        */
  public List<Attachment> listAttachments(UserInfo userInfo, String crNumber)
  {
      PTError ptError = new PTError();
      RelationApi relationApi = new RelationApi(ptError);
      
      // security check on parent CR
      throwIfCrNotReadable(userInfo, crNumber);
      
      FormAttribute[] attrs =
      {
          new FormAttribute("attachment_name"),
          new FormAttribute("attachment_size"),
          new FormAttribute("comment"),
          new FormAttribute("cvid"),
          new FormAttribute("create_time"),
      };
      FormData formData = new FormData();
      for (int i = 0; i < attrs.length; i++)
          formData.addAttribute(attrs[i]);
      
      if (!relationApi.lookupProblemToObjectRelationship(userInfo, formData,
                                                         "attachment",
                                                         crNumber,
                                                         999))
      {
          log.debug(ptError.getMessage());
          return Collections.emptyList();
      }

      List<Attachment> attachmentList =
          new ArrayList<Attachment>(formData.size());
      Enumeration<FormItem> rowEnumeration = formData.enumValues();
      for (FormItem formItem: Collections.list(rowEnumeration))
      {
          FormAttribute cvidAttribute = formItem.getAttribute("cvid");
          String cvid = cvidAttribute.getValue();
          
          FormAttribute attachmentNameAttribute =
              formItem.getAttribute("attachment_name");
          String attachmentName = attachmentNameAttribute.getValue();

          FormAttribute commentAttribute =
              formItem.getAttribute("comment");
          String comment = commentAttribute.getValue();

          FormAttribute createDateAttribute =
              formItem.getAttribute("create_time");
          
          Date createDate = createDateAttribute.getDate();
          
          attachmentList.add(new Attachment(cvid, attachmentName, comment, createDate));
      }
      
      return attachmentList;
      
  }
        

    public CachedDownload cacheAttachment(UserInfo userInfo,
                                          int attachmentCvid,
                                          String securityField)
    {
        PTError ptError = new PTError();
        ChangeApi changeApi = new ChangeApi(ptError);

        try
        {
            int parentCrCvid = getParentChangeRequest(userInfo,
                                                      attachmentCvid,
                                                      securityField,
                                                      changeApi);
            throwIfCrNotReadable(userInfo, parentCrCvid, changeApi);
        }
        catch (RelationNotFoundException e)
        {
            // no single parent change request; only the attachment security is checked
            }

        throwIfAttachmentNotReadable(userInfo, attachmentCvid, changeApi);
        
        try
        {
            CachedDownload cachedDownload =
                changeApi.getAttachment(userInfo, String.valueOf(attachmentCvid));
            if (cachedDownload == null)
            {
                log.warn(changeApi.getPtError().getMessage());
                String message = PTUtility.getSystemData()
                    .getResourceString("java0181");
                throw new ChangeRuntimeException(message);
            }
            return cachedDownload;
        }
        catch (CcmApiException e)
        {
            throw new ChangeRuntimeException(e.getMessage());
        }
    }

    /**
     * Delete an attachment from a Change Request.
     * 
     * @param userInfo The authenticating user info that grants permission to perform this operation.
     * @param attachmentCvid The CVID of the attachment to be deleted.
     * @param securityField The name of the security field on the Change Request
     *                        that controls access to the attachment to be deleted.
     */
    public void deleteAttachment(UserInfo userInfo, int attachmentCvid,
                                 String securityField)
    {
            PTError ptError = new PTError();
            ChangeApi changeApi = new ChangeApi(ptError);

            // find parent cr cvid for group security check
            int parentCrCvid;
            try
            {
                parentCrCvid = getParentChangeRequest(userInfo,
                                                      attachmentCvid,
                                                      securityField,
                                                      changeApi);
            }
            catch (RelationNotFoundException e)
            {
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }

            throwIfCrNotWritable(userInfo, parentCrCvid, changeApi);
            throwIfAttachmentNotWritable(userInfo, attachmentCvid, changeApi);

            changeApi.ccmDeleteAttachment(userInfo.getToken(),
                                          parentCrCvid,
                                          attachmentCvid,
                                          securityField);
            if (ptError.isFatalError())
            {
                throw new ChangeRuntimeException(ptError.getMessage());
            }
    }

     
     /**
      * Throws if the write security (if active) for the object is not writable
      * by the user active in <code>userInfo</code>.
      * 
      * @param userInfo information about the current user
      * @param cvid the cvid of the potentially write protected object
      * @param changeApi ptError will be set by this method
      * @throws ChangeRuntimeException if the write security (if active) for the
      *         object is not writable by the user active in
      *         <code>userInfo</code>
      */
    private void throwIfAttachmentNotWritable(UserInfo userInfo, int cvid,
                                              ChangeApi changeApi)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
        if (groupSecurity.isSecurityActiveForUser())
        {
            if (!groupSecurity.isObjectWritable(String.valueOf(cvid), changeApi))
            {
                String message = PTUtility.getSystemData().getResourceString("noPermissionDeleteAttachment");
                throw new ChangeRuntimeException(message);
            }
        }
    }

    /**
     * Throws if the read security (if active) for the object is not readable by
     * the user active in <code>userInfo</code>.
     * 
     * @param userInfo information about the current user
     * @param cvid the cvid of the potentially read protected object
     * @param changeApi ptError will be set by this method
     * @throws ChangeRuntimeException if the read security (if active) for the
     *         object is not readable by the user active in <code>userInfo</code>
     */
    private void throwIfAttachmentNotReadable(UserInfo userInfo, int cvid,
                                              ChangeApi changeApi)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 2);
        if (groupSecurity.isSecurityActiveForUser())
        {
            if (!groupSecurity.isObjectReadable(String.valueOf(cvid), changeApi))
            {
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }
        }
    }

    /**
     * Throws if the read security (if active) for the object is not readable by
     * the user active in <code>userInfo</code>.
     * 
     * @param userInfo information about the current user
     * @param changeRequestCvid the cvid of the potentially read protected change request
     * @param changeApi ptError will be set by this method
     * @throws ChangeRuntimeException if the read security (if active) for the
     *         object is not readable by the user active in <code>userInfo</code>
     */
    private void throwIfCrNotReadable(UserInfo userInfo, int changeRequestCvid,
                                      ChangeApi changeApi)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
        if (groupSecurity.isSecurityActiveForUser())
        {
            FormData formData = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
            FormAttribute formAttribute = new FormAttribute("cvid", String.valueOf(changeRequestCvid), false);
            formData.addAttribute(formAttribute);
            if (!changeApi.ccmObjectShow(userInfo, formData))
            {
                log.warn("Failed to show problem for read security check.");
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }
            if (!groupSecurity.isObjectReadable(formData))
            {
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }
        }
    }

    /**
     * Throws if the write security (if active) for the object is not writable
     * by the user active in <code>userInfo</code>.
     * 
     * @param userInfo information about the current user
     * @param changeRequestCvid the cvid of the potentially write protected change request
     * @param changeApi ptError will be set by this method
     * @throws ChangeRuntimeException if the write security (if active) for the
     *         object is not writable by the user active in
     *         <code>userInfo</code>
     */
    private void throwIfCrNotWritable(UserInfo userInfo, int changeRequestCvid,
                                      ChangeApi changeApi)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
        if (groupSecurity.isSecurityActiveForUser())
        {
            FormData formData = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
            FormAttribute formAttribute = new FormAttribute("cvid", String.valueOf(changeRequestCvid), false);
            formData.addAttribute(formAttribute);
            if (!changeApi.ccmObjectShow(userInfo, formData))
            {
                log.warn("Failed to show problem for write security check.");
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }
            if (!groupSecurity.isObjectWritable(formData))
            {
                String message = PTUtility.getSystemData().getResourceString("noPermissionAttachmentment");
                throw new ChangeRuntimeException(message);
            }
        }
    }

    private int getParentChangeRequest(UserInfo userInfo, int attachmentCvid,
                                       String attachType, ChangeApi changeApi)
        throws RelationNotFoundException
    {
        // find related change requests to the attachment
        FormData formData = new FormData();
        formData.addAttribute(new FormAttribute("cvid", String.valueOf(attachmentCvid), false));
        formData.addAttribute(new FormAttribute("name"));
        formData.addAttribute(new FormAttribute("cvtype"));
        formData.addAttribute(new FormAttribute("instance"));
        formData.addAttribute(new FormAttribute("version"));
        formData.addAttribute(new FormAttribute("attachment_name"));

        // show the attachment to get its name and object path
        if (!changeApi.ccmObjectShow(userInfo, formData))
        {
            throw new ChangeRuntimeException(changeApi.getPtError().getMessage());
        }
        FormAttribute formAttribute = formData.getAttribute("attachment_name");
        boolean hasAttachmentName = formAttribute != null &&
                                    formAttribute.getValue() != null &&
                                    formAttribute.getValue().length() > 0;
        if (!hasAttachmentName)
        {
            String message = PTUtility.getSystemData().getResourceString("java0183");
            throw new MissingAttachmentException(message); 
        }


        String instanceName = formData.getAttribute("instance").getValue();
        String cvtypeName = formData.getAttribute("cvtype").getValue();
        String objectName = formData.getAttribute("name").getValue();
        String version = formData.getAttribute("version").getValue();
        String path = instanceName + "/" + cvtypeName + "/" + objectName + "/" + version;
        String query = "has_" + attachType + "('" + path + "')";
        try
        {
            JApiCSQuery jApiCSQuery = changeApi.ccmCVQuery(userInfo,  query);
            PTError ptError = changeApi.getPtError();
            throwOnFatalError(ptError);

            CV[] cvs = jApiCSQuery.ret_cvs.getValue();
            if (cvs.length != 1)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Failed to show problem for write security check." +
                              " Attachments should be associated to one CR;" +
                              " was associated to " + cvs.length + ".");
                }
                String message = "No related change requests found.";
                throw new RelationNotFoundException(message);
            }

            return cvs[0].getCvid();
        }
        catch (CcmApiException e)
        {
            throw new ChangeRuntimeException(e);
        }
    }

    private static void throwIfCrNotReadable(UserInfo userInfo, String crNumber)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
        PTError ptError = new PTError();
        if (!groupSecurity.isCRReadable(crNumber, ptError))
        {
            String message =
                PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", //$NON-NLS-1$
                                              crNumber);
            throw new ChangeSecurityException(message);
        }
    }

    private static void throwIfCrNotWritable(UserInfo userInfo, String crNumber)
    {
        GroupSecurity groupSecurity = new GroupSecurity(userInfo, 0);
        PTError ptError = new PTError();
        if (!groupSecurity.isCRWritable(crNumber, ptError))
        {
            String message = PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", 
                                                          crNumber);
            throw new ChangeSecurityException(message);
        }
    }

    static final Logger log =
        Logger.getLogger(AttachmentService.class);
    public static final String SCCS_ID = "@(#) %full_filespec: AttachmentService.java,12.1.1:java:W#1 %";
    /** The name used in the CCM DB to identify the attachment_editors field/group. */
    public static final String EDITORS         = "attachment_editors";
    /** The name used in the CCM DB to identify the attachment_readers field/group. */
    public static final String READERS         = "attachment_readers";

    public static final String ui_ATTACHMENT_EDITORS = "_ATTACHMENT_EDITORS";
    public static final String ui_ATTACHMENT_READERS = "_ATTACHMENT_READERS";
}
