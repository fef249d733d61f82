/*
 * Opens the socialspy database at schema version 21, builds the full current schema on first
 * creation, and migrates older files step by step. onCreate writes the five tables and nine seeded
 * source rows in one pass, so onUpgrade runs only for databases created at an earlier version.
 * Each upgrade step is guarded by oldVersion < N, so a file several versions behind runs every
 * later step in ascending order.
 */
package com.talvenor.socialspy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class SpyDatabaseHelper extends SQLiteOpenHelper {
    public SpyDatabaseHelper(Context context, String dbName) {
        // Raising the version number from 21 makes SQLiteOpenHelper call onUpgrade on existing
        // databases. onCreate and onUpgrade must then both yield the same final columns.
        super(context, dbName, null, 21);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_title TEXT, type INTEGER, url TEXT, user TEXT, pwd TEXT, enableTTS BOOLEAN, lastDate TEXT, lastCheck TEXT, updateInterval INTEGER, checkDaily BOOLEAN, lastId TEXT, enabled BOOLEAN)");
        db.execSQL("CREATE TABLE Rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, rule_name TEXT, type INTEGER, expression TEXT, args TEXT, relevance INTEGER, color INTEGER, wholeWords BOOLEAN, caseSens BOOLEAN, negative BOOLEAN, autoClip BOOLEAN, linked_id INTEGER, enabled BOOLEAN)");
        // rule_source is the link table whose rows listSources counts per source.
        db.execSQL("CREATE TABLE rule_source (rule_id INTEGER NOT NULL REFERENCES Rules(_id) ON DELETE CASCADE, source_id INTEGER NOT NULL REFERENCES Sources(_id) ON DELETE CASCADE)");
        db.execSQL("CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT, external_id TEXT, source_id INTEGER NOT NULL REFERENCES Sources(_id) ON DELETE CASCADE, rule_id INTEGER REFERENCES Rules(_id) ON DELETE SET NULL, name TEXT, profile TEXT, title TEXT, descr TEXT, image TEXT, link TEXT, date TEXT, saved BOOLEAN, read BOOLEAN)");
        // Settings has no key or uniqueness constraint, so setSetting's update-then-insert is what
        // keeps each param on one row.
        db.execSQL("CREATE TABLE Settings (param TEXT, value TEXT)");
        // Each type number is the key getSource looks up. Fresh databases get these nine
        // rows.
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Facebook', 1)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Twitter', 0)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('LinkedIn', 4)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Foursquare', 3)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Tumblr', 5)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Instagram', 6)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Yammer', 7)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Flickr', 8)");
        db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Vkontakte', 9)");
    }
    
    /**
     * Steps for versions 6, 9 and 18 are absent, so those bumps change nothing here. Several early
     * columns are added without a declared type, so SQLite gives them no type affinity, unlike the
     * typed columns that onCreate creates.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        Log.w("SocialSpy", "Upgrading database from version " + oldVersion + " to " + newVersion);
        
        if (oldVersion < 2) db.execSQL("ALTER TABLE Rules ADD COLUMN relevance");
        if (oldVersion < 3) db.execSQL("ALTER TABLE Rules ADD COLUMN wholeWords");
        if (oldVersion < 4) db.execSQL("ALTER TABLE Rules ADD COLUMN caseSens");
        if (oldVersion < 5) db.execSQL("ALTER TABLE Rules ADD COLUMN rule_name");
        if (oldVersion < 7) db.execSQL("ALTER TABLE Sources ADD COLUMN enableTTS");
        if (oldVersion < 8) db.execSQL("ALTER TABLE Sources ADD COLUMN lastCheck");
        if (oldVersion < 10) db.execSQL("ALTER TABLE Sources ADD COLUMN checkDaily");
        if (oldVersion < 11) db.execSQL("ALTER TABLE News ADD COLUMN read");
        if (oldVersion < 12) db.execSQL("ALTER TABLE Rules ADD COLUMN autoClip BOOLEAN");
        if (oldVersion < 13) db.execSQL("ALTER TABLE Sources ADD COLUMN updateInterval INTEGER");
        if (oldVersion < 14) db.execSQL("ALTER TABLE Sources ADD COLUMN lastDate TEXT");
        if (oldVersion < 15) db.execSQL("ALTER TABLE Rules ADD COLUMN linked_id INTEGER");
        if (oldVersion < 16) db.execSQL("ALTER TABLE News ADD COLUMN image TEXT");
        // This step adds the same type-9 source row that onCreate seeds, so a database upgraded
        // from below 17 ends with the same source types as a fresh one.
        if (oldVersion < 17) db.execSQL("INSERT INTO Sources (source_title, type) VALUES ('Vkontakte', 9)");
        if (oldVersion < 19) db.execSQL("ALTER TABLE News ADD COLUMN external_id TEXT");
        if (oldVersion < 20) db.execSQL("ALTER TABLE Sources ADD COLUMN lastId TEXT");
        if (oldVersion < 21) db.execSQL("ALTER TABLE News ADD COLUMN profile TEXT");
    }
}
