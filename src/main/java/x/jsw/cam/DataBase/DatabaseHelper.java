/*
 * Opens the app's SQLite database under a fixed file name at version 1. onCreate and onUpgrade do
 * nothing, so the schema comes only from Account's CREATE TABLE IF NOT EXISTS, and onUpgrade runs
 * only if the version constant is raised.
 */
package x.jsw.cam.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	private static final int _Version = 1;	
    private static final String _Name = "x.Studio.Core.Ali";       
    
    public DatabaseHelper(Context context, CursorFactory factory)
    {
        super(context, _Name, factory, _Version);
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	
	@Override
    public void onOpen(SQLiteDatabase db) 
	{
        super.onOpen(db);
    }
}
