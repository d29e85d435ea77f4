/*
 * Stores, per user name, camera device ids with a remark and device passwords in one SQLite table,
 * DeviceNew. Each public method opens its own DatabaseHelper and writable database, runs one
 * query, insert, update or delete, and closes both in finally, so no connection is kept between
 * calls. The methods read the context field, so an instance needs a Context from a constructor or
 * from Get(Context, String) before use. On an empty, null or failing input, the readers return an
 * empty value and the deleters return false.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.DevInfo;

/**
 * 设备表 DeviceNew 的读写，按用户名保存设备 id 与备注
 */
public class Device
{

	/**
	 * Used by every database method; stays null after the no-argument constructor, and then the
	 * read and delete methods return their empty result at once.
	 */
	private Context context;

	private String UserName;

	private String Did;

	/**
	 * The TableColumn order matters: cursor.getString indexes 0, 1 and 2 in this class read Devid,
	 * Remark and UserName.
	 */
	final static String TableName = "DeviceNew";

	// 获取所有的列数据
	final static String TableColumn[] = { "Devid", "Remark", "UserName" };

	/**
	 * Builds an in-memory value only and does not touch the database; a null user or device id
	 * becomes an empty string and other values are trimmed.
	 */
	public Device(Context context, String username, String devid)
	{
		this.context = context;
		this.UserName = username == null ? "" : username.trim();
		this.Did = devid == null ? "" : devid.trim();

	}

	public Device()
	{
	}

	// 创建设备表（如不存在）
	public Device(Context context)
	{

		// With a null context nothing is set, so the instance keeps a null context.
		if (context != null)
		{
			this.context = context;

			DatabaseHelper dbHelper = null;
			SQLiteDatabase db = null;

			try
			{

				dbHelper = new DatabaseHelper(this.context, null);

				db = dbHelper.getWritableDatabase();

				// IF NOT EXISTS lets this run on every construction without error; a table that
				// already exists keeps its own columns. The passwords are read by GetPassword alone.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + TableName + " ("
				        + TableColumn[0] + " VARCHAR," +
				        TableColumn[1] + " VARCHAR," + TableColumn[2]
				        + " VARCHAR,Password VARCHAR,WanPassword VARCHAR" +
				        ");");

			}
			catch (SQLException e)
			{
			}
			finally
			{
				if (db != null)
				{
					db.close();
				}

				if (dbHelper != null)
				{
					dbHelper.close();
				}

			}
		}

	}

	/**
	 * Sets the context before delegating, so an instance made with the no-argument constructor can
	 * be used this way.
	 */
	public Device Get(Context context, String username)
	{
		this.context = context;
		return Get(username);
	}

	// 按用户名获取设备表的内容
	public Device Get(String username)
	{
		// The fallback result is built with the table-creating constructor, so each call also runs
		// CREATE TABLE IF NOT EXISTS before the query.
		Device device = new Device(context);
		if (context == null || username == null || username.trim().length() <= 0)
		{
			return device;
		}
		username = username.trim();

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;

		Cursor cursor = null;
		try
		{

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			cursor = db.query(TableName, TableColumn, TableColumn[2]
			        + "=?", new String[] { username }, null,
			        null, null);
			// A device is returned only when exactly one row has this user name; with zero or two
			// matching rows the caller gets the empty fallback built above.
			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				device = new Device(context, cursor.getString(2), cursor.getString(0));

			}

			cursor.close();

		}
		catch (SQLException e)
		{
			device = new Device(context);
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}
		}
		return device;

	}

	// 封装cursor 从用户名到设备列表的获取
	public List<DevInfo> GetDevList(String username)
	{
		List<DevInfo> list = new ArrayList<DevInfo>();
		// A null context gives an empty list, while an SQLException further down gives null, so
		// callers must handle both.
		if (context == null)
		{
			return list;
		}

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try
		{

			dbHelper = new DatabaseHelper(context, null);
			db = dbHelper.getWritableDatabase();

			// String.valueOf turns a null user name into the text "null", which is then matched
			// literally.
			cursor = db.query(TableName, TableColumn, TableColumn[2]
			        + "=?", new String[] { String.valueOf(username) },
			        null, null, null);

			int rowCount = cursor.getCount(); // 获取结果集中行的总数

			System.out.println("RowCount=" + rowCount + "...." + username);

			if (rowCount > 0)
			{

				// Each row becomes one DevInfo holding only the device id and remark; the user
				// name column is read but not copied.
				while (cursor.moveToNext())
				{
					DevInfo info = new DevInfo();
					info.setDevId(cursor.getString(0));
					info.setRemark(cursor.getString(1));
					list.add(info);
				}

			}
			cursor.close();

		}
		catch (SQLException e)
		{
			list = null;
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}
		}

		return list;

	}

	/*
	 * 获取设备密码
	 */
	public String GetPassword(String devid)
	{
		String pass = "";
		if (context == null || devid == null || devid.trim().length() <= 0)
		{
			return pass;
		}

		devid = devid.trim();

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try
		{

			dbHelper = new DatabaseHelper(context, null);
			db = dbHelper.getWritableDatabase();

			// Password is requested fourth, so it is read from index 3 below.
			cursor = db.query(TableName, new String[] { TableColumn[0], TableColumn[1], TableColumn[2], "Password" },
			        TableColumn[0] + "=?", new String[] { devid },
			        null,
			        null, null);

			// The query filters on the device id alone, across all users: if two users saved the
			// same id, the count is 2 and an empty string is returned.
			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				pass = cursor.getString(3);
			}
			cursor.close();

		}
		catch (SQLException e)
		{
			pass = "";
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}
		return pass;

	}

	/**
	 * Does not check the context or look for an existing row first, and the row count from insert
	 * is not returned, so the caller cannot tell whether a row was added.
	 */
	public void insert(String devid, String remark, String username)
	{
		System.out.println("insert:----" + username + "______" + devid);
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try
		{

			ContentValues cv = new ContentValues();
			cv.put(TableColumn[2], username);
			cv.put(TableColumn[1], remark);
			cv.put(TableColumn[0], devid);

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			db.insert(TableName, null, cv);
		}
		catch (Exception e)
		{
			// 添加失败 已经存在或者其他原因
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}
	}

	/**
	 * @param devid
	 *            更新密码
	 */
	public void updatePwd(String devid, String pwd)
	{

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try
		{

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			db.beginTransaction(); // 手动设置开始事务

			ContentValues values = new ContentValues();

			values.put("Password", pwd);

			int result = db.update(TableName, values, TableColumn[0] + "=?",
			        new String[] { String.valueOf(devid) });

			// The update is committed only when at least one row has this device id; otherwise
			// endTransaction rolls it back.
			if (result > 0)
			{
				db.setTransactionSuccessful(); // 设置事务处理成功,不设置会自动回滚不提交

			}

			db.endTransaction(); // 处理完成

		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}

	}

	/**
	 * @param devid
	 *            更新广域网密码
	 */
	public void updateWanpwd(String devid, String pwd)
	{
		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		try
		{

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			db.beginTransaction(); // 手动设置开始事务

			ContentValues values = new ContentValues();

			values.put("WanPassword", pwd);

			// The device id is matched across all users, so each row with this id gets the new
			// password.
			int result = db.update(TableName, values, TableColumn[0] + "=?",
			        new String[] { String.valueOf(devid) });

			if (result > 0)
			{
				db.setTransactionSuccessful(); // 设置事务处理成功,不设置会自动回滚不提交

			}

			db.endTransaction(); // 处理完成

		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}
	}

	// 删除用户下单个设备
	public boolean del(String username, String devid)
	{
		// Only the device id is trimmed and checked; the user name goes through String.valueOf, so
		// null matches the text "null".
		if (context == null || devid == null || devid.trim().length() <= 0)
		{
			return false;
		}
		boolean isDel = false;
		int num = 0;
		devid = devid.trim();

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			// 查询单个要删除的数据 方便定位更改删除
			cursor = db.query(TableName, TableColumn, TableColumn[0] + "=?" + " and " + TableColumn[2]
			        + "=?", new String[] { devid, String.valueOf(username) }, null, null, null);

			num = cursor.getCount();
			// 直接删除掉了 如果存在这个数据
			System.out.println("delete RowCount=" + num);
			// Deletion happens only when exactly one row matches both values; with two rows that
			// have the same id and user, the count is 2, nothing is deleted and false is returned.
			if (num == 1)
			{
				cursor.moveToFirst();

				num = db.delete(TableName,

				TableColumn[0]
				        + "=? and " + TableColumn[2] + "=?", new String[] { devid, String.valueOf(username) });

				if (num > 0)
				{
					isDel = true;
				}

			}

			cursor.close();
		}
		catch (SQLException e)
		{
			isDel = false;
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}

		return isDel;
	}

	//删除该用户下所有设备
	public boolean delAllDevice(String username)
	{
		if (context == null || username == null || username.trim().length() <= 0)
		{
			return false;
		}
		boolean isDel = false;
		int num = 0;
		username = username.trim();

		DatabaseHelper dbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{

			dbHelper = new DatabaseHelper(context, null);

			db = dbHelper.getWritableDatabase();

			// 查询该用户下要删除的数据
			cursor = db.query(TableName, TableColumn, TableColumn[2]
			        + "=?", new String[] { username }, null, null, null);

			num = cursor.getCount();
			// 直接删除掉了 如果存在这个数据
			System.out.println("delete All RowCount=" + num);
			// Unlike del, any nonzero count leads to the delete, so three rows for the user are
			// all removed and true is returned.
			if (num != 0)
			{
				cursor.moveToFirst();

				num = db.delete(TableName,
				        TableColumn[2]
				                + "=?", new String[] { username });
				if (num > 0)
				{
					isDel = true;
				}

			}

			cursor.close();
		}
		catch (SQLException e)
		{
			isDel = false;
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}

			if (dbHelper != null)
			{
				dbHelper.close();
			}

		}

		return isDel;
	}

	/**
	 * Returns the trimmed name when it was set by the three-argument constructor, or the raw value
	 * given to setUserName.
	 */
	public String getUserName()
	{
		return UserName;
	}

	public void setUserName(String userName)
	{
		UserName = userName;
	}

}
