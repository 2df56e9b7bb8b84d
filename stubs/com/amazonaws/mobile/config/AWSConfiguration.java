// Stand-in for the AWS SDK's AWSConfiguration: reads the app's res/raw/awsconfiguration.json, as the SDK does.
package com.amazonaws.mobile.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class AWSConfiguration {
    private final JSONObject config;

    public AWSConfiguration(Context context) {
        int id = context.getResources().getIdentifier("awsconfiguration", "raw", context.getPackageName());
        if (id == 0) {
            throw new RuntimeException("Failed to read awsconfiguration.json: no raw resource awsconfiguration");
        }
        try (InputStream in = context.getResources().openRawResource(id); Scanner s = new Scanner(in, "UTF-8")) {
            config = new JSONObject(s.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new RuntimeException("Failed to read awsconfiguration.json please check that it is correctly formed.", e);
        }
    }

    /** The "Default" entry of a section, e.g. optJsonObject("CognitoUserPool"). */
    public JSONObject optJsonObject(String section) {
        JSONObject s = config.optJSONObject(section);
        // Always the "Default" entry, where the SDK reads the entry of its selected configuration
        // name.
        return s == null ? null : s.optJSONObject("Default");
    }
}
