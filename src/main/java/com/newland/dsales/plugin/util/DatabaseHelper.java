/*
 * Wraps a SQLite database file for cached web responses, keeping one table of rows keyed by URL
 * with a file path and HTTP validator fields. Callers insert a row, look rows up by URL with the
 * newest first, and delete a row by its id. Each call opens the database through the
 * SQLiteOpenHelper getters.
 */
package com.newland.dsales.plugin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper{

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the
     * next open.
     */
    public static final int VERSION = 1;
    public static final String DBNAME="webviewCache.db";
    /**
     * Every insert, delete and query in this class targets this one table.
     */
    private String tbname = "cache";
    /**
     * 构造函数，初始化变量
     * @param context
     */
    public DatabaseHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }
    
    
    /**
     * 创建数据库
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    
    /**
     * 更新数据库
     * @param db,oldVersion,newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
    public long insert(String url,String filepath,String lastmodify,String etag,String expires,String contentlength,String expiresstring,String mimetype){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filepath", filepath);
        values.put("lastmodify", lastmodify);
        values.put("etag", etag);
        values.put("expires", expires);
        values.put("expiresstring", expiresstring);
        values.put("contentlength", contentlength);
        values.put("mimetype", mimetype);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long rowid=db.insert(tbname, null, values);
        return rowid;        
    }
    public int delete(String _id){
        SQLiteDatabase db = getWritableDatabase();
        // The id is bound as a parameter; the result is the number of rows removed, which is 0
        // when no row has that id.
        int c=db.delete(tbname, "_id=?", new String[]{_id});
        return c;
    }
    public void update(String _id,String tname,int tage,String ttel){

    }
    public Cursor select(){
        SQLiteDatabase db = getReadableDatabase();
        // Returns all rows with the highest _id first, and the caller must close the cursor. The
        // contentlength and expiresstring columns written by insert are not selected.
        Cursor cursor=db.query(tbname, new String[]{"_id","url","filepath","lastmodify","etag","expires","mimetype"}, null, null, null, null, "_id desc");
        return cursor;
    }
    
    public Cursor selectByUrl(String url){
        SQLiteDatabase db = getReadableDatabase();
        // Uses the same columns and order as select, filtered by exact URL, so the first row is
        // the most recently inserted one for that URL; String.valueOf turns a null url into the
        // text "null".
        Cursor cursor=db.query(tbname, new String[]{"_id","url","filepath","lastmodify","etag","expires","mimetype"}, "url=?", new String[]{String.valueOf(url)}, null, null, "_id desc");
        return cursor;
    } 
}
