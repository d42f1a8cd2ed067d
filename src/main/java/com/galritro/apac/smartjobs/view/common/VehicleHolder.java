/*
 * Immutable record of a vehicle's id, registration and registration state, looked up by its
 * display text when the user's choice is resolved.
 */
package com.galritro.apac.smartjobs.view.common;

class VehicleHolder {
    private String id;
    private String rego;
    private String state;

    public VehicleHolder(String id, String rego, String state) {
        this.id = id;
        this.rego = rego;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getRego() {
        return rego;
    }

    public String getState() {
        return state;
    }
}
