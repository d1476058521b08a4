/*
 * Parses a JSON string into an object holding only its access_token field: a missing field leaves
 * an empty token, which isValid reports as invalid, and text that is not a JSON object gives null.
 */
package com.quarovik.iuugame360;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo {
    private String accessToken;

    public static TokenInfo parseJson(String jsonString) {
        try {
            TokenInfo tokenInfo = new TokenInfo();
            tokenInfo.accessToken = new JSONObject(jsonString).optString("access_token");
            return tokenInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(this.accessToken);
    }

    public String getAccessToken() {
        return this.accessToken;
    }
}
