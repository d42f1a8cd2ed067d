/*
 * Checks how Utils picks its environment and reads that environment's company settings. With no
 * config it answers production. Once a user-set ENV_ALL row names staging, the key and slug come
 * from the staging rows, even though a production key is also stored.
 */
package com.galritro.apac.common.device

import android.content.Context
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun answersFromTheConfigOfTheChosenEnvironment() {
        // Created before the rows are added and asked again after, so its answers follow the
        // stored config at the time of each call.
        val utils = Utils(context)
        assertEquals(ENV_PRODUCTION, utils.environment())

        CommonDatabase.get(context).configDao().add(
            Config(ENV_ALL, COMMON, ENVIRONMENT, ENV_STAGING, source = SOURCE_USER),
            Config(ENV_STAGING, COMMON, COMPANY_KEY, "staging-key"),
            Config(ENV_STAGING, COMMON, COMPANY_SLUG, "acme"),
            Config(ENV_PRODUCTION, COMMON, COMPANY_KEY, "production-key")
        )

        assertEquals(ENV_STAGING, utils.environment())
        assertEquals("staging-key", utils.companyKey())
        assertEquals("acme", utils.companySlug())
    }
}
