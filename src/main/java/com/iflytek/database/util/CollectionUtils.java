package com.iflytek.database.util;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers; all methods are static.
 */
public final class CollectionUtils {

  /**
   * Get all the fields of the class.
   *
   * @param clazz the class specified
   * @return a list of the class fields
   */
  public static List<Field> getAllFields(Class<?> clazz) {
    // Walks from clazz up through each superclass until getSuperclass returns null, so subclass
    // fields come first. A field hidden by a same-named subclass field is listed once for each
    // declaring class. A null clazz throws NullPointerException.
    List<Field> fields = new ArrayList<Field>();

    // TODO solve the duplication
    do {
      Field[] results = clazz.getDeclaredFields();//从子类满足的角度获取
      for (Field result : results) {
        fields.add(result);
      }
      clazz = clazz.getSuperclass();
    } while (clazz != null);

    return fields;
  }
  
    /**
     * Find the field specified by the given name.
     *
     * @param searchType the type to search from
     * @param fieldName  the name of the field
     * @return null if the field requested doesn't exist
     */
    public static Field findField(Class<?> searchType, String fieldName) {
        // Searches the given class first, then each superclass, so the nearest declaration wins
        // over a hidden superclass field. Returns null once the top of the hierarchy has been
        // checked.
        while (true) {
            Field result = null;
            try {
            	result = searchType.getDeclaredField(fieldName);
            } catch (NoSuchFieldException nsfe) {
                // just ignore and do nothing
            }

            if (result != null) {
                return result;
            }

            searchType = searchType.getSuperclass();
            if (searchType == null) {
                return null;
            }
        }
    }

  /**
   * Determine whether the given array is empty.
   *
   * @param array the array to test
   * @return true if there is no elements in the array
   */
  public static <T> boolean isArrayEmpty(T[] array) {
    return array == null || array.length == 0;
  }

  /**
   * Determine whether the given collection is empty.
   *
   * @param collection the collection to test
   * @return true if there is no elements in the collection
   */
  public static <T> boolean isCollectionEmpty(Collection<T> collection) {
    return (collection == null ? true : collection.isEmpty());
  }

  /**
   * Determine whether the given string is in a collection.
   *
   * @param collection the collection
   * @param str        the string
   * @return true if provided string is in the collection
   */
  public static boolean containsIgnoreCase(Collection<String> collection, String str) {
    boolean result = false;
    if (collection != null) {
      // A null str matches only a null element. A non-null str never matches null elements,
      // because equalsIgnoreCase returns false for null.
      if (str != null) {
        for (String item : collection) {
          if (str.equalsIgnoreCase(item)) {
            result = true;
            break;
          }
        }
      } else {
        result = collection.contains(null);
      }
    }
    return result;
  }
  
  /**
   * 获取string首字母大写形式
   */
  public static String capitalize(final String str) {
	  // Null stays null and "" stays "". Only the first char changes, e.g. "int" gives "Int".
	  // Locale.US keeps the result independent of the device locale.
	  return TextUtils.isEmpty(str) ? (str == null ? null : "") : 
		  str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1);
  }
}
