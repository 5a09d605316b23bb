/*
 * One lazily created helper owns decibel.db at version 1, whose single table holds one row per
 * record with date_time as the primary key. Each write goes straight to the database, and then
 * every registered listener is told on the calling thread. Listeners get the record as passed in
 * or, for a remark change, a copy with the new remark. Reads build fresh DecibelInfo objects from
 * the rows in date order.
 */
package com.ixravo.module_decibel.dao

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.elmemex.base_library.utils.BaseConstant
import com.ixravo.module_decibel.custom.DecibelInfo

/**
 * Keeps the decibel records in SQLite, keyed by dateTime as the list adapter is, and tells the
 * registered listeners of every change.
 */
class DecibelDBManager private constructor() :
    SQLiteOpenHelper(BaseConstant.application, "decibel.db", null, 1) {

    interface DecibelDBChangeListener {
        fun onInsert(decibelInfo: DecibelInfo)
        fun onChange(decibelInfo: DecibelInfo)
        fun onDelete(decibelInfo: DecibelInfo)
        fun onDeleteAll()
    }

    private val listeners = mutableListOf<DecibelDBChangeListener>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (date_time INTEGER PRIMARY KEY, min_decibel REAL, max_decibel REAL, " +
                    "avg_decibel REAL, file_path TEXT, des TEXT, remark TEXT, duration INTEGER)"
        )
    }

    /**
     * With the version fixed at 1 this never runs on an installed database; a schema change
     * reaches existing installs only if the constructor's version is raised and this method alters
     * the table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Counts the rows with a fresh query on every read.
     */
    val itemCount: Int
        get() = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()

    /**
     * A date_time already stored makes SQLiteDatabase.insert return -1 without throwing, and the
     * listeners are still told.
     */
    fun insert(decibelInfo: DecibelInfo) {
        writableDatabase.insert(TABLE, null, ContentValues().apply {
            put("date_time", decibelInfo.dateTime)
            put("min_decibel", decibelInfo.minDecibel)
            put("max_decibel", decibelInfo.maxDecibel)
            put("avg_decibel", decibelInfo.avgDecibel)
            put("file_path", decibelInfo.filePath)
            put("des", decibelInfo.des)
            put("remark", decibelInfo.remark)
            put("duration", decibelInfo.duration)
        })
        // The listener list is copied first, so a listener can add or remove itself while being
        // told without breaking the loop.
        listeners.toList().forEach { it.onInsert(decibelInfo) }
    }

    /** Oldest first. */
    fun getAllDecibel(): List<DecibelInfo> =
        readableDatabase.query(TABLE, null, null, null, null, null, "date_time ASC").use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // The column values go to the constructor by position, so its parameter order must
                // stay min, max, avg, file path, des, remark, date time, duration.
                DecibelInfo(
                    it.getFloat(it.getColumnIndexOrThrow("min_decibel")),
                    it.getFloat(it.getColumnIndexOrThrow("max_decibel")),
                    it.getFloat(it.getColumnIndexOrThrow("avg_decibel")),
                    it.getString(it.getColumnIndexOrThrow("file_path")),
                    it.getString(it.getColumnIndexOrThrow("des")),
                    it.getString(it.getColumnIndexOrThrow("remark")),
                    it.getLong(it.getColumnIndexOrThrow("date_time")),
                    it.getInt(it.getColumnIndexOrThrow("duration"))
                )
            }.toList()
        }

    fun delete(decibelInfo: DecibelInfo) {
        // Rows are matched by date_time alone; the other fields of the record passed in play no
        // part.
        writableDatabase.delete(TABLE, "date_time = ?", arrayOf(decibelInfo.dateTime.toString()))
        listeners.toList().forEach { it.onDelete(decibelInfo) }
    }

    fun deleteAll() {
        writableDatabase.delete(TABLE, null, null)
        listeners.toList().forEach { it.onDeleteAll() }
    }

    /**
     * Only the remark column changes; the record passed in is left as it is.
     */
    fun modificationRemarks(remark: String, decibelInfo: DecibelInfo) {
        writableDatabase.update(
            TABLE, ContentValues().apply { put("remark", remark) },
            "date_time = ?", arrayOf(decibelInfo.dateTime.toString())
        )
        listeners.toList().forEach { it.onChange(decibelInfo.copy(remark = remark)) }
    }

    /**
     * Adding the same listener twice makes it be told twice; removal drops one occurrence.
     */
    fun addDecibelDBChangeListener(listener: DecibelDBChangeListener) {
        listeners.add(listener)
    }

    fun removeDecibelDBChangeListener(listener: DecibelDBChangeListener) {
        listeners.remove(listener)
    }

    companion object {
        private const val TABLE = "decibel"
        private val INSTANCE by lazy { DecibelDBManager() }

        fun getInstance() = INSTANCE
    }
}
