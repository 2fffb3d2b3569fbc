/*
 * Stores delivery data in a local SQLite database with three tables: orders kept as whole JSON
 * plus a few searchable columns, queued HTTP requests (url and body) to send later, and file names
 * of images waiting for upload. Most readers of the orders table return only rows whose created_at
 * falls on the current UTC day. They parse json_data back into Order objects with Gson and skip
 * rows that fail to parse. Any change to an order deletes and re-inserts its row, which also
 * resets created_at. The offline request table has no key, so a queued request is found again by
 * its url and created_at pair.
 */
package in.teltevan.deliveryguy.Data.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import in.teltevan.deliveryguy.Data.Model.GridOrder;
import in.teltevan.deliveryguy.Data.Model.OfflineOrder;
import in.teltevan.deliveryguy.Data.Model.Order;

import java.util.ArrayList;

/**
 * One helper serves all three tables. SQLiteOpenHelper opens the file lazily and caches the
 * connection, so each method's call to getWritableDatabase or getReadableDatabase returns the same
 * open database.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DELIVERED = "DELIVERED";
    private static final String DELIVERYATTEMPTED = "DELIVERYATTEMPTED";
    private static final String INTRANSIT = "INTRANSIT";
    private static final String QUEUED = "QUEUED";
    private static final String PICKUPATTEMPTED = "PICKUPATTEMPTED";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, discarding stored orders,
     * queued requests and image names.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "ordersManager";
    private static final String TABLE_ORDERS = "orders";
    private static final String KEY_ID = "id";
    private static final String TAG = DatabaseHandler.class.getSimpleName();
    /**
     * json_data holds the full Order as JSON and is what readers parse; the other order columns
     * are copies used only for filtering and sorting.
     */
    private static final String KEY_JSON_DATA = "json_data";
    private static final String KEY_ORDER_STATUS = "order_status";
    private static final String KEY_CUSTOMER_NAME = "customer_name";
    private static final String KEY_VENDOR_NAME = "vendor_name";
    private static final String KEY_VENDOR_ID = "vendor_id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_URL = "url";
    private static final String KEY_JSON_BODY = "json_body";
    /**
     * Rebuilt at the start of each method that parses JSON; these instance fields are overwritten
     * on every such call.
     */
    Gson gson;
    GsonBuilder gsonBuilder;
    private static final String TABLE_OFFLINE_ORDERS = "offlineOrder";
    private static final String TABLE_OFFLINE_IMAGES = "offlineImages";

    /**
     * id is an INTEGER PRIMARY KEY, so each order id has at most one row. No insert below supplies
     * created_at, so SQLite fills it with the current UTC time.
     */
    String CREATE_orders_TABLE = "CREATE TABLE " + TABLE_ORDERS + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JSON_DATA + " TEXT,"
            + KEY_ORDER_STATUS + " TEXT," + KEY_VENDOR_NAME + " TEXT,"
            + KEY_CUSTOMER_NAME + " TEXT,"+ KEY_VENDOR_ID + " TEXT,"
            + KEY_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT current_timestamp)";

    /**
     * No primary key here: id falls back to its default when omitted, and several rows may share
     * url and created_at, in which case deleteOfflineOrder removes all of them.
     */
    String CREATE_offline_TABLE = "CREATE TABLE " + TABLE_OFFLINE_ORDERS + "("
            + KEY_ID + " TEXT DEFAULT ''," + KEY_ORDER_STATUS + " TEXT," + KEY_URL + " TEXT," + KEY_JSON_BODY + " TEXT,"
            + KEY_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT current_timestamp)";

    String CREATE_image_TABLE = "CREATE TABLE " + TABLE_OFFLINE_IMAGES + "("
            + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FILE_NAME + " TEXT,"
            + KEY_CREATED_AT + " TIMESTAMP NOT NULL DEFAULT current_timestamp)";

    /**
     * Projection used only for the existence check in addOrder.
     */
    private static final String[] ORDERS_COLUMN_NAMES = new String[]{
            KEY_ID,
            KEY_JSON_DATA

    };
    private static final String[] OFFLINE_COLUMN_NAMES = new String[]{
            KEY_ID,
            KEY_URL,
            KEY_JSON_BODY,
            KEY_ORDER_STATUS
    };

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Also rerun by onUpgrade after the drops, so it must create every table this class uses.
        db.execSQL(CREATE_orders_TABLE);
        db.execSQL(CREATE_offline_TABLE);
        db.execSQL(CREATE_image_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop table if exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_ORDERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OFFLINE_IMAGES);
        // Creating tables again
        onCreate(db);

    }

    /**
     * Clears the rows but keeps the table definitions, unlike onUpgrade.
     */
    public void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        //This method is to delete data from all the tables

        db.delete(TABLE_ORDERS, null, null);
        db.delete(TABLE_OFFLINE_ORDERS, null, null);
        db.delete(TABLE_OFFLINE_IMAGES, null, null);
    }

    public void removeOrders() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_ORDERS, null, null);
    }

    /**
     * id and created_at are left to the table defaults; the same file name added twice gives two
     * rows, and deleteImage then removes both.
     */
    public void addImage(String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FILE_NAME, fileName);

        db.insert(TABLE_OFFLINE_IMAGES, null, values);
    }

    /**
     * Returns file names in table order, or an empty list when none are queued.
     */
    public ArrayList<String> getAllOfflineImages() {
        ArrayList<String> imageList = new ArrayList<String>();

        String selectQuery = "SELECT  * FROM " + TABLE_OFFLINE_IMAGES;


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst() && cursor != null) {
            do {
                imageList.add(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FILE_NAME)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return imageList;
    }

    public void deleteImage(String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_OFFLINE_IMAGES, KEY_FILE_NAME + " = ?",
                new String[]{fileName});
    }

    /**
     * Issues one delete per id: ids ["7","9"] give two deletes, ids with no row delete nothing,
     * and an empty list makes no call.
     */
    public void deleteOrder(ArrayList<String> order_ids) {
        for (int i = 0; i < order_ids.size(); i++) {

            SQLiteDatabase db = this.getWritableDatabase();

            db.delete(TABLE_ORDERS, KEY_ID + " = ?",
                    new String[]{order_ids.get(i)});


        }

    }

    /**
     * Inserts or replaces by id. A lookup decides between a plain insert and updateOrder, which
     * deletes and re-inserts, so the row gets a new created_at.
     */
    public void addOrder(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_ORDERS, ORDERS_COLUMN_NAMES, "id=?"

                , new String[]{String.valueOf(order.getId())}, null, null, null, null);
        // A matching row from any day counts, so an order stored on an earlier day is replaced and
        // then shows up in today's queries.
        if (cursor == null || cursor.getCount() <= 0) {

            ContentValues values = new ContentValues();
            values.put(KEY_ID, order.getId());
            values.put(KEY_JSON_DATA, order.getJson_data());
            values.put(KEY_ORDER_STATUS, order.getStatus());
            values.put(KEY_CUSTOMER_NAME, order.getCustomer_name());
            values.put(KEY_VENDOR_NAME, order.getVendor_name());
            values.put(KEY_VENDOR_ID, order.getVendor_id());


            // Inserting Row
            db.insert(TABLE_ORDERS, null, values);
        } else updateOrder(order);
        cursor.close();

    }

    /**
     * Copies the caller's id and status. created_at is left to the column default, in the
     * 'YYYY-MM-DD HH:MM:SS' form that SQLite's current_timestamp uses.
     */
    public void addOfflineOrder(OfflineOrder order) {
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues values = new ContentValues();
        values.put(KEY_ID, order.getId());
        values.put(KEY_JSON_BODY, order.getBody());
        values.put(KEY_URL, order.getUrl());
        values.put(KEY_ORDER_STATUS, order.getStatus());


        // Inserting Row
        long s = db.insert(TABLE_OFFLINE_ORDERS, null, values);
        // insert returns the new rowid, or -1 if the row could not be inserted.
        Log.d(TAG, "newly inserted row " + s);

    }

    /**
     * Queues a request with status QUEUED and no id. It stamps created_at in ISO form with T and Z
     * from getCurrentDateTime instead of the column default, and deleteOfflineOrder must later be
     * given that exact string.
     */
    public void addOfflineOrder(String url, String body) {
        OfflineOrder order = new OfflineOrder(url, body);
        order.setCreated_at(getCurrentDateTime());
        order.setStatus(QUEUED);
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues values = new ContentValues();
        values.put(KEY_JSON_BODY, order.getBody());
        values.put(KEY_URL, order.getUrl());
        values.put(KEY_ORDER_STATUS, order.getStatus());
        values.put(KEY_CREATED_AT, order.getCreated_at());


        // Inserting Row
        long s = db.insert(TABLE_OFFLINE_ORDERS, null, values);
        Log.d(TAG, "newly inserted row " + s);

    }

    // Replaces the stored order by deleting and re-inserting it
    public void updateOrder(Order order) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Deleting first keeps the insert from clashing with the primary key. created_at is not
        // copied, so the new row takes the current time.
        db.delete(TABLE_ORDERS, KEY_ID + "=?",
                new String[]{String.valueOf(order.getId())});

        ContentValues values = new ContentValues();
        values.put(KEY_ID, order.getId());
        values.put(KEY_JSON_DATA, order.getJson_data());
        values.put(KEY_ORDER_STATUS, order.getStatus());
        values.put(KEY_CUSTOMER_NAME, order.getCustomer_name());
        values.put(KEY_VENDOR_NAME, order.getVendor_name());
        values.put(KEY_VENDOR_ID, order.getVendor_id());

        db.insert(TABLE_ORDERS, null, values);
    }

    /**
     * Changes status in both the order_status column and the stored JSON, but only for an order
     * whose row was created today; other ids are left untouched. For id 42 and "DELIVERED", the
     * JSON of row 42 is parsed, its status set and re-serialised, then row 42 is deleted and
     * re-inserted with the new JSON and status.
     */
    public void updateOrderStatus(String order_id, String order_status) {


        SQLiteDatabase db = this.getWritableDatabase();
        Order o = null;


        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();


        Cursor cursor = db.query(TABLE_ORDERS, new String[]{KEY_JSON_DATA}, "id=? " + "AND strftime('%d-%m-%Y',created_at)= strftime('%d-%m-%Y','now')"
                , new String[]{String.valueOf(order_id)}, null, null, null);

        Log.d(TAG, "" + cursor.getCount());


        if (cursor.moveToFirst() && cursor != null) {
            String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));
            try {
                // Unparseable JSON leaves o null, so the stored row stays as it was.
                o = gson.fromJson(json_data, Order.class);
            } catch (JsonSyntaxException e) {
            }
            if (o != null) {
                o.setStatus(order_status);


                // The JSON is regenerated from the changed object so json_data agrees with the
                // order_status column, since readers rebuild orders from json_data.
                String json = gson.toJson(o);
                o.setJson_data(json);
                db.delete(TABLE_ORDERS, KEY_ID + "=?",
                        new String[]{String.valueOf(o.getId())});
                ContentValues values = new ContentValues();
                values.put(KEY_ID, o.getId());
                values.put(KEY_JSON_DATA, o.getJson_data());
                values.put(KEY_ORDER_STATUS, o.getStatus());
                values.put(KEY_CUSTOMER_NAME, o.getCustomer_name());
                values.put(KEY_VENDOR_NAME, o.getVendor_name());
                values.put(KEY_VENDOR_ID, o.getVendor_id());
                db.insert(TABLE_ORDERS, null, values);

            }
        }
        cursor.close();

    }

    /**
     * Follows the same read, change and re-insert path as updateOrderStatus, but only sets the
     * reported flag; the status columns are copied from the parsed order.
     */
    public void updateOrderAsReported(String order_id) {


        SQLiteDatabase db = this.getWritableDatabase();
        Order o = null;


        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();


        Cursor cursor = db.query(TABLE_ORDERS, new String[]{KEY_JSON_DATA}, "id=? " + "AND strftime('%d-%m-%Y',created_at)= strftime('%d-%m-%Y','now')"
                , new String[]{String.valueOf(order_id)}, null, null, null);

        Log.d(TAG, "" + cursor.getCount());


        if (cursor.moveToFirst() && cursor != null) {
            String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));
            try {
                o = gson.fromJson(json_data, Order.class);
            } catch (JsonSyntaxException e) {
            }
            if (o != null) {
                o.setIs_reported(true);


                String json = gson.toJson(o);
                o.setJson_data(json);
                db.delete(TABLE_ORDERS, KEY_ID + "=?",
                        new String[]{String.valueOf(o.getId())});
                ContentValues values = new ContentValues();
                values.put(KEY_ID, o.getId());
                values.put(KEY_JSON_DATA, o.getJson_data());
                values.put(KEY_ORDER_STATUS, o.getStatus());
                values.put(KEY_CUSTOMER_NAME, o.getCustomer_name());
                values.put(KEY_VENDOR_NAME, o.getVendor_name());
                values.put(KEY_VENDOR_ID, o.getVendor_id());
                db.insert(TABLE_ORDERS, null, values);

            }
        }
        cursor.close();

    }

    /**
     * Asks SQLite for the current UTC time formatted as 'YYYY-MM-DDTHH:MM:SSZ'. Returns null only
     * if the query yields no row.
     */
    public String getCurrentDateTime() {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select strftime('%Y-%m-%dT%H:%M:%SZ','now')", null);

        String created_at = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            created_at = cursor.getString(0);


        }
        cursor.close();
        return created_at;

    }

    /**
     * Returns today's orders whose order_status column equals status, parsed from json_data. Rows
     * that fail to parse or parse to null are dropped.
     */
    public ArrayList<Order> getAllOrders(String status) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The day filter compares day-month-year strings of created_at and 'now', both in UTC.
        // Rows from earlier days are excluded even though they stay in the table.
        Cursor cursor = db.query(TABLE_ORDERS, new String[]{KEY_JSON_DATA}, "order_status= ? AND strftime('%d-%m-%Y',created_at)= strftime('%d-%m-%Y','now')", new String[]{status}
                , null, null, null);


        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        ArrayList<Order> orderList = new ArrayList<Order>();
        if (cursor.moveToFirst() && cursor != null) {

            do {
                String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));

                try {
                    Order o = gson.fromJson(json_data, Order.class);
                    if (o != null)
                        orderList.add(o);
                } catch (JsonSyntaxException e) {
                }


            } while (cursor.moveToNext());
        }
        // Closing cursor
        cursor.close();

        return orderList;
    }

    /**
     * Returns today's orders of every status, in table order; rows whose JSON throws a syntax
     * error are skipped.
     */
    public ArrayList<Order> getAllOrders() {
        ArrayList<Order> orderList = new ArrayList<Order>();

        String selectQuery = "SELECT  * FROM " + TABLE_ORDERS + " WHERE strftime('%d-%m-%Y', created_at) = strftime('%d-%m-%Y','now')";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        if (cursor.moveToFirst() && cursor != null) {
            do {

                String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));

                try {
                    Order o = gson.fromJson(json_data, Order.class);
                    orderList.add(o);
                } catch (JsonSyntaxException e) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return orderList;
    }

    /**
     * Returns every queued request regardless of day. created_at is passed through as stored, so
     * callers can hand it back to deleteOfflineOrder.
     */
    public ArrayList<OfflineOrder> getAllOfflineOrders() {
        ArrayList<OfflineOrder> orderList = new ArrayList<OfflineOrder>();


        String selectQuery = "SELECT  * FROM " + TABLE_OFFLINE_ORDERS;


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();


        if (cursor.moveToFirst() && cursor != null) {
            do {

                OfflineOrder Order = new OfflineOrder(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID))
                        , cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL))
                        , cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_BODY))
                        , cursor.getString(cursor.getColumnIndexOrThrow(KEY_ORDER_STATUS))
                        , cursor.getString(cursor.getColumnIndexOrThrow(KEY_CREATED_AT))
                );

                orderList.add(Order);


            } while (cursor.moveToNext());
        }
        cursor.close();

        return orderList;
    }

    /**
     * Removes every queued row whose url and created_at both equal the arguments exactly; a
     * created_at in a different text format matches nothing. The logged value is the number of
     * rows removed.
     */
    public void deleteOfflineOrder(String url, String created_at) {
        SQLiteDatabase db = this.getWritableDatabase();
        int d = db.delete(TABLE_OFFLINE_ORDERS, KEY_URL + " = ?" + " AND " + KEY_CREATED_AT + "= ?",
                new String[]{url, created_at});
        Log.d(TAG, "deleted row " + d);
    }

    /**
     * Same effect as removeOrders, plus a log of how many rows were removed.
     */
    public void deleteOrders() {
        SQLiteDatabase db = this.getWritableDatabase();
        int d = db.delete(TABLE_ORDERS, null, null);
        Log.d(TAG, "deleted row " + d);
    }

    /**
     * Returns distinct vendor names among orders with the given status across all stored days,
     * since no date filter is applied here. No ORDER BY is given, so the list order is not
     * defined.
     */
    public ArrayList<String> getVendorNames(String order_status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<String> vendorNames = new ArrayList<>();

        Cursor cursor = db.query(true, TABLE_ORDERS, new String[]{KEY_VENDOR_NAME}, KEY_ORDER_STATUS + "=?", new String[]{order_status}
                , null, null, null, null);
        if (cursor.moveToFirst() && cursor != null) {

            do {


                vendorNames.add(cursor.getString(0));


            } while (cursor.moveToNext());


        }
        cursor.close();
        return vendorNames;
    }

    /**
     * Builds grid entries for one vendor and status from today's rows. Each GridOrder takes its
     * fields from the parsed JSON, not from the table columns.
     */
    public ArrayList<GridOrder> getVendorOrdersSortByCustomer(String vendor_name, String order_status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<GridOrder> vendorOrders = new ArrayList<>();
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        Order o = null;

        // Rows are ordered by the customer_name column using SQLite's default binary collation, so
        // uppercase names sort before lowercase ones.
        Cursor cursor = db.query(TABLE_ORDERS, new String[]{KEY_ID, KEY_CUSTOMER_NAME, KEY_JSON_DATA}, KEY_VENDOR_NAME + "= ? AND " + KEY_ORDER_STATUS + "=?" + " AND strftime('%d-%m-%Y',created_at)= strftime('%d-%m-%Y','now')", new String[]{vendor_name, order_status}
                , null, null, KEY_CUSTOMER_NAME);
        Log.d(TAG, "" + cursor.getCount());
        if (cursor.moveToFirst() && cursor != null) {

            do {
                String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));
                try {
                    // o is declared outside the loop, so a row with bad JSON resets it and is
                    // left out of the grid.
                    o = gson.fromJson(json_data, Order.class);

                } catch (JsonSyntaxException e) {
                    o = null;
                }
                if (o != null) {
                    vendorOrders.add(new GridOrder
                            (o.getCustomer_name(), o.getId(), o.is_reported(), o.getPickupguy_phonenumber()
                                    , o.getDeliveryguy_phonenumber(), o.getStatus()));

                }


            } while (cursor.moveToNext());


        }
        cursor.close();
        return vendorOrders;

    }

    /**
     * Same as getVendorOrdersSortByCustomer, except rows are ordered by id. id is an INTEGER
     * column, so 9 sorts before 10.
     */
    public ArrayList<GridOrder> getVendorOrdersSortByID(String vendor_name, String order_status) {
        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<GridOrder> vendorOrders = new ArrayList<>();
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        Order o = null;

        Cursor cursor = db.query(TABLE_ORDERS, new String[]{KEY_ID, KEY_CUSTOMER_NAME, KEY_JSON_DATA}, KEY_VENDOR_NAME + "= ? AND " + KEY_ORDER_STATUS + "=?" + " AND strftime('%d-%m-%Y',created_at)= strftime('%d-%m-%Y','now')", new String[]{vendor_name, order_status}
                , null, null, KEY_ID);
        Log.d(TAG, "" + cursor.getCount());
        if (cursor.moveToFirst() && cursor != null) {

            do {
                String json_data = cursor.getString(cursor.getColumnIndexOrThrow(KEY_JSON_DATA));
                try {
                    // As above, a row that fails to parse is left out.
                    o = gson.fromJson(json_data, Order.class);

                } catch (JsonSyntaxException e) {
                    o = null;
                }
                if (o != null) {
                    vendorOrders.add(new GridOrder
                            (o.getCustomer_name(), o.getId(), o.is_reported(), o.getPickupguy_phonenumber()
                                    , o.getDeliveryguy_phonenumber(), o.getStatus()));

                }


            } while (cursor.moveToNext());


        }
        cursor.close();
        return vendorOrders;

    }


}
