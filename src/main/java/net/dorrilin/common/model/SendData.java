package net.dorrilin.common.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data object holding and managing all of the various options used to create a batch and send a
 * message to the ParentLink system.  Several common properties have been encapsulated into this
 * class to simplify storage and use.
 */
@SuppressWarnings("serial")
public class SendData implements Serializable, Cloneable {

    /**
     * Cached preference on whether the option to ignore blackout windows is enabled.
     */
    private static Boolean ignoreBlackoutEnabled;
    /**
     * JSON Array of possible languages supported by the client
     */
    private static JSONArray languages;
    /**
     * JSON Mapping of available language LCIDs to use to look-up associated names
     */
    private static HashMap<String, JSONObject> languageMap;
    /**
     * JSON Array of possible priority options
     */
    private static JSONArray priorityOptions;
    /**
     * JSON Object containing supported permissions
     */
    private static JSONObject permissions;
    /**
     * SendData object containing default batch data
     */
    private static SendData defaultData;
    /**
     * Default language Locale Identifier
     */
    private static String defaultLanguage;
    /**
     * Blind value denoting the category selected for the current batch
     */
    private Integer category = 1;
    /**
     * DateTime value representing when the current batch should expire
     */
    private DateTime endDateTime;
    /**
     * DateTime value representing when the current batch should start processing
     */
    private DateTime startDateTime;
    /**
     * Boolean value dictating whether or not the current batch is delivered to all.
     */
    private Boolean deliverToAll;

    /**
     * Boolean value dictating whether or not emergency batches are delivered to all.
     */
    private Boolean emergencyDeliverToAll;
    /**
     * Blind value denoting the category selected for emergency batches
     */
    private Integer emergencyCategory;
    /**
     * Blind value indicating numeric Id key for the current batch.
     */
    private Integer id;
    /**
     * Boolean value dicatating if the current batch should be ignored for defined blackout windows.
     */
    private Boolean ignoreBlackout;
    /**
     * Boolean value dictating if the current batch will send immediately or be queued for start
     * during a specified DateTime value.
     */
    private Boolean sendImmediately;
    /**
     * Boolean value dictating if the current batch will be delivered to parents.
     */
    private Boolean sendToParents;
    /**
     * Boolean value dictating if the current batch message should be translated
     */
    private Boolean translate;

    /**
     * Decimal value indicating the priority to be associated with the current batch.
     */
    private Integer priority;
    /**
     * Decimal value indicating the priority to be associated with emergency batch operations.
     */
    private Integer emergencyPriority;
    /**
     * Set of language ids selected by the user to be used for translation of the message
     */
    private HashSet<String> selectedLanguages;
    /**
     * Reference to the organization that the batch should be sent through.
     */
    private Organization organization;
    /**
     * String value indicating the TimeZone id to be used for manipulation of date and time objects.
     */
    private String timezone;
    /**
     * Boolean flag marking the batch as public.
     */
    private boolean isPublic;

    /**
     * Determine whether the given date falls within the configured blackout window.
     *
     * @return Boolean on whether or not the given date is in blackout.
     */
    public static boolean dateIsInBlackout(DateTime dateTime) {
        BlackoutTime blackoutTime = new BlackoutTime(dateTime);
        return blackoutTime.inBlackout();
    }

    /**
     * Retrieve the preference-associated duration of the enabled blackout window.
     *
     * @return Integer duration (in minutes) of the configured blackout windows.
     */
    public static int getBlackoutDuration() {
        return SettingsManager.getInteger(Setting.BatchBlackoutDuration, 0);
    }

    /**
     * @param minutes duration (in minutes) of the blackout window.
     */
    public static void setBlackoutDuration(int minutes) {
        SettingsManager.setInteger(Setting.BatchBlackoutDuration, minutes);
    }

    /**
     * Set session boolean regarding the organizations alert on organization selection.
     *
     * @param alert boolean on whether or not we should alert the user for emergency notifications.
     */
    public static void setEmergencyAlert(boolean alert) {
        SettingsManager.setBoolean(Setting.SendMessageAlert, alert);
    }

    /**
     * Retrieve the previously defined preference associated with the option for ignoring defined
     * blackout windows
     *
     * @return Boolean on whether or not the option to ignore blackout windows is enabled
     */
    public static boolean getBlackoutEnabledOption() {
        if (ignoreBlackoutEnabled == null)
            ignoreBlackoutEnabled = SettingsManager.getBoolean(Setting.BatchIgnoreBlackoutEnabled,
                    false);

        return ignoreBlackoutEnabled;
    }

    /**
     * Save the user-definable preference to ignore defined blackout windows.
     *
     * @param enabled Determine if the user would like to ignore the blackout window when
     *                processing batches
     */
    public static void setBlackoutEnabledOption(boolean enabled) {
        ignoreBlackoutEnabled = enabled;
        SettingsManager.setBoolean(Setting.BatchIgnoreBlackoutEnabled, ignoreBlackoutEnabled);
    }

    /**
     * @return The string presented to the user with the localized start and end times of the
     * blackout window.
     */
    public static String getBlackoutRangeString(DateTimeZone timeZone) {
        BlackoutTime blackoutTime = new BlackoutTime();
        DateTimeFormatter formatter = DateTimeFormat.shortTime().withZone(timeZone);
        return DateUtil.formatDateTime(blackoutTime.blackoutStart, formatter) + " - " +
                DateUtil.formatDateTime(blackoutTime.blackoutEnd, formatter);
    }

    /**
     * @return String value indicating the time of day associated with the beginning of the
     * blackout window.
     */
    public static String getBlackoutStart() {
        return SettingsManager.getString(Setting.BatchBlackoutStartTime, "");
    }

    /**
     * @param blackoutTime String value indicating the time of day associated with the beginning of
     *                     the blackout window
     */
    public static void setBlackoutStart(String blackoutTime) {
        SettingsManager.setString(Setting.BatchBlackoutStartTime, blackoutTime);
    }

    /**
     * @return Default object that was previously set containing everything needed
     */
    public static SendData getDefaultData() {
        if (defaultData == null) {
            try {
                ObjectInputStream is = new ObjectInputStream(PLApplication.getContext().openFileInput("defaultData.obj"));
                defaultData = (SendData) is.readObject();
            } catch (IOException | ClassNotFoundException ignored) {
            }
        }
        return defaultData;
    }

    /**
     * @return Default language object
     */
    public static String getDefaultLanguage() {
        if (defaultLanguage == null)
            defaultLanguage = SettingsManager.getString(Setting.BatchDefaultLanguage, "en-US");
        return defaultLanguage;
    }

    /**
     * Set default language value from AutoTranslate language options
     */
    public static void setDefaultLanguage(String lcid) {
        if (lcid == null)
            return;

        SettingsManager.setString(Setting.BatchDefaultLanguage, lcid);
        defaultLanguage = lcid;
    }

    /**
     * On first attempt to get the map, construct the map from the cached languages
     *
     * @return fully constructed languageMap for use
     */
    public static HashMap<String, JSONObject> getLanguageMap() {
        if (languageMap == null) {
            JSONArray languageArray = getLanguages();
            languageMap = new HashMap<>();
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject object = languageArray.optJSONObject(i);
                languageMap.put(object.optString("id"), object);
            }
        }
        return languageMap;
    }

    /**
     * Retrieve the full language name associated with a LCID
     *
     * @param languageKey Locale Id to associate a language name offset with
     * @return language name from JSONObject
     */
    public static String getLanguageName(String languageKey) {
        PLLog.debug("Fetching language name for id: " + languageKey);
        PLLog.debug("Language map keys: " + getLanguageMap().keySet());

        JSONObject language = getLanguageMap().get(languageKey);
        if (language != null) {
            languageKey = language.optString("name");
        }
        return (!PLUtil.validateString(languageKey)) ? "English" : languageKey;
    }

    /**
     * Get the cached array of the supported languages.
     *
     * @return JSON Array containing supported language objects.
     */
    public static JSONArray getLanguages() {
        if (languages == null)
            languages = SettingsManager.getJsonArray(Setting.BatchLanguages);
        return languages;
    }

    /**
     * Cache languages JSONArray
     *
     * @param languages JSONArray containing supported languages.
     */
    public static void setLanguages(JSONArray languages) {
        if (languages == null)
            return;

        SendData.languageMap = null;
        SettingsManager.setJsonArray(Setting.BatchLanguages, languages);
        SendData.languages = languages;
    }

    /**
     * Get object of permissions
     *
     * @return JSONObject containing the permissions
     */
    public static JSONObject getPermissions() {
        if (permissions == null)
            permissions = SettingsManager.getJsonObject(Setting.BatchPermissions);
        return permissions;
    }

    /**
     * Set object of permissions
     *
     * @param permissions JSONObject containing the permissions
     */
    public static void setPermissions(JSONObject permissions) {
        if (permissions == null)
            return;

        SettingsManager.setJsonObject(Setting.BatchPermissions, permissions);
        SendData.permissions = permissions;

    }

    public static JSONArray getPriorityOptions() {
        if (priorityOptions == null)
            priorityOptions = SettingsManager.getJsonArray(Setting.BatchPriorities);
        return priorityOptions;
    }

    /**
     * Determine the presence of the permission key contained in the complete JSONObject
     * containing all of the permission objects
     *
     * @param key Key (name) of the permission to look for.
     * @return Boolean on whether or not the permission is granted
     */
    public static boolean hasPermission(String key) {
        // A null key requires no permission
        if (key == null) return true;
        return getPermissions().optBoolean(key);
    }

    /**
     * Set the last know default data of the current send operation
     *
     * @param json JSONObject containing send-data default values
     * @return indicating whether saving the default data succeeded
     */
    public static boolean setDefaultData(JSONObject json) {

        defaultData = new SendData();
        defaultData.priority = json.optInt("priority");
        defaultData.emergencyPriority = json.optInt("emergencyPriority");
        defaultData.translate = json.optBoolean("autoTranslate");
        defaultData.ignoreBlackout = false;
        defaultData.deliverToAll = json.optBoolean("deliverToAll");
        defaultData.emergencyDeliverToAll = json.optBoolean("emergencyDeliverToAll");
        defaultData.timezone = json.optString("timezoneID");
        defaultData.category = json.optInt("category");
        defaultData.emergencyCategory = json.optInt("emergencyCategory");
        DateTimeZone orgDateTimeZone = DateTimeZone.forID(defaultData.timezone);
        DateTime now = DateTime.now(orgDateTimeZone);
        DateTime start = DateUtil.parseDateTime(json.optString("startDateTime"), orgDateTimeZone)
                .withZone(orgDateTimeZone);
        if (json.optBoolean("hasDefaultBatchStartTime") && start.isAfter(now)) {
            defaultData.startDateTime = start;
            defaultData.sendImmediately = false;
        } else {
            defaultData.startDateTime = now;
            defaultData.sendImmediately = true;
        }

        defaultData.endDateTime = DateUtil.parseDateTime(json.optString("endDateTime"), orgDateTimeZone).withZone(orgDateTimeZone);

        try {
            ObjectOutputStream os = new ObjectOutputStream(PLApplication.getContext().openFileOutput("defaultData.obj", 0));
            os.writeObject(defaultData);
            os.close();
            return true;
        } catch (IOException ignored) {
        }

        return false;
    }

    /**
     * @return Integer category associated with the current batch.
     */
    public Integer getCategory() {
        return category;
    }

    /**
     * @param category indicating message and batch category values on a per notification basis.
     */
    public void setCategory(Integer category) {
        this.category = category;
    }

    /**
     * @return TimeZone object associated with the selected time zone id.
     */
    public DateTimeZone getDateTimeZone() {
        return DateTimeZone.forTimeZone(getTimezone());
    }

    /**
     * @return DateTime object associated with the current batch set to expire.
     */
    public DateTime getEndDateTime() {
        return endDateTime;
    }

    /**
     * @param dateTime DateTime object associated with the TimeZone being used for the current
     *                 batch.
     */
    public void setEndDateTime(DateTime dateTime) {
        endDateTime = dateTime.withZone(DateTimeZone.forID(timezone))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
    }

    /**
     * @return Integer Id associated with the current batch, default is -1
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id Integer value representing the local Id associated with the current list of options.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return Boolean object associated with the batch for ignoring defined blackout windows.
     */
    public Boolean getIgnoreBlackout() {
        return ignoreBlackout;
    }

    /**
     * @param ignoreBlackout Boolean object associated with the batch for ignoring defined blackout
     *                       windows.
     */
    public void setIgnoreBlackout(Boolean ignoreBlackout) {
        this.ignoreBlackout = ignoreBlackout;
    }

    /**
     * Passes a compilation of all the current options to be utilized by the batch send call.
     *
     * @return JSONObject containing all of the batch options to be associated with the current
     * message/notification send cycle.
     */
    public JSONObject getOptions() {
        Map<String, Object> options = getOptionMap();
        return new JSONObject(options);
    }

    /**
     * @return Map containing all of the batch options to be associated with the current
     * message/notification send cycle.
     */
    protected Map<String, Object> getOptionMap() {
        Map<String, Object> options = new HashMap<>();
        options.put("autoTranslate", translate);
        options.put("deliverToParents", sendToParents);
        options.put("startDateTime", DateUtil.formatDateTime(startDateTime,
                "yyyy-MM-dd HH:mm:ss",
                getDateTimeZone()));
        options.put("priority", priority);
        options.put("ignoreBlackouts", ignoreBlackout);
        options.put("category", category);
        options.put("deliverToAll", deliverToAll);
        options.put("sendImmediately", sendImmediately);
        if (!selectedLanguages.isEmpty()) {
            options.put("autoTranslateLanguageIDs", selectedLanguages);
        }
        return options;
    }

    /**
     * @return Select organization object to be used in the current batch delivery
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * @param organization Organization executing current batch operations.
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * @return String name associated with the priority id, or null if none matches
     */
    public String getPriorityName() {
        getPriorityOptions();
        if (priorityOptions != null) {
            for (int i = 0; i < priorityOptions.length(); i++) {
                JSONObject priorityObject = priorityOptions.optJSONObject(i);
                if (priority != null && priority == priorityObject.optInt("id")) {
                    return priorityObject.optString("name");
                }
            }
        }
        return null;
    }

    /**
     * @return Boolean on whether or not the current batch message send operation will be processed
     * immediately.
     */
    public Boolean getSendImmediately() {
        return sendImmediately || startDateTime == null || startDateTime.isBeforeNow();
    }

    /**
     * @return DateTime object associated with the current timezone state in the batch creation
     * process.
     */
    public DateTime getStartDateTime() {
        DateTime now = DateTime.now(DateTimeZone.forID(timezone));
        return (startDateTime == null || startDateTime.isBeforeNow()) ?
                now : startDateTime;
    }

    /**
     * @param dateTime DateTime object associated with the current batch to start processing the
     *                 current batch send operation.
     */
    public void setStartDateTime(DateTime dateTime) {
        startDateTime = dateTime.withZone(DateTimeZone.forID(timezone))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
        sendImmediately = !startDateTime.isAfterNow();
    }

    /**
     * @return TimeZone object associated with the selected time zone id.
     */
    public TimeZone getTimezone() {
        return TimeZone.getTimeZone(timezone);
    }

    /**
     * @return Boolean on whether or not the message body will be translated prior to being
     * processed by the ParentLink system.
     */
    public Boolean getTranslate() {
        return translate;
    }

    /**
     * @param translate Boolean on whether or not the message body will be translated prior to being
     *                  processed by the ParentLink system.
     */
    public void setTranslate(Boolean translate) {
        this.translate = translate;
    }

    /**
     * @return Boolean representing whether or not the start time of the current batch falls
     * within the blackout window
     */
    public boolean inBlackout() {
        return dateIsInBlackout(getStartDateTime());
    }

    /**
     * Verify if the current batch options match standard parameters.
     *
     * @return Boolean on whether or not the current batch options match the default values set.
     */
    public boolean isDefault() {
        boolean isDefault = true;
        Field[] fields = defaultData == null ? new Field[0] : SendData.class.getDeclaredFields();
        for (Field field : fields) {
            for (Field defField : defaultData.getClass().getDeclaredFields()) {
                try {
                    Object value = field.get(this);
                    Object defValue = defField.get(defaultData);
                    if (field.getName() == defField.getName()) {
                        PLLog.debug(String.format(Locale.US, "SendData.isDefault(): Comparing \"%s\" to \"%s\".", value, defValue));

                        if (value == null) {
                            isDefault = defValue == null;
                        } else {
                            isDefault = value.equals(defValue);
                        }
                        break;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            //Terminate early if we find that the supplied values differ.
            if (!isDefault)
                break;
        }
        return isDefault;
    }

    /**
     * @return boolean on whether or not the batch is marked as public.
     */
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * @see #isPublic()
     */
    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    /**
     * Assign the current batch operations priority to the object associated with the selected UI
     * list index.
     *
     * @param index int priority index to be converted into a priority id.
     */
    public void setPriority(Integer index) {
        priority = getPriorityOptions()
                .optJSONObject(index)
                .optInt("id");
    }

    /**
     * @return Boolean on whether or not the current send data operation will be an emergency
     * operation.
     */
    public boolean isEmergency() {
        return priority == null ? emergencyPriority == null : priority.equals(emergencyPriority);
    }

    /**
     * Configure configure the application to utilize the emergency send settings.
     *
     * @param state boolean on whether or not emergency options should be utilized.
     */
    public void useEmergencySettings(Boolean state) {

        setEmergencyAlert(state);

        if (state) {
            // Emergency batches are always immediate
            priority = emergencyPriority;
            deliverToAll = emergencyDeliverToAll;
            category = emergencyCategory;
            if (getBlackoutEnabledOption()) {
                ignoreBlackout = true;
            }
            sendImmediately = true;
            startDateTime = DateTime.now(DateTimeZone.forID(timezone));

        } else if (getDefaultData() == null) {
            // No default preferences were stored to restore
            ignoreBlackout = false;
        } else {
            // Restore the default preferences
            startDateTime = defaultData.startDateTime;
            priority = defaultData.priority;
            deliverToAll = defaultData.deliverToAll;
            category = defaultData.category;
            ignoreBlackout = false;
            sendImmediately = defaultData.sendImmediately;
        }

    }

    /**
     * Constructor for the SendData object, copying values from the default batch data when
     * present.
     */
    public SendData() {
        // Initial values when no default batch is available
        sendImmediately = false;
        sendToParents = false;
        isPublic = false;
        selectedLanguages = new HashSet<>();

        // If there was a previous default batch, load it
        if (defaultData != null) {
            startDateTime = defaultData.startDateTime;
            endDateTime = defaultData.endDateTime;
            translate = defaultData.translate;
            deliverToAll = defaultData.deliverToAll;
            timezone = defaultData.timezone;
            priority = defaultData.priority;
            emergencyDeliverToAll = defaultData.emergencyDeliverToAll;
            emergencyCategory = defaultData.emergencyCategory;
            emergencyPriority = defaultData.emergencyPriority;
            sendImmediately = defaultData.sendImmediately;
            ignoreBlackout = false;
            selectedLanguages = defaultData.selectedLanguages;
            isPublic = false;
        }

        // Always set the sending ID to -1
        id = -1;
    }

    /**
     * Internal class used to determine whether a DateTime value falls within the configured
     * blackout window.
     */
    private static class BlackoutTime {

        /**
         * DateTime definition of the beginning of the blackout window.
         */
        DateTime blackoutStart;
        /**
         * DateTime definition of the end of the blackout window
         */
        DateTime blackoutEnd;
        /**
         * DateTime value to be inspected
         */
        DateTime dateTime;

        public BlackoutTime() {
            dateTime = DateTime.now();
            populateBlackoutTimes();
        }

        public BlackoutTime(DateTime dateTime) {
            this.dateTime = dateTime;
            populateBlackoutTimes();
        }

        /**
         * Compare the assigned DateTime value to the configured blackout window times
         *
         * @return Boolean indicating whether or not the current dateTime is within the blackout window
         */
        public boolean inBlackout() {
            boolean inBlackout = false;
            if (blackoutStart == null || blackoutEnd == null)
                return false;

            while (blackoutStart.isBefore(dateTime) && !inBlackout) {
                if (blackoutStart.isBefore(dateTime) && blackoutEnd.isAfter(dateTime)) {
                    inBlackout = true;
                } else {
                    inBlackout = false;
                }
                blackoutStart = blackoutStart.plusDays(1);
                blackoutEnd = blackoutEnd.plusDays(1);
            }

            return inBlackout;
        }

        /**
         * Build the blackout window start and end DateTime objects from the configured blackout
         * start time (H:m:s) and duration.
         */
        private void populateBlackoutTimes() {
            List<String> blackoutVals = Arrays.asList(getBlackoutStart()
                    .split(":"));

            if (blackoutVals.size() >= 3) {
                blackoutStart = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(),
                        dateTime.getDayOfMonth(), Integer.parseInt(blackoutVals.get(0)),
                        Integer.parseInt(blackoutVals.get(1)), Integer.parseInt(blackoutVals.get(2)),
                        DateTimeZone.forID(defaultData == null ? null : defaultData.timezone));

                if (blackoutStart.isAfter(dateTime)) {
                    blackoutStart = blackoutStart.minusDays(1);
                }

                blackoutEnd = blackoutStart.plusMinutes(getBlackoutDuration());
            }
        }
    }
}
