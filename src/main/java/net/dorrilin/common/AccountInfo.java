/*
 * Shows one account's details and the actions it allows: phone, email, classes, upcoming and
 * missing assignments, attendance, library, bus and cafeteria rows, and an edit-profile row.
 * accountLoaded clears and rebuilds every row from the loaded account. Each row is a one-line view
 * whose click, when set, opens the matching screen, app or link. An account-changed receiver is
 * registered for the activity's life.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Map;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfo extends PLAccountActivity {

    private LinearLayout rows;
    /**
     * The base class's receiver, registered for "BROADCAST_ACCOUNT_CHANGED" in onCreate and
     * released in onDestroy.
     */
    private BroadcastReceiver accountChangedReceiver = new PLAccountActivity.AccountChangedReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info);
        setTitle(R.string.Account_Info);

        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
        rows = (LinearLayout) findViewById(R.id.rows);
        NetworkImageView profileImageView = (NetworkImageView) findViewById(R.id.profileImage);
        profileImageView.setDefaultImageResId(R.drawable.account_default_full);
        // The same default picture shows before a photo loads and when loading fails.
        profileImageView.setErrorImageResId(R.drawable.account_default_full);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Account Info";
    }

    @Override
    protected void accountLoaded() {
        showContentChild();
        // Cleared first so a repeated load does not duplicate rows.
        rows.removeAllViews();

        // With title Teacher and grade 5, the subtitle is Teacher, a newline, then the Grade
        // label, a space and 5. Without a title, no newline is added.
        String subtitle = PLUtil.validateString(account.getTitle()) ? account.getTitle() : "";
        if (PLUtil.validateString(account.getGradeLevel())) {
            subtitle += (subtitle.isEmpty() ? "" : "\n") + getString(R.string.Grade) + " " + account.getGradeLevel();
        }
        ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(account.getName(), subtitle));
        if (PLUtil.validateString(account.getProfilePicUrl())) {
            ((NetworkImageView) findViewById(R.id.profileImage)).setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());
        }

        final String phone = account.getDirectoryPhone();
        if (PLUtil.validateString(phone)) {
            addRow(getString(R.string.Phone) + ": " + phone, v -> PLUtil.callPhone(phone, this));
        }
        final String email = account.getDirectoryEmail();
        if (PLUtil.validateString(email)) {
            addRow(getString(R.string.Email) + ": " + email, v -> PLUtil.sendEmail(email, this));
        }

        if (account.canViewClasses()) {
            addRow(getString(R.string.Classes), v -> startActivity(getAccountIntent(AccountClasses.class).putExtra("showStandards", true)));
        }
        // AccountAssignments lists one class's, the upcoming or the missing assignments (a class's are reached through Classes)
        if (account.canViewAssignments() && account.upcomingAssignmentsEnabled()) {
            addRow(getString(R.string.Upcoming_Assignments), v -> startActivity(getAccountIntent(AccountAssignments.class).putExtra("upcoming", true)));
        }
        if (account.canViewAssignments() && account.missingAssignmentsEnabled()) {
            addRow(getString(R.string.Missing_Assignments), v -> startActivity(getAccountIntent(AccountAssignments.class).putExtra("missing", true)));
        }
        if (account.canViewAttendance()) {
            addRow(getString(R.string.Attendance), v -> startActivity(getAccountIntent(AccountAttendance.class)));
        }

        // One row per library. orgID is parsed with parseInt, so a missing or non-numeric value
        // throws NumberFormatException.
        for (Map<String, String> library : account.getLibraryInfoList()) {
            // A fresh intent per library, so each row's click opens its own.
            Intent intent = getAccountIntent(Library.class);
            intent.putExtra("orgID", Integer.parseInt(library.get("orgID")));
            intent.putExtra("url", library.get("url"));
            intent.putExtra("balance", library.get("balance"));
            if (library.containsKey("app")) {
                intent.putExtra("app", library.get("app"));
            }
            addRow(getString(R.string.Library), v -> startActivity(intent));
        }

        if (!account.getBusRoutes().isEmpty()) {
            // Serialized to a JSON string to travel as an intent extra.
            final String busRoutes = new JSONArray(account.getBusRoutes()).toString();
            addRow(getString(R.string.Bus_Info), v -> startActivity(new Intent(this, AccountBusRoutes.class).putExtra("busRoutes", busRoutes)));
        }

        for (Map<String, String> cafeteria : account.getCafeteriaInfoList()) {
            final Object appOrUrl = account.getCafeteriaAppOrUrl(Integer.parseInt(cafeteria.get("orgID")));
            String balance = cafeteria.get("balance");
            // A row appears when there is a balance or a place to open. For example, balance
            // "12.50" gives the Cafeteria_balance label, then ": $12.50". With no app or URL, the
            // row gets a null listener and does nothing when tapped.
            if (PLUtil.validateString(balance) || appOrUrl != null) {
                String text = PLUtil.validateString(balance) ? getString(R.string.Cafeteria_balance) + ": $" + balance : getString(R.string.Cafeteria);
                addRow(text, appOrUrl == null ? null : v -> openCafeteria(appOrUrl));
            }
        }

        // Offered only on the user's own account, not when reached from the directory, and only
        // with at least one of the three editing permissions.
        if (isMyAccount && !getIntent().getBooleanExtra("inDirectory", false)
                && (PLUtil.checkPermission("editMyPassword") || PLUtil.checkPermission("editMyDeliveryPreferences")
                || PLUtil.checkPermission("addEditRemoveMyAddresses"))) {
            addRow(getString(R.string.Edit_profile), v -> startActivity(getAccountIntent(AccountEdit.class)));
        }
    }

    private void addRow(CharSequence text, View.OnClickListener listener) {
        // Inflated against the rows layout without attaching, then added, so rows keep call order.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.new_list_row_oneline, rows, false);
        row.setText(text);
        row.setOnClickListener(listener);
        rows.addView(row);
    }

    private void openCafeteria(Object appOrUrl) {
        // A JSON object is treated as an external app to launch; anything else is cast to a URL
        // string and opened with ACTION_VIEW.
        if (appOrUrl instanceof JSONObject) {
            ExternalApp.launch((JSONObject) appOrUrl, this);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) appOrUrl)));
        }
    }
}
