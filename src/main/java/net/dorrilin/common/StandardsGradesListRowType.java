/*
 * Row types for the standards list, which has only one.
 */
package net.dorrilin.common;

public enum StandardsGradesListRowType {
    STANDARD
}
