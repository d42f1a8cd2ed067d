package com.galritro.apac.smartjobs.utils;

import android.content.Context;

import com.niusounds.asd.SQLiteDAO;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Singleton responsible for directing data requests from the UI/calling classes to the correct
 * classes for storing data
 *
 * We create one instance of the SQLiteDAO here, which is shared by all registered DAOs
 */
public class SmartJobsDao {

    private final static String TAG = SmartJobsDao.class.getSimpleName();

    public static final String DB_NAME = "SmartJobs";
    public static final int DB_VERSION = 40;

    private static SQLiteDAO dao;

    /** Holds all the Dao Registered classes */
    private static Map<Class, Dao<?>> daos = new HashMap<Class, Dao<?>>();

    /**
     * Find the DAO by the object type
     *
     * @param clazz The class of the Dao object to return
     * @param <T>   The type of Dao
     * @return The DAO for the given object, or {@code null}
     */
    public static <T> Dao<T> find(Class<T> clazz) {
        // Unchecked, but the Dao registered for clazz is a Dao<T>.
        return (Dao<T>) daos.get(clazz);
    }

    /**
     * Find the DAO by the object name
     *
     * @param name The name of the Dao object to return
     * @return The DAO for the given object, or {@code null}
     */
    public static Dao<?> find(String name) {
        // Simple names can repeat across packages; the first match in unspecified HashMap order
        // wins.
        for (Class clazz : daos.keySet()) {
            if (clazz.getSimpleName().equals(name)) {
                return daos.get(clazz);
            }
        }
        return null;
    }

    /**
     * Register the Dao with this class, so we know which classes need to be initialised with the
     * SQLiteDAO
     *
     * @param clazz The Class that the dao will return
     * @param dao   The Dao to be registered
     */
    public static void register(Class clazz, Dao<?> dao) {
        // A later registration replaces the earlier one, so the Daos SJApplication makes for a new
        // engine are the ones the next init opens.
        Timber.i("Registering Dao<T> with T = %s", clazz.getSimpleName());
        daos.put(clazz, dao);
    }

    /**
     * Initialise the database with the model classes it needs to be aware of
     * and the DAO classes which interact with them
     *
     * @param context The context to create the database with
     */
    public static void init(Context context) {
        Timber.i("Creating SQLiteDAO class with %s registered DAO's", daos.size());
        // Only classes registered before this call reach the database and get the shared instance;
        // later registrations are skipped by both, so every register call must come first.
        dao = SQLiteDAO.getInstance(context, DB_NAME, DB_VERSION, daos.keySet().toArray(new Class[daos.keySet().size()]));

        // The loop variable shadows the static field, so the field is named through the class
        // below.
        for (Dao<?> dao : daos.values()) {
            dao.setDao(SmartJobsDao.dao);
        }
    }

    /**
     * Get the instance of the SQLiteDAO
     *
     * @return - The instance of the SQLiteDAO
     */
    public static SQLiteDAO getDao() {
        // Null until init has run.
        return dao;
    }
}
