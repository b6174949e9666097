/*
 * Opens a version 1 SQLite database file through the platform helper and, when the file is first
 * created, defines one table where each row holds a name, url, time and days as text plus an
 * integer icon.
 */
package com.melnerex.radiomusicbox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDatabaseHelper extends SQLiteOpenHelper {
    public AlarmDatabaseHelper(Context context){
        super(context,"AlarmDataBase.db",null,1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "create table if not exists comments_table ( _id integer primary key autoincrement, name text, url text, time text, days text, icon integer)";
        db.execSQL(query);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table comments_table");
    }
}
