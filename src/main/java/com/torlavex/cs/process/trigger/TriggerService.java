package com.torlavex.cs.process.trigger;

import com.torlavex.cs.FormData;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.user.UserInfo;

/**
 * Fires the pre and post triggers that the CR process configures for a transition. A submit is
 * the transition from START_HERE.
 */
public class TriggerService
{
    /**
     * @param verifyOnly fire only the entries marked "verify:"
     * @throws TriggerException if a trigger fails or stops the transition
     */
    public void firePreTransition(UserInfo userInfo, String problemNumber, String fromState, String toState,
            FormData formData, boolean verifyOnly) throws TriggerException
    {
        Trigger trigger = new Trigger();
        if (Transition.START_STATE.equals(fromState) && !verifyOnly)
        {
            trigger.SubmitPreTrigger(userInfo.getToken(), fromState, toState, formData);
        }
        else
        {
            trigger.TransitionPreTrigger(userInfo.getToken(), fromState, toState, problemNumber, formData, verifyOnly);
        }
    }

    public void firePostTransition(UserInfo userInfo, String problemNumber, String fromState, String toState,
            FormData formData) throws TriggerException
    {
        Trigger trigger = new Trigger();
        if (Transition.START_STATE.equals(fromState))
        {
            trigger.SubmitPostTrigger(userInfo.getToken(), fromState, toState, problemNumber, formData);
        }
        else
        {
            trigger.TransitionPostTrigger(userInfo.getToken(), fromState, toState, problemNumber, formData);
        }
    }
}
