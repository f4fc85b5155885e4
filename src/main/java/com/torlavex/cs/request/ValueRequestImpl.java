package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.StringProvider;

/**
 * A cancelable long request that is tracked as a value request.
 */
class ValueRequestImpl extends CancelableRequest implements ValueRequest
{
    ValueRequestImpl(UserInfo owner, String requestName, CcmApi api, StringProvider resourceStrings)
    {
        super(owner, requestName, api, resourceStrings);
    }
}
