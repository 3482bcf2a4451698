/*
 * Holds one knowledge event record. It has the same core fields as KnowledgeDocument without
 * attribute, plus a type string, an overall score and five per-measure scores. loadFromServer
 * fills it from the server's nested JSON and loadFromDatabase from flat column-keyed JSON.
 * persistance upserts it into tblKnowledgeEvent by id and then deletes the event's cached
 * thumbnail. updateDatetime is carried only through its accessors: neither loader nor persistance
 * reads or writes it.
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

public class KnowledgeEvent {
    /**
     * Row key in tblKnowledgeEvent and the id taken from JSON. Only positive values are saved.
     */
    private long id;
    private int category_id;
    private String title;
    private int orderIndex;
    private String description;
    private String status;
    private String type;
    /**
     * Set only through setUpdateDatetime and not part of the stored row.
     */
    private long updateDatetime;

    private String creatorName;

    private String binaryType;
    private String binaryPath;
    private String binaryThumbnail;
    /**
     * This score and the five below default to 0 when the JSON lacks them, and persistance writes
     * that 0 as-is, so an absent score and a real 0 look the same once saved.
     */
    private int score;

    private int pmScore;
    private int vocScore;
    private int co2Score;
    private int temperatureScore;
    private int humidityScore;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * Returns 0 unless a caller has set it, since no loader in this class fills it.
     */
    public long getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(long updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    /**
     * Reader for the flat column-keyed shape, with the same rules as the document version. With no
     * _id it returns an empty event with id 0. Any exception, including getInt on text, turns the
     * whole result into null.
     */
    public static KnowledgeEvent loadFromDatabase(JSONObject databaseObject) {
        KnowledgeEvent ae = new KnowledgeEvent();
        try {
            if (databaseObject.has("_id")) {
                // Read with getInt, so the long field only receives int-range values here.
                ae.setId(databaseObject.getInt("_id"));
                if (databaseObject.has("category_id")) {
                    ae.setCategory_id(databaseObject.getInt("category_id"));
                }
                if (databaseObject.has("title")) {
                    ae.setTitle(databaseObject.getString("title"));
                }
                if (databaseObject.has("description")) {
                    ae.setDescription(databaseObject.getString("description"));
                }
                if (databaseObject.has("orderIndex")) {
                    ae.setOrderIndex(databaseObject.getInt("orderIndex"));
                }
                if (databaseObject.has("status")) {
                    ae.setStatus(databaseObject.getString("status"));
                }
                if (databaseObject.has("type")) {
                    ae.setType(databaseObject.getString("type"));
                }

                if (databaseObject.has("creatorName")) {
                    ae.setCreatorName(databaseObject.getString("creatorName"));
                }

                if (databaseObject.has("binaryType")) {
                    ae.setBinaryType(databaseObject.getString("binaryType"));
                }

                if (databaseObject.has("binaryPath")) {
                    ae.setBinaryPath(databaseObject.getString("binaryPath"));
                }

                if (databaseObject.has("binaryThumbnail")) {
                    ae.setBinaryThumbnail(databaseObject.getString("binaryThumbnail"));
                }

                // Each score is read on its own. For example, an object holding only pmScore
                // leaves score and the other four at 0.
                if (databaseObject.has("score")) {
                    ae.setScore(databaseObject.getInt("score"));
                }
                if (databaseObject.has("pmScore")) {
                    ae.setPmScore(databaseObject.getInt("pmScore"));
                }
                if (databaseObject.has("vocScore")) {
                    ae.setVocScore(databaseObject.getInt("vocScore"));
                }
                if (databaseObject.has("co2Score")) {
                    ae.setCo2Score(databaseObject.getInt("co2Score"));
                }
                if (databaseObject.has("temperatureScore")) {
                    ae.setTemperatureScore(databaseObject.getInt("temperatureScore"));
                }
                if (databaseObject.has("humidityScore")) {
                    ae.setHumidityScore(databaseObject.getInt("humidityScore"));
                }
            }
        } catch (Exception e) {
            ae = null;
        }

        return ae;
    }

    /**
     * Reader for the server shape, keyed on id. A JSONException from a wrongly typed value
     * propagates instead of producing null. Unlike the database reader, it takes the two paths
     * from nested binaryData objects.
     */
    public static KnowledgeEvent loadFromServer(JSONObject jsonObject) throws JSONException {
        KnowledgeEvent ae = new KnowledgeEvent();

        if (jsonObject.has("id")) {
            ae.setId(jsonObject.getInt("id"));
            if (jsonObject.has("category_id")) {
                ae.setCategory_id(jsonObject.getInt("category_id"));
            }
            if (jsonObject.has("title")) {
                ae.setTitle(jsonObject.getString("title"));
            }
            if (jsonObject.has("description")) {
                ae.setDescription(jsonObject.getString("description"));
            }
            if (jsonObject.has("orderIndex")) {
                ae.setOrderIndex(jsonObject.getInt("orderIndex"));
            }
            if (jsonObject.has("status")) {
                ae.setStatus(jsonObject.getString("status"));
            }
            if (jsonObject.has("creatorName")) {
                ae.setCreatorName(jsonObject.getString("creatorName"));
            }
            if (jsonObject.has("binaryType")) {
                ae.setBinaryType(jsonObject.getString("binaryType"));
            }

            if (jsonObject.has("type")) {
                ae.setType(jsonObject.getString("type"));
            }

            // For example, binaryData {"thumbnail":{"n":{"path":"t.png"}}} with no data object
            // sets binaryThumbnail to t.png and leaves binaryPath null, and persistance later
            // writes that null into the column.
            if (jsonObject.has("binaryData")) {
                JSONObject binaryData = jsonObject.getJSONObject("binaryData");
                if (binaryData.has("data")) {
                    JSONObject data = binaryData.getJSONObject("data");
                    if (data.has("path")) {
                        ae.setBinaryPath(data.getString("path"));
                    }
                }
                if (binaryData.has("thumbnail")) {
                    JSONObject thumbnails = binaryData.getJSONObject("thumbnail");
                    if (thumbnails.has("n")) {
                        JSONObject thumbnail = thumbnails.getJSONObject("n");
                        if (thumbnail.has("path")) {
                            ae.setBinaryThumbnail(thumbnail.getString("path"));
                        }
                    }
                }
            }

            // Scores sit at the top level of the server object, not inside binaryData.
            if (jsonObject.has("score")) {
                ae.setScore(jsonObject.getInt("score"));
            }
            if (jsonObject.has("pmScore")) {
                ae.setPmScore(jsonObject.getInt("pmScore"));
            }
            if (jsonObject.has("vocScore")) {
                ae.setVocScore(jsonObject.getInt("vocScore"));
            }
            if (jsonObject.has("co2Score")) {
                ae.setCo2Score(jsonObject.getInt("co2Score"));
            }
            if (jsonObject.has("temperatureScore")) {
                ae.setTemperatureScore(jsonObject.getInt("temperatureScore"));
            }
            if (jsonObject.has("humidityScore")) {
                ae.setHumidityScore(jsonObject.getInt("humidityScore"));
            }

        }

        return ae;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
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

    public String getBinaryThumbnail() {
        return binaryThumbnail;
    }

    public void setBinaryThumbnail(String binaryThumbnail) {
        this.binaryThumbnail = binaryThumbnail;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPmScore() {
        return pmScore;
    }

    public void setPmScore(int pmScore) {
        this.pmScore = pmScore;
    }

    public int getVocScore() {
        return vocScore;
    }

    public void setVocScore(int vocScore) {
        this.vocScore = vocScore;
    }

    public int getCo2Score() {
        return co2Score;
    }

    public void setCo2Score(int co2Score) {
        this.co2Score = co2Score;
    }

    public int getTemperatureScore() {
        return temperatureScore;
    }

    public void setTemperatureScore(int temperatureScore) {
        this.temperatureScore = temperatureScore;
    }

    public int getHumidityScore() {
        return humidityScore;
    }

    public void setHumidityScore(int humidityScore) {
        this.humidityScore = humidityScore;
    }

    /**
     * Same upsert as the document class but against tblKnowledgeEvent. It skips ids that are not
     * positive, updates the row found by _id or inserts one keyed by id, prints and swallows write
     * errors, then deletes the cached thumbnail.
     */
    public void persistance(Context context) {
        if (this.id > 0) {
            SQLiteOpenHelper sqLiteOpenHelper = R2DatabaseHelper.getR2Database(context);
            SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
            // Existence query only; the matched _id is reused as the update key.
            Cursor cursor = sqLiteDatabase.query("tblKnowledgeEvent", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(this.id)}, null, null, "");

            ContentValues values = new ContentValues();
            values.put("category_id", this.category_id);
            values.put("title", this.title);
            values.put("type", this.type);
            values.put("description", this.description);
            values.put("orderIndex", this.orderIndex);
            values.put("status", this.status);
            values.put("binaryType", this.binaryType);
            values.put("binaryPath", this.binaryPath);
            values.put("binaryThumbnail", this.binaryThumbnail);
            values.put("creatorName", this.creatorName);
            // All six scores are written on every save, so a save replaces any stored score with
            // this object's value, 0 included.
            values.put("score", this.score);
            values.put("pmScore", this.pmScore);
            values.put("vocScore", this.vocScore);
            values.put("co2Score", this.co2Score);
            values.put("temperatureScore", this.temperatureScore);
            values.put("humidityScore", this.humidityScore);
            values.put("orderIndex", this.orderIndex);

            if (cursor.moveToNext()) {
                try {
                    sqLiteDatabase.update("tblKnowledgeEvent", values, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Inserted with an explicit _id so the local row key equals the id from the loaded
                // JSON.
                values.put("_id", this.id);
                try {
                    // If insertOrThrow throws, id keeps its previous value and the thumbnail path
                    // below still uses it.
                    this.id = sqLiteDatabase.insertOrThrow("tblKnowledgeEvent",
                            null, values);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();

            // Remove the cached thumbnail of this event
            File thumb = new File(context.getFilesDir().getAbsolutePath() + "/binary/ae/" + String.valueOf(this.id) + ".png");
            // Events cache thumbnails under binary/ae rather than binary/kd; for example, id 9
            // maps to filesDir/binary/ae/9.png. A missing file just makes delete return false.
            try {
                thumb.delete();
            } catch (Exception e) {

            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
