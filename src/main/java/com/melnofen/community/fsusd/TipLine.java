/*
 * Screen for composing and submitting a tip. A tip has free text, a category, a target
 * organization, an optional photo, an optional current location and, unless the tip is anonymous,
 * the sender's name, phone and email. onCreate binds the views into a ViewHolder and uses
 * SettingsManager values to decide which rows appear. Click handlers then keep the state fields
 * (mAnonymous, mUseLocation with mLocation, hasImage with imageFile, selectedOrganization) in step
 * with the UI. Photos return through onActivityResult, FetchAndSaveImage resolves them to a file
 * and SetSnapshotImageView shows a thumbnail, while a location comes through a
 * LocalBroadcastManager receiver that is removed once a fix or a failure is handled. On submit,
 * SubmitTipListener validates the form and SendTip copies the fields into a multipart request,
 * sends it in the background and shows either the server's receipt message or a failure dialog.
 */
package com.melnofen.community.fsusd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.permission.PermissionListener;
import net.dorrilin.common.permission.TedPermission;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilFailureCallback;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipLine extends PLActivity {
    /**
     * Request codes that tell onActivityResult which launched activity is answering. The chooser
     * started from the menu returns under TAKE_PIC_REQUEST_CODE for both camera shots and gallery
     * picks, and the CHOOSE_PIC case shares that same branch.
     */
    private static final int CHOOSE_ORG_REQUEST_CODE = 12;
    private static final int CHOOSE_PIC_REQUEST_CODE = 13;
    private static final int TAKE_PIC_REQUEST_CODE = 14;
    /**
     * Result codes returned by FetchAndSaveImage.doInBackground and compared in its onPostExecute.
     * Any value other than SUCCESS shows an error dialog: ERROR picks the generic message and any
     * other code picks the not-an-image message.
     */
    private static int NOT_IMAGE = 1;
    private static int ERROR = 2;
    private static int SUCCESS = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 15;

    /**
     * File name handed to PLUtil.getFileFromAddImageIntent. The photo viewer also passes it to
     * PLUtil.getCachedFile when imageFile is still null.
     */
    private String imagePath;
    /**
     * Kept so that a newer thumbnail load, or onDestroy, can cancel a decode that is still
     * running.
     */
    private SetSnapshotImageView mSetSnapshotImageViewTask;
    /**
     * Resolved photo file, assigned by FetchAndSaveImage on its background thread. It stays set
     * after the photo is removed, so hasImage, not this field, decides whether the photo is
     * uploaded.
     */
    private File imageFile;

    /**
     * Holds the views looked up once in onCreate, so the click handlers and the AsyncTasks below
     * can read and update them without further findViewById calls.
     */
    class ViewHolder {
        protected TextView category;
        protected TextView organization;
        protected CheckedTextView tip_anonymous;
        protected CheckedTextView tip_location;
        protected LinearLayout tip_map;
        protected LinearLayout tip_location_searching;
        protected Button tip_submit;
        protected LinearLayout tip_tipper;
        protected LinearLayout tip_category;
        protected LinearLayout tip_target_organization;

        protected ImageView tip_snapshot;
        protected EditText tip_text;
        protected EditText name;
        protected EditText phone;
        protected EditText email;
    }

    /**
     * Category labels from the TipCategories setting, in the order the chooser dialog lists them.
     */
    private List<String> mCategories = new ArrayList<>();
    /**
     * Updated by the category dialog and used as its label text. getCategory reads the label back
     * when there is more than one category.
     */
    private String mSelectedCategory;

    private ViewHolder mViewHolder = new ViewHolder();
    /**
     * True while a location is in use. The location callbacks set it together with mLocation,
     * clearLocationSelection clears both, and SendTip sends coordinates only while it is true.
     */
    private boolean mUseLocation = false;
    private BroadcastReceiver mLocationReceiver = null;
    private Location mLocation;

    /**
     * When true, the contact section is hidden, validation skips name, phone and email, and
     * SendTip sends anonymous=1 with no contact parts. onCreate overwrites this starting value
     * from settings.
     */
    private boolean mAnonymous = true;

    /**
     * Set only after FetchAndSaveImage succeeds. It is cleared when the photo is removed or the
     * sent tip is acknowledged, and SendTip attaches imageFile only while it is true.
     */
    private boolean hasImage = false;
    private boolean contactInfoChanged = false;

    /**
     * Loaded from TipLineForceIdentity in onCreate. When true, the anonymous toggle is hidden,
     * mAnonymous is forced to false and a name becomes required on submit.
     */
    private boolean forceIdentity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tipline);

        imagePath = "tipline_photo.jpg";
        mCategories.addAll(SettingsManager.getStringList(Setting.TipCategories));
        // TipCategories needs at least one entry, because get(0) throws on an empty list. The
        // first entry is the default selection.
        mSelectedCategory = mCategories.get(0);

        // The organization id comes from TipLineOrganization, falling back to LoginOrganization
        // and then to -1. When the lookup yields null, the row shows "No organization selected"
        // and SendTip omits organizationID.
        selectedOrganization = DatabaseUtil.queryForId(Organization.class,
                SettingsManager.getInteger(Setting.TipLineOrganization, SettingsManager.getInteger(Setting.LoginOrganization, -1))
        );

        mViewHolder.tip_snapshot = (ImageView)findViewById(R.id.tip_snapshot);
        mViewHolder.organization = (TextView)findViewById(R.id.organization);
        mViewHolder.category = (TextView)findViewById(R.id.category);
        mViewHolder.tip_anonymous = (CheckedTextView)findViewById(R.id.tip_anonymous);
        mViewHolder.tip_location = (CheckedTextView)findViewById(R.id.tip_location);
        mViewHolder.tip_location_searching = (LinearLayout)findViewById(R.id.tip_location_searching);
        mViewHolder.tip_map = (LinearLayout)findViewById(R.id.tip_map);
        mViewHolder.tip_submit = (Button)findViewById(R.id.tip_submit);
        mViewHolder.tip_tipper = (LinearLayout)findViewById(R.id.tip_tipper);
        mViewHolder.tip_category = (LinearLayout)findViewById(R.id.tip_category);
        mViewHolder.tip_target_organization = (LinearLayout) findViewById(R.id.tip_target_organization);
        mViewHolder.tip_text = (EditText)findViewById(R.id.tip_text);
        mViewHolder.name = (EditText)findViewById(R.id.name);
        mViewHolder.phone = (EditText)findViewById(R.id.phone);
        mViewHolder.email = (EditText)findViewById(R.id.email);

        // The emergency reminder is shown unless the setting turns it off. An empty
        // TipLineAlertText falls back to the built-in tipline_dial_911_if_emergency string.
        if (SettingsManager.getBoolean(Setting.TipLineShow911Alert, true)) {
            String alertText = SettingsManager.getString(Setting.TipLineAlertText, "");
            PLUtil.getAlertDialogBuilder(TipLine.this)
                .setMessage(alertText.length() == 0 ? getString(R.string.tipline_dial_911_if_emergency) : alertText)
                .setNeutralButton(R.string.ok, null).show();
        }

        // The hint inside the tip text box comes from settings. An empty setting leaves the box
        // with no hint.
        mViewHolder.tip_text.setHint(SettingsManager.getString(Setting.TipLinePlaceholder, ""));

        // With zero or one category there is nothing to choose, so the row and its divider are
        // hidden and getCategory returns entry 0. Otherwise the row opens a dialog that lists
        // every category.
        if(mCategories.size() <= 1) {
            mViewHolder.tip_category.setVisibility(View.GONE);
            (findViewById(R.id.tip_category_divider)).setVisibility(View.GONE);
        } else {
            mViewHolder.category.setText(mSelectedCategory);
            mViewHolder.tip_category.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.getAlertDialogBuilder(TipLine.this)
                            .setTitle(getString(R.string.category))
                            .setItems(mCategories.toArray(new String[mCategories.size()]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped index into the array built from
                                    // mCategories in the same order, so it maps straight back to
                                    // the list.
                                    mSelectedCategory = mCategories.get(which);
                                    mViewHolder.category.setText(mSelectedCategory);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create().show();
                }
            });
        }
        // TipLineShowOrgSelection defaults to true. When it is false the row and divider are
        // hidden, but the organization loaded from settings is still sent with the tip.
        if(!SettingsManager.getBoolean(Setting.TipLineShowOrgSelection, true)) {
            findViewById(R.id.tip_target_organization).setVisibility(View.GONE);
            findViewById(R.id.tip_target_organization_divider).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.choose_org_label)).setText(PLUtil.getOrgLabel(false));
        }

        forceIdentity = SettingsManager.getBoolean(Setting.TipLineForceIdentity, false);
        // Forced identity removes the anonymous toggle and its separator. With the toggle gone,
        // each contact label is indented by row_padding on the left and enlarged to 18sp so the
        // section stands on its own.
        if(forceIdentity == true) {
            mViewHolder.tip_anonymous.setVisibility(View.GONE);
            findViewById(R.id.tip_anonymous_separator).setVisibility(View.GONE);
            for(int id : new int[]{R.id.name_label, R.id.phone_label, R.id.email_label}) {
                TextView v = (TextView)findViewById(id);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                params.setMargins((int)(getResources().getDimension(R.dimen.row_padding)), 0, 0, 0);
                v.setLayoutParams(params);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        }

        // selectedOrganization stays null when no organization id resolved to a row, for example
        // when both settings are missing and the id is -1.
        if(selectedOrganization == null) {
            mViewHolder.organization.setText("No organization selected");
        } else {
            mViewHolder.organization.setText(selectedOrganization.getName());
        }
        // Opens TipLineOrgChooser with the tip line logo. The chosen Organization comes back as
        // the serializable "org" extra in onActivityResult under CHOOSE_ORG_REQUEST_CODE.
        mViewHolder.tip_target_organization.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(TipLine.this, TipLineOrgChooser.class);
                i.putExtra("logo", R.drawable.ic_tipline);

                startActivityForResult(i, CHOOSE_ORG_REQUEST_CODE);
            }
        });
        mViewHolder.tip_anonymous.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the flag first so that setAnonymousUI shows or hides the contact section
                // and sets the check mark from the new value.
                mAnonymous = !mAnonymous;

                setAnonymousUI();

            }
        });
        mViewHolder.tip_location.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Turning location on starts the permission check and the location lookup. Turning
                // it off drops the current fix, hides the map row and stops location updates.
                if (!mUseLocation) {
                    savedView = v;
                    handleLocationButtonClicked();
                } else {
                    clearLocationSelection();
                }

            }
        });
        mViewHolder.tip_map.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {


                    // %1$s is used twice, so a fix at 40.1, -75.2 gives
                    // "geo:40.1,-75.2?q=40.1,-75.2&z=2". mLocation is non-null here because the
                    // map row is made visible only after a location has been stored.
                    String santizedURLString = String.format(
                            "geo:%1$s?q=%1$s&z=2", new Object[] {
                                    mLocation.getLatitude() + "," + mLocation.getLongitude()
                            });

                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
                            .parse(santizedURLString)));

                } catch (Exception e) {
                    // Reached when the geo intent cannot be started, for example when no installed
                    // app handles geo URIs. The same coordinates then go into a web maps URL
                    // opened in the browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                            "http://maps.google.com/maps?q=%1$s,%2$s", mLocation.getLatitude(),
                            mLocation.getLongitude()))));
                }

            }
        });
        // Validation and sending both start from this listener. A new SendTip task runs only when
        // no errors were found.
        mViewHolder.tip_submit.setOnClickListener(new SubmitTipListener());

        // Give the category row the initial focus
        mViewHolder.tip_category.requestFocus();

        mViewHolder.tip_snapshot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog offers two items: index 0 opens the photo in a viewer, and index 1
                // removes it from the tip.
                String []options = new String[] {getString(R.string.View_Photo), getString(R.string.Remove_photo)};
                PLUtil.getAlertDialogBuilder(TipLine.this).setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            // Uses the resolved file when there is one; otherwise it falls back to
                            // the cached file named by imagePath.
                            File cache = imageFile == null ? PLUtil.getCachedFile(imagePath) : imageFile;
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri contentUri = FileProvider.getUriForFile(TipLine.this,TipLine.this.getApplicationContext().getPackageName() + ".provider",cache);
                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.setDataAndType(contentUri, "image/*");
                                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }

                            }else{
                                i.setDataAndType(Uri.fromFile(cache), "image/*");
                            }
                            startActivity(i);
                        } else {
                            // Only the flag and the thumbnail change; imageFile keeps its value.
                            // With hasImage false, SendTip leaves the photo out.
                            hasImage = false;
                            v.setVisibility(View.GONE);
                        }
                    }
                }).show();
            }
        });

        final Map<String, String> defaults = new HashMap<>();
        defaults.put("name", SettingsManager.getString(Setting.TipLineName, null));
        defaults.put("phone", SettingsManager.getString(Setting.TipLinePhone, null));
        defaults.put("email", SettingsManager.getString(Setting.TipLineEmail, null));

        if (PLUtil.isLoggedIn()) {
            final int myID = PLUtil.getMyAccountID();
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    if (defaults.get("name") == null) {
                        Account thisAccount = data.getAccounts().queryForId(myID);
                        if (thisAccount != null) {
                            defaults.put("name", thisAccount.getName());
                        }
                    }
                    if (defaults.get("phone") == null) {
                        DeliveryAddress defaultPhoneDA = data.getDeliveryAddresses().queryBuilder().where()
                                .eq("accountID", myID).and().eq("enabled", true).and()
                                .eq("type", DeliveryAddress.Type.PHONE).queryForFirst();
                        if (defaultPhoneDA != null) {
                            defaults.put("phone", defaultPhoneDA.getValue());
                        }
                    }
                    if (defaults.get("email") == null) {
                        DeliveryAddress defaultEmailDA = data.getDeliveryAddresses().queryBuilder().where()
                                .eq("accountID", myID).and().eq("enabled", true).and()
                                .eq("type", DeliveryAddress.Type.EMAIL).queryForFirst();
                        if (defaultEmailDA != null) {
                            defaults.put("email", defaultEmailDA.getValue());
                        }
                    }
                    return null;
                }
            });
        }

        mViewHolder.name.addTextChangedListener(new EditTextTextWatcher());
        mViewHolder.phone.addTextChangedListener(new EditTextTextWatcher());
        mViewHolder.email.addTextChangedListener(new EditTextTextWatcher());

        // clicking with mUseLocation set clears the location selection, so the screen starts with location off
        mUseLocation = true;
        mViewHolder.tip_location.performClick();
        // Forced identity overrides everything. Otherwise TipLineAnonymous decides, falling back
        // to TipLineDefaultAnonymous and then to true, so a fresh install starts anonymous.
        mAnonymous = forceIdentity ? false : SettingsManager.getBoolean(Setting.TipLineAnonymous,
                SettingsManager.getBoolean(Setting.TipLineDefaultAnonymous, true));
        setAnonymousUI();
        // The form starts with no photo attached, whatever value the field held before.
        hasImage = false;
    }

    // Uncheck the location box, hide the searching and map rows, reset the location to null
    // and stop listening for location updates
    public void clearLocationSelection() {
        // The field resets and view changes all run inside one main-thread runnable, so this works
        // the same from click handlers and from the permission-denied callback.
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                mUseLocation = false;
                mLocation = null;
                mViewHolder.tip_location.setChecked(false);
                mViewHolder.tip_location_searching.setVisibility(View.GONE);
                mViewHolder.tip_map.setVisibility(View.GONE);
                clearLocationReceiver();
            }
        });
    }

    // When the user click on the location button, we will check for permission and then react accordingly
    private void handleLocationButtonClicked() {

        // Records a "Current location" analytics event each time the user turns location on.
        net.dorrilin.common.PLUtil.analyticsTrackEvent(TipLine.this, "Current location");

        final Activity activity = this;
        // The receiver is built only when none exists. clearLocationReceiver sets it back to null
        // after each success or failure, so each new lookup gets fresh callbacks.
        if (mLocationReceiver == null) {
            mLocationReceiver = LocationUtil.createBroadcastReceiver(
                    new ILocationUtilSuccessCallback() {
                        @Override
                        public void run(Location loc) {
                            // A fix arrived. Both fields are stored first, then the check mark and
                            // map row are updated on the main thread, and finally the receiver and
                            // updates are stopped because one fix is enough.
                            mLocation = loc;
                            mUseLocation = true;
                            PLUtil.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mViewHolder.tip_location.setChecked(true);
                                    mViewHolder.tip_location_searching.setVisibility(View.GONE);
                                    mViewHolder.tip_map.setVisibility(View.VISIBLE);
                                }
                            });
                            clearLocationReceiver();
                        }
                    },
                    new ILocationUtilFailureCallback() {
                        @Override
                        public void run() {
                            // On failure, a last known location is used when one exists and the
                            // location still counts as found. Only when there is none is the
                            // selection cleared and the location_error toast shown.
                            if (!LocationUtil.hasLastKnownLocation()) {
                                mUseLocation = false;
                                mLocation = null;
                                PLUtil.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mViewHolder.tip_location.setChecked(false);
                                        mViewHolder.tip_location_searching.setVisibility(View.GONE);
                                        mViewHolder.tip_map.setVisibility(View.GONE);
                                    }
                                });
                                ToastUtil.showToast(activity, R.string.location_error);
                            } else {
                                mLocation = LocationUtil.getLastKnownLocation();
                                mUseLocation = true;
                                PLUtil.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mViewHolder.tip_location.setChecked(true);
                                        mViewHolder.tip_location_searching.setVisibility(View.GONE);
                                        mViewHolder.tip_map.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // Runs for both failure branches, so no receiver or location updates
                            // outlive a completed lookup.
                            clearLocationReceiver();
                        }
                    });
        }
        // Unregistering first keeps a repeat tap from registering the same receiver twice for the
        // "LocationUtilBroadcastUpdate" action.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver,
                new IntentFilter("LocationUtilBroadcastUpdate"));

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The searching row is shown before updates start. Either callback of the
                        // receiver hides it again when the broadcast arrives.
                        mViewHolder.tip_location_searching.setVisibility(View.VISIBLE);
                    }
                });
                LocationUtil.startLocationUpdates(getApplicationContext());
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                    Log.d("LocationUpdate", "onPermissionDenied is called");
                    // A denied permission resets the location state through
                    // clearLocationSelection, which also removes the receiver registered above,
                    // and tells the user why.
                    clearLocationSelection();
                    ToastUtil.showToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE);
            }
        };

        // Requests both fine and coarse location. The rationale strings are shown when a rationale
        // is needed, and the denied message when the request is refused.
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setRationaleTitle(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                .setRationaleMessage(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                .setRationaleConfirmText(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .setDeniedMessage(getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                .check();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The single "Add image" item shows a camera icon when a camera is available and a gallery
        // icon otherwise. Either way it opens the same chooser.
        menu.add(Menu.NONE, R.id.ab_camera, Menu.NONE, "Add image")
                .setIcon(PLUtil.isCameraAvailable(this) ? R.drawable.ic_menu_camera : R.drawable.ic_menu_gallery)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as the home button, is left to the base class.
        if(item.getItemId() != R.id.ab_camera) return super.onOptionsItemSelected(item);

        final Context context = PLApplication.getContext();
        PermissionUtil.requestCameraPermission(this, new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                Intent intentCamera = null;
                try {
                    // The camera app writes its photo to the EXTRA_OUTPUT URI and returns no data
                    // URI. So the URI is kept in savedUri for onActivityResult to pick up.
                    File photoFile = Files.createTempFile();
                    uri = FileProvider.getUriForFile(TipLine.this, TipLine.this.getApplicationContext().getPackageName() + ".provider",photoFile);
                    intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    savedUri = uri;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentGallery.setType("image/*");
                intentGallery.setAction(Intent.ACTION_GET_CONTENT);
                Intent chooserIntent = Intent.createChooser(intentGallery, context.getResources().getString(R.string.PROMPT_TITLE_SELECT_MEDIA_FROM));
                // The camera intent is added as an extra choice inside the gallery chooser, so the
                // user picks either source from one list.
                if(intentCamera != null)
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intentCamera});
                // Both camera and gallery results come back under TAKE_PIC_REQUEST_CODE.
                startActivityForResult(chooserIntent, TAKE_PIC_REQUEST_CODE);

            }
        });
        return true;
    }


    @Override
    protected void onPause() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard opened for the tip text before the activity loses focus.
        inputManager.hideSoftInputFromWindow(mViewHolder.tip_text.getApplicationWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending thumbnail decode and stops location listening, so neither touches this
        // activity after it is destroyed.
        if(mSetSnapshotImageViewTask != null) mSetSnapshotImageViewTask.cancel(true);
        clearLocationReceiver();
        super.onDestroy();
    }

    private Uri savedUri;
    private View savedView;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result, such as backing out of the chooser, changes nothing.
        if(resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {

            case CHOOSE_ORG_REQUEST_CODE:
                // A missing "org" extra leaves the current organization unchanged.
                Organization o = (Organization)data.getSerializableExtra("org");
                if(o != null) {
                    selectedOrganization = o;

                    mViewHolder.organization.setText(selectedOrganization.getName());
                }
                break;
            case TAKE_PIC_REQUEST_CODE:
            case CHOOSE_PIC_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK){
                    // A gallery pick returns its content URI in data; a camera shot returns none.
                    // For example, with the camera, data.getData() is null and savedUri from
                    // onOptionsItemSelected is used.
                    Uri imageUri = data == null ? null : data.getData();
                    if(imageUri == null) {
                        imageUri = savedUri;
                    } else {
                        // A gallery URI is also copied into a temp file, and savedUri then points
                        // to that copy.
                        savedUri = Files.copyUriToTempFile(imageUri);
                    }
                    // The chosen URI itself, not the copy, is what FetchAndSaveImage resolves to a
                    // file.
                    addTask(new FetchAndSaveImage().execute(imageUri));
                }
        }
    }

    private void setAnonymousUI() {
        // The contact section is visible only for identified tips, and the check mark mirrors
        // mAnonymous.
        if (!mAnonymous) {
            mViewHolder.tip_tipper.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.tip_tipper.setVisibility(View.GONE);
        }
        mViewHolder.tip_anonymous.setChecked(mAnonymous);
    }

    private String getEmail() {
        String value = mViewHolder.email.getText().toString();
        if(!"".equals(value) && !value.matches(".+?@.+?\\..{2,4}")) return null;
        return value;
    }

    private String getPhone() {
        // Keeps digits only and drops one leading country digit 1, so "+1 (555) 123-4567" becomes
        // "15551234567" and then "5551234567".
        String value = mViewHolder.phone.getText().toString().replaceAll("[^0-9]", "");
        if(value.startsWith("1")) value = value.substring(1);
        // Valid lengths come from the ValidPhoneLengths setting, defaulting to just 10 when it is
        // absent.
        JSONArray lengths = SettingsManager.getJsonArray(Setting.ValidPhoneLengths);
        List<Integer> validLenghts = new ArrayList<Integer>();
        if(lengths != null) {
            validLenghts.addAll(PLUtil.integerListFromJSONArray(lengths));
        } else {
            validLenghts.add(10);
        }

        // An empty value returns "" (no phone given). A non-empty value with a length not in the
        // list, such as seven digits against the default, returns null.
        if(!validLenghts.contains(value.length())  && !"".equals(value)) return null;
        return value;
    }

    private String getCategory() {
        // Mirrors the onCreate rule: with one category the hidden row is ignored and entry 0 is
        // used.
        if(mCategories.size() <= 1) {
            return mCategories.get(0);
        } else {
            return (String)mViewHolder.category.getText();
        }
    }

    private String getLatitude() {
        // "Unknown" stands in for a missing fix. SendTip sends coordinates only while mUseLocation
        // is true.
        return mLocation != null ? String.valueOf(mLocation.getLatitude()) : "Unknown";
    }

    private String getLongitude() {
        return mLocation != null ? String.valueOf(mLocation.getLongitude()) : "Unknown";
    }

    @Override
    public void onBackPressed() {
        final TipLine tipline = this;
        // Backing out asks for confirmation first; only the positive button finishes the activity
        // and discards the draft.
        new AlertDialog.Builder(this).setMessage(R.string.Are_you_sure_you_want_to_cancel_this_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tipline.finish();
                    }
                })
                .setNegativeButton("No", null).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clears the bundle without calling super, so no view state is saved and a recreated
        // screen starts from onCreate's defaults.
        outState.clear();
    }

    /**
     * Gathers every validation message before showing any, so the user sees all problems at once
     * in one dialog.
     */
    class SubmitTipListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            List<String> errors = new ArrayList<>();

            // Only an exactly empty text fails; a text of only spaces passes this check.
            if("".equals(mViewHolder.tip_text.getText().toString())) {
                errors.add(getString(R.string.please_provide_description));
            }

            if(!mAnonymous) {
                String t;
                t = mViewHolder.name.getText().toString();
                boolean hasName = PLUtil.validateString(t);
                // A name is required only under forced identity. A voluntarily identified tip may
                // leave it blank.
                if(forceIdentity == true && !hasName) {
                    errors.add(getString(R.string.Please_provide_name));
                }
                t = getPhone();
                String r = getEmail();

                // Null from getPhone or getEmail means a malformed value. If both are empty
                // strings, at least one of them is still demanded, so an identified tip always
                // carries a phone number or an email address.
                if(t == null) errors.add(getString(R.string.Please_provide_a_valid_phone_number));
                if(r == null) errors.add(getString(R.string.Please_provide_a_valid_email_address));
                if(t != null && t.length() == 0 && r != null && r.length() == 0) errors.add(getString(R.string.Please_provide_either_phone_or_email));
            }

            // The messages are joined one per line in a dialog that a touch outside cannot
            // dismiss.
            if(errors.size() != 0) {
                 PLUtil.getAlertDialogBuilder(TipLine.this)
                        .setMessage(TextUtils.join("\n", errors))
                        .setPositiveButton(R.string.ok, null).show()
                        .setCanceledOnTouchOutside(false);
            } else {
                new SendTip().execute();
            }
        }
    }

    class EditTextTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            contactInfoChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

    }

    /**
     * Sends the tip as a multipart request and reports the result. The request is built on the
     * main thread and waited on in the background.
     */
    class SendTip extends AsyncTask<Void, Void, JSONObject> {
        private ProgressDialog dlg;
        private JsonObjectRequestBuilder builder;

        @Override
        protected void onPreExecute() {
            dlg = ProgressDialog.show(TipLine.this, "", "Submitting...", true);
            builder = JsonObjectRequestBuilder.with(net.dorrilin.common.PLUtil.Resource.SUBMIT_TIP, new VolleyFuture());

            builder.addTextPart("text", mViewHolder.tip_text.getText().toString());
            builder.addTextPart("category", getCategory());
            // organizationID is omitted when no organization is selected.
            if(selectedOrganization != null) builder.addTextPart("organizationID", String.valueOf(selectedOrganization.getId()));
            builder.addTextPart("anonymous", mAnonymous ? "1" : "0");
            if(!mAnonymous){
                builder.addTextPart("name", mViewHolder.name.getText().toString());
                // The phone part is the normalized digit string from getPhone, without the leading
                // 1. Validation has already ensured neither value is null.
                builder.addTextPart("phoneNumber", getPhone());
                builder.addTextPart("emailAddress", getEmail());
            }
            if(mUseLocation) {
                builder.addTextPart("latitude", getLatitude());
                builder.addTextPart("longitude", getLongitude());
            }
            // The photo part is added only while hasImage is true, so a removed photo is not sent
            // even though imageFile is still set.
            if(hasImage) {
                builder.addFilePart("photo", imageFile, "photo");
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // With no network the result is null, which onPostExecute reports as a server failure.
            if(!PLUtil.isNetworkOn()) return null;

            PLUtil.analyticsTrackEvent(TipLine.this, "Send tip");
            try {
                // get() blocks this background thread until the VolleyFuture completes.
                // Interruption or a request error becomes null.
                return builder.buildAndAdd().get();
            } catch (InterruptedException | ExecutionException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            dlg.dismiss();
            // Failure covers both a null result and a reply without a receiptMessage string.
            boolean networkFail = result == null;
            if (result != null) {
                try {
                    // getString throws JSONException when receiptMessage is missing, and the catch
                    // below turns that into the failure dialog.
                    String text = result.getString("receiptMessage");

                    PLUtil.getAlertDialogBuilder(TipLine.this)
                         .setMessage(text)
                         .setTitle(getString(R.string.success))
                         .setPositiveButton(getString(R.string.ok),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog,
                                                     int which) {
                                     // Clearing the draft and the photo flag before finishing
                                     // leaves nothing to resend from this instance.
                                     mViewHolder.tip_text.setText("");
                                     hasImage = false;
                                     finish();
                                 }
                             })
                             .setCancelable(false)
                             .show()
                             .setCanceledOnTouchOutside(false);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    networkFail = true;
                }
            }
            if (networkFail) {
                PLUtil.getAlertDialogBuilder(TipLine.this)
                        .setMessage(R.string.tip_server_fail)
                        .setPositiveButton(getString(R.string.ok), null).show()
                        .setCanceledOnTouchOutside(false);
            }

        }

    }

    /**
     * Turns the picked or captured URI into a local image file, then starts the thumbnail load or
     * shows an error.
     */
    class FetchAndSaveImage extends AsyncTask<Uri, Void, Integer> {

        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            // This progress dialog passes true for cancelable, unlike SendTip's, so the user can
            // dismiss it while the image loads.
            dlg = ProgressDialog.show(TipLine.this, "", getString(R.string.loading),
                    true, true);
        }

        @Override
        protected Integer doInBackground(Uri... params) {
            File img = PLUtil.getFileFromAddImageIntent(TipLine.this,
                    params[0], imagePath);
            // A null, missing or zero-length file counts as ERROR, and imageFile keeps its
            // previous value in that case.
            if (img == null || !img.exists() || img.length() <= 0) return ERROR;
            imageFile = img;

            return SUCCESS;
        }


        @Override
        protected void onPostExecute(Integer result) {
            dlg.dismiss();

            // result is an Integer compared with an int, so it is unboxed and compared by value.
            if (result == SUCCESS) {
                hasImage = true;

                // Cancelling an older decode first keeps a slower earlier task from overwriting
                // the new thumbnail.
                if (mSetSnapshotImageViewTask != null) {
                    mSetSnapshotImageViewTask.cancel(true);
                }
                mSetSnapshotImageViewTask = new SetSnapshotImageView();

                mSetSnapshotImageViewTask.execute();

            } else {
                PLUtil.getAlertDialogBuilder(TipLine.this)
                .setMessage(result == ERROR ? R.string.error_occurred
                        : R.string.error_not_an_image)
                        .setPositiveButton(R.string.ok, null).show();
            }
        }

    }

    /**
     * Decodes imageFile into a bitmap sized to the thumbnail view, off the main thread.
     */
    class SetSnapshotImageView extends AsyncTask<Void, Void, Bitmap> {

        private int dimen = 0;


        @Override
        protected void onPreExecute() {

            // The width is read on the main thread before decoding. It is 0 when the view has not
            // been laid out, for example while it is still GONE.
            dimen = mViewHolder.tip_snapshot.getWidth();
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bm = null;
            try {
                // With no measured width, 150 is used as the target size for PLUtil.decodeFile.
                bm = PLUtil.decodeFile(imageFile, dimen == 0 ? 150 : dimen);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return bm;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            Bitmap bm = result;
            // A null bitmap clears the image, yet the view is still made visible.
            mViewHolder.tip_snapshot.setImageBitmap(bm);
            mViewHolder.tip_snapshot.setVisibility(View.VISIBLE);
        }

    }

    private void checkPermissionAndAddImage(Uri imageUri) {
        int alreadyGaveConsent = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        savedUri = null;
        if (alreadyGaveConsent != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            savedUri = imageUri;
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            addTask(new FetchAndSaveImage().execute(imageUri));
        }
    }

    private Organization selectedOrganization;

    /**
     * Safe to call repeatedly: the null check skips unregistering, the field is reset, and
     * stopLocationUpdates runs every time, even when no receiver was registered.
     */
    private void clearLocationReceiver() {
        if(mLocationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result, whatever its request code, is handed to the shared
        // PermissionUtil instance; no handling is done here.
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        // Screen name reported to analytics for this activity.
        return "Tip Line";
    }
}
