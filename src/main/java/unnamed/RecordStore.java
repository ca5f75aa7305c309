package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import midlet.android.DbHelper;
import midlet.android.J2MEProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Every store shares one SQLite table, rms, and rows are separated by the name column. Each
 * operation opens its own connection and closes it in finally.
 */
public class RecordStore {

    private DbHelper dbHelper;
    private SQLiteDatabase db;
    private List records;
    private boolean writable;
    private String storeName;
    private Cursor cursor;

    /**
     * The database is not touched here. create and authmode are only logged, so opening a store
     * that does not exist does not fail.
     */
    private RecordStore(String recordStoreName, boolean create,
            int authmode, boolean writable) {
        this.storeName = recordStoreName;
        this.writable = writable;
        this.records = new ArrayList();
        this.writable = writable;

        Log.v("new RecordStore()", recordStoreName);
        Log.v("new RecordStore()", "create: " + create);
        Log.v("new RecordStore()", "authmode: " + authmode);
        Log.v("new RecordStore()", "writable: " + writable);
    }

    /**
     * This call is equivalent to open(recordStoreName, createIfNecessary, 1, true);
     */
    public static RecordStore open(String recordStoreName,
            boolean createIfNecessary) {
        return open(recordStoreName, createIfNecessary, 1, true);
    }

    /**
     * Returns a record store with the specified name
     * 
     * @return The RecordStore object corresponding to the recordset that was
     * opened
     */
    public static RecordStore open(String recordStoreName,
            boolean createIfNecessary, int authmode, boolean writable) {
        return new RecordStore(recordStoreName, createIfNecessary, authmode,
                writable);
    }

    /**
     * Any open connection is closed first, so a nested call invalidates the caller's db. A new
     * DbHelper (version 3, with create and drop SQL for rms) is built on every call.
     */
    private void openDb() throws StoreNotOpenException {

        if (db != null && db.isOpen()) {
            db.close();
        }

        // id is global across all stores. record_id is numbered per store name.
        dbHelper = new DbHelper(J2MEProxy.packageName, 3,
                "create table rms "
                + "(id integer primary key autoincrement,"
                + "name text not null,"
                + "record_id integer not null,"
                + "data blob, "
                + "size integer not null);",
                "drop table rms;");


        if (writable) {
            db = dbHelper.getWritableDatabase();
            // A read-only result is only logged, so writes fail later, at insert or update.
            if (db.isReadOnly()) {
                Log.w("RecordStore.openDb()", "unable to create writable database");
            }
        } else {
            db = dbHelper.getReadableDatabase();
        }

        if (db == null || !db.isOpen()) {
            Log.w("RecordStore.openDb()", "Record store not open");
            throw new StoreNotOpenException();
        }
    }

    /**
     * With no connection open (db and dbHelper null) only the cursor is closed. The cursor belongs
     * to db, so it is closed first.
     */
    private void closeDb() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
        if (db != null) {
            db.close();
        }

        db = null;
        dbHelper = null;
    }

    /**
     * Adds the specified new record to the RecordStore
     *
     * @return The recordId of the new record
     */
    public int addRecord(byte[] data, int offset, int numBytes) throws StoreFullException, StoreNotOpenException {
        int recordId = 0;

        try {

            // getBytesAvailable and getNextRecordId open and close their own connection. They must
            // run before openDb, or they would close this method's connection and leave db null.
            if (numBytes > getBytesAvailable()) {
                Log.w("RecordStore.addrecord()", "not enough free space to save");
                throw new StoreFullException();
            }

            // The next id is max(record_id) + 1 for this store. With ids 1, 2 and 5 it is 6. If 5
            // is then deleted, the next id is 3.
            recordId = getNextRecordId();

            openDb();
            ContentValues values = new ContentValues();

            byte[] bytes = new byte[numBytes];
            // Only numBytes starting at offset are copied. An out-of-range slice throws before any
            // row is written.
            System.arraycopy(data, offset, bytes, 0, numBytes);

            values.put("name", storeName);
            values.put("record_id", recordId);
            values.put("data", bytes);
            values.put("size", numBytes);

            Log.v("RecordStore.addrecord()", data + " [" + offset + ", " + numBytes + "] " + recordId);
            db.insert("rms", "", values);

        } finally {
            closeDb();
        }

        return recordId;
    }

    /**
     * Returns an enumeration for traversing a set of records in the record
     * store in an optionally specified order
     */
    public RecordEnumeration enumerateRecords(RecordFilter filter,
            RecordComparator comparator, boolean keepUpdated)
            throws StoreNotOpenException {

        // The connection is left open for the enumeration to use.
        openDb();
        return new RecordEnumerationImpl(this, filter, comparator, keepUpdated);
    }

    /**
     * Close a record store
     */
    public void close() throws StoreNotOpenException {
        // A fresh connection is opened just to release it. This throws StoreNotOpenException if
        // the database cannot be opened.
        openDb();
        closeDb();
    }

    /**
     * Deletes the specified record from the record store
     */
    public void deleteRecord(int recordId) throws StoreNotOpenException {
        try {
            openDb();
            // The store name is bound as a parameter and the int id is inlined. A missing id
            // deletes nothing and raises no error.
            db.execSQL("delete from rms where name = ? and record_id = " + recordId, new Object[]{storeName});
        } finally {
            closeDb();
        }

    }

    /**
     * Sets the data in the specified record with the data provided
     */
    public void setRecord(int recordId, byte[] data, int offset, int numBytes)
            throws InvalidRecordIdException, StoreFullException, StoreNotOpenException {
        try {
            // The check counts all of the new bytes without subtracting the old record's size. A
            // same-size rewrite can therefore fail when the store is nearly full.
            if (numBytes > getBytesAvailable()) {
                throw new StoreFullException();
            }

            // Values are built before openDb, so a bad slice throws without opening a connection.
            ContentValues values = new ContentValues();

            byte[] bytes = new byte[numBytes];
            System.arraycopy(data, offset, bytes, 0, numBytes);

            values.put("data", bytes);
            values.put("size", numBytes);
            values.put("name", storeName);
            values.put("record_id", recordId);

            Log.v("RecordStore.setRecord()", data + " [" + offset + ", " + numBytes + "] " + recordId);

            openDb();

            // Zero updated rows means this store has no such record_id.
            if (db.update("rms", values, "name = ? and record_id = " + recordId, new String[]{storeName}) == 0) {
                throw new InvalidRecordIdException();
            }
        } finally {
            closeDb();
        }
    }

    /**
     * Returns the number of records currently in the dataset
     *
     * @return Number of records currently in the record store
     */
    public int getNumRecords() throws StoreNotOpenException {
        int count = 0;
        try {
            openDb();
            Log.v("RecordStore.getNumRecords()", "get record count");
            cursor = db.rawQuery("select count(*) from rms where name = ?", new String[]{storeName});

            // count(*) always returns exactly one row.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                Log.v("RecordStore.getNumRecords()", "total of " + count + " records");
            } else {
                cursor.close();
                count = 0;
            }
        } finally {
            closeDb();
        }

        return count;
    }

    /**
     * Returns the data stored in a given record
     *
     * @return buffer containing the record data
     */
    public byte[] getRecord(int recordId) throws InvalidRecordIdException, StoreNotOpenException {
        byte[] bytes;
        try {

            Log.v("RecordStore.getRecord()", "record " + recordId);

            openDb();
            cursor = db.rawQuery("select data from rms where name = ? and record_id = " + recordId, new String[]{storeName});

            if (cursor.moveToFirst()) {
                // The blob comes back exactly as stored, numBytes long.
                bytes = cursor.getBlob(0);
                Log.v("RecordStore.getRecord()", "record data " + bytes);
            } else {
                Log.w("RecordStore.getRecord()", "InvalidRecordIDException " + recordId);
                throw new InvalidRecordIdException();
            }

        } finally {
            closeDb();
        }

        return bytes;
    }

    // Total size in bytes of the records in this store
    public int getRecordsSize() throws StoreNotOpenException {
        int totalSize = 0;

        try {
            openDb();
            cursor = db.rawQuery("select size from rms where name = ?", new String[]{storeName});
            // The size column is summed, so sizes 10 and 30 give 40. An empty store gives 0
            // because the loop never runs.
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            for (int i = 0; i < rowCount; i++) {
                totalSize += cursor.getInt(0);
                cursor.moveToNext();
            }

        } finally {
            closeDb();
        }

        return totalSize;
    }

    /**
     * Returns the amount of space, in bytes, available in this record store
     *
     * @return number of bytes available
     */
    public int getBytesAvailable() throws StoreNotOpenException {
        openDb();
        // Java evaluates the left operand first, so the limit is read before getRecordsSize
        // reopens and closes the connection.
        long available = db.getMaximumSize() - getRecordsSize();

        // Large SQLite limits are capped to fit the int return value.
        if (available > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        closeDb();
        return (int) available;
    }

    /**
     * Returns the nextRecordId currently available to a MIDlet suite that
     * uses this RecordStore
     *
     * @return next record ID
     */
    public int getNextRecordId() throws StoreNotOpenException {

        try {
            openDb();
            cursor = db.rawQuery("select max(record_id) from rms where name = ?", new String[]{storeName});
            int nextId = 1;

            if (cursor.moveToFirst()) {
                // An empty store's max() is NULL, which is read as 0, so the first id is 1.
                nextId = cursor.getInt(0) + 1;
            }

            return nextId;

        } finally {
            closeDb();
        }

    }
}
