package com.galritro.apac.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefUtilTest {

    @Test
    fun sentinelModeIsKeptAcrossInstances() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("", SharedPrefUtil(context).getSentinelMode())

        SharedPrefUtil(context).saveSentinelMode("SENTINEL")

        assertEquals("SENTINEL", SharedPrefUtil(context).getSentinelMode())
    }
}
