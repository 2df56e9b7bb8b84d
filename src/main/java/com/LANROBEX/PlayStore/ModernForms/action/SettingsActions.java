/*
 * Each factory method returns a one-off BaseAction whose execute first sends the close-menu intent
 * through LocalBroadcastManager and then calls openView with a new settings fragment. The context
 * comes from the BaseAction constructor, which is the application context, unless execute(Context)
 * supplies another. openView does nothing for a context that is not a MainActivity, so with the
 * default context only the broadcast has any effect.
 */
package com.LANROBEX.PlayStore.ModernForms.action;

import android.content.Intent;

import com.LANROBEX.PlayStore.ModernForms.fragment.FAQFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.IntegrationFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SubSettingsFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.UsersFragment;

public class SettingsActions {

    public static BaseAction getOpenSubSettingsView() {
        return new BaseAction() {

            @Override
            public void execute() {
                // Each action in this class follows the same order: the menu is asked to close
                // before the fragment is swapped in.
                broadcastEvent(this.getContext(), new Intent("com.LANROBEX.PlayStore.ModernForms.CloseMenu"));
                openView(this.getContext(), SubSettingsFragment.newInstance());
            }
        };
    }

    public static BaseAction getOpenIntegrationsView() {
        return new BaseAction() {

            @Override
            public void execute() {
                broadcastEvent(this.getContext(), new Intent("com.LANROBEX.PlayStore.ModernForms.CloseMenu"));
                openView(this.getContext(), IntegrationFragment.newInstance());
            }
        };
    }
	
	public static BaseAction getOpenUsersView() {
        return new BaseAction() {

            @Override
            public void execute() {
                broadcastEvent(this.getContext(), new Intent("com.LANROBEX.PlayStore.ModernForms.CloseMenu"));
                openView(this.getContext(), UsersFragment.newInstance());
            }
        };
    }
	
	public static BaseAction getOpenFAQView() {
        return new BaseAction() {

            @Override
            public void execute() {
                broadcastEvent(this.getContext(), new Intent("com.LANROBEX.PlayStore.ModernForms.CloseMenu"));
                openView(this.getContext(), FAQFragment.newInstance());
            }
        };
    }
}
