/*
 * Keeps three SQLite tables (artist and song metadata, jingle ids, deep learning codes) and
 * mirrors their rows in in-memory lists. load() rebuilds every list from the tables. addMetadata
 * and addDeepLearning search only the in-memory list for a match before inserting, so rows already
 * on disk are invisible to that check until load() has run. Each private query or insert helper
 * opens the writable database itself. The getters return the live lists, not copies.
 */
package com.melnerex.radiomusicbox.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MusicDatabase extends SQLiteOpenHelper {

     /**
      * Cache of metadata rows, filled by load() and appended by addMetadata only after a
      * successful insert.
      */
     private ArrayList<MetadataEntry> metadataEntries;
     private ArrayList<JingleEntry> jingles;
     private ArrayList<DeepLearningEntry> deepLearningEntries;

     /**
      * name is the database file name; the lists start empty and stay empty until load() or an add
      * call fills them.
      */
     public MusicDatabase(Context context, String name){
         super(context, name, null, 1);
         metadataEntries = new ArrayList<>();
         jingles = new ArrayList<>();
         deepLearningEntries = new ArrayList<>();

    }

    // Delete database
    public void deleteDatabase(Context context, String name){
         // Removes the file by name through the Context; the in-memory lists are not cleared here,
         // so they can still hold rows the file no longer has.
         context.deleteDatabase(name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
         // Create metadata table
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata (ID INTEGER PRIMARY KEY AUTOINCREMENT, ARTIST TEXT,SONG TEXT)");

        // Create jingle table
        db.execSQL("CREATE TABLE IF NOT EXISTS jingledata (ID1 INTEGER PRIMARY KEY AUTOINCREMENT)");

        // Create deep learning table
        db.execSQL("CREATE TABLE IF NOT EXISTS deeplearningdata (ID2 INTEGER PRIMARY KEY AUTOINCREMENT, CODE TEXT)");
    }

    /**
     * Any version change discards all three tables with their rows, then recreates them empty
     * through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS metadata");
        db.execSQL("DROP TABLE IF EXISTS jingledata");
        db.execSQL("DROP TABLE IF EXISTS deeplearningdata");
        onCreate(db);
    }

    // Load data from the database tables
    public void load(){
        // Clearing first keeps repeated loads from duplicating entries.
        metadataEntries.clear();
        jingles.clear();
        deepLearningEntries.clear();

        // load the metadata
        Cursor cursor = queryMetadata();
        // A null cursor ends loading at once, so the jingle and deep learning lists also stay
        // empty.
        if( cursor == null ) return;

        // moveToFirst is false for an empty table, so the do-while body never runs when there are
        // zero rows.
        if(cursor.moveToFirst())
            do{
                // A row whose column read throws is skipped, and the loop carries on with the next
                // row.
                try{
                    int id = cursor.getInt(cursor.getColumnIndex("ID"));
                    String artist_ex = cursor.getString(cursor.getColumnIndex("ARTIST"));
                    String song_ex = cursor.getString(cursor.getColumnIndex("SONG"));

                    metadataEntries.add(new MetadataEntry(id, artist_ex, song_ex));

                }catch (Exception exception){

                }
            }while(cursor.moveToNext());
        cursor.close();

        // load the jingle
        cursor = queryJingles();
        if( cursor == null ) return;

        if(cursor.moveToFirst())
            do{
                try{
                    int id = cursor.getInt(cursor.getColumnIndex("ID1"));
                    jingles.add(new JingleEntry(id));
                }catch (Exception exception){
                }
            }while(cursor.moveToNext());
        cursor.close();

        // load the deep learning data
        cursor = queryDeepLearning();
        if( cursor == null ) return;

        if(cursor.moveToFirst())
            do{
                try{
                    // The id is read as an int and widened to long for the entry, which does not
                    // keep it.
                    int id = cursor.getInt(cursor.getColumnIndex("ID2"));
                    String code = cursor.getString(cursor.getColumnIndex("CODE"));
                    deepLearningEntries.add(new DeepLearningEntry(id, code));
                }catch (Exception exception){
                }
            }while(cursor.moveToNext());
        cursor.close();


    }

    // Query for getting data on the metadata
    private Cursor queryMetadata(){
        // getWritableDatabase opens or creates the file and runs onCreate the first time, so a
        // query also makes sure the tables exist.
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from metadata",null);
    }


    // Query for getting data on the jingle
    private Cursor queryJingles(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from jingledata",null);
    }

    // Query for getting data on the deep  learning
    private Cursor queryDeepLearning(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from deeplearningdata",null);
    }

    // Insert a row into the metadata table
    private long insertMetadata(String artist, String song){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ARTIST",artist);
        contentValues.put("SONG",song);
        // insert returns the new row id, or -1 when the row could not be written; the add methods
        // test for -1.
        return db.insert("metadata",null, contentValues);
    }

    // Update a row of the metadata table
    private void updateMetadata(String id, String artist, String song){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The row is matched by ID through the bound ? argument, so the id string is passed both
        // as a column value and as the where argument.
        contentValues.put("ID", id);
        contentValues.put("ARTIST", artist);
        contentValues.put("SONG", song);
        db.update("metadata",contentValues, "ID = ?", new String[] {id});
    }

    // Insert a row into the deep learning table
    private long insertDeepLearning(String name){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("CODE",name);
        return db.insert("deeplearningdata",null, contentValues);
    }


    /**
     * Returns the live cache, so changes made by a caller alter this object's state directly.
     */
    public ArrayList<MetadataEntry> getMetadataEntries() {
        return metadataEntries;
    }

    public ArrayList<DeepLearningEntry> getDeepLearningEntries() {
        return deepLearningEntries;
    }

    // Add deep learning info in the database
    public void addDeepLearning(String name){
         // Check if already present
        for(int index = 0; index<deepLearningEntries.size();index++){
            String code = deepLearningEntries.get(index).getCode();
            // Exact, case-sensitive match: adding "abc" twice inserts one row, but "ABC" after
            // "abc" makes a second row.
            if(code.equals(name))
                return;
        }
        // Reached only when no cached code matched; the list grows only when the insert succeeded,
        // so a failed insert leaves the list and the table in step.
        long id = insertDeepLearning(name);
        if ( id != -1) {
            deepLearningEntries.add(new DeepLearningEntry(id,name));
        }
    }

    // Add metadata info in the database
    public void addMetadata(String artist, String song){
         // check if already present
        for(int index = 0; index< metadataEntries.size();index++){
            String artist_ex = metadataEntries.get(index).getArtist();
            String song_ex = metadataEntries.get(index).getSong();
            // Both artist and song must match, so the same song by another artist becomes a new
            // row; on a match the existing row is rewritten with the cached values and nothing is
            // added.
            if(artist_ex.equals(artist) && song_ex.equals(song)) {

                // update
                updateMetadata(Long.toString(metadataEntries.get(index).getId()),metadataEntries.get(index).getArtist(), metadataEntries.get(index).getSong());
                return;
            }
        }
        // No match found: insert, then cache the entry only if the insert succeeded, as
        // addDeepLearning does.
        long id = insertMetadata(artist, song);
        if ( id != -1) {
            metadataEntries.add(new MetadataEntry(id,artist,song));
        }
    }

}
