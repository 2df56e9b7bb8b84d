package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Result of windermierDeleteUser. Callers only log it, so it holds nothing.
 */
public class DeleteUserResponse {
}
