package com.ralrara.browser.toolbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.plugin.PluginConfigManager;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * ExtensionConfigManager provides methods for storing and managing 
 * {@link ExtensionConfig} to- and from- the local database.
 *
 */
public class ExtensionConfigManager {

	private static final String TAG = ExtensionConfigManager.class.getName();
	/**
	 * The name of the database file.
	 */
	public static final String DATABASE_NAME = "extensions.db";
	/**
	 * The table name of an extension.
	 */
	public static final String EXTENSION_TABLE_NAME = "extension";
	
	private DbOpenHelper sqlHelper;
	private static ExtensionConfigManager instance = null;
	
	private ExtensionConfigManager() {
		MLog.enable(TAG);
		// The version is major*100+minor, so 2.5 gives 205. The minor number must stay below 100,
		// or versions collide: 1.100 and 2.0 both give 200.
		int version = ConfigConsts.SDK_VERSION.getMajor() * 100 + ConfigConsts.SDK_VERSION.getMinor();			
		sqlHelper = new DbOpenHelper(Toolbar.getContext().getApplicationContext(), null, null, version);
	}
	
	/**
	 * Gets a singleton object of the ExtensionConfigManager.
	 * 
	 * @return A singleton object of the ExtensionConfigManager.
	 */
	public static ExtensionConfigManager getInstance() {
		// The instance is created lazily. After destroy, the next call opens a new helper.
		if (instance == null) {
			instance = new ExtensionConfigManager();			
		}
		return instance;
	}
	
	/**
	 * Destroys this instance and closes the database.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.closeDb();
		}
		instance = null;
	}
	
	/**
	 * Closes the database.
	 */
	public void closeDb() {
		sqlHelper.close();
	}
	
	/**
	 * Stores a new extension config into the database
	 * @param extConfig ExtensionConfig to be persisted to database.
	 */
	public void store(final ExtensionConfig extConfig) {
		// The write is asynchronous. replace inserts or overwrites the whole row with the same id.
		// The logged id is the row id, or -1 on failure.
		ThreadWrapper.executeInWorkerThread(new Task() {
			
			@Override
			public void execute() {
				try {
					SQLiteDatabase database = sqlHelper.getWritableDatabase();
					long id = database.replace(EXTENSION_TABLE_NAME, null, extConfig.getContentValues());
					MLog.i(TAG, "Extension ", extConfig.getId(), " insert at ", id);	
				} catch (Throwable t) {
					MLog.e(TAG, "Error in storing extension config: ", t);
				}
			}
		});
	}
	
	/**
	 * Removes all extensions from database.
	 * @return The number of rows deleted.
	 */
	public int deleteAllExtensions() {
		int rowsDeleted = 0;
		try {
			SQLiteDatabase database = sqlHelper.getWritableDatabase();
			// Passing "1" as the where clause makes delete report the number of rows removed. Any
			// error yields 0.
			rowsDeleted = database.delete(EXTENSION_TABLE_NAME, "1", null);
			MLog.i(TAG, "Deleted ", rowsDeleted, " extensions");
		} catch (Throwable t) {
			MLog.e(TAG, "Error in deleting all extension configs: ", t);
			rowsDeleted = 0;
		}
		return rowsDeleted;
	}
	
	/**
	 * Deletes the given extension.
	 * @param extConfig ExtensionConfig to be deleted from the database.
	 */
	public void deleteExtension(final ExtensionConfig extConfig) {
		// The delete is asynchronous, so a read made right after this call may still return the
		// row.
		ThreadWrapper.executeInWorkerThread(new Task() {
			
			@Override
			public void execute() {
				try {
					SQLiteDatabase database = sqlHelper.getWritableDatabase();
					int rowsDeleted = database.delete(EXTENSION_TABLE_NAME, "id = " + extConfig.getId(), null);
					MLog.i(TAG, "Deleted ", rowsDeleted, " extensions");
				} catch (Throwable t) {
					MLog.e(TAG, "Error in deleting extension config: ", t);
				}
			}
		});
	}
	
	/**
	 * Gets a list of all extensions which are enabled.
	 * @return A list of all extensions which are enabled.
	 */
	public ArrayList<ExtensionConfig> getAllEnabledConfigs() {
		long now = getCurrentUTCTime();
		ArrayList<ExtensionConfig> extensionConfigs = new ArrayList<ExtensionConfig>();
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			qb.setTables(EXTENSION_TABLE_NAME);
			// An exprdate of -1 means the config never expires. Otherwise it is a UTC millisecond
			// time, and the config drops out once now reaches it: with now = exprdate, the row is
			// excluded.
			String whereClause = "enabled=1 AND (exprdate == -1 OR " + now + " < exprdate)";
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			while (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				extensionConfigs.add(new ExtensionConfig(contentValues));
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting all enabled extension configs: ", t);
		}
		return extensionConfigs;
	}
	
	/**
	 * Gets a list of all unexpired extensions with source 1.
	 * @return A list of all unexpired extensions with source 1.
	 */
	public ArrayList<ExtensionConfig> getAllUnExpiredCMSDrivenExtensionConfigs() {
		long now = getCurrentUTCTime();
		ArrayList<ExtensionConfig> extensionConfigs = new ArrayList<ExtensionConfig>();
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			qb.setTables(EXTENSION_TABLE_NAME);
			// Unlike getAllEnabledConfigs, this does not filter on enabled, so disabled source-1
			// configs are included.
			String whereClause = "source=1 AND (exprdate == -1 OR " + now + " < exprdate)";
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			while (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				extensionConfigs.add(new ExtensionConfig(contentValues));
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting all unexpired cms driven extension configs: ", t);
		}
		return extensionConfigs;
	}

	/**
	 * Gets a list of all extensions.
	 * @return A list of all extensions.
	 */
	public ArrayList<ExtensionConfig> getAllExtensionConfigs() {
		// The list includes disabled and expired configs. On error it is empty or partial.
		ArrayList<ExtensionConfig> extensionConfigs = new ArrayList<ExtensionConfig>();
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			qb.setTables(EXTENSION_TABLE_NAME);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			while (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				extensionConfigs.add(new ExtensionConfig(contentValues));
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting all extension configs: ", t);
		}
		return extensionConfigs;
	}
	
	
	/**
	 * Gets the extension config that matches the specified id.
	 * @param id  The extension's id.
	 * @return the extension config.
	 */
	public ExtensionConfig getExtensionConfig(int id) {
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			qb.setTables(EXTENSION_TABLE_NAME);
			String whereClause = "id=" + id;
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			// When several rows match, only the one with the lowest position is returned.
			if (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				c.close();
				return new ExtensionConfig(contentValues);
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting extension config: ", t);
		}
		// Returns null both when no row matches and when the query fails.
		return null;
	}
	
	/**
	 * Gets the extension config that matches the specified name.
	 * @param extName  The extension's name.
	 * @return the extension config.
	 */
	public ExtensionConfig getExtensionConfigByName(String extName) {
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

			qb.setTables(EXTENSION_TABLE_NAME);
			// sqlEscapeString quotes and escapes the name, so the name is matched exactly as
			// given.
			String whereClause = ExtensionColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(extName);
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			if (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				c.close();
				return new ExtensionConfig(contentValues);
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting extension config by name: ", t);
		}
		return null;
	}


	/**
	 * Queries with the given category name and returns a collection of extensions configs.
	 * @param category The category of the extension
	 * @return List of extension configs with the given category 
	 */
	public List<ExtensionConfig> getExtensionConfigsByCategory(String category) {
		Long now = getCurrentUTCTime();
		ArrayList<ExtensionConfig> extConfigs = new ArrayList<ExtensionConfig>();
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

			qb.setTables(EXTENSION_TABLE_NAME);
			String whereClause = ExtensionColumns.CATEGORY + " = " + DatabaseUtils.sqlEscapeString(category) 
					+ " AND (exprdate == -1 OR " + now + " < exprdate)";
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			while (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				extConfigs.add(new ExtensionConfig(contentValues));
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting extension configs by category: ", t);
		}
		return extConfigs;
	}	
	
	/**
	 * Queries with type web, bookmarklet or bookmark and returns a collection of extensions configs.
	 * @return List of extension configs of those types
	 */
	public List<ExtensionConfig> getWebExtensionConfigs() {
		ArrayList<ExtensionConfig> extConfigs = new ArrayList<ExtensionConfig>();
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

			qb.setTables(EXTENSION_TABLE_NAME);
			// There is no enabled or expiry filter here.
			String whereClause = "type = 'web' OR type = 'bookmarklet' OR type = 'bookmark'";
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			while (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				extConfigs.add(new ExtensionConfig(contentValues));
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting web extension configs: ", t);
		}
		return extConfigs;
	}
	
	/**
	 * Queries with page URL as content and returns the corresponding extension config.
	 * @param pageUrl The URL of the page
	 * @return Extension config with the page URL 
	 */
	public ExtensionConfig getExtensionConfigByUrl(String pageUrl) {
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

			qb.setTables(EXTENSION_TABLE_NAME);
			String whereClause = ExtensionColumns.CONTENT + " = " + DatabaseUtils.sqlEscapeString(pageUrl);
			qb.appendWhere(whereClause);
			Cursor c = qb.query(database, null, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			ContentValues contentValues = new ContentValues();
			if (c.moveToNext()) {
				DatabaseUtils.cursorRowToContentValues(c, contentValues);
				c.close();
				return new ExtensionConfig(contentValues);
			}
			c.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting extension config by URL: ", t);
		}	
		return null;
	}
	
	/**
	 * Gets the total number of extension configs stored in local database.
	 * @return Total number of extension configs stored in local database
	 */
	public int getTotalExtensionsStored() {
		int count = 0;
		try {
			SQLiteDatabase database = sqlHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			qb.setTables(EXTENSION_TABLE_NAME);
			// The count is taken by loading every row into a cursor. It is 0 on error.
			Cursor cur = qb.query(database, new String[] {"*"}, null, null, null, null, ExtensionColumns.DEFAULT_SORT_ORDER);
			count = cur.getCount();
			cur.close();
		} catch (Throwable t) {
			MLog.e(TAG, "Error in getting total extension configs: ", t);
		}
		return count;
	}
	
	/**
	 * Creates an extension for a local web page.
	 * @param type Type of the extension
	 * @param label Label of the extension
	 * @param url URL of the page
	 * @param description Description of the extension
	 * @param userAgent UA of the page
	 * @param position Position of the button corresponding to the extension
	 * @return Extension created
	 */
	public ExtensionConfig createLocalWebExtension(String type, String label, String url, String description, String userAgent, int position) {
		ExtensionConfig extConfig = new ExtensionConfig();

		// The date is formatted in the device's default time zone, to the second, and also serves
		// as the created date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String todaysDate = sdf.format(new Date());
		
		// The id is derived from the creation time string and the nanosecond clock, so two
		// extensions created within the same second get different ids, and is never positive: a
		// positive hash is negated, while zero and negative hashes are kept as they are. For
		// example, a hash of 123456 gives the id -123456.
		int hashCode = (todaysDate + System.nanoTime()).hashCode();
		int newId = hashCode;
		if (newId > 0) {
			newId = -newId;
		}
		extConfig.setId(newId);
		extConfig.setName(label);
		extConfig.setType(type);
		extConfig.setUrl(url);
		extConfig.setBubbleSize(ExtensionConfig.SIZE_TALL);
		extConfig.setUserAgent(userAgent);
		extConfig.setDescription(description);
		extConfig.setPosition(position);
		extConfig.setEnabled(true);
		extConfig.setCanDisable(true);
		extConfig.setCanMove(true);
		extConfig.setCanDeletable(true);	
		extConfig.setSource(ExtensionConfig.USER_CREATED);		
		extConfig.setLoadingType(ExtensionConfig.ON_DEMAND_ONCE_PER_SESSION);
		extConfig.setLabel(label);
		extConfig.setButtonImageUrl(ExtensionDrawable.getFavIconUrl(url));
		extConfig.setCanDisplayAd(true);
		extConfig.setCreatedDate(todaysDate);
		
		PluginConfigManager.getInstance().addWebPluginInfo(extConfig);
		
		// The signature keeps the raw hash, so it can be positive while the id is negative. With
		// hash 123456, the signature is "123456" and the id is -123456.
		extConfig.setSignature(String.valueOf(hashCode));
		extConfig.setDomainMatchingRule(ExtensionConfig.MATCHING_ALL);
		// -1 marks a config as never expiring in the queries above.
		extConfig.setExpiration(-1L);
		extConfig.setDisplayOrder(position);

		return extConfig;
	}
	
	/**
	 * The millisecond value is the epoch time whatever zone the Calendar uses, so the UTC zone
	 * does not shift it.
	 */
	private static long getCurrentUTCTime() {
    	TimeZone tz = TimeZone.getTimeZone("UTC");
    	Calendar calendar = Calendar.getInstance(tz);
        return calendar.getTimeInMillis();
    }
	
	/**
	 * ExtensionColumns defines all the columns of the extension table.
	 *
	 */
	public static final class ExtensionColumns implements BaseColumns {

		private ExtensionColumns() {
		}

		/** Default sort order of queries on the extension table. */
		public static final String DEFAULT_SORT_ORDER = ExtensionColumns.POSITION + " ASC";

		public static final String ID = "id";

		public static final String NAME = "name";

		public static final String TYPE = "type";

		public static final String CONTENT = "content";

		public static final String UA = "ua";

		public static final String POSITION = "position";

		public static final String ENABLED = "enabled";

		public static final String CAN_DISABLE = "candisable";

		public static final String CAN_MOVE = "canmove";

		public static final String CAN_DELETE = "candelete";

		public static final String SOURCE = "source";

		public static final String DESCRIPTION = "description";

		public static final String CATEGORY = "category";

		public static final String BUBBLE_SIZE = "bubblesize";

		public static final String LABEL = "label";

		public static final String ICON_URL = "iconurl";

		public static final String ICON_FILE_PATH = "iconfilepath";

		public static final String LOCAL_ICON_NAME = "localiconname";

		public static final String ICON_CHECKSUM = "iconchecksum";

		public static final String CAN_DISPLAY_AD = "candisplayad";

		public static final String CREATED = "createdat";

		public static final String UPDATED = "updatedat";

		public static final String SIGNATURE = "signature";

		public static final String CLASS_NAME = "classname";

		public static final String PLUGIN_NAME = "pluginname";

		public static final String PLUGIN_VERSION = "pluginversion";

		public static final String PLUGIN_LOCATION = "pluginlocation";

		public static final String PLUGIN_CHECKSUM = "pluginchecksum";

		public static final String TARGET_SDK_VERSION = "targetsdkversion";

		public static final String MATCHING_RULE = "matchingrule";

		public static final String SUFFIX = "suffix";

		public static final String ADS_PARAMS = "adsparams";

		public static final String EXPIRATION = "exprdate";
		
		public static final String DISPLAY_ORDER = "displayorder";
		
		public static final String LOADING_TYPE = "loadingtype";

	}
	
	private class DbOpenHelper extends SQLiteOpenHelper {
		
		/**
		 * Creates a DbOpenHelper 
		 * @param context Context
		 * @param name - DB name (ignored, DATABASE_NAME is used)
		 * @param factory - CursorFactory (ignored)
		 * @param version  - DB version
		 */
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			// The name and factory arguments are ignored, so the file is always DATABASE_NAME.
			super(context, DATABASE_NAME, null, version);
		}
		
		/**
		 * The table is never altered on a version change. Columns added to onCreate reach only
		 * databases created afresh.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Do nothing.
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure here is only logged. Without the table, every later query logs an error
			// and returns an empty list, null or 0.
			try {
				// The displayorder default 2147483647 is the largest int, so rows without a
				// display order rank after all others. The exprdate default -1 means never
				// expires.
				db.execSQL("CREATE TABLE " + EXTENSION_TABLE_NAME
						+ " (" + ExtensionColumns.ID + " INTEGER PRIMARY KEY,"
						+ ExtensionColumns.NAME + " TEXT,"
						+ ExtensionColumns.TYPE + " TEXT,"
						+ ExtensionColumns.CONTENT + " TEXT,"
						+ ExtensionColumns.UA + " TEXT,"
						+ ExtensionColumns.POSITION + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.ENABLED + " INTEGER DEFAULT 1,"
						+ ExtensionColumns.CAN_DISABLE + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.CAN_MOVE + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.CAN_DELETE + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.SOURCE + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.DESCRIPTION + " TEXT,"
						+ ExtensionColumns.CATEGORY + " TEXT,"
						+ ExtensionColumns.BUBBLE_SIZE + " TEXT,"
						+ ExtensionColumns.LABEL + " TEXT,"
						+ ExtensionColumns.ICON_URL + " TEXT,"
						+ ExtensionColumns.ICON_FILE_PATH + " TEXT,"
						+ ExtensionColumns.LOCAL_ICON_NAME + " TEXT,"
						+ ExtensionColumns.ICON_CHECKSUM + " TEXT,"
						+ ExtensionColumns.CAN_DISPLAY_AD + " INTEGER DEFAULT 0,"
						+ ExtensionColumns.CREATED + " TEXT,"
						+ ExtensionColumns.UPDATED + " TEXT,"
						+ ExtensionColumns.SIGNATURE + " TEXT,"
						+ ExtensionColumns.CLASS_NAME + " TEXT,"
						+ ExtensionColumns.PLUGIN_NAME + " TEXT,"
						+ ExtensionColumns.PLUGIN_VERSION + " TEXT,"
						+ ExtensionColumns.PLUGIN_LOCATION + " TEXT,"
						+ ExtensionColumns.PLUGIN_CHECKSUM + " TEXT,"
						+ ExtensionColumns.TARGET_SDK_VERSION + " TEXT,"
						+ ExtensionColumns.MATCHING_RULE + " TEXT,"
						+ ExtensionColumns.SUFFIX + " TEXT,"		
						+ ExtensionColumns.ADS_PARAMS + " TEXT,"
						+ ExtensionColumns.EXPIRATION + " INTEGER DEFAULT -1,"
						+ ExtensionColumns.DISPLAY_ORDER + " INTEGER DEFAULT 2147483647,"
						+ ExtensionColumns.LOADING_TYPE + " INTEGER DEFAULT 2"
						+ ");");
			} catch (Throwable t) {
				MLog.e(TAG, "Error in creating extension table: ", t);
			}		
		}
	}

}
