/*
 * Stores a record already sent in 2000 and an unsent one, each with a messageType header. It
 * checks that only the unsent one is outstanding and that cleanup drops the old sent record's
 * headers but keeps the rest. It also checks that marking the remaining record a success empties
 * the outstanding list.
 */
package com.galritro.apac.common.db.dao

import android.content.Context
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Header
import com.galritro.apac.common.db.model.Record
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordDaoTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * CommonDatabase.get hands out a kept instance; closing it and dropping it gives the next test
     * a fresh one.
     */
    @After
    fun closeDatabase() {
        CommonDatabase.get(context).close()
        CommonDatabase.destroyInstance()
    }

    @Test
    fun recordsWithTheirHeadersAreKeptUntilSentAndThenCleanedUp() {
        val db = CommonDatabase.get(context)
        val sentLongAgo = Record().apply { routingKey = "old"; priority = 1; sentAt = "2000-01-01 10:00:00" }
        val outstanding = Record().apply { routingKey = "new"; priority = 2; content = byteArrayOf(1, 2, 3) }
        // The destructuring needs add to return the new ids in the order the records were passed.
        val (oldId, newId) = db.recordDao().add(sentLongAgo, outstanding).toList()
        db.headerDao().add(
            Header().apply { recordId = oldId; key = "messageType"; value = "old" },
            Header().apply { recordId = newId; key = "messageType"; value = "new" }
        )

        // The record with sentAt set is left out; only the one without it comes back.
        val found = db.recordDao().findOutstanding()
        assertEquals(listOf(newId), found.map { it.id })
        // The blob content is read back byte for byte.
        assertArrayEquals(byteArrayOf(1, 2, 3), found[0].content)
        assertEquals(listOf("new"), db.headerDao().getHeaders(newId).map { it.value })

        // Sent records older than 14 days go, and their headers with them.
        db.cleanup()
        assertEquals(emptyList<String>(), db.headerDao().getHeaders(oldId).map { it.value })
        assertEquals(listOf("new"), db.headerDao().getHeaders(newId).map { it.value })
        assertEquals(listOf(newId), db.recordDao().findOutstanding().map { it.id })

        // success marks the record as sent, after which findOutstanding returns nothing.
        db.recordDao().success(newId)
        assertEquals(emptyList<Long>(), db.recordDao().findOutstanding().map { it.id })
    }
}
