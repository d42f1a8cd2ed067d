/*
 * Runs ConfigDao_Impl's queries against a real CommonDatabase under Robolectric. The service flags
 * read quoted codes in the COMMON token-list rows, the remote delete must keep rows of every other
 * source, and the build list arrives through LiveData. The After step closes the database and
 * calls destroyInstance between tests.
 */
package com.galritro.apac.common.db.dao

import android.content.Context
import android.os.Looper
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigDaoTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private val dao by lazy { CommonDatabase.get(context).configDao() }

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun serviceIsEnabledByTheEnabledServicesListUntilItsRemoval() {
        dao.add(Config("qa", "COMMON", "enabled.services", "[\"COMMON\",\"SMARTJOBS\"]"))

        assertTrue(dao.isServiceEnabledSync("qa", "SMARTJOBS"))
        // The bound token is the code in quotes, so SMART looks for "SMART", which the list
        // ["COMMON","SMARTJOBS"] does not contain, although SMART is a substring of SMARTJOBS.
        assertFalse(dao.isServiceEnabledSync("qa", "SMART"))
        assertFalse(dao.isServiceEnabledSync("production", "SMARTJOBS"))
        // There is no services.removed row yet, so EXISTS finds nothing and the result is false.
        assertFalse(dao.isServiceDisabledTriggeredSync("qa", "SMARTJOBS"))

        dao.add(Config("qa", "COMMON", "services.removed", "[\"SMARTJOBS\"]"))
        assertTrue(dao.isServiceDisabledTriggeredSync("qa", "SMARTJOBS"))
    }

    @Test
    fun deletingRemoteConfigsKeepsTheUsersRegistrationsAndDevicesRows() {
        dao.add(
            Config("ALL", "COMMON", "environment", "qa", source = "USER"),
            Config("qa", "COMMON", "enabled.services", "[\"COMMON\"]", source = "REGISTRATION"),
            Config("qa", "COMMON", "company.key", "key", source = "REMOTE")
        )

        dao.deleteAllRemoteConfigs()

        // Only company.key has source REMOTE with user_id 0, so it alone is deleted.
        assertEquals(listOf("enabled.services", "environment"), (dao.getConfigForEnv("ALL") + dao.getConfigForEnv("qa")).map { it.key!! }.sorted())
    }

    @Test
    fun allEnabledServicesAreEveryBuildOfTheEnvironment() {
        dao.add(Config("qa", "COMMON", "build.json", "{}"), Config("qa", "SMARTJOBS", "build.json", "{}"), Config("production", "COMMON", "build.json", "{}"))

        var services: List<Config>? = null
        // LiveData computes on the query executor and posts its value to the main thread, so the
        // loop sleeps and idles the main looper for up to five seconds.
        dao.getAllEnabledServices("qa").observeForever { services = it }
        val until = System.currentTimeMillis() + 5000
        while (services == null && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Only build.json rows with environment qa and company 0 match, so the production row
        // drops out.
        assertEquals(listOf("COMMON", "SMARTJOBS"), services!!.map { it.scope!! }.sorted())
    }
}
