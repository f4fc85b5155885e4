package com.torlavex.cs.webservices;

/**
 *  ChangeServiceSkeletonInterface java skeleton interface for the axisService
 */
public interface ChangeServiceSkeletonInterface
{
    
     
        /**
         * Auto generated method signature
         * 
         */
        public com.torlavex.cs.webservices.types.LoginInfo getLoginInfo(
                 );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.LoginFault : 
                 */

        
                public java.lang.String login(java.lang.String user
            ,java.lang.String password
            ,java.lang.String databaseName
            ,java.lang.String connection
         ) throws com.torlavex.cs.webservices.LoginFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfSubmitStates getAllSubmitDetails(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.TransitionResponse transition(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String transitionName
            ,com.torlavex.cs.webservices.types.ArrayOfAttribute attributes
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfAttribute getAttributes(
                        java.lang.String sessionId
            ,java.lang.String id
            ,com.torlavex.cs.webservices.types.ArrayOfString attributeNames
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.UnrelateResponse unrelate(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String relationName
            ,java.lang.String relatedId
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.RelateResponse relate(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String relationName
            ,java.lang.String relatedId
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfTask getAssociatedTasks(
                        java.lang.String sessionId
            ,java.lang.String id
            ,com.torlavex.cs.webservices.types.ArrayOfString attributeNames
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.PartialModifyFault : 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.SetAttributesResponse setAttributes(
                        java.lang.String sessionId
            ,java.lang.String id
            ,com.torlavex.cs.webservices.types.ArrayOfAttribute attributes
         ) throws com.torlavex.cs.webservices.PartialModifyFault,com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfListboxEntry getListboxEntries(
                        java.lang.String sessionId
            ,java.lang.String attributeName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getSubmitStatesForLifecycle(
                        java.lang.String sessionId
            ,java.lang.String lifecycleName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.CreateFault : 
                 */

        
                public java.lang.String createAssociatedTask(
                        java.lang.String sessionId
            ,java.lang.String id
            ,com.torlavex.cs.webservices.types.ArrayOfAttribute attributes
         ) throws com.torlavex.cs.webservices.CreateFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfChangeRequest getRelatedFrom(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String any
            ,com.torlavex.cs.webservices.types.ArrayOfString attributeNames
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfStateDefinition getStateDefsForLifecycle(
                        java.lang.String sessionId
            ,java.lang.String lifecycleName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.CreateFault : 
                 */

        
                public java.lang.String submit(
                        java.lang.String sessionId
            ,java.lang.String lifecycle
            ,com.torlavex.cs.webservices.types.ArrayOfAttribute attributes
         ) throws com.torlavex.cs.webservices.CreateFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.SsoTokenFault : 
             * @throws com.torlavex.cs.webservices.LoginFault : 
                 */

        
                public java.lang.String ssoLogin(
                        java.lang.String ssoToken
            ,java.lang.String userName
            ,java.lang.String databaseName
         ) throws com.torlavex.cs.webservices.SsoTokenFault,com.torlavex.cs.webservices.LoginFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.SetTaskAttributesResponse setTaskAttributes(
                        java.lang.String sessionId
            ,java.lang.String id
            ,com.torlavex.cs.webservices.types.ArrayOfAttribute attributes
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.SyntaxFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfChangeRequest query(
                        java.lang.String sessionId
            ,java.lang.String whereClause
            ,com.torlavex.cs.webservices.types.ArrayOfString attributeNames
         ) throws com.torlavex.cs.webservices.SyntaxFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public javax.activation.DataHandler downloadAttachment(
                        java.lang.String sessionId
            ,java.lang.String attachmentId
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.DeleteAttachmentResponse deleteAttachment(
                        java.lang.String sessionId
            ,java.lang.String attachmentId
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getRequiredAttributesForSubmit(
                        java.lang.String sessionId
            ,java.lang.String lifecycleName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfListboxEntry getValueListboxEntries(
                        java.lang.String sessionId
            ,java.lang.String attributeName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.DisassociateTaskResponse disassociateTask(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String taskId
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail listAttachments(
                        java.lang.String sessionId
            ,java.lang.String id
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.UrlFault : 
                 */

        
                public java.lang.String getShowUrl(
                        java.lang.String sessionId
            ,java.lang.String id
         ) throws com.torlavex.cs.webservices.UrlFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getNextStates(
                        java.lang.String sessionId
            ,java.lang.String id
         );
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.SyncDatabaseResponse syncDatabase(
                        java.lang.String sessionId
            ,java.lang.String databaseName
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.NoMatchFault : 
                 */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getRequiredAttributesForTransition(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String transitionName
         ) throws com.torlavex.cs.webservices.NoMatchFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.LogoutResponse logout(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.AssociateTaskResponse associateTask(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String taskId
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getLifecycles(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfChangeRequest getRelatedTo(
                        java.lang.String sessionId
            ,java.lang.String id
            ,java.lang.String any
            ,com.torlavex.cs.webservices.types.ArrayOfString attributeNames
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.CreateFault : 
                 */

        
                public com.torlavex.cs.webservices.types.UploadAttachmentResponse uploadAttachment(
                        java.lang.String sessionId
            ,java.lang.String id
            ,javax.activation.DataHandler attachmentData
            ,java.lang.String attachmentName
            ,java.lang.String description
         ) throws com.torlavex.cs.webservices.CreateFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public  boolean  isDcmEnabled(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.UrlFault : 
                 */

        
                public java.lang.String getSubmitUrl(
                        java.lang.String sessionId
            ,java.lang.String lifecycleName
         ) throws com.torlavex.cs.webservices.UrlFault;
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.DcmNotEnabledFault : 
                 */

        
                public java.lang.String getDcmDelimiter(
                        java.lang.String sessionId
                 ) throws com.torlavex.cs.webservices.DcmNotEnabledFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfStateDefinition getAllStateDefs(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.ModifyFault : 
                 */

        
                public com.torlavex.cs.webservices.types.AddAdminNotesResponse addAdminNotes(
                        java.lang.String sessionId
            ,java.lang.String changeRequestId
            ,com.torlavex.cs.webservices.types.ArrayOfAdminNote adminNotes
         ) throws com.torlavex.cs.webservices.ModifyFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfString getAllSubmitStates(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry getTransitionLog(
                        java.lang.String sessionId
            ,java.lang.String changeRequestId
         );
        
         /**
         * Auto generated method signature
         * 
             * @throws com.torlavex.cs.webservices.DcmNotEnabledFault : 
                 */

        
                public java.lang.String getDcmId(
                        java.lang.String sessionId
                 ) throws com.torlavex.cs.webservices.DcmNotEnabledFault;
        
         /**
         * Auto generated method signature
         * 
         */

        
                public java.lang.String getListboxDefaultValue(
                        java.lang.String attributeName
                 );
        
         /**
         * Auto generated method signature
         * 
         */

        
                public com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition getAttributeDefs(
                        java.lang.String sessionId
                 );
        
         /**
         * Auto generated method signature
         * 
         */

        
                public java.lang.String getTokenlessShowFormUrl(
                        java.lang.String sessionId
            ,java.lang.String id
         );
        
   }
