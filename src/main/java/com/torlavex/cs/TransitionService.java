package com.torlavex.cs;

import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.user.UserInfo;

import java.util.List;

public interface TransitionService
{
    static final String SCCS_ID = "@(#) %full_filespec: TransitionService.java,7:java:W#1 %";
    
    public static final String SKIP_ACCENT_TRELATIONS = "_SKIP_ACCENT_TRELATIONS";
    
    /**
     * Transitions a change request to a new state.
     * @param userInfo holds user information
     * @param crId the cr to transition
     * @param userChoice the name of the process state to transition to
     * @param formData contains the data for variableDefs on the current transition.
     * @param crProcess the cr process before the transition
     */
    String transition( UserInfo userInfo, String crId, String userChoice, FormData formData, CrProcess crProcess ) throws ModifyException;
    String transition( UserInfo userInfo, String crId, String userChoice, FormData formData, CrProcess crProcess, boolean skipAccentTrelations ) throws ModifyException;
    String bulkTransition( UserInfo userInfo, String crId, String userChoice, FormData formData, CrProcess crProcess ) throws ModifyException;
    String bulkTransition( UserInfo userInfo, String crId, String userChoice, FormData formData, CrProcess crProcess, boolean skipAccentTrelations ) throws ModifyException;
    List<String> getNextPossibleStates( UserInfo userInfo, String crId, boolean onlyShowNonAutomaticNextStates );
}
