/*
 * Defines and creates the local SQLite schema for saved e-shopping items in "eshoppings.db": one
 * item table plus side tables for images, categories and links keyed by `eid`, and lookup tables
 * for categories and sources. `SQLiteOpenHelper` calls `onCreate` on first open, and `onUpgrade`
 * when `DB_VERSION` is raised. An upgrade does not migrate rows; it drops and recreates every
 * table, so stored data is lost.
 */
package com.velnelin.bargains_tw.io.eshoppings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FaveEShoppingsDBHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String
            DB_NAME = "eshoppings.db",
            DB_CREATE_ESHOPPINGS_ITEMS =
                    "CREATE TABLE eshoppings_items (eid TEXT PRIMARY KEY, title TEXT, source_alias TEXT, date_start DATE, date_end DATE, date_expired DATE, content TEXT, pageviews INTEGER, url TEXT, updated_at DATETIME);",
            DB_CREATE_ESHOPPINGS_ITEMS_INDEX =
                    "CREATE INDEX eshoppings_items_index on eshoppings_items (eid)",
            DB_CREATE_ESHOPPINGS_ITEM_IMAGES =
                    "CREATE TABLE eshoppings_item_images (eid TEXT, title TEXT, url TEXT);",
            DB_CREATE_ESHOPPINGS_ITEM_CATEGORIES =
                    "CREATE TABLE eshoppings_item_categories (eid TEXT, calias TEXT);",
            DB_CREATE_ESHOPPINGS_ITEM_LINKS =
                    "CREATE TABLE eshoppings_item_links (eid TEXT, title TEXT, url TEXT);",
            DB_CREATE_ESHOPPINGS_CATEGORIES =
                    "CREATE TABLE eshoppings_categories (title TEXT, alias TEXT PRIMARY KEY);",
            DB_CREATE_ESHOPPINGS_SOURCES =
                    "CREATE TABLE eshoppings_sources (title TEXT, alias TEXT PRIMARY KEY);",
            DB_DROP_ESHOPPINGS_ITEMS = "DROP TABLE IF EXISTS eshoppings_items",
            DB_DROP_ESHOPPINGS_ITEMS_INDEX = "DROP INDEX IF EXISTS eshoppings_items_index",
            DB_DROP_ESHOPPINGS_ITEM_IMAGES = "DROP TABLE IF EXISTS eshoppings_item_images",
            DB_DROP_ESHOPPINGS_ITEM_CATEGORIES =
                    "DROP TABLE IF EXISTS eshoppings_item_categories",
            DB_DROP_ESHOPPINGS_ITEM_LINKS = "DROP TABLE IF EXISTS eshoppings_item_links",
            DB_DROP_ESHOPPINGS_CATEGORIES = "DROP TABLE IF EXISTS eshoppings_categories",
            DB_DROP_ESHOPPINGS_SOURCES = "DROP TABLE IF EXISTS eshoppings_sources";
    /**
     * Public table names for callers building queries; each must stay identical to the name used
     * in the matching CREATE and DROP statements above.
     */
    public static final String
            DB_TABLE_ESHOPPINGS_ITEMS = "eshoppings_items",
            DB_TABLE_ESHOPPINGS_ITEMS_INDEX = "eshoppings_items_index",
            DB_TABLE_ESHOPPINGS_ITEM_IMAGES = "eshoppings_item_images",
            DB_TABLE_ESHOPPINGS_ITEM_CATEGORIES = "eshoppings_item_categories",
            DB_TABLE_ESHOPPINGS_ITEM_LINKS = "eshoppings_item_links",
            DB_TABLE_ESHOPPINGS_CATEGORIES = "eshoppings_categories",
            DB_TABLE_ESHOPPINGS_SOURCES = "eshoppings_sources";
    private Context mContext;

    public FaveEShoppingsDBHelper (Context context) {
        // Passing `DB_VERSION` is what lets the framework compare the stored schema version and
        // call `onUpgrade` when this constant grows.
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEMS);
        // The index must be created after `eshoppings_items`, since it refers to that table.
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEMS_INDEX);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_IMAGES);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_CATEGORIES);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_LINKS);
        db.execSQL(DB_CREATE_ESHOPPINGS_CATEGORIES);
        db.execSQL(DB_CREATE_ESHOPPINGS_SOURCES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any raise of `DB_VERSION` takes this path, e.g. going from 1 to 2 wipes all saved items
        // and categories.
        if (oldVersion < newVersion)
            rebuildDB(db);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Drops each table before recreating it so that CREATE does not fail on existing tables;
     * callers outside upgrades can also use it to reset everything.
     */
    public void rebuildDB(SQLiteDatabase db) {
        db.execSQL(DB_DROP_ESHOPPINGS_ITEMS);
        // Dropping `eshoppings_items` already removes its index in SQLite; IF EXISTS keeps this
        // second drop from failing.
        db.execSQL(DB_DROP_ESHOPPINGS_ITEMS_INDEX);
        db.execSQL(DB_DROP_ESHOPPINGS_ITEM_IMAGES);
        db.execSQL(DB_DROP_ESHOPPINGS_ITEM_CATEGORIES);
        db.execSQL(DB_DROP_ESHOPPINGS_ITEM_LINKS);
        db.execSQL(DB_DROP_ESHOPPINGS_CATEGORIES);
        db.execSQL(DB_DROP_ESHOPPINGS_SOURCES);

        db.execSQL(DB_CREATE_ESHOPPINGS_ITEMS);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEMS_INDEX);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_IMAGES);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_CATEGORIES);
        db.execSQL(DB_CREATE_ESHOPPINGS_ITEM_LINKS);
        db.execSQL(DB_CREATE_ESHOPPINGS_CATEGORIES);
        db.execSQL(DB_CREATE_ESHOPPINGS_SOURCES);
    }
}
