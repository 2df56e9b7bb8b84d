/*
 * Declares the remote functions the app calls through the AWS Mobile SDK Lambda invoker, with one
 * nested interface for each feature area. A proxy built for a nested interface sends the argument
 * as the JSON payload and turns the reply into the declared return type. Each method is one
 * function; its name comes from the annotation's functionName, or from the method name when that
 * is not given. Where an interface has a pair of methods, the pair targets two separately named
 * functions, and the caller picks one by choosing which method to call.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import com.LANROBEX.PlayStore.ModernForms.bean.GetOnlineRequestBean;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public interface LambdaFunctions {
    interface LambdaGetGroupsAndDevices {
        /**
         * With no functionName given, the method name itself is the function that gets called; the
         * Void return means no reply body is read.
         */
        @LambdaFunction
        Void windermierGetMyGroupsAndDevicesForGroup(JsonObject gsonString);
}

    interface LambdaGetFirmware {
        /**
         * The method name and the functionName value differ here, so renaming the method does not
         * change the target function.
         */
        @LambdaFunction(functionName = "dev2-windermierGetLatestFirmware2")
        GetLatestFWResponse dev_windermierGetLatestFirmware2(JsonObject gsonString);

        @LambdaFunction(functionName = "windermierGetLatestFirmware2")
        GetLatestFWResponse windermierGetLatestFirmware2(JsonObject gsonString);

    }

    interface LambdaAwayMode {
        /**
         * The reply is read into a plain map, so callers must look up keys and cast values
         * themselves.
         */
        @LambdaFunction
        HashMap<String, Object> windermierAwayMode(JsonObject gsonString);
    }

    interface LambdaUpdateGroupInfo {
        @LambdaFunction
        UpdateGroupResponse windermierUpdateGroup(UpdateGroupRequest gsonString);
    }

    interface LambdaActivateCode {
        @LambdaFunction
        ActivateDeviceCodeResponse windermierActivateSharedDevice(ActivateDeviceCodeRequest gsonString);
    }

    interface LambdaGetDevices {
        @LambdaFunction
        GetDevicesResponse windermierGetMyDevices2(GetDevicesRequest gsonString);
    }

    interface LambdaUpdateGroupDevices {
        @LambdaFunction
        UpdateGroupDevicesResponse windermierUpdateDeviceShadow(JsonObject gsonString);
    }

    interface LambdaAppScheduleUpdate {
        /**
         * The explicit name targets a function whose name has a hyphen, which a Java method name
         * cannot carry.
         */
        @LambdaFunction(functionName = "dev-windermierAppScheduleUpdate")
        HashMap<String, String> dev_windermierAppScheduleUpdate(JsonObject gsonString);

        @LambdaFunction
        HashMap<String, String> windermierAppScheduleUpdate(JsonObject gsonString);
    }

    interface LambdaValidateUser {
        @LambdaFunction
        ValidateUserResponse windermierValidateUser(ValidateUserRequest gsonString);
    }

    interface LambdaDeleteUser{

        /**
         * Same pairing as the schedule update: the hyphenated name is given in the annotation and
         * the second method uses its own name.
         */
        @LambdaFunction(functionName = "dev-windermierDeleteUser")
        DeleteUserResponse dev_windermierDeleteUser(DeleteUserRequest deleteUserRequest);
        @LambdaFunction
        DeleteUserResponse windermierDeleteUser(DeleteUserRequest deleteUserRequest);
    }

    interface LambdaGetOnlineStatus {
        /**
         * The reply comes back as a raw Gson JsonObject, so callers must read its fields by key.
         */
        @LambdaFunction
        JsonObject windermierGetOnlineStatus(GetOnlineRequestBean asJsonObject);
    }

    interface LambdaGetShadows {
        /**
         * The reply is read as a plain list of strings, one entry for each result returned.
         */
        @LambdaFunction
        List<String> getSchedulesFromDeviceShadows2(GetSchedulesFromDeviceRequest gsonString);
    }


}
