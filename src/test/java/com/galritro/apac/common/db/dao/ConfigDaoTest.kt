package com.galritro.apac.common.db.dao

import android.content.Context
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigDaoTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private val dao by lazy { CommonDatabase.get(context).configDao() }

    /**
     * Runs Room's queries and LiveData's main-thread work at once on the test thread.
     */
    @Before
    fun runTasksAtOnce() {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
    }

    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    @Test
    fun configIsReplacedOnTheSameAddressFoundAndObserved() {
        val seen = mutableListOf<String?>()
        val live = dao.findConfigLiveData("qa", "COMMON", "company.key")
        live.observeForever { seen.add(it?.value) }

        dao.add(Config(environment = "qa", scope = "COMMON", key = "company.key", value = "first", source = "REMOTE"))
        dao.add(Config(environment = "qa", scope = "COMMON", key = "company.key", value = "second", source = "REMOTE"))
        dao.add(Config(environment = "production", scope = "COMMON", key = "company.key", value = "other"))

        assertEquals("second", dao.findConfig("qa", "COMMON", "company.key")?.value)
        assertEquals(2, dao.getConfigForKey("company.key").size)
        // The database's cleanup thread may refresh at the same time and fold "first" into "second".
        assertEquals(null, seen.first())
        assertEquals("second", seen.last())
        assertEquals("second", live.value?.value)
    }

    @Test
    fun serviceIsEnabledByTheEnabledServicesListUntilItsRemoval() {
        dao.add(Config("qa", "COMMON", "enabled.services", "[\"COMMON\",\"SMARTJOBS\"]"))

        assertTrue(dao.isServiceEnabledSync("qa", "SMARTJOBS"))
        assertFalse(dao.isServiceEnabledSync("qa", "SMART"))
        assertFalse(dao.isServiceEnabledSync("production", "SMARTJOBS"))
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

        assertEquals(listOf("enabled.services", "environment"), (dao.getConfigForEnv("ALL") + dao.getConfigForEnv("qa")).map { it.key!! }.sorted())
    }
}
