/*
 * Stores Setting objects in a SQLite table, one row per setting, each tagged with an integer
 * collection number. getContentValues turns a setting into column values with its value as text.
 * SettingsCollectionDbCursor reverses this: it rebuilds a typed Setting from the stored type code
 * and parses the text back. The statements from getCreate must run before any other method touches
 * the table. Rows are deleted by dmeid, by collection, or, in eraseUserProfile, by a name filter
 * across all collections.
 */
package dk.melvania.dme.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.settings.Setting;
import dk.melvania.dme.settings.SettingBigDecimal;
import dk.melvania.dme.settings.SettingBoolean;
import dk.melvania.dme.settings.SettingDate;
import dk.melvania.dme.settings.SettingDouble;
import dk.melvania.dme.settings.SettingFloat;
import dk.melvania.dme.settings.SettingInt;
import dk.melvania.dme.settings.SettingLong;
import dk.melvania.dme.settings.SettingString;
import dk.melvania.dme.settings.SettingType;
import dk.melvania.dme.settings.SettingsCollectionProvider;
import dk.melvania.dme.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsCollectionProviderAndroid implements SettingsCollectionProvider {
  private static final String TABLE_NAME = "dme_setting";
  private static final String COLUMN_COLLECTION = "collection";
  private static final String COLUMN_SETTING_VALUE = "setting_value";
  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_VALUEMIN = "valuemin";
  private static final String COLUMN_VALUEMAX = "valuemax";

  public SettingsCollectionProviderAndroid() {
  }

  /**
   * Returns the CREATE TABLE statement first, then indexes on collection and name, so the indexes
   * have a table to attach to. The name column is NOT NULL, so the database rejects a setting row
   * without a name.
   */
  public static String[] getCreate() {
    return new String[]{DatabaseUtilAndroid.getCreateTableSql(TABLE_NAME, new String[]{
            DatabaseUtilAndroid.getCOLUMN_DMEID_Create(),
            COLUMN_COLLECTION + " INTEGER",
            DatabaseUtilAndroid.getCOLUMN_TYPE_Create(),
            DatabaseUtilAndroid.getCOLUMN_SYNCSTATE_Create(),
            COLUMN_VALUEMIN + " TEXT",
            COLUMN_VALUEMAX + " TEXT",
            COLUMN_SETTING_VALUE + " TEXT",
            COLUMN_NAME + " TEXT NOT NULL",
            DatabaseUtilAndroid.getCOLUMN_BLOCK_Create(),
    }),
            DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_COLLECTION),
            DatabaseUtilAndroid.getCreateIndex(TABLE_NAME, COLUMN_NAME)
    };
  }

  @Override
  public void clear() {
    DatabaseUtilAndroid.clear(TABLE_NAME);
  }

  /**
   * Reads the rows of one collection and turns each one into a typed Setting. The index fields
   * cache column positions; beforeStartRead must fill them before readCursor uses them.
   */
  private class SettingsCollectionDbCursor extends DmeDbCursor<Setting> {
    int indexSyncState;
    int indexDmeId;
    int indexType;
    int indexValueMax;
    int indexValueMin;
    int indexSettingValue;
    int indexName;
    int indexBlock;

    /**
     * The selection is built by concatenation, so collection 3 gives "collection=3".
     */
    public SettingsCollectionDbCursor(int collection) {
      super(TABLE_NAME, null, COLUMN_COLLECTION + "=" + collection);
    }

    @Override
    protected void beforeStartRead(Cursor c) {
      indexType = c.getColumnIndexOrThrow("type");
      indexSyncState = c.getColumnIndexOrThrow("sync_state");
      indexDmeId = c.getColumnIndexOrThrow("dmeid");
      indexValueMax = c.getColumnIndexOrThrow(COLUMN_VALUEMAX);
      indexValueMin = c.getColumnIndexOrThrow(COLUMN_VALUEMIN);
      indexName = c.getColumnIndexOrThrow(COLUMN_NAME);
      indexSettingValue = c.getColumnIndexOrThrow(COLUMN_SETTING_VALUE);
      indexBlock = c.getColumnIndexOrThrow("block");
    }

    @Override
    protected Setting readCursor(Cursor cursor) {
      String value = cursor.getString(indexSettingValue);
      Setting setting = null;
      String name = cursor.getString(indexName);
      // setting type codes as stored by getSettingType()
      switch (cursor.getInt(indexType)) {
        case SettingType.BOOLEAN:
          setting = new SettingBoolean(name, StringUtil.getBoolean(value));
          break;
        case SettingType.STRING:
          setting = new SettingString(name, value);
          break;
        case SettingType.INT:
          setting = new SettingInt(name, StringUtil.getInt(value));
          break;
        case SettingType.DATE:
          // Written by getContentValues as milliseconds.
          setting = new SettingDate(name, new Date(StringUtil.getLong(value)));
          break;
        case SettingType.FLOAT:
          setting = new SettingFloat(name, StringUtil.getFloat(value));
          break;
        case SettingType.LONG:
          setting = new SettingLong(name, StringUtil.getLong(value));
          break;
        case SettingType.DOUBLE:
          setting = new SettingDouble(name, StringUtil.getDouble(value));
          break;
        case SettingType.BIGDECIMAL:
          setting = new SettingBigDecimal(name, StringUtil.getBigDecimal(value));
          break;
      }
      // Null bounds become empty strings, mirroring nullToEmpty on write. The new setting's own
      // getDmeId() must equal the stored dmeid; a row whose id disagrees throws instead of being
      // returned under the wrong id.
      if (setting != null) {
        setting.valueMax = cursor.getString(indexValueMax);
        if (setting.valueMax == null)
          setting.valueMax = "";
        setting.valueMin = cursor.getString(indexValueMin);
        if (setting.valueMin == null)
          setting.valueMin = "";
        setting.syncState.value = cursor.getInt(indexSyncState);
        setting.block.setStatus(cursor.getInt(indexBlock));
        if (!cursor.getString(indexDmeId).equals(setting.getDmeId()))
          throw new DmeIOException("Data is corrupted. Setting:" + setting.name);
      }
      // Null here means the type code matched no case, so an unrecognised code throws rather than
      // yielding a null setting.
      if (setting == null)
        throw new DmeIOException("Unknown setting type:" + cursor.getInt(indexType));
      return setting;
    }

  }

  @Override
  public List<Setting> load(int collection) {
    SettingsCollectionDbCursor cursor = new SettingsCollectionDbCursor(collection);
    return cursor.load();
  }

  @Override
  public void delete(Setting item) {
    DatabaseUtilAndroid.deleteByDmeId(TABLE_NAME, item.getDmeId());
  }

  /**
   * A null or empty list returns before any database call. Otherwise the dmeids are gathered in
   * list order into one array for a single batch delete.
   */
  @Override
  public void deleteBatch(List<Setting> items) {
    if (items == null || items.size() == 0)
      return;
    String[] dmeIds = new String[items.size()];
    int i = 0;
    for (Setting item : items) {
      dmeIds[i++] = item.getDmeId();
    }
    DatabaseUtilAndroid.deleteBatchByDmeId(TABLE_NAME, dmeIds);
  }

  /**
   * The argument is compared with the collection column, so every setting stored under that
   * collection number is removed.
   */
  @Override
  public void deleteByCollectionType(int type) {
    GApp.instance.getDb()
            .delete(TABLE_NAME, COLUMN_COLLECTION
                    + "=?", new String[]{String.valueOf(type)});
  }

  @Override
  public void eraseUserProfile() {
    // Removes settings in every collection except the ones named profile.server_entry_point or
    // profile.imsi (the SIM card DmeRunner recorded) or matching 'SYNC_INIT_%'. In LIKE an
    // underscore matches any single character.
    GApp.instance.getDb()
            .delete(TABLE_NAME, "name not like 'SYNC_INIT_%' and name!='profile.server_entry_point' and name!=?", new String[]{"profile.imsi"});
  }

  @Override
  public void add(Setting setting, int collection) {
    ContentValues cv = getContentValues(setting, collection);
    DatabaseUtilAndroid.insert(TABLE_NAME, cv);
  }

  /**
   * Every setting is converted before the single batch insert, so an exception during conversion
   * happens before anything is inserted by this call.
   */
  @Override
  public void addBatch(List<Setting> list, int collection) {
    if (list == null || list.size() == 0)
      return;
    ArrayList<ContentValues> cv = new ArrayList<>();
    for (Setting s : list)
      cv.add(getContentValues(s, collection));
    DatabaseUtilAndroid.insertBatch(TABLE_NAME, cv);
  }

  /**
   * Dates are stored as epoch milliseconds instead of getValueAsString: a date 1500 ms after the
   * epoch becomes "1500", which readCursor parses back with getLong. Other types rely on
   * getValueAsString producing text that the StringUtil parser for that type accepts.
   */
  private static ContentValues getContentValues(Setting setting, int collection) {
    ContentValues cv = new ContentValues();
    cv.put("dmeid", setting.getDmeId());
    cv.put(COLUMN_COLLECTION, collection);
    cv.put("sync_state", setting.syncState.value);
    cv.put("type", setting.getSettingType());
    cv.put(COLUMN_NAME, setting.name);
    cv.put(COLUMN_VALUEMAX, StringUtil.nullToEmpty(setting.valueMax));
    cv.put(COLUMN_VALUEMIN, StringUtil.nullToEmpty(setting.valueMin));
    cv.put("block", setting.block.getState());
    String settingValue;
    if (setting instanceof SettingDate) {
      settingValue = "" + ((SettingDate)setting).getValue().getTime();
    }
    else
      settingValue = setting.getValueAsString();
    cv.put(COLUMN_SETTING_VALUE, settingValue);
    return cv;
  }
}
