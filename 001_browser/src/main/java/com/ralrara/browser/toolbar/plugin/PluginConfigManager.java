/*
 * Keeps plugin configurations in the plugin table of the plugins.db SQLite database, behind a
 * lazily created singleton. store and deletePlugin hand their work to a worker thread through
 * ThreadWrapper and return at once. The lookups and deleteAllPlugins run on the calling thread and
 * return their result. storePluginConfig ties these together by finding the config it replaces,
 * deleting it and storing the new one. destroy closes the database helper and drops the singleton,
 * so the next getInstance opens a fresh one.
 */
package com.ralrara.browser.toolbar.plugin;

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
import com.ralrara.browser.toolbar.ExtensionConfig;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.Task;
import com.ralrara.browser.utils.ThreadWrapper;

/**
 * Stores plugin configurations in a local database.
 */
public class PluginConfigManager {

	private static final String TAG = PluginConfigManager.class.getName();

    public static final class PluginColumns implements BaseColumns {
        /**
         * No constructor for constants class
         */
        private PluginColumns(){}

        public static final String NAME = "pluginname";
        public static final String TYPE = "plugintype";
        public static final String CLASS_NAME = "classname";
        public static final String VERSION = "pluginversion";
        public static final String LOCATION = "pluginlocation";
        public static final String CHECKSUM = "pluginchecksum";
        public static final String TARGET_SDK_VERSION = "targetsdkversion";

        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
    }
    public static final String DATABASE_NAME = "plugins.db";
    public static final String PLUGIN_TABLE_NAME = "plugin";

    private DbOpenHelper sqlHelper;

	private static PluginConfigManager instance;

	private PluginConfigManager() {
        MLog.enable(TAG);
        // The schema version is derived from the SDK version, for example major 2 and minor 5 give
        // 205. A release that raises this number makes SQLiteOpenHelper call onUpgrade.
        int version = 100*ConfigConsts.SDK_VERSION.getMajor()+ConfigConsts.SDK_VERSION.getMinor();
        // The application context is used so the helper does not hold on to an activity.
        sqlHelper = new DbOpenHelper(Toolbar.getContext().getApplicationContext(), null, null, version);
	}

	public static PluginConfigManager getInstance() {
        if (instance == null) {
			instance = new PluginConfigManager();
		}
		return instance;
	}

	/**
	 * store one plugin configuration
	 * @param pluginConfig
	 */
    public void store(final PluginConfig pluginConfig) {
        ThreadWrapper.executeInWorkerThread(new Task() {
            @Override
            public void execute() {
                try {
                    SQLiteDatabase db = sqlHelper.getWritableDatabase();
                    // replace only replaces a row on a unique-key conflict. These values carry no
                    // _ID and no other column is unique, so this inserts a new row; removing the
                    // older row is left to storePluginConfig.
                    long rowId = db.replace(PLUGIN_TABLE_NAME,  null,  pluginConfig.getContentValues());
                    MLog.i(TAG,"Plugin ",pluginConfig.name," insert at ",rowId);
                } catch (Throwable t) {
                    MLog.e(TAG,"Error in storing plugin config: ",t);
                }
            }
        });
    }

	/** Delete all plugins. Use this with caution.
	@return number of plugins deleted
	 */
	public int deleteAllPlugins(){
        int ret = 0;
        try {
            SQLiteDatabase db = sqlHelper.getWritableDatabase();
            // Passing "1" as the where clause matches every row and makes SQLite report how many
            // rows it removed. Unlike deletePlugin, this runs synchronously on the caller's thread
            // and returns 0 on error.
            ret = db.delete(PLUGIN_TABLE_NAME, "1", null);
            MLog.i(TAG,"Deleted ", ret, " plugins");
        } catch(Throwable t) {
            MLog.e(TAG, "Error in deleting all plugin configs: ", t);
        }
        return ret;
	}

	/**
	 * delete a particular plugin
	 * @param pluginConfig
	 */
    public void deletePlugin(final PluginConfig pluginConfig) {
        ThreadWrapper.executeInWorkerThread(new Task() {
            @Override
            public void execute() {
                try {
                    SQLiteDatabase db = sqlHelper.getWritableDatabase();
                    // Removes every row whose name matches, so all duplicates under one name go
                    // together. sqlEscapeString quotes the name, for example it's becomes 'it''s'.
                    int count = db.delete(PLUGIN_TABLE_NAME, PluginColumns.NAME + " = " +
                            DatabaseUtils.sqlEscapeString(pluginConfig.name), null);
                    MLog.i(TAG,"Deleted ", count, " plugins");
                } catch (Throwable t) {
                    MLog.e(TAG,"Error in deleting plugin config: ",t);
                }
            }
        });
    }
	/**
	 * Returns the PluginConfig object corresponding to the given 
	 * plugin name, <B> null</B> if not present
	 *
	 * @param name
	 * @return pluginConfig
	 */
    public PluginConfig getPluginConfig(String name) {
        try {
            SQLiteDatabase db = sqlHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(PLUGIN_TABLE_NAME);
            qb.appendWhere(PluginColumns.NAME + " = " + DatabaseUtils.sqlEscapeString(name));
            // When several rows match, the one first in ascending name order is returned. The
            // cursor is closed on both the found and the not-found paths.
            Cursor c = qb.query(db,null,null,null,null, null, PluginColumns.DEFAULT_SORT_ORDER);
            ContentValues values = new ContentValues();
            if(c.moveToNext()){
                DatabaseUtils.cursorRowToContentValues(c,values);
                c.close();
                return new PluginConfig(values);
            }
            c.close();
        } catch (Throwable t) {
            MLog.e(TAG,"Error in getting plugin config by name: ", t);
        }
        return null;
    }

    public PluginConfig getPluginConfigByType(int type) {
        try {
            SQLiteDatabase db = sqlHelper.getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(PLUGIN_TABLE_NAME);
            // type is an int, so it is concatenated without quoting. As with getPluginConfig, only
            // the first row by name is returned, even if more rows share the type.
            qb.appendWhere(PluginColumns.TYPE + " = " + type);
            Cursor c = qb.query(db,null,null,null,null, null, PluginColumns.DEFAULT_SORT_ORDER);
            ContentValues values = new ContentValues();
            if(c.moveToNext()){
                DatabaseUtils.cursorRowToContentValues(c,values);
                c.close();
                return new PluginConfig(values);
            }
            c.close();
        } catch (Throwable t) {
            MLog.e(TAG,"Error in getting plugin config by type: ", t);
        }
        return null;
    }

	/** store the plugin configuration to database. It deletes the old Plugin configuration of
     * the same type, or for local plugins of the same name, if one exists, before storing the new one.
	 * @param newPluginConfig
	 */
	public void storePluginConfig(PluginConfig newPluginConfig) {
        int pluginType = newPluginConfig.type;
        PluginConfig oldPluginConfig = null;
        // Non-local types keep one config per type, local ones one config per name.
        if (pluginType != PluginConfig.PLUGIN_TYPE_LOCAL) {
            oldPluginConfig = this.getPluginConfigByType(pluginType);
        } else {
            oldPluginConfig = this.getPluginConfig(newPluginConfig.name);
        }
        
        // For a non-local type the old row is found by type but deleted by its name. For example,
        // replacing web config A with B removes the rows named A and then adds B. Both steps are
        // queued as worker-thread tasks, so they finish after this method returns.
        if (oldPluginConfig != null) {
				this.deletePlugin(oldPluginConfig);

		}
		this.store(newPluginConfig);
	}

	/**
	 * Add Web plugin info to the Extension Config
	 */
	public void addWebPluginInfo(ExtensionConfig extensionConfig) {
        // When no web config is stored, the extension config is left unchanged and only an error
        // is logged.
        PluginConfig webPluginConfig = getPluginConfigByType(PluginConfig.PLUGIN_TYPE_WEB);
        if (webPluginConfig == null) {
            MLog.e(TAG,"Web plugin is null");
        } else {
            extensionConfig.setPluginConfig(webPluginConfig);
        }
    }

    private class DbOpenHelper extends SQLiteOpenHelper {

        /**
         * The name and factory arguments are ignored; the helper always opens DATABASE_NAME with
         * the default cursor factory.
         */
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, PluginConfigManager.DATABASE_NAME,  null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                // _ID is an autoincrement primary key and no other column has a unique constraint,
                // so the same name can appear in several rows.
                sqLiteDatabase.execSQL("CREATE TABLE " + PLUGIN_TABLE_NAME + " ("
                        + PluginColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + PluginColumns.NAME + " TEXT,"
                        + PluginColumns.TYPE + " INTEGER,"
                        + PluginColumns.CLASS_NAME + " TEXT,"
                        + PluginColumns.VERSION + " TEXT,"
                        + PluginColumns.LOCATION + " TEXT,"
                        + PluginColumns.CHECKSUM + " TEXT,"
                        + PluginColumns.TARGET_SDK_VERSION + " TEXT"
                        + ");");
            } catch (Throwable t) {
                MLog.e(TAG,"Error in creating table for plugin config: ", t);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
	}

    /**
     * Closes the helper's database and clears the singleton; a later getInstance builds a new
     * manager and helper.
     */
    public static void destroy() {
        if (instance != null) {
            instance.sqlHelper.close();
            instance = null;
        }
    }
}
