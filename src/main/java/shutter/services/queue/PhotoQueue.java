/*
 * Each row carries a position that sets its order. add gives a new row the largest position plus
 * one, moveToTail bumps attempts and moves the row past every other, and reads sort by position
 * and then _id. Pending and failed rows split on attempts compared with MAX_ATTEMPTS. open must
 * run before any other call, because it sets the database handle they all use; close releases it.
 */
package shutter.services.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shutter.services.queue.UploadQueueWorker.PhotoEntry;

/**
 * The photos waiting for upload, kept in SQLite so that they outlive the process. Entries are
 * taken in order; a failed attempt puts an entry last, and after MAX_ATTEMPTS attempts it is
 * failed: out of the pending list until markFailedAsClean.
 */
public class PhotoQueue {
    static final int MAX_ATTEMPTS = 3;

    private static final String TABLE = "photo_queue";
    private static final String[] COLUMNS = {"shoot_id", "photo_id", "file_name", "rotation", "format", "size", "_id", "attempts"};
    /**
     * The one selection argument for every attempts comparison, so all queries split at the same
     * threshold, 3.
     */
    private static final String[] MAX = {String.valueOf(MAX_ATTEMPTS)};

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public PhotoQueue(Context context) {
        // Version 1 with an empty onUpgrade, so the schema is only the one created below.
        helper = new SQLiteOpenHelper(context, "upload_queue.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // position has no default, so every insert must supply it, as add does.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, shoot_id INTEGER NOT NULL,"
                        + " photo_id TEXT NOT NULL, file_name TEXT NOT NULL, rotation INTEGER NOT NULL, format INTEGER NOT NULL,"
                        + " size INTEGER NOT NULL, attempts INTEGER NOT NULL, position INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * getWritableDatabase creates the table on first use.
     */
    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public boolean add(PhotoEntry entry) {
        ContentValues values = new ContentValues();
        values.put("shoot_id", entry.getShootId());
        values.put("photo_id", entry.getPhotoId());
        values.put("file_name", entry.getFileName());
        values.put("rotation", entry.getRotation());
        values.put("format", entry.getFormat());
        values.put("size", entry.getSize());
        values.put("attempts", entry.getAttempts());
        // An empty table gives IFNULL(NULL, 0) + 1 = 1; with positions 1 to 5 present, the new row
        // gets 6.
        values.put("position", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(position), 0) + 1 FROM " + TABLE, null));
        // insert returns -1 on failure, for example when a null photo_id or file_name meets NOT
        // NULL.
        return db.insert(TABLE, null, values) != -1;
    }

    public List<PhotoEntry> getPending() {
        return query("attempts < ?");
    }

    public List<PhotoEntry> getFailed() {
        return query("attempts >= ?");
    }

    private List<PhotoEntry> query(String selection) {
        List<PhotoEntry> entries = new ArrayList<>();
        // Sorting by position and then _id keeps rows with equal positions in insertion order.
        try (Cursor c = db.query(TABLE, COLUMNS, selection, MAX, null, null, "position, _id")) {
            while (c.moveToNext()) {
                // The indexes follow COLUMNS, 0 for shoot_id through 7 for attempts, and the
                // PhotoEntry arguments must keep that order. position is not read.
                entries.add(new PhotoEntry(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                        c.getInt(5), c.getLong(6), c.getInt(7)));
            }
        }
        return entries;
    }

    /**
     * Counts one shoot's pending rows; a shoot with none gives 0.
     */
    public int getPendingCount(int shootId) {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE, "shoot_id = ? AND attempts < ?",
                new String[]{String.valueOf(shootId), MAX[0]});
    }

    /**
     * Shoot id to the number of its pending photos.
     */
    public Map<Integer, Integer> getPendingCounts() {
        Map<Integer, Integer> counts = new HashMap<>();
        // Shoots with no pending rows are left out of the map, not mapped to 0.
        try (Cursor c = db.rawQuery("SELECT shoot_id, COUNT(*) FROM " + TABLE + " WHERE attempts < ? GROUP BY shoot_id", MAX)) {
            while (c.moveToNext()) {
                counts.put(c.getInt(0), c.getInt(1));
            }
        }
        return counts;
    }

    /**
     * Deleting an _id that does not exist changes nothing.
     */
    public void remove(Long id) {
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Counts a failed attempt and puts the entry last.
     */
    public void moveToTail(Long id) {
        // The subquery reads MAX(position) over all rows, so the entry lands after every other.
        // For example, with positions 1, 2 and 3, a failure of the first gives it position 4 and
        // attempts 1. Once attempts reaches 3, the row drops out of getPending.
        db.execSQL("UPDATE " + TABLE + " SET attempts = attempts + 1, position = (SELECT MAX(position) + 1 FROM " + TABLE
                + ") WHERE _id = ?", new Object[]{id});
    }

    /**
     * Makes failed entries pending again; answers how many there were.
     */
    public int markFailedAsClean() {
        ContentValues values = new ContentValues();
        values.put("attempts", 0);
        // Leaves each row's position as it is, so revived rows sort by the place their last
        // failure gave them. Returns the number of rows changed.
        return db.update(TABLE, values, "attempts >= ?", MAX);
    }
}
