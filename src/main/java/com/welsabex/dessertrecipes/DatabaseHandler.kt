/*
 * Keeps one stored response text per URL in a SQLite table, opened lazily through
 * SQLiteOpenHelper. Storing a URL again replaces its row, because url is the primary key and
 * inserts use CONFLICT_REPLACE. Readers count or fetch the row by URL.
 */
package com.welsabex.dessertrecipes

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Offline store of server answers by URL, so a start shows the last feed before the fetch returns.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "dessertrecipes.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE offlinestore (url TEXT PRIMARY KEY, response TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the cached responses and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS offlinestore")
        onCreate(db)
    }

    fun addResponseOfflinestore(url: String, response: String) {
        val values = ContentValues()
        values.put("url", url)
        values.put("response", response)
        writableDatabase.insertWithOnConflict("offlinestore", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun responseCountOfflinestore(url: String): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM offlinestore WHERE url = ?", arrayOf(url)).use {
            // COUNT(*) without grouping yields exactly one row; 0 means nothing is stored for the
            // URL.
            it.moveToFirst()
            return it.getInt(0)
        }
    }

    fun getResponseOfflinestore(url: String): String? {
        readableDatabase.rawQuery("SELECT response FROM offlinestore WHERE url = ?", arrayOf(url)).use {
            // null when no row has this URL.
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }
}
