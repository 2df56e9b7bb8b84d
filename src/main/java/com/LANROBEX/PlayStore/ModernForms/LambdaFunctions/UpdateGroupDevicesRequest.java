/*
 * Request body that applies one light and fan state to a list of devices at once: on/off flags,
 * brightness, fan speed and fan direction.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.ArrayList;

public class UpdateGroupDevicesRequest {
    ArrayList<String> devices;

    /**
     * The on flags are boxed Booleans, so they can be null to mean "not set," while brightness and
     * speed are primitives that default to 0 and cannot be left unset.
     */
    Boolean lightOn;
    long lightBrightness;

    Boolean fanOn;
    long fanSpeed;
    String fanDirection;

    public ArrayList<String> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }

    public Boolean getLightOn() {
        return lightOn;
    }

    public void setLightOn(Boolean lightOn) {
        this.lightOn = lightOn;
    }

    /**
     * The stored long is widened to float when it is returned, so very large values may lose
     * precision.
     */
    public float getLightBrightness() {
        return lightBrightness;
    }

    public void setLightBrightness(long lightBrightness) {
        this.lightBrightness = lightBrightness;
    }

    public UpdateGroupDevicesRequest() {
    }

    public Boolean getFanOn() {
        return fanOn;
    }

    public void setFanOn(Boolean fanOn) {
        this.fanOn = fanOn;
    }

    public long getFanSpeed() {
        return fanSpeed;
    }

    public void setFanSpeed(long fanSpeed) {
        this.fanSpeed = fanSpeed;
    }

    public String getFanDirection() {
        return fanDirection;
    }

    public void setFanDirection(String fanDirection) {
        this.fanDirection = fanDirection;
    }


    /**
     * The arguments go in the order devices, light on, brightness, fan on, speed, direction; each
     * is stored as given, with no range check on brightness or speed.
     */
    public UpdateGroupDevicesRequest(ArrayList<String> devices, Boolean lightOn, long lightBrightness, Boolean fanOn, long fanSpeed, String fanDirection) {
        this.devices = devices;
        this.lightOn = lightOn;
        this.lightBrightness = lightBrightness;
        this.fanOn = fanOn;
        this.fanSpeed = fanSpeed;
        this.fanDirection = fanDirection;
    }
}
