/*
 * Stores a parent entry that points to its RecipientPerson and lists the ids of that parent's
 * students as one comma-separated string. fromJSON builds it from JSON plus an already built
 * person, and most accessors read through to that person. getAllParents loads every stored parent,
 * sorts them by name in memory, and wraps them in HeaderItemRow.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable (tableName = "RecipientParent")

public class RecipientParent implements Serializable
{
    // Taken from the JSON "personID", the same key RecipientPerson uses for its own id.
    @DatabaseField (columnName = "_id", id = true) private String id = null;
    // No column name is given, so ORMLite's default for a foreign field is used; the full person
    // is loaded on read.
    @DatabaseField (foreign = true, foreignAutoRefresh = true) private RecipientPerson parentPerson = null;
    // Comma-separated student ids kept as one text value.
    @DatabaseField private String studentIDs;

    public static RecipientParent fromJSON (JSONObject json, RecipientPerson parentPerson)
    {
        RecipientParent result = new RecipientParent ();
        result.id = json.optString ("personID");
        result.parentPerson = parentPerson;
        result.studentIDs = json.optString ("studentIDs");
        return result;
    }

    public String getID ()
    {
        return id;
    }

    public RecipientPerson getParent ()
    {
        return parentPerson;
    }

    public String[] getStudentIDs ()
    {
        // Example: "12,34" gives ["12", "34"]; an empty string gives one empty element.
        return studentIDs.split (",");
    }

    public String getExternalID()
    {
        return parentPerson.getExternalID();
    }

    public String getId()
    {
        return id;
    }

    public String getInitials()
    {
        return parentPerson.getInitials();
    }

    public String getName ()
    {
        return parentPerson.getName();
    }

    public String getLastName ()
    {
        return parentPerson.getLastName();
    }

    public String getFirstName ()
    {
        return parentPerson.getFirstName();
    }

    public String getPictureUrl()
    {
        return parentPerson.getPictureUrl();
    }

    // Sorting happens in memory after the query returns, not in SQL.
    public static List< HeaderItemRow<RecipientParent> > getAllParents ()
    {
        List< HeaderItemRow<RecipientParent> > recipientParents = DatabaseUtil.executeBlock (new DatabaseUtil.DatabaseBlock< List< HeaderItemRow<RecipientParent> > > () {
            @Override public List< HeaderItemRow<RecipientParent> > databaseTransaction (Data database) throws SQLException
            {
                return HeaderItemRow.wrapItemList (database.getRecipientParents().queryBuilder().query());
            }
        });
        // Orders by last name, then first name, with case-sensitive String.compareTo, so uppercase
        // sorts before lowercase. Example: two parents named "Lee" with first names "Ann" and "Bo"
        // give Ann first. Each item needs a person with non-null names.
        Collections.sort (recipientParents, new Comparator< HeaderItemRow<RecipientParent> >() {
            @Override public int compare (HeaderItemRow<RecipientParent> lhs, HeaderItemRow<RecipientParent> rhs)
            {
                String lhsLastName = lhs.getItem().getLastName();
                String rhsLastName = rhs.getItem().getLastName();
                int diff = lhsLastName.compareTo (rhsLastName);
                if (diff != 0)
                {
                    return diff;
                }
                else
                {
                    String lhsFirstName = lhs.getItem().getFirstName();
                    String rhsFirstName = rhs.getItem().getFirstName();
                    return lhsFirstName.compareTo (rhsFirstName);

                }
            }
        });
        return recipientParents;
    }
}
