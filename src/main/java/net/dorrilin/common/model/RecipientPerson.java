/*
 * Stores people received as JSON and reads back those with the student role together with the
 * courses they belong to. fromJSON fills only the stored fields. getAllStudents runs a raw SQL
 * join against RecipientCourseMember, builds each person through the full constructor with its
 * course ids, and wraps the list in HeaderItemRow. Filtering works on the display name.
 */
package net.dorrilin.common.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable (tableName = "RecipientPerson")

public class RecipientPerson implements Serializable, PLFilter.PLFilterable
{
    @DatabaseField (columnName = "_id", id = true) private String id;
    @DatabaseField private String name;
    @DatabaseField private String firstName;
    @DatabaseField private String lastName;
    @DatabaseField private String initials;
    @DatabaseField private String role;
    @DatabaseField private String pictureUrl;
    @DatabaseField private String externalID;

    // Not stored; only getAllStudents fills it, so it is null on objects from fromJSON or the
    // no-argument constructor.
    String[] courses;

    public RecipientPerson () { }

    public RecipientPerson (String id, String name, String firstName, String lastName, String initials, String role, String pictureUrl, String externalID, String[] courses)
    {
        this.id = id;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.initials = initials;
        this.role = role;
        this.pictureUrl = pictureUrl;
        this.externalID = externalID;
        this.courses = courses;
    }

    // The JSON key "pictureURL" feeds the pictureUrl field; courses is left unset.
    public static RecipientPerson fromJSON (JSONObject json)
    {
        RecipientPerson result = new RecipientPerson();
        result.id = json.optString ("personID");
        result.name = json.optString ("name");
        result.firstName = json.optString ("firstName");
        result.lastName = json.optString ("lastName");
        result.initials = json.optString ("initials");
        result.role = json.optString ("role");
        result.pictureUrl = json.optString ("pictureURL");
        result.externalID = json.optString ("externalID");
        return result;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getInitials()
    {
        return initials;
    }

    public String getRole()
    {
        return role;
    }

    public String getPictureUrl()
    {
        return pictureUrl;
    }

    public String getExternalID()
    {
        return externalID;
    }

    public String[] getCourses ()
    {
        return courses;
    }

    @Override public String getFilterString()
    {
        return name;
    }

    public static List< HeaderItemRow<RecipientPerson> > getAllStudents ()
    {
        List< HeaderItemRow<RecipientPerson> > recipientPeople = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock< List< HeaderItemRow<RecipientPerson> > > () {
            @Override public List< HeaderItemRow<RecipientPerson> > databaseTransaction (Data database) throws SQLException
            {
                List< RecipientPerson > returnList = new ArrayList< RecipientPerson > ();
                // The inner join keeps only students with at least one membership row.
                // group_concat(distinct ...) gives one comma-joined list of course ids per person,
                // and rows come out sorted by last name, then first name.
                String sql = "select " +
                             " r.*," +
                             " group_concat(distinct rcm.courseID) as courses" +
                             " from RecipientPerson r inner join RecipientCourseMember rcm on rcm.studentID = r._id where role = \"STUDENT\" group by r._id" +
                             " order by r.lastName, r.firstName;";
                Cursor c = Data.rawQuery (sql, database);
                try
                {
                    while (c.moveToNext())
                    {
                        // Columns are read by name; r.* supplies the table columns, and courses is
                        // the alias from the query.
                        String id = c.getString (c.getColumnIndex ("_id"));
                        String name = c.getString (c.getColumnIndex ("name"));
                        String firstName = c.getString (c.getColumnIndex ("firstName"));
                        String lastName = c.getString (c.getColumnIndex ("lastName"));
                        String initials = c.getString (c.getColumnIndex ("initials"));
                        String role = c.getString (c.getColumnIndex ("role"));
                        String pictureUrl = c.getString (c.getColumnIndex ("pictureUrl"));
                        String externalID = c.getString (c.getColumnIndex ("externalID"));
                        String courses = c.getString (c.getColumnIndex ("courses"));
                        // When PLUtil.validateString accepts the joined value it is split on
                        // commas, for example "7,9" gives ["7", "9"]; otherwise courses is null.
                        String[] courseStrings = PLUtil.validateString (courses) ? courses.split (",") : null;
                        RecipientPerson rp = new RecipientPerson (id, name, firstName, lastName, initials, role, pictureUrl, externalID, courseStrings);
                        returnList.add (rp);
                    }
                }
                finally
                {
                    // Closing in finally releases the cursor even if reading a row throws.
                    c.close();
                }

                // Wrapping keeps the SQL ordering.
                return HeaderItemRow.wrapItemList (returnList);
            }
        });
        return recipientPeople;
    }
}
