package com.torlavex.cs.webservices;

/**
 *  ChangeServiceSkeleton java skeleton for the axisService
 */
public class ChangeServiceSkeleton implements ChangeServiceSkeletonInterface
{
    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getLoginInfo
     */
    @Override
    public com.torlavex.cs.webservices.types.LoginInfo getLoginInfo()
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getLoginInfo");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#login
     * @param user
     * @param password
     * @param databaseName
     * @param connection
     */
    @Override
    public java.lang.String login(java.lang.String user,
            java.lang.String password, java.lang.String databaseName,
            java.lang.String connection) throws com.torlavex.cs.webservices.LoginFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName() + "#login");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAllSubmitDetails
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfSubmitStates getAllSubmitDetails(
            java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAllSubmitDetails");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#transition
     * @param sessionId
     * @param id
     * @param transitionName
     * @param attributes
     */
    @Override
    public com.torlavex.cs.webservices.types.TransitionResponse transition(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String transitionName,
            com.torlavex.cs.webservices.types.ArrayOfAttribute attributes)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#transition");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAttributes
     * @param sessionId
     * @param id
     * @param attributeNames
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfAttribute getAttributes(
            java.lang.String sessionId, java.lang.String id,
            com.torlavex.cs.webservices.types.ArrayOfString attributeNames)
    {
        // TODO : Implement an attribute fetching strategy
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAttributes");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#unrelate
     * @param sessionId
     * @param id
     * @param relationName
     * @param relatedId
     */
    @Override
    public com.torlavex.cs.webservices.types.UnrelateResponse unrelate(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String relationName, java.lang.String relatedId)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#unrelate");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#relate
     * @param sessionId
     * @param id
     * @param relationName
     * @param relatedId
     */
    @Override
    public com.torlavex.cs.webservices.types.RelateResponse relate(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String relationName, java.lang.String relatedId)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName() + "#relate");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAssociatedTasks
     * @param sessionId
     * @param id
     * @param attributeNames
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfTask getAssociatedTasks(
            java.lang.String sessionId, java.lang.String id,
            com.torlavex.cs.webservices.types.ArrayOfString attributeNames)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAssociatedTasks");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#setAttributes
     * @param sessionId
     * @param id
     * @param attributes
     */
    @Override
    public com.torlavex.cs.webservices.types.SetAttributesResponse setAttributes(
            java.lang.String sessionId, java.lang.String id,
            com.torlavex.cs.webservices.types.ArrayOfAttribute attributes)
            throws com.torlavex.cs.webservices.PartialModifyFault,
            com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#setAttributes");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getListboxEntries
     * @param sessionId
     * @param attributeName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfListboxEntry getListboxEntries(
            java.lang.String sessionId, java.lang.String attributeName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getListboxEntries");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getSubmitStatesForLifecycle
     * @param sessionId
     * @param lifecycleName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getSubmitStatesForLifecycle(
            java.lang.String sessionId, java.lang.String lifecycleName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getSubmitStatesForLifecycle");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#createAssociatedTask
     * @param sessionId
     * @param id
     * @param attributes
     */
    @Override
    public java.lang.String createAssociatedTask(java.lang.String sessionId,
            java.lang.String id,
            com.torlavex.cs.webservices.types.ArrayOfAttribute attributes)
            throws com.torlavex.cs.webservices.CreateFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#createAssociatedTask");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getRelatedFrom
     * @param sessionId
     * @param id
     * @param any
     * @param attributeNames
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfChangeRequest getRelatedFrom(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String any,
            com.torlavex.cs.webservices.types.ArrayOfString attributeNames)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getRelatedFrom");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getStateDefsForLifecycle
     * @param sessionId
     * @param lifecycleName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfStateDefinition getStateDefsForLifecycle(
            java.lang.String sessionId, java.lang.String lifecycleName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getStateDefsForLifecycle");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#submit
     * @param sessionId
     * @param lifecycle
     * @param attributes
     */
    @Override
    public java.lang.String submit(java.lang.String sessionId,
            java.lang.String lifecycle,
            com.torlavex.cs.webservices.types.ArrayOfAttribute attributes)
            throws com.torlavex.cs.webservices.CreateFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName() + "#submit");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#ssoLogin
     * @param ssoToken
     * @param userName
     * @param databaseName
     */
    @Override
    public java.lang.String ssoLogin(java.lang.String ssoToken,
            java.lang.String userName, java.lang.String databaseName)
            throws com.torlavex.cs.webservices.SsoTokenFault, com.torlavex.cs.webservices.LoginFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#ssoLogin");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#setTaskAttributes
     * @param sessionId
     * @param id
     * @param attributes
     */
    @Override
    public com.torlavex.cs.webservices.types.SetTaskAttributesResponse setTaskAttributes(
            java.lang.String sessionId, java.lang.String id,
            com.torlavex.cs.webservices.types.ArrayOfAttribute attributes)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#setTaskAttributes");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#query
     * @param sessionId
     * @param query
     * @param options
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfChangeRequest query(java.lang.String sessionId,
            java.lang.String query,
            com.torlavex.cs.webservices.types.ArrayOfString options)
            throws com.torlavex.cs.webservices.SyntaxFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName() + "#query");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#downloadAttachment
     * @param sessionId
     * @param attachmentId
     */
    @Override
    public javax.activation.DataHandler downloadAttachment(java.lang.String sessionId,
            java.lang.String attachmentId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#downloadAttachment");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#deleteAttachment
     * @param sessionId
     * @param attachmentId
     */
    @Override
    public com.torlavex.cs.webservices.types.DeleteAttachmentResponse deleteAttachment(
            java.lang.String sessionId, java.lang.String attachmentId)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#deleteAttachment");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getRequiredAttributesForSubmit
     * @param sessionId
     * @param lifecycleName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getRequiredAttributesForSubmit(
            java.lang.String sessionId, java.lang.String lifecycleName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getRequiredAttributesForSubmit");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getValueListboxEntries
     * @param sessionId
     * @param attributeName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfListboxEntry getValueListboxEntries(
            java.lang.String sessionId, java.lang.String attributeName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getValueListboxEntries");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#disassociateTask
     * @param sessionId
     * @param id
     * @param taskId
     */
    @Override
    public com.torlavex.cs.webservices.types.DisassociateTaskResponse disassociateTask(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String taskId)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#disassociateTask");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#listAttachments
     * @param sessionId
     * @param id
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail listAttachments(
            java.lang.String sessionId, java.lang.String id)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#listAttachments");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getShowUrl
     * @param sessionId
     * @param id
     */
    @Override
    public java.lang.String getShowUrl(java.lang.String sessionId,
            java.lang.String id) throws com.torlavex.cs.webservices.UrlFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getShowUrl");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getNextStates
     * @param sessionId
     * @param id
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getNextStates(java.lang.String sessionId,
            java.lang.String id)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getNextStates");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#syncDatabase
     * @param sessionId
     * @param databaseId
     */
    @Override
    public com.torlavex.cs.webservices.types.SyncDatabaseResponse syncDatabase(
            java.lang.String sessionId, java.lang.String databaseId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#syncDatabase");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getRequiredAttributesForTransition
     * @param sessionId
     * @param id
     * @param transitionName
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getRequiredAttributesForTransition(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String transitionName)
            throws com.torlavex.cs.webservices.NoMatchFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getRequiredAttributesForTransition");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#logout
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.LogoutResponse logout(java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#logout");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#associateTask
     * @param sessionId
     * @param id
     * @param taskId
     */
    @Override
    public com.torlavex.cs.webservices.types.AssociateTaskResponse associateTask(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String taskId)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#associateTask");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getLifecycles
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getLifecycles(
            java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getLifecycles");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getRelatedTo
     * @param sessionId
     * @param id
     * @param any
     * @param attributeNames
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfChangeRequest getRelatedTo(
            java.lang.String sessionId, java.lang.String id,
            java.lang.String any,
            com.torlavex.cs.webservices.types.ArrayOfString attributeNames)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getRelatedTo");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#uploadAttachment
     * @param sessionId
     * @param id
     * @param attachmentData
     * @param attachmentName
     * @param description
     */
    @Override
    public com.torlavex.cs.webservices.types.UploadAttachmentResponse uploadAttachment(
            java.lang.String sessionId, java.lang.String id,
            javax.activation.DataHandler attachmentData,
            java.lang.String attachmentName, java.lang.String description)
            throws com.torlavex.cs.webservices.CreateFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#uploadAttachment");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#isDcmEnabled
     * @param sessionId
     */
    @Override
    public boolean isDcmEnabled(java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#isDcmEnabled");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getSubmitUrl
     * @param sessionId
     * @param lifecycleName
     */
    @Override
    public java.lang.String getSubmitUrl(java.lang.String sessionId,
            java.lang.String lifecycleName)
            throws com.torlavex.cs.webservices.UrlFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getSubmitUrl");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getDcmDelimiter
     * @param sessionId
     */
    @Override
    public java.lang.String getDcmDelimiter(java.lang.String sessionId)
            throws com.torlavex.cs.webservices.DcmNotEnabledFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getDcmDelimiter");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAllStateDefs
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfStateDefinition getAllStateDefs(
            java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAllStateDefs");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#addAdminNotes
     * @param sessionId
     * @param changeRequestId
     * @param adminNotes
     */
    @Override
    public com.torlavex.cs.webservices.types.AddAdminNotesResponse addAdminNotes(
            java.lang.String sessionId, java.lang.String changeRequestId,
            com.torlavex.cs.webservices.types.ArrayOfAdminNote adminNotes)
            throws com.torlavex.cs.webservices.ModifyFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#addAdminNotes");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAllSubmitStates
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfString getAllSubmitStates(
            java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAllSubmitStates");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getTransitionLog
     * @param sessionId
     * @param changeRequestId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry getTransitionLog(
            java.lang.String sessionId, java.lang.String changeRequestId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getTransitionLog");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getDcmId
     * @param sessionId
     */
    @Override
    public java.lang.String getDcmId(java.lang.String sessionId)
            throws com.torlavex.cs.webservices.DcmNotEnabledFault
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getDcmId");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getListboxDefaultValue
     * @param attributeName
     */
    @Override
    public java.lang.String getListboxDefaultValue(java.lang.String attributeName)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getListboxDefaultValue");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getAttributeDefs
     * @param sessionId
     */
    @Override
    public com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition getAttributeDefs(
            java.lang.String sessionId)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getAttributeDefs");
    }

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getTokenlessShowFormUrl
     * @param sessionId
     * @param id
     */
    @Override
    public java.lang.String getTokenlessShowFormUrl(java.lang.String sessionId,
            java.lang.String id)
    {
        // TODO : fill this with the necessary business logic
        throw new UnsupportedOperationException(
                "Please implement " + this.getClass().getName()
                        + "#getTokenlessShowFormUrl");
    }

}
