/*
 * Stores account records in one SQLite table, one row per account with a login flag, a time, a
 * type and four spare columns. Each public data method opens its own database through the
 * overridden getWritableDatabase, runs one query, replace or delete, and closes it in finally, so
 * no connection is held between calls. When external storage reports mounted, the opener builds
 * the file under the app's files directory and creates the table itself. Otherwise, or on any
 * exception, it falls back to the default helper database, where onCreate runs the same CREATE
 * statement. Failures are printed and come back as an empty list, id 0 or nothing.
 */
package com.rentadex.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.rentadex.sdk.RentaDexManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class HXSQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "biaoganskd_accountData";
    public static final int VERSION = 2;
    public static final String ID = "id";
    public static final String USER_NAME = "user_name";
    public static final String PASSWORD = "password";
    public static final String IS_LOGIN = "is_login";
    public static final String LAST_TIME = "last_time";
    public static final String ACCOUNT_TYPE = "account_type";


    public static final String EXTRA_INT_ONE = "extra_int_one";
    public static final String EXTRA_INT_TWO = "extra_int_two";
    public static final String EXTRA_STRING_ONE = "extra_string_one";
    public static final String EXTRA_STRING_TWO = "extra_string_two";

    /**
     * IF NOT EXISTS lets this run on every open without failing; is_login holds 0 or 1 as an int.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_NAME + " TEXT," + PASSWORD
            + " TEXT," + IS_LOGIN + " INT," + LAST_TIME + " TEXT," + ACCOUNT_TYPE + " TEXT," + EXTRA_INT_ONE + " INT," + EXTRA_INT_TWO + " INT," + EXTRA_STRING_ONE + " TEXT,"
            + EXTRA_STRING_TWO + " TEXT);";

    /**
     * MessageFormat replaces {0} with RentaDexManager.getDBName(), giving one database file per
     * name; the constructor and getWritableDatabase must format it the same way so both paths use
     * the same file name.
     */
    public static final String DATABASE_NAME = "biaogan_sdk_{0}.db";
    /**
     * java.io.File treats this child as relative on Unix, so it resolves under getFilesDir()
     * rather than from the filesystem root.
     */
    public static final String DATABASE_DIR = "/biaogansdk/db";

    private final Context m_context;

    public HXSQLiteHelper(Context context) {
        super(context, MessageFormat.format(DATABASE_NAME, RentaDexManager.getDBName()), null, VERSION);
        m_context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            // 账号和密码只存在应用私有目录中, 不放在其他应用可读写的SD卡上
            if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File filesDir = m_context.getFilesDir();// 应用私有目录
                File dbDir = new File(filesDir, DATABASE_DIR);// 数据库所在目录
                File dbFile = new File(dbDir, MessageFormat.format(DATABASE_NAME, RentaDexManager.getDBName()));// 数据库文件

                Log.e("RentaDexSDK", "dbFile" + dbFile);
                // 判断文件是否存在，不存在则创建该文件
                if ((dbDir.exists() || dbDir.mkdirs()) && (dbFile.exists() || dbFile.createNewFile())) {
                    // 打开数据库文件
                    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    database.execSQL(CREATE_TABLE);
                    return database;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when storage is not mounted, the directory or file cannot be created, or an
        // exception was caught; it opens the helper-managed database named in the constructor.
        return super.getWritableDatabase();
    }

    /**
     * str_condition is used as the raw WHERE clause with no bind arguments and str_order as ORDER
     * BY; null in either gives all rows or no ordering.
     */
    public List<HXUserData> queryData(String str_condition, String str_order) {
        SQLiteDatabase db = null;
        List<HXUserData> list = new ArrayList<HXUserData>();
        try {
            db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_NAME, null, str_condition, null, null, null, str_order);
            // Column indexes are looked up once, before the loop, and reused for every row.
            int id_index = cursor.getColumnIndex(ID);
            int user_name_index = cursor.getColumnIndex(USER_NAME);
            int password_index = cursor.getColumnIndex(PASSWORD);
            int is_login_index = cursor.getColumnIndex(IS_LOGIN);
            int last_time_index = cursor.getColumnIndex(LAST_TIME);
            int account_type_index = cursor.getColumnIndex(ACCOUNT_TYPE);

            int extra_int_one_index = cursor.getColumnIndex(EXTRA_INT_ONE);
            int extra_int_two_index = cursor.getColumnIndex(EXTRA_INT_TWO);
            int extra_string_one_index = cursor.getColumnIndex(EXTRA_STRING_ONE);
            int extra_string_two_index = cursor.getColumnIndex(EXTRA_STRING_TWO);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                HXUserData item = new HXUserData();
                item.id = cursor.getInt(id_index);
                item.userName = cursor.getString(user_name_index);
                item.password = cursor.getString(password_index);
                // Any nonzero stored value reads as true.
                item.isLogin = cursor.getInt(is_login_index) == 0 ? false : true;
                item.time = cursor.getString(last_time_index);
                item.accountType = cursor.getString(account_type_index);
                item.extraIntOne = cursor.getInt(extra_int_one_index);
                item.extraIntTwo = cursor.getInt(extra_int_two_index);
                item.extraStringOne = cursor.getString(extra_string_one_index);
                item.extraStringTwo = cursor.getString(extra_string_two_index);

                list.add(item);
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
        return list;
    }

    /**
     * replace deletes a row that conflicts on id and then inserts, so an existing id overwrites
     * that row. Returns the row id, -1 if replace fails, or 0 if an exception is caught; for
     * example, id 5 on an existing row returns 5.
     */
    public int saveData(HXUserData userData) {
        SQLiteDatabase db = null;
        int id = 0;
        try {
            db = getWritableDatabase();
            ContentValues cv = new ContentValues();

            // A non-positive id is left out, so SQLite assigns the next autoincrement id instead
            // of storing 0.
            if (userData.id > 0) {
                cv.put(ID, userData.id);
            }

            Log.d("RentaDexSdk", "USER_NAME, userData.userName " + userData.userName);

            cv.put(USER_NAME, userData.userName);
            cv.put(PASSWORD, userData.password);
            cv.put(IS_LOGIN, userData.isLogin ? 1 : 0);
            cv.put(LAST_TIME, userData.time);
            cv.put(ACCOUNT_TYPE, userData.accountType);

            cv.put(EXTRA_INT_ONE, userData.extraIntOne);
            cv.put(EXTRA_INT_TWO, userData.extraIntTwo);
            cv.put(EXTRA_STRING_ONE, userData.extraStringOne);
            cv.put(EXTRA_STRING_TWO, userData.extraStringTwo);

            // ID is passed as the null-column hack; the long row id is narrowed to int.
            id = (int) db.replace(TABLE_NAME, ID, cv);
        }
        catch (Exception e) {
            Log.d("RentaDexSdk", "saveUserData " + e.toString());
            e.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
        return id;
    }

    public void deleteData(int id) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // An id with no matching row deletes nothing and raises no error.
            db.delete(TABLE_NAME, ID + "=" + id, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    public void clearData() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The WHERE clause "1" matches every row; the table itself is kept.
            db.delete(TABLE_NAME, "1", null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (db != null)
                db.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
