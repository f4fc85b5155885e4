/*
 * Builds the OSLC change-management service description for one user, database and role from the
 * configured CR process. The constructor loads the process and stops at once if it has no submit
 * states. Otherwise it picks a default submit state and activates the user to get a UserInfo with
 * context database and role. It then adds one creation factory and one creation dialog per submit
 * state, one query capability and one selection dialog. The factory and dialog for the default
 * state are tagged with the core "default" usage.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.CreationFactory;
import com.ibm.rational.oslc2.resources.Dialog;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.OslcService;
import com.ibm.rational.oslc2.resources.QueryCapability;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * An OslcService that fetches its properties from the Change server.
 */
@Version("%full_filespec: OslcCmService.java,3:java:W#1 %")
public class OslcCmService extends OslcService {

    /**
     * Field initializers run after the super constructor but before the constructor body, so
     * processService is ready at the first line of the body.
     */
    private final ProcessService processService = ServiceLocator.processService();
    private final ShapeService shapeService = new ShapeService();

    public OslcCmService(String username, String database, String role) throws RestException
    {
        super(GenericRestResource.createReferenceResource("http://open-services.net/ns/cm#"));
        CrProcess process = processService.getProcess();
        List<String> allSubmits = process.getAllSubmitStates();
        // This early return is needed because getDefaultSubmitState reads get(0); with no submit
        // states the service gets no factories, dialogs or query capability, and no user is
        // activated.
        if (allSubmits.isEmpty()) {
            // can't do anything with no submits
            return;
        }
        String defaultSubmit = getDefaultSubmitState(username, allSubmits, process);
        // Must come before the factories and query capability, which build their URLs from the
        // UserInfo's context database and role.
        UserInfo userInfo = activateUser(username, database, role);
        addAllCreationFactories(userInfo, defaultSubmit, process);
        addQueryCapability(userInfo, process);
        addSelectionDialog(database, role);
        addAllCreationDialogs(database, role, defaultSubmit, process);
    }

    private UserInfo activateUser(String username, String database, String role)
            throws RestException
    {
        ChangeApi changeApi = new ChangeApi(new PTError());
        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        try {
            String token;
            // On a central server, a database other than the central CR database is activated with
            // the central database first and the requested one second, e.g. central "crdb",
            // request "dev" gives activateUser(user, "crdb", "dev", role); in all other cases the
            // second database argument is null.
            if (serverTypeService.isCentralServer()) {
                String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
                if(! database.equals(centralCrDatabase)) {
                    token = changeApi.activateUser(username, centralCrDatabase, database, role);
                } else {
                    token = changeApi.activateUser(username, database, null, role);
                }
            } else {
                token = changeApi.activateUser(username, database, null, role);
            }
            return changeApi.getActiveUserInfo(token);
        } catch (CcmApiException e) {
            // An activation failure becomes 401 with the API's message.
            throw new RestException(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }

    private void addAllCreationFactories(UserInfo userInfo, String defaultSubmit, CrProcess process)
    {
        // Factories are added in the order getAllSubmitStates returns, and each state equal to
        // defaultSubmit gets the default usage.
        for(String state: process.getAllSubmitStates()) {
            addCreationFactory(
                    userInfo,
                    process.getTransitionForSubmit(state),
                    state.equals(defaultSubmit),
                    process);
        }
    }

    private void addSelectionDialog(String database, String role)
    {
        StringBundle bundle = StringBundle.forName("52_patch");
        Dialog dialog = new Dialog(
                bundle.getResourceString("selectDialogTitle"),
                RestUrls.forSelectDialog(database, role).toString());
        // The selection dialog uses fixed size hints of 600 by 550 pixels.
        dialog.setHintWidth("600px");
        dialog.setHintHeight("550px");
        dialog.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));
        addSelectionDialog(dialog);
    }

    public List<NameSpace> getNamespaces()
    {
        // Builds a new list on each call; the same prefixes are also handed to every creation
        // factory.
        return Generic.arrayList(
                new NameSpace("change", "http://www.ibm.com/xmlns/prod/rational/change/2.0/"),
                new NameSpace("oslc_cm", "http://open-services.net/ns/cm#"));
    }

    private void addQueryCapability(UserInfo userInfo, CrProcess process)
    {
        StringBundle bundle = StringBundle.forName("52_patch");
        // The same localized "simpleQueryTitle" string is passed as both of the first two
        // arguments, with null as the last.
        QueryCapability queryCapability = new QueryCapability(
                bundle.getResourceString("simpleQueryTitle"),
                bundle.getResourceString("simpleQueryTitle"),
                GenericRestResource.createReferenceResource(
                        RestUrls.forCrQuery(userInfo.getContextDatabase(), userInfo.getRole()).toString()),
                null
        );
        queryCapability.addShape(shapeService.shapeForChangeRequestQueryResults(userInfo, process));
        addQueryCapability(queryCapability);
    }

    private void addCreationFactory(UserInfo userInfo, Transition transition, boolean isDefault, CrProcess process)
    {
        // The factory URL ends in the transition's target state, and its shape describes a submit
        // into that same state.
        CreationFactory crFactory = new CreationFactory(
                transition.getDescription(),
                RestUrls.forCreationFactory(userInfo.getContextDatabase(), userInfo.getRole(), transition.getToState()).toString(),
                getNamespaces());
        if(isDefault) {
            crFactory.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));
        }
        crFactory.addShape(shapeService.shapeForSubmitToState(userInfo, transition.getToState(), process));
        addCreationFactory(crFactory);
    }

    private void addAllCreationDialogs(String database, String role, String defaultSubmit, CrProcess process)
    {
        for(String state: process.getAllSubmitStates()) {
            addCreationDialog(database, role, process.getTransitionForSubmit(state), state.equals(defaultSubmit));
        }
    }

    public static String getDefaultSubmitState(String username,
            List<String> allSubmitStates,
            CrProcess process)
    {
        // The preference lookup and the String cast both sit inside the try, so any failure leaves
        // lastSubmit null and only primary transitions can pick the default.
        String lastSubmit = null;
        try {
            lastSubmit = (String) LdapCacheService.getUserPreferences(username, true, false).get("user_START_HERE");
        } catch (Exception e) {
            // ignore; no remembered submit is used
        }
        String defaultSubmit = allSubmitStates.get(0);
        // The first state in list order whose transition name equals the remembered one or that is
        // primary wins; e.g. states [A, B, C] with B primary and C remembered return B, because
        // the loop breaks at B.
        for(String state: allSubmitStates) {
            Transition transition = process.getTransitionForSubmit(state);
            if( (lastSubmit != null && transition.getName().equals(lastSubmit)) ||
                    transition.isPrimaryTransition())
            {
                defaultSubmit = state;
                break;
            }
        }
        return defaultSubmit;
    }

    private void addCreationDialog(String database, String role, Transition transition, boolean isDefault)
    {
        Dialog crDialog = new Dialog(
                transition.getDescription(),
                RestUrls.forSubmitDialog(database, role, transition.getName()).toString());
        crDialog.setHintWidth("720px");
        crDialog.setHintHeight("650px");
        if(isDefault) {
            crDialog.addUsage(GenericRestResource.createReferenceResource("http://open-services.net/ns/core#default"));
        }
        addCreationDialog(crDialog);
    }

}
