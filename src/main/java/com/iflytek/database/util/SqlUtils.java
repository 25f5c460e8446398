package com.iflytek.database.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.iflytek.exception.QueryException;
import com.iflytek.sqlcache.TableSchema;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * sql 操作基础类
 */
public final class SqlUtils {

  /**
   * Passes no base bean, so the value is put whenever the field and a matching put overload are
   * found.
   */
  public static boolean putFieldValue(ContentValues values, Object bean, String fieldName,
      String columnName) {
    return putChangedFieldValue(values, bean, fieldName, columnName, null);
  }

  /**
   * Copies one field into values under columnName unless baseBean holds an equal value; two nulls
   * also count as equal. Returns whether a put happened, and false for a missing field or any
   * reflection failure.
   */
  private static boolean putChangedFieldValue(ContentValues values, Object bean, String fieldName,
      String columnName, Object baseBean) {
    boolean shouldPut = false;
    Field field = CollectionUtils.findField(bean.getClass(), fieldName);
    if (field == null) {
      return false;
    }
    try {
      field.setAccessible(true);
      Object value = field.get(bean);

      if (baseBean != null) {
        Object baseValue = field.get(baseBean);

        if (value != null && value.equals(baseValue)) {
          shouldPut = false;
        } else if (value == null && baseValue == null) {
          shouldPut = false;
        } else {
          shouldPut = true;
        }
      } else {
        shouldPut = true;
      }

      if (shouldPut) {
        Object[] params = new Object[] {columnName, value};
        // ContentValues.put overloads take boxed types, so an int field looks up put(String,
        // Integer). A type with no such overload makes getDeclaredMethod throw, and false is
        // returned.
        Class<?> type = field.getType();
        if (type.isPrimitive()) {
          type = getBoxedType(type);
        }

        Method m = ContentValues.class.getDeclaredMethod("put", String.class, type);
        m.setAccessible(true);
        m.invoke(values, params);
      }
      return shouldPut;
    } catch (NoSuchMethodException e) {
      return false;
    } catch (InvocationTargetException e) {
      return false;
    } catch (IllegalAccessException e) {
      return false;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }


  /**
   * Maps a primitive to its wrapper by name. Null, non-primitive types and primitives not listed,
   * such as byte, give null.
   */
  private static Class<?> getBoxedType(Class<?> type) {
    if (type != null && type.isPrimitive()) {
      String tn = type.getName();
      if ("int".equals(tn)) {
        return Integer.class;
      } else if ("short".equals(tn)) {
        return Short.class;
      } else if ("long".equals(tn)) {
        return Long.class;
      } else if ("float".equals(tn)) {
        return Float.class;
      } else if ("double".equals(tn)) {
        return Double.class;
      } else if ("boolean".equals(tn)) {
        return Boolean.class;
      } else if ("char".equals(tn)) {
        return Character.class;
      }
    }
    return null;
  }
  
  /**
   * Appends the capitalized primitive name or the simple class name to get, then renames getters
   * Cursor lacks. For example, boolean gives getBoolean, which becomes getInt; Integer becomes
   * getInt; byte[] gives getbyte[], which becomes getBlob; long stays getLong.
   */
  public static String getCursorMethodName(Class<?> type) {
	  String methodName = "get" + (type.isPrimitive() ? CollectionUtils.capitalize(type.getName()) : type.getSimpleName());
	  if ("getBoolean".equals(methodName)) {
		  methodName = "getInt";
	  } else if ("getChar".equals(methodName)) {
		  methodName = "getString";
	  } else if ("getDate".equals(methodName)) {
		  methodName = "getLong";
	  } else if ("getInteger".equals(methodName)) {
		  methodName = "getInt";
	  } else if ("getbyte[]".equals(methodName)) {
		  methodName = "getBlob";
	  }
	  return methodName;
  }

    public static String firstOrNull(String[] strs) {
        if (!CollectionUtils.isArrayEmpty(strs) && strs != null && (strs.length > 0)) {
            return strs[0];
        }
        return null;
    }

    /**
     * Copies all but the first element, so {a, b, c} gives {b, c}. A null, empty or one-element
     * array gives null.
     */
    public static String[] dropFirst(String[] strs) {
        if (!CollectionUtils.isArrayEmpty(strs) && strs != null && (strs.length > 1)) {
            String[] args = new String[strs.length - 1];
            System.arraycopy(strs, 1, args, 0, strs.length - 1);
            return args;
        }
        return null;
    }

    /**
     * Returns false without touching the database for a null or empty string, and also when
     * execSQL throws.
     */
    public static boolean execSql(String sql, SQLiteDatabase database) {
        try {
            if (!TextUtils.isEmpty(sql)) {
                database.execSQL(sql);
                return true;
            }
        } catch (Exception e) {
            //do nothing
        }
        return false;
    }

  /**
   * Errors from the table scan are swallowed, so a failed read looks the same as a missing table.
   */
  public static boolean tableExists(String tableName, SQLiteDatabase database) {
    boolean result = false;
    try {
      List<String> names = getTableNames(database);
      if (CollectionUtils.containsIgnoreCase(names, tableName)) {
        result = true;
      }
    } catch (Exception e) {
      //do nothing
    }
    return result;
  }

  public static List<String> getTableNames(SQLiteDatabase database) {
    List<String> names = new ArrayList<String>();
    Cursor cursor = null;
    try {
      // Binding type to table limits the scan to the table rows of sqlite_master.
      String sql = "select * from " + "sqlite_master where " + "type = ?";
      String[] args = new String[] {"table"};
      cursor = database.rawQuery(sql, args);
      if (cursor.moveToFirst()) {
        do {
          String name = cursor.getString(cursor.getColumnIndexOrThrow("tbl_name"));
          if (!names.contains(name)) {
            names.add(name);
          }
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // Any failure, including a missing tbl_name column, is rethrown as QueryException with only
      // the message.
      throw new QueryException(e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return names;
  }

  public static TableSchema getTableInfo(String name, SQLiteDatabase database) {
    TableSchema schema = null;
    if (!tableExists(name, database)) {
      throw new QueryException("Table doesn't exist when executing " + name);
    }
    schema = new TableSchema();
    schema.setTableName(name);
    Cursor cursor = null;
    // table_info returns one row per column, and its name and type fields fill the schema.
    String sql = "pragma table_info(" + name + ")";
    try {
      cursor = database.rawQuery(sql, null);
      if (cursor.moveToFirst()) {
        do {
          String colName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
          String colType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
          schema.putColumn(colName, colType);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      throw new QueryException(e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return schema;
  }

}
