package com.galritro.apac.common.responsemodel.vehicledevices

/**
 * Body of MassIAPApi.getVehicleDevices. No caller reads its fields yet, so Gson fills none.
 */
class VehicleDevicesResponseBody
