package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class for advertisements
 */
@DatabaseTable(tableName = "Advertisement")
public class Advertisement {
    /** The contents of the ad */
    @DatabaseField
    private String content;
    /** Unique id */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    /** Raw URL */
    @DatabaseField
    private String link;
    /** Ad image URL */
    @DatabaseField
    private String imageUrl;
    /** Ad thumbnail image URL */
    @DatabaseField
    private String thumbnailImageUrl;
    /** Sponsor name */
    @DatabaseField
    private String sponsorName;
    /** Sponsor logo URL */
    @DatabaseField
    private String sponsorImageUrl;
    /** Sponsor thumbnail URL */
    @DatabaseField
    private String sponsorThumbnailImageUrl;
    /** Ad title */
    @DatabaseField
    private String title;
    /** Whether ad should appear in news */
    @DatabaseField
    private boolean news;
    /** Whether ad should appear in stream */
    @DatabaseField
    private boolean stream;
    /** Whether ad should appear in top stories */
    @DatabaseField
    private boolean topStories;

    @Override
    public String toString() {
        return String.format("<Advertisement:%s>", id);
    }

    /**
     * @return The ad content
     */
    public String getContent() {
        return content;
    }

    /**
     * @return The ad db id
     */
    public int getId() {
        return id;
    }

    /**
     * @return The ad's image URL
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * @return The ad's raw URL
     */
    public String getLink() {
        return link;
    }

    /**
     * @return The sponsor's logo URL
     */
    public String getSponsorImageUrl() {
        return sponsorImageUrl;
    }

    /**
     * @return The sponsor's name
     */
    public String getSponsorName() {
        return sponsorName;
    }

    /**
     * @return The sponsor's thumbnail URL
     */
    public String getSponsorThumbnailImageUrl() {
        return sponsorThumbnailImageUrl;
    }

    /**
     * @return The ad's thumbnail image URL
     */
    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    /**
     * @return The ad's title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Convenience method to decide if the ad should be displayed in the given location
     *
     * @param loc The location
     *
     * @return Whether or not the ad should be displayed in the location given
     */
    public boolean showInLocation(Location loc) {
        // ALL ignores the flags. The default branch returns false for any location without its own
        // case.
        switch (loc) {
            case ALL:
                return true;
            case NEWS:
                return showInNews();
            case STREAM:
                return showInStream();
            case TOP_STORIES:
                return showInTopStories();
            default:
                return false;
        }
    }

    /**
     * @return Whether or not the ad should be displayed in news content
     */
    public boolean showInNews() {
        return news;
    }

    /**
     * @return Whether or not the ad should be displayed in stream content
     */
    public boolean showInStream() {
        return stream;
    }

    /**
     * @return Whether or not the ad should be displayed in top story content
     */
    public boolean showInTopStories() {
        return topStories;
    }

    /*
     * Advertisement locations, events, & fields
     */

    /**
     * Top level view that the advertisement appears in
     */
    public enum Location {
        NEWS, TOP_STORIES, STREAM, ALL
    }

    /**
     * Advertisement event types
     */
    public enum Event {
        IMPRESSION, TAP, CONVERSION;
    }

    /*
     * Static methods
     */

    /** The api call for advertisements */
    private static LoadAdvertisementsTask loadAdvertisementsTask = null;
    /** All ads cached */
    private static List<Advertisement> allAds = null;

    /**
     * Cancels the load advertisements callback keyed by the parameter. A key is optional when
     * requesting the advertisements with {@link #loadAdvertisementsFromServer(net.dorrilin.common.PLUtil.Callback, Location, String)}
     *
     * @param key The advertisement callback key
     */
    public static void cancelLoadAdvertisementsCallback(String key) {
        // Only a load in flight holds callbacks. Cached results are delivered immediately, so
        // otherwise there is nothing to cancel.
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(key);
        }
    }

    /**
     * Convenience method to conditionally remove callbacks from the load advertisements task.
     *
     * @param location The advertisement location. A task can have more than 1 location.
     * @param callback The callback to cancel
     */
    public static void cancelLoadAdvertisementsCallback(Location location, PLUtil.Callback<List<Advertisement>> callback) {
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(location, callback);
        }
    }

    /**
     * JSON advertisement parser
     *
     * @param json The advertisement json object
     */
    public static Advertisement fromJson(JSONObject json) {
        Advertisement ad = new Advertisement();
        updateFromJson(ad, json);
        return ad;
    }

    /**
     * @param location Specific advertisement location
     *
     * @return The frequency of advertisements to content that should appear in
     * the advertisement location
     */
    public static int getFrequency(Location location) {
        // A missing setting or a missing key yields 0. ALL has no frequency of its own and also
        // yields 0.
        JSONObject json = SettingsManager.getJsonObject(Setting.AdvertisementFrequencies);
        if (json != null) {
            switch (location) {
                case NEWS:
                    return json.optInt("news");
                case STREAM:
                    return json.optInt("stream");
                case TOP_STORIES:
                    return json.optInt("top_stories");
            }
        }
        return 0;
    }

    /**
     * Loads the advertisements from the server on a serial executor
     *
     * @param callback The callback that receives the ads
     * @param location Location at which ads will be displayed
     * @param key Callback key for canceling the callback
     */
    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {
        // If a load is already in flight, it takes the callback, so at most one request runs at a
        // time. A fresh cache answers synchronously on the calling thread, before this method
        // returns. Otherwise a new task starts and is kept until it finishes.
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.addCallback(callback, location, key);
        }
        else if (allAds != null && !PLUtil.isResourceStale(PLUtil.Resource.ADVERTISEMENTS)) {
            // Ads with every location flag false still pass for Location.ALL.
            List<Advertisement> results = new ArrayList<>();
            for (Advertisement ad : allAds) {
                if (ad.showInLocation(location)) {
                    results.add(ad);
                }
            }
            callback.onSuccess(results);
        }
        else {
            loadAdvertisementsTask = new LoadAdvertisementsTask(callback, location, key);
            PLUtil.executeSerialAsyncTask(loadAdvertisementsTask);
        }
    }

    /**
     * Loads the advertisements from the server on a serial executor
     *
     * @param callback The callback that receives the ads
     */
    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback) {
        loadAdvertisementsFromServer(callback, Location.ALL, null);
    }

    /**
     * Removes ads from the cache
     */
    public static void removeCachedAds() {
        // Only the in-memory list is cleared; the table and the update time stay. With no load in
        // flight, the next request always fetches from the server.
        allAds = null;
    }

    /**
     * Updates attributes of ad from json object
     *
     * @param ad The Advertisement instance to update
     * @param json The advertisement json object
     */
    public static void updateFromJson(Advertisement ad, JSONObject json) {
        // Missing keys fall back to the org.json defaults: 0 for the id, an empty string for text
        // and false for the flags. The id is the primary key, so every ad without one maps to the
        // same row 0.
        ad.id = json.optInt("id");
        ad.content = json.optString("content");
        ad.imageUrl = json.optString("imageUrl");
        ad.thumbnailImageUrl = json.optString("thumbnailImageUrl");
        ad.sponsorName = json.optString("sponsorName");
        ad.sponsorImageUrl = json.optString("sponsorImageUrl");
        ad.sponsorThumbnailImageUrl = json.optString("sponsorThumbnailImageUrl");
        ad.title = json.optString("title");
        ad.link = json.optString("link");
        ad.news = json.optBoolean("news");
        // The top stories flag is read from the snake_case key, unlike the camelCase keys above.
        ad.topStories = json.optBoolean("top_stories");
        ad.stream = json.optBoolean("stream");
    }

    /**
     * Creates an intent to pass to the native ad viewer
     *
     * @param context The application context
     * @param ad The ad to view
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        final Intent viewIntent = new Intent(context, AdvertisementDetail.class);
        viewIntent.putExtra("adID", ad.getId());
        viewIntent.putExtra("adContent", ad.getContent());
        viewIntent.putExtra("adTitle", ad.getTitle());
        viewIntent.putExtra("adImageUrl", ad.getImageUrl());
        viewIntent.putExtra("adThumbnailImageUrl", ad.getThumbnailImageUrl());
        viewIntent.putExtra("adSponsorName", ad.getSponsorName());
        viewIntent.putExtra("adSponsorImageUrl", ad.getSponsorImageUrl());
        viewIntent.putExtra("adSponsorThumbnailImageUrl", ad.getSponsorThumbnailImageUrl());
        viewIntent.putExtra("adLink", ad.getLink());
        // The "title" extra carries the localized sponsor label. The ad's own title travels as
        // adTitle.
        viewIntent.putExtra("title", context.getString(R.string.Sponsor));
        return viewIntent;
    }

    /**
     * Task to call advertisements endpoint and store the result in the db.
     */
    public static class LoadAdvertisementsTask extends AsyncTask<Void, Void, List<Advertisement>> {
        /** Map of location specific completion callbacks. */
        private Map<Location, Queue<PLUtil.Callback<List<Advertisement>>>> callbackQueueMap =
                new ConcurrentHashMap<>();
        /** Map of optional keys to callback queues. Allows removal of specific callbacks. */
        private Map<String, Pair<Location, PLUtil.Callback<List<Advertisement>>>> keyedCallbackMap =
                new ConcurrentHashMap<>();
        /** Exception containing any error that occurs */
        private Exception error;

        /**
         * @param callback The callback to add to the queue. Once the server response is resolved
         *                 all callbacks for the location queue will receive the parsed response
         * @param location The location for which the callback should receive the results
         * @param key Optional string identifiying the specific callback to remove
         */
        public LoadAdvertisementsTask(PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {
            addCallback(callback, location, key);
        }

        /**
         * @see #LoadAdvertisementsTask(net.dorrilin.common.PLUtil.Callback, net.dorrilin.common.model.Advertisement.Location, String)
         */
        public void addCallback(PLUtil.Callback<List<Advertisement>> callback, Location location, String key) {
            // A location's queue is created on first use, and every later callback for that
            // location shares it.
            if (!callbackQueueMap.containsKey(location)) {
                Queue<PLUtil.Callback<List<Advertisement>>> advertisementQueue = new ConcurrentLinkedQueue<>();
                callbackQueueMap.put(location, advertisementQueue);
            }
            // ConcurrentHashMap rejects null keys, hence the check. A repeated key replaces the
            // earlier mapping. The earlier callback stays queued and can then only be removed with
            // the location-and-callback overload.
            if (key != null) {
                Pair<Location, PLUtil.Callback<List<Advertisement>>> locationCallbackPair =
                        new Pair<>(location, callback);
                keyedCallbackMap.put(key, locationCallbackPair);
            }
            callbackQueueMap.get(location).offer(callback);
        }

        /**
         * If a callback was added with a key in {@link #addCallback(net.dorrilin.common.PLUtil.Callback, net.dorrilin.common.model.Advertisement.Location, String)}
         * this method conveniently will remove the callback.
         *
         * @param key The key of the callback to remove
         */
        public void cancelCallback(String key) {
            // key must not be null, since ConcurrentHashMap.get rejects it. An unknown key is
            // ignored.
            Pair<Location, PLUtil.Callback<List<Advertisement>>> locationCallbackPair =
                    keyedCallbackMap.get(key);
            if (locationCallbackPair != null) {
                cancelCallback(locationCallbackPair.first, locationCallbackPair.second);
            }
        }

        /**
         * Explicitly cancels a callback regardless of whether a key was provided
         *
         * @param location The Location associated with the callback to remove
         * @param callback The callback to remove
         */
        public void cancelCallback(Location location, PLUtil.Callback<List<Advertisement>> callback) {
            Queue<PLUtil.Callback<List<Advertisement>>> callbackQueue = callbackQueueMap.get(location);
            if (callbackQueue != null) {
                // Removes one callback that matches by equals. A callback added twice to the same
                // location stays queued once.
                callbackQueue.remove(callback);
            }
        }

        @Override
        protected List<Advertisement> doInBackground(Void... params) {
            // Created before the request so that a failure still returns a non-null list.
            List<Advertisement> advertisements = new ArrayList<>();
            try {
                // Blocks this background thread until the response arrives or the future fails.
                JSONObject response = Api.AdvertisementsGet(new VolleyFuture<JSONObject>()).get();
                JSONArray adsJson = response.optJSONArray("ads");
                if (adsJson != null) {
                    for (int i = 0; i < adsJson.length(); i++) {
                        JSONObject adJson = adsJson.optJSONObject(i);
                        if (adJson != null) {
                            // Null entries in the array are skipped.
                            advertisements.add(Advertisement.fromJson(adJson));
                        }
                    }
                }
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        final Dao<Advertisement, Integer> advertisementDao = data.getAdvertisements();
                        final List<Integer> advertisementIDs = new ArrayList<>();
                        for (Advertisement ad : advertisements) {
                            advertisementDao.createOrUpdate(ad);
                            advertisementIDs.add(ad.getId());
                        }
                        // Upserts by _id first, then deletes every id absent from this response,
                        // so the table ends up holding exactly the ads just received.
                        DeleteBuilder<Advertisement, Integer> deleteBuilder = advertisementDao.deleteBuilder();
                        deleteBuilder.where().notIn("_id", advertisementIDs);
                        deleteBuilder.delete();

                        return null;
                    }
                });
            } catch (InterruptedException | ExecutionException ex) {
                // on failure, whatever was parsed so far is returned
                error = ex;
            }
            return advertisements;
        }

        @Override
        protected void onPostExecute(List<Advertisement> advertisements) {
            // Cleared before the callbacks run. A callback that requests ads again then starts a
            // new load or reads the cache instead of joining this finished task.
            loadAdvertisementsTask = null;
            // On error the previous cache and its update time stay as they were, so the partial
            // list from a failed load is never cached.
            if (error == null) {
                allAds = advertisements;
                PLUtil.setUpdatedTime(PLUtil.Resource.ADVERTISEMENTS);
            }

            // return the appropriate ads to each location callback queue
            for (Map.Entry<Location, Queue<PLUtil.Callback<List<Advertisement>>>> entry : callbackQueueMap.entrySet()) {
                Location location = entry.getKey();
                Queue<PLUtil.Callback<List<Advertisement>>> callbackQueue = entry.getValue();
                List<Advertisement> advertisementsForLocation = new ArrayList<>();
                if (advertisements != null) {
                    for(Advertisement advertisement: advertisements){
                        if(advertisement.showInLocation(location) ){
                            advertisementsForLocation.add(advertisement);
                        }
                    }
                }

                // Each queue is drained, so every waiting callback is called once, with either its
                // location's list or the error. A callback removed by cancelCallback is no longer
                // in the queue and is not called.
                while (!callbackQueue.isEmpty()) {
                    PLUtil.Callback<List<Advertisement>> callback = callbackQueue.poll();
                    if (callback != null) {
                        if (error == null) {
                            callback.onSuccess(advertisementsForLocation);
                        }
                        else {
                            callback.onError(error);
                        }
                    }
                }
            }
        }
    }
}
