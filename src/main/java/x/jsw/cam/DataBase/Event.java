/*
 * Stores reminder events in an SQLite table, one row per event holding a title, content, a time
 * string and a 0/1 flag. Each operation opens its own DatabaseHelper and writable database and
 * closes both in finally, so no connection is kept between calls. The constructor creates the
 * table if absent, insert adds rows with flag 0, update turns every flag-0 row into flag 1, and
 * GetisReadEventCount counts the rows still at 0. Most failures are swallowed and reported as an
 * empty list, zero or false.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.EventInfo;

/**
 * 事项提醒
 **/
public class Event {
	final static String TableName = "EventInfo2";
	/**
	 * Index order matters: puts use these indices, and GetEventList reads cursor positions 0 to 2
	 * as title, content and time.
	 */
	final static String[] TableColumn = {"Title","Content","Time","Flag"};
	private String title;
	private String message;
	private String time;
	private Context context;

	
	private String TAG = getClass().getName();

	public Event() {

	}

	public Event(Context context) {
		this.context = context;
		// With no context no table is created, and the list, count and delete methods return null,
		// 0 or false.
		if (this.context == null)
			return;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			dbHelper = new DatabaseHelper(this.context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// IF NOT EXISTS lets every construction run this harmlessly; the autoincrement Id
			// gives the insertion order used by the "id desc" sorts.
			String sql = "CREATE TABLE IF NOT EXISTS " + TableName + " (Id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "Title VARCHAR,Content VARCHAR,Time VARCHAR,Flag INTEGER)";
			sqlitedb.execSQL(sql);
		} catch (SQLException e) {
			// table creation failure is ignored
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	public void update() {
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			dbHelper = new DatabaseHelper(this.context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// The transaction is marked successful only when at least one row changed, so
			// endTransaction commits only in that case.
			sqlitedb.beginTransaction();
			ContentValues initialValues = new ContentValues();
			// Flag 1 marks an event as seen; with three flag-0 rows, all three become 1 and
			// GetisReadEventCount then returns 0.
			initialValues.put(TableColumn[3], 1);
			if (sqlitedb.update(TableName, initialValues, "Flag=0", null) > 0)
				sqlitedb.setTransactionSuccessful();
			sqlitedb.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	public void insert(String title, String content, String createtime) {
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			ContentValues values = new ContentValues();
			values.put(TableColumn[0],title);
			values.put(TableColumn[1],content);
			values.put(TableColumn[2],createtime);
			// New events start at flag 0, so they are counted by GetisReadEventCount until update
			// runs.
			values.put(TableColumn[3], 0);

			dbHelper = new DatabaseHelper(this.context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			sqlitedb.insert(TableName, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/***
	 * 获取EventList
	 * **/
	private List<EventInfo> GetEventList(Context context) {
		if (context == null)
			return null;
		List<EventInfo> list = new ArrayList<EventInfo>();
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			dbHelper = new DatabaseHelper(context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// Newest first by Id; the Flag column is fetched but not copied into EventInfo.
			Cursor cursor = sqlitedb.query(TableName, TableColumn, null, null, null, null, "id desc");
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					EventInfo info = new EventInfo();
					info.setTitle(cursor.getString(0));
					info.setMessage(cursor.getString(1));
					info.setTime(cursor.getString(2));
					list.add(info);
				}
			}
			cursor.close();
			return list;
		} catch (SQLException e) {
			// Rows read before the error are dropped and an empty list is returned; null comes
			// only from a null context.
			list.clear();
			return list;
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	public List<EventInfo> GetEventList() {
		return GetEventList(this.context);
	}

	public int GetisReadEventCount(Context context) {
		if (context == null)
			return 0;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			dbHelper = new DatabaseHelper(context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// Only the row count is used, so the selected columns and sort order do not affect the
			// result.
			Cursor cursor = sqlitedb.query(TableName, TableColumn, "Flag=0", null, null, null, "id desc");
			if (cursor.getCount() > 0) {
				int rowCount = cursor.getCount();
				cursor.close();
				return rowCount;
			} else {
				cursor.close();
				return 0;
			}
		} catch (SQLException e) {
			return 0;
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}
	
	/***
	 * 删除指定时间的事项
	 * **/
	public boolean Del(String time){
		if(this.context==null || time==null || time.length()<=0)
			return false;
		boolean isSucess =false;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		
		try {
			dbHelper = new DatabaseHelper(context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// The time string works as the key: a delete happens only when exactly one row has it,
			// so two events sharing a time are both kept and false is returned.
			Cursor cursor = sqlitedb.query(TableName, TableColumn, TableColumn[2]+"=?", new String[]{time}, null, null, null);
			int rowCount = cursor.getCount();
			Log.v(TAG,"RowCount="+rowCount);
			if(rowCount==1){
				cursor.moveToFirst();
				Log.v(TAG,"Del="+time);
				if(sqlitedb.delete(TableName, TableColumn[2]+"=?",new String[]{time})>0){
					isSucess =true;
				}
			}
			cursor.close();
			return isSucess;
		} catch (SQLException e) {
			return false;
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	/**
	 * 删除事项数据表
	 * @return boolean
	 */
	public boolean Del(Context context)
	{
		// Replaces the stored context, which every later call on this instance then uses.
		this.context=context;
		return DelTable(TableName);
	}
	
	public boolean DelTable(String tableName){
		if(this.context==null)
			return false;
		boolean isSucess =false;
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqlitedb = null;
		try {
			dbHelper = new DatabaseHelper(context, null);
			sqlitedb = dbHelper.getWritableDatabase();
			// Without IF EXISTS, dropping a missing table throws and the method returns false;
			// after a drop only a new Event(context) recreates the table.
			sqlitedb.execSQL("drop table " + tableName);
			isSucess = true;
			return isSucess;
		} catch (SQLException e) {
			return false;
		} finally {
			if (sqlitedb != null) {
				sqlitedb.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}
}
