/*
 * Links one student person to one course as a stored row with a database-generated key. A parent
 * person can be attached in memory through setParent. Most accessors read through to the student,
 * so the student must be set before they are called.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName = "RecipientCourseMember")

public class RecipientCourseMember implements Serializable
{
    // Assigned by the database on insert; getId returns it as text, and it stays 0 on an unsaved
    // object.
    @DatabaseField (generatedId = true, columnName = "_id") private int id;
    @DatabaseField (foreign = true, foreignAutoRefresh = true, columnName = "courseID") private RecipientCourse recipientCourse;
    @DatabaseField (foreign = true, foreignAutoRefresh = true, columnName = "studentID") private RecipientPerson studentPerson;
    // Not annotated, so it is never stored; it is null until setParent is called.
    private RecipientPerson parentPerson;

    // Reads no JSON: it only links the given course and person, and leaves the parent unset.
    public static RecipientCourseMember fromJSON (RecipientCourse course, RecipientPerson round)
    {
        RecipientCourseMember result = new RecipientCourseMember ();
        result.recipientCourse = course;
        result.studentPerson = round;
        return result;
    }

    public RecipientCourse getRecipientCourse ()
    {
        return recipientCourse;
    }

    public RecipientPerson getStudentPerson ()
    {
        return studentPerson;
    }

    public RecipientPerson getParent ()
    {
        return parentPerson;
    }

    public void setParent (RecipientPerson parentPerson)
    {
        this.parentPerson = parentPerson;
    }

    public RecipientPerson getStudent ()
    {
        return studentPerson;
    }

    public String getExternalID()
    {
        // Every forwarding accessor from here down dereferences studentPerson directly.
        return studentPerson.getExternalID();
    }

    public String getId()
    {
        return String.valueOf (id);
    }

    public String getInitials()
    {
        return studentPerson.getInitials();
    }

    public String getName ()
    {
        return studentPerson.getName();
    }

    public String getPictureUrl()
    {
        return studentPerson.getPictureUrl();
    }

    public String getStudentID ()
    {
        return studentPerson.getId();
    }
}
