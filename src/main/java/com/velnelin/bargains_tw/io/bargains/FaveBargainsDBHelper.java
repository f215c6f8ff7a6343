/*
 * Defines and maintains the SQLite schema of a local bargains database. A main item table is keyed
 * by bid, and child tables repeat bid once per image, place, category, phone, address or link. Two
 * lookup tables hold places and categories keyed by alias. onCreate builds all ten tables and the
 * index on a fresh database. When the stored version is below DB_VERSION, onUpgrade calls
 * rebuildDB, which drops every table and recreates the same schema, so an upgrade discards all
 * stored rows rather than migrating them.
 */
package com.velnelin.bargains_tw.io.bargains;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FaveBargainsDBHelper extends SQLiteOpenHelper {

	public final static String DB_TABLE_BARGAINS_ITEMS = "bargains_items";
	public final static String DB_TABLE_BARGAINS_ITEMS_INDEX = "bargains_items_index";
	public final static String DB_TABLE_BARGAINS_ITEM_ADDRESSES = "bargains_item_addresses";
	public final static String DB_TABLE_BARGAINS_ITEM_CATEGORIES = "bargains_item_categories";
	public final static String DB_TABLE_BARGAINS_ITEM_IMAGES = "bargains_item_images";
	public final static String DB_TABLE_BARGAINS_ITEM_LINKS = "bargains_item_links";
	public final static String DB_TABLE_BARGAINS_ITEM_PHONES = "bargains_item_phones";
	public final static String DB_TABLE_BARGAINS_ITEM_PLACES = "bargains_item_places";
	public final static String DB_TABLE_BARGAINS_PLACES = "bargains_places";
	public final static String DB_TABLE_BARGAINS_CATEGORIES = "bargains_categories";
	
	/**
	 * bid is the primary key, so a second insert with the same bid fails unless a conflict
	 * strategy is used. SQLite gives date_start, date_end and updated_at numeric affinity from
	 * their declared types, and no date format is enforced.
	 */
	private final static String DB_CREATE_BARGAINS_ITEMS = "CREATE TABLE " + DB_TABLE_BARGAINS_ITEMS + " "
			+ "(bid TEXT PRIMARY KEY, "
			+ "title TEXT, date_start DATE, date_end DATE, content TEXT, pageviews INTEGER, "
			+ "url TEXT, updated_at DATETIME);";
	
	private final static String DB_CREATE_BARGAINS_ITEMS_INDEX = "CREATE INDEX " + DB_TABLE_BARGAINS_ITEMS_INDEX 
									+ " on " + DB_TABLE_BARGAINS_ITEMS + " (bid)";

	/**
	 * Child tables have no key or uniqueness constraint, so one bid can appear any number of times
	 * and duplicate rows are kept. Deleting an item does not remove these rows by itself.
	 */
	private final static String DB_CREATE_BARGAINS_ITEM_IMAGES = "CREATE TABLE "
			+ DB_TABLE_BARGAINS_ITEM_IMAGES 
			+ " (bid TEXT, title TEXT, url TEXT);";
	
	/**
	 * Pairs an item's bid with an alias value in palias. No foreign key ties it to
	 * bargains_places, so consistency depends on the code that writes the rows.
	 */
	private final static String DB_CREATE_BARGAIN_ITEM_PLACES = "CREATE TABLE "
			+ DB_TABLE_BARGAINS_ITEM_PLACES 
			+ " (bid TEXT, palias TEXT);";

	private final static String DB_CREATE_BARGAIN_ITEM_CATEGORIES = "CREATE TABLE "
			+ DB_TABLE_BARGAINS_ITEM_CATEGORIES 
			+ " (bid TEXT, calias TEXT);";
	
	private final static String DB_CREATE_BARGAINS_ITEM_ADDRESSES = "CREATE TABLE " 
			+ DB_TABLE_BARGAINS_ITEM_ADDRESSES 
			+ " (bid TEXT, title TEXT, info TEXT);";

	private final static String DB_CREATE_BARGAINS_ITEM_PHONES = "CREATE TABLE " 
			+ DB_TABLE_BARGAINS_ITEM_PHONES 
			+ " (bid TEXT, title TEXT, number TEXT);";
	
	private final static String DB_CREATE_BARGAINS_ITEM_LINKS = "CREATE TABLE " 
			+ DB_TABLE_BARGAINS_ITEM_LINKS 
			+ " (bid TEXT, title TEXT, url TEXT);";
	
	/**
	 * alias is the primary key, so each place alias is stored once, and the categories table below
	 * follows the same rule.
	 */
	private final static String DB_CREATE_BARGAINS_PLACES = "CREATE TABLE " 
			+ DB_TABLE_BARGAINS_PLACES 
			+ " (title TEXT, alias TEXT PRIMARY KEY);";
	
	private final static String DB_CREATE_BARGAINS_CATEGORIES = "CREATE TABLE " 
			+ DB_TABLE_BARGAINS_CATEGORIES
			+ " (title TEXT, alias TEXT PRIMARY KEY);";
	
	private final static String DB_DROP_BARGAINS_ITEMS = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEMS;
	private final static String DB_DROP_BARGAINS_ITEMS_INDEX = "DROP INDEX IF EXISTS " + DB_TABLE_BARGAINS_ITEMS_INDEX;
	private final static String DB_DROP_BARGAINS_ITEM_ADDRESSES = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_ADDRESSES;
	private final static String DB_DROP_BARGAINS_ITEM_CATEGORIES  = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_CATEGORIES;
	private final static String DB_DROP_BARGAINS_ITEM_IMAGES = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_IMAGES;
	private final static String DB_DROP_BARGAINS_ITEM_LINKS = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_LINKS;
	private final static String DB_DROP_BARGAINS_ITEM_PHONES = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_PHONES;
	private final static String DB_DROP_BARGAINS_ITEM_PLACES  = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_ITEM_PLACES;
	private final static String DB_DROP_BARGAINS_PLACES  = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_PLACES;
	private final static String DB_DROP_BARGAINS_CATEGORIES  = "DROP TABLE IF EXISTS " + DB_TABLE_BARGAINS_CATEGORIES;
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
	 * the database is opened, which wipes and rebuilds every table.
	 */
	private final static int DB_VERSION = 7;
	private final static String DB_NAME = "bargains.db";

	private Context mContext;

	public FaveBargainsDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The index must be created after the items table it refers to, while the remaining tables
		// can be created in any order.
		db.execSQL(DB_CREATE_BARGAINS_ITEMS);
		db.execSQL(DB_CREATE_BARGAINS_ITEMS_INDEX);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_IMAGES);
		db.execSQL(DB_CREATE_BARGAIN_ITEM_PLACES);
		db.execSQL(DB_CREATE_BARGAIN_ITEM_CATEGORIES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_PHONES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_ADDRESSES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_LINKS);
		db.execSQL(DB_CREATE_BARGAINS_PLACES);
		db.execSQL(DB_CREATE_BARGAINS_CATEGORIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			rebuildDB(db);
		}
	}
	
	@Override
    public synchronized void close() {
        super.close();
    }
	
	/**
	 * Drops must come before creates because none of the CREATE TABLE statements use IF NOT
	 * EXISTS, so each would fail on an existing table. IF EXISTS lets the drops also run on a
	 * partly built database. Dropping the items table already removes its index, so the later
	 * index drop finds nothing and still succeeds.
	 */
	public void rebuildDB(SQLiteDatabase db) {
        db.execSQL(DB_DROP_BARGAINS_ITEMS);
        db.execSQL(DB_DROP_BARGAINS_ITEMS_INDEX);
        db.execSQL(DB_DROP_BARGAINS_ITEM_IMAGES);
        db.execSQL(DB_DROP_BARGAINS_ITEM_PLACES);
        db.execSQL(DB_DROP_BARGAINS_ITEM_CATEGORIES);
        db.execSQL(DB_DROP_BARGAINS_ITEM_PHONES);
        db.execSQL(DB_DROP_BARGAINS_ITEM_ADDRESSES);
        db.execSQL(DB_DROP_BARGAINS_ITEM_LINKS);
        db.execSQL(DB_DROP_BARGAINS_PLACES);
        db.execSQL(DB_DROP_BARGAINS_CATEGORIES);
        
        db.execSQL(DB_CREATE_BARGAINS_ITEMS);
		db.execSQL(DB_CREATE_BARGAINS_ITEMS_INDEX);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_IMAGES);
		db.execSQL(DB_CREATE_BARGAIN_ITEM_PLACES);
		db.execSQL(DB_CREATE_BARGAIN_ITEM_CATEGORIES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_PHONES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_ADDRESSES);
		db.execSQL(DB_CREATE_BARGAINS_ITEM_LINKS);
		db.execSQL(DB_CREATE_BARGAINS_PLACES);
		db.execSQL(DB_CREATE_BARGAINS_CATEGORIES);
    }
}
