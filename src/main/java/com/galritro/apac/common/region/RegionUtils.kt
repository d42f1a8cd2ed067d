package com.galritro.apac.common.region

/**
 * Plain region codes; UK is used here, not the ISO 3166 code GB.
 */
const val REGION_AU = "AU"
const val REGION_US = "US"
const val REGION_UK = "UK"
const val REGION_MX = "MX"
