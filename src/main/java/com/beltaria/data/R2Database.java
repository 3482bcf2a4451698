/*
 * Defines the SQLite schema for the app's local store. It has four tables. Three hold categories,
 * documents and events, where documents and events point to a category and categories point to a
 * parent. The fourth holds sensor readings keyed by device address and tick. Each table has
 * single-column indexes on the fields it is filtered or sorted on. SQLiteOpenHelper opens the file
 * by name and version, runs onCreate when the file has no schema yet and onUpgrade when the stored
 * version differs, so all tables are built in one pass the first time the database is opened.
 */
package com.beltaria.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R2Database extends SQLiteOpenHelper {
    private static final Logger LOG = LoggerFactory.getLogger(R2Database.class);

    /**
     * File name under the app's database directory; a different name would open a separate, empty
     * database instead of this one.
     */
    private static final String DATABASE_NAME = "R2Database.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and raising it makes the
     * helper call onUpgrade with both numbers on the next open.
     */
    private final static int DATABASE_VERSION = 1;

    /**
     * Nothing is opened here; the file is created or opened on the first getReadableDatabase or
     * getWritableDatabase call, which is when onCreate runs.
     */
    public R2Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LOG.info("R2Database");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.info("onCreate");

        // Any exception ends the sequence at the failing statement and is logged rather than
        // rethrown, so onCreate returns normally with the tables created before that point.
        try {
            // Rows inserted without parent_id get -1, and rows without orderIndex get 99999, so in
            // an ascending orderIndex sort they come after rows given a smaller order. SQLite
            // accepts the single-quoted names as identifiers, and the tabs are plain whitespace.
            db.execSQL(
                    "CREATE TABLE 'tblKnowledgeCategory' (" +
                            "'_id'\tINTEGER NOT NULL PRIMARY KEY," +
                            "'parent_id'\tINTEGER NOT NULL DEFAULT -1," +
                            "'title'\tTEXT," +
                            "'description'\tTEXT," +
                            "'orderIndex'\tINTEGER NOT NULL DEFAULT 99999," +
                            "'status'\tTEXT," +
                            "'updateDatetime' INTEGER,"+
                            "'createDatetime' INTEGER"+
                            ")"
            );
            // One index per column; the backtick-quoted names in the index statements refer to the
            // same columns declared with single quotes above.
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_parentId` ON `tblKnowledgeCategory` (`parent_id` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_orderIndex` ON `tblKnowledgeCategory` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_status` ON `tblKnowledgeCategory` (`status` ASC);");

            // category_id is a plain INTEGER, not a declared foreign key, so the schema itself
            // does not check that the category exists; it defaults to -1 when omitted.
            db.execSQL(
                    "CREATE TABLE 'tblKnowledgeDocument' (" +
                            "'_id'\tINTEGER NOT NULL PRIMARY KEY," +
                            "'category_id'\tINTEGER NOT NULL DEFAULT -1," +
                            "'attribute'\tTEXT," +
                            "'title'\tTEXT," +
                            "'description'\tTEXT," +
                            "'binaryType'\tTEXT," +
                            "'binaryPath'\tTEXT," +
                            "'binaryThumbnail'\tTEXT," +
                            "'creatorName'\tTEXT," +
                            "'orderIndex'\tINTEGER NOT NULL DEFAULT 99999," +
                            "'status'\tTEXT," +
                            "'updateDatetime' INTEGER,"+
                            "'createDatetime' INTEGER"+
                            ")"
            );
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_categoryId` ON `tblKnowledgeDocument` (`category_id` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_orderIndex` ON `tblKnowledgeDocument` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_status` ON `tblKnowledgeDocument` (`status` ASC);");

            // Events hold an overall score plus one score per measured quantity, each indexed
            // below so events can be filtered or ranked by any one of them alone.
            db.execSQL(
                    "CREATE TABLE 'tblKnowledgeEvent' (" +
                            "'_id'\tINTEGER NOT NULL PRIMARY KEY," +
                            "'category_id'\tINTEGER NOT NULL DEFAULT -1," +
                            "'type'\tTEXT," +
                            "'title'\tTEXT," +
                            "'description'\tTEXT," +
                            "'binaryType'\tTEXT," +
                            "'binaryPath'\tTEXT," +
                            "'binaryThumbnail'\tTEXT," +
                            "'creatorName'\tTEXT," +
                            "'score'\tINTEGER," +
                            "'pmScore'\tINTEGER," +
                            "'vocScore'\tINTEGER," +
                            "'co2Score'\tINTEGER," +
                            "'temperatureScore'\tINTEGER," +
                            "'humidityScore'\tINTEGER," +
                            "'orderIndex'\tINTEGER NOT NULL DEFAULT 99999," +
                            "'status'\tTEXT," +
                            "'updateDatetime' INTEGER,"+
                            "'createDatetime' INTEGER"+
                            ")"
            );
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_score` ON `tblKnowledgeEvent` (`score` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_pmScore` ON `tblKnowledgeEvent` (`pmScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_vocScore` ON `tblKnowledgeEvent` (`vocScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_co2Score` ON `tblKnowledgeEvent` (`co2Score` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_temperatureScore` ON `tblKnowledgeEvent` (`temperatureScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_humidityScore` ON `tblKnowledgeEvent` (`humidityScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_type` ON `tblKnowledgeEvent` (`type` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_categoryId` ON `tblKnowledgeEvent` (`category_id` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_orderIndex` ON `tblKnowledgeEvent` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_status` ON `tblKnowledgeEvent` (`status` ASC);");

            // AUTOINCREMENT keeps history ids rising and never reuses ones freed by deletes.
            db.execSQL(
                    "CREATE TABLE 'tblAQXHistory' (" +
                            "'_id'\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                            "'macAddress' TEXT DEFAULT ''," +
                            "'tick' INTEGER NOT NULL," +
                            "'pm100' REAL," +
                            "'pm25'\tREAL," +
                            "'co2' REAL," +
                            "'temperature' REAL," +
                            "'humidity' REAL," +
                            "'voc' REAL," +
                            "'lux' REAL" +
                            ")"
            );
            // Readings are looked up by device address and by tick, the NOT NULL time value that
            // saveHistory in R2DatabaseHelper also uses to report the newest entry of a batch.
            db.execSQL("CREATE INDEX `tblAQXHistory_macAddress` ON `tblAQXHistory` (`macAddress` ASC);");
            db.execSQL("CREATE INDEX `tblAQXHistory_tick` ON `tblAQXHistory` (`tick` ASC);");
        }catch (Exception ex){
            LOG.error("onCreate exception"+ex.toString());
        }
    }

    /**
     * Reruns onCreate only when the versions differ and newVersion is not greater than oldVersion;
     * any other call just returns without touching the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion!=newVersion){
            LOG.info("onUpgrade");
            if(newVersion<=oldVersion){
                onCreate(db);
            }
        }
    }

}
