/*
 * Holds one knowledge document record and moves it between three forms: server JSON, JSON keyed by
 * local column names, and a row in tblKnowledgeDocument. loadFromServer reads the server's nested
 * shape and loadFromDatabase reads the flat column shape. persistance writes the fields back as an
 * update or an insert keyed on id, then deletes the document's cached thumbnail file. Only records
 * with a positive id are written, so an object built from JSON without its id key is never stored.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeDocument {
    /**
     * Serves as the table's _id. A value at or below zero makes persistance do nothing.
     */
    private long id;
    private int category_id;
    private String title;
    private int orderIndex;
    private String description;
    /**
     * Free text copied as-is between the JSON sources and the attribute column.
     */
    private String attribute;
    private String status;

    /**
     * Display string copied straight from JSON; this class links it to nothing else.
     */
    private String creatorName;

    /**
     * The three binary fields are flat strings here, although the server nests the two paths under
     * binaryData.
     */
    private String binaryType;
    private String binaryPath;
    private String binaryThumbnail;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBinaryType() {
        return binaryType;
    }

    public void setBinaryType(String binaryType) {
        this.binaryType = binaryType;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public void setBinaryPath(String binaryPath) {
        this.binaryPath = binaryPath;
    }


    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getBinaryThumbnail() {
        return binaryThumbnail;
    }

    public void setBinaryThumbnail(String binaryThumbnail) {
        this.binaryThumbnail = binaryThumbnail;
    }

    /**
     * Looks up the row by _id, updates it if found, and otherwise inserts it with this id as the
     * explicit key. Write errors are printed and swallowed, so callers get no signal that a save
     * failed.
     */
    public void persistance(Context context) {
        if (this.id > 0) {
            SQLiteOpenHelper sqLiteOpenHelper = R2DatabaseHelper.getR2Database(context);
            SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
            // This query only tests whether the row exists; its single column is reused as the
            // update key.
            Cursor cursor = sqLiteDatabase.query("tblKnowledgeDocument", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(this.id)}, null, null, "");

            ContentValues values = new ContentValues();
            values.put("category_id", this.category_id);
            values.put("title", this.title);
            values.put("attribute",this.attribute);
            values.put("description", this.description);
            values.put("orderIndex", this.orderIndex);
            values.put("status", this.status);
            values.put("binaryType", this.binaryType);
            values.put("binaryPath", this.binaryPath);
            values.put("binaryThumbnail", this.binaryThumbnail);
            values.put("creatorName",this.creatorName);
            values.put("orderIndex", this.orderIndex);

            if (cursor.moveToNext()) {
                try {
                    // For an existing row, the key is the queried _id read back as an int, which
                    // matches this.id while the id stays in int range.
                    sqLiteDatabase.update("tblKnowledgeDocument", values, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // _id is set explicitly so the row key equals the id from the JSON source rather
                // than one SQLite picks.
                values.put("_id", this.id);
                try {
                    // insertOrThrow returns the new row id. If it throws, the assignment is
                    // skipped and id keeps its old value.
                    this.id = sqLiteDatabase.insertOrThrow("tblKnowledgeDocument",
                            null, values);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Closed after the write because the cursor was needed only for the existence check.
            cursor.close();

            // Remove the cached thumbnail of this document
            File thumb = new File(context.getFilesDir().getAbsolutePath() + "/binary/kd/" + String.valueOf(this.id) + ".png");
            // The cache path is filesDir/binary/kd/<id>.png; for example, id 42 gives
            // .../binary/kd/42.png. File.delete returns false rather than throwing when the file
            // is absent, so a first save with no cached thumbnail passes quietly.
            try {
                thumb.delete();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the flat column-named shape. Without _id it returns a blank document with id 0. Any
     * read error, such as a non-numeric orderIndex hitting getInt, discards the partial result and
     * returns null.
     */
    public static KnowledgeDocument loadFromDatabase(JSONObject databaseObject) {
        KnowledgeDocument kd = new KnowledgeDocument();
        try {
            if (databaseObject.has("_id")) {
                // Read with getInt, so the long field only receives int-range values here.
                kd.setId(databaseObject.getInt("_id"));
                if (databaseObject.has("category_id")) {
                    kd.setCategory_id(databaseObject.getInt("category_id"));
                }
                if (databaseObject.has("title")) {
                    kd.setTitle(databaseObject.getString("title"));
                }
                if (databaseObject.has("attribute")) {
                    kd.setAttribute(databaseObject.getString("attribute"));
                }
                if (databaseObject.has("description")) {
                    kd.setDescription(databaseObject.getString("description"));
                }
                if (databaseObject.has("orderIndex")) {
                    kd.setOrderIndex(databaseObject.getInt("orderIndex"));
                }
                if (databaseObject.has("status")) {
                    kd.setStatus(databaseObject.getString("status"));
                }
                if (databaseObject.has("creatorName")) {
                    kd.setCreatorName(databaseObject.getString("creatorName"));
                }

                if (databaseObject.has("binaryType")) {
                    kd.setBinaryType(databaseObject.getString("binaryType"));
                }

                if (databaseObject.has("binaryPath")) {
                    kd.setBinaryPath(databaseObject.getString("binaryPath"));
                }

                if (databaseObject.has("binaryThumbnail")) {
                    kd.setBinaryThumbnail(databaseObject.getString("binaryThumbnail"));
                }

            }
        } catch (Exception e) {
            kd = null;
        }

        return kd;
    }

    /**
     * Reads the server shape, whose key is id rather than _id. Unlike loadFromDatabase, it lets
     * JSONException reach the caller. Missing keys leave the defaults: null strings and 0 numbers.
     */
    public static KnowledgeDocument loadFromServer(JSONObject jsonObject) throws JSONException {
        KnowledgeDocument kd = new KnowledgeDocument();

        if (jsonObject.has("id")) {
            kd.setId(jsonObject.getInt("id"));
            if (jsonObject.has("category_id")) {
                kd.setCategory_id(jsonObject.getInt("category_id"));
            }
            if (jsonObject.has("title")) {
                kd.setTitle(jsonObject.getString("title"));
            }
            if (jsonObject.has("attribute")) {
                kd.setAttribute(jsonObject.getString("attribute"));
            }
            if (jsonObject.has("description")) {
                kd.setDescription(jsonObject.getString("description"));
            }
            if (jsonObject.has("orderIndex")) {
                kd.setOrderIndex(jsonObject.getInt("orderIndex"));
            }

            if (jsonObject.has("status")) {
                kd.setStatus(jsonObject.getString("status"));
            }
            if (jsonObject.has("creatorName")) {
                kd.setCreatorName(jsonObject.getString("creatorName"));
            }
            if (jsonObject.has("binaryType")) {
                kd.setBinaryType(jsonObject.getString("binaryType"));
            }
            // Paths come from nested objects: binaryData.data.path becomes binaryPath and
            // binaryData.thumbnail.n.path becomes binaryThumbnail. For example,
            // {"binaryData":{"data":{"path":"a.pdf"}}} sets only binaryPath. Thumbnail entries
            // under keys other than n are ignored.
            if (jsonObject.has("binaryData")) {
                JSONObject binaryData = jsonObject.getJSONObject("binaryData");
                if (binaryData.has("data")) {
                    JSONObject data = binaryData.getJSONObject("data");
                    if (data.has("path")) {
                        kd.setBinaryPath(data.getString("path"));
                    }
                }
                if (binaryData.has("thumbnail")) {
                    JSONObject thumbnails = binaryData.getJSONObject("thumbnail");
                    if (thumbnails.has("n")) {
                        JSONObject thumbnail = thumbnails.getJSONObject("n");
                        if (thumbnail.has("path")) {
                            kd.setBinaryThumbnail(thumbnail.getString("path"));
                        }
                    }
                }
            }
        }

        return kd;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }
}
