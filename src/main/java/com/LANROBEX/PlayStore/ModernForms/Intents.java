/*
 * Holds the action name strings for app-wide events: updated devices, shadows, groups and
 * schedules, a removed device, FWS downloads, an invalid AWS token, and showing or closing the
 * menu. Each value starts with the package name, and fields on an interface are implicitly public,
 * static and final.
 */
package com.LANROBEX.PlayStore.ModernForms;

public interface Intents {
    String ACTION_DEVICE_HAS_BEEN_UPDATED = "com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated";
    String ACTION_THE_SHADOW_HAS_BEEN_UPDATED = "com.LANROBEX.PlayStore.ModernForms.TheShadowHasBeenUpdated";
    String ACTION_SHOW_MENU = "com.LANROBEX.PlayStore.ModernForms.ShowMenu";
    String ACTION_CLOSE_MENU = "com.LANROBEX.PlayStore.ModernForms.CloseMenu";
    String ACTION_GROUP_HAS_BEEN_UPDATED = "com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated";
    String ACTION_DEVICE_WAS_REMOVED = "com.LANROBEX.PlayStore.ModernForms.DeviceWasRemoved";
    String ACTION_FWS_HAVE_BEEN_DOWNLOAD = "com.LANROBEX.PlayStore.ModernForms.action_fws_have_been_download";
    String ACTION_AWS_TOKEN_INVALID = "com.LANROBEX.PlayStore.ModernForms.AWS_TOKEN_INVALID";
    String ACTION_SCHEDULE_HAVE_BEEN_UPDATED = "com.LANROBEX.PlayStore.ModernForms.schedule_have_been_updated";
}
