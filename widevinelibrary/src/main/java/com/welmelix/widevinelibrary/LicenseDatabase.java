/*
 * Keeps three SQLite tables. Offline license rows are looked up by content id and site id. The
 * secure-time row, one per owner, stores time and tick count as strings encrypted by
 * SkbCryptoHelper. The site id and SDK code come from the last passed licence check. Tick values
 * go through tickValues on write and decryptLong on read, both using the kept context. reset
 * removes one owner's tick row and empties the other two tables.
 */
package com.welmelix.widevinelibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own store: offline licenses by content and site, the secure time (kept encrypted
 * through SkbCryptoHelper) and what the SDK licence check learned.
 */
class LicenseDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "welmelix_license.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LICENSE = "license";
    private static final String TABLE_TICK = "tick";
    private static final String TABLE_AUTH = "auth";

    private final Context context;

    LicenseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context is kept when there is one, so the helper does not hold an
        // activity. It is the context handed to SkbCryptoHelper on every encrypt and decrypt.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // contentIndex autoincrements, so a later insert for the same content and site gets a
        // larger index. Dates and durations are stored as text.
        db.execSQL("CREATE TABLE " + TABLE_LICENSE + " (contentIndex INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " siteId TEXT, keySetId TEXT, cid TEXT, registeredDate TEXT, playbackDuration TEXT,"
                + " licenseDuration TEXT, offlineLicenseExpireDate TEXT)");
        // owner is the primary key. An insert for an owner that already has a row fails (insert
        // returns -1), and updateTickRecord is needed instead.
        db.execSQL("CREATE TABLE " + TABLE_TICK + " (owner TEXT PRIMARY KEY, secureTime TEXT, tickCount TEXT)");
        // siteId as primary key lets saveAuthInfo replace the row of a site that is saved again
        // instead of failing.
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (siteId TEXT PRIMARY KEY, sdkCode TEXT)");
    }

    /**
     * SQLiteOpenHelper runs onCreate only for a new database, and this does nothing, so raising
     * DATABASE_VERSION leaves existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    LicenseRecord findLicense(String cid, String siteId) {
        // Nothing prevents several rows for one content and site. Sorting by contentIndex
        // descending with limit 1 returns the newest, and no match gives null.
        try (Cursor cursor = getReadableDatabase().query(TABLE_LICENSE, null, "cid = ? AND siteId = ?",
                new String[] {cid, siteId}, null, null, "contentIndex DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LicenseRecord record = new LicenseRecord();
            record.contentIndex = cursor.getInt(cursor.getColumnIndexOrThrow("contentIndex"));
            record.siteId = cursor.getString(cursor.getColumnIndexOrThrow("siteId"));
            record.keySetId = cursor.getString(cursor.getColumnIndexOrThrow("keySetId"));
            record.cid = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
            record.registeredDate = cursor.getString(cursor.getColumnIndexOrThrow("registeredDate"));
            record.playbackDuration = cursor.getString(cursor.getColumnIndexOrThrow("playbackDuration"));
            record.licenseDuration = cursor.getString(cursor.getColumnIndexOrThrow("licenseDuration"));
            record.offlineLicenseExpireDate = cursor.getString(cursor.getColumnIndexOrThrow("offlineLicenseExpireDate"));
            return record;
        }
    }

    long insertLicense(LicenseRecord record) {
        ContentValues values = new ContentValues();
        values.put("siteId", record.siteId);
        values.put("keySetId", record.keySetId);
        values.put("cid", record.cid);
        values.put("registeredDate", record.registeredDate);
        values.put("playbackDuration", record.playbackDuration);
        values.put("licenseDuration", record.licenseDuration);
        values.put("offlineLicenseExpireDate", record.offlineLicenseExpireDate);
        return getWritableDatabase().insert(TABLE_LICENSE, null, values);
    }

    int deleteLicense(String cid, String siteId) {
        return getWritableDatabase().delete(TABLE_LICENSE, "cid = ? AND siteId = ?", new String[] {cid, siteId});
    }

    int deleteAllLicenses(String siteId) {
        return getWritableDatabase().delete(TABLE_LICENSE, "siteId = ?", new String[] {siteId});
    }

    /**
     * @return the stored secure time, or null when none is stored
     * @throws DatabaseDecryptException when the stored values no longer decrypt
     */
    TickRecord getTickRecord() throws DatabaseDecryptException {
        String owner;
        String secureTime;
        String tickCount;
        // The query has no owner filter and no ordering, so with rows for several owners SQLite
        // decides which one comes back.
        try (Cursor cursor = getReadableDatabase().query(TABLE_TICK, null, null, null, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            owner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
            secureTime = cursor.getString(cursor.getColumnIndexOrThrow("secureTime"));
            tickCount = cursor.getString(cursor.getColumnIndexOrThrow("tickCount"));
        }
        TickRecord record = new TickRecord();
        record.owner = owner;
        record.secureTime = decryptLong(secureTime);
        record.tickCount = decryptLong(tickCount);
        return record;
    }

    long insertTickRecord(TickRecord record) {
        return getWritableDatabase().insert(TABLE_TICK, null, tickValues(record));
    }

    int updateTickRecord(TickRecord record) {
        // Returns the number of rows changed, which is 0 when the owner has no row yet.
        return getWritableDatabase().update(TABLE_TICK, tickValues(record), "owner = ?", new String[] {record.owner});
    }

    /** Keeps the site id (name) and SDK code (value) that a successful licence check returned. */
    void saveAuthInfo(StringPair siteIdAndSdkCode) {
        ContentValues values = new ContentValues();
        values.put("siteId", siteIdAndSdkCode.name);
        values.put("sdkCode", siteIdAndSdkCode.value);
        getWritableDatabase().insertWithOnConflict(TABLE_AUTH, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The site id (name) and SDK code (value) of the last successful licence check, or null. */
    StringPair getAuthInfo() {
        // With several sites stored, the last saved wins, since a replaced row is reinserted with
        // a new, higher rowid.
        try (Cursor cursor = getReadableDatabase().query(TABLE_AUTH, null, null, null, null, null, "rowid DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StringPair pair = new StringPair();
            pair.name = cursor.getString(cursor.getColumnIndexOrThrow("siteId"));
            pair.value = cursor.getString(cursor.getColumnIndexOrThrow("sdkCode"));
            return pair;
        }
    }

    /** Starts over: the owner's secure time, every stored license and the licence check's record go. */
    void reset(String owner) {
        SQLiteDatabase db = getWritableDatabase();
        // Only this owner's tick row goes, while license and auth rows are removed for every site.
        db.delete(TABLE_TICK, "owner = ?", new String[] {owner});
        db.delete(TABLE_LICENSE, null, null);
        db.delete(TABLE_AUTH, null, null);
    }

    private ContentValues tickValues(TickRecord record) {
        SkbCryptoHelper crypto = SkbCryptoHelper.getInstance();
        ContentValues values = new ContentValues();
        values.put("owner", record.owner);
        // Numbers are written as decimal text before encryption, so 42 is stored as the encrypted
        // string "42", and decryptLong reverses this.
        values.put("secureTime", crypto.encryptString(context, Long.toString(record.secureTime)));
        values.put("tickCount", crypto.encryptString(context, Long.toString(record.tickCount)));
        return values;
    }

    private long decryptLong(String encrypted) throws DatabaseDecryptException {
        String plain = SkbCryptoHelper.getInstance().decryptString(context, encrypted);
        try {
            // Null, empty or non-numeric decrypted text throws NumberFormatException here. It is
            // wrapped so callers see a single DatabaseDecryptException.
            return Long.parseLong(plain);
        } catch (NumberFormatException e) {
            throw new DatabaseDecryptException(e);
        }
    }
}
