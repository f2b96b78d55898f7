/*
 * Provides an ORMLite column type that stores JSONObject values as long text. It serializes with
 * toString on write and reparses the column string on read. Parse failures, whether of a declared
 * default or of a stored value, are rethrown as SQLException.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectType extends BaseDataType {
    public JSONObjectType() {
        super(SqlType.LONG_STRING, new Class[]{JSONObject.class});
    }

    public JSONObjectType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    /**
     * Validates a declared column default by parsing it, then returns the object's re-serialized
     * text rather than the JSONObject itself.
     */
    public Object parseDefaultString(FieldType fieldType, String sql) throws SQLException {
        try {
            JSONObject obj = new JSONObject(sql);
            return obj.toString();
        } catch (JSONException ex) {
            throw SqlExceptionUtil.create("Failed to parse JSON object", ex);
        }
    }

    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        return javaObject.toString();
    }

    /**
     * The cast relies on resultToSqlArg, which reads the column as a string.
     */
    public Object sqlArgToJava(FieldType fieldType, Object result, int pos) throws SQLException {
        try {
            return new JSONObject((String) result);
        } catch (JSONException ex) {
            throw SqlExceptionUtil.create("Failed to parse JSON object from SQL string.", ex);
        }
    }
}
