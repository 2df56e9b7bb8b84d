/*
 * Holds three string key constants, named for an IP address, a G3 flag and a UVC flag.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

public class RemoteUtils {

    public static final String ARG_PARAM_IP = "arg_param_ip";
    public static final String ARG_PARAM_ISG3 = "arg_param_isG3";
    public static final String ARG_PARAM_ISUVC = "arg_param_isuvc";

}
