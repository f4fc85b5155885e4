/*
 * Moves change requests (CRs) from their current crstatus to a target state, one CR at a time or
 * in bulk. Both public transition paths check ACL write security first, then decide once whether
 * triggers fire, and hand each CR to transitionWithoutAclSecurity. That method checks the process
 * transition and process security, runs pre-triggers, updates crstatus, checks the result, syncs
 * and raises a change event on a central server, and finally runs post-triggers.
 * getNextPossibleStates works separately: it checks group write security, then maps the CR's valid
 * transition names to their target states.
 */
package com.torlavex.cs;

import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.trigger.GeneralTriggerService;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.cs.process.trigger.TriggerFileException;
import com.torlavex.cs.process.trigger.TriggerService;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Changes the crstatus of CRs through process transitions,
 * enforcing ACL and process security and firing transition triggers.
 */
public class TransitionServiceImpl implements TransitionService {
    public final static String SCCS_ID = "@(#) %full_filespec: TransitionServiceImpl.java,27:java:W#1 %";
    
    final static Logger log = Logger.getLogger(TransitionServiceImpl.class);

    /**
     * Used only by getNextPossibleStates, to get the process that maps transition names to target
     * states.
     */
    private final ProcessService processService;
    /**
     * Fires the pre-transition and post-transition triggers; the pre-transition ones can abort a
     * transition.
     */
    private final TriggerService triggerService;
    private final StringProvider strings;
    /**
     * Fires post-transition triggers only, after triggerService's post-transition triggers.
     */
    private final GeneralTriggerService generalTriggerService;
    
    public TransitionServiceImpl(TriggerService triggerService, ProcessService processService, GeneralTriggerService generalTriggerService,  StringProvider strings) {
        this.processService = processService;
        this.triggerService = triggerService;
        this.generalTriggerService = generalTriggerService;
        this.strings = strings;
    }

    public String transition(UserInfo userInfo, String problemNumber, String toState, FormData data, CrProcess process) throws ModifyException {
        // Passing isUplink as false leaves the trigger decision to the process security
        // configuration.
        return transition(userInfo, problemNumber, toState, data, process, false);    
    }
    
    public String transition(UserInfo userInfo, String problemNumber, String toState, FormData data,
            CrProcess process, boolean isUplink) throws ModifyException {
        
        // This PTError and ChangeApi serve only the ACL check and the state read;
        // transitionWithoutAclSecurity creates its own pair.
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        CrProcessSecurity cs = PTUtility.getCRProcessSecurity();
        
        List aclViolations = api.enforceCRWriteSecurity(userInfo, cs, problemNumber, true);
        // Only the first violating CR is named in the message, even if several are reported.
        if (aclViolations.size() > 0) {
            throw new ModifyException(strings.getResourceString("aclPreventedWriteCrX", ((ChangeApi.CrInfo)aclViolations.get(0)).getCr()));
        }
        
        // The crstatus read here becomes the fromState for the process check and the triggers, so
        // it must be read before any update.
        String currentState = api.ccmGetCRAttributeValue(userInfo.getToken(), problemNumber, "crstatus");

        // To fire triggers or not:
        boolean fireTriggers = isUplink ? false : cs.hasTransitionTriggers(currentState, toState, data.toAttrList());
        
        // When isUplink is true, no triggers fire, whatever the configuration says.
        return transitionWithoutAclSecurity(userInfo, problemNumber, currentState, toState, data, fireTriggers, process);
       
    }

    /**
     * Expects COMPVER_ARR!
     */ 
    public String bulkTransition(UserInfo userInfo, String problemNumberArr, String toState, FormData data, CrProcess process) throws ModifyException {
        return bulkTransition(userInfo, problemNumberArr, toState, data, process, false);
    }
    
    
    /**
     * Expects COMPVER_ARR!
     */
    public String bulkTransition(UserInfo userInfo, String problemNumberArr, String toState, FormData data, CrProcess process, boolean isUplink) throws ModifyException {
        
        // Unlike the single-CR path, the common from-state is read before the ACL check, so CRs in
        // mixed states fail before write security is checked.
        CrProcessSecurity cs = PTUtility.getCRProcessSecurity();
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        
        String fromState = getBulkFromState(userInfo, problemNumberArr, api);
        
        List aclViolations = api.enforceCRWriteSecurity(userInfo, cs, problemNumberArr, false);
        // Any ACL violation rejects the whole batch before any CR is changed.
        if (aclViolations.size() > 0) {
            throw new ModifyException(strings.getResourceString("aclPreventedWriteCrX", ((ChangeApi.CrInfo)aclViolations.get(0)).getCr()));
        }
        
        // Plz remove COMPVER_ARR before using the same data object 
        // in individual tranistions
        data.removeAttribute("COMPVER_ARR");
        
        String[] problemNumbers = api.ccmGetCVAttributeValues(userInfo.getToken(), problemNumberArr, "problem_number", null);
        // The trigger decision is made once, from the shared fromState, and applies to every CR in
        // the batch.
        boolean fireTriggers = isUplink ? false : cs.hasTransitionTriggers(fromState, toState, data.toAttrList());
        List result = new ArrayList(problemNumbers.length);
        
        // Modify problems one by one.
        for( String problemNumber : problemNumbers ) {
            // Attributes added during one CR's transition stay in the shared data for the next CR.
            // For example, a modify_time defaulted for the first CR is already present when the
            // next CR is handled, so it is reused rather than recomputed.
            data.addAttribute(new FormAttribute("problem_number", problemNumber, true));
            try {
                String answerFromModify = transitionWithoutAclSecurity(userInfo, problemNumber, fromState, toState, data, fireTriggers, process);
                result.add(strings.getResourceString("crX", problemNumber) + PTUtility.Line_Separator + answerFromModify);
            } catch (ModifyException e) {
                result.add(strings.getResourceString("crX", problemNumber) + PTUtility.Line_Separator + e.getMessage());
            }
        }
        
        // Blocks are separated by a blank line. With CRs A and B, the result is A's header line,
        // A's answer, an empty line, then B's header line and B's answer or error.
        return PTUtility.join(result, PTUtility.Line_Separator + PTUtility.Line_Separator);

    }
    
    /**
     * Check that all CRs is in the same state.
     * @param api - used to show the CRs
     * @return The fromState for this bulk operation.
     */
    private String getBulkFromState(UserInfo userInfo, String problemNumberArr, ChangeApi api) throws ModifyException {
        String fromState = null;
        FormData data = new FormData();
        // An empty cvid and an empty crstatus are requested alongside the bulk list so that the
        // bulk show fills them in for each CR.
        data.addAttribute(new FormAttribute("COMPVER_ARR", problemNumberArr, true));
        data.addAttribute(new FormAttribute("cvid"));
        data.addAttribute(new FormAttribute("crstatus"));
        // If the show fails, the ChangeApi's error message becomes the ModifyException text.
        if (!api.ccmObjectShowBulk(userInfo.getToken(), data)) {
            throw new ModifyException(api.getPtError().getMessage());
        }
        // The data keys are iterated here; each key's item carries the crstatus that the show
        // returned.
        for (Enumeration e = data.enumKeys(); e.hasMoreElements(); ) {
            String cv = (String) e.nextElement();
            String crstatus = data.getItem(cv).getAttribute("crstatus").getValue();
            if (StringUtils.valueIsEmty(crstatus)) {
                // A shown CR with an empty crstatus is treated as an impossible case, not as a
                // user error.
                throw new AssertionError("No crstatus for CR " + cv);
            }
            if (fromState == null) {
                fromState = crstatus; // init.
            } else if (! fromState.equals(crstatus)) {
                // For example, states "assigned", "assigned", "resolved" pass the first two
                // checks, then fail on the third with a ModifyException.
                throw new ModifyException(strings.getResourceString("bulkTransitionNotAllSameState"));
            }
        }
        // This is reached only when the show returned no CRs at all.
        if (fromState == null) {
            log.error("No crstatus on any bulk modifed CRs");
            throw new AssertionError();
        }
        return fromState;
    }
    
    
    private String transitionWithoutAclSecurity(UserInfo userInfo, String problemNumber, String fromState, String toState,
            FormData data, boolean fireTriggers, CrProcess process) throws ModifyException {
        String answer;
        
        // crstatus is set to the target state here, before the process checks, so the process
        // security check and the triggers see the requested state.
        data.addAttribute(new FormAttribute("problem_number", problemNumber, true));
        data.addAttribute(new FormAttribute("crstatus", toState, true));
        // Clear the _SKIP_ACCENT_TRELATIONS values
        data.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));

        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        
        // Find out if the transition exists
        if (!process.hasTransitionOrUserIsAdmin(userInfo, fromState, toState)) {
            throw new ChangeRuntimeException(strings.getResourceString("unknownTransitionFromXToY", fromState, toState));
        }

        // modify_time may not be set; default it
        if (!data.hasAttribute("modify_time")) {
            // The default is 24 hours after the moment of the call: called at 10:00, it gives
            // 10:00 the next day.
            data.addAttribute(new FormAttribute("modify_time", tomorrow()));
        }

        // Enforce SoftACL permissions:
        try {
            // Process security runs before the pre-triggers, so a denied CR never runs them.
            PTUtility.getCRProcessSecurity().processTransitionSecurity(userInfo, data);
        } catch (CsApiException e1) {
            throw new ModifyException(e1);
        }

        // Pre-triggers run before the crstatus update, so a failing pre-trigger stops the change
        // before anything is written.
        doPreTransitionActions(userInfo, problemNumber, fromState, toState, data, fireTriggers);

        // Update crstatus:
        answer = api.updateCrstatus(userInfo, problemNumber, data, false);
        
        // Throws a ModifyException unless the update gave an answer with error code 0 or 100.
        checkTransitionErrors(problemNumber, answer, error,  strings);

        // The sync and the change event happen only on a central server, and only after the update
        // succeeded.
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
     
            ServiceLocator.syncService().sync(problemNumber);
            String cvid = api.ccmGetCRAttributeValue(userInfo.getToken(), problemNumber, "cvid");
            // The event lists every attribute name in data plus crstatus; parseInt fails if cvid
            // is not numeric.
            HashSet<String> attrList = new HashSet<String>(data.getAttributeNameList());
            attrList.add("crstatus");
            ServiceLocator.orEvents().fireChangeEvent(Integer.parseInt(cvid), attrList);
            
        }
        
        try {
            // Post-trigger failures cannot undo the update. They only replace the answer with a
            // message saying the transition succeeded with post-action errors.
            doPostTransitionActions(userInfo, problemNumber, fromState, toState, data, fireTriggers);
        } catch (TriggerFileException e) {
            log.warn("Post-transition trigger failed for CR " + problemNumber + ". " + e.getFileName() + ": " + e.getMessage());
            answer = strings.getResourceString("transitionSucceededWithPostActionErrors");
        } catch (TriggerException e) {
            log.warn("Post-transition trigger failed for CR " + problemNumber + ". " + e.getMessage());
            answer = strings.getResourceString("transitionSucceededWithPostActionErrors");
        }

        return answer;
    }
    

    private void doPostTransitionActions(UserInfo userInfo, String problemNumber, String fromState, String toState,
            FormData formData, boolean fireTriggers) throws TriggerException {
        // When triggers are off, neither the script triggers nor the general triggers fire.
        if (!fireTriggers) return;
        triggerService.firePostTransition(userInfo, problemNumber, fromState, toState, formData);
        // Also fire transition triggers defined with the general trigger syntax
        generalTriggerService.transitionTrigger(userInfo.getToken(), fromState, toState, problemNumber, formData);
    }


    private void doPreTransitionActions(UserInfo userInfo, String problemNumber, String fromState, String toState, FormData formData, boolean fireTriggers)
            throws ModifyException {
        try {
            if (fireTriggers) {
                triggerService.firePreTransition(userInfo, problemNumber, fromState, toState, formData, false);
            }
        } catch (TriggerException e) {
            // The script file name is logged only at debug level; the thrown message carries the
            // trigger's message only.
            if (log.isDebugEnabled()) {
                if (e instanceof TriggerFileException) {
                    log.debug("Pre-transition script '" + ((TriggerFileException) e).getFileName() + "' " + " failed for CR " + problemNumber + ". " + e.getMessage());
                }
            }
            throw new ModifyException(strings.getResourceString("java0288", e.getMessage()), e);
        }
    }


    /**
     * A call succeeds only when answer is non-null and the code is 0 or 100. On failure, the
     * message is the answer if there is one, otherwise the error message, otherwise a resource
     * string.
     */
    public static void checkTransitionErrors(String problemNumber, String answer, PTError error, StringProvider strings) throws ModifyException {
        
        int ec = error.getErrorCode();
        if (null != answer) {
            if (ec == 0 || ec == 100) {
                return;
            }
        }
        // Failed
        String message;
        if (null != answer) {
            message = answer;
        } else if (error.getMessage() != null) {
            message = error.getMessage();
        } else {
            message = strings.getResourceString("java0288", problemNumber);
        }
        throw new ModifyException(message);
    }
    
    /**
     * Check if there is any read only Group Security affecting this CR.
     * @return false if the CR could not be shown or is not writable
     * @throws ChangeRuntimeException if group security cannot be created
     */
    private static boolean checkModifyGroupSecurity(ChangeApi api, UserInfo userInfo, String problemNumber)
    {
        GroupSecurity groupSec = null;
        try {
            // A failure to build GroupSecurity is thrown as a ChangeRuntimeException instead of
            // being read as "not writable".
            groupSec = new GroupSecurity(userInfo.getToken(), 0);
        } catch (CcmApiException e) {
            throw new ChangeRuntimeException(e);
        }

        
        // With no group security active for the user, the CR counts as writable without being
        // shown.
        if ( ! groupSec.isSecurityActiveForUser())
            // No group security here
            return true;
        
        // Get all group security from current project:
        FormData formData = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
                
        // Add CR object to list of objects(i.e. String[][] arg)
        formData.addAttribute(new FormAttribute("problem_number", problemNumber,
                false));
        // Show the CR to get all Hidden and non-Hidden groups defined for it
        if ( ! api.ccmObjectShowBulk(userInfo.getToken(), formData) ) {
            log.warn("Failed to show problems to get transition link information");
            // A failed show hides every transition, because the caller then returns an empty list.
            return false;
        }
        List <ScriptingObject> objList = groupSec.convertFormDataToScriptingObjects(formData);
        
        // If the group check fails, the CR is refused only when some object is itself not
        // writable. If every object reports writable, the method still returns true.
        if ( ! groupSec.areObjectsWritable(objList))
        {
            for (int i = 0; i < objList.size(); ++i)
            {                
                if ( ! objList.get(i).isWritable())                    
                    return false;
            }
                    
        }
        return true;
    }
    
    /**
     * An empty list means group security blocked the CR; a ChangeRuntimeException means the valid
     * transitions could not be fetched.
     */
    public List<String> getNextPossibleStates(UserInfo userInfo, String cvid, boolean fromCR) { 
        
        CrProcess process = processService.getProcess();
        
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        
        // Check group security
        if (!checkModifyGroupSecurity(api, userInfo, cvid)) {
            return new ArrayList<String>();
        }
        
        FormData data = new FormData();
        if (!api.ccmGetCRProcessInfo(userInfo.getToken(), userInfo.getUser(), cvid, null, null, "VALID_TRANSITIONS", data)) {
            log.debug(error.getMessage());
            throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("java0322"));
        }
        // The returned names are separated by '|'.
        String transitionNames = DbUtils.getCRProcessData(data, "VALID_TRANSITIONS", fromCR, false);
        return extractNextStateNames(process, transitionNames);
    }

    private static List<String> extractNextStateNames(CrProcess process, String transitionNames) {
        // For example, "t1|t2" looks up t1 and t2 and returns their to-states in that order.
        List<String> transitionNameArr = Arrays.asList(transitionNames.split("\\|"));
        List<String> states = new ArrayList<String>(transitionNameArr.size());
        for (String transitionName : transitionNameArr) {
            try {
                states.add(process.getTransitionByName(transitionName).getToState());
            } catch (ProcessException e) {
                // Unknown transition names are logged and skipped, so the list can be shorter than
                // the number of names.
                log.warn(e.getMessage());
            }
        }
        return states;
    }

    public static Date tomorrow() {
        Calendar cal = Calendar.getInstance();
        // This adds 24 hours to the current time in the default time zone.
        cal.add(Calendar.HOUR, 24);
        return cal.getTime();
    }
}
