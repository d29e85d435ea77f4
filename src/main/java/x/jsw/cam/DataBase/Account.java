/*
 * Stores one user's credentials and maps them to the single SQLite table UserInfo (Uid, UserName,
 * PassWord, NickName, Logo, Flag). Every database method opens a fresh DatabaseHelper and writable
 * database, runs one statement or query, and closes both in finally, so no connection outlives a
 * call. The context field must be set first, by a constructor or by an overload taking a Context,
 * since every database method reads it. Lookups return a new Account instead of filling this one,
 * and give an Account with empty fields when no single row matches or SQL fails.
 */
package x.jsw.cam.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class Account
{
	private Context context;
	private String UserName = "";
	private String PassWord = "";
	private String Flag = "";
	public String UserId = "";
	public boolean IsOriginalPassWord = false;
	
	
	public String getFlag()
	{
		return Flag;
	}

	public void setFlag(String flag)
	{
		Flag = flag;
	}

	public String getPassWord()
	{
		return PassWord;
	}

	public void setPassWord(String passWord)
	{
		PassWord = passWord;
	}

	public String getUserId()
	{
		return UserId;
	}

	public void setUserId(String userId)
	{
		UserId = userId;
	}

	public String getUserName()
	{
		return UserName;
	}

	public void setUserName(String userName)
	{
		UserName = userName;
	}

	static final String TableName = "UserInfo";
	/**
	 * Column order is relied on by index: Get reads positions 1 and 2, GetDefault reads 0, 1, 2
	 * and 5, so reordering this array changes what they return.
	 */
	static final String[] TableColumn =
		new String[] {"Uid","UserName","PassWord", "NickName", "Logo","Flag"};
	
	public Account()
	{
		
	}
				
	/**
	 * A null name or password becomes an empty string and surrounding whitespace is trimmed, so "
	 * admin " is kept as "admin".
	 */
	public Account(String name, String pwd)
	{		
		UserName = name == null ? "" : name.trim();
		PassWord = pwd == null ? "" : pwd.trim();
	}
	
	
	public Account(String uid, String name, String pwd)
	{
		// The uid is stored exactly as passed, neither trimmed nor null-checked, unlike the other
		// fields.
		UserId = uid;
		UserName = name == null ? "" : name.trim();
		PassWord = pwd == null ? "" : pwd.trim();
	}
	
	public Account(String uid, String name, String pwd, String flag)
	{
		UserId = uid;
		UserName = name == null ? "" : name.trim();
		PassWord = pwd == null ? "" : pwd.trim();
		PassWord = pwd == null ? "" : pwd.trim();
		Flag = flag == null ? "" : flag.trim();
	}
	
	public Account(Context _context, String name, String pwd)
	{
		context = _context;		
		UserName = name == null ? "" : name.trim();
		PassWord = pwd == null ? "" : pwd.trim();
	}
	
	
	public Account(Context _context, String uid, String name, String pwd, String flag)
	{
		context = _context;		
		UserId = uid;
		UserName = name == null ? "" : name.trim();
		PassWord = pwd == null ? "" : pwd.trim();
		Flag = flag == null ? "" : flag.trim();
	}
	
	/**
	 * With a non-null context this makes sure the table exists before use; an SQLException is
	 * swallowed so the object is still returned. Get and GetDefault build their results through
	 * this constructor, so each lookup also issues this CREATE TABLE IF NOT EXISTS.
	 */
	public Account(Context _context)
	{
		context = _context;
		if(context != null)
		{
			String CreateTable =  "CREATE TABLE IF NOT EXISTS " + TableName + " (" +
					  "Uid VARCHAR,UserName VARCHAR,PassWord VARCHAR,NickName VARCHAR,Logo BLOB,Flag VARCHAR);";
			DatabaseHelper dh = null;
            SQLiteDatabase dr = null;
            try 
            {
	            dh = new DatabaseHelper(context, null);
	            dr = dh.getWritableDatabase();
	            dr.execSQL(CreateTable);
            }
    	    catch (SQLException ex) 
            {
    	    	
            }
            finally
            {
            	if(dr != null)
        			dr.close();
        		if(dh != null)
        			dh.close();
            }
		}
	}
	
	/**
	 * Adds a row without checking for an existing UserName and leaves NickName and Logo null;
	 * inserting the same name twice yields two rows, after which Get and Del by that name find two
	 * matches and do nothing.
	 */
	public void insert(String Uid, String name, String pwd, String Flag)
	{
		 DatabaseHelper dh = null;
         SQLiteDatabase dr = null;
         try 
         {
             ContentValues initialValues = new ContentValues();
             initialValues.put("Uid", Uid);
             initialValues.put("UserName", name);
             initialValues.put("PassWord", pwd);
             initialValues.put("Flag", Flag);
             dh = new DatabaseHelper(context, null);
             dr = dh.getWritableDatabase();
             dr.insert(TableName, null, initialValues);
         }
 	    catch (Exception ex) 
         {
 	    	// Failures are only printed; the caller gets no signal that the row was not written.
 	    	ex.printStackTrace();
         }
         finally
         {
         	if(dr != null)
     			dr.close();
     		if(dh != null)
     			dh.close();
         }
         return;		
	}
		
	/**
	 * Sets the password on every row whose UserName equals name; String.valueOf turns a null name
	 * into the text "null", which then matches only a user literally named that. The name is not
	 * trimmed here, unlike in Get and Del.
	 */
	public void update(String name, String pwd)
	{		
		DatabaseHelper dh = null;
        SQLiteDatabase dr = null;
        try 
        {
            dh = new DatabaseHelper(context, null);
            dr = dh.getWritableDatabase();
            dr.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("PassWord", pwd);
            int rows = dr.update(TableName, cv, "UserName=?", new String[] {String.valueOf(name)});
            // The change is committed only when at least one row matched; with zero rows
            // endTransaction finishes without marking success.
            if (rows > 0) 
            	dr.setTransactionSuccessful();
            dr.endTransaction();
        }
	    catch (Exception ex) 
        {
	    	ex.printStackTrace();
        }
        finally
        {
        	if(dr != null)
    			dr.close();
    		if(dh != null)
    			dh.close();
        }
        return;			
	}
		
	/**
	 * Replaces the stored context, then drops the whole UserInfo table rather than one user.
	 */
	public boolean Del(Context _context)
	{
		context = _context;
		return DelTable(TableName);
	}
	
	/**
	 * Returns true when context is null because nothing was attempted, and false only when the
	 * DROP throws.
	 */
	public boolean DelTable(String tableName)
	{		
		boolean dropped = true;
		if(context != null)
		{
			DatabaseHelper dh = null;
	        SQLiteDatabase dr = null;
	        try 
	        {
	            dh = new DatabaseHelper(context, null);
	            dr = dh.getWritableDatabase();
	            // The statement has no IF EXISTS, so dropping a missing table throws SQLException
	            // and the result is false.
	            dr.execSQL("drop table " + tableName);
	        }
		    catch (SQLException ex) 
	        {
		    	dropped = false;
	        }
	        finally
	        {
	        	if(dr != null)
	    			dr.close();
	    		if(dh != null)
	    			dh.close();
	        }
		}
        return dropped;			
	}
		
	
	public boolean Del(Context _context, String name)
	{
		context = _context;
		return Del(name);
	}
	
	/**
	 * Deletes only when exactly one row has the trimmed name; a null or blank name, no context,
	 * zero matches or several matches all return false and leave the table unchanged.
	 */
	public boolean Del(String name)
	{		
		boolean deleted = false;
		if(context != null && name != null)
		{		
			name = name.trim();
			if(name.length() > 0)
			{
	            DatabaseHelper dh = null;
	            SQLiteDatabase dr = null;
	            try
	            {
	                dh = new DatabaseHelper(context, null);
	                dr = dh.getWritableDatabase();
	                String whereClause = "UserName=?";
	                Cursor cursor = dr.query(TableName, TableColumn, whereClause, new String[] {name}, null, null, null);
	                if (cursor.getCount() == 1)
	                {
	                    cursor.moveToFirst();
	                    if(dr.delete(TableName, whereClause, new String[] {name}) > 0)
	                    	deleted = true;
	                }
	                cursor.close();
	            }
	    	    catch (SQLException ex) 
	            {
	            	deleted = false;
	            }
	            finally
	            {
	            	if(dr != null)
            			dr.close();
            		if(dh != null)
            			dh.close();
	            }
			}
		}
		return deleted;		
	}
	
	public Account Get(Context _context, String name)
	{
		context = _context;
		return Get(name);
	}
				
	/**
	 * Only UserName and PassWord are copied from the matching row, so the returned Account has
	 * empty UserId and Flag even when the row has them.
	 */
	public Account Get(String name)
	{
		Account account = new Account(context);
		if(context != null && name != null)
		{		
			name = name.trim();
			if(name.length() > 0)
			{
		        DatabaseHelper dh = null;
		        SQLiteDatabase dr = null;
		        try
		        {
		            dh = new DatabaseHelper(context, null);
		            dr = dh.getWritableDatabase();
		            String whereClause = "UserName=?";
		            Cursor cursor = dr.query(TableName, TableColumn, whereClause, new String[] {name}, null, null, null);
		            // Exactly one match is required; two rows with the same name give the empty
		            // default Account just like no rows.
		            if (cursor.getCount() == 1)
		            {
		                cursor.moveToFirst();
		                account = new Account(context, cursor.getString(1), cursor.getString(2));
		            }
		            cursor.close();
		        }
		        catch (SQLException ex) 
		        {
		        	account = new Account(context);
		        }
		        finally
		        {
		        	if(dr != null)
            			dr.close();
            		if(dh != null)
            			dh.close();
		        }
			}
		}
		return account;
	}
	
	public Account GetDefault(Context _context)
	{
		context = _context;
		return GetDefault();
	}
	
	/**
	 * Treats the only stored user as the default: it succeeds solely when the table holds exactly
	 * one row, so with two saved users it returns an Account with empty fields.
	 */
	public Account GetDefault()
	{
		Account account = new Account(context);
		if(context != null)
		{
            DatabaseHelper dh = null;
            SQLiteDatabase dr = null;
            try
            {
                dh = new DatabaseHelper(context, null);
                dr = dh.getWritableDatabase();
                Cursor cursor = dr.query(TableName, TableColumn, null, null, null, null, null);
                if (cursor.getCount() == 1)
                {
                    cursor.moveToFirst();
                    // Arguments come from columns 0, 1, 2 and 5 of TableColumn, which are Uid,
                    // UserName, PassWord and Flag.
                    account = new Account(context, cursor.getString(0), cursor.getString(1),cursor.getString(2),cursor.getString(5));
                }
                cursor.close();
            }
    	    catch (SQLException ex) 
            {
            	account = new Account(context);
            }
            finally
            {
            	if(dr != null)
        			dr.close();
        		if(dh != null)
        			dh.close();
            }
		}
		return account;
	}		
}
