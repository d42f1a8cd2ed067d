/*
 * Device registration record, in which company, region and work order may be null.
 */
package com.galritro.apac.common.net

data class DeviceRegister (
    val DeviceId: String,
    val Code : String,
    val EventDateTime : String,
    val CompanyId : String?,
    val Region : String?,
    val WorkOrder : String?

)
