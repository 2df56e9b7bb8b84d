package com.LANROBEX.PlayStore.ModernForms;

/**
 * The fixed addresses the app talks to. Each one is read from a Java system property each time
 * it is used, with the app's own value as the default, so a run can point it at a stand-in on
 * this machine, e.g. -Dfan.ap.address=127.0.0.1:8080.
 */
public class Hosts {

    private static final String ECOBEE_API = "https://api.ecobee.com";

    /**
     * The fan's address on its own access point, host[:port].
     */
    public static String fanAp() {
        return System.getProperty("fan.ap.address", "10.10.10.1");
    }

    /**
     * The firmware list host, scheme://host[:port].
     */
    public static String firmwareHost() {
        return System.getProperty("firmware.host.url", "https://firmware.example");
    }

    /**
     * The ecobee API, scheme://host[:port].
     */
    public static String ecobeeApi() {
        return System.getProperty("ecobee.api.url", ECOBEE_API);
    }

    /**
     * An ecobee API URL (e.g. from resources) moved onto ecobeeApi(). Other URLs pass unchanged.
     */
    public static String ecobeeApi(String url) {
        return url.startsWith(ECOBEE_API) ? ecobeeApi() + url.substring(ECOBEE_API.length()) : url;
    }
}
