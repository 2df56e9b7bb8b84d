package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Result of windermierUpdateDeviceShadow. Callers only log it or pass it on, so it holds nothing.
 */
public class UpdateGroupDevicesResponse {
}
