/*
 * Turns a course section received as JSON into a stored row tied to an Organization, and reads
 * every stored section back as display rows. fromJSON fills the persisted fields; the getters
 * expose them, with a few building short labels from the period. getAllCourses queries the whole
 * table in a fixed order and wraps each course in a HeaderItemRow.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable (tableName = "RecipientCourse")

public class RecipientCourse extends RecipientItem
{
    // Primary key, filled from the JSON "uniqueID" value; with org.json's optString, a missing key
    // yields an empty string rather than null.
    @DatabaseField(columnName = "_id", id = true) private String id;
    @DatabaseField private String sectionID;
    @DatabaseField private String fullDisplayName;
    @DatabaseField private String displayName;
    @DatabaseField private String courseName;
    @DatabaseField private String period;
    @DatabaseField private String initials;
    // Stored as the organization's key in column organizationID; foreignAutoRefresh makes ORMLite
    // load the full Organization whenever a course is read.
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID") private Organization organization;

    // The organization comes from the caller, not from the JSON, so the caller must pass the one
    // this section belongs to.
    public static RecipientCourse fromJSON (JSONObject json, Organization organization)
    {
        RecipientCourse result = new RecipientCourse();
        result.id = json.optString ("uniqueID");
        result.sectionID = json.optString ("sectionID");
        result.fullDisplayName = json.optString ("fullDisplayName");
        result.displayName = json.optString ("displayName");
        result.courseName = json.optString ("courseName");
        result.period = json.optString ("period");
        result.initials = json.optString ("initials");
        String organizationID = json.optString ("organizationID");
        result.organization = organization;
        return result;
    }

    public String getID ()
    {
        return id;
    }

    public String getSectionID ()
    {
        return sectionID;
    }

    public String getDisplayName ()
    {
        return displayName;
    }

    public String getFullDisplayName ()
    {
        return fullDisplayName;
    }

    public String getCourseName ()
    {
        return courseName;
    }

    public String getPeriod ()
    {
        return period;
    }

    public String getPeriodName ()
    {
        // Example: period "3" gives "Period 3".
        return "Period " + period;
    }

    public String getPrefix ()
    {
        // Compact form of the same label: period "3" gives "P3".
        return "P" + period;
    }

    public String getInitials ()
    {
        return initials;
    }

    public String getOrganizationID ()
    {
        // Converts the organization's integer id to text, so it needs organization to be set.
        return Integer.toString (organization.getId());
    }

    public Organization getOrganization ()
    {
        return organization;
    }

    public static List< HeaderItemRow<RecipientCourse> > getAllCourses ()
    {
        List< HeaderItemRow<RecipientCourse> > recipientCourses = DatabaseUtil.executeBlock (new DatabaseUtil.DatabaseBlock< List< HeaderItemRow<RecipientCourse> > > () {
            @Override public List< HeaderItemRow<RecipientCourse> > databaseTransaction (Data database) throws SQLException
            {
                QueryBuilder< RecipientCourse, String> builder = database.getRecipientCourses().queryBuilder();
                // The first sort key is 0 for sections with a period and 1 for those with a null
                // or empty one, so sections without a period sort last. Then comes period, then
                // sectionID. Period is a text column, so "10" sorts before "2".
                builder.orderByRaw ("period is null or period = \"\", period asc, sectionID asc");
                // Wrapping keeps the query order.
                return HeaderItemRow.wrapItemList (builder.query());
            }
        });

        return recipientCourses;
    }
}
