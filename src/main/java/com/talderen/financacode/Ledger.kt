/*
 * Stores entries in one SQLite table where amount is integer cents and kind marks a row as
 * pending, expense, income or forecast. Rows are added, listed newest first, deleted by id, or
 * moved from pending to expense.
 */
package com.talderen.financacode

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Ledger(context: Context) : SQLiteOpenHelper(context, "ledger.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE entries(id INTEGER PRIMARY KEY, name TEXT NOT NULL, amount INTEGER NOT NULL, kind TEXT NOT NULL, month TEXT NOT NULL, source TEXT UNIQUE)"
    )
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * If a non-null source already exists, CONFLICT_IGNORE turns the insert into a silent no-op.
     * Null sources never collide, since SQLite UNIQUE allows repeated NULLs.
     */
    fun add(name: String, amount: Long, kind: String, month: String, source: String? = null) {
        writableDatabase.insertWithOnConflict("entries", null, ContentValues().apply {
            put("name", name); put("amount", amount); put("kind", kind); put("month", month); put("source", source)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun all(): List<Entry> = readableDatabase.rawQuery("SELECT id,name,amount,kind,month FROM entries ORDER BY id DESC", null).use {
        buildList { while (it.moveToNext()) add(Entry(it.getLong(0), it.getString(1), it.getLong(2), it.getString(3), it.getString(4))) }
    }

    fun delete(id: Long) { writableDatabase.delete("entries", "id=?", arrayOf(id.toString())) }
    /**
     * Only pending rows change, so confirming an expense or income row does nothing.
     */
    fun confirm(id: Long) = writableDatabase.execSQL("UPDATE entries SET kind='expense' WHERE id=? AND kind='pending'", arrayOf(id))
}
