package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

/**
 * An ecobee thermostat, as the ecobee thermostat list names it: its name and its identifier.
 */
public class EcobeeDevice {
    private final String name;
    private final String identifier;

    public EcobeeDevice(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return identifier;
    }
}
