package com.samsung.android.sdk.bixby2.action;

import android.content.Context;
import android.os.Bundle;

public abstract class ActionHandler {
    /**
     * Variable with 'params' as String.
     */
    public static final String PARAMS = "params";
    /**
     * Variable with 'uriType' as String.
     */
    private static final String URI_TYPE = "uriType";
    /**
     * Variable with 'punchOut' as String, as a value of punch out for {@link #URI_TYPE}.
     */
    private static final String PUNCH_OUT = "punchOut";
    /**
     * Variable with 'background' as String, as a value of background for {@link #URI_TYPE}.
     */
    private static final String BACKGROUND = "background";

    /**
     * Executes a received action.
     *
     * @param context  current Android Context.
     * @param actionName the name of the action corresponding to the received action information.
     * @param params the parameter to perform the received action.
     * @param responseCallback the ResponseCallback interface for Action execution response.
     * @see ResponseCallback
     */
    abstract public void executeAction(final Context context, final String actionName,
                                       final Bundle params, final ResponseCallback responseCallback);

}
