package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.util.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper over the private SharedPreferences file "common". Each typed getter and setter
 * has a plain form and a V form. The plain form keys by setting._getKey(null), and the V form keys
 * by setting._getKey(object). All writes use apply(), so the in-memory value changes at once and
 * the disk write happens later.
 */
@SuppressWarnings({ "JavaDoc", "WeakerAccess" })
public class SettingsManager {

   /**
    * A handle to the {@link SharedPreferences} container for settings.
    */
   @NotNull
   private static final SharedPreferences settings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);

   /**
    * A transformation function that simply returns its input.
    */
   private static final Function<String, String> STRING_IDENTITY = new Function<String, String>() {
      @Override
      public String apply(@Nullable final String string) {
         // Lets string lists and sets go through the same _getList, _setList and _setSet paths as
         // the numeric ones. A null element passes through unchanged.
         return string;
      }
   };

   /**
    * A transformation function that converts a String into an Integer.
    */
   private static final Function<String, Integer> STRING_TO_INT = new Function<String, Integer>() {
      @Override
      public Integer apply(@Nullable final String string) {
         // A null element reads as 0. Text that is not a decimal int, including "" or
         // "12345678901", makes Integer.parseInt throw NumberFormatException.
         return string != null ? Integer.parseInt(string) : 0;
      }
   };

   /**
    * A transformation function that converts a String into a Long.
    */
   private static final Function<String, Long> STRING_TO_LONG = new Function<String, Long>() {
      @Override
      public Long apply(@Nullable final String string) {
         // Same rules as STRING_TO_INT but with Long.parseLong. Null reads as 0L, and
         // "12345678901" parses here although it is out of int range.
         return string != null ? Long.parseLong(string) : 0L;
      }
   };

   /**
    * A transformation function that converts an Integer into a String.
    */
   private static final Function<Integer, String> INT_TO_STRING = new Function<Integer, String>() {
      @Override
      public String apply(@Nullable final Integer integer) {
         // A null element is written as "0", so it reads back through STRING_TO_INT as 0, not as
         // null.
         return integer != null ? integer.toString() : "0";
      }
   };

   /**
    * A transformation function that converts a Long into a String.
    */
   private static final Function<Long, String> LONG_TO_STRING = new Function<Long, String>() {
      @Override
      public String apply(@Nullable final Long integer) {
         // Same as INT_TO_STRING for longs: a null element is stored as "0" and reads back as 0L.
         return integer != null ? integer.toString() : "0";
      }
   };

   /**
    * Adds the specified integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param object  [IN] The object corresponding to the setting.
    * @param item    [IN] The item to add to the recent list.
    */
   private static void _addRecentInteger(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Integer item) {
      // Reads through _getIntegerList, so the same _verifyClass and _verifySecondaryClass calls as
      // the public list getter run before the list is rebuilt.
      final LinkedList<Integer> theList = PLUtil.newLinkedList(_getIntegerList(setting, object));
      if (theList.contains(item)) {
         // item is a boxed Integer, so this resolves to remove(Object) and deletes the first equal
         // element. With a primitive int it would resolve to remove(int) and delete by index. Only
         // one copy is removed, so duplicates already in the stored list stay.
         theList.remove(item);
      }
      theList.addFirst(item);
      // Keeps the list most-recent-first with at most 5 entries. Example: [4, 2, 9, 1, 7] plus 9
      // gives [9, 4, 2, 1, 7], and plus 5 gives [5, 4, 2, 9, 1], dropping 7. A loop rather than
      // one removeLast also trims a stored list that already held more than 5.
      while (theList.size() > 5) {
         theList.removeLast();
      }
      // Written with _setList directly because the class checks already ran during the read above.
      // The whole key is overwritten.
      _setList(setting, object, theList, INT_TO_STRING);
   }

   /**
    * Adds the specified long integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param object  [IN] The object corresponding to the setting.
    * @param item    [IN] The item to add to the recent list.
    */
   private static void _addRecentLong(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Long item) {
      final LinkedList<Long> theList = PLUtil.newLinkedList(_getLongList(setting, object));
      if (theList.contains(item)) {
         // item is a boxed Long, so remove(Object) is chosen here rather than remove(int). Only
         // the first equal element goes.
         theList.remove(item);
      }
      theList.addFirst(item);
      // Same cap of 5 as _addRecentInteger. Example: [10, 20, 30, 40, 50] plus 60 gives [60, 10,
      // 20, 30, 40].
      while (theList.size() > 5) {
         theList.removeLast();
      }
      _setList(setting, object, theList, LONG_TO_STRING);
   }

   /**
    * Deletes the value for the specified setting, if it exists.
    *
    * @param setting [IN] The setting to delete, if it exists.
    * @param object  [IN] The object corresponding to the setting.
    */
   private static void _delete(@NotNull final Setting setting, @Nullable final Object object) {
      // Removes only the key for this setting and object. Because apply() updates memory at once,
      // exists() returns false right after this call even before the disk write ends.
      settings.edit().remove(setting._getKey(object)).apply();
   }

   /**
    * Returns true of the specified setting exists in the settings file, false otherwise.
    *
    * @param setting [IN] The setting to check for existence.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return True if the setting exists, false otherwise.
    */
   private static boolean _exists(@NotNull final Setting setting, @Nullable final Object object) {
      // True for a value of any type under the key. This includes the empty string that
      // _setJsonArray and _setJsonObject write for null.
      return settings.contains(setting._getKey(object));
   }

   /**
    * Gets the stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return The stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    */
   @NotNull
   private static Object _get(@NotNull final Setting setting, @Nullable final Object object) {
      // Only Boolean, Integer and String settings are handled, and a missing value reads as false,
      // 0 or "" respectively. Any other class, such as Long, DateTime or a List, throws
      // IllegalArgumentException; it is not routed to the matching typed getter.
      if (setting.klass.equals(Boolean.class)) {
         return _getBoolean(setting, object, false);
      } else if (setting.klass.equals(Integer.class)) {
         return _getInteger(setting, object, 0);
      } else if (setting.klass.equals(String.class)) {
         return _getString(setting, object, "");
      } else {
         throw new IllegalArgumentException(String.format(Locale.US, "Unimplemented setting class: %s", setting.klass.getSimpleName()));
      }
   }

   /**
    * Gets the boolean for the specified setting, or the default value if it is not stored.
    *
    * @param setting       [IN] The setting to retrieve.
    * @param object        [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set.
    *
    * @return The boolean for the specified setting or the specified default value if it is not stored.
    */
   private static boolean _getBoolean(@NotNull final Setting setting, @Nullable final Object object, final boolean defaultValue) {
      setting._verifyClass(Boolean.class);
      // SharedPreferences throws ClassCastException if this key holds a value of another type, for
      // example one written with putString.
      return settings.getBoolean(setting._getKey(object), defaultValue);
   }

   /**
    * Gets the DateTime for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return The DateTime for the specified setting, or the specified defaultValue if not yet stored.
    */
   @NotNull
   private static DateTime _getDateTime(@NotNull final Setting setting, @Nullable final Object object, @NotNull final DateTime defaultValue) {
      setting._verifyClass(DateTime.class);
      // 0 is the "not stored" marker. A DateTime at exactly the epoch (0 ms) therefore reads back
      // as defaultValue.
      final Long datetime = settings.getLong(setting._getKey(object), 0L);
      // Example: a stored 1000 returns new DateTime(1000), one second after the epoch, in the
      // default time zone rather than the zone it was saved with.
      return 0L == datetime ? defaultValue : new DateTime(datetime);
   }

   /**
    * Gets the integer for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The integer for the specified setting or the specified defaultValue if it is not stored.
    */
   private static int _getInteger(@NotNull final Setting setting, @Nullable final Object object, final int defaultValue) {
      setting._verifyClass(Integer.class);
      // Throws ClassCastException when the key holds a long or any other type. Unlike _getLong,
      // there is no fallback here.
      return settings.getInt(setting._getKey(object), defaultValue);
   }

   /**
    * Gets a List of Integers for the specified setting.
    *
    * @param setting [IN] The setting whose List of Integers to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A List of Integers for the specified setting.
    */
   @NotNull
   private static List<Integer> _getIntegerList(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(Integer.class);
      return _getList(setting, object, STRING_TO_INT);
   }

   /**
    * Gets a Set of Integers for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Integers to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A Set of Integers for the specified setting.
    */
   @NotNull
   private static Set<Integer> _getIntegerSet(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(Integer.class);
      // Reads the same JSON array text that a list setting uses. Repeated elements collapse into
      // one.
      return _getSet(setting, object, STRING_TO_INT);
   }

   /**
    * Gets a JSONArray for the specified setting.
    *
    * @param setting [IN] The setting whose JSONArray to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A JSONArray for the specified setting, or null if none is stored or it cannot be parsed.
    */
   @Nullable
   private static JSONArray _getJsonArray(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(JSONArray.class);
      final String json = settings.getString(setting._getKey(object), null);
      // A missing key gives null text. Text that PLUtil.validateString rejects returns null, and
      // so does text that is not a JSON array. Callers cannot tell a missing value from a damaged
      // one.
      if (PLUtil.validateString(json)) {
         try {
            return new JSONArray(json);
         } catch (final JSONException ex) {
            // A parse failure is swallowed and reported as null rather than thrown.
            return null;
         }
      }
      return null;
   }

   /**
    * Gets a JSONObject for the specified setting.
    *
    * @param setting [IN] The setting whose JSONObject to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A JSONObject for the specified setting, or null if none is stored or it cannot be parsed.
    */
   @Nullable
   private static JSONObject _getJsonObject(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(JSONObject.class);
      // Same rules as _getJsonArray: missing, rejected or unparsable text all return null.
      final String json = settings.getString(setting._getKey(object), null);
      if (PLUtil.validateString(json)) {
         try {
            return new JSONObject(json);
         } catch (final JSONException ex) {
            return null;
         }
      }
      return null;
   }

   /**
    * Helper method that will retrieve a List of typed elements that should have been previously stored as a JSONArray. If the stored value is not a JSONArray, then the underlying data
    * is split into its elements instead, from which the values will be returned as typed elements using the supplied converter.
    *
    * @param setting [IN] The setting whose list to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param converter [IN] A converter that turns a String element into a typed element.
    * @param <T> The type of the element.
    *
    * @return A List of elements of a given type, converted from their stored String representations.
    */
   @NotNull
   private static <T> List<T> _getList(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Function<String, T> converter) {
      // A missing key reads as "". That fails to parse as a JSON array and so takes the
      // PLUtil.split branch below; no default value is involved.
      final String values = settings.getString(setting._getKey(object), "");
      List<String> theList;
      try {
         // _setList and _setSet always write a JSON array of strings, which is parsed here. For
         // example, the integers 3 and 7 are stored as ["3","7"].
         theList = PLUtil.stringListFromJSONArray(new JSONArray(values));
      } catch (final JSONException ex) {
         // Text that is not a JSON array is handed to PLUtil.split instead, and each resulting
         // piece then goes through the converter.
         theList = PLUtil.split(values);
      }
      // The converter is applied to every element, so one element a numeric converter cannot parse
      // affects the whole read.
      return PLUtil.map(theList, converter);
   }

   /**
    * Gets a long integer for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The long integer for the specified setting or the specified defaultValue if not yet stored.
    */
   private static long _getLong(@NotNull final Setting setting, @Nullable final Object object, final long defaultValue) {
      setting._verifyClass(Long.class);
      try {
         // A missing key returns defaultValue here without throwing.
         return settings.getLong(setting._getKey(object), defaultValue);
      } catch (final Exception ex) {
         // getLong throws ClassCastException when the key holds an int, for example one written by
         // setInteger. This rereads the key as an int and widens it, so a stored 42 returns 42L.
         // The 0 is never the result for a missing key. If the value is neither a long nor an int,
         // getInt throws too and that exception escapes.
         return settings.getInt(setting._getKey(object), 0);
      }
   }

   /**
    * Gets a List of Longs for the specified setting.
    *
    * @param setting [IN] The setting whose List of Longs to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A List of Longs for the specified setting.
    */
   @NotNull
   private static List<Long> _getLongList(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(Long.class);
      return _getList(setting, object, STRING_TO_LONG);
   }

   /**
    * Gets a Set of Longs for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Longs to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A Set of Longs for the specified setting.
    */
   @NotNull
   private static Set<Long> _getLongSet(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(Long.class);
      return _getSet(setting, object, STRING_TO_LONG);
   }

   /**
    * Simply transforms a List<T> into a Set<T> for an inheriting method.
    *
    * @param setting   [IN] The setting whose List of elements to retrieve and transform into a Set.
    * @param object  [IN] The object corresponding to the setting.
    * @param converter [IN] A converter that turns a String element into a typed element.
    * @param <T> The type of the element.
    *
    * @return A Set of the typed elements for the specified setting.
    */
   @NotNull
   private static <T> Set<T> _getSet(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Function<String, T> converter) {
      // Built from the list reader, so repeated elements in the stored array collapse into one.
      return PLUtil.newHashSet(_getList(setting, object, converter));
   }

   /**
    * Gets the string for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The string for the specified setting, or the specified defaultValue if not yet stored.
    */
   @NotNull
   private static String _getString(@NotNull final Setting setting, @Nullable final Object object, @NotNull final String defaultValue) {
      setting._verifyClass(String.class);
      // Returns stored text as is, including "". defaultValue is used only when the key is absent,
      // and a key of another type throws ClassCastException.
      return settings.getString(setting._getKey(object), defaultValue);
   }

   /**
    * Gets a List of Strings for the specified setting.
    *
    * @param setting [IN] The setting whose List of Strings to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A List of Strings for the specified setting.
    */
   @NotNull
   private static List<String> _getStringList(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(String.class);
      return _getList(setting, object, STRING_IDENTITY);
   }

   /**
    * Gets a Set of Strings for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Strings to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A Set of Strings for the specified setting.
    */
   @NotNull
   private static Set<String> _getStringSet(@NotNull final Setting setting, @Nullable final Object object) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(String.class);
      return _getSet(setting, object, STRING_IDENTITY);
   }

   /**
    * Puts the specified value for the specified setting, overwriting it if already exists.
    *
    * @param setting [IN] The setting whose value to overwrite.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The value to put.
    *
    * @throws IllegalArgumentException If the setting class is unimplemented.
    */
   private static void _put(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Object value) {
      // Mirrors _get. Boolean and Integer values are cast, so a value of another type throws
      // ClassCastException. String settings accept any value and store String.valueOf(value), so
      // 42 becomes "42".
      if (setting.klass.equals(Boolean.class)) {
         _setBoolean(setting, object, (Boolean)value);
      } else if (setting.klass.equals(Integer.class)) {
         _setInteger(setting, object, (Integer)value);
      } else if (setting.klass.equals(String.class)) {
         _setString(setting, object, String.valueOf(value));
      } else {
         throw new IllegalArgumentException(String.format(Locale.US, "Unimplemented setting class: %s", setting.klass.getSimpleName()));
      }
   }

   /**
    * Sets the specified boolean value.
    *
    * @param setting [IN] The setting for which to set the boolean value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The boolean value for the setting.
    */
   private static void _setBoolean(@NotNull final Setting setting, @Nullable final Object object, final boolean value) {
      setting._verifyClass(Boolean.class);
      // Writes a native boolean. A later getInt or getString on the same key throws
      // ClassCastException.
      settings.edit().putBoolean(setting._getKey(object), value).apply();
   }

   /**
    * Sets the specified DateTime value.
    *
    * @param setting [IN] The setting for which to set the DateTime value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The DateTime value for the setting.
    */
   private static void _setDateTime(@NotNull final Setting setting, @Nullable final Object object, @NotNull final DateTime value) {
      setting._verifyClass(DateTime.class);
      // Stored as epoch milliseconds, so the zone is not kept. One second after the epoch is
      // stored as 1000, and an instant at 0 ms reads back as the getter's default.
      settings.edit().putLong(setting._getKey(object), value.getMillis()).apply();
   }

   /**
    * Sets the specified integer value.
    *
    * @param setting [IN] The setting for which to set the integer value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The integer value for the setting.
    */
   private static void _setInteger(@NotNull final Setting setting, @Nullable final Object object, final int value) {
      setting._verifyClass(Integer.class);
      // Stored as a native int. _getLong can still read it through its int fallback, but a getLong
      // caller gets a widened value.
      settings.edit().putInt(setting._getKey(object), value).apply();
   }

   /**
    * Sets the specified list of Integers.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The list of Integers to save.
    */
   private static void _setIntegerList(@NotNull final Setting setting, @Nullable final Object object, @NotNull final List<Integer> value) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(Integer.class);
      // Written as a JSON array of decimal strings, not as a native SharedPreferences string set.
      // For example, [1, 20] becomes ["1","20"].
      _setList(setting, object, value, INT_TO_STRING);
   }

   /**
    * Sets the specified set of Integers.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The set of Integers to save.
    */
   private static void _setIntegerSet(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Set<Integer> value) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(Integer.class);
      // The stored array follows the iteration order of value, so the text for equal sets can
      // differ between calls.
      _setSet(setting, object, value, INT_TO_STRING);
   }

   /**
    * Sets the specified JSONArray, or an empty string if it is null.
    *
    * @param setting [IN] The setting for which to set the JSONArray value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The JSONArray value for the setting.
    */
   private static void _setJsonArray(@NotNull final Setting setting, @Nullable final Object object, @Nullable final JSONArray value) {
      setting._verifyClass(JSONArray.class);
      // A null value writes "" instead of removing the key. exists() then stays true, while
      // _getJsonArray returns null for it.
      if (null != value) {
         settings.edit().putString(setting._getKey(object), value.toString()).apply();
      } else {
         settings.edit().putString(setting._getKey(object), "").apply();
      }
   }

   /**
    * Sets the specified JSONObject, or an empty string if it is null.
    *
    * @param setting [IN] The setting for which to set the JSONObject value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The JSONObject value for the setting.
    */
   private static void _setJsonObject(@NotNull final Setting setting, @Nullable final Object object, @Nullable final JSONObject value) {
      setting._verifyClass(JSONObject.class);
      if (null != value) {
         // Same as _setJsonArray: null stores "", so the key exists but the getter returns null.
         settings.edit().putString(setting._getKey(object), value.toString()).apply();
      } else {
         settings.edit().putString(setting._getKey(object), "").apply();
      }
   }

   /**
    * Sets a JSONArray that contains a list of the string representations of the specified elements.
    *
    * @param setting [IN] The setting whose list to preference.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The list whose string representations to save.
    * @param converter [IN] A converter, used to turn each element in the list into a String.
    * @param <T> The type of the element.
    */
   private static <T> void _setList(final @NotNull Setting setting, @Nullable final Object object, @NotNull final List<T> value, @NotNull final Function<T, String> converter) {
      final List<String> strings = PLUtil.map(value, converter);
      // Each converted string becomes one array element in list order. For example, [5, 3] through
      // INT_TO_STRING gives ["5","3"].
      final String json = (new JSONArray(strings)).toString();
      // Replaces the whole stored value; nothing is merged with an earlier list under the key.
      settings.edit().putString(setting._getKey(object), json).apply();
   }

   /**
    * Sets the specified long integer value.
    *
    * @param setting [IN] The setting for which to set the long integer value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The long integer value for the setting.
    */
   private static void _setLong(@NotNull final Setting setting, @Nullable final Object object, final long value) {
      setting._verifyClass(Long.class);
      // Stored as a native long. _getInteger on this key throws ClassCastException, while _getLong
      // reads it directly.
      settings.edit().putLong(setting._getKey(object), value).apply();
   }

   /**
    * Sets the specified list of Longs.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The list of Longs to save.
    */
   private static void _setLongList(@NotNull final Setting setting, @Nullable final Object object, @NotNull final List<Long> value) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(Long.class);
      _setList(setting, object, value, LONG_TO_STRING);
   }

   /**
    * Sets the specified set of Longs.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The set of Longs to save.
    */
   private static void _setLongSet(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Set<Long> value) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(Long.class);
      _setSet(setting, object, value, LONG_TO_STRING);
   }

   /**
    * Sets a JSONArray that contains the string representations of the elements of the specified set.
    *
    * @param setting [IN] The setting whose set to preference.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The set whose string representations to save.
    * @param converter [IN] A converter, used to turn each element in the set into a String.
    * @param <T> The type of the element.
    */
   private static <T> void _setSet(final @NotNull Setting setting, @Nullable final Object object, @NotNull final Set<T> value, @NotNull final Function<T, String> converter) {
      final Set<String> strings = PLUtil.map(value, converter);
      // Same text format as _setList, so list and set settings share one stored form and differ
      // only in the class checks their callers run.
      final String json = (new JSONArray(strings)).toString();
      settings.edit().putString(setting._getKey(object), json).apply();
   }

   /**
    * Sets the specified String value.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The String value for the setting.
    */
   private static void _setString(@NotNull final Setting setting, @Nullable final Object object, @NotNull final String value) {
      setting._verifyClass(String.class);
      // Any string is stored as is, including "". A later read returns it rather than the caller's
      // default.
      settings.edit().putString(setting._getKey(object), value).apply();
   }

   /**
    * Sets the specified List of String values.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] the list of string values to which to set the preference
    */
   private static void _setStringList(@NotNull final Setting setting, @Nullable final Object object, @NotNull final List<String> value) {
      setting._verifyClass(List.class);
      setting._verifySecondaryClass(String.class);
      _setList(setting, object, value, STRING_IDENTITY);
   }

   /**
    * Sets the specified Set of String values.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] the set of string values to which to set the preference
    */
   private static void _setStringSet(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Set<String> value) {
      setting._verifyClass(Set.class);
      setting._verifySecondaryClass(String.class);
      _setSet(setting, object, value, STRING_IDENTITY);
   }


   /**
    * Adds the specified integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param item    [IN] The item to add to the recent list.
    */
   public static void addRecentInteger(@NotNull final Setting setting, @NotNull final Integer item) {
      // Uses the key for a null object. addRecentIntegerV with a null object reaches the same
      // list.
      _addRecentInteger(setting, null, item);
   }

   /**
    * Adds the specified integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param object  [IN] The object corresponding to the setting.
    * @param item    [IN] The item to add to the recent list.
    */
   public static void addRecentIntegerV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Integer item) {
      _addRecentInteger(setting, object, item);
   }

   /**
    * Adds the specified long integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param item    [IN] The item to add to the recent list.
    */
   public static void addRecentLong(@NotNull final Setting setting, @NotNull final Long item) {
      // Uses the key for a null object, the same list addRecentLongV reaches with null.
      _addRecentLong(setting, null, item);
   }

   /**
    * Adds the specified long integer to the front of the recent list corresponding to the specified setting, moving it to the front if it already exists,
    * and removing the last elements if the list ends up longer than the desired maximum.
    *
    * @param setting [IN] The setting corresponding to the list.
    * @param object  [IN] The object corresponding to the setting.
    * @param item    [IN] The item to add to the recent list.
    */
   public static void addRecentLongV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Long item) {
      _addRecentLong(setting, object, item);
   }

   /**
    * Clears all stored settings.
    */
   public static void clearAllSettings()  {
      // Removes every key in the "common" file at once, for every setting and every object, in a
      // single apply().
      settings.edit().clear().apply();
   }

   /**
    * Deletes the value for the specified setting, if it exists.
    *
    * @param setting [IN] The setting whose value to delete.
    */
   public static void delete(@NotNull final Setting setting) {
      // Same as deleteV with a null object.
      _delete(setting, null);
   }

   /**
    * Deletes the value for the specified setting, if it exists.
    *
    * @param setting [IN] The setting whose value to delete.
    * @param object  [IN] The object corresponding to the setting.
    */
   public static void deleteV(@NotNull final Setting setting, @Nullable final Object object) {
      _delete(setting, object);
   }

   /**
    * Returns true if the specified setting exists in the settings file, false otherwise.
    *
    * @param setting [IN] The setting to check for existence.
    *
    * @return True if the specified setting exists in the settings file, false otherwise.
    */
   public static boolean exists(@NotNull final Setting setting) {
      // Same as existsV with a null object.
      return _exists(setting, null);
   }

   /**
    * Returns true if the specified setting exists in the settings file, false otherwise.
    *
    * @param setting [IN] The setting to check for existence.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return True if the specified setting exists in the settings file, false otherwise.
    */
   public static boolean existsV(@NotNull final Setting setting, @Nullable final Object object) {
      return _exists(setting, object);
   }

   /**
    * Gets the stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    *
    * @param setting [IN] The setting to retrieve.
    *
    * @return The stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    */
   @NotNull
   public static Object get(@NotNull final Setting setting) {
      // The result is a Boolean, Integer or String matching setting.klass. Other setting classes
      // throw IllegalArgumentException.
      return _get(setting, null);
   }

   /**
    * Gets the stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return The stored value for the specified setting, or a default value specific to the setting's class type if the setting is not already stored.
    */
   @NotNull
   public static Object get(@NotNull final Setting setting, @Nullable final Object object) {
      // Here the second argument is the key object. In put(setting, value), the second argument is
      // the value instead.
      return _get(setting, object);
   }

   /**
    * Gets the boolean for the specified setting, or the default value if it is not stored.
    *
    * @param setting       [IN] The setting to retrieve.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set.
    *
    * @return The boolean for the specified setting or the specified default value if it is not stored.
    */
   public static boolean getBoolean(@NotNull final Setting setting, final boolean defaultValue) {
      return _getBoolean(setting, null, defaultValue);
   }

   /**
    * Gets the boolean for the specified object and setting, or the default value if it is not stored.
    *
    * @param setting       [IN] The setting to retrieve.
    * @param object [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set.
    *
    * @return The boolean for the specified object and setting or the specified default value if it is not stored.
    */
   public static boolean getBooleanV(@NotNull final Setting setting, @Nullable final Object object, final boolean defaultValue) {
      return _getBoolean(setting, object, defaultValue);
   }

   /**
    * Gets the DateTime for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting      [IN] The setting to retrieve.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The DateTime for the specified setting, or the specified defaultValue if not yet stored.
    */
   @NotNull
   public static DateTime getDateTime(@NotNull final Setting setting, final @NotNull DateTime defaultValue) {
      // defaultValue is also returned when the stored milliseconds are 0.
      return _getDateTime(setting, null, defaultValue);
   }

   /**
    * Gets the DateTime for the specified object and setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The DateTime for the specified object and setting, or the specified defaultValue if not yet stored.
    */
   @NotNull
   public static DateTime getDateTimeV(@NotNull final Setting setting, @Nullable final Object object, final @NotNull DateTime defaultValue) {
      return _getDateTime(setting, object, defaultValue);
   }

   /**
    * Gets the integer for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting       [IN] The setting to retrieve.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The integer for the specified setting or the specified defaultValue if it is not stored.
    */
   public static int getInteger(@NotNull final Setting setting, final int defaultValue) {
      return _getInteger(setting, null, defaultValue);
   }

   /**
    * Gets the integer for the specified object and setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The integer for the specified object and setting or the specified defaultValue if it is not stored.
    */
   public static int getIntegerV(@NotNull final Setting setting, @Nullable final Object object, final int defaultValue) {
      return _getInteger(setting, object, defaultValue);
   }

   /**
    * Gets a List of Integers for the specified setting.
    *
    * @param setting [IN] The setting whose List of Integers to retrieve.
    *
    * @return A List of Integers for the specified setting.
    */
   @NotNull
   public static List<Integer> getIntegerList(@NotNull final Setting setting) {
      // An absent key goes through the PLUtil.split branch of _getList rather than returning a
      // caller-supplied default.
      return _getIntegerList(setting, null);
   }

   /**
    * Gets a List of Integers for the specified object and setting.
    *
    * @param setting [IN] The setting whose List of Integers to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A List of Integers for the specified object and setting.
    */
   @NotNull
   public static List<Integer> getIntegerListV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getIntegerList(setting, object);
   }

   /**
    * Gets a Set of Integers for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Integers to retrieve.
    *
    * @return A Set of Integers for the specified setting.
    */
   @NotNull
   public static Set<Integer> getIntegerSet(@NotNull final Setting setting) {
      return _getIntegerSet(setting, null);
   }

   /**
    * Gets a Set of Integers for the specified object and setting.
    *
    * @param setting [IN] The setting whose Set of Integers to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A Set of Integers for the specified object and setting.
    */
   @NotNull
   public static Set<Integer> getIntegerSetV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getIntegerSet(setting, object);
   }

   /**
    * Gets a JSONArray for the specified setting.
    *
    * @param setting [IN] The setting whose JSONArray to retrieve.
    *
    * @return A JSONArray for the specified setting.
    */
   @Nullable
   public static JSONArray getJsonArray(@NotNull final Setting setting) {
      // Returns null when nothing usable is stored, including after setJsonArray(setting, null).
      return _getJsonArray(setting, null);
   }

   /**
    * Gets a JSONArray for the specified object and setting.
    *
    * @param setting [IN] The setting whose JSONArray to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A JSONArray for the specified object and setting.
    */
   @Nullable
   public static JSONArray getJsonArrayV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getJsonArray(setting, object);
   }

   /**
    * Gets a JSONObject for the specified setting.
    *
    * @param setting [IN] The setting whose JSONObject to retrieve.
    *
    * @return A JSONObject for the specified setting.
    */
   @Nullable
   public static JSONObject getJsonObject(@NotNull final Setting setting) {
      // Returns null when nothing usable is stored, including after setJsonObject(setting, null).
      return _getJsonObject(setting, null);
   }

   /**
    * Gets a JSONObject for the specified object and setting.
    *
    * @param setting [IN] The setting whose JSONObject to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A JSONObject for the specified object and setting.
    */
   @Nullable
   public static JSONObject getJsonObjectV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getJsonObject(setting, object);
   }

   /**
    * Gets a long integer for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The long integer for the specified setting or the specified defaultValue if not yet stored.
    */
   public static long getLong(@NotNull final Setting setting, final long defaultValue) {
      // A value stored by setInteger is read back widened to long. A missing key gives
      // defaultValue.
      return _getLong(setting, null, defaultValue);
   }

   /**
    * Gets a long integer for the specified object and setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The long integer for the specified object and setting or the specified defaultValue if not yet stored.
    */
   public static long getLongV(@NotNull final Setting setting, @Nullable final Object object, final long defaultValue) {
      return _getLong(setting, object, defaultValue);
   }

   /**
    * Gets a List of Longs for the specified setting.
    *
    * @param setting [IN] The setting whose List of Longs to retrieve.
    *
    * @return A List of Longs for the specified setting.
    */
   @NotNull
   public static List<Long> getLongList(@NotNull final Setting setting) {
      return _getLongList(setting, null);
   }

   /**
    * Gets a List of Longs for the specified object and setting.
    *
    * @param setting [IN] The setting whose List of Longs to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A List of Longs for the specified object and setting.
    */
   @NotNull
   public static List<Long> getLongListV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getLongList(setting, object);
   }

   /**
    * Gets a Set of Longs for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Longs to retrieve.
    *
    * @return A Set of Longs for the specified setting.
    */
   @NotNull
   public static Set<Long> getLongSet(@NotNull final Setting setting) {
      return _getLongSet(setting, null);
   }

   /**
    * Gets a Set of Longs for the specified object and setting.
    *
    * @param setting [IN] The setting whose Set of Longs to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    *
    * @return A Set of Longs for the specified object and setting.
    */
   @NotNull
   public static Set<Long> getLongSetV(@NotNull final Setting setting, @Nullable final Object object) {
      return _getLongSet(setting, object);
   }

   /**
    * Gets the string for the specified setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The string for the specified setting, or the specified defaultValue if not yet stored.
    */
   @NotNull
   public static String getString(@NotNull final Setting setting, @NotNull final String defaultValue) {
      // There is no type fallback here: a key stored as another type throws ClassCastException.
      return _getString(setting, null, defaultValue);
   }

   /**
    * Gets a List of Strings for the specified setting.
    *
    * @param setting [IN] The setting whose List of Strings to retrieve.
    *
    * @return A List of Strings for the specified setting.
    */
   @NotNull
   public static List<String> getStringList(@NotNull final Setting setting) {
      return _getStringList(setting, null);
   }

   /**
    * Gets a Set of Strings for the specified setting.
    *
    * @param setting [IN] The setting whose Set of Strings to retrieve.
    *
    * @return A Set of Strings for the specified setting.
    */
   @NotNull
   public static Set<String> getStringSet(@NotNull final Setting setting) {
      return _getStringSet(setting, null);
   }

   /**
    * Gets the string for the specified object and setting, or the specified defaultValue if not yet stored.
    *
    * @param setting [IN] The setting to retrieve.
    * @param object  [IN] The object corresponding to the setting.
    * @param defaultValue [IN] The defaultValue to return if the setting has not been set yet.
    *
    * @return The string for the specified object and setting, or the specified defaultValue if not yet stored.
    */
   public static String getStringV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final String defaultValue) {
      return _getString(setting, object, defaultValue);
   }

   /**
    * Puts the specified value for the specified setting, overwriting it if already exists.
    *
    * @param setting [IN] The setting whose value to overwrite.
    * @param value   [IN] The value to put.
    *
    * @throws IllegalArgumentException If the setting class is unimplemented.
    */
   public static void put(@NotNull final Setting setting, @NotNull final Object value) {
      // With two arguments, the second is the value, not the key object. put(setting, object)
      // would therefore store object itself; use the three-argument form for per-object keys.
      _put(setting, null, value);
   }

   /**
    * Puts the specified value for the specified setting, overwriting it if already exists.
    *
    * @param setting [IN] The setting whose value to overwrite.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The value to put.
    *
    * @throws IllegalArgumentException If the setting class is unimplemented.
    */
   public static void put(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Object value) {
      _put(setting, object, value);
   }

   /**
    * Sets the specified boolean value.
    *
    * @param setting [IN] The setting for which to set the boolean value.
    * @param value   [IN] The boolean value for the setting.
    */
   public static void setBoolean(@NotNull final Setting setting, final boolean value) {
      _setBoolean(setting, null, value);
   }

   /**
    * Sets the specified boolean value.
    *
    * @param setting [IN] The setting for which to set the boolean value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The boolean value for the setting.
    */
   public static void setBooleanV(@NotNull final Setting setting, @Nullable final Object object, final boolean value) {
      _setBoolean(setting, object, value);
   }

   /**
    * Sets the specified DateTime value.
    *
    * @param setting [IN] The setting for which to set the DateTime value.
    * @param value   [IN] The DateTime value for the setting.
    */
   public static void setDateTime(@NotNull final Setting setting, @NotNull final DateTime value) {
      // Only the instant is kept. The zone of value is dropped, and the epoch itself reads back as
      // the getter's default.
      _setDateTime(setting, null, value);
   }

   /**
    * Sets the specified DateTime value.
    *
    * @param setting [IN] The setting for which to set the DateTime value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The DateTime value for the setting.
    */
   public static void setDateTimeV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final DateTime value) {
      _setDateTime(setting, object, value);
   }

   /**
    * Sets the specified integer value.
    *
    * @param setting [IN] The setting for which to set the integer value.
    * @param value   [IN] The integer value for the setting.
    */
   public static void setInteger(@NotNull final Setting setting, final int value) {
      _setInteger(setting, null, value);
   }

   /**
    * Sets the specified integer value.
    *
    * @param setting [IN] The setting for which to set the integer value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The integer value for the setting.
    */
   public static void setIntegerV(@NotNull final Setting setting, @Nullable final Object object, final int value) {
      _setInteger(setting, object, value);
   }

   /**
    * Sets the specified list of Integers.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param value   [IN] The list of Integers to save.
    */
   public static void setIntegerList(@NotNull final Setting setting, @NotNull final List<Integer> value) {
      // Stored as a JSON array of strings that replaces any earlier list under the same key.
      _setIntegerList(setting, null, value);
   }

   /**
    * Sets the specified list of Integers.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The list of Integers to save.
    */
   public static void setIntegerListV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final List<Integer> value) {
      _setIntegerList(setting, object, value);
   }

   /**
    * Sets the specified set of Integers.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param value   [IN] The set of Integers to save.
    */
   public static void setIntegerSet(@NotNull final Setting setting, @NotNull final Set<Integer> value) {
      _setIntegerSet(setting, null, value);
   }

   /**
    * Sets the specified set of Integers.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The set of Integers to save.
    */
   public static void setIntegerSetV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Set<Integer> value) {
      _setIntegerSet(setting, object, value);
   }

   /**
    * Sets the specified JSONArray.
    *
    * @param setting [IN] The setting for which to set the JSONArray value.
    * @param value   [IN] The JSONArray value for the setting.
    */
   public static void setJsonArray(@NotNull final Setting setting, @Nullable final JSONArray value) {
      // A null value stores "". The key then exists, but getJsonArray returns null.
      _setJsonArray(setting, null, value);
   }

   /**
    * Sets the specified JSONArray for the specified object and setting.
    *
    * @param setting [IN] The setting for which to set the JSONArray value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The JSONArray value for the setting.
    */
   public static void setJsonArrayV(@NotNull final Setting setting, @Nullable final Object object, @Nullable final JSONArray value) {
      _setJsonArray(setting, object, value);
   }

   /**
    * Sets the specified JSONObject.
    *
    * @param setting [IN] The setting for which to set the JSONObject value.
    * @param value   [IN] The JSONObject value for the setting.
    */
   public static void setJsonObject(@NotNull final Setting setting, @Nullable final JSONObject value) {
      // A null value stores "". The key then exists, but getJsonObject returns null.
      _setJsonObject(setting, null, value);
   }

   /**
    * Sets the specified JSONObject for the specified object and setting.
    *
    * @param setting [IN] The setting for which to set the JSONObject value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The JSONObject value for the setting.
    */
   public static void setJsonObjectV(@NotNull final Setting setting, @Nullable final Object object, @Nullable final JSONObject value) {
      _setJsonObject(setting, object, value);
   }

   /**
    * Sets the specified long integer value.
    *
    * @param setting [IN] The setting for which to set the long integer value.
    * @param value   [IN] The long integer value for the setting.
    */
   public static void setLong(@NotNull final Setting setting, final long value) {
      // Stored as a long, which getInteger cannot read without a ClassCastException.
      _setLong(setting, null, value);
   }

   /**
    * Sets the specified long integer value.
    *
    * @param setting [IN] The setting for which to set the long integer value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The long integer value for the setting.
    */
   public static void setLongV(@NotNull final Setting setting, @Nullable final Object object, final long value) {
      _setLong(setting, object, value);
   }

   /**
    * Sets the specified list of Longs.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param value   [IN] The list of Longs to save.
    */
   public static void setLongList(@NotNull final Setting setting, @NotNull final List<Long> value) {
      _setLongList(setting, null, value);
   }

   /**
    * Sets the specified list of Longs.
    *
    * @param setting [IN] The setting to save with the list value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The list of Longs to save.
    */
   public static void setLongListV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final List<Long> value) {
      _setLongList(setting, object, value);
   }

   /**
    * Sets the specified set of Longs.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param value   [IN] The set of Longs to save.
    */
   public static void setLongSet(@NotNull final Setting setting, @NotNull final Set<Long> value) {
      _setLongSet(setting, null, value);
   }

   /**
    * Sets the specified set of Longs.
    *
    * @param setting [IN] The setting to save with the set value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The set of Longs to save.
    */
   public static void setLongSetV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final Set<Long> value) {
      _setLongSet(setting, object, value);
   }

   /**
    * Sets the specified String value.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param value   [IN] The String value for the setting.
    */
   public static void setString(@NotNull final Setting setting, @NotNull final String value) {
      _setString(setting, null, value);
   }

   /**
    * Sets the specified String value.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param object  [IN] The object corresponding to the setting.
    * @param value   [IN] The String value for the setting.
    */
   public static void setStringV(@NotNull final Setting setting, @Nullable final Object object, @NotNull final String value) {
      _setString(setting, object, value);
   }

   /**
    * Sets the specified List of String values.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param value   [IN] the list of string values to which to set the preference
    */
   public static void setStringList(@NotNull final Setting setting, @NotNull final List<String> value) {
      _setStringList(setting, null, value);
   }

   /**
    * Sets the specified Set of String values.
    *
    * @param setting [IN] The setting for which to set the String value.
    * @param value   [IN] the set of string values to which to set the preference
    */
   public static void setStringSet(@NotNull final Setting setting, @NotNull final Set<String> value) {
      _setStringSet(setting, null, value);
   }
}
