/*
 * Plain holder for one status entry: the status, its description and its start time, stored as
 * public mutable strings.
 */
package net.dorrilin.common;

public class AllStatusRow {

    public String status;
    public String statusDescription;
    public String statusStartTime;

    public AllStatusRow( String status, String statusDescription, String statusStartTime ) {
        this.status = status;
        this.statusDescription = statusDescription;
        this.statusStartTime = statusStartTime;
    }

}
