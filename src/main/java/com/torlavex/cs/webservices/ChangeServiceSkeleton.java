/*
 * Exposes the change-request system as a SOAP service, translating each web operation into calls
 * on the services that ServiceLocator supplies and translating the results back through SoapTypes
 * converters. Most operations follow the same path: resolve the session id to a UserInfo with
 * activate, fetch the current CrProcess, convert incoming SOAP arrays (an absent array becomes an
 * empty list), call the service, and convert the result back. Checked and runtime failures from
 * the services are turned into the SOAP fault types the interface declares, with the message and
 * cause kept. Clients are expected to obtain a session id from login or ssoLogin, pass it to the
 * other operations, and end it with logout. The class holds no per-request state, so calls share
 * nothing but the static logger and whatever the located services keep.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.CachedDownload;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.api.PartialModifyException;
import com.torlavex.cs.api.SyntaxException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.NoTdsSsoTokenException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.Lifecycle;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.sync.SyncService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.webservices.types.AdminNote;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.LoginInfo;
import com.torlavex.tds.common.TDSSSOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 *  ChangeServiceSkeleton java skeleton for the axisService
 */
public class ChangeServiceSkeleton implements ChangeServiceSkeletonInterface
{
    /**
     * Used only by logout, to record logout failures without failing the call.
     */
    private static final Logger log = Logger.getLogger(ChangeServiceSkeleton.class);

    /**
     * Auto generated method signature
     * 
     * @see com.torlavex.cs.webservices.ChangeServiceSkeletonInterface#getLoginInfo
     */
    @Override
    public com.torlavex.cs.webservices.types.LoginInfo getLoginInfo()
    {
        // Needs no session, so a client can call it before login to learn which database names it
        // can pass to login.
        LoginInfo info = new LoginInfo();
        // Copying into a LinkedHashSet keeps the provider's iteration order while dropping entries
        // that DatabaseEntry equality treats as duplicates.
        info.setDatabases(SoapTypes.convertDatabaseInfo(new LinkedHashSet<DatabaseEntry>(
                ServiceLocator.databaseInfoProvider().getAllDatabases())));
        return info;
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
        // The connection names the role the user works in.
        try
        {
            // The utility takes connection before databaseName, the reverse of this method's
            // parameter order, so keep the two swapped here.
            return LoginUtils.performLogin(user, password, connection, databaseName);
        }
        catch (LoginException e)
        {
            // Only LoginException is mapped; the fault keeps the original message and cause.
            throw new LoginFault(e.getMessage(), e);
        }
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
        // activate runs first as the argument, so an invalid session fails before the process is
        // consulted; the submit states returned are those the process gives for this user.
        return SoapTypes.convertSubmitDetails(process().getValidSubmitStates(activate(sessionId)));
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
        // Resolving the session before any conversion means a bad session fails before attributes
        // are checked against the process.
        UserInfo user = activate(sessionId);
        // Fetched once so the attribute conversion and the transition call both use the same
        // process object.
        CrProcess process = process();
        try
        {
            // A null attribute array becomes an empty list through attributes(), so a transition
            // with no form data is still attempted.
            ServiceLocator.transitionService().transition(user, id, transitionName,
                    SoapTypes.convertCrAttributesToFormData(attributes(attributes), process), process);
        }
        catch (ModifyException e)
        {
            // Both the checked ModifyException and the runtime ChangeRuntimeException below become
            // ModifyFault, so the client sees one fault type whatever the cause.
            throw new ModifyFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            throw new ModifyFault(e.getMessage(), e);
        }
        // An empty response object signals success; any failure has already left through a fault.
        return new com.torlavex.cs.webservices.types.TransitionResponse();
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
        // Resolved first so an invalid session fails before any attribute lookup.
        UserInfo user = activate(sessionId);
        CrProcess process = process();
        // The same names list goes both to the fetch and to the converter, so the converter is
        // told exactly which attributes were asked for.
        List<String> names = strings(attributeNames);
        // The process is passed to both calls so fetching and conversion interpret attribute names
        // under the same definitions.
        return SoapTypes.convertCrFormDataToAttributes(
                ServiceLocator.commonApi().getAttributes(user, id, names, process), names, process);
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
        try
        {
            // The service takes relatedId before relationName, the opposite of this method's
            // parameter order.
            ServiceLocator.commonApi().unrelate(activate(sessionId), id, relatedId, relationName);
        }
        catch (ModifyException e)
        {
            // Only ModifyException is mapped here; unlike transition, a ChangeRuntimeException
            // passes through unwrapped.
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.UnrelateResponse();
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
        try
        {
            // As in unrelate, relatedId is passed before relationName to match the service's
            // parameter order.
            ServiceLocator.commonApi().relate(activate(sessionId), id, relatedId, relationName);
        }
        catch (ModifyException e)
        {
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.RelateResponse();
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
        UserInfo user = activate(sessionId);
        List<String> names = strings(attributeNames);
        // The fetch asks for more than the client named: withIds adds cvtype and task_number, so
        // for names [summary] the query requests [summary, cvtype, task_number], while the
        // converter receives only the original names.
        return SoapTypes.convertFormDataToTasks(ServiceLocator.commonApi().getAssociatedTasks(
                user, id, withIds(names, "task_number"), new PTError()), names);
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
        // Resolved before conversion, so a bad session fails before the attributes are checked.
        UserInfo user = activate(sessionId);
        try
        {
            // The attributes are converted against a freshly fetched process; a null array becomes
            // an empty list and the call is still made.
            ServiceLocator.commonApi().setAttributes(user, id,
                    SoapTypes.convertCrAttributesToFormData(attributes(attributes), process()));
        }
        catch (PartialModifyException e)
        {
            // Caught ahead of ModifyException; if PartialModifyException extends ModifyException,
            // this order is what keeps a partial update reported as its own fault rather than a
            // plain ModifyFault.
            throw new PartialModifyFault(e.getMessage(), e);
        }
        catch (ModifyException e)
        {
            throw new ModifyFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            // an attribute the process does not know
            throw new ModifyFault(e.getMessage(), e);
        }
        // Reached only when every listed attribute was accepted.
        return new com.torlavex.cs.webservices.types.SetAttributesResponse();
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
        // Resolved before the lookup, and the user is passed on so the entries can depend on who
        // asks.
        UserInfo user = activate(sessionId);
        try
        {
            return SoapTypes.convertListboxEntries(new ListboxValues().getListboxEntries(user, attributeName));
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the lookup, such as one raised for an attribute
            // name it cannot match, becomes NoMatchFault.
            throw new NoMatchFault(e.getMessage(), e);
        }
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
        // Called only to validate the session; the UserInfo it returns is not needed because
        // submit states depend on the lifecycle alone.
        activate(sessionId);
        // lifecycle() throws NoMatchFault for an unknown name, so convertStrings never sees a null
        // lifecycle.
        return SoapTypes.convertStrings(lifecycle(lifecycleName).getSubmitStates());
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
        // Resolved before conversion so an invalid session fails first.
        UserInfo user = activate(sessionId);
        try
        {
            // Task attributes are converted without the process, unlike change-request attributes;
            // the returned string is whatever id the task service gives the new task.
            return ServiceLocator.taskService().addNewTask(user, id,
                    SoapTypes.convertTaskAttributesToFormData(attributes(attributes)));
        }
        catch (CreateException e)
        {
            // Creation failures, checked or runtime, both surface as CreateFault.
            throw new CreateFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            throw new CreateFault(e.getMessage(), e);
        }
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
        // Resolved first so the relation query runs with this user.
        UserInfo user = activate(sessionId);
        CrProcess process = process();
        List<String> names = strings(attributeNames);
        // The any value is passed through unchanged; withIds adds cvtype and problem_number to the
        // fetch list, while the converter gets only the client's names plus the process.
        return SoapTypes.convertFormDataToChangeRequests(ServiceLocator.commonApi().getRelatedFrom(
                user, id, any, withIds(names, "problem_number"), process), names, process);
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
        // Validates the session only; the state definitions depend on the lifecycle alone.
        activate(sessionId);
        // An unknown lifecycle name fails inside lifecycle() before convertStateDefs is reached.
        return SoapTypes.convertStateDefs(lifecycle(lifecycleName).getStateDefs());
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
        // Resolved before conversion so a bad session fails before the attributes are checked.
        UserInfo user = activate(sessionId);
        try
        {
            // The result of the submit call, the identifier returned by the service, is handed
            // straight back to the client.
            return ServiceLocator.commonApi().submit(user, lifecycle,
                    SoapTypes.convertCrAttributesToFormData(attributes(attributes), process()));
        }
        catch (CreateException e)
        {
            // Both the checked CreateException and the runtime ChangeRuntimeException become
            // CreateFault.
            throw new CreateFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            throw new CreateFault(e.getMessage(), e);
        }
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
        try
        {
            // The role is the fixed string "User", unlike login, where the caller chooses it
            // through the connection parameter.
            return LoginUtils.performSsoLogin(ssoToken, databaseName, "User");
        }
        catch (NoTdsSsoTokenException e)
        {
            // Token problems, missing or rejected, become SsoTokenFault, so a client can tell a
            // bad token apart from a failed login.
            throw new SsoTokenFault(e.getMessage(), e);
        }
        catch (TDSSSOException e)
        {
            throw new SsoTokenFault(e.getMessage(), e);
        }
        catch (NamingException e)
        {
            // Naming errors are reported as login failures rather than token failures.
            throw new LoginFault(e.getMessage(), e);
        }
        catch (LoginException e)
        {
            throw new LoginFault(e.getMessage(), e);
        }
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
        // Resolved before conversion so an invalid session fails first.
        UserInfo user = activate(sessionId);
        try
        {
            // Converted with the task converter, which takes no process, the same path
            // createAssociatedTask uses.
            ServiceLocator.commonApi().setTaskAttributes(user, id,
                    SoapTypes.convertTaskAttributesToFormData(attributes(attributes)));
        }
        catch (ModifyException e)
        {
            // Both checked and runtime modify failures become ModifyFault.
            throw new ModifyFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.SetTaskAttributesResponse();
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
        // The option strings serve twice: as the attribute list the query returns and as the names
        // the converter maps; a null options array gives an empty list and an empty String array.
        List<String> names = strings(options);
        try
        {
            // No activate call here; the raw session id goes straight to the query API.
            return SoapTypes.convertCrsToSoapCrs(
                    ServiceLocator.changeTriggerApi().query(sessionId, query, names.toArray(new String[names.size()])), names);
        }
        catch (SyntaxException e)
        {
            // A SyntaxException from parsing the query becomes SyntaxFault; other failures are not
            // mapped.
            throw new SyntaxFault(e.getMessage(), e);
        }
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
        // Integer.parseInt throws NumberFormatException for a non-numeric id, and that exception
        // is not mapped to a fault; the service writes the attachment to a temporary file before
        // it is streamed.
        CachedDownload download = ServiceLocator.attachmentService().cacheAttachment(
                activate(sessionId), Integer.parseInt(attachmentId), "attachment");
        // The DataHandler reads from the cached temp file, so the file has to exist until the SOAP
        // layer finishes sending it.
        return new DataHandler(new FileDataSource(download.getTempFile()));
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
        // Resolved before the id is parsed, so an invalid session fails even when the attachment
        // id is also bad.
        UserInfo user = activate(sessionId);
        try
        {
            // A non-numeric attachmentId raises NumberFormatException here, outside the mapped
            // cases.
            ServiceLocator.attachmentService().deleteAttachment(user, Integer.parseInt(attachmentId), "attachment");
        }
        catch (ChangeRuntimeException e)
        {
            // Only ChangeRuntimeException is turned into ModifyFault.
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.DeleteAttachmentResponse();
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
        // The user is needed later, because the transition form chosen depends on the user's role.
        UserInfo user = activate(sessionId);
        Transition transition;
        try
        {
            // The submit transition is looked up by lifecycle name; the lookup can fail in two
            // ways, with a ProcessException or by returning null.
            transition = process().getTransitionForSubmit(lifecycleName);
        }
        catch (ProcessException e)
        {
            throw new NoMatchFault(e.getMessage(), e);
        }
        // A null result gives a fault whose message is just the lifecycle name.
        if (transition == null)
            throw new NoMatchFault(lifecycleName);
        // pickTransitionForm selects the form for the user's role, so two roles can get different
        // required-attribute lists for the same lifecycle.
        return SoapTypes.convertAttributeNamesToStrings(
                transition.pickTransitionForm(user.getRole()).getRequiredAttributes());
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
        // Resolved first, and the user is passed so the entries can depend on who asks.
        UserInfo user = activate(sessionId);
        try
        {
            return SoapTypes.convertListboxEntries(new ListboxValues().getValueListboxEntries(user, attributeName));
        }
        catch (IllegalArgumentException e)
        {
            // As in getListboxEntries, an IllegalArgumentException from the lookup becomes
            // NoMatchFault.
            throw new NoMatchFault(e.getMessage(), e);
        }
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
        // Resolved before the unrelate attempt, so an invalid session fails first.
        UserInfo user = activate(sessionId);
        // RelationApi reports failure by returning null and recording the reason in this PTError,
        // which then supplies the fault message.
        PTError error = new PTError();
        try
        {
            // Unrelate receives the whole UserInfo, whereas associateTask passes only the user's
            // token to the relate call.
            if (new RelationApi(error).unrelateCrToTaskNoAclsNoTriggers(user, "associated_task", id, taskId) == null)
                throw new ModifyFault(error.getMessage());
        }
        catch (ModifyException e)
        {
            // A ModifyException thrown by the relation call is also mapped to ModifyFault with its
            // cause kept.
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.DisassociateTaskResponse();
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
        // activate runs as the argument, so an invalid session fails before any attachment is
        // listed.
        return SoapTypes.convertAttachments(
                ServiceLocator.attachmentService().listAttachments(activate(sessionId), id));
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
        // The user's token is needed both for the existence check and for the URL.
        UserInfo user = activate(sessionId);
        // The existence check runs with the user's token, and a missing change request gives a
        // fault with a localized message built from the changeRequestXNotFound resource and the
        // id.
        if (!new ChangeApi(new PTError()).ccmProblemExists(user.getToken(), id))
            throw new UrlFault(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", id));
        // The URL carries the user's role and token, so whoever opens it works under this session.
        return LinkGenerator.buildCrShowFormUrlWithToken(id, user.getRole(), user.getToken());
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
        UserInfo user = activate(sessionId);
        // The result lists the states reachable from the change request's current state for this
        // user.
        return SoapTypes.convertStrings(ServiceLocator.transitionService().getNextPossibleStates(user, id, true));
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
        // Validates the session only; syncing does not depend on who asks.
        activate(sessionId);
        // The locator may return null; in that case the call returns at once without waiting.
        SyncService syncService = ServiceLocator.syncService();
        // Blocks until the given database is current, so a client can read its own recent changes
        // afterwards.
        if (syncService != null)
            syncService.waitUntilCurrent(databaseId);
        return new com.torlavex.cs.webservices.types.SyncDatabaseResponse();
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
        // Resolved first because both the status read and the form choice need the user.
        UserInfo user = activate(sessionId);
        // Held in a local so the status read and the transition lookup use the same process.
        CrProcess process = process();
        List<String> status = Collections.singletonList("crstatus");
        // Reads only the crstatus attribute; transitions are keyed by the state they leave, so the
        // current state is needed first.
        FormAttribute crstatus = ServiceLocator.commonApi().getAttributes(user, id, status, process).getAttribute("crstatus");
        Transition transition;
        try
        {
            // If the change request has no crstatus value, null is passed as the from-state and
            // the process decides what that matches.
            transition = process.getTransition(crstatus == null ? null : crstatus.getValue(), transitionName);
        }
        catch (ProcessException e)
        {
            throw new NoMatchFault(e.getMessage(), e);
        }
        // A null result gives a fault whose message is only the transition name.
        if (transition == null)
            throw new NoMatchFault(transitionName);
        // Required attributes come from the form chosen for the user's role, as in
        // getRequiredAttributesForSubmit.
        return SoapTypes.convertAttributeNamesToStrings(
                transition.pickTransitionForm(user.getRole()).getRequiredAttributes());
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
        try
        {
            // Needs no activate call; the session id is handed to the logout utility as is.
            LoginUtils.logout(sessionId);
        }
        catch (CcmApiException e)
        {
            // A CcmApiException is only logged as a warning, so the client always receives a
            // LogoutResponse even when the logout failed.
            log.warn(e.getMessage());
        }
        return new com.torlavex.cs.webservices.types.LogoutResponse();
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
        // Resolved first so only the token of a valid session is used.
        UserInfo user = activate(sessionId);
        // Collects the failure reason when the relate call returns null.
        PTError error = new PTError();
        try
        {
            // Unlike disassociateTask, this passes the user's token rather than the UserInfo, plus
            // an extra true argument; a null result means failure.
            if (new RelationApi(error).relateCrToTaskNoAclsNoTriggers(user.getToken(), "associated_task", id, taskId, true) == null)
                throw new ModifyFault(error.getMessage());
        }
        catch (ModifyException e)
        {
            // A ModifyException from the relation call is mapped with its cause kept.
            throw new ModifyFault(e.getMessage(), e);
        }
        return new com.torlavex.cs.webservices.types.AssociateTaskResponse();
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
        // Validates the session only; the lifecycle list comes from the process alone.
        activate(sessionId);
        return SoapTypes.convertNamesToStrings(process().getLifecycles());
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
        // Resolved first so the relation query runs with this user.
        UserInfo user = activate(sessionId);
        CrProcess process = process();
        List<String> names = strings(attributeNames);
        // Mirrors getRelatedFrom in the other direction, adding cvtype and problem_number to the
        // fetch while converting with the client's names only.
        return SoapTypes.convertFormDataToChangeRequests(ServiceLocator.commonApi().getRelatedTo(
                user, id, any, withIds(names, "problem_number"), process), names, process);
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
        // Resolved before any temp file is created, so a bad session leaves nothing to clean up.
        UserInfo user = activate(sessionId);
        // Stays null if createTempFile fails, which the finally block uses to skip deletion.
        File file = null;
        // Set only after attachFile succeeds; until then the temp file belongs to this method and
        // must be removed on any failure.
        boolean attached = false;
        try
        {
            // in the temp directory, where the attachment keeps its uploaded file (as CsOBJ uploads)
            file = File.createTempFile("soap", null, new File(PTUtility.getTempDir()));
            // The stream is opened inside the try, so an open failure is reported as a CreateFault
            // and the empty temp file is deleted.
            OutputStream out = new FileOutputStream(file);
            try
            {
                // The uploaded bytes go to disk first because the attachment service takes a File,
                // not a stream.
                attachmentData.writeTo(out);
            }
            finally
            {
                // Closed before attachFile runs, so the file is complete when the service reads
                // it.
                out.close();
            }
            // After this call succeeds the attachment service owns the file, so it must not be
            // deleted here.
            ServiceLocator.attachmentService().attachFile(user, file, attachmentName, id, description);
            attached = true;
        }
        catch (IOException e)
        {
            // IOExceptions from creating or writing the temp file become CreateFault.
            throw new CreateFault(e.getMessage(), e);
        }
        catch (ChangeRuntimeException e)
        {
            throw new CreateFault(e.getMessage(), e);
        }
        finally
        {
            // Runs on every exit path, including exceptions not caught above, so a failed upload
            // never leaves its temp file behind.
            if (file != null && !attached)
                file.delete();
        }
        return new com.torlavex.cs.webservices.types.UploadAttachmentResponse();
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
        // activate runs as the argument, so an invalid session fails before the DCM setting is
        // read.
        return ServiceLocator.commonApi().isDcmEnabled(activate(sessionId));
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
        // Resolved first because the URL needs the user's token and role.
        UserInfo user = activate(sessionId);
        // The name must be one of the process's submit states; any other name gives a fault whose
        // message is just that name.
        if (!process().getAllSubmitStates().contains(lifecycleName))
            throw new UrlFault(lifecycleName);
        // The URL carries the token, role and submit state, so whoever opens it submits under this
        // session.
        return LinkGenerator.buildCrSubmitFormUrlWithToken(user.getToken(), user.getRole(), lifecycleName);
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
        // The user supplies the database named in the fault when DCM is off.
        UserInfo user = activate(sessionId);
        // Checked first so the delimiter is requested only where DCM is enabled.
        if (!ServiceLocator.commonApi().isDcmEnabled(user))
            throw new DcmNotEnabledFault(user.getDatabase());
        return ServiceLocator.commonApi().getDcmDelimiter(user);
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
        // Validates the session only; the state definitions come from the process.
        activate(sessionId);
        return SoapTypes.convertStateDefs(process().getAllStateDefs());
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
        // Resolved first because the note headers carry the user's name.
        UserInfo user = activate(sessionId);
        // Held in a local for the transition_log read.
        CrProcess process = process();
        // Each note is added to the transition log as a note entry of this user and time.
        FormAttribute logAttr = ServiceLocator.commonApi().getAttributes(user, changeRequestId,
                Collections.singletonList("transition_log"), process).getAttribute("transition_log");
        // A missing attribute or a null value starts the log from an empty string, so the notes
        // are still written.
        StringBuilder text = new StringBuilder(logAttr == null || logAttr.getValue() == null ? "" : logAttr.getValue());
        // One header is built for the whole call, so every note added together shares a single
        // user name and timestamp; the format matches the one getTransitionLog parses with.
        String header = "Note by " + user.getUser() + " on " + logDateFormat().format(new Date());
        // With a null array or no notes, the log is written back unchanged.
        if (adminNotes != null && adminNotes.getAdminNote() != null)
        {
            // Each note adds the 0x1d character, the header, a newline, the note text and a
            // newline; with existing log X, user u and note hi this gives X, 0x1d, "Note by u on "
            // plus the date, a newline, hi and a newline.
            for (AdminNote note : adminNotes.getAdminNote())
                text.append('\u001d').append(header).append('\n').append(note.getText()).append('\n');
        }
        // The whole log, old text plus the appended notes, is sent as one attribute value and
        // replaces the stored log.
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("transition_log", text.toString(), true));
        try
        {
            // The write goes through setAttributes, so only ModifyException is mapped to
            // ModifyFault.
            ServiceLocator.commonApi().setAttributes(user, changeRequestId, fd);
        }
        catch (ModifyException e)
        {
            throw new ModifyFault(e.getMessage(), e);
        }
        // Reached only after the rewritten log has been stored.
        return new com.torlavex.cs.webservices.types.AddAdminNotesResponse();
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
        // Validates the session only; the submit states come from the process.
        activate(sessionId);
        return SoapTypes.convertStrings(process().getAllSubmitStates());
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
        // Resolved first so the log is read with this user.
        UserInfo user = activate(sessionId);
        // Only transition_log is fetched; a missing attribute is handled below rather than
        // failing.
        FormAttribute logAttr = ServiceLocator.commonApi().getAttributes(user, changeRequestId,
                Collections.singletonList("transition_log"), process()).getAttribute("transition_log");
        // The builder uses the same date format addAdminNotes writes headers with, so note headers
        // it produced parse back into dates.
        SoapLogBuilder builder = new SoapLogBuilder(logDateFormat());
        // A missing attribute passes null to the parser, which then parses no log text.
        DbUtils.parseLog(logAttr == null ? null : logAttr.getValue(), builder);
        // The builder collects the entries during parsing and returns them here as the SOAP array.
        return builder.finishAndGet();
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
        // The user supplies the database named in the fault when DCM is off.
        UserInfo user = activate(sessionId);
        // Checked first so the database id is requested only where DCM is enabled.
        if (!ServiceLocator.commonApi().isDcmEnabled(user))
            throw new DcmNotEnabledFault(user.getDatabase());
        return ServiceLocator.commonApi().getDbid(user);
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
        return PTUtility.getSystemData().GetListboxDefault();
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
        // Validates the session only; the attribute definitions come from the process.
        activate(sessionId);
        return SoapTypes.convertAttributeDefs(process().getAttributeDefs());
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
        UserInfo user = activate(sessionId);
        // No token goes into this URL; it carries the user's role and database instead, so whoever
        // opens it must sign in.
        return LinkGenerator.buildCrShowFormUrl(id, user.getRole(), user.getDatabase());
    }

    /** The user of a session id; an unknown or expired id fails the call. */
    private static UserInfo activate(String sessionId)
    {
        // Every operation that uses it calls it before reading or writing data, so an invalid
        // session stops the call early.
        return ApiUtils.activateUser(sessionId);
    }

    /**
     * Asks the process service on each call; callers that need the process twice keep it in a
     * local so both uses see the same object.
     */
    private static CrProcess process()
    {
        return ServiceLocator.processService().getProcess();
    }

    /**
     * Shared by getSubmitStatesForLifecycle and getStateDefsForLifecycle so both report an unknown
     * lifecycle the same way.
     */
    private static Lifecycle lifecycle(String lifecycleName) throws NoMatchFault
    {
        Lifecycle lifecycle;
        try
        {
            // The lookup signals failure in two ways, by throwing ProcessException or by returning
            // null, and both become NoMatchFault.
            lifecycle = process().getLifecycle(lifecycleName);
        }
        catch (ProcessException e)
        {
            throw new NoMatchFault(e.getMessage(), e);
        }
        // A null result gives a fault carrying only the lifecycle name.
        if (lifecycle == null)
            throw new NoMatchFault(lifecycleName);
        return lifecycle;
    }

    /** An absent array is an empty list. */
    private static List<com.torlavex.cs.webservices.types.Attribute> attributes(ArrayOfAttribute attributes)
    {
        if (attributes == null || attributes.getAttribute() == null)
            return Collections.emptyList();
        // Arrays.asList returns a fixed-size list backed by the SOAP array, so callers must not
        // add or remove elements.
        return Arrays.asList(attributes.getAttribute());
    }

    /**
     * Like attributes(), an absent ArrayOfString or a null inner array becomes an empty list, so
     * callers never check for null.
     */
    private static List<String> strings(ArrayOfString strings)
    {
        if (strings == null || strings.getString() == null)
            return Collections.emptyList();
        // Fixed-size and backed by the SOAP array, like the list from attributes().
        return Arrays.asList(strings.getString());
    }

    /** The names plus the object type and number the converters need to tell each object. */
    private static List<String> withIds(List<String> names, String numberName)
    {
        // The list from strings() may be fixed-size or the immutable empty list, so the appends
        // below go to a separate list built from the names rather than to names itself.
        List<String> all = Generic.arrayList(names);
        // The appends do not remove duplicates, so a client that already named cvtype gets it
        // listed twice; names [summary] with problem_number give [summary, cvtype,
        // problem_number].
        all.add("cvtype");
        all.add(numberName);
        return all;
    }

    /** The date format of transition log headers. */
    private static CsDateFormat logDateFormat()
    {
        // The configured Java date pattern from the date format provider; it may be null.
        String accentJavaFormat = ServiceLocator.dateFormatProvider().getAccentJavaFormat();
        // A null pattern falls back to the string "LONG", so a format object is always returned.
        return new CsDateFormat(accentJavaFormat == null ? "LONG" : accentJavaFormat);
    }
}
