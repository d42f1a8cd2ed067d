package com.galritro.apac.common.vehicle

import com.galritro.apac.common.device.Utils

data class Vehicle(var id: Long, var name: String, var registration: String, var registrationState: String, var isSelected : Boolean = false) {

    /**
     * Display text of this vehicle
     */
    override fun toString(): String {
        return Utils.getVehicleDisplayText(this)
    }

    /**
     * Copies all fields of [from] into this Vehicle
     */
    fun copy(from: Vehicle) {
        // This overloads the data class's generated copy(). It overwrites this instance in place
        // instead of returning a new one.
        id = from.id
        name = from.name
        registration = from.registration
        registrationState = from.registrationState
        isSelected = from.isSelected
    }
}
