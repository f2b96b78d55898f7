/*
 * This screen lets the user edit an account: it shows the name and profile picture, and it can
 * show password and delivery-preference entries and delivery addresses grouped by type, hidden
 * according to ownership, app variant and permissions. The inherited accountLoaded hook fills the
 * screen. Picture changes run from editProfilePicture through a chooser to onActivityResult and
 * then FetchAndSaveImage, which uploads the picture or keeps it locally; RemoveImageTask clears
 * it. Every successful change is saved through DatabaseUtil and announced with a
 * "BROADCAST_ACCOUNT_CHANGED" broadcast, which this activity also listens for. loadPicUri is
 * shared by the picker launch, result handling and accountLoaded.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class AccountEdit extends PLAccountActivity {

    /**
     * Request codes that tell onActivityResult which launched activity is answering; the two
     * picture codes share one branch there.
     */
    private final static int CHOOSE_PIC_REQUEST_CODE = 13;
    private final static int TAKE_PIC_REQUEST_CODE = 14;
    private final static int ADD_EDIT_DELIVERY_ADDRESS_CODE = 15;

    private NetworkImageView profileImageView;
    /**
     * Set to the camera output URI before the chooser opens and replaced by a temp copy when a
     * picker returns its own URI; if it is still set when accountLoaded runs, that picture is
     * saved there and the field is cleared.
     */
    private Uri loadPicUri;
    /**
     * File name built in accountLoaded, e.g. accountID 42 gives "profilePic-42.jpg";
     * FetchAndSaveImage uses it as the local image name and, for locally kept pictures, as the
     * stored URL.
     */
    private String profilePicUrl;
    /**
     * Holds the running RemoveImageTask so onDestroy can cancel it; FetchAndSaveImage tasks are
     * passed to addTask instead.
     */
    private AsyncTask processImageTask;
    /**
     * Parallel lists: callLabels[i] is the label for schoolNumbers[i], so the index chosen in the
     * call dialog picks the number directly.
     */
    private final List<String> schoolNumbers = new ArrayList<>();
    private final List<String> callLabels = new ArrayList<>();
    /**
     * Only the most recently started delete task is kept, so starting a second delete replaces the
     * reference that onDestroy cancels.
     */
    private AsyncTask deleteDeliveryAddressTask;
    private BroadcastReceiver accountChangedReceiver = new PLAccountActivity.AccountChangedReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");
        profileImageView = (NetworkImageView) findViewById(R.id.profileImage);
        // The default image shows until a valid URL is set, and also whenever loading that URL
        // fails.
        profileImageView.setDefaultImageResId(R.drawable.account_default_full);
        profileImageView.setErrorImageResId(R.drawable.account_default_full);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no dialog or view
        // update runs against a destroyed activity.
        if (deleteDeliveryAddressTask != null) {
            deleteDeliveryAddressTask.cancel(true);
        }

        if (processImageTask != null) {
            processImageTask.cancel(true);
        }

        PLUtil.unregisterReceiver(accountChangedReceiver);
    }

    @Override
    protected void accountLoaded() {

        boolean isParentApp = PLUtil.isParentApp();

        profilePicUrl = "profilePic-" + accountID + ".jpg";

        if (loadPicUri != null) {

            // A pending picture URI is handled here and then nulled, so a later call does not
            // upload the same picture again.
            AsyncTask task = new FetchAndSaveImage().execute(loadPicUri);
            addTask(task);
            loadPicUri = null;
        }

        List<Map<String,String>> organizations = account.getOrganizations();
        // Cleared before refilling so that repeated calls do not add duplicate call options.
        schoolNumbers.clear();
        callLabels.clear();

        for (Map<String, String> organization : organizations) {
            // Only organizations with a valid phone number become call options; the label fills
            // the Call_placeholder format with the organization name.
            if (PLUtil.validateString(organization.get("phoneNumber"))) {
                schoolNumbers.add(organization.get("phoneNumber"));
                callLabels.add(String.format(getString(R.string.Call_placeholder), organization.get("name")));
            }
        }

        ((TextView) findViewById(R.id.name)).setText(account.getName());

        // Without a valid URL the image view keeps its default image.
        if (PLUtil.validateString(account.getProfilePicUrl())) {
            profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());
        }

        // The password entry stays visible only for the user's own account and only with the
        // editMyPassword permission.
        if (!isMyAccount || !PLUtil.checkPermission("editMyPassword")) {
            findViewById(R.id.changePassword).setVisibility(View.GONE);
            findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
        }

        // only show Edit Delivery Preferences for my own account, outside the parent and admin apps, when permitted
        if (!isMyAccount || PLUtil.isAdminApp() || isParentApp || !PLUtil.checkPermission("editMyDeliveryPreferences")) {
            findViewById(R.id.editDeliverySettingsHeader).setVisibility(View.GONE);
            findViewById(R.id.editDeliverySettings).setVisibility(View.GONE);
        }

        // if this is not my account, or this is parentapp, or user is not allowed to add edit remove addresses, do not show any of the edit/add sections
        if (!isMyAccount || isParentApp || !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            findViewById(R.id.editAddressContent).setVisibility(View.GONE);
        } else {
            // Addresses are grouped by type; any type other than these four is not shown.
            List<DeliveryAddress> phoneNumbers = new ArrayList<>();
            List<DeliveryAddress> smsNumbers = new ArrayList<>();
            List<DeliveryAddress> emails = new ArrayList<>();
            List<DeliveryAddress> addresses = new ArrayList<>();

            for (DeliveryAddress address : account.getDeliveryAddresses()) {
                if (address.getType() == DeliveryAddress.Type.PHONE) {
                    phoneNumbers.add(address);
                } else if (address.getType() == DeliveryAddress.Type.SMS) {
                    smsNumbers.add(address);
                } else if (address.getType() == DeliveryAddress.Type.EMAIL) {
                    emails.add(address);
                } else if (address.getType() == DeliveryAddress.Type.ADDRESS) {
                    addresses.add(address);
                }
            }

            // Sorts ascending by getOrder; Integer.compareTo avoids the overflow that subtracting
            // orders could cause. Collections.sort is stable, so entries with equal order keep the
            // account's order, e.g. orders 2, 1, 2 sort to 1, 2, 2.
            Comparator<DeliveryAddress> addressComparator = new Comparator<DeliveryAddress>() {
                @Override
                public int compare(DeliveryAddress lhs, DeliveryAddress rgs) {
                    return Integer.valueOf(lhs.getOrder()).compareTo(rgs.getOrder());
                }
            };

            Collections.sort(phoneNumbers, addressComparator);
            Collections.sort(smsNumbers, addressComparator);
            Collections.sort(emails, addressComparator);
            Collections.sort(addresses, addressComparator);

            addAddressesToView(phoneNumbers, R.id.phones, R.id.phoneHeader, DeliveryAddress.Type.PHONE);
            addAddressesToView(smsNumbers, R.id.smsNumbers, R.id.smsNumbersHeader, DeliveryAddress.Type.SMS);
            addAddressesToView(emails, R.id.emails, R.id.emailHeader, DeliveryAddress.Type.EMAIL);
            addAddressesToView(addresses, R.id.addresses, R.id.addressHeader, DeliveryAddress.Type.ADDRESS);
        }

        showContentChild();
    }

    /**
     * Fills one section: it hides the header only when the list is empty and adding is not
     * permitted; otherwise it rebuilds the container with one row per address and an optional add
     * row.
     */
    private void addAddressesToView(List<DeliveryAddress> addresses, int containerId, int headerId, final DeliveryAddress.Type deliveryAddressType) {

        if (addresses.isEmpty() && !PLUtil.checkPermission("addEditRemoveMyAddresses")) {
            findViewById(headerId).setVisibility(View.GONE);
        } else {
            final LinearLayout container = (LinearLayout) findViewById(containerId);
            final LayoutInflater inflater = LayoutInflater.from(container.getContext());

            // Emptying the container first makes repeated accountLoaded calls rebuild the section
            // instead of appending to it.
            container.removeAllViews();

            // Each divider is inflated after a row but added only before the next row, so three
            // addresses give row, divider, row, divider, row, with no divider after the last row.
            View divider = null;
            for (final DeliveryAddress deliveryAddress : addresses) {

                if (divider != null) {
                    container.addView(divider);
                }

                final View row = inflater.inflate(R.layout.new_list_row_deletable, container, false);

                // The address id is narrowed to an int so it can serve as the row's view id.
                row.setId(deliveryAddress.getId().intValue());

                final TextView textView = (TextView) row.findViewById(R.id.row_text);
                row.setTag(deliveryAddress);

                final String line1;
                if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS) {
                    line1 = deliveryAddress.getFullAddress();
                } else {
                    line1 = deliveryAddress.getValue();
                }

                // Addresses that cannot be removed are drawn in gray on both lines.
                if (deliveryAddress.isRemoveAllowed()) {
                    textView.setText(PLUtil.apply2LineStyle(line1, null));
                } else {
                    textView.setText(PLUtil.apply2LineStyle(line1, null, R.color.Gray, R.color.Gray));
                }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Removable entries open the editor for that id; any other entry cannot be
                        // changed here, so the user is offered calls to the school numbers when
                        // there are any, or a plain notice otherwise.
                        if (deliveryAddress.isRemoveAllowed()) {

                            Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                            intent.putExtra("deliveryAddressID", deliveryAddress.getId());
                            startActivity(intent);

                        } else if (schoolNumbers.size() != 0) {
                            PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                    .setTitle(R.string.Item_must_be_updated_by_school)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setItems(callLabels.toArray(new String[callLabels.size()]), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the clicked position in callLabels, and
                                            // that list is parallel to schoolNumbers.
                                            PLUtil.callPhone(schoolNumbers.get(which), AccountEdit.this);
                                        }
                                    }).show();
                        } else {
                            PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                    .setMessage(getString(R.string.Item_must_be_updated_by_school))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                });

                // Only removable entries get a working delete button; it asks for confirmation and
                // passes the row and container so the task can remove them from the screen after
                // the server deletes the address.
                if (deliveryAddress.isRemoveAllowed()) {
                    ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PLUtil.getAlertDialogBuilder(AccountEdit.this)
                                    .setTitle(line1)
                                    .setMessage(getString(R.string.This_will_be_permanently_deleted))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            deleteDeliveryAddressTask = new DeleteDeliveryAddressTask(deliveryAddress, container, row).execute(deliveryAddress.getId());
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                        }
                    });
                } else {
                    row.findViewById(R.id.delete).setVisibility(View.GONE);
                }

                container.addView(row);

                // Inflated now but added only if another row follows.
                divider = inflater.inflate(R.layout.list_divider_manual, container, false);
            }

            // The add row is preceded by a divider only when address rows exist above it; its
            // label fills Add_placeholder with the type name.
            if (PLUtil.checkPermission("addEditRemoveMyAddresses")) {
                if (!addresses.isEmpty()) {
                    container.addView(inflater.inflate(R.layout.list_divider_manual, container, false));
                }

                TextView view = (TextView) inflater.inflate(R.layout.new_list_row_oneline, container, false);

                view.setText(getString(R.string.Add_placeholder, deliveryAddressType.toString(false)));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getAccountIntent(AccountEditDeliveryAddress.class);
                        intent.putExtra("addressType", deliveryAddressType.name());
                        // Started for a result so onActivityResult can open delivery settings once
                        // a new address has been added.
                        startActivityForResult(intent, ADD_EDIT_DELIVERY_ADDRESS_CODE);
                    }
                });

                container.addView(view);
            }
        }
    }

    /**
     * With an existing picture a dialog offers the picker or removal; without one it goes straight
     * to the picker, in both cases after the camera permission request.
     */
    public void editProfilePicture(View view) {

        boolean hasProfilePic = PLUtil.validateString(account.getProfilePicUrl());

        final List<String> options = new ArrayList<>();

        options.add(getString(R.string.Select_photo_from_gallery));

        options.add(getString(R.string.Remove_photo));

        final Context context = PLApplication.getContext();

        final Runnable pickerAction = new Runnable() {
            @Override
            public void run() {

                Intent cameraIntent = null;
                try {
                    // The camera intent exists only if a temp file and its FileProvider URI
                    // (authority is the package name plus ".provider") can be made; on IOException
                    // the chooser offers the gallery alone.
                    Uri outputFileUri = FileProvider.getUriForFile(AccountEdit.this, getApplicationContext().getPackageName() + ".provider", Files.createTempFile());

                    cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                    // Kept so the result handler can find the camera's output, because the camera
                    // may return no URI of its own.
                    loadPicUri = outputFileUri;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // setAction replaces ACTION_PICK, so the launched intent is ACTION_GET_CONTENT for
                // any image type.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

                Intent chooserIntent = Intent.createChooser(galleryIntent, context.getResources().getString(R.string.PROMPT_TITLE_SELECT_MEDIA_FROM));

                // The camera appears as an extra choice in the gallery chooser, so results from
                // both come back under CHOOSE_PIC_REQUEST_CODE.
                if (cameraIntent != null) {
                    Intent[] intentArray = {cameraIntent};
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                }

                startActivityForResult(chooserIntent, CHOOSE_PIC_REQUEST_CODE);
            }
        };

        if (hasProfilePic) {
            PLUtil.getAlertDialogBuilder(this).setTitle(getString(account.canEditProfilePicture() ? R.string.Edit_profile_picture : R.string.Edit_profile_picture_local))
                    .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String option = options.get(which);

                            // The choice is matched by its label text, so any option other than
                            // the gallery option means remove.
                            if (option.equals(getString(R.string.Select_photo_from_gallery))) {
                                PermissionUtil.requestCameraPermission(AccountEdit.this, pickerAction);
                            } else {
                                processImageTask = new RemoveImageTask().execute();
                            }
                        }
                    })
                    .show();
        } else {
            PermissionUtil.requestCameraPermission(AccountEdit.this, pickerAction);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result of any request code is ignored before the switch runs.
        if (resultCode == RESULT_CANCELED) return;

        switch (requestCode) {
            case CHOOSE_PIC_REQUEST_CODE:
            case TAKE_PIC_REQUEST_CODE:
                if (resultCode == RESULT_OK) {

                    Uri imageUri = null;
                    if (data != null) {
                        imageUri = data.getData();
                    }

                    // no returned uri means the camera wrote to the file prepared before launching it
                    if (imageUri == null) {
                        imageUri = loadPicUri;
                    } else {
                        // Content from a picker is copied to a temp file that loadPicUri then
                        // holds, while the upload below uses the returned URI.
                        loadPicUri = Files.copyUriToTempFile(imageUri);
                    }

                    AsyncTask task = new FetchAndSaveImage().execute(imageUri);
                    addTask(task);
                }
                break;
            case ADD_EDIT_DELIVERY_ADDRESS_CODE:
                boolean isNewAddress = data.getBooleanExtra("isNewAddress", false);
                // After a new address is added, delivery settings open directly, except in the
                // admin app or without the editMyDeliveryPreferences permission.
                if (isNewAddress && !PLUtil.isAdminApp() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
                    editDeliverySettings(null);
                }
                break;
        }
    }

    /**
     * Removes the profile picture on the server when the account allows editing it; otherwise it
     * only marks the removal as a local change. Either way, on success the URL is cleared, saved
     * and broadcast.
     */
    private class RemoveImageTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            dlg.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            if (account.canEditProfilePicture()) {
                String response = Api.accountProfilePictureDelete(accountID, new VolleyFuture<String>()).getOrNull();

                // A null response means the server delete failed, so the account is left unchanged
                // and an error is shown.
                if (response == null) {
                    return false;
                }
            } else {
                account.setProfilePictureLocallySaved(true);
            }

            account.setProfilePicUrl("");
            DatabaseUtil.update(account);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean removed) {
            dlg.dismiss();

            if (removed) {
                setProfilePicture(null);

                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");

                intent.putExtra(Account.ACCOUNT_CHANGE_KEY, Account.ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED);
                intent.putExtra("accountID", accountID);

                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
            }

            // Cleared so onDestroy does not cancel a task that has already finished.
            processImageTask = null;
        }
    }

    /**
     * Turns the chosen image into a file named after profilePicUrl, then either uploads it and
     * takes the server's URL or keeps it locally under the file name. It saves the account and
     * returns the file, or null when the upload fails.
     */
    private class FetchAndSaveImage extends AsyncTask<Uri, Void, File> {

        private ProgressDialog dlg;

        @Override
        protected void onPreExecute() {
            dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Saving_in_progress), false);
            dlg.show();
        }

        @Override
        protected File doInBackground(Uri... uris) {

            File img = PLUtil.getFileFromAddImageIntent(AccountEdit.this, uris[0], profilePicUrl);

            if (img != null && img.exists()) {

                if (account.canEditProfilePicture()) {
                    JSONObject response = Api.accountProfilePictureUpdate(accountID, img, new VolleyFuture<JSONObject>()).getOrNull();

                    if (response == null) {
                        return null;
                    }

                    // If the response has no profilePicURL, the account keeps its URL and the
                    // uploaded file is still returned, so the screen treats this as success.
                    if (response.has("profilePicURL")) {
                        account.setProfilePicUrl(response.optString("profilePicURL"));
                        account.setProfilePictureLocallySaved(false);

                        File cachedImage = PLUtil.getCachedFile(response.optString("profilePicURL"));

                        // The image is copied to the cache file for the new URL; if the copy
                        // fails, the original file is returned instead.
                        if (PLUtil.copyFile(img, cachedImage)) {
                            img = cachedImage;
                        }
                    }
                } else {
                    account.setProfilePictureLocallySaved(true);
                    account.setProfilePicUrl(profilePicUrl);
                }

                DatabaseUtil.update(account);
            }

            return img;
        }

        @Override
        protected void onPostExecute(File img) {
            dlg.dismiss();

            // Success requires an existing file; the view reloads from the account's current URL,
            // and the broadcast carries the file itself.
            if (img != null && img.exists()) {

                profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());

                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");

                intent.putExtra(Account.ACCOUNT_CHANGE_KEY, Account.ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE);
                intent.putExtra("accountID", accountID);
                intent.putExtra("img", img);

                PLUtil.sendBroadcast(intent);
            } else {
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
            }
        }
    }

    /**
     * The view argument is not used, which is why onActivityResult can pass null.
     */
    public void editDeliverySettings(View v) {
        startActivity(new Intent(this, UserDeliveryPreferences.class));
    }

    public void changePassword(View view) {
        new ChangePasswordDialogFragment().show(getSupportFragmentManager(), "Change Password");
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Edit Account Info";
    }

    /**
     * Deletes one delivery address on the server, then removes it from the local database and from
     * the on-screen list; container and row are kept for that final step.
     */
    private class DeleteDeliveryAddressTask extends AsyncTask<Long, Void, Boolean> {
        private ProgressDialog progressDialog;
        private DeliveryAddress deliveryAddress;
        private LinearLayout container;
        private View row;

        public DeleteDeliveryAddressTask(DeliveryAddress deliveryAddress, LinearLayout container, View row) {
            this.deliveryAddress = deliveryAddress;
            this.container = container;
            this.row = row;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Long... params) {

            // Any non-null response counts as success; params[0] is the address id.
            return Api.accountDeliveryAddressDelete(accountID, params[0], new VolleyFuture<String>()).getOrNull() != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            progressDialog.dismiss();

            if (success) {
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        // The local copy is deleted and the account's cached collection refreshed
                        // in one database block, so later reads no longer include the address.
                        data.getDeliveryAddresses().delete(deliveryAddress);
                        account.getDeliveryAddresses().refreshCollection();
                        return null;
                    }
                });

                Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");

                intent.putExtra(Account.ACCOUNT_CHANGE_KEY, Account.ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS);
                intent.putExtra("accountID", accountID);

                PLUtil.sendBroadcast(intent);

                // also remove the divider that preceded the deleted row
                int index = container.indexOfChild(row);
                container.removeViewAt(index);
                // Trace with children row0, divider, row1, divider, add: deleting row1 at index 2
                // leaves the divider at index 1 to remove; deleting row0 at index 0 leaves the
                // divider that followed it at index 0. The child at that index is removed only if
                // its id is R.id.divider.
                index = (index == 0) ? 0 : index - 1;
                if (index < container.getChildCount() && container.getChildAt(index).getId() == R.id.divider) {
                    container.removeViewAt(index);
                }
            } else {
                // On failure nothing is removed, locally or on screen, so the user can retry.
                PLUtil.getAlertDialogBuilder(AccountEdit.this).setMessage("An error occurred deleting your contact information. Please try again.").show();
            }
        }
    }
}
