/*
 * Keeps a local SQLite record of apps across three tables: app entries, in-progress downloads
 * keyed by appId with a byte position, and pending updates with the same columns as app entries.
 * One shared instance opens the database on first use and then rewrites download rows from status
 * 0 to status 1. A download starts with insertApp or updateApp and advances through
 * setDownloadSize. When the stored position equals the entry's size, the download row is removed,
 * the entry is marked downloaded and its APK path goes to the installer helper. setAppStatus and
 * setAppUpdated fold a pending update row into the app row, deleteApp steps entries back, and
 * state changes are pushed to static listeners.
 */
package mobi.quadelia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.quadelia.db.LocalAppBean.AppDownloadStatus;
import mobi.quadelia.db.LocalAppBean.AppStatusType;
import mobi.quadelia.galhttprequest.LogUtil;
import mobi.quadelia.util.EGameUtils;

/**
 * All database work goes through the single _db connection from DBHelper. Every method that
 * notifies listeners is synchronized on the instance, but the raw execSQL/rawQuery helpers,
 * getAppCursor, getDownloadSize, getDownloadStatus and getUpdatableAppNum are not.
 */
public class DBAdapter {

	/**
	 * Raising this number makes DBHelper.onUpgrade drop all three tables and recreate them empty,
	 * so stored entries and download positions are lost.
	 */
	private static final int DB_VERSION = 3;
	/**
	 * The schema puts no unique constraint on appId; one row per app is kept only by the existApp
	 * check before each insert.
	 */
	private static final String SQL_CREATE_APP_TABLE = "create table if not exists egame_app (_id integer primary key autoincrement," +
			"appId integer, name text, apkName text, _package text, version text, status integer, apkUrl text, iconUrl text," +
			" size integer, grade integer,share text);";
	/**
	 * position is compared with the size column of the update or app row in setDownloadSize to
	 * detect a finished download.
	 */
	private static final String SQL_CREATE_DOWNLOAD_TABLE = "create table if not exists egame_download (_id integer primary key autoincrement," +
			"appId integer, position text, status integer);";
	/**
	 * Same column list and order as egame_app, which lets getAppCursor join the two tables with a
	 * select-star union.
	 */
	private static final String SQL_CREATE_UPDATABLE_APP_TABLE = "create table if not exists egame_update (_id integer primary key autoincrement," +
			"appId integer, name text, apkName text, _package text, version text, status integer, apkUrl text, iconUrl text," +
			" size integer, grade integer,share text);";
	
	private static final String DOWNLOAD_TABLE = "egame_download";
	private static final String APP_TABLE = "egame_app";
	private static final String UPDATE_TABLE = "egame_update";
	
	/**
	 * Kept for the installOrUpdateApk calls made when setDownloadSize sees a completed download.
	 */
	private final Context _context;
	private SQLiteDatabase _db;


	private static DBAdapter _instance;
	/**
	 * Static and copy-on-write, so listeners can register or unregister while a notification loop
	 * is iterating; the loops read the size and get(i) on each step.
	 */
	private static List<AppStateListener> appStateListeners = new CopyOnWriteArrayList<AppStateListener>();
	
	private DBHelper dbHelper;

	/**
	 * Only the first caller's context is stored; later calls return the cached adapter and ignore
	 * their argument.
	 */
	public static DBAdapter getInstance(Context context)
	{
		if(_instance==null)
		{
			_instance = new DBAdapter(context);
		}
		return _instance;		
	}

	private DBAdapter(Context context)
	{
		_context = context;
		
		dbHelper = new DBHelper(_context);
		// Opening the writable database runs DBHelper.onCreate or onUpgrade if needed, so the
		// tables exist before resetDownloadStatus touches them.
		_db = dbHelper.getWritableDatabase();
		resetDownloadStatus();
	}

	/**
	 * Thin passthroughs to the shared connection; cursors returned by rawQuery must be closed by
	 * the caller, as every method below does.
	 */
	public void execSQL(String sql) {
		_db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		_db.execSQL(sql, bindArgs);
	}

	public Cursor rawQuery(String sql, String[] args) {
		return _db.rawQuery(sql, args);
	}

	public void close() {
		_db.close();		
	}

	public SQLiteDatabase getDatabase() {
		return _db;
	}

	/**
	 * Adds a download entry and an app entry, then notifies the listeners.
	 *
	 * @param app
	 * @return True if the insertion is successful,and False otherwise.
	 */
	public synchronized boolean insertApp(LocalAppBean app)
	{
		boolean sqlExecutionSuccessFlag = false;
		// A duplicate appId in egame_app makes the method return false before anything is written;
		// the download table is not checked here.
		if(existApp(app.appId))
		{
			return sqlExecutionSuccessFlag;
		}
		
		try
		{			
			ContentValues values = new ContentValues();
			values.put("appId", app.appId);
			// A fresh download starts at byte position 0 in the in-progress download status.
			values.put("position", 0);
			values.put("status", AppDownloadStatus.DOWNLOAD_INPRGORESS);
			long err = _db.insert(DOWNLOAD_TABLE, null, values);
			if(err==-1)
			{
				LogUtil.i("Error from insertDownload:"+err);
				return sqlExecutionSuccessFlag;
			}
			else
			{
				LogUtil.i("insertDownload successful! ");
			}
			
			values = new ContentValues();
			values.put("appId", app.appId);
			values.put("name", app.name);
			values.put("_package", app.apkPackage);
			values.put("apkName", app.apkName);
			values.put("apkUrl", app.apkUrl);
			values.put("iconUrl", app.iconUrl);
			values.put("grade", app.grade);
			// Only this path normalizes the version through getMarketVersion; insertInstalledApp
			// and insertUpdateApp store app.version unchanged.
			values.put("version", EGameUtils.getMarketVersion(app.version));
			values.put("status", AppStatusType.STATUS_DOWNLOADING);
			values.put("size", app.size);
			values.put("share", app.share);
			err = _db.insert(APP_TABLE, null, values);
			if(err==-1)
			{
				LogUtil.i("Error from insertApp:"+err);
				// When the app insert fails, the download row written just above is deleted, so no
				// download is left without a matching app entry.
				_db.delete(DOWNLOAD_TABLE, "appId=? ", new String[]{new Integer(app.appId).toString()});
				_db.delete(APP_TABLE, "appId=? ", new String[]{new Integer(app.appId).toString()});
				return sqlExecutionSuccessFlag;
			}
			else
			{
				LogUtil.i("insertApp successful! ");
			}

			// Listeners are told STATUS_DOWNLOADING only after both inserts succeed. The callbacks
			// run while this adapter's lock is held.
			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
				{
					appStateListeners.get(i).onStateChanged(app.appId,AppStatusType.STATUS_DOWNLOADING);
				}
			}
			sqlExecutionSuccessFlag = true;
		}
		catch (Exception e)
		{
			// Any exception, including one thrown by a listener, makes the method return false,
			// even if both rows were already inserted.
			LogUtil.e("Error from insertApp:"+e.toString());		
		}
		return sqlExecutionSuccessFlag;
	}
	
	/**
	 * Records an app that is already installed: it writes only an egame_app row with
	 * STATUS_INSTALLED and creates no download row.
	 */
	public synchronized boolean insertInstalledApp(LocalAppBean app)
	{
		boolean flag = false;
		if(existApp(app.appId))
		{
			return false;
		}
		
		try
		{			
			ContentValues values = new ContentValues();

			values = new ContentValues();
			values.put("appId", app.appId);
			values.put("name", app.name);
			values.put("_package", app.apkPackage);
			values.put("apkName", app.apkName);
			values.put("apkUrl", app.apkUrl);
			values.put("iconUrl", app.iconUrl);
			values.put("grade", app.grade);
			values.put("version", app.version);
			values.put("status", AppStatusType.STATUS_INSTALLED);
			values.put("size", app.size);
			values.put("share", app.share);
			long err = _db.insert(APP_TABLE, null, values);
			
			if(err==-1)
			{
				LogUtil.i("Error from insertInstalledApp:"+err);
				_db.delete(APP_TABLE, "appId=? ", new String[]{new Integer(app.appId).toString()});
				return false;
			}
			else
			{
				LogUtil.i("insertInstalledApp successful! ");
			}
			
			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(app.appId,AppStatusType.STATUS_INSTALLED);
			}
			flag = true;
		}
		catch (Exception e)
		{
			LogUtil.e("Error from insertInstalledApp:"+e.toString());		}
		return flag;
	}
	
	/**
	 * old info should be from getApp() method
	 * 
	 * @param app
	 * @return
	 */
	public synchronized boolean insertUpdateApp(LocalAppBean app)
	{
		
		boolean flag = false;
		
		// An update is accepted only for an app already in egame_app; a null from getApp, whether
		// the row is absent or the read failed, returns false.
		LocalAppBean oldInfo = getApp(app.appId);
		if(oldInfo == null)
			return false;
		
		String[] sqlArgs = new String[]{new Integer(oldInfo.appId).toString()};
		// At most one update row per appId is allowed; if one already exists, the method returns
		// false without changing it.
		Cursor cursor = rawQuery("select appId from "+UPDATE_TABLE+" where appId=?;",sqlArgs);
		if(cursor.moveToFirst())
		{
			cursor.close();
			return false;
		}
		cursor.close();
		
		try
		{			
			ContentValues values = new ContentValues();
			
			values = new ContentValues();
			values.put("appId", app.appId);
			values.put("name", app.name);
			values.put("_package", app.apkPackage);
			values.put("apkName", app.apkName);
			values.put("apkUrl", app.apkUrl);
			values.put("iconUrl", app.iconUrl);
			values.put("grade", app.grade);
			values.put("version", app.version);
			// New update rows start as STATUS_UPDATABLE; updateApp later moves them to
			// STATUS_DOWNLOADING.
			values.put("status", AppStatusType.STATUS_UPDATABLE);
			values.put("size", app.size);
			values.put("share", app.share);
			long err = _db.insert(UPDATE_TABLE, null, values);
				
			if(err==-1)
			{
				LogUtil.i("Error from insertUpdateApp:"+err);
				_db.delete(UPDATE_TABLE, "appId=? ", new String[]{new Integer(app.appId).toString()});
				return false;
			}
			else
			{
				LogUtil.i("insertUpdateApp successful! ");
			}

			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(app.appId,AppStatusType.STATUS_UPDATABLE);
			}
			flag = true;
		}
		catch (Exception e)
		{
			LogUtil.e("Error from insertUpdateApp:"+e.toString());
		}
		
		return flag;
	}
	
	/**
	 * @param state 4, 2, 3 or 1; any other value returns null
	 * @return
	 */
	public Cursor getAppCursor(int state)
	{
		// Each state picks a table: updatable reads egame_update by status, downloading returns
		// every egame_download row with the download columns, installed reads egame_app by status,
		// and downloaded unions both app tables. Any other value returns null, and the caller
		// closes the cursor.
		Cursor cursor = null;
		
		if(state == AppStatusType.STATUS_UPDATABLE)
		{
			String[] sqlArgs = new String[]{new Integer(state).toString()};
			cursor = rawQuery("select * from "+UPDATE_TABLE+" where status=?;",sqlArgs);
		}
		else if(state == AppStatusType.STATUS_DOWNLOADING)
		{
			cursor = rawQuery("select * from "+DOWNLOAD_TABLE+";",null);
		}
		else if(state == AppStatusType.STATUS_INSTALLED)
		{
			String[] sqlArgs = new String[]{new Integer(state).toString()};
			cursor = rawQuery("select * from "+APP_TABLE+" where status=?;",sqlArgs);
		}
		else if(state == AppStatusType.STATUS_DOWNLOADED)
		{
			String[] sqlArgs = new String[]{new Integer(state).toString(), new Integer(state).toString()};
			// The union removes only rows identical in every column, including _id, so an app with
			// a matching row in both tables appears twice.
			cursor = rawQuery("select * from "+APP_TABLE+" where status=? union select * from "+UPDATE_TABLE+" where status=?;",sqlArgs);
		}
		
		return cursor;
	}
	
	public int getDownloadSize(int aid)
	{
		// Returns the stored byte position for aid, or 0 when there is no download row or the
		// query fails.
		int download_size = 0;		
		try
		{
			String[] sqlArgs = new String[]{new Integer(aid).toString()};
			Cursor cursor = rawQuery("select * from "+DOWNLOAD_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
			{
				download_size = cursor.getInt(cursor.getColumnIndex("position"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			// Logs the first element of a fresh stack trace, which is this method's own frame, as
			// the error location.
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			download_size = 0;
		}

		return download_size;
	}
	
	public  int getDownloadStatus(int aid)
	{
		// Returns 0 when no download row exists, but DOWNLOAD_PAUSED when the query throws.
		int status = 0;		
		try
		{
			String[] sqlArgs = new String[]{new Integer(aid).toString()};
			Cursor cursor = rawQuery("select * from "+DOWNLOAD_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
			{
				status = cursor.getInt(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			status = AppDownloadStatus.DOWNLOAD_PAUSED;		
		}
		
		return status;
	}
	
	public synchronized void setAppStatus(int aid, int status)
	{
		// Writes the status to egame_app and notifies listeners with the raw value, then always
		// calls setAppUpdated. If an update row also exists, the app row is overwritten with the
		// update's fields and forced to STATUS_INSTALLED, whatever status was passed here.
		ContentValues values = new ContentValues();
		values.put("status", status);
		try {
			_db.update(APP_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
				{
					appStateListeners.get(i).onStateChanged(aid,status);
				}
			}
		} catch (Exception e) {
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
		}
				
		setAppUpdated(aid);
	}
	
	public synchronized int getAppStatus(int aid)
	{
		// Returns 0 when no app row matches and -1 when the query throws.
		int status = 0;
		
		try
		{
			String[] sqlArgs = new String[]{new Integer(aid).toString()};
			Cursor cursor = rawQuery("select status from "+APP_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
			{
				status = cursor.getInt(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			status = -1;
		}
		
		return status;
	}
	
	public synchronized void setAppUpdated(int aid)
	{
		// Both an update row and an app row must exist; if either is missing, nothing changes and
		// no listener is called.
		LocalAppBean updateApp = getUpdateApp(aid);
		if(updateApp == null)
			return;
		
		LocalAppBean app = getApp(aid);
		if(app == null)
			return;
		
		try
		{			
			ContentValues values = new ContentValues();
			
			values = new ContentValues();
			values.put("name", updateApp.name);
			values.put("_package", updateApp.apkPackage);
			values.put("apkName", updateApp.apkName);
			values.put("apkUrl", updateApp.apkUrl);
			values.put("iconUrl", updateApp.iconUrl);
			values.put("grade", updateApp.grade);
			values.put("version", updateApp.version);
			// The merged row is set to STATUS_INSTALLED regardless of the status the update row
			// had.
			values.put("status", AppStatusType.STATUS_INSTALLED);
			values.put("size", updateApp.size);
			values.put("share", updateApp.share);
			long err = _db.update(APP_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
				
			if(err==-1)
			{
				LogUtil.i("Error from setAppUpdated:"+err);
				return;
			}
			else
			{
				LogUtil.i("setAppUpdated successful! ");
			}

			// The update row is deleted only after its fields have been copied into egame_app, so
			// an exception in the copy leaves it in place.
			_db.delete(UPDATE_TABLE, "appId=? ", new String[]{new Integer(aid).toString()});

			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(updateApp.appId,AppStatusType.STATUS_INSTALLED);
			}
		}
		catch (Exception e)
		{
			LogUtil.e("Error from insertUpdateApp:"+e.toString());
		}
		
		return;
	}
	
	public synchronized String getAppVersion(int aid)
	{
		// Returns null when no app row matches or the query throws.
		String versionName = null;
		try
		{
			String[] sqlArgs = new String[]{new Integer(aid).toString()};
			Cursor cursor = rawQuery("select version from "+APP_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
			{
				versionName = cursor.getString(cursor.getColumnIndex("version"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			versionName = null;
		}
		return versionName;
	}
	
	public synchronized void updateApp(int aid)
	{
		String[] sqlArgs = new String[]{new Integer(aid).toString()};
		// If a download row already exists for aid, the method returns without changing anything
		// and notifies no one.
		Cursor cursor = rawQuery("select appId from "+DOWNLOAD_TABLE+" where appId=?;",sqlArgs);
		if(cursor.moveToFirst())
		{
			cursor.close();
			return;
		}
		cursor.close();
		
		ContentValues values = new ContentValues();
		values = new ContentValues();
		values.put("appId", aid);
		values.put("position", 0);
		values.put("status", AppDownloadStatus.DOWNLOAD_INPRGORESS);
		long err = _db.insert(DOWNLOAD_TABLE, null, values);
		// A failed download insert is only logged; the update row is still set to downloading and
		// listeners are still notified.
		if(err==-1)
		{
			LogUtil.i("Error from insertDownload:"+err);
		}
		else
		{
			LogUtil.i("insertDownload successful! ");
		}
		
		values = new ContentValues();
		values.put("status", AppStatusType.STATUS_DOWNLOADING);
		try {
			// When no update row exists, this update changes nothing, but listeners still receive
			// STATUS_DOWNLOADING.
			_db.update(UPDATE_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
			
			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(aid,AppStatusType.STATUS_DOWNLOADING);
			}
		} catch (Exception e) {
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
		}

		return;
	}
	
	/**
	 * check if the update entry has finished downloading (status 1)
	 * 
	 * @param aid
	 * @return
	 */
	public synchronized boolean checkUpdateDownload(int aid)
	{
		// True only when the update row for aid exists with STATUS_DOWNLOADED.
		String[] sqlArgs = new String[]{new Integer(aid).toString(), new Integer(AppStatusType.STATUS_DOWNLOADED).toString()};
		Cursor cursor = rawQuery("select appId from "+UPDATE_TABLE+" where appId=? and status=?;",sqlArgs);
		if(cursor.moveToFirst())
		{
			cursor.close();
			return true;
		}
		else
		{
			cursor.close();
			return false;
		}
	}
	
	public synchronized void setDownloadStatus(int aid, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		try {
			_db.update(DOWNLOAD_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
			// Listeners get STATUS_DOWNLOADING when the new status is DOWNLOAD_INPRGORESS, and -2
			// for any other download status.
			int globalStatus = -2;
			if(status == AppDownloadStatus.DOWNLOAD_INPRGORESS)
			{
				globalStatus = AppStatusType.STATUS_DOWNLOADING;
			}
			
			for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(aid,globalStatus);
			}
		} catch (Exception e) {
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
		}
	}
	
	// downloads left in status 0 are switched to status 1 on startup
	private void resetDownloadStatus()
	{
		// Applies to every download row of every app. It runs once per adapter, from the
		// constructor, before any other method can be called.
		execSQL("update "+DOWNLOAD_TABLE+" set status = 1 where status = 0;");
	}
	
	public synchronized void setDownloadSize(int aid, int position)
	{
		// Stores the new position, then checks for completion, looking at the update table first
		// and the app table only if no update row exists.
		String[] sqlArgs = new String[]{new Integer(aid).toString()};
		
		ContentValues values = new ContentValues();
		values.put("position", position);
		try {
			// A failed position write is only logged; the completion check below still runs with
			// the passed position.
			_db.update(DOWNLOAD_TABLE, values, "appId=?;", sqlArgs);
		} catch (Exception e) {
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
		}
		
		Cursor cursor = null;
		cursor = _db.rawQuery("select size, apkName from "+UPDATE_TABLE+" where appId=?;",sqlArgs);
		// If an update row exists, the method ends in this branch even when the position is short.
		// For example, a size of 1048576 with position 524288 just closes the cursor and returns.
		if(cursor.moveToFirst())
        {
			// With size 1048576 and position 1048576, the update row becomes STATUS_DOWNLOADED,
			// the download row is deleted, the app row takes the update's apkName, listeners are
			// notified and the installer is called.
			if(position == cursor.getInt(cursor.getColumnIndex("size")))
			{
				values = new ContentValues();
				values.put("status", AppStatusType.STATUS_DOWNLOADED);
				try {
					_db.update(UPDATE_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
					_db.delete(DOWNLOAD_TABLE, "appId=?;", sqlArgs);
				} catch (Exception e) {
					LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
				}
				
				values = new ContentValues();
				values.put("apkName", cursor.getString(cursor.getColumnIndex("apkName")));
				try {
					_db.update(APP_TABLE, values, "appId=?", new String[]{new Integer(aid).toString()});
					for(int i=0;i<appStateListeners.size();i++)
					{
						if(appStateListeners.get(i)!=null)
							appStateListeners.get(i).onStateChanged(aid,AppStatusType.STATUS_DOWNLOADED);
					}
				} catch (Exception e) {
					LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
				}
				
				// The install request is made even if the writes above failed, since their
				// exceptions are caught and only logged.
				EGameUtils.installOrUpdateApk(_context, new File(cursor.getString(cursor.getColumnIndex("apkName"))));
				cursor.close();
				return;
			}
			cursor.close();
			return;
        }
		if(cursor != null)
		{
			cursor.close();
		}
		
		// Reached only when there is no update row for aid, meaning this is a first download of
		// the app itself.
		cursor = rawQuery("select size, apkName from "+APP_TABLE+" where appId=?;",sqlArgs);
		if(cursor.moveToFirst())
        {
			if(position == cursor.getInt(cursor.getColumnIndex("size")))
			{
				// setAppStatus notifies listeners and then calls setAppUpdated, which returns at
				// once here because no update row exists.
				setAppStatus(aid, AppStatusType.STATUS_DOWNLOADED);
				_db.delete(DOWNLOAD_TABLE, "appId=?;", sqlArgs);
				
				EGameUtils.installOrUpdateApk(_context, new File(cursor.getString(cursor.getColumnIndex("apkName"))));
			}
		}
		if(cursor != null)
		{
			cursor.close();
		}
		
		return;
	
	}
	
	public synchronized int getAppId(String packageName)
	{
		// Returns the appId of the first egame_app row with this package name, or -1 when none
		// matches or the query fails.
		int appId = -1;		
		try
		{
			String[] sqlArgs = new String[]{packageName};
			Cursor cursor = rawQuery("select appId from "+APP_TABLE+" where _package=?;",sqlArgs);
			if(cursor.moveToFirst())
			{
				appId = cursor.getInt(cursor.getColumnIndex("appId"));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			appId = -1;
		}

		return appId;
	}
	
	/**
	 * @param appId
	 * @return application info
	 */
	public synchronized LocalAppBean getApp(int appId)
	{
		// Copies the first matching egame_app row into a new LocalAppBean; returns null when there
		// is no row or the read throws.
		LocalAppBean app = null;
		
		try
		{
			String[] sqlArgs = new String[]{new Integer(appId).toString()};
			Cursor cursor = rawQuery("select * from "+APP_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
            {
				app = new LocalAppBean();
				app.appId = cursor.getInt(cursor.getColumnIndex("appId"));
				app.name = cursor.getString(cursor.getColumnIndex("name"));
				app.apkPackage = cursor.getString(cursor.getColumnIndex("_package"));
				app.apkName = cursor.getString(cursor.getColumnIndex("apkName"));
				app.apkUrl = cursor.getString(cursor.getColumnIndex("apkUrl"));
				app.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
				app.grade = cursor.getInt(cursor.getColumnIndex("grade"));
				app.version = cursor.getString(cursor.getColumnIndex("version"));
				app.status = cursor.getInt(cursor.getColumnIndex("status"));
				app.size = cursor.getInt(cursor.getColumnIndex("size"));
				app.share = cursor.getString(cursor.getColumnIndex("share"));
            }
			cursor.close();
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			app = null;
		}
		
		return app;
	}
	
	public synchronized LocalAppBean getUpdateApp(int appId)
	{
		// Same mapping as getApp, but reads the pending update row from egame_update.
		LocalAppBean app = null;
		
		try
		{
			String[] sqlArgs = new String[]{new Integer(appId).toString()};
			Cursor cursor = rawQuery("select * from "+UPDATE_TABLE+" where appId=?;",sqlArgs);
			if(cursor.moveToFirst())
            {
				app = new LocalAppBean();
				app.appId = cursor.getInt(cursor.getColumnIndex("appId"));
				app.name = cursor.getString(cursor.getColumnIndex("name"));
				app.apkPackage = cursor.getString(cursor.getColumnIndex("_package"));
				app.apkName = cursor.getString(cursor.getColumnIndex("apkName"));
				app.apkUrl = cursor.getString(cursor.getColumnIndex("apkUrl"));
				app.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
				app.grade = cursor.getInt(cursor.getColumnIndex("grade"));
				app.version = cursor.getString(cursor.getColumnIndex("version"));
				app.status = cursor.getInt(cursor.getColumnIndex("status"));
				app.size = cursor.getInt(cursor.getColumnIndex("size"));
				app.share = cursor.getString(cursor.getColumnIndex("share"));
            }
			cursor.close();			
		}
		catch (Exception e)
		{
			LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			app = null;
		}
		
		return app;
	}
	
	public synchronized boolean existApp(int appId)
	{
		// Checks egame_app only; download and update rows for the same appId are not considered.
		String[] sqlArgs = new String[]{new Integer(appId).toString()};
		Cursor cursor = rawQuery("select appId from "+APP_TABLE+" where appId=?;",sqlArgs);
		
		boolean exist = false;
		if(cursor.moveToFirst())
		{
			exist = true;
		}
		
		cursor.close();	
		
		return exist;
	}
	
	public synchronized void deleteApp(int appId)
	{
		String[] sqlArgs = new String[]{new Integer(appId).toString()};
		// The download row is removed first and unconditionally, even when no app row exists and
		// the method returns right after.
		_db.delete(DOWNLOAD_TABLE, "appId=? ", sqlArgs);
		
		LocalAppBean app = getApp(appId);
		LocalAppBean updateApp = getUpdateApp(appId);
		if(app == null)
		{
			return;
		}
		
		// an update in status 1 or 2 falls back to status 4
		if(updateApp != null && (updateApp.status == AppStatusType.STATUS_DOWNLOADED || updateApp.status == AppStatusType.STATUS_DOWNLOADING))
		{
			ContentValues values = new ContentValues();
			values.put("status", AppStatusType.STATUS_UPDATABLE);
			try {
				_db.update(UPDATE_TABLE, values, "appId=?", sqlArgs);
				for(int i=0;i<appStateListeners.size();i++)
				{
					if(appStateListeners.get(i)!=null)
						appStateListeners.get(i).onStateChanged(app.appId,AppStatusType.STATUS_UPDATABLE);
				}
			} catch (Exception e) {
				LogUtil.e(new Throwable().getStackTrace()[0].toString()+" Exception ",e);
			}
			return;
		}
		
		// An update row in any other status is only acted on when it is STATUS_UPDATABLE: its row
		// and APK file are deleted and listeners see STATUS_INSTALLED. The app row is kept either
		// way.
		if(updateApp != null)
		{			
			if(updateApp.status == AppStatusType.STATUS_UPDATABLE)
			{
				_db.delete(UPDATE_TABLE, "appId=? ", sqlArgs);
				// apkName holds a file path; the file is removed only if it exists.
				File localFile = new File(updateApp.apkName);
		        if(localFile.exists())
		        	localFile.delete();
		        
		        for(int i=0;i<appStateListeners.size();i++)
				{
					if(appStateListeners.get(i)!=null)
						appStateListeners.get(i).onStateChanged(app.appId,AppStatusType.STATUS_INSTALLED);
				}
			}
			return;
		}
		
		// Without an update row, only an app that is not STATUS_INSTALLED is removed, along with
		// its APK file, and listeners receive state 0. An installed app without an update is left
		// untouched.
		if(app.status != AppStatusType.STATUS_INSTALLED)
		{	
			_db.delete(APP_TABLE, "appId=? ", sqlArgs);
			File localFile = new File(app.apkName);
	        if(localFile.exists())
	        	localFile.delete();
	        
	        for(int i=0;i<appStateListeners.size();i++)
			{
				if(appStateListeners.get(i)!=null)
					appStateListeners.get(i).onStateChanged(app.appId,0);
			}
			return;
		}
	}
	
	public int getUpdatableAppNum()
	{	
		// Counts every egame_update row whatever its status, unlike
		// getAppCursor(STATUS_UPDATABLE), which filters by status.
		Cursor cursor = rawQuery("select appId from "+UPDATE_TABLE+";",null);
		
		int num = cursor.getCount();
		
		cursor.close();	
		
		return num;	
	}

	/**
	 * Duplicates are rejected by contains, which uses equals. The list is static, so registrations
	 * are shared by all code in the process, not tied to an adapter.
	 */
	public static void registerAppStateListener(AppStateListener appStateListener)
	{
		if(!appStateListeners.contains(appStateListener))
		{
			appStateListeners.add(appStateListener);
		}
	}

	public static void unregisterAppStateListener(AppStateListener appStateListener)
	{
		if(appStateListeners.contains(appStateListener))
		{
			appStateListeners.remove(appStateListener);
		}
	}
	
    /**
     * Opens egame.db; onCreate uses create-if-not-exists, and onUpgrade rebuilds the schema from
     * scratch.
     */
    private class DBHelper extends SQLiteOpenHelper 
    {
        public DBHelper(Context context)
        {
            super(context, "egame.db", null, DB_VERSION);
        }
        
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(SQL_CREATE_APP_TABLE);
			db.execSQL(SQL_CREATE_DOWNLOAD_TABLE);
			db.execSQL(SQL_CREATE_UPDATABLE_APP_TABLE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any upgrade drops all three tables before recreating them, with no data migration.
			db.execSQL("DROP TABLE IF EXISTS egame_app");
			db.execSQL("DROP TABLE IF EXISTS egame_download");
			db.execSQL("DROP TABLE IF EXISTS egame_update");
			onCreate(db);
			LogUtil.i("onUpgrade successful! ");
		}
    }
    
    /**
     * Callbacks run on the thread of the mutating call while the adapter's lock is held, so a
     * listener that calls back into synchronized methods on that same thread re-enters the lock.
     */
    public interface AppStateListener
    {
    	/**
    	 * state is usually an AppStatusType constant, but it is 0 from deleteApp and -2 from
    	 * setDownloadStatus for download statuses other than in-progress.
    	 */
    	void onStateChanged(int appId, int state);
    }
}
