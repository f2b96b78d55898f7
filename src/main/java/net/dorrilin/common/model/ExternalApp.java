/*
 * Describes an external app the user can open, stored as an OrmLite row keyed by externalAppID and
 * refreshed from server JSON each time it is looked up. lookupOrCreate loads the existing row or
 * builds a new one, applies the JSON, saves it and returns it inside a DatabaseUtil block. The
 * static launch methods chain that with the instance launch. The instance launch tries the
 * installed package, then the store, then mobileUrl, and finally shows an alert.
 */
package net.dorrilin.common.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp {
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String mobileUrl;

    @DatabaseField
    private String intent;

    @DatabaseField
    private String storeUrl;

    @Override
    public String toString() {
        return String.format("<ExternalApp:%s>", id);
    }

    /**
     * Unparseable text is logged and gives null, which makes launch(String) return false.
     */
    public static ExternalApp lookupOrCreate(String json) {
        try {
            return lookupOrCreate(new JSONObject(json));
        } catch (JSONException e) {
            PLLog.error("Error parsing external app json", e);
            return null;
        }
    }

    /**
     * Existing rows are overwritten with the latest JSON; createOrUpdate inserts or updates by id,
     * and refresh reloads the saved row. A missing externalAppID gives id 0.
     */
    public static ExternalApp lookupOrCreate(final JSONObject jApp) {
        // Create or update this external app object
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<ExternalApp>() {
            @Override
            public ExternalApp databaseTransaction(Data data) throws SQLException {
                Dao<ExternalApp, Integer> appsDao = data.getExternalApps();
                ExternalApp app = appsDao.queryForId(jApp.optInt("externalAppID"));
                if (app == null) {
                    app = ExternalApp.fromJSON(jApp);
                } else {
                    app.updateFromJSON(jApp);
                }
                appsDao.createOrUpdate(app);
                appsDao.refresh(app);

                return app;
            }
        });
    }

    public static boolean launch(String json, Context context) {
        ExternalApp app = lookupOrCreate(json);
        if (app != null) {
            app.launch(context);
            return true;
        }
        return false;
    }

    public static boolean launch(JSONObject obj, Context context) {
        ExternalApp app = lookupOrCreate(obj);
        if (app != null) {
            app.launch(context);
            return true;
        }
        return false;
    }

    public void launch(Context context) {
        PLLog.debug("Launching app " + name);

        if (intent != null && intent.length() > 0) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(intent);
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }else {
                try {
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent));
                    // FLAG_ACTIVITY_NEW_TASK lets the store page start when the context is not an
                    // Activity.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent)));
                }
            }
        }else if (storeUrl != null && storeUrl.length() > 0) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        }else if (mobileUrl != null && mobileUrl.length() > 0) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl));
            context.startActivity(appIntent);
        }else {
            AlertDialog.Builder alert = PLUtil.getAlertDialogBuilder(context);
            alert.setTitle(R.string.cannot_launch_external_app_title);
            alert.setMessage(context.getString(R.string.cannot_launch_external_app_message, name));
            alert.setNeutralButton(context.getString(R.string.ok), null);
            alert.show();
        }
    }

    private static ExternalApp fromJSON(JSONObject obj) {
        ExternalApp app = new ExternalApp();
        app.updateFromJSON(obj);
        return app;
    }

    /**
     * optString turns missing keys into "", which the length checks in launch treat as absent; a
     * missing externalAppID gives id 0.
     */
    private void updateFromJSON(JSONObject obj) {
        id = obj.optInt("externalAppID");
        name = obj.optString("name");
        mobileUrl = obj.optString("mobileUrl");
        intent = obj.optString("androidIntent");
        storeUrl = obj.optString("androidStoreUrl");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getStoreUrl(String storeUrl) {
        return storeUrl;
    }
}
