/*
 * Common view of a record with an id, a name and an owning Organization.
 */
package net.dorrilin.common.model;

public interface BasicInfo {

    int getId();

    String getName();

    Organization getOrganization();
}
