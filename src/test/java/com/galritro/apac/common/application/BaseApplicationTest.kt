package com.galritro.apac.common.application

import android.os.Looper
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.service.CommonService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class BaseApplicationTest {

    private val app = RuntimeEnvironment.getApplication() as TestApplication

    @After
    fun closeDatabase() {
        CommonDatabase.get(app).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun bindsCommonServiceByItsActionAndKeepsItsBinder() {
        val bind = shadowOf(app).nextStartedService
        assertEquals("com.galritro.apac.common.service.START", bind.action)
        assertEquals(CommonService::class.java.name, bind.component?.className)

        // The connection is made on the main looper, as Android does after onCreate.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(app.serviceBinder.service)
    }
}
