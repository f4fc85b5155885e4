/*
 * Manages relations between change requests (CRs), tasks and objects. Lookups hand a form and a
 * relation name to DatabaseAccess, which fills the form with rows. Create and delete calls first
 * check their arguments, confirm both ends exist through ChangeApi and check write access through
 * GroupSecurity. They then send a positional argument array to a function in the cs_cmds Accent
 * module through the inherited PTCommandExecute, and turn the Accent return code into a resource
 * message. On success they run post triggers and, for the pairs that involve a CR, notify the
 * general trigger service. Every step reports into the one PTError given to the constructor, which
 * the ChangeApi helpers built here share, so callers read it after each call.
 */
package com.torlavex.cs;

import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends CcmApi to reuse PTCommandExecute, which every create and delete method calls on this
 * instance. Most methods resolve the active user through a separate new CcmApi for each call.
 */
public class RelationApi extends CcmApi {

    /**
     * Receives exceptions from the Accent calls at error level and trigger failures that were
     * swallowed at info level.
     */
    static final Logger log = Logger.getLogger(RelationApi.class);

    public static final String accentModuleName = "cs_cmds";

    /**
     * Relation type the create and delete methods refuse. All of them except
     * unrelateCrToTaskNoAclsNoTriggers return early with resource java0206 when given it.
     */
    public static final String NONE_RELATION = "NONE";

    /**
     * Error sink shared by all methods and by every ChangeApi built here. The methods only set
     * errors on it and none of them clear it, so after several calls on one instance it can still
     * show an earlier call's error.
     */
    private PTError ptError;

    /** Creates a new instance of RelationApi */
    public RelationApi(PTError error) {
        // The caller's PTError is stored by reference, so errors recorded here are visible through
        // the caller's own variable.
        this.ptError = error;

    }

    /**
     * Fills formData with relations named relationName for objectId, read from the user's main
     * database and capped at maxRows. The constant 61 is passed through unchanged to
     * lookupRelationshipInfo, whose boolean result is returned as is. The CR–CR create and delete
     * methods below pass the same constant to their triggers.
     */
    public boolean lookupProblemToProblemRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(),
                ptError).lookupRelationshipInfo(userInfo, objectId,
                formData, relationName, 61,
                maxRows);
    }

    /**
     * Same delegation, but read from the user's context database rather than the main one, with
     * constant 62.
     */
    public boolean lookupProblemToTaskRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(
                userInfo.getContextDatabase(), ptError)
                .lookupRelationshipInfo(userInfo, objectId, formData, relationName,
                        62, maxRows);
    }

    /**
     * Reads the main database with constant 63, the value the CR–object create and delete paths
     * give their triggers.
     */
    public boolean lookupProblemToObjectRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(),
                ptError).lookupRelationshipInfo(userInfo, objectId,
                formData, relationName, 63, maxRows);
    }

    /**
     * Has two paths. Off a central server it delegates like its siblings with constant 64. On a
     * central server it first collects the related CR numbers and then loads each CR in full
     * through ChangeApi, so the caller's attributes are filled per CR.
     */
    public boolean lookupTaskToProblemRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	// The server type is asked on each call and not cached. The non-central branch reads the main
	// database, while the central branch below reads the context database.
	if (!ServiceLocator.getServerTypeService().isCentralServer())
	    return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(),
                    ptError).lookupRelationshipInfo(userInfo, objectId,
                    formData, relationName, 64,
                    maxRows);

	// On a central server, look up the related CR numbers and fetch each CR
	DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess(
                userInfo.getContextDatabase(), ptError);
	// A query form with the single attribute problem_number, so the relationship lookup returns
	// only the related CR ids and not the caller's full attribute set.
	FormData fd = new FormData();
	fd.addAttribute(new FormAttribute(
                "problem_number"));

	// If the id lookup fails, false is returned at once and formData is still exactly as the
	// caller passed it.
	if (!dba.lookupRelationshipInfo(userInfo, objectId, fd, relationName,
                64, maxRows))
	    return false;
	// The copy is taken before formData.reuse(), so each per-CR query below starts from the
	// attributes the caller asked for and not from whatever reuse leaves in formData.
	FormData fd2 = new FormData(formData);
        formData.reuse();
	// Collections.list drains the enumeration into an ArrayList before the loop starts.
	List list = Collections.list(fd.enumValues());
	for (Iterator i = list.iterator(); i.hasNext();) {
	    FormItem item = (FormItem) i.next();
	    // Each row holds one CR id in problem_number. For example, rows for CRs 12 and 40 lead to
	    // two ccmProblemShow calls.
	    String crid =
                item.getAttribute("problem_number")
                        .getValue();
	    // A new copy per CR, so the key attribute added next does not pile up across iterations.
	    // Adding it to fd2 instead would give the second CR both ids.
	    FormData fd3 = new FormData(fd2);
	    fd3.addAttribute(new FormAttribute(
                    "problem_number", crid, true));
            // A separate PTError per CR keeps a failed show out of this.ptError, so one bad CR
            // neither aborts the loop nor marks the whole lookup as failed.
            PTError localPTError = new PTError();
            ChangeApi changeApi = new ChangeApi(localPTError);

            // A CR is added, keyed by its id, only when the show returns true and recorded no
            // fatal error. Other CRs are dropped without a message.
            if (changeApi.ccmProblemShow(
                    userInfo.getToken(),
                    fd3, false) && !localPTError.isFatalError()) {
                        formData.addItem(crid, new FormItem(fd3));
            }
	}
	// Returns true once the id lookup has worked, even if every show failed and formData is left
	// empty.
	return true;
    }

    /**
     * Reads the context database with constant 65, the value the task–task create and delete
     * methods pass to their triggers.
     */
    public boolean lookupTaskToTaskRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(
                userInfo.getContextDatabase(), ptError)
                .lookupRelationshipInfo(userInfo, objectId, formData, relationName,
                        65, maxRows);
    }

    /**
     * The only lookup with its own database argument. A non-null contextDatabase is used as given;
     * null falls back to the user's context database. Constant 66 is passed.
     */
    public boolean lookupTaskToObjectRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId,
            String contextDatabase, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(
                contextDatabase != null ?
                        contextDatabase : userInfo.getContextDatabase(),
                ptError).lookupRelationshipInfo(userInfo, objectId,
                formData, relationName, 66, maxRows);
    }

    /**
     * Reads the main database with constant 67, which the object–CR create and delete triggers
     * also use.
     */
    public boolean lookupObjectToProblemRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(),
                ptError).lookupRelationshipInfo(userInfo, objectId,
                formData, relationName, 67, maxRows);
    }

    /**
     * Reads the context database with constant 68, which the object–task create and delete
     * triggers also use.
     */
    public boolean lookupObjectToTaskRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(
                userInfo.getContextDatabase(), ptError)
                .lookupRelationshipInfo(userInfo, objectId, formData, relationName,
                        68, maxRows);
    }

    /**
     * Reads the main database with constant 69, which the object–object create and delete triggers
     * also use.
     */
    public boolean lookupObjectToObjectRelationship(UserInfo userInfo,
            FormData formData, String relationName, String objectId, int maxRows) {

	return DatabaseAccessFactory.getDatabaseAccess(userInfo.getDatabase(),
                ptError).lookupRelationshipInfo(userInfo, objectId,
                formData, relationName, 69, maxRows);
    }

    /**
     * Wrapper Accent CcmApi function for creating a CR - CR relation.
     */
    public String ccmCreateProblemProblemRelation(String aToken,
            String aRelationType, String aProblemCrid1, // Who the relation is
                                                        // FROM
            String aProblemCrid2, // Who the relation is TO
            boolean testConstraints, boolean withSecurity) {

	// Sets checkExists to true, so both CRs are looked up in CCM before the relation is attempted.
	return ccmCreateProblemProblemRelation(aToken, aRelationType,
                aProblemCrid1,
                aProblemCrid2, testConstraints, withSecurity, true);
    }

    /**
     * Creates a CR - CR relation; checkExists controls whether both CRs
     * are verified to exist first.
     */
    public String ccmCreateProblemProblemRelation(String aToken,
            String aRelationType,
            String aProblemCrid1, // Who the relation is FROM
            String aProblemCrid2, // Who the relation is TO
            boolean testConstraints, boolean withSecurity, boolean checkExists) {

	// The envelope carries the module, function and arguments into PTCommandExecute, and brings
	// back the Accent code and return text read by the switch at the end.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    // A null or empty relation type records resource java0198 and returns null before any CCM
	    // round trip.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    // NONE passes the emptiness check, so it needs its own rejection. Even with relation
	    // checks disabled, no Accent call is made for it.
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aProblemCrid1 == null || aProblemCrid1.length() == 0) {
	    // Both CR ids share resource java0199, so the message does not say which end was missing.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0199"));
            return null;
	}

	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0199"));
            return null;
	}

	//== check CR1
        ChangeApi changeApi = new ChangeApi(ptError);

        // With checkExists false, nothing here catches a CR that does not exist, and the request
        // goes on to the security check and the Accent call.
        if (checkExists) {
            // The not-found text names the CR and replaces anything ChangeApi recorded in the
            // shared ptError. CR1 is checked first, so if both CRs are missing only CR1 is
            // reported.
            if (!changeApi.ccmProblemExists(aToken, aProblemCrid1)) {
                ptError.setGeneralError(
                        PTUtility.getStringProvider()
                        .getResourceString(
			"changeRequestXNotFound",
                        aProblemCrid1));
                return null;
            }
        //== check CR2
	    if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
		ptError.setGeneralError(PTUtility.getStringProvider()
                        .getResourceString(
			"changeRequestXNotFound",
                        aProblemCrid2));
                return null;
            }
	}

	// check CR and CR security
	if (withSecurity) {
	    try {
		// The instance built with 0 is the one whose isCRWritable answers here. If
		// isSecurityActiveForUser is false, both CR checks are skipped.
		GroupSecurity gs = new GroupSecurity(aToken,
                        0);
		if (gs.isSecurityActiveForUser()) {
		    String msg;
		    // A denied write throws ChangeSecurityException carrying the aclPreventedWriteCrX
		    // message for that CR. CR1 is tested before CR2, so only the first denial is reported.
		    if (!gs.isCRWritable(aProblemCrid1, ptError)) {
			msg =
                            PTUtility.getStringProvider().getResourceString(
			    "aclPreventedWriteCrX", aProblemCrid1);
                        throw new ChangeSecurityException(msg);
		    }
		    if (!gs.isCRWritable(aProblemCrid2, ptError)) {
			msg =
                            PTUtility.getStringProvider().getResourceString(
			    "aclPreventedWriteCrX", aProblemCrid2);
                        throw new ChangeSecurityException(msg);
		    }
		}
	    }
            catch (CcmApiException ex) {
		// A CcmApiException raised inside the security block becomes the general error, and null
		// stops the create before CCM is touched.
		ptError.setGeneralError(ex.getMessage());
                return null;
            }
	}

	// Make call to CCM
	try {

	    // User, read security value, license key and login name for the arguments all come from
	    // the session behind aToken.
	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Positional layout for CSapi_relate_create: user, read security value, license key, debug
	    // flag, relation type, FROM selector, TO selector, testConstraints, display name. For
	    // example, CRs 101 and 205 become cr('101') at index 5 and cr('205') at index 6.
	    RFC_Argument args[] = new RFC_Argument[9];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    // Debug flag sent as 1 or 0. The same PTUtility.getDebug switch also decides whether raw
	    // Accent text is appended to the success messages.
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    args[5] = new Acc_String("cr('" + aProblemCrid1 + "')");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    // The cast goes through Object, so it compiles whatever type Acc_Boolean is declared with.
	    // At run time a mismatch would raise ClassCastException, which the broad catch below turns
	    // into java0239.
	    args[7] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[8] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_relate_create");
	    // Runs synchronously. When it returns, cs holds the Accent code and return text that the
	    // switch reads.
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    // The CcmApiException message is passed on as the general error, and null means no
	    // relation was attempted or confirmed.
	    ptError.setGeneralError(ex.getMessage());
	    return null;
	}
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    // Any other exception is logged in full, but the caller gets only the generic resource
	    // java0239.
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	// On success, post triggers run only if CR process security lists create-relation triggers for
	// this type. The final true tells RelationPostTrigger this was a create.
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                61,
                                aProblemCrid1,
                                aProblemCrid2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    // The relation already exists in CCM at this point, so null here means the trigger
		    // failed, not the create.
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    // Other trigger exceptions are logged at info level without the exception, and the
		    // success message is still returned.
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    61, aProblemCrid1,
                    aProblemCrid2, aRelationType, true);
	    // Reached after the general trigger service call, which runs whether or not post triggers
	    // were configured. The message is resource java0207, with the HTML-escaped Accent return
	    // appended in debug mode.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	// A failure gives message java0208 and passes the raw Accent return to ptError. The escaped
	// return is appended only when it is longer than 3 characters: a 2-character reply such as
	// "ok" is left off, while a sentence-length reason is shown.
	case 1: // FAILURE
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError(cs.getAccentReturn());
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	// A warning takes exactly the failure path, including setting ptError, so a caller that checks
	// ptError treats it as an error.
	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError(cs.getAccentReturn());
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	// Any other code gives java0209. Here the Accent text is appended only in debug mode, whereas
	// the failure branch appends it whenever it is long enough.
	default: // DEFAULT
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Non-null for every Accent outcome. The caller tells success from failure by ptError, not by
	// null.
	return rc;

    }

    /**
     * Wrapper to permit relate of CR to Task with no ACLs or triggers.
     */
    public String relateCrToTaskNoAclsNoTriggers(String aToken, 
            String aRelationType, String aProblemCrid1, String aTaskId1, 
            boolean testConstraints) throws ModifyException {
        //== check parameters
        if (aRelationType.equals(NONE_RELATION)) {
            // NONE is the only argument rejected. Nothing here checks for empty values, looks up
            // either end, checks ACLs or runs triggers.
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0206"));
            return null;
        }
        String rc = null;
        AccentEnvelope cs = new AccentEnvelope();

        // Make call to CCM
        try {
            // Uses the same nine-argument, security-aware layout as the CR–CR create. The TO end
            // is written in task('id') form.
            UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

            RFC_Argument args[] = new RFC_Argument[9];
            args[0] = new Acc_String(ui.getUser());
            args[1] = new Acc_String(ui.getReadSecurityValue());
            args[2] = new Acc_String(ui.getLicenseKey());
            args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
            args[4] = new Acc_String(aRelationType);
            args[5] = new Acc_String("cr('" + aProblemCrid1 + "')");
            // For example, CR 101 and task 7 give cr('101') FROM and task('7') TO.
            args[6] = new Acc_String("task('" + aTaskId1 + "')");
            args[7] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
            args[8] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

            cs.setAccentArguments(args);
            cs.setAccentModule(accentModuleName);
            cs.setAccentFunction("CSapi_relate_create");
            PTCommandExecute(aToken, cs);

        }
        catch (CcmApiException e) {
            // Unlike the thrown failures below, a CcmApiException still returns null with the
            // message in ptError.
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e) { //anything naughty
                                                    // happens just return
                                                    // unknown error
            log.error(e);
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
        }

        // check Accent return code
        switch (cs.getAccentCode()) {
        // Success is the only outcome that returns a value. The message is java0207, with the
        // escaped Accent text added in debug mode.
        case 0: // SUCCESS
            rc = PTUtility.getSystemData().getResourceString("java0207");
            if (PTUtility.getDebug())
                rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
            break;
            
        case 1: // FAILURE
            // A failure throws ModifyException and leaves ptError unset. The Accent text is added
            // to the exception message only when it is longer than 3 characters.
            rc = PTUtility.getSystemData().getResourceString("java0208");
            if (cs.getAccentReturn().length() > 3)
                throw new ModifyException(rc + " " + PTUtility.createValidHtmlString(cs.getAccentReturn()));
            else
                throw new ModifyException(rc);

        default:
            // A warning (code 2) and any unknown code both end up here as an unchecked
            // RuntimeException naming the code.
            throw new RuntimeException("bad Accent code: " + cs.getAccentCode());
        }
        
        return rc;
    }


    /**
     * Wrapper Accent CcmApi function for creating an Attachment relation.
     */
    public String ccmCreateAttachmentRelation(String aToken,
            String aRelationType,
            String aProblemCrid, // Who the relation is FROM
            String aCvid, // Who the relation is TO
            boolean testConstraints) {

	// Sends withSecurity as false and uses the CSapi_relate_attachment function. Because of that,
	// neither CR nor object write access is checked for attachments.
	return ccmCreateProblemObjectRelationWithFunction(aToken,
                        aRelationType,
                        aProblemCrid, aCvid, testConstraints, false,
                        "CSapi_relate_attachment");
    }

    /**
     * Wrapper Accent CcmApi function for creating a CR - Object
     * relation.
     */
    public String ccmCreateProblemObjectRelation(String aToken,
            String aRelationType,
            String aProblemCrid1, // Who the relation is FROM
            String aCvid, // Who the relation is TO
            boolean testConstraints, boolean withSecurity) {

	// Same shared worker, with the caller's withSecurity flag and the generic CSapi_relate_create
	// function.
	return ccmCreateProblemObjectRelationWithFunction(aToken,
                        aRelationType,
                        aProblemCrid1, aCvid, testConstraints, withSecurity,
                        "CSapi_relate_create");
    }

    /**
     * Shared by the attachment and CR–object create paths. Only the Accent function name and the
     * security flag differ between them.
     */
    private String ccmCreateProblemObjectRelationWithFunction(String aToken,
            String aRelationType,
            String aProblemCrid1, // Who the relation is FROM
            String aCvid, // Who the relation is TO
            boolean testConstraints, boolean withSecurity,
            String accentFunction) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    // Validation order: relation type, NONE, CR id, object id. The first problem stops the
	    // call, so only one message is ever recorded.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aProblemCrid1 == null || aProblemCrid1.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0199"));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    // A missing object id records resource java0211, which the task–object create also uses
	    // for its TO object.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0211"));
            return null;
	}

	//== check CR1
        ChangeApi changeApi = new ChangeApi(ptError);
	// Unlike the CR–CR create, this check cannot be turned off. The object check that follows is
	// the only one in this class that also receives the relation type. It returns null without a
	// message of its own and leaves whatever changeApi recorded in the shared ptError.
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid1)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound", aProblemCrid1));
            return null;
        }

	//== check Object
	if (!changeApi.ccmObjectExists(aToken, aCvid, aRelationType))
	    return null;

	// check CR and Object security
	if (withSecurity) {
	    try {
		// Two instances: 0 answers CR writability and 2 answers object writability. Whether
		// security applies is read from the CR instance only.
		GroupSecurity gs = new GroupSecurity(aToken,
                        0);
		GroupSecurity os = new GroupSecurity(aToken,
                        2);
		if (gs.isSecurityActiveForUser()) {
		    // A denial returns null without a message from this method. Each check is given
		    // ptError so it can record the reason itself.
		    if (!gs.isCRWritable(aProblemCrid1, ptError))
			return null;
		    if (!os.isObjectWritable(aCvid, ptError))
			return null;
		}
	    }
            catch (CcmApiException ex) {
		ptError.setGeneralError(ex.getMessage());
                return null;
            }
	}

	// Make call to CCM
	try {

	    // The Accent call only starts once every earlier check has passed, so a null return before
	    // this point means nothing was sent to CCM.
	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Nine arguments in the security-aware order shared with the other CSapi_relate_create
	    // callers.
	    RFC_Argument args[] = new RFC_Argument[9];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    args[5] = new Acc_String("cr('" + aProblemCrid1 + "')");
	    // The object end uses the cvid='id' form, while CRs use the cr('id') function form. For
	    // example, cvid 17 becomes cvid='17'.
	    args[6] = new Acc_String("cvid='" + aCvid + "'");
	    args[7] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[8] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    // The only place in this class where the function name is a variable, set by one of the
	    // two public wrappers.
	    cs.setAccentFunction(accentFunction);
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error	
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Triggers are tagged with 63 for both the attachment and the plain CR–object path,
		    // since they share this success branch.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                63,
                                aProblemCrid1,
                                aCvid, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    63, aProblemCrid1,
                    aCvid, aRelationType, true);
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Unlike the CR–CR create, failure calls setGeneralError without text, so the Accent
		// detail reaches the caller only through the returned string.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		// A warning is treated as a failure: the same message java0208 and the same error flag
		// without text.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code is the only branch here that puts the Accent text into ptError.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Null when stopped before or during the Accent call; a resource message, with Accent detail
	// where allowed, afterwards.
	return rc;

    }

    /**
     * Wrapper Accent CcmApi function for creating a task - CR relation.
     */
    public String ccmCreateTaskProblemRelation(String aToken,
            String aRelationType, String aTaskId, // Who the relation is
                                                    // FROM
            String aProblemCrid2, // Who the relation is TO
            boolean testConstraints) {

	// The task–CR create has no withSecurity or checkExists switches: existence and ACL checks
	// always run.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId == null || aTaskId.length() == 0) {
	    // A missing task id records java0204 and a missing CR id java0199, the same resources the
	    // other creates use for those roles.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0204"));
            return null;
	}

	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0199"));
            return null;
	}

	//== check Task
        ChangeApi changeApi = new ChangeApi(ptError);
	// The task is checked before the CR. Each missing end records a not-found message that names
	// it.
	if (!changeApi.ccmTaskExists(aToken, aTaskId)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId));
            return null;
        }

	//== check CR
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound",
                    aProblemCrid2));
            return null;
        }

	// check CR and Task security
	try {
	    // The CR instance's activation check gates both checks, so the task ACL is consulted only
	    // when CR security is active.
	    GroupSecurity gs = new GroupSecurity(aToken,
                    0);
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    if (gs.isSecurityActiveForUser()) {
		// The CR's writability is tested before the task's, so when both are read-only the CR
		// denial is the one left in ptError.
		if (!gs.isCRWritable(aProblemCrid2, ptError))
		    return null;
		if (!ts.isTaskWritable(aTaskId, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    // The session is read again here, after the existence checks made their own calls.
	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Nine arguments in the security-aware layout with function CSapi_relate_create, even
	    // though the FROM end is a task.
	    RFC_Argument args[] = new RFC_Argument[9];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    // Selectors follow the parameter order: the task FROM at index 5 in task('id') form, the
	    // CR TO at index 6 in cr('id') form.
	    args[5] = new Acc_String("task('" + aTaskId + "')");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    args[7] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[8] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 64, the same constant the task-to-CR lookup passes. The ids go in
		    // FROM-then-TO order.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                64, aTaskId,
                                aProblemCrid2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    64, aTaskId,
                    aProblemCrid2, aRelationType, true);
	    // Reached after the general trigger service call above, so that service hears of every
	    // task–CR create that Accent accepted.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning set ptError without text. The detail is returned only when it is
		// longer than 3 characters.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code passes the Accent text to ptError and returns java0209.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// The null and non-null return contract is the same as in the CR–object create.
	return rc;

    }

    /**
     * Wrapper Accent CcmApi function for creating a task - task
     * relation.
     */
    public String ccmCreateTaskTaskRelation(String aToken,
            String aRelationType, String aTaskId1, // Who the relation is
                                                    // FROM
            String aTaskId2, // Who the relation is TO
            boolean testConstraints) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId1 == null || aTaskId1.length() == 0) {
	    // The two task ids have different resources, java0204 for FROM and java0210 for TO, so the
	    // message shows which end is missing.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0204"));
            return null;
	}

	if (aTaskId2 == null || aTaskId2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0210"));
            return null;
	}

	//== check Tasks
        ChangeApi changeApi = new ChangeApi(ptError);
	// Both tasks must exist. The FROM task is checked first and stops the call before the second
	// lookup.
	if (!changeApi.ccmTaskExists(aToken, aTaskId1)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId1));
            return null;
        }
	if (!changeApi.ccmTaskExists(aToken, aTaskId2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId2));
            return null;
        }

	// check Task1 and Task2 security
	try {
	    // One task-security instance, built with 1, answers for both tasks and also decides
	    // whether the checks run at all.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    if (ts.isSecurityActiveForUser()) {
		// FROM is checked before TO, and the first denial returns null with whatever reason the
		// check recorded.
		if (!ts.isTaskWritable(aTaskId1, ptError))
		    return null;
		if (!ts.isTaskWritable(aTaskId2, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Eight arguments for CSapi_nosec_relate_create. With no read security value, everything
	    // shifts down by one: user, license key, debug flag, relation type, FROM, TO,
	    // testConstraints, display name at 0 to 7.
	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("task_number='" + aTaskId1 + "'");
	    args[5] = new Acc_String("task_number='" + aTaskId2 + "'");
	    args[6] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 65. Only the create-relation post trigger runs on this path.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                65, aTaskId1,
                                aTaskId2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // This method has no general trigger service notification, so that service hears nothing
	    // about task–task creates.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning flag ptError without text and return java0208, with the detail
		// appended when it is longer than 3 characters.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code returns java0209, with the Accent text appended only in debug mode.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// The return contract matches the other create methods: null before Accent, a message after.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for creating a task - object
     * relation.
     */
    public String ccmCreateTaskObjectRelation(String aToken,
            String aRelationType, String aTaskId1, // Who the relation is
                                                    // FROM
            String aCvid, // Who the relation is TO
            boolean testConstraints) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId1 == null || aTaskId1.length() == 0) {
	    // Missing task and object ids record java0204 and java0211.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0204"));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0211"));
            return null;
	}

	//== check Task
        ChangeApi changeApi = new ChangeApi(ptError);
	// The task must exist. The object check that follows uses the two-argument form and records no
	// message of its own.
	if (!changeApi.ccmTaskExists(aToken, aTaskId1)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId1));
            return null;
        }

	//== check Object
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	// check Task and Object security
	try {
	    // The task instance (1) decides whether security applies, and the object instance (2) is
	    // consulted only if it does.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (ts.isSecurityActiveForUser()) {
		// The task is checked before the object.
		if (!ts.isTaskWritable(aTaskId1, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("task_number='" + aTaskId1 + "'");
	    // For example, task 8 and cvid 17 give task_number='8' and cvid='17'.
	    args[5] = new Acc_String("cvid='" + aCvid + "'");
	    args[6] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 66, the same value the task-to-object lookup passes.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                66, aTaskId1,
                                aCvid, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // No general trigger service call here; only the configured post trigger runs.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Same failure handling as the task–task create: no text in ptError, detail only in the
		// returned string.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// For an unknown code, only ptError gets the raw Accent text outside debug mode.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Null means stopped before or during the call; a string means Accent answered.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for creating a object - CR
     * relation. Object is FROM, CR is TO.
     */
    public String ccmCreateObjectProblemRelation(String aToken,
            String aRelationType, String aCvid, // Who the relation is
                                                    // FROM
            String aProblemCrid2, // Who the relation is TO
            boolean testConstraints) {

	// Object–CR create: the object is FROM and the CR is TO. Because a CR is involved, it sends
	// the security-aware create and notifies the general trigger service.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    // An object FROM id uses java0205, while an object TO id elsewhere uses java0211.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0205"));
            return null;
	}

	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0199"));
            return null;
	}

	//== check Object1
        ChangeApi changeApi = new ChangeApi(ptError);
	// The object is checked before the CR.
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	//== check CR2
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
	    // A missing CR records a not-found message naming it. A missing object records nothing
	    // from this method.
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound",
                    aProblemCrid2));
            return null;
        }

	// check CR and Object security
	try {
	    // Activation is read from the CR instance (0), as in the other CR-involving methods.
	    GroupSecurity gs = new GroupSecurity(aToken,
                    0);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (gs.isSecurityActiveForUser()) {
		// The CR is checked before the object, whatever their FROM and TO roles.
		if (!gs.isCRWritable(aProblemCrid2, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Nine security-aware arguments with FROM cvid='id' at index 5 and TO cr('id') at index 6.
	    RFC_Argument args[] = new RFC_Argument[9];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    // For example, cvid 17 and CR 205 give cvid='17' and cr('205').
	    args[5] = new Acc_String("cvid='" + aCvid + "'");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    args[7] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[8] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    // The security-aware function is used because a CR end is involved.
	    cs.setAccentFunction("CSapi_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 67, the same value the object-to-CR lookup passes.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                67, aCvid,
                                aProblemCrid2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    // Null after a CcmApiException from the trigger, even though CCM has already stored
		    // the relation.
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    67, aCvid,
                    aProblemCrid2, aRelationType, true);

	    // Reached after the general trigger service call, whether or not post triggers were
	    // configured.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0208, flag ptError without text, and append the detail when
		// it is longer than 3 characters.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0209 and passes the Accent text to ptError.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// The caller tells the outcome apart through ptError, since every Accent outcome returns a
	// string.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for creating a object - task
     * relation. Object is FROM, task is TO.
     */
    public String ccmCreateObjectTaskRelation(String aToken,
            String aRelationType, String aCvid, // Who the relation is
                                                    // FROM
            String aTaskId2, // Who the relation is TO
            boolean testConstraints) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    // A missing object id records java0205 and a missing task id java0210.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0205"));
            return null;
	}

	if (aTaskId2 == null || aTaskId2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0210"));
            return null;
	}

	//== check Object1
        ChangeApi changeApi = new ChangeApi(ptError);
	// The object is checked first, then the task. Only the task gets a not-found message from this
	// method.
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	//== check Task2
	if (!changeApi.ccmTaskExists(aToken, aTaskId2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId2));
            return null;
        }

	// check Task and Object security
	try {
	    // The task instance decides whether security applies to both ends.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (ts.isSecurityActiveForUser()) {
		// The task is checked before the object.
		if (!ts.isTaskWritable(aTaskId2, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("cvid='" + aCvid + "'");
	    args[5] = new Acc_String("task_number='" + aTaskId2 + "'");
	    args[6] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 68. No general trigger service call follows.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                68, aCvid,
                                aTaskId2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Success message java0207, with the escaped Accent text added in debug mode.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0209 and sends the text to ptError.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Same return contract as the other create methods.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for creating a object - object
     * relation.
     */
    public String ccmCreateObjectObjectRelation(String aToken,
            String aRelationType, String aCvid1, // Who the relation is
                                                    // FROM
            String aCvid2, // Who the relation is TO
            boolean testConstraints) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid1 == null || aCvid1.length() == 0) {
	    // The FROM object uses java0205 and the TO object java0211, keeping the two ends apart in
	    // the messages.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0205"));
            return null;
	}

	if (aCvid2 == null || aCvid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0211"));
            return null;
	}

	//== check Object1
        ChangeApi changeApi = new ChangeApi(ptError);
	// The first missing object stops the call. Neither check records a message from this method.
	if (!changeApi.ccmObjectExists(aToken, aCvid1))
	    return null;

	//== check Object2
	if (!changeApi.ccmObjectExists(aToken, aCvid2))
	    return null;

	// check CVID1 and CVID2 security
	try {
	    // A single object instance (2) answers for both ends and decides whether the checks run.
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (os.isSecurityActiveForUser()) {
		// FROM is checked before TO.
		if (!os.isObjectWritable(aCvid1, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid2, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    // For example, cvids 17 and 18 give cvid='17' and cvid='18'.
	    args[4] = new Acc_String("cvid='" + aCvid1 + "'");
	    args[5] = new Acc_String("cvid='" + aCvid2 + "'");
	    args[6] = (RFC_Argument) (Object) new Acc_Boolean(testConstraints);
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_create");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for create_relation operation
		try {
		    // Trigger tag 69. Only the post trigger runs.
		    if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                69, aCvid1,
                                aCvid2, aRelationType, true);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Reached without any general trigger service notification.
	    rc = PTUtility.getSystemData().getResourceString("java0207");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning return java0208 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0208");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// Other codes give java0209 with the text in ptError.
		rc = PTUtility.getSystemData().getResourceString("java0209");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// A string whenever Accent answered, null otherwise.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a CR - CR relation.
     */
    public String ccmDeleteProblemProblemRelation(String aToken,
            String aRelationType,
            String aProblemCrid1, // Who the relation is FROM
            String aProblemCrid2 // Who the relation is TO
    ) {

	// Sets both withSecurity and checkExists to true, so the delete always checks that both CRs
	// exist and are writable.
	return ccmDeleteProblemProblemRelation(aToken, aRelationType,
                aProblemCrid1,
                aProblemCrid2, true, true);
    }

    /**
     * Deletes a CR - CR relation; checkExists controls whether both CRs
     * are verified to exist first.
     */
    public String ccmDeleteProblemProblemRelation(String aToken,
            String aRelationType,
            String aProblemCrid1, // Who the relation is FROM
            String aProblemCrid2, // Who the relation is TO
            boolean withSecurity, boolean checkExists) {

	// Mirrors the CR–CR create, but with delete resources, the delete Accent function and no
	// testConstraints argument.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aProblemCrid1 == null || aProblemCrid1.length() == 0) {
	    // Unlike the create, each end has its own resource here: java0212 for FROM and java0213
	    // for TO.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0212"));
            return null;
        }
	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0213"));
            return null;
        }

	//== check CR1
        ChangeApi changeApi = new ChangeApi(ptError);

        // With checkExists false, missing CRs are not detected before the Accent call.
        if (checkExists) {
            // CR1 is checked first. The not-found message replaces anything ChangeApi recorded.
            if (!changeApi.ccmProblemExists(aToken, aProblemCrid1)) {
                ptError.setGeneralError(PTUtility.getStringProvider()
                        .getResourceString(
			"changeRequestXNotFound",
                        aProblemCrid1));
                return null;
            }
        //== check CR2
	    if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
		ptError.setGeneralError(PTUtility.getStringProvider()
                        .getResourceString(
			"changeRequestXNotFound",
                        aProblemCrid2));
                return null;
            }
	}

	// check CR and CR security
	if (withSecurity) {
	    try {
		// The CR-security instance (0) decides whether both CR write checks run.
		GroupSecurity gs = new GroupSecurity(aToken,
                        0);
		if (gs.isSecurityActiveForUser()) {
		    String msg;
		    // A denial throws ChangeSecurityException with the aclPreventedWriteCrX message naming
		    // the CR. CR1 is checked before CR2.
		    if (!gs.isCRWritable(aProblemCrid1, ptError)) {
			msg =
                            PTUtility.getStringProvider().getResourceString(
			    "aclPreventedWriteCrX", aProblemCrid1);
                        throw new ChangeSecurityException(msg);
		    }
		    if (!gs.isCRWritable(aProblemCrid2, ptError)) {
			msg =
                            PTUtility.getStringProvider().getResourceString(
			    "aclPreventedWriteCrX", aProblemCrid2);
                        throw new ChangeSecurityException(msg);
		    }
		}
	    }
            catch (CcmApiException ex) {
		// A CcmApiException during the checks becomes the general error and null.
		ptError.setGeneralError(ex.getMessage());
                return null;
            }
	}

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Eight arguments for CSapi_relate_delete. Delete has no testConstraints, so the display
	    // name moves up to index 7.
	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    args[5] = new Acc_String("cr('" + aProblemCrid1 + "')");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    // The security-aware delete, matching the create's use of the read security value.
	    cs.setAccentFunction("CSapi_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Post triggers run only if delete-relation triggers are configured for this type. The
		    // final false marks a delete.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                61,
                                aProblemCrid1,
                                aProblemCrid2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    // The relation is already gone in CCM when null is returned here.
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    // Other trigger failures are only logged at info level, and the success message is
		    // still returned.
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    61, aProblemCrid1,
                    aProblemCrid2, aRelationType, false);

	    // Reached after the general trigger service has been told of the delete. The message is
	    // java0214, with the Accent text added in debug mode.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215 and pass the raw text to ptError, as in the CR–CR
		// create.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError(cs.getAccentReturn());
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError(cs.getAccentReturn());
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0216, with the text appended only in debug mode.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Returns null if stopped early, otherwise the resource message chosen by the switch.
	return rc;
    }

    /**
    * Wrapper Accent CcmApi function for deleting a CR - Task relation. 
    * Only minimal checks performed, no security checks or triggers.
     */
    public String unrelateCrToTaskNoAclsNoTriggers(UserInfo userInfo, 
            String relationName, String crId, 
            String aTaskId2) throws ModifyException {
        // Unlike the other deletes, this one takes a UserInfo directly. It uses only that object's
        // token for PTCommandExecute and does no checks of any kind before the call.
        AccentEnvelope cs = new AccentEnvelope();
        String rc = null;

        try {
            // The eight-argument security-aware delete layout, with CR FROM as cr('id') and task
            // TO as task('id').
            RFC_Argument args[] = new RFC_Argument[8];
            args[0] = new Acc_String(userInfo.getUser());
            args[1] = new Acc_String(userInfo.getReadSecurityValue());
            args[2] = new Acc_String(userInfo.getLicenseKey());
            args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
            args[4] = new Acc_String(relationName);
            args[5] = new Acc_String("cr('" + crId + "')");
            args[6] = new Acc_String("task('" + aTaskId2 + "')");
            args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(
                        userInfo.getUser()));
            cs.setAccentArguments(args);
            cs.setAccentModule(accentModuleName);
            cs.setAccentFunction("CSapi_relate_delete");
            // Sent under the token held in userInfo. The relation name is passed exactly as given,
            // including NONE.
            PTCommandExecute(userInfo.getToken(), cs);
        }
        catch (CcmApiException ex) {
            // A CcmApiException is rethrown wrapped in SessionException instead of being written
            // to ptError.
            throw new SessionException(ex);
        }

        // check Accent return code
        switch (cs.getAccentCode()) {
            // Success returns java0214, with the escaped Accent text in debug mode.
            case 0: // SUCCESS
            rc = PTUtility.getSystemData().getResourceString("java0214");
            if (PTUtility.getDebug())
                rc +=
                        " " + PTUtility.createValidHtmlString(cs
                                .getAccentReturn());
            break;

            case 1: // FAILURE
            // A failure sets ptError without text and then throws ModifyException. The Accent text
            // is added to the exception message only when it is longer than 3 characters.
            rc = PTUtility.getSystemData().getResourceString("java0215");
            ptError.setGeneralError();
            if (cs.getAccentReturn().length() > 3) {
                rc +=
                        " " + PTUtility.createValidHtmlString(cs
                                .getAccentReturn());
                            }
            throw new ModifyException(rc);

            // A warning (code 2) falls through to here with every other unknown code and raises
            // ChangeRuntimeException naming the code.
            default:
                throw new ChangeRuntimeException(
                        "Unknown Accent code: " + cs.getAccentCode());
        }
        // Only the success path reaches this return.
        return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a CR - Object
     * relation.
     */
    public String ccmDeleteProblemObjectRelation(String aToken,
            String aRelationType,
            String aProblemCrid, // Who the relation is FROM
            String aCvid // Who the relation is TO
    ) {

	// CR–object delete: always checks existence and ACLs, then sends the security-aware delete and
	// notifies the general trigger service.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aProblemCrid == null || aProblemCrid.length() == 0) {
	    // A missing CR id records java0212 and a missing object id java0218.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0212"));
            return null;
        }
	if (aCvid == null || aCvid.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0218"));
            return null;
        }

	//== check CR1
        ChangeApi changeApi = new ChangeApi(ptError);
	// The CR is checked before the object. Only the CR gets a not-found message from this method.
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound", aProblemCrid));
            return null;
        }

	//== check Object
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	// check CR and Object security
	try {
	    // The CR instance decides whether the CR and object write checks run.
	    GroupSecurity gs = new GroupSecurity(aToken,
                    0);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (gs.isSecurityActiveForUser()) {
		// The CR is checked before the object, and a denial returns null with the reason left to
		// the check.
		if (!gs.isCRWritable(aProblemCrid, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Eight security-aware delete arguments with cr('id') FROM and cvid='id' TO.
	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    args[5] = new Acc_String("cr('" + aProblemCrid + "')");
	    args[6] = new Acc_String("cvid='" + aCvid + "'");
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_relate_delete");
	    // Uses CSapi_relate_delete because a CR is involved.
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 63 with false, the same tag the CR–object create uses with true.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                63,
                                aProblemCrid,
                                aCvid, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    63, aProblemCrid,
                    aCvid, aRelationType, false);

	    // Reached after the general trigger notification. The message is java0214.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0216, with the text in ptError.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Same null or message contract as the other deletes.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a task - CR
     * relation.
     */
    public String ccmDeleteTaskProblemRelation(String aToken,
            String aRelationType, String aTaskId, // Who the relation is
                                                    // FROM
            String aProblemCrid2 // Who the relation is TO
    ) {

	// Task–CR delete: the task is FROM and the CR is TO, with checks always on and the general
	// trigger service notified.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId == null || aTaskId.length() == 0) {
	    // The delete-specific resources java0219 (task) and java0220 (CR) are used for missing
	    // ids.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0219"));
            return null;
        }
	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0220"));
            return null;
        }

	//== check Task
        ChangeApi changeApi = new ChangeApi(ptError);
	// The task is checked before the CR, and each missing one records a not-found message.
	if (!changeApi.ccmTaskExists(aToken, aTaskId)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId));
            return null;
        }

	//== check CR
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound",
                    aProblemCrid2));
            return null;
        }

	// check CR and Task security
	try {
	    // CR security (0) decides whether the CR and task checks run.
	    GroupSecurity gs = new GroupSecurity(aToken,
                    0);
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    if (gs.isSecurityActiveForUser()) {
		// The CR is tested before the task, whatever their FROM and TO roles.
		if (!gs.isCRWritable(aProblemCrid2, ptError))
		    return null;
		if (!ts.isTaskWritable(aTaskId, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Eight security-aware delete arguments with task('id') FROM and cr('id') TO.
	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    // For example, task 7 and CR 205 give task('7') and cr('205').
	    args[5] = new Acc_String("task('" + aTaskId + "')");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 64 with false for a delete.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                64, aTaskId,
                                aProblemCrid2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    64, aTaskId,
                    aProblemCrid2, aRelationType, false);

	    // Success message java0214 after the general trigger notification.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215, flag ptError without text, and append the text when
		// it is longer than 3 characters.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// Other codes give java0216.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Returns null if stopped early, a resource message otherwise.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a task - task
     * relation.
     */
    public String ccmDeleteTaskTaskRelation(String aToken,
            String aRelationType, String aTaskId1, // Who the relation is
                                                    // FROM
            String aTaskId2 // Who the relation is TO
    ) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId1 == null || aTaskId1.length() == 0) {
	    // Delete resources java0221 (FROM task) and java0222 (TO task).
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0221"));
            return null;
        }
	if (aTaskId2 == null || aTaskId2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0222"));
            return null;
        }

	//== check Tasks
        ChangeApi changeApi = new ChangeApi(ptError);
	// The FROM task is checked before the TO task.
	if (!changeApi.ccmTaskExists(aToken, aTaskId1)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId1));
            return null;
        }
	if (!changeApi.ccmTaskExists(aToken, aTaskId2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId2));
            return null;
        }

	// check Task2 security and Task1 security
	try {
	    // One task instance decides whether security applies and answers for both tasks.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    if (ts.isSecurityActiveForUser()) {
		// Unlike the create, TO is checked before FROM, so when both are read-only the TO task's
		// denial is reported.
		if (!ts.isTaskWritable(aTaskId2, ptError))
		    return null;
		if (!ts.isTaskWritable(aTaskId1, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[7];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    // Both ends use the task_number='id' form, for example task_number='8'.
	    args[4] = new Acc_String("task_number='" + aTaskId1 + "'");
	    args[5] = new Acc_String("task_number='" + aTaskId2 + "'");
	    args[6] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 65 with false. No general trigger service call follows.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                65, aTaskId1,
                                aTaskId2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Success message java0214, with the Accent text added in debug mode.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning return java0215 and set ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0216 with the text in ptError.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// A string whenever Accent answered.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a task - object
     * relation.
     */
    public String ccmDeleteTaskObjectRelation(String aToken,
            String aRelationType, String aTaskId1, // Who the relation is
                                                    // FROM
            String aCvid // Who the relation is TO
    ) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aTaskId1 == null || aTaskId1.length() == 0) {
	    // Missing task uses java0221 and missing object java0218.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0221"));
            return null;
        }

	if (aCvid == null || aCvid.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0218"));
            return null;
        }

	//== check Task
        ChangeApi changeApi = new ChangeApi(ptError);
	// The task is checked first. The object check records no message of its own.
	if (!changeApi.ccmTaskExists(aToken, aTaskId1)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId1));
            return null;
        }

	//== check Object
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	// check Task and Object security
	try {
	    // The task instance decides whether the task and object checks run.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (ts.isSecurityActiveForUser()) {
		// The task is checked before the object.
		if (!ts.isTaskWritable(aTaskId1, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[7];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("task_number='" + aTaskId1 + "'");
	    args[5] = new Acc_String("cvid='" + aCvid + "'");
	    args[6] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 66 with false. Only the post trigger runs.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                66, aTaskId1,
                                aCvid, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Success message java0214 without any general trigger notification.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// Other codes give java0216 and pass the text to ptError.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Same return contract as the other deletes.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a object - CR
     * relation. Object is FROM, CR is TO.
     */
    public String ccmDeleteObjectProblemRelation(String aToken,
            String aRelationType, String aCvid, // Who the relation is
                                                    // FROM
            String aProblemCrid2 // Who the relation is TO
    ) {

	// Object–CR delete: the object is FROM and the CR is TO. It uses the security-aware delete and
	// notifies the general trigger service.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    // A missing object FROM id records java0223 and a missing CR TO id java0220.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0223"));
            return null;
        }

	if (aProblemCrid2 == null || aProblemCrid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0220"));
            return null;
        }

	//== check Object
        ChangeApi changeApi = new ChangeApi(ptError);
	// The object is checked before the CR. Only the CR gets a not-found message here.
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	//== check CR
	if (!changeApi.ccmProblemExists(aToken, aProblemCrid2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "changeRequestXNotFound",
                    aProblemCrid2));
            return null;
        }

	// check CR and Object security
	try {
	    // CR security (0) decides whether both checks run.
	    GroupSecurity gs = new GroupSecurity(aToken,
                    0);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (gs.isSecurityActiveForUser()) {
		// The CR is checked before the object.
		if (!gs.isCRWritable(aProblemCrid2, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Eight security-aware delete arguments with cvid='id' FROM and cr('id') TO.
	    RFC_Argument args[] = new RFC_Argument[8];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getReadSecurityValue());
	    args[2] = new Acc_String(ui.getLicenseKey());
	    args[3] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[4] = new Acc_String(aRelationType);
	    args[5] = new Acc_String("cvid='" + aCvid + "'");
	    args[6] = new Acc_String("cr('" + aProblemCrid2 + "')");
	    args[7] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    // CSapi_relate_delete because a CR end is involved.
	    cs.setAccentFunction("CSapi_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 67 with false for a delete.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                67, aCvid,
                                aProblemCrid2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // notify the general trigger service
	    ServiceLocator.generalTriggerService().relationTrigger(aToken,
                    67, aCvid,
                    aProblemCrid2, aRelationType, false);
	    // Reached after the general trigger notification. The message is java0214.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0216.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Null if stopped early, otherwise the chosen message.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a object - task
     * relation. Object is FROM, task is TO.
     */
    public String ccmDeleteObjectTaskRelation(String aToken,
            String aRelationType, String aCvid, // Who the relation is
                                                    // FROM
            String aTaskId2 // Who the relation is TO
    ) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid == null || aCvid.length() == 0) {
	    // A missing object id records java0223 and a missing task id java0217.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0223"));
            return null;
        }

	if (aTaskId2 == null || aTaskId2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0217"));
            return null;
        }

	//== check Object
        ChangeApi changeApi = new ChangeApi(ptError);
	// The object is checked before the task. Only the task gets a not-found message.
	if (!changeApi.ccmObjectExists(aToken, aCvid))
	    return null;

	//== check Task
	if (!changeApi.ccmTaskExists(aToken, aTaskId2)) {
	    ptError.setGeneralError(PTUtility.getStringProvider()
                    .getResourceString(
		    "taskXNotFound", aTaskId2));
            return null;
        }

	// check Task and Object security
	try {
	    // The task instance decides whether the task and object checks run.
	    GroupSecurity ts = new GroupSecurity(aToken, 1);
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (ts.isSecurityActiveForUser()) {
		// The task is checked before the object.
		if (!ts.isTaskWritable(aTaskId2, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[7];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("cvid='" + aCvid + "'");
	    args[5] = new Acc_String("task_number='" + aTaskId2 + "'");
	    args[6] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 68 with false.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                68, aCvid,
                                aTaskId2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Success message java0214 without a general trigger call.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning return java0215 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// Other codes give java0216 with the text in ptError.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// A string whenever Accent answered.
	return rc;
    }

    /**
     * Wrapper Accent CcmApi function for deleting a object - object
     * relation.
     */
    public String ccmDeleteObjectObjectRelation(String aToken,
            String aRelationType, String aCvid1, // Who the relation is
                                                    // FROM
            String aCvid2 // Who the relation is TO
    ) {

	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (aRelationType == null || aRelationType.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0198"));
            return null;
	}

	if (aRelationType.equals(NONE_RELATION)) {
	    ptError.setGeneralError((PTUtility.getSystemData().getResourceString(
                    "java0206")));
            return null;
	}

	if (aCvid1 == null || aCvid1.length() == 0) {
	    // FROM object java0223 and TO object java0218.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0223"));
            return null;
        }

	if (aCvid2 == null || aCvid2.length() == 0) {
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0218"));
            return null;
        }

	//== check Object
        ChangeApi changeApi = new ChangeApi(ptError);
	// The FROM object is checked before the TO object. Neither check records a message from this
	// method.
	if (!changeApi.ccmObjectExists(aToken, aCvid1))
	    return null;

	//== check Object
	if (!changeApi.ccmObjectExists(aToken, aCvid2))
	    return null;

	// check CVID2 and CVID1 security
	try {
	    // One object instance (2) decides whether security applies to both ends.
	    GroupSecurity os = new GroupSecurity(aToken,
                    2);
	    if (os.isSecurityActiveForUser()) {
		// TO is checked before FROM, the reverse of the object–object create.
		if (!os.isObjectWritable(aCvid2, ptError))
		    return null;
		if (!os.isObjectWritable(aCvid1, ptError))
		    return null;
	    }
	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }

	// Make call to CCM
	try {

	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    RFC_Argument args[] = new RFC_Argument[7];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(aRelationType);
	    args[4] = new Acc_String("cvid='" + aCvid1 + "'");
	    args[5] = new Acc_String("cvid='" + aCvid2 + "'");
	    args[6] =
                    new Acc_String(LdapCacheService.getUserDisplayName(ui
                            .getUser()));
	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    cs.setAccentFunction("CSapi_nosec_relate_delete");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// Execute post triggers for delete_relation operation
		try {
		    // Trigger tag 69 with false. No general trigger call follows.
		    if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers(aRelationType))
			new Trigger().RelationPostTrigger(aToken,
                                69, aCvid1,
                                aCvid2, aRelationType, false);
		}
                catch (CcmApiException ex) {
		    ptError.setGeneralError(ex.getMessage());
		    return null;
		}
                catch (Exception ex) {
		    log.info("Failed to execute trigger operation");
		}
	    // Success message java0214, with the Accent text in debug mode.
	    rc = PTUtility.getSystemData().getResourceString("java0214");
	    if (PTUtility.getDebug())
		rc += " " + PTUtility.createValidHtmlString(cs.getAccentReturn());
	    break;

	case 1: // FAILURE
		// Failure and warning give java0215 and flag ptError without text.
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	case 2: // WARNING
		rc = PTUtility.getSystemData().getResourceString("java0215");
		ptError.setGeneralError();
		if (cs.getAccentReturn().length() > 3) {
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
		}
		break;

	default: // DEFAULT
		// An unknown code gives java0216.
		rc = PTUtility.getSystemData().getResourceString("java0216");
		ptError.setGeneralError(cs.getAccentReturn());
		if (PTUtility.getDebug())
		    rc +=
                            " " + PTUtility.createValidHtmlString(cs
                                    .getAccentReturn());
	}

	// Null if stopped early, otherwise the message.
	return rc;
    }

    /**
     * Creates a misc object of the given type and returns the Accent
     * output.
     */
    public String ccmCreateMiscObject(String aToken, String type) {

	// Unlike the relation methods, this one returns Accent's output, not a status message.
	AccentEnvelope cs = new AccentEnvelope();
	String rc = null;

	//== check parameters
	if (type == null || type.length() == 0) {
	    // An empty or null type records java0224 and returns null without contacting CCM.
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0224"));
            return null;
	}

	// Make call to CCM
	try {

	    // Only the user and license key are taken from the session; no read security value is
	    // sent.
	    UserInfo ui = (new CcmApi()).GetActiveUserInfo(aToken);

	    // Four arguments: user, license key, debug flag and the object type.
	    RFC_Argument args[] = new RFC_Argument[4];
	    args[0] = new Acc_String(ui.getUser());
	    args[1] = new Acc_String(ui.getLicenseKey());
	    args[2] = new Acc_Integer(PTUtility.getDebug() ? 1 : 0);
	    args[3] = new Acc_String(type);

	    cs.setAccentArguments(args);
	    cs.setAccentModule(accentModuleName);
	    // No existence or ACL checks come before this call.
	    cs.setAccentFunction("CSapi_create_misc_object");
	    PTCommandExecute(aToken, cs);

	}
        catch (CcmApiException ex) {
	    ptError.setGeneralError(ex.getMessage());
            return null;
        }
        catch (Exception ex) {  //anything naughty happens just return unknown error
	    log.error(ex);
	    ptError.setGeneralError(PTUtility.getSystemData().getResourceString(
                    "java0239"));
            return null;
	}

	// check Accent return code
	switch (cs.getAccentCode()) {
	case 0: // SUCCESS
		// On success the caller receives Accent's output text itself.
		rc = cs.getAccentOutput();
	    break;

	case 1: // FAILURE
		// On failure the Accent return text is returned instead, and ptError is flagged without
		// text, so callers must check ptError to tell this apart from success.
		rc = cs.getAccentReturn();
	    ptError.setGeneralError();
	    break;

	default: // DEFAULT
		// An unknown code gives java0209 and puts the Accent text into ptError.
		rc = PTUtility.getSystemData().getResourceString("java0209");
	    ptError.setGeneralError(cs.getAccentReturn());
	}

	// Null only for a missing type or an exception; otherwise output, return text or the generic
	// message.
	return rc;
    }
}
