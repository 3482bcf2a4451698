/*
 * Mirrors a knowledge-center category tree between server JSON and SQLite. loadFromServer parses a
 * category and, recursively, its nested sub-categories, documents and events. Where the JSON
 * leaves out a nested item's parent or category id, it fills in the enclosing category's id.
 * persistance then writes that tree top-down, starting with the category's own row.
 * loadFromDatabase reads only one row's scalar fields, so a category built that way has empty
 * lists and persisting it writes just its own row.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of one knowledge-center category, stored in tblKnowledgeCategory. A root category has
 * parent_id -1. The server sends a category with its sub-categories, documents and events nested
 * in the arrays "category", "document" and "event"; they are stored with it.
 */
public class KnowledgeCategory {
    /**
     * Stays 0 when the source JSON has no id key, and persistance then writes nothing.
     */
    private int id;
    private int parent_id = -1;
    private String title;
    private String description;
    private int orderIndex;
    private String status;

    /**
     * Filled only by loadFromServer; persistance saves each entry after this category's own row.
     */
    private List<KnowledgeCategory> children = new ArrayList<KnowledgeCategory>();
    private List<KnowledgeDocument> documents = new ArrayList<KnowledgeDocument>();
    private List<KnowledgeEvent> events = new ArrayList<KnowledgeEvent>();

    public int getId() {
        return id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Upserts this category by id, then the documents, events and sub-categories that came with
     * it. Ids of 0 or below are ignored, as in KnowledgeDocument.
     */
    public void persistance(Context context) {
        // An id of 0 or below also skips the nested items, since their loops sit inside this
        // check.
        if (this.id > 0) {
            SQLiteOpenHelper sqLiteOpenHelper = R2DatabaseHelper.getR2Database(context);
            SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.getWritableDatabase();
            // Looks up the row first, so the write below is either an update or an insert.
            Cursor cursor = sqLiteDatabase.query("tblKnowledgeCategory", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(this.id)}, null, null, "");

            ContentValues values = new ContentValues();
            values.put("parent_id", this.parent_id);
            values.put("title", this.title);
            values.put("description", this.description);
            values.put("orderIndex", this.orderIndex);
            values.put("status", this.status);

            if (cursor.moveToNext()) {
                try {
                    // Updates by the id just read back, which equals this.id; _id is not in
                    // values, so the key column itself is left untouched.
                    sqLiteDatabase.update("tblKnowledgeCategory", values, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // _id is added only for a new row.
                values.put("_id", this.id);
                try {
                    sqLiteDatabase.insertOrThrow("tblKnowledgeCategory", null, values);
                } catch (Exception ex) {
                    // A failed write is printed and swallowed, and the nested items below are
                    // still persisted.
                    ex.printStackTrace();
                }
            }
            cursor.close();

            // Documents, then events, then each child recursively, depth first. For category 5
            // with document 3 and child 7, the rows go 5, document 3, 7, then 7's own items.
            for (KnowledgeDocument kd : documents) {
                kd.persistance(context);
            }
            for (KnowledgeEvent ae : events) {
                ae.persistance(context);
            }
            for (KnowledgeCategory kc : children) {
                kc.persistance(context);
            }
        }
    }

    /**
     * Returns an empty category with id 0 when "_id" is absent, and null when a present value has
     * the wrong type.
     */
    public static KnowledgeCategory loadFromDatabase(JSONObject databaseObject) {
        KnowledgeCategory kc = new KnowledgeCategory();
        try {
            // Without _id no other key is read, so every field keeps its default: id 0, parent_id
            // -1, nulls.
            if (databaseObject.has("_id")) {
                kc.id = databaseObject.getInt("_id");
                if (databaseObject.has("parent_id")) {
                    kc.parent_id = databaseObject.getInt("parent_id");
                }
                if (databaseObject.has("title")) {
                    kc.title = databaseObject.getString("title");
                }
                if (databaseObject.has("description")) {
                    kc.description = databaseObject.getString("description");
                }
                if (databaseObject.has("orderIndex")) {
                    kc.orderIndex = databaseObject.getInt("orderIndex");
                }
                if (databaseObject.has("status")) {
                    kc.status = databaseObject.getString("status");
                }
            }
        } catch (Exception e) {
            // A value that getInt or getString cannot convert throws JSONException, and the partly
            // filled object is dropped.
            kc = null;
        }

        return kc;
    }

    /**
     * A type error throws JSONException to the caller. Nested items that name no parent get this
     * category as theirs.
     */
    public static KnowledgeCategory loadFromServer(JSONObject jsonObject) throws JSONException {
        KnowledgeCategory kc = new KnowledgeCategory();

        // Without id nothing is read, not even the nested arrays, and persistance skips the id-0
        // result.
        if (jsonObject.has("id")) {
            kc.id = jsonObject.getInt("id");
            if (jsonObject.has("parent_id")) {
                kc.parent_id = jsonObject.getInt("parent_id");
            }
            if (jsonObject.has("title")) {
                kc.title = jsonObject.getString("title");
            }
            if (jsonObject.has("description")) {
                kc.description = jsonObject.getString("description");
            }
            if (jsonObject.has("orderIndex")) {
                kc.orderIndex = jsonObject.getInt("orderIndex");
            }
            if (jsonObject.has("status")) {
                kc.status = jsonObject.getString("status");
            }
            JSONArray array = jsonObject.optJSONArray("category");
            // The null test in the loop condition makes an absent array behave as an empty one.
            for (int i = 0; array != null && i < array.length(); i++) {
                // Parses the child's own nested arrays before it is added; a JSONException
                // anywhere below ends the whole parse.
                KnowledgeCategory child = loadFromServer(array.getJSONObject(i));
                // An explicit parent_id in the child's JSON wins, even when it differs from this
                // id. For example, {"id":5,"category":[{"id":7}]} gives child 7 parent_id 5.
                if (!array.getJSONObject(i).has("parent_id")) {
                    child.parent_id = kc.id;
                }
                kc.children.add(child);
            }
            array = jsonObject.optJSONArray("document");
            for (int i = 0; array != null && i < array.length(); i++) {
                KnowledgeDocument kd = KnowledgeDocument.loadFromServer(array.getJSONObject(i));
                // As with children, a category_id present in the document's own JSON is kept.
                if (!array.getJSONObject(i).has("category_id")) {
                    kd.setCategory_id(kc.id);
                }
                kc.documents.add(kd);
            }
            array = jsonObject.optJSONArray("event");
            for (int i = 0; array != null && i < array.length(); i++) {
                KnowledgeEvent ae = KnowledgeEvent.loadFromServer(array.getJSONObject(i));
                if (!array.getJSONObject(i).has("category_id")) {
                    ae.setCategory_id(kc.id);
                }
                kc.events.add(ae);
            }
        }

        return kc;
    }
}
