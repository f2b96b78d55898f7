/*
 * Loads the user's delivery preferences in a background task and shows one row per message
 * category, with buttons for app push, phone, SMS and email. When a method button is tapped, that
 * method's addresses appear as checkable rows directly below the category. At most one category is
 * expanded at a time. Clicks reach onClick through each ViewHolder's tag and go either to
 * toggleCategory (expand or collapse) or to toggleAddress (check or uncheck, with a guard for
 * required methods). Save builds a JSON body from every category and sends it in a second task,
 * which closes the screen when it finishes. Flipper child 1 is loading, 0 is the list and 2 is the
 * error text.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User delivery preferences screen.  Lets the user adjust the message availability methods for the current user.
 */
public class UserDeliveryPreferences extends PLActivity implements View.OnClickListener {

  /**
   * View types returned by getItemViewType; onCreateViewHolder picks the category or checkable
   * address layout from them.
   */
  private static final int CATEGORY = 0;
  private static final int ADDRESS = 1;

  /**
   * Delivery address id to display label, filled from the load response. Category.setupAddresses
   * reads it for row text, so it must be filled before any Category is built.
   */
  private Map<Long, String> addresses = new HashMap<>();
  /**
   * Categories in server order. The expanded category's index here always equals its adapter row
   * position, because only category rows sit above it; later categories are shifted down by the
   * inserted address rows.
   */
  private List<Category> categories = new ArrayList<>();
  /**
   * The one category whose address rows are currently inserted into the adapter, or null when all
   * are collapsed.
   */
  private Category currentExpandedCategory;
  private PrefsAdapter adapter;
  private ViewFlipper viewFlipper;
  private LoadPreferencesTask loadPreferencesTask;
  private SavePreferencesTask savePreferencesTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.delivery_preferences);

    setContentView(R.layout.recycler_list);
    viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

    adapter = new PrefsAdapter();
    adapter.setHasStableIds(false);

    ListRecyclerView recyclerView = (ListRecyclerView) findViewById(android.R.id.list);
    recyclerView.setAdapter(adapter);

    // Starts the first fetch; the flipper shows its loading child until the task shows the list or
    // the error.
    loadPreferences();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, R.id.menu_save, 0, R.string.Save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling makes AsyncTask skip onPostExecute, so view updates and finish() don't run
    // against a destroyed activity.
    if ((loadPreferencesTask != null) && (loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING)) {
      loadPreferencesTask.cancel(true);
    }
    if ((savePreferencesTask != null) && (savePreferencesTask.getStatus() == AsyncTask.Status.RUNNING)) {
      savePreferencesTask.cancel(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_save) {
      savePreferences();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void loadPreferences() {
    // An earlier load still running is cancelled, so its onPostExecute is skipped and only the
    // newest result fills the list.
    if ((loadPreferencesTask != null) && (loadPreferencesTask.getStatus() == AsyncTask.Status.RUNNING)) {
      loadPreferencesTask.cancel(false);
    }
    PLUtil.executeSerialAsyncTask(loadPreferencesTask = new LoadPreferencesTask());
  }

  @Override
  public void onClick(View view) {
    // The tag is set in configureTagsAndListeners, and item is set on each bind, so it names the
    // row currently shown in that holder.
    ViewHolder holder = (ViewHolder) view.getTag();
    if (holder != null) {
      if (holder.item instanceof Category) {
        toggleCategory((Category) holder.item, view);
      } else if (holder.item instanceof Address) {
        toggleAddress((Address) holder.item);
      }
    }
  }

  private void savePreferences() {
    // Body is {"preferences":[{"messageCategoryID", "pushNotification", "sms":[ids],
    // "phone":[ids], "email":[ids]}, ...]}, with one entry per category in list order.
    JSONObject data = new JSONObject();
    try {
      JSONArray preferences = new JSONArray();
      boolean anyPushEnabled = false;
      boolean requiredMethodNotSelected = false;
      for (Category category : categories) {
        JSONObject pref = new JSONObject();
        pref.put("messageCategoryID", category.categoryID);
        pref.put("pushNotification", category.push.enabled);
        // Latches to true once any category has push on; later false values don't reset it.
        if (anyPushEnabled == false) {
          anyPushEnabled = category.push.enabled;
        }

        boolean anySms = addEnabledAddresses(pref, category.sms, "sms");
        // A required method counts as missing only when the category has addresses for it. Email
        // required with two email addresses both unchecked blocks the save; email required with no
        // email addresses does not.
        if (category.isMethodRequired("sms") && anySms == false && !category.sms.isEmpty()) {
          requiredMethodNotSelected = true;
        }
        boolean anyPhone = addEnabledAddresses(pref, category.phone, "phone");
        if (category.isMethodRequired("phone") && anyPhone == false && !category.phone.isEmpty()) {
          requiredMethodNotSelected = true;
        }
        boolean anyEmail = addEnabledAddresses(pref, category.email, "email");
        if (category.isMethodRequired("email") && anyEmail == false && !category.email.isEmpty()) {
          requiredMethodNotSelected = true;
        }

        preferences.put(pref);
      }
      data.put("preferences", preferences);

      // If any category misses a required method, nothing is sent and the screen stays open. The
      // message is generic because the loop doesn't record which category failed.
      if (requiredMethodNotSelected) {
        new AlertDialog.Builder(this)
          .setTitle(R.string.Delivery_Method_Required)
          .setMessage(R.string.delivery_method_missing)
          .setPositiveButton(R.string.ok, null)
          .show();
      } else {
        PLUtil.executeSerialAsyncTask(savePreferencesTask = new SavePreferencesTask(data, anyPushEnabled));
      }
    }
    catch (JSONException e) {
      PLLog.error("Error serializing preferences data", e);
    }
  }

  /**
   * Writes the ids of checked addresses under field and returns whether at least one was checked.
   * For example, address 5 checked and 9 unchecked gives [5] and true.
   */
  private boolean addEnabledAddresses(JSONObject into, List<Address> addresses, String field) throws JSONException {
    boolean anyAddressChecked = false;
    JSONArray addressArray = new JSONArray();
    for (Address address : addresses) {
      if (address.enabled) {
        anyAddressChecked = true;
        addressArray.put(address.deliveryAddressID);
      }
    }
    into.put(field, addressArray); // could be empty
    return anyAddressChecked;
  }

  /**
   * Names email for email addresses and phone for every other method, sms included.
   */
  private void showRequiredDeliveryMethodAlert(Address address) {
    String alertMessage = getString(R.string.You_must_select_at_least_one_placeholder,
      address.requiredMethodString());

    new AlertDialog.Builder(this)
      .setTitle(R.string.Delivery_Method_Required)
      .setMessage(alertMessage)
      .setPositiveButton(R.string.ok, null)
      .show();
  }

  public void toggleAddress(Address address) {
    // Flips first so anyEnabled sees the new state. If that leaves a required method with nothing
    // checked, the flip is undone: with email required and one email address checked, unchecking
    // it makes anyEnabled false, so it is set back to true and the alert shows.
    address.enabled = !address.enabled;
    Category category = address.getCategory();
    if ((category != null) && category.isMethodRequired(address.method)
        && !category.anyEnabled(address.method)) {
      address.enabled = true;
      showRequiredDeliveryMethodAlert(address);
    } else {
// If the category can't be found, keep the change but don't refresh the display.
      if (category != null) {
        // A visible address belongs to the expanded category, so this index is its row position
        // and the address sits at categoryPosition + 1 + its list index. With the category at row
        // 2, the second sms address is row 4. The category row is refreshed too because its icon
        // depends on whether any address is checked.
        int categoryPosition = categories.indexOf(category);
        int addressPosition = category.expandedAddresses().indexOf(address);

        adapter.notifyItemChanged(categoryPosition);
        adapter.notifyItemChanged(categoryPosition + 1 + addressPosition);
      }
    }
  }

  public void toggleCategory(Category category, View buttonView) {
    // Maps the tapped button to a method name. Clicks from other views in a category row do
    // nothing.
    int id = buttonView.getId();
    if (id == R.id.appButton) {
      adapter.toggleCategory(category, "push");
    } else if (id == R.id.phoneButton) {
      adapter.toggleCategory(category, "phone");
    } else if (id == R.id.smsButton) {
      adapter.toggleCategory(category, "sms");
    } else if (id == R.id.emailButton) {
      adapter.toggleCategory(category, "email");
    }
  }

  /**
   * Base of every adapter row. type is the view type the adapter reports, and updateView binds the
   * row and records it as holder.item so clicks can find it.
   */
  private abstract class Row {
    public int layoutResID;
    public int type;

    public abstract void updateView(ViewHolder vholder);
  }

  private class ViewHolder extends RecyclerView.ViewHolder {
    CheckedTextView checkedTextView;
    TextView textView;
    ImageView appButton;
    ImageView phoneButton;
    ImageView smsButton;
    ImageView emailButton;
    Row item;

    /**
     * Looks up every possible child view. Views absent from the inflated layout stay null, which
     * is why each one is checked before use.
     */
    public ViewHolder(View itemView) {
      super(itemView);
      checkedTextView = (CheckedTextView) itemView.findViewById(android.R.id.text1);
      textView = (TextView) itemView.findViewById(R.id.categoryName);
      appButton = (ImageView) itemView.findViewById(R.id.appButton);
      phoneButton = (ImageView) itemView.findViewById(R.id.phoneButton);
      smsButton = (ImageView) itemView.findViewById(R.id.smsButton);
      emailButton = (ImageView) itemView.findViewById(R.id.emailButton);
    }

    /**
     * Each view that is present gets this holder as its tag and the activity as its click
     * listener, so onClick can reach the bound row.
     */
    public void configureTagsAndListeners() {
      if (checkedTextView != null) {
        PLUtil.setTextAppearance(checkedTextView, R.style.TextAppearance_ParentLink_Detail);
        checkedTextView.setTag(this);
        checkedTextView.setOnClickListener(UserDeliveryPreferences.this);
      }
      if (appButton != null) {
        appButton.setTag(this);
        appButton.setOnClickListener(UserDeliveryPreferences.this);
      }
      if (phoneButton != null) {
        phoneButton.setTag(this);
        phoneButton.setOnClickListener(UserDeliveryPreferences.this);
      }
      if (smsButton != null) {
        smsButton.setTag(this);
        smsButton.setOnClickListener(UserDeliveryPreferences.this);
      }
      if (emailButton != null) {
        emailButton.setTag(this);
        emailButton.setOnClickListener(UserDeliveryPreferences.this);
      }
    }
  }

  /**
   * One checkable destination for one method in one category. It also serves as the category's
   * push row, where deliveryAddressID stays 0.
   */
  private class Address extends Row {
    public boolean enabled;
    public int categoryID;
    public long deliveryAddressID;
    public String method;
    public String text;

    public Address() {
      this.type = ADDRESS;
      this.layoutResID = R.layout.new_list_row_checkable_right;
    }

    /**
     * Linear search by categoryID. Returns the first match, or null if no loaded category has that
     * id.
     */
    public Category getCategory() {
      for (Category category : categories) {
        if (category.categoryID == categoryID) {
          return category;
        }
      }
      return null;
    }

    public String requiredMethodString() {
      if ("email".equals(method)) {
        return UserDeliveryPreferences.this.getString(R.string.email);
      }
      return UserDeliveryPreferences.this.getString(R.string.phone);
    }

    /**
     * Needs a holder inflated from the ADDRESS layout, since checkedTextView is read without a
     * null check.
     */
    @Override
    public void updateView(ViewHolder vholder) {
      vholder.item = this;
      vholder.checkedTextView.setText(text);
      vholder.checkedTextView.setChecked(enabled);
    }
  }

  /**
   * One element of the load response's "preferences" array. Holds push as a single Address plus an
   * address list per method. expanded names the method shown below the row, or is "" when
   * collapsed.
   */
  private class Category extends Row {
    public int categoryID;
    public Address push;
    public String title;
    public String expanded = "";
    public Set<DeliveryAddress.Type> required;
    public List<Address> sms = new ArrayList<>();
    public List<Address> phone = new ArrayList<>();
    public List<Address> email = new ArrayList<>();

    public Category(JSONObject json) {
      this.type = CATEGORY;
      this.layoutResID = R.layout.user_delivery_option_category_row;
      this.title = json.optString("displayName");

      // Names that fromName doesn't recognise are dropped, so they never make a method required.
      this.required = new HashSet<>();
      JSONArray required_types = json.optJSONArray("required");
      if (required_types != null) {
        for (int i = 0; i < required_types.length(); i++) {
          DeliveryAddress.Type address_type = DeliveryAddress.Type.fromName(required_types.optString(i));
          if (address_type != null) {
            this.required.add(address_type);
          }
        }
      }

      // Read before the addresses are built, because the push row and each setupAddresses entry
      // copy categoryID. A missing id reads as 0.
      this.categoryID = json.optInt("messageCategoryID");

      this.push = new Address();
      this.push.method = "push";
      this.push.text = getString(R.string.Receive_Push_Notification);
      this.push.categoryID = categoryID;
      // A missing flag reads as false.
      this.push.enabled = json.optBoolean("pushNotification");

      setupAddresses(sms, json.optJSONArray("sms"), "sms");
      setupAddresses(phone, json.optJSONArray("phone"), "phone");
      setupAddresses(email, json.optJSONArray("email"), "email");
    }

    /**
     * Any method name other than the four listed returns false.
     */
    public boolean anyEnabled(String delivery_method) {
      switch (delivery_method) {
        case "push":
          return this.push.enabled;
        case "sms":
          return anyEnabled(this.sms);
        case "phone":
          return anyEnabled(this.phone);
        case "email":
          return anyEnabled(this.email);
      }
      return false;
    }

    private boolean anyEnabled(List<Address> addresses) {
      for (Address address : addresses) {
        if (address.enabled) {
          return true;
        }
      }
      return false;
    }

    /**
     * For push, each call returns a new one-element list holding the same push object, so indexOf
     * still finds it at 0. For "" it returns null, so callers use it only while expanded is set.
     */
    public List<Address> expandedAddresses() {
      switch (expanded) {
        case "push":
          return PLUtil.newArrayList(this.push);
        case "sms":
          return this.sms;
        case "phone":
          return this.phone;
        case "email":
          return this.email;
      }
      return null;
    }

    /**
     * Push has two images. Each other method picks one of four images: required with a checked
     * address gives required, required with none gives unselected_req, optional with a checked
     * address gives selected, and optional with none gives unselected. An unknown method gives 0.
     */
    private int getMethodImage(String delivery_method) {
      if ("push".equals(delivery_method)) {
        return this.push.enabled ? R.drawable.deliverymethod_app_selected : R.drawable.deliverymethod_app_unselected;
      }

      boolean required_method = isMethodRequired(delivery_method);
      switch (delivery_method) {
        case "sms":
          return required_method ?
            ((anyEnabled(this.sms)) ? R.drawable.deliverymethod_sms_required :
              R.drawable.deliverymethod_sms_unselected_req) :
            ((anyEnabled(this.sms)) ? R.drawable.deliverymethod_sms_selected : R.drawable.deliverymethod_sms_unselected);
        case "phone":
          return required_method ?
            ((anyEnabled(this.phone)) ? R.drawable.deliverymethod_phone_required :
              R.drawable.deliverymethod_phone_unselected_req) :
            ((anyEnabled(this.phone)) ? R.drawable.deliverymethod_phone_selected : R.drawable.deliverymethod_phone_unselected);
        case "email":
          return required_method ?
            ((anyEnabled(this.email)) ? R.drawable.deliverymethod_email_required :
              R.drawable.deliverymethod_email_unselected_req) :
            ((anyEnabled(this.email)) ? R.drawable.deliverymethod_email_selected : R.drawable.deliverymethod_email_unselected);
      }
      return 0;
    }

    /**
     * Push always counts as available; the other methods need at least one address.
     */
    public boolean hasAddressesForMethod(String delivery_method) {
      switch (delivery_method) {
        case "push":
          return true;
        case "sms":
          return !this.sms.isEmpty();
        case "phone":
          return !this.phone.isEmpty();
        case "email":
          return !this.email.isEmpty();
      }
      return false;
    }

    /**
     * The method name goes through DeliveryAddress.Type.fromName, and a name with no matching type
     * is never required.
     */
    private boolean isMethodRequired(String method_name) {
      DeliveryAddress.Type a_type = DeliveryAddress.Type.fromName(method_name);
      return (a_type != null) && required.contains(a_type);
    }

    /**
     * Entries that aren't objects are skipped. A missing "id" becomes 0, an id absent from the
     * addresses map leaves text null, and a missing "enabled" leaves the row unchecked.
     */
    private void setupAddresses(List<Address> list, JSONArray json, String category) {
      if (json != null) {
        Address address;
        JSONObject address_json;
        for (int i = 0; i < json.length(); i++) {
          address_json = json.optJSONObject(i);
          if (address_json != null) {
            address = new Address();
            address.deliveryAddressID = address_json.optLong("id");
            String address_name = addresses.get(address.deliveryAddressID);
            address.text = address_name;
            address.categoryID = categoryID;
            address.method = category;
            address.enabled = address_json.optBoolean("enabled");
            list.add(address);
          }
        }
      }
    }

    /**
     * Needs a holder from the category layout, since textView and all four buttons are used
     * without null checks.
     */
    @Override
    public void updateView(ViewHolder vholder) {
      vholder.item = this;
      vholder.textView.setText(title);

      vholder.appButton.setImageResource(getMethodImage("push"));
      vholder.phoneButton.setImageResource(getMethodImage("phone"));
      vholder.smsButton.setImageResource(getMethodImage("sms"));
      vholder.emailButton.setImageResource(getMethodImage("email"));

      // The button of the expanded method gets a grey background and the others are cleared.
      // Phone, SMS and email are hidden when the category has no addresses for them; the app
      // button's visibility is never changed here.
      int highlighted = PLUtil.getColor(R.color.LightGrey);
      int cleared = PLUtil.getColor(android.R.color.transparent);

      vholder.appButton.setBackgroundColor("push".equals(this.expanded) ? highlighted : cleared);
      vholder.phoneButton.setBackgroundColor("phone".equals(this.expanded) ? highlighted : cleared);
      vholder.smsButton.setBackgroundColor("sms".equals(this.expanded) ? highlighted : cleared);
      vholder.emailButton.setBackgroundColor("email".equals(this.expanded) ? highlighted : cleared);

      vholder.phoneButton.setVisibility(hasAddressesForMethod("phone") ? View.VISIBLE : View.GONE);
      vholder.smsButton.setVisibility(hasAddressesForMethod("sms") ? View.VISIBLE : View.GONE);
      vholder.emailButton.setVisibility(hasAddressesForMethod("email") ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * rows holds every category in order plus, at most, one run of address rows right after the
   * expanded category. Each structural change is paired with a notify call at matching positions.
   */
  private class PrefsAdapter extends RecyclerView.Adapter<ViewHolder> {
    private List<Row> rows = new ArrayList<>();

    public PrefsAdapter() {
      super();
      setHasStableIds(false);
    }

    /**
     * Removing at categoryPosition + 1 repeatedly works because each removal shifts the next
     * address up. A category at row 1 with 3 addresses removes index 2 three times, then notifies
     * the range (2, 3). The list is read before expanded is cleared, since "" would give null.
     */
    public void collapseSelectedCategory() {
      if (currentExpandedCategory != null) {
        List<Address> addresses = currentExpandedCategory.expandedAddresses();
        int categoryPosition = categories.indexOf(currentExpandedCategory);
        for (int i = 0; i < addresses.size(); i++) {
          rows.remove(categoryPosition + 1);
        }
        currentExpandedCategory.expanded = "";
        currentExpandedCategory = null;
        notifyItemChanged(categoryPosition);
        notifyItemRangeRemoved(categoryPosition + 1, addresses.size());
      }
    }

    /**
     * Collapsing first makes categories.indexOf(category) match the row position again. If A at
     * row 0 held 2 address rows and B is then expanded, A's rows are removed and B's are inserted
     * from row 2.
     */
    public void expandCategory(Category category, String method) {
      if (currentExpandedCategory != null) {
        collapseSelectedCategory();
      }
      category.expanded = method;
      currentExpandedCategory = category;

      List<Address> addresses = category.expandedAddresses();
      int categoryPosition = categories.indexOf(category);
      rows.addAll(categoryPosition + 1, addresses);
      notifyItemChanged(categoryPosition);
      notifyItemRangeInserted(categoryPosition + 1, addresses.size());
    }

    @Override
    public int getItemCount() {
      return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
      return rows.get(position).type;
    }

    /**
     * Removes and notifies every existing row, then rebuilds categories and rows as collapsed
     * category rows in response order.
     */
    private void loadPreferences(List<JSONObject> data) {
      if (!rows.isEmpty()) {
        int num = rows.size();
        rows.clear();
        notifyItemRangeRemoved(0, num);
      }

      categories.clear();

      for (JSONObject json : data) {
        Category category = new Category(json);
        categories.add(category);
        rows.add(category);
      }

      notifyItemRangeInserted(0, rows.size());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      Row row = rows.get(position);
      row.updateView(holder);
    }

    @Override
    public UserDeliveryPreferences.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater li = LayoutInflater.from(parent.getContext());
      // The layout is picked from the view type, which matches each Row's type.
      int layout_resource = (viewType == ADDRESS) ?
        R.layout.new_list_row_checkable_right : R.layout.user_delivery_option_category_row;
      View view = li.inflate(layout_resource, parent, false);

      if (ADDRESS != viewType) { // update design for category rows (only)
        // Screens at least 600 wide use weight 3 for the name; narrower ones use 4.
        Point screen_size = PLUtil.getScreenSize();
        boolean dual_pane = screen_size.x >= 600;

        LinearLayout.LayoutParams llp =
          (LinearLayout.LayoutParams) view.findViewById(R.id.categoryName).getLayoutParams();

        if (dual_pane) {
          llp.weight = 3; // force text to be wider
        } else {
          llp.weight = 4; // force text to be wider
        }
        view.findViewById(R.id.categoryName).setLayoutParams(llp);
      }

      UserDeliveryPreferences.ViewHolder the_view_holder = new UserDeliveryPreferences.ViewHolder(view);
      the_view_holder.configureTagsAndListeners();
      return the_view_holder;
    }

    /**
     * Tapping the same method on the open category collapses it; any other tap expands, closing
     * the other open category first. For example, SMS on A expands A, SMS on A again collapses it,
     * and email on A swaps to the email list.
     */
    public void toggleCategory(Category category, String expanded) {
      if ((category == currentExpandedCategory) && category.expanded.equals(expanded)) {
        collapseSelectedCategory(); // just collapse, null current category
      } else {
        expandCategory(category, expanded);
      }
    }
  }

  private class LoadPreferencesTask extends AsyncTask<Void, Void, JSONObject> {
    @Override
    protected JSONObject doInBackground(Void... voids) {
      // Blocks on the request off the main thread; a null result is shown as an error in
      // onPostExecute.
      return Api.UserDeliveryPreferencesGet(new VolleyFuture<>()).getOrNull();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      if (result != null) {
        // Labels are stored before categories are built because setupAddresses looks them up. Each
        // key must be a decimal id, since Long.parseLong throws on anything else.
        JSONObject json_addresses = result.optJSONObject("addresses");
        if (json_addresses != null) {
          String key;
          Iterator<String> iter = json_addresses.keys();
          while (iter.hasNext()) {
            key = iter.next();
            Long address_id = Long.parseLong(key);

            String address_name = json_addresses.optString(key);

            addresses.put(address_id, address_name);
          }
        }

        // Entries in "preferences" that aren't objects are dropped. A response without
        // "preferences", or a null response, shows the error text on flipper child 2.
        JSONArray json_preferences = result.optJSONArray("preferences");
        if (json_preferences != null) {
          JSONObject json_object;
          List<JSONObject> jsonObjects = new ArrayList<>();

          for (int i = 0; i < json_preferences.length(); i++) {
            json_object = json_preferences.optJSONObject(i);
            if (json_object != null) {
              jsonObjects.add(json_object);
            }
          }
          adapter.loadPreferences(jsonObjects);
          viewFlipper.setDisplayedChild(0);
        } else {
          ((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
          viewFlipper.setDisplayedChild(2);
        }
      } else {
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.error_occurred);
        viewFlipper.setDisplayedChild(2);
      }
    }

    @Override
    protected void onPreExecute() {
      // Child 1 is the loading view.
      viewFlipper.setDisplayedChild(1);
    }
  }

  private class SavePreferencesTask extends AsyncTask<Void, Void, Void> {
    /**
     * Request body built by savePreferences.
     */
    private JSONObject data;
    private boolean anyPushEnabled;

    public SavePreferencesTask(JSONObject data, boolean anyPushEnabled) {
      super();
      this.data = data;
      this.anyPushEnabled = anyPushEnabled;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The update's return value is ignored, and onPostExecute closes the screen regardless.
      Api.UserDeliveryPreferencesUpdate(data);
      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      viewFlipper.setDisplayedChild(0);
      finish();
    }

    @Override
    protected void onPreExecute() {
      // Reuses the loading view with a saving message. The flipper switches only if the
      // loadingText view exists.
      TextView tv = (TextView) viewFlipper.findViewById(R.id.loadingText);
      if (tv != null) {
        tv.setText(R.string.Saving_in_progress);
        viewFlipper.setDisplayedChild(1);
      }
    }
  }
}
