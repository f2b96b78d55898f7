/*
 * Maps a feed entry's JSON into an ORMLite-persisted row and builds a shareable web link from it.
 * The static fromJSON factories create an empty Article and pass it to the four-argument
 * updateFromJson. That method copies the fields, records carousel images in a map shared by every
 * Article and keyed by entry id, and parses the two timestamps. It then resolves the owning Feed
 * from the caller, the database, the embedded feed JSON or a placeholder, in that order.
 * getShareLink picks a URL format by the feed's type, and compareTo orders entries newest first.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a FeedEntry in the ParentLink API.
 */
@DatabaseTable(tableName = "FeedEntry")
public class Article implements PLFilter.PLFilterable, Comparable<Article>{
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField
    private String eID;

    @DatabaseField
    private String title;

    @DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
    private Feed feed;

    @DatabaseField
    private String author;

    @DatabaseField
    private String summary;

    @DatabaseField
    private String link;

    @DatabaseField
    private String thumbnailURL;

    @DatabaseField
    private String videoURL;

    @DatabaseField(columnName = "imgUrl")
    private String imageURL;

    @DatabaseField
    private String embeddedContent;

    /**
     * Shared by all instances and keyed by entry id; each successful updateFromJson replaces that
     * id's list. Being static and unannotated, it is not stored with the row, so the images last
     * only while the process runs.
     */
    private static HashMap<Integer, ArrayList<Carousel.CarouselImage>> carouselMap = new HashMap<>();

    @DatabaseField(columnName = "postedDate", dataType = DataType.DATE_TIME)
    private DateTime posted;

    @DatabaseField(columnName = "modifiedDate", dataType = DataType.DATE_TIME)
    private DateTime modified;

    @Override
    public String toString() {
        return String.format("<FeedEntry:%s>", id);
    }

    public static Article fromJSON(JSONObject json) {
        // The cast selects the Feed overload; a bare null would match both the JSONObject and Feed
        // versions and not compile.
        return fromJSON(json, (Feed)null);
    }

    public static Article fromJSON(JSONObject object, JSONObject feedObject){
        final Article feedEntry = new Article();
        updateFromJson(feedEntry, object, feedObject, null);
        return feedEntry;
    }

    public static Article fromJSON(JSONObject object, Feed feed){
        final Article feedEntry = new Article();
        updateFromJson(feedEntry, object, null, feed);
        return feedEntry;
    }

    public static void updateFromJson(Article feedEntry, JSONObject object){
        updateFromJson(feedEntry, object, null, null);
    }

    /**
     * A non-null feed takes precedence and skips both the database lookup and feedObject. Missing
     * keys become optInt's 0 or optString's empty string rather than failing.
     */
    public static void updateFromJson(Article feedEntry, JSONObject object, JSONObject feedObject, Feed feed){
        feedEntry.setId(object.optInt("feedEntryID"));
        feedEntry.setTitle(object.optString("title"));
        feedEntry.setAuthor(object.optString("author"));
        String summary = object.optString("summary");
        if (summary != null) {
            // Adds an inline max-width style to every img tag so images in the summary shrink to
            // fit their container instead of overflowing it.
            summary = summary.replace("<img", "<img style=\"max-width:100%\"");
            feedEntry.setSummary(summary);
        }
        feedEntry.setEmbeddedContent(object.optString("embeddedHTML"));

        feedEntry.setEmbeddedContent(object.optString("embeddedHTML"));
        feedEntry.setLink(object.optString("link"));
        feedEntry.setThumbnailURL(object.optString("imgThumbnailUrl"));
        feedEntry.setImageURL(object.optString("imgUrl"));
        try {
            // optJSONArray yields null when the key is absent, which becomes a length of 0 and
            // stores an empty list for this id.
            JSONArray carouselImageArray = object.optJSONArray("carouselImages");
            int length = carouselImageArray != null ? carouselImageArray.length() : 0;
            ArrayList<Carousel.CarouselImage> list = new ArrayList<>();
            // getInt and getString throw JSONException when an image lacks one of the four keys;
            // the catch then skips the put, so any list already stored for this id stays in place.
            for (int x = 0; x < length; x++) {
                JSONObject CarouselImageObject = carouselImageArray.getJSONObject(x);
                Carousel.CarouselImage carouselImage = new Carousel.CarouselImage();
                carouselImage.setImgHeight(CarouselImageObject.getInt("imgHeight"));
                carouselImage.setImgWidth(CarouselImageObject.getInt("imgWidth"));
                carouselImage.setImgThumbnailUrl(CarouselImageObject.getString("imgThumbnailUrl"));
                carouselImage.setImgUrl(CarouselImageObject.getString("imgUrl"));
                list.add(carouselImage);
            }
            carouselMap.put(feedEntry.getId(), list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        feedEntry.videoURL = object.optString("videoUrl");
        feedEntry.seteID(object.optString("eID"));
        try {
            // If the default parse throws IllegalArgumentException, both dates are parsed again
            // with an explicit offset pattern in UTC, even when the posted date had already
            // succeeded.
            feedEntry.setPosted(DateUtil.parseDateTime(object.optString("dateTime")));
            feedEntry.setModified(DateUtil.parseDateTime(object.optString("lastModified")));
        } catch ( IllegalArgumentException e ){
            feedEntry.setPosted(DateUtil.parseDateTime( object.optString("dateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC));
            feedEntry.setModified(DateUtil.parseDateTime( object.optString("lastModified"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC));
        }

        if( feed != null ){
            feedEntry.setFeed(feed);
        } else {
            feedEntry.setFeed( DatabaseUtil.queryForId(Feed.class, object.optInt("feedID")) );
        }

        // Reached only when neither the caller nor the database supplied a feed. Embedded feed
        // JSON is parsed and saved so later lookups by feedID find it; without it, a bare Feed
        // carrying just the id is attached.
        if(feedEntry.getFeed() == null ){
            if (feedObject != null) {
                Feed f = Feed.fromJSON(feedObject);
                feedEntry.setFeed(f);
                if( f != null) {
                    DatabaseUtil.create(f);
                }
            } else {
                feedEntry.setFeed(new Feed());
                feedEntry.getFeed().setId(object.optInt("feedID"));
            }
        }
    }

    /**
     * Returns the static map shared by every Article, not data of this entry alone; look up this
     * entry's images by getId().
     */
    public HashMap<Integer, ArrayList<Carousel.CarouselImage>> getCarouselMap() {
        return carouselMap;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String geteID() {
        return eID;
    }

    public void seteID(String eID) {
        this.eID = eID;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public DateTime getModified() {
        return modified;
    }

    public void setModified(DateTime modified) {
        this.modified = modified;
    }

    public DateTime getPosted() {
        return posted;
    }

    public void setPosted(DateTime posted) {
        this.posted = posted;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoURL() {
        return videoURL;
    }

    /**
     * Search filters match against the title only.
     */
    @Override
    public String getFilterString() {
        return getTitle();
    }

    /**
     * Returns an empty string when there is no feed, when the type matches none of the four
     * handled values, or when building the Twitter link throws.
     */
    public String getShareLink(){
        Feed f = getFeed();
        if( f == null )
            return "";
        String ret = "";
        String type = getFeed().getType();
        if ("RSS".equalsIgnoreCase(type))
        {
            ret = getLink();
        }
        else if ("TWITTER".equalsIgnoreCase(type))
        {
            try
            {
                Pattern twitterUrlPattern = Pattern.compile("^.*?id=(.*?)$");
                Matcher matcher = twitterUrlPattern.matcher(getFeed().getUrl());
                if (matcher.find())
                {
                    ret = String.format("https://twitter.com/" + matcher.group(1) + "/status/" + geteID());
                }
                else
                {
                    // Without an id= parameter, the feed URL itself is treated as the account
                    // page.
                    ret = String.format(getFeed().getUrl() + "/status/" + geteID());
                }
            }
            catch (Exception e)
            {
                PLLog.printStackTrace(e);
            }
        }
        else if ("FACEBOOK".equalsIgnoreCase(type))
        {
            if (geteID().contains("_"))
            {
                String[] eArray = geteID().split("_");
                ret = "http://facebook.com/" + eArray[0] + "/posts/" + eArray[1];
            }
            else
            {
                ret = getLink();
            }
        }
        else if ("YOUTUBE".equalsIgnoreCase(type))
        {
            ret = "http://www.youtube.com/watch?v=" + geteID();
        }
        return ret;
    }

    @Override
    public int compareTo(Article another) {
        // Compares in reverse, so sorting puts the most recently posted entry first; both entries
        // need a non-null posted date.
        return another.getPosted().compareTo(posted);
    }

    public String getEmbeddedContent() {
        return embeddedContent;
    }

    public void setEmbeddedContent(String embeddedContent) {
        this.embeddedContent = embeddedContent;
    }
}
