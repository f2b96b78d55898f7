/*
 * Stores recipient groups received as JSON, each tied to an Organization and carrying its position
 * in the received list. fromJSON builds a group, choosing the id from one of two keys.
 * getGroupsForOrg and getAllGroups read groups back sorted by that stored position and wrap them
 * in HeaderItemRow. Equality and hashing are built from the id, the organization id and the name,
 * so all three must be set before a group is compared or put in a hash collection.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable (tableName = "RecipientGroup")

public class RecipientGroup implements Serializable, PLFilter.PLFilterable
{
    @DatabaseField (id = true, columnName = "_id") private String id;
    @DatabaseField private String name;
    // Kept as text exactly as it arrives.
    @DatabaseField private String count;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID") private Organization organization;
    @DatabaseField private Integer roleID;
    @DatabaseField private String type;
    // The position passed in by the caller; both queries sort on it ascending, which keeps the
    // received order.
    @DatabaseField private Integer order;
    @DatabaseField private Integer removeWithGroupID;

    // A numeric "groupID" wins when present, for example 42 becomes "42"; otherwise the string
    // "id" is used. roleID is set only when its key exists, so it stays null otherwise instead of
    // defaulting to 0.
    public static RecipientGroup fromJSON (JSONObject json, Organization organization, int order)
    {
        RecipientGroup result = new RecipientGroup();

        if(json.has ("groupID"))
        {
            result.id = Integer.toString (json.optInt ("groupID"));
        }
        else
        {
            result.id = json.optString ("id");
        }
        result.name = json.optString ("name");
        result.count = json.optString ("count");
        result.type = json.optString ("type");
        result.organization = organization;
        result.order = order;
        if (json.has ("roleID"))
        {
            result.roleID = json.optInt ("roleID");
        }
        return result;
    }

    public String getCount ()
    {
        return count;
    }

    public void setCount (String newCount)
    {
        count = newCount;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String newId)
    {
        id = newId;
    }

    public String getName ()
    {
        return name;
    }

    public String getDescription()
    {
        // Example: name "Band" in an organization named "North High" gives "Band Group at North
        // High".
        return name + " Group at " + organization.getName();
    }

    public void setName (String newName)
    {
        name = newName;
    }

    public Organization getOrganization ()
    {
        return organization;
    }

    public void setOrganization (Organization newOrganization)
    {
        organization = newOrganization;
    }

    public Integer getRoleID ()
    {
        return roleID;
    }

    public String getType ()
    {
        return type;
    }

    public void setType (String type)
    {
        this.type = type;
    }

    @Override public String toString ()
    {
        // Example: "Band(12) - North High".
        return this.name + "(" + this.count + ") - " + this.organization.getName();
    }

    @Override
    public int hashCode()
    {
        // Mixes id, organization id and name with fixed multipliers; any of them being null throws
        // here.
        return id.hashCode () * 123 + organization.getId () * 343 + name.hashCode () * 321;
    }

    @Override
    public boolean equals (Object o)
    {
        // Two groups are equal when they are both RecipientGroups and their combined hashes match.
        return (o instanceof RecipientGroup && hashCode () == o.hashCode ());
    }

    public static List< HeaderItemRow<RecipientGroup> > getGroupsForOrg (final Organization org)
    {
        List< HeaderItemRow<RecipientGroup> > returnList = DatabaseUtil.executeBlock (new DatabaseUtil.DatabaseBlock< List< HeaderItemRow<RecipientGroup> > > () {
            @Override
            public List< HeaderItemRow<RecipientGroup> > databaseTransaction (Data database) throws SQLException
            {
                // Keeps only groups whose organizationID column matches the given organization's
                // id, ordered by received position; org is final so the anonymous block can read
                // it.
                return HeaderItemRow.wrapItemList (
                        database.getRecipientGroups ().queryBuilder ()
                                .orderBy("order", true)
                                .where ()
                                .eq ("organizationID", org.getId ())
                                .query ()
                ) ;
            }
        });
        return returnList;
    }

    public static List< HeaderItemRow<RecipientGroup> > getAllGroups ()
    {
        List< HeaderItemRow<RecipientGroup> > returnList = DatabaseUtil.executeBlock (new DatabaseUtil.DatabaseBlock< List< HeaderItemRow<RecipientGroup> > > () {
            @Override
            public List< HeaderItemRow<RecipientGroup> > databaseTransaction (Data database) throws SQLException
            {
                // Same ordering with no organization filter, so groups from different
                // organizations are mixed by position.
                return HeaderItemRow.wrapItemList (
                        database.getRecipientGroups ().queryBuilder ()
                                .orderBy("order", true)
                                .query ()
                ) ;
            }
        });
        return returnList;
    }

    @Override public String getFilterString()
    {
        // Filtering matches on the group name.
        return name;
    }
}
