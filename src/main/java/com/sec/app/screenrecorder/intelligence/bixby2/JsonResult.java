/*
 * Builds the JSON reply for one Bixby action: a fixed app name, the action id given at
 * construction and a result string set later. toJson makes a new object on each call. A JSON error
 * is logged and the partly filled object is returned, and a null result leaves that key out.
 */
package com.sec.app.screenrecorder.intelligence.bixby2;

import com.sec.app.screenrecorder.util.Dog;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class JsonResult {
    private static final String TAG = JsonResult.class.getSimpleName();
    private String mAppName = "ScreenRecorderCN";
    private String mActionId;
    private String mResult;

    JsonResult(final String actionId) {
        mActionId = actionId;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            json.put(JsonKey.APP_NAME, mAppName);
            json.put(JsonKey.ACTION_ID, mActionId);
            json.put(JsonKey.RESULT, mResult);
        } catch (JSONException e) {
            Dog.e(TAG, e);
        }

        return json;
    }

    private interface JsonKey {
        String APP_NAME = "appName";
        String ACTION_ID = "actionId";
        String RESULT = "result";
    }
}
