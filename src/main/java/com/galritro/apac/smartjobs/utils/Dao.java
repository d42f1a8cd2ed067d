/*
 * Thin typed wrapper around an SQLiteDAO for one model class. The constructor registers the
 * wrapper with SmartJobsDao under that class. setDao must supply the SQLiteDAO before any query,
 * or calls dereference a null field. Each method forwards to the SQLiteDAO together with the
 * stored class, packing fixed-count string arguments into arrays. Only get() and delete(String,
 * String) catch exceptions, returning an empty list or 0. Every other call lets failures
 * propagate.
 */
package com.galritro.apac.smartjobs.utils;

import android.database.Cursor;

import com.niusounds.asd.SQLiteDAO;

import java.util.Collections;
import java.util.List;

/**
 * Generic DAO for database operations
 */
public class Dao<T> {

    private static final String TAG = "SmartJobsDao";

    private SQLiteDAO dao;
    /**
     * Stored as a raw Class, so T is tied to it only through the constructor parameter and the
     * unchecked casts in the returned lists.
     */
    private Class clz;

    public Dao(Class<T> clz) {
        this.clz = clz;
        // Registration happens inside the constructor, before setDao can be called, so the
        // registry may briefly hold a wrapper with no database.
        SmartJobsDao.register(clz, this);
    }

    public void setDao(SQLiteDAO dao) {
        this.dao = dao;
    }

    public String getName() {
        // A Dao built for a Job model class returns "Dao<Job>". A named subclass shows its own
        // simple name in place of "Dao".
        return getClass().getSimpleName() + "<" + clz.getSimpleName() + ">";
    }

    /**
     * Find by id
     */
    public T findById(String id) {
        // Matches on column "id". When several rows match, the first element of the returned list
        // is used. A null or empty list gives null.
        List list = dao.get(clz, "id = ?", new String[]{id});
        return (list != null && list.size() > 0) ? (T) list.get(0) : null;
    }

    /**
     * Query all models and build to object list
     *
     * @return Models as object list
     */
    public List<T> get() {
        try {
            // On failure the error is printed and Collections.emptyList() is returned. That list
            // is immutable, and callers cannot tell it apart from an empty table.
            return dao.get(clz);
        } catch (Exception e){
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Each fixed-arity overload wraps its arguments into an array. The number of arguments must
     * match the "?" placeholders in selection.
     */
    public List<T> get(String selection, String arg1) {
        return dao.get(clz, selection, new String[]{arg1});
    }

    public List<T> get(String selection, String arg1, String arg2) {
        return dao.get(clz, selection, new String[]{arg1, arg2});
    }

    public List<T> get(String selection, String arg1, String arg2, String arg3) {
        return dao.get(clz, selection, new String[]{arg1, arg2, arg3});
    }

    public List<T> get(String selection, String arg1, String arg2, String arg3, String arg4) {
        return dao.get(clz, selection, new String[]{arg1, arg2, arg3, arg4});
    }

    /**
     * Java prefers non-varargs overloads, so a call with one to four strings goes to the fixed
     * overloads above. This one handles zero, five or more, or an explicit array.
     */
    public List<T> get(String selection, String... args) {
        return dao.get(clz, selection, args);
    }

    public List<T> get(String selection, String[] args, String order) {
        return dao.get(clz, selection, args, order);
    }

    public List<T> get(String selection, String[] args, int limit) {
        return dao.get(clz, selection, args, limit);
    }

    /**
     * Accepts any object without checking it against T, and returns whatever the SQLiteDAO insert
     * returns.
     */
    public long insert(Object object) {
        return dao.insert(object);
    }

    public int delete(String whereClause, String whereArgs) {
        try {
            // Failures are printed and reported as 0, the same value as a delete that matched
            // nothing.
            return dao.delete(clz, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete() {
        // The String casts select the String-argument overload of the SQLiteDAO delete for the
        // null clause and argument.
        return dao.delete(clz, (String) null, (String) null);
    }

    public int delete(String whereClause, String whereArgs, String whereArgs2) {
        return dao.delete(clz, whereClause, whereArgs, whereArgs2);
    }

    public int delete(String whereClause, String whereArgs, String whereArgs2, String whereArgs3) {
        return dao.delete(clz, whereClause, whereArgs, whereArgs2, whereArgs3);
    }

    /**
     * Returns a Cursor the caller owns and must close.
     */
    public Cursor query(String where, String... whereArgs) {
        return dao.query(clz, where, whereArgs);
    }

    public Cursor query(String where, String[] whereArgs, int limit) {
        return dao.query(clz, where, whereArgs, limit);
    }

    public Cursor query(String where, String[] whereArgs, String orderBy) {
        return dao.query(clz, where, whereArgs, orderBy);
    }

    public Cursor query(String where, String[] whereArgs, String orderBy, int limit) {
        return dao.query(clz, where, whereArgs, orderBy, limit);
    }

    public Cursor query(String where, String[] whereArgs, String groupBy, String having, String orderBy) {
        return dao.query(clz, where, whereArgs, groupBy, having, orderBy);
    }

    public Cursor query(String where, String[] whereArgs, String groupBy, String having, String orderBy, int limit) {
        return dao.query(clz, where, whereArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(String[] columns, String where, String[] whereArgs, String groupBy, String having, String orderBy) {
        return dao.query(clz, columns, where, whereArgs, groupBy, having, orderBy);
    }

    public Cursor query(String[] columns, String where, String[] whereArgs, String groupBy, String having, String orderBy, int limit) {
        return dao.query(clz, columns, where, whereArgs, groupBy, having, orderBy, limit);
    }

    /**
     * With one to three arguments, Java picks the fixed update overloads below instead of this
     * varargs one.
     */
    public int update(Object object, String whereClause, String... whereArgs) {
        return dao.update(object, whereClause, whereArgs);
    }

    public int update(Object object, String whereClause, String arg1) {
        return dao.update(object, whereClause, arg1);
    }

    public int update(Object object, String whereClause, String arg1, String arg2) {
        return dao.update(object, whereClause, arg1, arg2);
    }

    public int update(Object object, String whereClause, String arg1, String arg2, String arg3) {
        return dao.update(object, whereClause, arg1, arg2, arg3);
    }

    public void executeSQL(String sql) {
        dao.executeSQL(sql);
    }

    public int count() {
        return dao.count(clz);
    }

    /**
     * With one to three arguments, Java picks the fixed overloads below, which rebuild the array
     * themselves.
     */
    public int count(String condition, String...args) {
        return dao.count(clz, condition, args);
    }

    public int count(String condition, String arg1, String arg2) {
        return dao.count(clz, condition, new String[]{arg1, arg2});
    }

    public int count(String condition, String arg1, String arg2, String arg3) {
        return dao.count(clz, condition, new String[]{arg1, arg2, arg3});
    }

    public int count(String condition, String arg1) {
        return dao.count(clz, condition, new String[]{arg1});
    }

    /**
     * Select the min value of the given field.
     *
     * @return min value
     */
    public int min(String column){
        return this.dao.min(this.clz, column);
    }

}
