/*
 * Builds rows for OrganizationRecyclerViewAdapter, each pairing a RowType with its payload: a
 * title for headers, an Organization for organization and status rows, and an AllStatusRow made
 * from a title, subtext and icon name. statusRows turns a list of organizations into status rows
 * in the same order.
 */
package net.dorrilin.common;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class OrganizationAdapterRow extends RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> {
	/**
	 * Because this constructor is protected, code elsewhere creates rows through the factories
	 * below, which keep each type paired with the matching data.
	 */
	protected OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType type, Object data) {
		super(type, data);
	}

	public static OrganizationAdapterRow headerRow(CharSequence title) {
		return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.HEADER, title);
	}

	public static OrganizationAdapterRow organizationRow(Organization org) {
		return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORGANIZATION, org);
	}

	public static OrganizationAdapterRow allStatusRow(String title, String subtext, String iconName) {
		return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ALL_STATUS, new AllStatusRow(title, subtext, iconName));
	}

	public static OrganizationAdapterRow statusRow(Organization org) {
		return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORG_STATUS, org);
	}

	/**
	 * An empty list gives an empty result.
	 */
	public static List<OrganizationAdapterRow> statusRows(List<Organization> orgs) {
		List<OrganizationAdapterRow> rows = new ArrayList<>();
		for (Organization org : orgs) {
			rows.add(OrganizationAdapterRow.statusRow(org));
		}

		return rows;
	}
}
