/*
 * Keeps one database instance, named commondb, for the whole process, with six DAOs. `get` builds
 * it on first call with three migrations, and with queries allowed on the main thread. That first
 * call also starts a thread that runs `cleanup` across five of the DAOs, and `close` waits for
 * that thread before closing. `destroyInstance` only drops the static reference, so the next `get`
 * builds a new instance with its own cleanup thread.
 */
package com.galritro.apac.common.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galritro.apac.common.db.dao.AuditDao;
import com.galritro.apac.common.db.dao.ConfigDao;
import com.galritro.apac.common.db.dao.HeaderDao;
import com.galritro.apac.common.db.dao.LogDao;
import com.galritro.apac.common.db.dao.NotificationDao;
import com.galritro.apac.common.db.dao.RecordDao;
import com.galritro.apac.common.db.migration.MigrationsKt;

public abstract class CommonDatabase extends RoomDatabase {

    private static CommonDatabase INSTANCE;

    private Thread cleanupThread;

    /**
     * Synchronized, so concurrent first calls create one instance and one cleanup thread. The
     * application context keeps the singleton from holding onto a caller's activity.
     */
    public static synchronized CommonDatabase get (Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), CommonDatabase.class, "commondb")
                    .addMigrations(
                            MigrationsKt.MIGRATION_1_2,
                            MigrationsKt.MIGRATION_2_3,
                            MigrationsKt.MIGRATION_3_4)
                    .allowMainThreadQueries()
                    .build();

            // The final local lets the anonymous `Runnable` reach this instance even after
            // `destroyInstance` sets `INSTANCE` to null.
            final CommonDatabase db = INSTANCE;
            INSTANCE.cleanupThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    db.cleanup();
                }
            });
            INSTANCE.cleanupThread.start();
        }
        return INSTANCE;
    }

    /**
     * Only clears the reference. The old instance is neither closed nor stopped, and its cleanup
     * thread keeps running.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }

    /**
     * Waits for the first use's cleanup: closed under it, Room would reopen the database for it
     * and leave that connection open, which locks the file for the next instance.
     */
    @Override
    public void close() {
        try {
            cleanupThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.close();
    }

    public abstract RecordDao recordDao();

    public abstract AuditDao auditDao();

    public abstract ConfigDao configDao();

    public abstract HeaderDao headerDao();

    public abstract LogDao logDao();

    public abstract NotificationDao notificationDao();

    /**
     * Runs records, headers, audits, logs, then notifications. Configs are never cleaned here.
     * When started from `get`, all of this runs off the caller's thread.
     */
    public void cleanup() {
        recordDao().cleanup();
        headerDao().cleanup();
        auditDao().cleanup();
        logDao().cleanup();
        notificationDao().cleanup();
    }
}
