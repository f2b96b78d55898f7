/*
 * Gathers the app's static helpers around a few shared stores. Resource lists API endpoints with a
 * path template, an HTTP method and a staleness window. setUpdatedTime, getUpdateTime,
 * isResourceStale and the loading-flag methods keep per-resource timestamps and flags in two
 * SharedPreferences files, under keys built from the resource's last-fetched key plus qualifiers.
 * Image helpers decode with sampling, and loadBitmap with LoadBitmapTask shares one task per cache
 * key through loadBitmapTasks. Background work runs on one shared thread pool or on AsyncTask
 * executors, with results posted to the main thread; several statics read
 * PLApplication.getContext() at class load, so that context must exist first.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.LruCache;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Carousel;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.AutoBundle;
import net.dorrilin.common.util.Files;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.Predicate;
import net.dorrilin.common.util.Splitter;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.TypefaceSpan;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static or a nested type, so callers use it as PLUtil.name(...) without an
 * instance.
 */
public abstract class PLUtil 
{
	// region Constants
	public static final String SCHOOL_CAFE = "https://www.schoolcafe.com";
	// endregion
	
	// region Constants/Public
	public static final Map<String, LoadBitmapTask> loadBitmapTasks = new HashMap<>();
	// endregion
	
	// region Fields/Private Static
	private static JSONObject permissions;
	/**
	 * Filled lazily by getDevHosts; a null or empty list makes the next call build it again.
	 */
	private static List<String> devVHs;
	// endregion
	
	// region Fields/Public Static
	public static final LruCache<String, Bitmap> oneLineRowHeightCache = PLBitmapCache.buildCache(5 * PLBitmapCache.ONE_MEBIBYTE, Constants.one_line_row_height, Constants.one_line_row_height);
	/**
	 * Read once at class load and used to size the shared loader pool below.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * Shared carousel image list behind getCarouselImages and setCarouselImages; the setter
	 * replaces the reference instead of copying into it.
	 */
	public static ArrayList<Carousel.CarouselImage> mCarouselImages= new ArrayList<>();

	/**
	 * Converter for map and transform. Integer.parseInt does not trim and throws
	 * NumberFormatException for text such as "12a", "" or " 7".
	 */
	public static Function<String, Integer> stringToInt = new Function<String, Integer>() {
		@Override
		public Integer apply(String input) {
			return Integer.parseInt(input);
		}
	};
	// endregion
	
	// region Fields/Public Static/Lazy
	private static int actionBarTitleID = 0;
	/**
	 * Used by join to comma-join elements; configured with skipNulls.
	 */
	private static Joiner commaJoin = Joiner.on(",").skipNulls();
	/**
	 * Used by split; configured to omit empty pieces and trim each piece, the counterpart of
	 * commaJoin.
	 */
	private static Splitter commaSplit = Splitter.on(",").omitEmptyStrings().trimResults();
	
	/**
	 * A single Matcher reused by htmlBody. The first call creates it, and each later input resets
	 * it instead of making a new one.
	 */
	private static Matcher htmlBodyMatcher = null;
	/**
	 * Captures the text between the first <body ...> tag and the next </body>. CASE_INSENSITIVE
	 * accepts <BODY>, DOTALL lets '.' cross line breaks, and the lazy quantifiers stop at the
	 * first closing tag.
	 */
	private static Pattern htmlBodyPattern = Pattern.compile("<body.*?>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * In-process broadcast hub used by registerReceiver, unregisterReceiver and sendBroadcast; it
	 * is obtained at class load from the application context.
	 */
	private static LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(PLApplication.getContext());
	
	/**
	 * Shared pool for execute, submit and submitCallable: core size CPU_COUNT + 1, maximum
	 * CPU_COUNT * 2 + 1, idle extra threads kept 5 seconds. With an unbounded LinkedBlockingQueue,
	 * a ThreadPoolExecutor only adds threads past the core size when the queue refuses a task. So
	 * at most CPU_COUNT + 1 threads run; for example, 4 cores give 5 workers and further tasks
	 * wait in the queue.
	 */
	private static ExecutorService loader = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Preference file of per-key booleans that loadingStarted sets, loadingStopped clears and
	 * clearSettings wipes.
	 */
	private static SharedPreferences loadingFlags = PLApplication.getContext().getSharedPreferences("loadingFlags", Context.MODE_PRIVATE);
	/**
	 * Bound to the main Looper, so executeOnMainThread runs Runnables on the UI thread whatever
	 * thread calls it.
	 */
	private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private static LayoutInflater inflater = LayoutInflater.from(PLApplication.getContext());
	
	/**
	 * Timing store: System.nanoTime readings go under tag + "_start" and tag + "_end", and the
	 * accumulated duration in nanoseconds under the bare tag.
	 */
	private static Map<String, Long> timings = new HashMap<>();
	/**
	 * Characters that safeUrl percent-encodes, in this order. '%' comes first, so the '%' signs
	 * added while encoding later characters are not encoded a second time.
	 */
	private static String unsafeUrlChars = "% \"<>#{}|\\^~[]`";
	/**
	 * Preference file mapping resource keys to last-update times in epoch milliseconds.
	 * setUpdatedTime writes it, getUpdateTime reads it, and clearUpdatedTimes and clearSettings
	 * wipe it.
	 */
	private static SharedPreferences updatedTimes = PLApplication.getContext().getSharedPreferences("updatedTimes", Context.MODE_PRIVATE);
	// endregion
	// region Enums
	public static enum HttpMethod
	{
		GET,
		PUT,
		POST,
		DELETE,
		HEAD;

		/**
		 * Maps each method to the matching Volley Request.Method constant; GET and any unlisted
		 * value fall through to Request.Method.GET.
		 */
		public int volleyMethod()
		{
			switch(this)
			{
				case PUT:
					return Request.Method.PUT;
				case POST:
					return Request.Method.POST;
				case DELETE:
					return Request.Method.DELETE;
				case HEAD:
					return Request.Method.HEAD;
				case GET:
				default:
					return Request.Method.GET;
			}
		}
	}

	/**
	 * Selects which attribute Resource.getInfo and getResourceInfoOld return.
	 */
	public static enum ResourceSetting
	{
		LAST_FETCHED_KEY,
		STALE_MINUTES,
		RESOURCE_URL,
		HTTP_METHOD,
		SUCCESS_CODE;
	}

	/**
	 * Login identifier kinds; validateLoginType converts loose input such as "email" into these
	 * names.
	 */
	public static enum LoginFields
	{
		USER_NAME,
		EMAIL,
		PHONE;
	}

	/**
	 * Catalogue of API endpoints. Each constant binds a path template whose positional format
	 * specifiers (%1$s, %2$s) callers fill in, and an optional last-fetched key used to build the
	 * preference keys for update times and loading flags. It also binds an HTTP method (GET unless
	 * given) and a staleness window in minutes (60 unless given).
	 */
	public static enum Resource
	{
		// @formatter:off
		ACCOUNTS						( "/accounts", "accounts" ),
		ACCOUNTS_SEARCH					( "/accounts/search", "accounts_search", HttpMethod.POST ),
		/**
		 * Example of the three-argument form: ACCOUNT yields url "/accounts/%1$s", key "account",
		 * method GET and a 5-minute window. isResourceStale therefore treats its data as stale 300
		 * seconds after setUpdatedTime.
		 */
		ACCOUNT							( "/accounts/%1$s", "account", 5 ),
		ACCOUNT_ASSIGNMENTS				( "/accounts/%1$s/assignments", "account_assignments" ),
		ACCOUNT_ATTENDANCE				( "/accounts/%1$s/attendance", "account_attendance" ),
		ACCOUNT_CLASS					( "/accounts/%1$s/classes/%2$s", "account_class" ),
		ACCOUNT_CLASSES					( "/accounts/%1$s/classes", "account_classes" ),
		/**
		 * Constants given only a URL and a method get a null last-fetched key, which the skipNulls
		 * joiners used for update-time and loading keys leave out.
		 */
		ACCOUNT_DELIVERY_ADDRESS_CREATE( "/accounts/%1$s/deliveryAddresses/", HttpMethod.POST ),
		ACCOUNT_DELIVERY_ADDRESS_DELETE( "/accounts/%1$s/deliveryAddresses/%2$s", HttpMethod.DELETE ),
		ACCOUNT_DELIVERY_ADDRESS_UPDATE( "/accounts/%1$s/deliveryAddresses/%2$s", HttpMethod.PUT ),
		ACCOUNT_LIBRARY					( "/accounts/%1$s/library", "library" ),
		ACCOUNT_PROFILE_PICTURE_DELETE	( "/accounts/%1$s/profilePicture", HttpMethod.DELETE ),
		ACCOUNT_PROFILE_PICTURE_UPDATE	( "/accounts/%1$s/profilePicture", HttpMethod.PUT ),
		ACCOUNT_UPDATE					( "/accounts/%1$s", "account", HttpMethod.PUT ),
		ADVERTISEMENTS					( "/ads/", "ads_fetched", 20 ),
		ADVERTISEMENT_UPDATE			( "/ads/%1$s", HttpMethod.PUT ),
		ALERT_TRIGGERS					( "/alerts/triggers", "alert_triggers", 5 ),
		ALERT_TRIGGERS_DELETE			( "/alerts/triggers", "alert_triggers_delete", HttpMethod.DELETE ),
		ALERT_TRIGGERS_PUT				( "/alerts/triggers", "alert_triggers_put", HttpMethod.PUT ),
		ALERT_MARK_READ					( "/alerts/%1$s", HttpMethod.PUT),
		ALERTS							( "/alerts", "alerts" ),
		/**
		 * ALERTS and ALERTS_COUNT share a URL but keep separate last-fetched keys, so their update
		 * times and loading flags are tracked apart.
		 */
		ALERTS_COUNT					( "/alerts", "alerts_count" ),
		ALERTS_DELETE					( "/alerts", "alerts_delete", HttpMethod.DELETE ),
		ALERTS_MARK_READ				( "/alerts", "alerts_mark_read", HttpMethod.PUT ),
		ATTACHMENT_CREATE				( "/messages/%1$s/attachments/", HttpMethod.POST ),
		ATTACHMENT_LINK_CREATE			( "/messages/attachments/contentLinks", HttpMethod.POST ),
		ATTACHMENT_LINK_DELETE			( "/messages/attachments/contentLinks", HttpMethod.DELETE ),
		BATCHES_GET						( "/batches", "batches_get" ),
		BATCHES_DEFAULT_OPTIONS			( "/batches/defaultOptions", "batches_default" ),
		BATCH_CREATE					( "/batches", "batches_create", HttpMethod.POST ),
		BATCH_TEACHER_CREATE					( "/teacher_batches", "teacher_batches_create", HttpMethod.POST ),
		BATCH_INFO						( "/batches/%1$s", "batch_info" ),
		BATCH_PROGRESS					( "/batches/%1$s/progress", "batch_progress" ),
		BATCH_SAMPLE					( "/batches/%1$s/sample", "batch_sample" ),
		BATCH_SAMPLE_AUDIO				( "/batches/%1$s/sampleAudio", "batch_sample_audio" ),
		BATCH_UPDATE					( "/batches/%1$s", HttpMethod.PUT ),
		BUSINESS						( "/business/%1$s", "business" ),
		BUSINESSES						( "/business", "businesses" ),
		BUSINESSES_SEARCH				( "/business/search", "business_search" ),
		BUSINESSES_TAGS					( "/business/tag", "business_tags" ),
		BUSINESSES_TYPES				( "/business/type", "business_types" ),
		CAFETERIA_MENUS					( "/cafeteria/menus", "cafeteria_menus" ),
		CAFETERIA_MENU_DAYS				( "/cafeteria/menus/days", "cafeteria_menu_days", HttpMethod.POST ),
		CAFETERIA_MENU_ORGS				( "/cafeteria/menus/organizationIDs", "cafeteria_menu_orgs" ),
		/**
		 * The window here comes from Constants.calendar_refresh_frequency_minutes, while
		 * getResourceInfoOld reads a calendar integer resource at call time instead.
		 */
		CALENDARS						( "/calendars", "calendars", Constants.calendar_refresh_frequency_minutes ),
		CALENDARS_VALIDITY				( "/calendars/validity", "calendars_validity" ),
		CALENDAR_EVENTS					( "/calendars/events", "calendars_events", Constants.calendar_refresh_frequency_minutes ),
		CALENDAR_ORGS					( "/calendars/organizationIDs", "calendar_organization" ),
		CALENDAR_TRACKS_EVENTS			( "/calendars/tracks/%1$s/events", "calendar_tracks_events" ),
		COMMUNITY_MEDIA					( "/community/media", "community_media" ),
		COMMUNITY_MEDIA_ORGS			( "/community/media/sources/organizationIDs", "community_media_orgs" ),
		COMMUNITY_MEDIA_SOURCES			( "/community/media/sources", "community_media_sources" ),
		DEPRECATED						( "/apiDeprecated", "deprecated", Constants.one_day_in_minutes),
		DEVICE_TOKEN_POST				( "/deviceToken", "device_token_add", HttpMethod.POST ),
	 	DEVICE_TOKEN_DELETE				( "/deviceToken", "device_token_remove", HttpMethod.DELETE ),
		DEVICE_TOKEN_PUT				( "/deviceToken", "device_token_update", HttpMethod.PUT ),
		DIRECTORY						( "/directories/%1$s", "directory" ),
		FEEDS							( "/feeds", "feeds" ),
		FEEDS_ORGS						( "/feeds/organizationIDs", "feed_organizations" ),
		FEEDS_VALIDITY					( "/feeds/validity", "feeds_validity" ),
		FEED_ENTRIES					( "/feeds/entries", "feed_entries", HttpMethod.POST ),
		FEED_ENTRY_IDS					( "/feeds/entries/ids", "feed_entry_ids" ),
		FLYERS							( "/flyers/" ),
		HOME_SCREEN						( "/community/app/home", "home_screen", HttpMethod.POST),
		INBOX							( "/inbox", "inbox" ),
		INBOX_MESSAGE					( "/inbox/%1$s", "inbox_message" ),
		INBOX_MESSAGE_AUDIO				( "/inbox/%1$s/audio", "inbox_message_audio" ),
		INBOX_MESSAGE_DELETE			( "/inbox/%1$s", "inbox_message_delete", HttpMethod.DELETE ),
		INBOX_MESSAGE_MARK_READ			( "/inbox/%1$s/markAsRead", "inbox_message_mark_read", HttpMethod.PUT ),
		INBOX_MESSAGES_MARK_READ		( "/inbox/%1$s/readOrDelete", "inbox_messages_mark_read", HttpMethod.PUT ),
		INBOX_MESSAGES_DELETE			( "/inbox/%1$s/readOrDelete", "inbox_messages_delete", HttpMethod.DELETE ),
		LINKS							( "/customLinks", "links" ),
		/**
		 * LINKS_ORGS reuses the "links" key, so its update time and loading flag are the same
		 * preference entries as those of LINKS.
		 */
		LINKS_ORGS						( "/customLinks/organizationIDs", "links" ),
		LINKS_VALIDITY					( "/customLinks/validity", "links_validity" ),
		LOGIN							( "/user", "login" ),
		LOGIN_FACEBOOK					( "/facebookAuthentication", "login_facebook", HttpMethod.POST ),
		LOGIN_GOOGLE					( "/googleAuthentication", "login_google", HttpMethod.POST ),
		MARKETPLACE_ITEMS				( "/marketplace/items" ),
		MESSAGES						( "/messages", "messages"),
		MESSAGE_NEW						( "/messages", "message", HttpMethod.POST ),
		MESSAGE_UPDATE					( "/messages/%1$s", "message", HttpMethod.PUT ),
		MESSAGE_DELETE					( "/messages/%1$s", "message", HttpMethod.DELETE ),
		MESSAGE_INFO					( "/messages/%1$s", "message" ),
		MESSAGE_AUDIO					( "/messages/%1$s/audio", "message" ),
        MESSAGE_AUDIO_DELETE			( "/messages/%1$s/audio", "message", HttpMethod.DELETE ),
		MESSAGE_LOCALIZED_CONTENT		( "/messages/%1$s/%2$s/content", "message" ),
		ORG_MAP_SEARCH					( "/organizations/search/map" ),
		ORG_STATUS_UPDATE				( "/organizations/statuses", HttpMethod.PUT ),
        ORG_SOURCES						( "/organizations/%1$s/sources", "org_sources" ),
		PASSCODE_LOGIN					( "/user/passcodelogin" , "passcodeLogin", HttpMethod.POST),
		RECIPIENTS						( "/recipients", "recipients" ),
		RECIPIENTS_COUNT				( "/recipients/count", "recipients-count", HttpMethod.POST ),
		SCHOOLS							( "/organizations", "schools", Constants.one_day_in_minutes ),
		SCHOOL_INFO						( "/organizations/info", "school_info" ),
		SCHOOL_SEARCH					( "/schools", "school_search" ),
		SCHOOLWIRES_ALERT_DOMAINS		( "/schoolwires/onscreen-alert-domains" ),
		SCHOOLWIRES_APP_INSTANCES		( "/schoolwires/app-instances" ),
		SCHOOLWIRES_EDITABLE_DOMAINS	( "/schoolwires/editable-domains" ),
		SOCIABILITY_ACCOUNTS			( "/socialMedia/accounts", "sociability_accounts_fetched" ),
		SOCIABILITY_ACTIVITY			( "/socialMedia/activity" ),
		SOCIABILITY_CONVERSATION	  	( "/socialMedia/posts/%1$s/conversation", "sociability_conversation" ),
		SOCIABILITY_DISCOVER			( "/socialMedia/discover" ),
		SOCIABILITY_GUIDE				( "/socialMedia/guidelines", "sociability_guidelines_fetched", Constants.one_day_in_minutes ),
		SOCIABILITY_ORGANIZATIONS		( "/socialMedia/organizations", "sociability_organizations_fetched" ),
		SOCIABILITY_POST_DELETE			( "/socialMedia/posts/%1$s", HttpMethod.DELETE ),
		SOCIABILITY_REPLY				( "/socialMedia/posts/%1$s/reply", HttpMethod.POST ),
		SOCIABILITY_REPLY_ACCOUNTS		( "/socialMedia/posts/%1$s/reply/accounts", "sociability_reply_accounts_fetched" ),
		SOCIABILITY_RETWEET				( "/socialMedia/retweet", HttpMethod.POST ),
		SOCIABILITY_RETWEET_ACCOUNTS	( "/socialMedia/retweet/accounts" ),
		SOCIABILITY_TRANSLATE			( "/socialMedia/translate", HttpMethod.POST ),
		STANDARDS_GRADES_RATINGS		( "/config/grades/ratings" ),
		STREAM							( "/community/stream", "stream", HttpMethod.POST, 5 ),
		STREAM_PAGED					( "/stream", "stream", HttpMethod.POST),
		SUPER_BIO						( "/accounts/superintendent/bio", "super_bio" ),
		SUBMIT_TIP						( "/tipline/entries", "submit_tip", HttpMethod.POST ),
		SURVEYS							( "/surveys", "surveys" ),
		SURVEY_INFO						( "/surveys/%1$s", "surveys" ),
		SURVEY_SUBMIT					( "/surveys", "", HttpMethod.POST ),
		TEACHER_RECIPIENTS				( "/accounts/%1$s/teacherSendInfo" , HttpMethod.GET),
		TEST_CALL						( "/phoneCall/manual", HttpMethod.POST ),
		TEST_CALL_INFO					( "/phoneCall/manual/%1$s" ),
		TEST_CALL_CANCEL				( "/phoneCall/manual/%1$s", HttpMethod.DELETE ),
		TOP_STORIES						( "/community/app/topStories", "top_stories" ),
		TRANSLATE						( "/translation/%1$s/%2$s" ),
		/**
		 * 2880 minutes equals 48 hours.
		 */
		TRANSLATION_LANGUAGES			( "/translation/languages", "translation_languages", 2880 ),
		TTS								( "/tts", HttpMethod.POST ),
		USER_DELIVERY_PREFS				( "/deliveryPreferences" ),
		USER_DELIVERY_PREFS_UPDATE		( "/deliveryPreferences", HttpMethod.PUT ),
		USER_INFO						( "/user", "user" ),
		USER_LOGOUT						( "/user/logout", "user", HttpMethod.DELETE ),
		VERIFY_OTP						( "/verifyOtp" , "verifyOtp", HttpMethod.POST ),
		;
		// @formatter:on
		
		// region Fields/Public
		public final String url;
		/**
		 * Decides how callers issue the request; volleyMethod turns it into the Volley constant.
		 */
		public final HttpMethod method;
		/**
		 * Staleness window in minutes; isResourceStale multiplies it by 60 to compare in seconds.
		 */
		public final int staleMinutes;
		/**
		 * Base for the preference keys; null when the constant was declared without one.
		 */
		public final String lastFetchedKey;
		// endregion
		
		// region Constructors/Private
		private Resource( String url )
		{
			// Each shorter constructor delegates to the four-argument one, supplying GET, a null
			// key and 60 minutes for whatever it leaves out.
			this( url, null, HttpMethod.GET, 60 );
		}
		
		private Resource( String url, HttpMethod method )
		{
			this( url, null, method, 60 );
		}
		
		private Resource( String url, int staleMinutes )
		{
			this( url, null, HttpMethod.GET, staleMinutes );
		}
		
		private Resource( String url, String lastFetchedKey )
		{
			this( url, lastFetchedKey, HttpMethod.GET, 60 );
		}
		
		private Resource( String url, HttpMethod method, int staleMinutes )
		{
			this( url, null, method, staleMinutes );
		}
		
		private Resource( String url, String lastFetchedKey, HttpMethod method )
		{
			this( url, lastFetchedKey, method, 60 );
		}
		
		private Resource( String url, String lastFetchedKey, int staleMinutes )
		{
			this( url, lastFetchedKey, HttpMethod.GET, staleMinutes );
		}
		
		private Resource( String url, String lastFetchedKey, HttpMethod method, int staleMinutes )
		{
			this.url = url;
			this.method = method;
			this.staleMinutes = staleMinutes;
			this.lastFetchedKey = lastFetchedKey;
		}
		// endregion
		
		// region Methods/Public
		public Object getInfo( ResourceSetting setting )
		{
			// Returns the field chosen by setting, boxed as Object, so callers cast (String for
			// LAST_FETCHED_KEY, Integer for STALE_MINUTES). SUCCESS_CODE is 200 for every
			// resource, and an unexpected setting is logged and yields null.
			switch(setting)
			{
			case LAST_FETCHED_KEY:	
				return lastFetchedKey;
			case STALE_MINUTES:
				return staleMinutes;
			case RESOURCE_URL:
				return url;
			case HTTP_METHOD:
				return method;
			case SUCCESS_CODE:
				return 200;
			default:
				PLLog.error( "Unexpected value for ResourceSetting: " + setting.name() );
				return null;
			}
		}
		// endregion
	}

	// region Fields/Public Static
	public static String REGEX_HTTPS = "https://";
	public static String REGEX_HTTP = "(?i)^http://";
	public static String REGEX_GOOGLE_CLOUD_STORAGE = "storage.googleapis.com";
	// endregion

		
	public static HashMap <String, String> backdoorVHs = new HashMap<String, String>()
	{{
		// Maps short lookup codes to virtual-host names. Some codes share a host, so the map
		// cannot be inverted one-to-one.
		put( "ptdpt05", "vh01.example" );
		put( "demopt05", "vh02.example" );
		put( "176demo", "vh03.example" );
		put("ptdpt04", "vh04.example");
		put("2spl9", "vh05.example");
		put("3spl9", "vh06.example");
        put("4spl9", "vh07.example");
        put("5spl9", "vh08.example");
		put("2bbtest", "vh09.example");
		put("3bbtest", "vh10.example");
		put("2pl9", "vh11.example");
		put("3pl9", "vh12.example");
		put("2selenium", "vh13.example");
		put("3selenium", "vh14.example");
		put("2cedartest", "vh15.example");
		put("3cedartest", "vh16.example");
		put("2rcpstest", "vh17.example");
		put("3rcpstest", "vh18.example");
		put("2hogwartstest", "vh19.example");
		put("3hogwartstest", "vh20.example");
		put("2nebotest", "vh21.example");
		put("3nebotest", "vh22.example");
		put("2ptdtest", "vh23.example");
		put("3ptdtest", "vh24.example");
		put("2pbtest", "vh25.example");
		put("3pbtest", "vh26.example");
		put("2legacytest", "vh27.example");
		put("3legacytest", "vh28.example");
		put("lpsd","vh29.example");
		put("2lpsd","vh30.example");
		put("3lpsd","vh31.example");
		put("qalpsd","vh32.example");
		put("2qalpsd","vh33.example");
		put("3qalpsd","vh34.example");
		put("universityasp","vh02.example");
		put("spl9", "vh35.example");
		put("b99", "vh36.example");
		put("bbtest", "vh37.example");
		put("pl9", "vh38.example");
		put("selenium", "vh39.example");
		put("cedartest", "vh40.example");
		put("rcpstest", "vh41.example");
		put("hogwartstest", "vh42.example");
		put("nebotest", "vh43.example");
		put("ptdtest", "vh44.example");
		put("pbtest", "vh45.example");
		put("legacytest", "vh46.example");
		put("clarktest", "vh47.example");
		put("2clarktest", "vh48.example");
		put("3clarktest", "vh49.example");

	}};

	
	// region Methods/Public/Static
	public static <T> List<T> JSONArrayToList( JSONArray input, Class<T> type ) throws JSONException 
	{
		// Keeps only the elements that are instances of type and silently drops the rest; for
		// example, [1, "a", 2] with Integer.class gives [1, 2]. JSONObject.NULL entries are
		// dropped unless type accepts them. The unchecked cast is sound because isInstance was
		// checked first.
		List<T> list = new ArrayList<>();
		for( int i = 0; i < input.length(); i++ )
		{
			Object item = input.get( i );
			if( type.isInstance( item ) ) 
				list.add( (T) item ); // cast item to T now that we know T matches type
		}
		return list;
	}

	public static void addPermissionsFromJson( JSONObject json )
	{
		// optJSONObject yields null when "permissions" is absent or not an object. The added flag
		// is still set, and the static cache becomes null.
		JSONObject p = json.optJSONObject( "permissions" );
		SettingsManager.setBoolean( Setting.PermissionsAdded, true );
		SettingsManager.setJsonObject( Setting.Permissions, p );
		permissions = p;
	}
	
	/**
	 * Logs one event named label + "_" + category (for example "login" and "api" give
	 * "login_api"), with the interval and with action as the status parameter. The argument order
	 * differs from the order of the parts in the event name.
	 */
	public static void analyticsSendTiming( String category, long milliSeconds, String label, String action ) {
		Bundle eventParams = new Bundle();
		eventParams.putLong("interval_in_milli_seconds",milliSeconds);
		eventParams.putString("status", action);
		PLApplication.getTracker().logEvent(label+"_"+category,eventParams);
	}
	
	/**
	 * Screen views go out as a "screen_view" event; names that validateString rejects (null,
	 * empty, "None", "null") are not logged.
	 */
	public static void analyticsSendView( String screen ) {
		if( validateString( screen ) )
		{
			Bundle eventParams = new Bundle();
			eventParams.putString("screen_name",screen);
			PLApplication.getTracker().logEvent("screen_view",eventParams);
		}
	}
	
	/**
	 * Sets the current virtual host as an analytics user property so that later events carry it;
	 * skipped when no valid host is known.
	 */
	public static void analyticsSetVirtualHost() {
		if (validateString(getVirtualHost())) {
			PLApplication.getTracker().setUserProperty("virtual_host",getVirtualHost());
		}
	}
	
	public static void analyticsTrackEvent( PLActivity activity, String action ) 
	{
		analyticsTrackEvent( activity, action, "" );
	}
	
	public static void analyticsTrackEvent( PLActivity activity, String action, String label ) 
	{
		String category = activity.getAnalyticsViewTitle();
		analyticsTrackEvent( category, action, label );
	}
	
	public static void analyticsTrackEvent( String category, String action ) 
	{
		analyticsTrackEvent( category, action, "" );
	}

	/**
	 * Every overload ends here. The event name is category + "_" + action, and the label parameter
	 * is added only when non-empty; for example ("Inbox", "open", "") logs "Inbox_open" with no
	 * parameters.
	 */
	public static void analyticsTrackEvent( String category, String action, String label ) {
		Bundle eventParams = new Bundle();
		if (!TextUtils.isEmpty(label))
			eventParams.putString("label",label);
		PLApplication.getTracker().logEvent(category+"_"+action,eventParams);
	}
	
	public static CharSequence apply2LineStyle( String line1, String line2 )
	{
		return apply2LineStyle( line1, line2, android.R.color.black, R.color.setting_value );
	}
	
	public static CharSequence apply2LineStyle( String line1, String line2, int line1Color, int line2Color )
	{
		return apply2LineStyle( line1, line2, line1Color, line2Color, R.dimen.text_size_medium, R.dimen.text_size_detail );
	}
	
	/**
	 * The color and size arguments are resource IDs, resolved here to values. Each line gets an
	 * absolute pixel size and a color over its full length. When line2 fails validateString, only
	 * the styled line1 is returned; otherwise the two lines are joined by a newline.
	 */
	public static CharSequence apply2LineStyle( String line1, String line2, int line1Color, int line2Color, int line1TextSizeResID, int line2TextSizeResID )
	{
		Resources res = PLApplication.getContext().getResources();
		int line1Size = res.getDimensionPixelSize( line1TextSizeResID );
		int line2Size = res.getDimensionPixelSize( line2TextSizeResID );
		line1Color = res.getColor( line1Color );
		line2Color = res.getColor( line2Color );
		
		SpannableString line1Spannable = new SpannableString( line1 );
		line1Spannable.setSpan( new AbsoluteSizeSpan( line1Size, false ), 0, line1Spannable.length(), 0 );
		line1Spannable.setSpan( new ForegroundColorSpan( line1Color ), 0, line1Spannable.length(), 0 );
		if( validateString( line2 ) )
		{
			SpannableString line2Spannable = new SpannableString( line2 );
			line2Spannable.setSpan( new AbsoluteSizeSpan( line2Size, false ), 0, line2Spannable.length(), 0 );
			line2Spannable.setSpan( new ForegroundColorSpan( line2Color ), 0, line2Spannable.length(), 0 );
			return TextUtils.concat( line1Spannable, "\n", line2Spannable );
		}
		return line1Spannable;
	}
	
	/**
	 * False for null, pending or finished tasks; only RUNNING counts.
	 */
	public static boolean asyncTaskIsRunning( AsyncTask task )
	{
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * Grows a bounds box to include every marker position. LatLngBounds.Builder.build throws
	 * IllegalStateException when nothing was included, so an empty list must not reach this;
	 * zoomMapToFitMarkers checks for that.
	 */
	public static LatLngBounds calculateBoundsForMarkers( List<Marker> markers )
	{
		LatLngBounds.Builder builder = new LatLngBounds.Builder();		

		for( Marker marker : markers )
		{
			builder.include( marker.getPosition() );
		}
		
		return builder.build();
	}
	
	/**
	 * Does nothing without a PackageManager. Devices with telephony get a tel: intent, and it
	 * places the call directly only for the admin app holding CALL_PHONE. Devices without
	 * telephony get a non-tel calling URI with a "+1 " prefix.
	 */
	public static void callPhone( String phoneNumber, Context context )
	{
		PackageManager manager = context.getPackageManager();
		
		if( manager != null )
		{
			boolean hasTelephony = manager.hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
			Intent intent = new Intent( Intent.ACTION_VIEW );
	
			if( hasTelephony )
			{
			  	// ACTION_DIAL only opens the dialer with the number filled in; ACTION_CALL places
			  	// the call, so it is chosen only when the permission is granted.
			  	String action = Intent.ACTION_DIAL;
			  	boolean callPhoneGranted = (PLUtil.isAdminApp() && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission( context, android.Manifest.permission.CALL_PHONE ) );
			  	if( callPhoneGranted == true )
			  		action = Intent.ACTION_CALL;
			  	
				intent = new Intent( action );
				
			  	// Normalizes the number: the extension markers x and X become ';', and
			  	// parentheses, spaces and hyphens are removed. For example, "(555) 010-1234 x5"
			  	// becomes "5550101234;5".
			  	String callPhone = phoneNumber
			  			.replace( "x", ";" )
			  			.replace( "X", ";" )
			  			.replace( "(", "" )
			  			.replace( ")", "" )
			  			.replace( " ", "" )
			  			.replace( "-", "" )
			  			;
		        try {
					// URL-encoding escapes ';' and '+', so the example above is sent as
					// "tel:5550101234%3B5". If UTF-8 were unsupported, the intent would keep no
					// data.
					callPhone = URLEncoder.encode ( callPhone, "UTF-8" );
					PLLog.error("number: "+callPhone);
					intent.setData( Uri.parse("tel:" + callPhone));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}


			}
			else
			{
				intent.setData( Uri.parse("skype:+1 " + phoneNumber));
			}
	
			try
			{
				context.startActivity( intent );
			}
			catch(ActivityNotFoundException anfe)
			{
				// The fallback retries with the raw, unnormalized number on a tel: URI; a second
				// ActivityNotFoundException propagates to the caller.
				intent.setData( Uri.parse("tel:" + phoneNumber));
				context.startActivity( intent );
			}
		}
	}
	
	/**
	 * Title-cases the first character of each space-separated word and keeps the rest. split(" ")
	 * preserves empty pieces, so "hello  world" becomes "Hello  World" with both spaces intact. A
	 * null input throws NullPointerException.
	 */
	public static String capitalize( String input )
	{
		List<String> output = new ArrayList<>();
		String[] strings = input.split( " " ); 
		
		for( String s : strings )
		{
			char[] c = s.toCharArray();
			if( c.length > 0 )
				c[0] = Character.toTitleCase( c[0] );
			output.add( new String( c ) );
		}
		
		return TextUtils.join( " ", output );
	}
	
	/**
	 * Wraps a string resource in a span that applies typeface across its whole length.
	 */
	public static CharSequence charSequenceWithTypeface( int id, Typeface typeface )
	{
		SpannableString ss = new SpannableString( PLApplication.getContext().getString( id ) );
		ss.setSpan( new TypefaceSpan( typeface ), 0, ss.length(), 0 );
		
		return ss;
	}
	
	/**
	 * Ensures the truth of an expression involving one or more parameters to the calling method.
	 */
	public static void checkArgument(boolean expression, Object errorMessage) {
		if (!expression) {
			throw new IllegalArgumentException(String.valueOf(errorMessage));
		}
	}

	/**
	 * Ensures the truth of an expression involving one or more parameters to the calling method.
	 */
	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling method is not null.
     * @throws NullPointerException if {@code reference} is {@code null}
	 */
	public static <T> T checkNotNull(T reference, Object errorMessage) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}

	/**
	 * Ensures that an object reference passed as a parameter to the calling method is not null.
     * @throws NullPointerException if {@code reference} is {@code null}
	 */
	public static <T> T checkNotNull(T reference) {
		return Objects.requireNonNull(reference);
	}

	/**
	 * Loads the cached permission object from settings on first use. A name missing from it, or a
	 * missing object, counts as not granted.
	 */
	public static boolean checkPermission( String name )
	{
		// Grab the permissions from SettingsManager if we don't have them yet.
		if( permissions == null )
			permissions = SettingsManager.getJsonObject( Setting.Permissions );
		return (permissions != null && permissions.optBoolean( name ));
	}

	public static void clearCache() {
		Files.clearCacheDirectory();
	}

	/**
	 * Clears web storage and all cookies shared by the app's WebViews; flush writes the cookie
	 * removal to storage immediately.
	 */
	public static void clearWebViewCache() {
		WebStorage webStorage = WebStorage.getInstance();
		webStorage.deleteAllData();
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().flush();
	}
	

	/**
	 * Detaching the callback stops the old drawable from referring back to the view, before both
	 * the image and the background are cleared.
	 */
	public static void clearImageView( ImageView imageView )
	{
		Drawable drawable = imageView.getDrawable();
		if( drawable != null )
			drawable.setCallback( null );
		imageView.setImageDrawable( null );
		imageView.setBackground( null );
	}
	
	/**
	 * Snapshots the listed settings, wipes everything through clearSettings(), then writes the
	 * snapshots back. For example, clearSettings(Setting.VirtualHost) keeps only that setting. A
	 * setting that was absent is written back with whatever SettingsManager.get returned for it.
	 */
	public static void clearSettings( Setting... except )
	{
		Map<Setting, Object> save = new HashMap<>();
		for( Setting setting : except )
		{
			save.put( setting, SettingsManager.get( setting ) );
		}
		
		clearSettings();
		
		for( Setting s : except )
		{
			SettingsManager.put( s, save.get( s ) );
		}
	}
	
	/**
	 * Clears the update-time and loading-flag preference files as well as SettingsManager's
	 * settings; apply() writes to disk asynchronously.
	 */
	public static void clearSettings()
	{
		updatedTimes.edit().clear().apply();
		loadingFlags.edit().clear().apply();
		SettingsManager.clearAllSettings();
	}

	/**
	 * Removes the accumulated total and both raw readings for the tag.
	 */
	public static void clearTiming( String tag )
	{
		timings.remove( tag );
		timings.remove( tag + "_start" );
		timings.remove( tag + "_end" );
	}

	/**
	 * Removes one stored update time, so the next isResourceStale check for the same resource and
	 * qualifiers reports stale.
	 */
	public static void clearUpdatedTime( Resource resource, Object... qualifiers )
	{
        String key = ( String )getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY );
		key = Joiner.on( "-" ).skipNulls().join( key, qualifiers );
		updatedTimes.edit().remove( key ).apply();
	}
	
	public static void clearUpdatedTimes()
	{
		updatedTimes.edit().clear().apply();
	}
	
	/**
	 * Copies in 1 KiB chunks. Returns true once both streams are closed, or false after any
	 * IOException, which may leave a partial destination file.
	 */
	public static boolean copyFile( File src, File dst )
	{
	    InputStream in;
		try
		{
			in = new FileInputStream( src );
			OutputStream out = new FileOutputStream( dst );

			// Transfer bytes from in to out
			byte[] buf = new byte[1024 ];
			int len;
			while ((len = in.read(buf)) > 0) 
			{
				out.write(buf, 0, len);
			}

			in.close();
			out.close();
			return true;
		} catch (IOException e)
		{
			PLLog.printStackTrace( e );
		}
	    
		return false;
	}
	
	public static <T> T createFromBundle( Class<T> cls, Bundle bundle )
	{
		try
		{
			
			Constructor<T> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible( true );
			T obj = ctor.newInstance();
			
			Field[] fields = cls.getDeclaredFields();
			
			for( Field f : fields )
			{
				if( f.isAnnotationPresent( AutoBundle.class ) )
				{
					f.setAccessible( true );
					AutoBundle autoBundleAnnotation = f.getAnnotation( AutoBundle.class );
					f.set(obj, readValueFromBundle(bundle, f.getName(), f.getType(), autoBundleAnnotation));
				}
			}
			
			return obj;
		}
		catch( Exception e )
		{
			PLLog.error( "Error reading automatic bundle", e );
		}
		
		return null;
	}

	/**
	 * Decodes on the shared loader pool, then hands the result to callback on the activity's UI
	 * thread. A null bitmap (an unreadable file or an OutOfMemoryError) arrives as onError with a
	 * NullPointerException.
	 */
	public static void decodeBitmap(final Activity activity, final File file, final int maxWidth, final int maxHeight, final Callback<Bitmap> callback ) {
		execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = decodeFile(file, maxWidth, maxHeight);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( bmp == null )
							callback.onError( new NullPointerException("Bitmap is null") );
						else
							callback.onSuccess( bmp );
					}
				});
			}
		});
	}
	
	/**
	 * Two-pass decode: the first pass reads only the image dimensions, and the second decodes at a
	 * reduced sample size. An OutOfMemoryError is caught and yields null.
	 */
	public static Bitmap decodeFile( File file, int maxWidth, int maxHeight )
	{
		Bitmap bm = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( file.getPath(), options );
		
			int width = options.outWidth;
			int height = options.outHeight;
			
			int oRatio;
			// A maxWidth of -1 or 0 means fit to the screen, replacing both limits with the
			// display size.
			if( maxWidth == -1 || maxWidth == 0 )
			{
				Point screenSize = getScreenSize();
				maxWidth = screenSize.x;
				maxHeight = screenSize.y;
			}
		
			// Integer division picks the smaller shrink factor, so neither side falls far below
			// its limit; for example, 4000x3000 into 1000x1000 gives min(4, 3) = 3. A result of 0,
			// for an image smaller than the limit, leaves the decoder at full size.
			oRatio = Math.min( width / maxWidth, height / maxHeight );
				
			options.inJustDecodeBounds = false;
			options.inSampleSize = oRatio;
			options.inInputShareable = true;
			options.inPurgeable = true;
			
			bm = BitmapFactory.decodeFile( file.getPath(), options );
		}
		catch( OutOfMemoryError e )
		{
			e.printStackTrace();
		}

		return bm;
	}
	
	/**
	 * Square limit: both dimensions are capped at maxDimension, and -1 means screen size.
	 */
	public static Bitmap decodeFile( File file, int maxDimension )
	{
		return decodeFile( file, maxDimension, maxDimension );
	}
	
	public static Bitmap decodeFile( File file )
	{
		return decodeFile( file, -1 );
	}
	
	/**
	 * Needs two independent streams over the same image: the bounds pass consumes and closes
	 * sizeIn, and the real decode reads imageIn. A null sizeIn or an OutOfMemoryError yields null.
	 */
	public static Bitmap decodeStream( InputStream sizeIn, InputStream imageIn, int maxDimension )
	{
		Bitmap bm = null;
		
		try
		{
			if( sizeIn != null )
			{
				int oRatio = getBitmapOptionsSampleSizeForStream( sizeIn, maxDimension );
				bm = getBitmapForStream( imageIn, oRatio );
			}
		}
		catch( OutOfMemoryError e )
		{
			e.printStackTrace();
		}
		
		return bm;
	}
	
	private static boolean deleteDirectory( File file )
	{
		return Files.deleteDirectory( file );
	}

	/**
	 * Removes both the stored permissions and the added flag, and drops the static cache so that
	 * the next checkPermission reloads from settings.
	 */
	public static void deletePermissions()
	{
		SettingsManager.delete( Setting.Permissions );
		SettingsManager.delete( Setting.PermissionsAdded );
		permissions = null;
	}
	
	/**
	 * Parses each string as a JSONObject in order. The first invalid string ends parsing, and the
	 * objects parsed before it are returned; for example, ["{}", "x", "{}"] gives one object.
	 */
	public static List<JSONObject> deserializedListOfJSONObjects( List<String> input )
	{
		List<JSONObject> output = new ArrayList<>();
		try
		{
			for( String s : input )
			{
				output.add( new JSONObject( s ) );
			}
		}
		catch( JSONException e )
		{
			// Stop at the first invalid entry.
		}
		
		return output;
	}
	
	/**
	 * Returns set1 minus set2 as a new sorted TreeSet and leaves both inputs untouched. The
	 * elements must be Comparable, or the TreeSet throws ClassCastException.
	 */
	public static <T> Set<T> difference(Set<T> set1, Set<T> set2 )
	{
		Set<T> temp = newTreeSet( set1 );
		temp.removeAll( set2 );
		
		return temp;
	}
	
	public static int dipsToPixels( float dips )
	{
		return dipsToPixels( PLApplication.getContext(), dips );
	}
	
	/**
	 * Converts density-independent pixels with the display metrics and truncates toward zero; for
	 * example, 10 dp at density 2.75 gives 27 px.
	 */
	public static int dipsToPixels( Context context, float dips )
	{
		return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics() );
	}
	
	/**
	 * Indexes into the constants array, so an ordinal outside 0..count-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static <E extends Enum<E>> E enumFromOrdinal( int ordinal, Class<E> cls ) {
		return cls.getEnumConstants()[ordinal];
	}
	
	/**
	 * Reads an enum stored in an XML attribute as its ordinal; when the attribute is absent, the
	 * default's ordinal is used.
	 */
	public static <E extends Enum<E>> E enumFromTypedArray( Class<E> cls, TypedArray typedArray, int attrIndex, E defaultValue )
	{
		int ordinal = typedArray.getInt( attrIndex, defaultValue.ordinal() );
		return enumFromOrdinal( ordinal, cls );
	}

	public static <E extends Enum<E>> ArrayList<String> enumNames( Class<E> cls )
	{
		return enumNames( cls.getEnumConstants() );
	}
	
	public static <E extends Enum<E>> ArrayList<String> enumNames( EnumSet<E> set )
	{
		ArrayList<String> list = new ArrayList<>();

		for( E e : set )
		{
			list.add( e.name() );
		}
		return list;
	}
	
	/**
	 * Returns an ArrayList of the String names of each enum value in e
	 */
	@SafeVarargs
	public static < E extends Enum<E> > ArrayList<String> enumNames( E ...e )
	{
		ArrayList<String> list = new ArrayList<>();

		for( E each : e )
		{
			list.add( each.name() );
		}
		return list;
	}
	/**
	 * Builds an EnumSet of the constants whose names appear in names. Matching is exact and
	 * case-sensitive, unknown names are ignored, and a null list gives an empty set.
	 */
	public static <E extends Enum<E>> EnumSet<E> enumNamesToSet(ArrayList<String> names, Class<E> cls)
	{

		EnumSet<E> set = EnumSet.noneOf(cls);
		if(names!=null) {
			E[] enumConsts = cls.getEnumConstants();
			for (E e : enumConsts) {
				if (names.contains(e.name()))
					set.add(e);
			}
		}
		return set;

	}
	/**
	 * Runs r on the shared loader pool and returns no handle; use submit to get a Future.
	 */
	public static void execute( Runnable r )
	{
		loader.execute( r );
	}

	/**
	 * Always posts, even when already on the main thread, so r runs after the current message
	 * finishes.
	 */
	public static void executeOnMainThread( Runnable r )
	{
		mainThreadHandler.post( r );
	}

	/**
	 * Runs the task on AsyncTask's shared thread pool, so several tasks can run in parallel.
	 */
	@SafeVarargs
	public static <T1, T2, T3> AsyncTask<T1, T2, T3> executePooledAsyncTask( AsyncTask<T1, T2, T3> task, T1 ...params ) {
		return task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params );
	}
	/**
	 * Queues the task on AsyncTask's serial executor, which runs one task at a time in submission
	 * order.
	 */
	@SafeVarargs
	public static <T1, T2, T3> AsyncTask<T1, T2, T3> executeSerialAsyncTask( AsyncTask<T1, T2, T3> task, T1 ...params ) {
		return task.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR, params);
	}

	/**
	 * Collects the elements for which predicate returns true into a new list, keeping iteration
	 * order.
	 */
	public static <T> List<T> filter( Iterable<? extends T> iterable, Predicate<T> predicate ) 
	{
		List<T> list = new ArrayList<>();
		
		for( T t : iterable )
		{
			if( predicate.apply( t ) )
				list.add( t );
		}
		
		return list;
	}
	
	/**
	 * Groups digits by the app's configured locale; for example, 1234567 becomes "1,234,567" in
	 * English or "1.234.567" in German.
	 */
	public static String formatIntegerWithCurrentLocale( Integer value )
	{
		return NumberFormat.getNumberInstance( PLApplication.getContext().getResources().getConfiguration().locale ).format( value );
	}
	
	/**
	 * Formats seconds as h:mm:ss or m:ss and drops fractions. For example, 3725.0 gives 1 hour,
	 * the 125 left give 2 minutes, then 5 seconds, so "1:02:05"; 125.9 gives "2:05".
	 */
	public static String formatTimeString( double totalDuration ) 
	{
    	int hours = (int)Math.floor( totalDuration / 3600 );
    	totalDuration -= ( hours * 3600 );
    	int minutes = (int)Math.floor( totalDuration / 60 );
    	totalDuration -= ( minutes * 60 );
    	int seconds = (int)totalDuration;
    	
    	StringBuilder sb = new StringBuilder();
    	if( hours > 0 )
    		sb.append( String.format( Locale.US, "%d", hours ) );
    	// Minutes get a leading zero only when hours are shown.
    	sb.append( String.format( hours > 0 ? ":%02d" : "%d", minutes ) );
    	sb.append( String.format( Locale.US, ":%02d", seconds ) );
    	
    	return sb.toString();
	}
	
	/**
	 * Picks the list position for the next ad: numberOfAds blocks of numItemsBetweenAds items,
	 * plus a random offset. The offset is at least 1 for top stories and 2 elsewhere, and always
	 * below numItemsBetweenAds. For example, numberOfAds 2 and numItemsBetweenAds 5 outside top
	 * stories give 10 + (2..4) = 12..14. numItemsBetweenAds must exceed the minimum offset, or
	 * nextInt throws IllegalArgumentException.
	 */
	public static int generateAdvertisementIndex( int numberOfAds, int numItemsBetweenAds, Advertisement.Location location )
	{
		Random random = new Random();
		int rand; 
		
		if (location == Advertisement.Location.TOP_STORIES) {
            rand = 1;
		} else {
			rand = 2;
		}

		return numItemsBetweenAds * numberOfAds + (random.nextInt(numItemsBetweenAds - rand) + rand);
	}
	
	/**
	 * Looks up the platform's internal action-bar title view ID by reflection and caches it. A
	 * value of 0 means not looked up yet or failed, so a failed lookup is retried on every call.
	 */
	public static int getActionBarTitleID() 
	{
		if( actionBarTitleID == 0 )
		{
			try 
			{
				actionBarTitleID = Class.forName("com.android.internal.R$id").getField("action_bar_title").getInt(null);
			} 
			catch( Exception e ) 
			{
				e.printStackTrace();
			}
		}
		
		return actionBarTitleID;
	}
	
	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * Returns the stored auth token. Only when none is stored does the default depend on the host:
	 * the dev constant if the current virtual host is in getDevHosts, the regular constant
	 * otherwise.
	 */
	public static String getAuthToken() {
		for (String devHost : getDevHosts()) {
			if (devHost.equals(getVirtualHost())) {
				return SettingsManager.getString(Setting.AuthToken, Constants.COMM_AUTH_TOKEN_DEV);
			}
		}
		return SettingsManager.getString(Setting.AuthToken, Constants.COMM_AUTH_TOKEN);
	}
	/**
	 * Makes the same host-based default choice as getAuthToken, for the passcode token.
	 */
	public static String getPasscodeAuthToken() {
		for (String devHost : getDevHosts()) {
			if (devHost.equals(getVirtualHost())) {
				return SettingsManager.getString(Setting.PasscodeAuthToken, Constants.PASSCODE_AUTH_TOKEN_DEV);
			}
		}
		return SettingsManager.getString(Setting.PasscodeAuthToken, Constants.PASSCODE_AUTH_TOKEN);
	}
	public static void setAuthToken(String authToken) {
		SettingsManager.setString(Setting.AuthToken, authToken);
	}

	/**
	 * Decodes in at the given sample size, then resets and closes the stream. An IOException there
	 * is printed, and the decoded bitmap is still returned.
	 */
	public static Bitmap getBitmapForStream( InputStream in, int oRatio )
	{
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = oRatio;
		bm = BitmapFactory.decodeStream( in, null, options );
		try
		{
			in.reset();
			in.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return bm;
	}
	
	/**
	 * Reads only the image size from in, closes in, then chooses a power-of-two sample size; a
	 * maxDimension of -1 means the screen width is the limit.
	 */
	public static int getBitmapOptionsSampleSizeForStream( InputStream in, int maxDimension )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream( in, null, options );
		
		try
		{
			in.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		
		int width = options.outWidth;
		int height = options.outHeight;
		
		if( maxDimension == -1 )
		{
			Point screenSize = getScreenSize();
			maxDimension = screenSize.x;
		}			
		
		int oRatio;
		if( height > maxDimension || width > maxDimension )
		{
		    // Rounds the base-1/2 logarithm of limit divided by the larger side to the nearest
		    // integer. For example, 4000x3000 with limit 1024: 1024/4000 = 0.256, log0.5(0.256) is
		    // about 1.97, and rounding to 2 gives sample size 4, a 1000x750 result. Images already
		    // within the limit use 1.
		    double scale = Math.round( Math.log( maxDimension / (double)Math.max( height, width ) ) / Math.log( 0.5 ) );
			oRatio = (int)Math.pow( 2, scale );
		}
		else
			oRatio = 1;
		
		return oRatio;
	}
	
	/**
	 * Maps the stored market to a brand drawable; "K12" and any unrecognized value fall to the
	 * default branch.
	 */
	public static int getBrandstamp()
	{
		switch( getMarket() )
		{
			case "PARLANT":
				return R.drawable.brandstamp_parlant;
			case "GOVERNMENT":
				return R.drawable.brandstamp_cloudspeaker;
			case "ASSOCIATION":
				return R.drawable.brandstamp_memberspark;
			case "K12":
			default:
				return R.drawable.brandstamp_blackboard;
		}
	}
	
	/**
	 * Prefers the build_date string resource, parsed as an ISO UTC time. If that string is
	 * missing, invalid or fails to parse, it uses the package's last update time in the device
	 * zone, or null when package info is unavailable.
	 */
	public static DateTime getBuildDate( Context context )
	{
		try
		{
			String dateString = context.getString( R.string.build_date );
			if( PLUtil.validateString( dateString ) ) 
				return DateUtil.parseDateTime( dateString, "yyyy-MM-dd'T'HH:mm:ss'Z'", DateTimeZone.UTC );
		}
		catch( Exception e ){}
		
		PackageInfo pi = getPackageInfo( context );
		
		if( pi != null )
		{
			return new DateTime( pi.lastUpdateTime, DateTimeZone.getDefault() );
		}

		return null;
	}

	/**
	 * Returns the version code of this app, or -1 if it is unavailable.
	 */
	@SuppressWarnings( "javadoc" )
	public static int getBuildNumber( Context context )
	{
		// Stays -1 when package info cannot be read.
		int versionCode = -1;
		PackageInfo pi = getPackageInfo( context );

		if( pi != null )
		{
			versionCode = pi.versionCode;
		}

		return versionCode;
	}

	/**
	 * Returns the version code of this app, or -1 if it is unavailable.
	 */
	public static int getBuildNumber()
	{
		return getBuildNumber( PLApplication.getContext() );
	}

	/**
	 * Returns a non-localized String describing the build: branch and commit for support builds,
	 * otherwise the version code.
	 */
	@SuppressWarnings( "javadoc" )
	public static String getBuildString( Context context )
	{
		// Support builds report "branch - commit" from string resources, and other builds the bare
		// version code.
		int buildNumber = getBuildNumber( context );

		return PLUtil.isSupportBuild( context ) ? context.getString( R.string.git_branch ) +
				" - " +
				context.getString( R.string.git_commit ) : String.valueOf( buildNumber );
	}

	public static File getCache()
	{
        return Files.getCacheDirectory();
	}

	/**
	 * Shorthand that asks Files.getCachedFile to create any needed artifacts.
	 */
	public static File getCachedFile( String uri )
	{
		return getCachedFile( uri, true );
	}

	/**
	 * Returns null if the cached file could not be obtained.
	 */
	public static File getCachedFile( String uri, boolean createArtifacts )
	{
		try {
			return Files.getCachedFile(uri, createArtifacts);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Drawable getCheckmarkDrawable( Context context )
	{
		return getContextDrawableFromAttr( context, android.R.attr.checkMark );
	}

	/**
	 * This performs a nonlint acceptable getColor(R.color) BUT is version mindful
	 */
	@SuppressLint("NewApi")
	public static int getColor( int id )
	{
		return getColor( PLApplication.getContext(), id );
	}

	/**
	 * Gets color from context. Does version check for getColor in Marshmallow.
	 */
	@SuppressLint("NewApi")
	public static int getColor( Context context, int id )
	{
		// API 23 and later resolve the color against the context's theme; older versions call the
		// one-argument Resources.getColor.
		if ( Build.VERSION.SDK_INT >= 23 )
		{
			Resources.Theme theme = context.getTheme();
			return theme.getResources().getColor(id, theme);
		}
		else
		{
			return context.getResources().getColor(id);
		}
	}
	
	/**
	 * Resolves a theme attribute to a drawable; the recycle in finally releases the TypedArray
	 * even if getDrawable throws.
	 */
	public static Drawable getContextDrawableFromAttr( Context context, int attr )
	{
		Drawable d = null;
        TypedArray styledAttributes = context.obtainStyledAttributes( new int[] { attr });
        try 
        {
            d = styledAttributes.getDrawable( 0 ); 
        } 
        finally
        {
        	styledAttributes.recycle();
        }
        
        return d;
	}

	/**
	 * Returns the _data column for the given URI, or null if no data is found.
	 */
	public static String getDataColumn( Context context, Uri uri, String selection, String[] selectionArgs )
	{
		// Queries the "_data" column and returns the first row's value, or null when no row
		// matches. Exceptions are logged at debug level and rethrown, and the cursor is closed in
		// every case.
		Cursor cursor = null;
		String column = "_data";
		String[] projection = 
		{
			column
		};
	  
		try
		{
			cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );

			if( cursor != null && cursor.moveToFirst() )
			{
				int column_index = cursor.getColumnIndexOrThrow( column );
				return cursor.getString( column_index );
			}
		}
		catch( Exception e )
		{
			PLLog.debug( e.toString() );
			throw e;
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
	 
		return null;
	}

	public static int getDimensionPixelSize( int floatId )
	{
		return PLApplication.getContext().getResources().getDimensionPixelSize( floatId );
	}

	/**
	 * This performs a nonlint acceptable getDrawable(R.drawable) BUT is version mindful
	 */
	@SuppressLint("NewApi")
	public static Drawable getDrawable( int id )
	{
		if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) //21
		{
			return PLApplication.getContext().getDrawable( id );
		}
		else
		{
			return PLApplication.getContext().getResources().getDrawable( id );
		}
	}
	
	/**
	 * Will return 0 if drawable is not found
	 */
	public static int getDrawableResourceID( String id )
	{
		// Looks up a drawable in this package by its resource name, such as "ic_launcher".
		Context context = PLApplication.getContext();
		return context.getResources().getIdentifier( id, "drawable", context.getPackageName() );
	}
	
	/**
	 * Names the path by its MD5 hex digest: 32 hex characters, or null for a null path.
	 */
	public static String getEncodedUrl( String filePath )
	{
		return PLUtil.md5( filePath );
	}

	/**
	 * Counts the calendar events whose notes are non-empty; only the row count of the query is
	 * used.
	 */
	public static int getEventNotesCount()
	{
		Cursor cursor = DatabaseUtil.executeSelectQuery( "SELECT summary FROM CalendarEvent WHERE LENGTH(notes) > 0" );
		return cursor.getCount();
	}

	/**
	 * Concatenates the share text of each event with notes, with a "----" divider block between
	 * entries but not before the first. A null result from executeBlock becomes the empty string.
	 */
	public static String getEventNotesShareString()
	{
		String notes = DatabaseUtil.executeBlock( new DatabaseUtil.DatabaseBlock<String>() {
			@Override
			public String databaseTransaction( Data data ) throws SQLException
			{
				String divider = "";
				StringBuilder returnStr = new StringBuilder( "" );
				List<CalendarEvent> events = data.getEvents().queryBuilder().where().raw( "LENGTH(notes) > 0" ).query();
				for( CalendarEvent event : events )
				{
					returnStr.append( String.format( Locale.US,
						"%1$s%2$s", divider, event.getNotesShareString( PLApplication.getContext() )
					) );

					// Set after the first append, so the divider comes before every later entry.
					divider = "\n\n----\n\n";
				}

				return returnStr.toString();
			}
		} );
		return notes == null ? "" : notes;
	}

	/**
	 * Decodes the picked image at decreasing size limits (1024, 768, 512, 256), rotates it upright
	 * and writes it to the named cache file; an OutOfMemoryError at one size retries at the next
	 * smaller. Returns null when decoding yields nothing or every size fails, and an IOException
	 * also ends the attempt with null.
	 */
	public static File getFileFromAddImageIntent( Context context, Uri selectedImageUri, String pathName ) {
		try {
			int[] bitmapSizes = { 1024, 768, 512, 256 };
			for( int i = 0; i < bitmapSizes.length; i ++ )
			{
				try {
					int ok_size = bitmapSizes[i];
					// Two separate streams: the bounds pass consumes the first, and the actual
					// decode reads the second.
					InputStream imageInSize = context.getContentResolver().openInputStream( selectedImageUri );
					InputStream imageInBytes = context.getContentResolver().openInputStream( selectedImageUri );
					Bitmap bitmap = decodeStream( imageInSize, imageInBytes, ok_size );
					if( bitmap == null )
						return null;
					bitmap = rotateBitmap( context, bitmap, selectedImageUri );
					File fileOut = getCachedFile( pathName );
					FileOutputStream out = new FileOutputStream( fileOut );
					// Bitmaps under 1024 on both sides are saved as lossless PNG, where the
					// quality argument has no effect; larger ones are saved as JPEG at quality 40.
					if( bitmap.getWidth() < 1024 && bitmap.getHeight() < 1024 )
						bitmap.compress( Bitmap.CompressFormat.PNG, 0, out );
					else
						bitmap.compress( Bitmap.CompressFormat.JPEG, 40, out );
					return fileOut;
				} catch ( OutOfMemoryError e ) {
					PLLog.error( "Out of memory error reading image", e );
					// Retries the loop with the next smaller size.
					continue;
				}
			}
		} catch ( IOException | OutOfMemoryError e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds the displayed version string. Support builds with a known build date use the
	 * version_support format with the version name, build string and a short local date-time.
	 * Everything else uses the version format with the name and build string.
	 */
	public static String getFormattedVersionString()
	{
		Context context = PLApplication.getContext();
		String buildNumber = getBuildString( context );
		String versionName = getVersionName( context );
		
		if( isSupportBuild( context ) )
		{
			DateTime buildDate = getBuildDate( context );
			if( buildDate != null )
			{
				String s = DateUtil.formatDateTime( buildDate, DateTimeFormat.shortDateTime().withZone( DateTimeZone.getDefault() ) );
				buildNumber = context.getString( R.string.version_support, versionName, buildNumber, s );
			}
			else
				buildNumber = context.getString( R.string.version, versionName, buildNumber );
		}
		else
			buildNumber = context.getString( R.string.version, versionName, buildNumber );

		return buildNumber;
	}
	
	/**
	 * Reads the rotation in degrees, first from the MediaStore orientation column. When that query
	 * is unavailable (a null cursor or an IllegalArgumentException), it falls back to the file's
	 * EXIF tag. It maps only 90, 180 and 270 and treats everything else, mirrored orientations
	 * included, as 0.
	 */
	public static int getImageRotation( Context context, Uri uri )
	{
		Cursor c;
		try
		{
			c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		}
		catch ( IllegalArgumentException e ) {
			c = null;
		}
		
		int rotation = 0;
		
		if( c != null )
		{
			// Exactly one row means a usable answer; zero or several rows leave the rotation at 0.
			if( c.getCount() == 1 ) // retrieved value
			{
				if( c.moveToFirst() ) 
				{
					try {
						rotation = c.getInt(0);
					}
					catch ( CursorIndexOutOfBoundsException e ) {
						// Keep orientation the same
					}
				} 
			}
		} 
		else // can't inspect value, check itself
		{
			// EXIF is read from uri.getPath(), so the fallback only finds files whose URI path is
			// a real filesystem path.
			ExifInterface ei;
			try 
			{
				ei = new ExifInterface( uri.getPath() );
				int orientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, 
						ExifInterface.ORIENTATION_NORMAL );
				
				switch( orientation ) 
			    {
			       case ExifInterface.ORIENTATION_ROTATE_90:
			    	   rotation = 90;
			           break;
			       case ExifInterface.ORIENTATION_ROTATE_180:
			    	   rotation = 180;
			           break;
			       case ExifInterface.ORIENTATION_ROTATE_270:
			    	   rotation = 270;
			           break;
			    }
			} 
			catch( IOException e ) 
			{
				e.printStackTrace();
			}
		}

		if( c != null )
			c.close();

		return rotation;
	}
	
	/**
	 * The user's chosen language wins; otherwise the device locale's language code, such as "en",
	 * is returned.
	 */
	public static String getLanguageID()
	{
		String selectedLanguageID = SettingsManager.getString( Setting.SelectedLanguageID, "" );
		if( validateString( selectedLanguageID ) == false )
		{
			Resources res = PLApplication.getContext().getResources();
			Configuration conf = res.getConfiguration();
			selectedLanguageID = conf.locale.getLanguage();
		}
		
		return selectedLanguageID;
	}

	/**
	 * Splits a valid JSONArray string into a Java list of objects.
	 * @return List of the array's values; empty if the string cannot be parsed.
	 */
	public static List<Object> getListFromJsonArrayString( String data )
	{
		// Keeps the elements read before any error; text that is not a JSON array gives an empty
		// list.
		List<Object> objects = new ArrayList<>();
		try
		{
			JSONArray array = new JSONArray( data );

			for( int i = 0; i < array.length(); i ++ )
			{
				objects.add( array.get( i ) );
			}
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		return objects;


	}
	
	public static String getLoginID()
	{
		return SettingsManager.getString( Setting.LoginID, "" );
	}
	public static void setLoginID( String loginID )
	{
		SettingsManager.setString( Setting.LoginID, loginID );
	}

	public static int getPersonID()
	{
		return SettingsManager.getInteger( Setting.PersonID, 0);
	}
	public static void setPersonID( int personID )
	{
		SettingsManager.setInteger( Setting.PersonID,personID);
	}

	/**
	 * Loads the login organization by ID; with no stored login organization, the ID is -1.
	 */
	public static Organization getLoginOrg()
	{
		Integer orgID = getLoginOrgID();
		return DatabaseUtil.queryForId( Organization.class, orgID.intValue() );
	}
	
	/**
	 * -1 marks that no login organization is stored.
	 */
	public static Integer getLoginOrgID()
	{
		return SettingsManager.getInteger( Setting.LoginOrganization, -1 );
	}
	
	public static DateTimeZone getLoginOrgTimezone()
	{
		return DateUtil.getLoginOrgTimezone();
	}
	
	public static String getMarket()
	{
		return SettingsManager.getString( Setting.Market, "K12" );
	}
	
	/**
	 * Null when not logged in; otherwise the account row for the stored account ID.
	 */
	public static Account getMyAccount()
	{
		if( isLoggedIn() )
			return DatabaseUtil.queryForId( Account.class, getMyAccountID() );
		
		return null;
	}
	
	public static int getMyAccountID()
	{
		return SettingsManager.getInteger( Setting.MyAccountID, 0 );
	}
	public static void setMyAccountID( int accountID )
	{
		SettingsManager.setInteger( Setting.MyAccountID, accountID );
	}
	
	/**
	 * Stored labels win. The defaults depend on the market: "School"/"Schools" for K12 and
	 * "Organization"/"Organizations" otherwise.
	 */
	public static String getOrgLabel( boolean plural )
	{
		if( plural )
			return SettingsManager.getString( Setting.OrgLabelPlural, "K12".equals( getMarket() ) ? "Schools" : "Organizations" );
		return SettingsManager.getString( Setting.OrgLabel, "K12".equals( getMarket() ) ? "School" : "Organization" );
	}
	
	/**
	 * Branded builds take the name from a string resource, and others from settings, empty when
	 * unset.
	 */
	public static String getOrgName()
	{
		return isBranded() ? PLApplication.getContext().getString( R.string.organization_name ) : SettingsManager.getString( Setting.OrgName, "" );
	}
	public static void setOrgName( String orgName )
	{
		SettingsManager.setString( Setting.OrgName, orgName );
	}

	/**
	 * Null when there is no PackageManager or the package lookup fails.
	 */
	public static PackageInfo getPackageInfo( Context context )
	{
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		
		if( manager != null )
		{
			try
			{
				info = manager.getPackageInfo( context.getPackageName(), 0 );
			}
			catch( PackageManager.NameNotFoundException e )
			{
				info = null;
			}
		}
		
		return info;
	}

	/**
	 * Resolves a content or file URI to a filesystem path where it can. Document URIs are handled
	 * per provider, other content URIs read the "_data" column, file URIs return their path, and
	 * anything else gives null.
	 */
	public static String getPathFromUri( Context context, Uri uri )
	{
		final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
 
		// DocumentProvider
		if (isKitKat && DocumentsContract.isDocumentUri(context, uri))
		{
			String[] split;
			
		    // ExternalStorageProvider
		    if( isExternalStorageDocument( uri ) )
		    {
		        // External storage IDs look like "primary:DCIM/a.jpg", which maps to <external
		        // storage>/DCIM/a.jpg. Non-primary volumes fall through to the general content
		        // lookup below.
		        final String docId = DocumentsContract.getDocumentId( uri );
		        split = docId.split( ":" );
		        final String type = split[0];
		 
		        if( "primary".equalsIgnoreCase( type ) )
		        	return Environment.getExternalStorageDirectory() + "/" + split[1];

		    }
		    // DownloadsProvider
		    else if( isDownloadsDocument( uri ) )
		    {
		        final String id = DocumentsContract.getDocumentId( uri );
		        // Download document IDs are numeric and are re-addressed under the public
		        // downloads content URI; Long.valueOf throws NumberFormatException for a
		        // non-numeric ID.
		        final Uri contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) );
		        return getDataColumn( context, contentUri, null, null );
		    }
		    // MediaProvider
		    else if( isMediaDocument( uri ) )
		    {
		        // Media IDs look like "image:42": the type picks the MediaStore table, and the
		        // number selects the row by _id. An unknown type leaves contentUri null.
		        final String docId = DocumentsContract.getDocumentId( uri );
		        split = docId.split( ":" );
		        final String type = split[0];
		 
		        Uri contentUri = null;
		        if( "image".equals( type ) )
		            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		        else if( "video".equals( type ))
		            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		        else if( "audio".equals( type ))
		            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		 
		        final String selection = "_id=?";
		        final String[] selectionArgs = { split[1] };
		 
		        return getDataColumn( context, contentUri, selection, selectionArgs );
		    }
		}

		// MediaStore (and general)
		if( "content".equalsIgnoreCase( uri.getScheme() ) )
		{
			// Plain content URIs, including non-primary external storage documents, are read
			// through the _data column.
			return getDataColumn( context, uri, null, null );
		}
		// File
		else if( "file".equalsIgnoreCase( uri.getScheme() ))
		{
			return uri.getPath();
		}

		return null;
	}
	
	/**
	 * Prefers the network provider, then GPS, among the enabled providers, and returns null when
	 * neither is enabled. A null lm is replaced by the system location service.
	 */
	public static String getPreferredLocationProvider( Context context, LocationManager lm )
	{
		if( lm == null )
			lm = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		
		List<String> providers = lm.getProviders( true );
		String locationProvider = null;
		
		if( providers.contains( LocationManager.NETWORK_PROVIDER ) )
		{
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
		else if( providers.contains( LocationManager.GPS_PROVIDER ) )
		{
			locationProvider = LocationManager.GPS_PROVIDER;
		}
		
		return locationProvider;
	}
	
	/**
	 * Indeterminate dialog that never closes on an outside tap; whether the back button dismisses
	 * it follows cancelable. The caller must show and dismiss it.
	 */
	public static ProgressDialog getProgressDialog( Context context, String message, boolean cancelable )
	{
		ProgressDialog d = new ProgressDialog( context );
		d.setCanceledOnTouchOutside( false );
		d.setCancelable( cancelable );
		d.setIndeterminate( true );
		d.setMessage( message );
		return d;
	}

	/**
	 * Delegates to the enum's own fields; callers cast the Object result.
	 */
	public static Object getResourceInfo( Resource resource, ResourceSetting setting )
	{
		return resource.getInfo( setting );
	}

	/**
	 * Switch-based table of the same settings, kept apart from the enum fields. Each case
	 * overrides some of the defaults (GET, 60 minutes, null URL, null key), and resources with no
	 * case keep all four defaults.
	 */
	public static Object getResourceInfoOld( Resource resource, ResourceSetting setting )
	{
		String lastFetchedKey = null;
		int staleMinutes = 60;
		String url = null;
		HttpMethod method = HttpMethod.GET;

		switch( resource )
		{
		case ACCOUNTS:
			lastFetchedKey = "accounts";
			url = "/accounts";
			break;
		case ACCOUNTS_SEARCH:
			lastFetchedKey = "accounts_search";
			url = "/accounts/search";
			break;
		case ACCOUNT:
			lastFetchedKey = "account";
			url = "/accounts/%1$s";
			break;
		case ACCOUNT_ASSIGNMENTS:
			lastFetchedKey = "account_assignments";
			url = "/accounts/%1$s/assignments";
			break;
		case ACCOUNT_ATTENDANCE:
			lastFetchedKey = "account_attendance";
			url = "/accounts/%1$s/attendance";
			break;
		case ACCOUNT_CLASS:
			lastFetchedKey = "account_class";
			url = "/accounts/%1$s/classes/%2$s";
			break;
		case ACCOUNT_CLASSES:
			lastFetchedKey = "account_classes";
			url = "/accounts/%1$s/classes";
			break;
		case ACCOUNT_LIBRARY:
			lastFetchedKey = "library";
			url = "/accounts/%1$s/library";
			break;
		case ACCOUNT_DELIVERY_ADDRESS_CREATE:
			method = HttpMethod.POST;
			url = "/accounts/%1$S/deliveryAddresses/";
			break;
		case ACCOUNT_DELIVERY_ADDRESS_DELETE:
			method = HttpMethod.DELETE;
			url = "/accounts/%1$S/deliveryAddresses/%2$s";
			break;
		case ACCOUNT_DELIVERY_ADDRESS_UPDATE:
			method = HttpMethod.PUT;
			url = "/accounts/%1$S/deliveryAddresses/%2$s";
			break;
		case ACCOUNT_PROFILE_PICTURE_UPDATE:
			method = HttpMethod.PUT;
			url = "/accounts/%1$s/profilePicture";
			break;
		case ACCOUNT_PROFILE_PICTURE_DELETE:
			method = HttpMethod.DELETE;
			url = "/accounts/%1$s/profilePicture";
			break;
		case ACCOUNT_UPDATE:
			method = HttpMethod.PUT;
			lastFetchedKey = "account";
			url = "/accounts/%1$s";
			break;
		case ALERT_TRIGGERS:
			lastFetchedKey = "alert_triggers";
			staleMinutes = 5;
			url = "/alerts/triggers";
			break;
		case ALERT_TRIGGERS_DELETE:
			method = HttpMethod.DELETE;
			lastFetchedKey = "alert_triggers_delete";
			url = "/alerts/triggers";
			break;
		case ALERT_TRIGGERS_PUT:
			method = HttpMethod.PUT;
			lastFetchedKey = "alert_triggers_put";
			url = "/alerts/triggers";
			break;
		case ALERT_MARK_READ:
			method = HttpMethod.PUT;
			url = "/alerts/%1$s";
			break;
		case ALERTS:
			url = "/alerts";
			lastFetchedKey = "alerts";
			break;
		case ALERTS_COUNT:
			url = "/alerts";
			lastFetchedKey = "alerts_count";
			break;
		case ALERTS_DELETE:
			method = HttpMethod.DELETE;
			url = "/alerts";
			lastFetchedKey = "alerts_delete";
			break;
		case ALERTS_MARK_READ:
			method = HttpMethod.PUT;
			url = "/alerts";
			lastFetchedKey = "alerts_mark_read";
			break;
		case BATCHES_GET:
			lastFetchedKey = "batches_get";
			url = "/batches";
			break;
		case BATCH_CREATE:
			method = HttpMethod.POST;
			lastFetchedKey = "batches_create";
			url = "/batches";
			break;
		case BATCHES_DEFAULT_OPTIONS:
			url = "/batches/defaultOptions";
			lastFetchedKey = "batches_default";
			break;
		case BATCH_INFO:
			lastFetchedKey = "batch_info";
			url = "/batches/%1$s";
			break;
		case BATCH_PROGRESS:
			url = "/batches/%1$s/progress";
			lastFetchedKey = "batch_progress";
			break;
		case BATCH_SAMPLE:
			url = "/batches/%1$s/sample";
			lastFetchedKey = "batch_sample";
			break;
		case BATCH_SAMPLE_AUDIO:
			url = "/batches/%1$s/sampleAudio";
			lastFetchedKey = "batch_sample_audio";
			break;
		case BATCH_UPDATE:
			method = HttpMethod.PUT;
			url = "/batches/%1$s";
			break;
		case BUSINESS:
			url = "/business/%1$s";
			lastFetchedKey = "business";
			break;
		case BUSINESSES:
			url = "/business";
			lastFetchedKey = "businesses";
			break;
		case BUSINESSES_SEARCH:
			url = "/business/search";
			lastFetchedKey = "business_search";
			break;
		case BUSINESSES_TAGS:
			url = "/business/tag";
			lastFetchedKey = "business_tags";
			break;
		case BUSINESSES_TYPES:
			url = "/business/type";
			lastFetchedKey = "business";
			break;
		case CALENDARS:
			// The calendar window is read from an integer resource each time this is called.
			staleMinutes = PLApplication.getContext().getResources().getInteger( R.integer.calendar_refresh_frequency_minutes );
			lastFetchedKey = "calendars";
			url = "/calendars";
			break;
		case CALENDARS_VALIDITY:
			url = "/calendars/validity";
			lastFetchedKey = "calendars_validity";
			break;
		case CALENDAR_EVENTS:
			lastFetchedKey = "calendars_events";
			staleMinutes = PLApplication.getContext().getResources().getInteger( R.integer.calendar_refresh_frequency_minutes );
			url = "/calendars/events";
			break;
		case CALENDAR_ORGS:
			lastFetchedKey = "calendar_organization";
			url = "/calendars/organizationIDs";
			break;
		case CALENDAR_TRACKS_EVENTS:
			lastFetchedKey = "calendar_tracks_events";
			url = "/calendars/tracks/%1$s/events";
			break;
		case COMMUNITY_MEDIA:
			lastFetchedKey = "community_media";
			url = "/community/media";
			break;
		case COMMUNITY_MEDIA_ORGS:
			lastFetchedKey = "community_media_orgs";
			url = "/community/media/sources/organizationIDs";
			break;
		case COMMUNITY_MEDIA_SOURCES:
			lastFetchedKey = "community_media_sources";
			url = "/community/media/sources";
			break;
		case DEPRECATED:
			lastFetchedKey = "deprecated";
			staleMinutes = Constants.one_day_in_minutes;
			url = "/apiDeprecated";
			break;
		case DEVICE_TOKEN_DELETE:
			method = HttpMethod.DELETE;
			lastFetchedKey = "device_token_remove";
			url = "/deviceToken";
			break;
		case DEVICE_TOKEN_POST:
			method = HttpMethod.POST;
			lastFetchedKey = "device_token_add";
			url = "/deviceToken";
			break;
		case DEVICE_TOKEN_PUT:
			method = HttpMethod.PUT;
			lastFetchedKey = "device_token_update";
			url = "/deviceToken";
			break;
		case DIRECTORY:
			lastFetchedKey = "directory";
			url = "/directories/%1$s";
			break;
		case FEEDS:
			url = "/feeds";
			lastFetchedKey = "feeds";
			break;
		case FEEDS_ORGS:
			url = "/feeds/organizationIDs";
			lastFetchedKey = "feed_organizations";
			break;
		case FEEDS_VALIDITY:
			url = "/feeds/validity";
			lastFetchedKey = "feeds_validity";
			break;
		case FEED_ENTRIES:
			url = "/feeds/entries";
			lastFetchedKey = "feed_entries";
			break;
		case FEED_ENTRY_IDS:
			url = "/feeds/entries/ids";
			lastFetchedKey = "feed_entry_ids";
			break;
		case HOME_SCREEN:
			lastFetchedKey = "home_screen";
			url = "/community/app/home";
			break;
		case INBOX:
			url = "/inbox";
			lastFetchedKey = "inbox";
			break;
		case INBOX_MESSAGE:
			url = "/inbox/%1$s";
			lastFetchedKey = "inbox_message";
			break;
		case INBOX_MESSAGE_AUDIO:
			url = "/inbox/%1$s/audio";
			lastFetchedKey = "inbox_message_audio";
			break;
		case INBOX_MESSAGE_DELETE:
			method = HttpMethod.DELETE;
			url = "/inbox/%1$s";
			lastFetchedKey = "inbox_message_delete";
			break;
		case INBOX_MESSAGE_MARK_READ:
			method = HttpMethod.PUT;
			url = "/inbox/%1$s/markAsRead";
			lastFetchedKey = "inbox_message_mark_read";
			break;
		case LINKS:
			url = "/customLinks";
			lastFetchedKey = "links";
			break;
		case LINKS_ORGS:
			url = "/customLinks/organizationIDs";
			lastFetchedKey = "links";
			break;
		case LINKS_VALIDITY:
			url = "/customLinks/validity";
			lastFetchedKey = "links_validity";
			break;
		case LOGIN:
			url = "/user";
			lastFetchedKey = "login";
			break;
		case LOGIN_FACEBOOK:
			method = HttpMethod.POST;
			url = "/facebookAuthentication";
			lastFetchedKey = "login_facebook";
			break;
		case LOGIN_GOOGLE:
			method = HttpMethod.POST;
			url = "/googleAuthentication";
			lastFetchedKey = "login_google";
			break;
		case MESSAGE_NEW:
			method = HttpMethod.POST;
			lastFetchedKey = "message";
			url = "/messages";
			break;
		case MESSAGE_UPDATE:
			method = HttpMethod.PUT;
			lastFetchedKey = "message";
			url = "/messages/%1$s";
			break;
		case MESSAGE_DELETE:
			method = HttpMethod.DELETE;
			lastFetchedKey = "message";
			url = "/messages/%1$s";
			break;
		case MESSAGES:
			lastFetchedKey = "messages";
			url = "/messages";
			break;
		case MESSAGE_INFO:
			lastFetchedKey = "message";
			url = "/messages/%1$s";
			break;
		case MESSAGE_AUDIO:
			lastFetchedKey = "message";
			url = "/messages/%1$s/audio";
			break;
		case MESSAGE_LOCALIZED_CONTENT:
			lastFetchedKey = "message";
			url = "/messages/%1$s/%1$s/content";
			break;
		case ORG_MAP_SEARCH:
			url = "/organizations/search/map";
			break;
		case ORG_STATUS_UPDATE:
			method = HttpMethod.PUT;
			url = "/organizations/statuses";
			break;
		case PASSCODE_LOGIN:
			lastFetchedKey = "passcodeLogin";
			url = "/user/passcodelogin";
			break;
		case RECIPIENTS:
			lastFetchedKey = "recipients";
			url = "/recipients";
			break;
		case RECIPIENTS_COUNT:
			method = HttpMethod.POST;
			lastFetchedKey = "recipients-count";
			url = "/recipients/count";
			break;
		case SCHOOLS:
			lastFetchedKey = "schools";
			staleMinutes = Constants.one_day_in_minutes;
			url = "/organizations";
			break;
		case SCHOOL_INFO:
			lastFetchedKey = "school_info";
			url = "/organizations/info";
			break;
		case SCHOOL_SEARCH:
			lastFetchedKey = "school_search";
			url = "/schools";
			break;
		case SOCIABILITY_ACCOUNTS:
			lastFetchedKey = "sociability_accounts_fetched";
			url = "/socialMedia/accounts";
			break;
		case SOCIABILITY_ACTIVITY:
			url = "/socialMedia/activity";
			break;
		case SOCIABILITY_GUIDE:
			lastFetchedKey = "sociability_guidelines_fetched";
			staleMinutes = Constants.one_day_in_minutes;
			url = "/socialMedia/guidelines";
			break;
		case SOCIABILITY_ORGANIZATIONS:
			lastFetchedKey = "sociability_organizations_fetched";
			url = "/socialMedia/organizations";
			break;
		case STREAM:
			method = HttpMethod.POST;
			lastFetchedKey = "stream";
			staleMinutes = 5;
			url = "/community/stream";
			break;
		case STREAM_PAGED:
			method = HttpMethod.POST;
			url = "/stream";
			break;
		case SUPER_BIO:
			lastFetchedKey = "super_bio";
			url = "/accounts/superintendent/bio";
			break;
		case SUBMIT_TIP:
			method = HttpMethod.POST;
			lastFetchedKey = "submit_tip";
			url = "/tipline/entries";
			break;
		case SURVEYS:
			url = "/surveys";
			lastFetchedKey = "surveys";
			break;
		case SURVEY_INFO:
			url = "/surveys/%1$s";
			lastFetchedKey = "surveys";
			break;
		case SURVEY_SUBMIT:
			method = HttpMethod.POST;
			lastFetchedKey = "";
			url = "/surveys";
			break;
		case TEST_CALL:
			method = HttpMethod.POST;
			lastFetchedKey = "test_call";
			url = "/testCall";
			break;
		case TEST_CALL_INFO:
			lastFetchedKey = "test_call";
			url = "/testCall/%1$s";
			break;
		case TEST_CALL_CANCEL:
			method = HttpMethod.DELETE;
			lastFetchedKey = "test_call";
			url = "/testCall/%1$s";
			break;
		case TOP_STORIES:
			lastFetchedKey = "top_stories";
			url = "/community/app/topStories";
			break;
		case TRANSLATION_LANGUAGES:
			lastFetchedKey = "translation_languages";
			staleMinutes = 2880;
			url = "/translation/languages";
			break;
		case USER_INFO:
			lastFetchedKey = "user";
			url = "/user";
			break;
		case USER_LOGOUT:
			method = HttpMethod.DELETE;
			lastFetchedKey = "user";
			url = "/user/logout";
			break;
		case VERIFY_OTP:
			lastFetchedKey = "verifyOtp";
			url = "/verifyOtp";
			break;
		default:
			break;
		}

		switch( setting )
		{
		case LAST_FETCHED_KEY:
			return lastFetchedKey;
		case STALE_MINUTES:
			return staleMinutes;
		case RESOURCE_URL:
			return url;
		case HTTP_METHOD:
			return method;
		case SUCCESS_CODE:
			return 200;
		default:
			break;
		}

		return null;
	}
	
	/**
	 * Size of the default display in pixels, or (0, 0) when no WindowManager is available.
	 */
	public static Point getScreenSize()
	{
		WindowManager wm = (WindowManager) PLApplication.getContext().getSystemService( Context.WINDOW_SERVICE );
		Point screenSize = new Point();
		
		if( wm != null )
			wm.getDefaultDisplay().getSize( screenSize );
		
		return screenSize;
	}
	
	/**
	 * Reads a text file and joins its lines with no separator, so "a\nb" becomes "ab". A missing
	 * file gives the empty string; a file that exists but cannot be opened gives null.
	 */
	public static String getStringFromFile( File filePath )
	{
		String fileData;
		if (filePath.exists())
		{
			Scanner scanner;
			try {
				scanner = new Scanner(filePath);
			} catch (FileNotFoundException e) {
				return null;
			}
			fileData = "";

			while (scanner.hasNextLine()) {
				fileData += scanner.nextLine();
			}
			scanner.close();
		}
		else
			fileData = "";
		
		return fileData;
	}
	
	/**
	 * Accumulated duration in nanoseconds for tag, or 0 when nothing was recorded.
	 */
	public static long getTiming( String tag )
	{
		if( timings.containsKey( tag ) )
			return timings.get( tag );
		
		return 0;
	}
	
	/**
	 * The key is the last-fetched key followed by the qualifiers, joined with "-" and skipping
	 * nulls; for example, ACCOUNT with qualifier 42 reads "account-42". A stored 0 means never set
	 * and yields null, which isResourceStale treats as stale.
	 */
	public static DateTime getUpdateTime( Resource resource, Object... qualifiers ) {
		List<Object> params = newLinkedList( getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY ) );
		Collections.addAll( params, qualifiers );
		String key = Joiner.on( "-" ).skipNulls().join( params );
		Long value = updatedTimes.getLong( key, 0 );

		if( value == 0 )
			return null;
		
		return new DateTime( value );
	}
	
	/**
	 * Returns the preferences holding the resource updated times.
	 */
	protected static SharedPreferences getUpdatedTimes()
	{
		return updatedTimes;
	}
	
	/**
	 * A null intent, one without an action, or a capture action counts as a camera result, and the
	 * method returns the URI of the cache file the camera was told to write; otherwise it returns
	 * the picked item's URI. Android N and later need a FileProvider content URI (authority =
	 * package + ".provider") instead of a file URI.
	 */
	public static Uri getUriFromAddImageIntent( Intent data, String pathName )
	{
		Uri selectedImageUri;
		boolean isCamera = ( data == null ||data.getAction() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()) || MediaStore.ACTION_VIDEO_CAPTURE.equals(data.getAction()) );

		if( isCamera )
		{
			Context context = PLApplication.getContext();
			File fileOut = getCachedFile( pathName );
			if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N )
				selectedImageUri = Uri.fromFile( fileOut );
			else
				selectedImageUri = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", fileOut );
		}
		else
			selectedImageUri = data.getData();
		
		return selectedImageUri;
	}

	public static String getVersionName( Context context )
	{
		String versionName = "";
		PackageInfo info = getPackageInfo( context );
		
		if( info != null )
		{
			versionName = info.versionName;
		}
		
		return versionName;
	}

	public static String getVersionName()
	{
		return getVersionName( PLApplication.getContext() );
	}

	/**
	 * Branded builds take the host from a string resource, and others from settings, null when
	 * unset.
	 */
	public static String getVirtualHost()
	{	

		return isBranded() ? PLApplication.getContext().getString( R.string.virtual_host ) : SettingsManager.getString( Setting.VirtualHost, null );
	}
	/**
	 * Stores the host and updates the analytics user property to match.
	 */
	public static void setVirtualHost( String virtualHost )
	{
		SettingsManager.setString( Setting.VirtualHost, virtualHost );

		analyticsSetVirtualHost();
	}

	/**
	 * Posts the hide request to the view's queue so that it runs after pending UI work; does
	 * nothing when the view has no context.
	 */
	public static void hideSoftKeyboard( final View view )
	{
		final Context context = view.getContext();
		if( context != null ) {
			final InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
			view.post( new Runnable() {
				public void run() {
					imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
				}
			} );
		}
	}

	/**
	 * Returns the contents of an HTML string between the body tags.
	 *
	 * @param html The html string you would render in a WebView
	 * @return The html content between <body></body>, or the input if there is no body
	 */
	public static String htmlBody( String html )
	{
	   	// create a string representation of the page body
	   	if( htmlBodyMatcher == null )
	    	htmlBodyMatcher = htmlBodyPattern.matcher( html );
	   	else
	   		htmlBodyMatcher = htmlBodyMatcher.reset( html );

	   	// Returns the body content, or the input unchanged when no <body>...</body> pair is found;
	   	// for example, "<html><body class=\"x\">Hi</body></html>" gives "Hi".
	   	if( htmlBodyMatcher.find() )
	    	html = htmlBodyMatcher.group( 1 );

		return html;
	}

	/**
	 * Reads with the platform's default charset and drops line breaks, so "a\nb" becomes "ab"; the
	 * stream is not closed here.
	 */
	public static String inputStreamToString( InputStream is ) throws IOException
	{
		StringBuilder out = new StringBuilder();
		String line;
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		while( (line = reader.readLine()) != null )
			out.append( line );
		
		return out.toString();
	}

	/**
	 * Converts each entry with getInt. The first entry that cannot be read as an int stops the
	 * conversion, and the values read so far are returned; null input gives an empty list.
	 */
	public static List<Integer> integerListFromJSONArray( JSONArray jsonArray ) {
		List<Integer> result = new ArrayList<>();
		if( jsonArray != null )
		{
			try
			{
				for( int i = 0; i < jsonArray.length(); i ++ )
				{
					result.add( jsonArray.getInt( i ) );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads the is_admin boolean resource, which is fixed per build; isMCAApp returns its
	 * negation.
	 */
	public static boolean isAdminApp()
	{
		return PLApplication.getContext().getResources().getBoolean( R.bool.is_admin );
	}
	public static boolean isMCAApp()
	{
		return !PLApplication.getContext().getResources().getBoolean( R.bool.is_admin );
	}
	/**
	 * True only when both the is_mcs and is_admin resources are true.
	 */
	public static boolean isAdminMcs(){
		return PLApplication.getContext().getResources().getBoolean( R.bool.is_mcs ) && PLApplication.getContext().getResources().getBoolean( R.bool.is_admin );

	}
	public static boolean isParentApp() {
		return PLApplication.getContext().getPackageName().equals( "com.melnofen.community.classroomparent" );
	}

	public static boolean isBCHQApp() {
		return PLApplication.getContext().getPackageName().startsWith( "com.parentlink.admin" );
	}
	
	public static boolean isBranded()
	{
		return PLApplication.getContext().getResources().getBoolean( R.bool.is_branded );
	}
	
	/**
	 * True when the device reports a back or a front camera.
	 */
	public static boolean isCameraAvailable( Context context )
    {
		boolean available = false;
		PackageManager manager = context.getPackageManager();
    	if( manager != null )
    	{
        	available = manager.hasSystemFeature( PackageManager.FEATURE_CAMERA )
        				|| manager.hasSystemFeature( PackageManager.FEATURE_CAMERA_FRONT );
    	}

    	return available;
    }
	
	public static boolean isDeveloperMode()
	{
		return SettingsManager.getBoolean( Setting.DeveloperMode, false );
	}
	public static void setDeveloperMode( boolean developerMode )
	{
		SettingsManager.setBoolean( Setting.DeveloperMode, developerMode );
	}
	public static boolean isBadgeCountUpdate()
	{
		return SettingsManager.getBoolean( Setting.IsBadgeCount, false );
	}
	public static void setBadgeCountUpdate( boolean isBadge )
	{
		SettingsManager.setBoolean( Setting.IsBadgeCount, isBadge );
	}
	public static boolean isResendOTP()
	{
		return SettingsManager.getBoolean( Setting.IsResendOTP, false );
	}
	public static void setResendOTP( boolean isResendOTP )
	{
		SettingsManager.setBoolean( Setting.IsResendOTP, isResendOTP );
	}
	public static boolean isOTPRequest()
	{
		return SettingsManager.getBoolean( Setting.IsOTPRequest, false );
	}
	public static void setOTPRequest( boolean isOTPRequest )
	{
		SettingsManager.setBoolean( Setting.IsOTPRequest, isOTPRequest );
	}
	public static boolean isOTPRequestTask()
	{
		return SettingsManager.getBoolean( Setting.IsOTPRequestTask, false );
	}
	public static void setOTPRequestTask( boolean isOTPRequestTask )
	{
		SettingsManager.setBoolean( Setting.IsOTPRequestTask, isOTPRequestTask );
	}
	public static String getLoginField()
	{
		return SettingsManager.getString( Setting.LoginField, "" );
	}
	public static void setLoginField( String loginOption )
	{
		SettingsManager.setString( Setting.LoginField, loginOption );
	}

	public static int getReachBadgeCount()
	{
		return SettingsManager.getInteger( Setting.ReachBadgeCount, 0 );
	}

	public static void setReachBadgeCount( int reachBadgeCount )
	{
		SettingsManager.setInteger( Setting.ReachBadgeCount, reachBadgeCount );
	}

	public static String getReachDomainUrl()
	{
		return SettingsManager.getString( Setting.ReachDomainUrl, "" );
	}
	public static void setReachDomainUrl( String url )
	{
		SettingsManager.setString( Setting.ReachDomainUrl, url );
	}

	/**
	 * @param uri
	 *            Uri to check
	 * @return Whether the Uri authority is DownloadsProvider
	 */
	public static boolean isDownloadsDocument( Uri uri )
	{
		return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
	}
	/**
	 * @param uri
	 *            Uri to check
	 * @return Whether the Uri authority is ExternalStorageProvider
	 */
	public static boolean isExternalStorageDocument( Uri uri )
	{
		return "com.android.externalstorage.documents".equals( uri.getAuthority() );
	}
	
	/**
	 * Checks whether a connection to the API base URL can be opened. When no virtual host is
	 * stored, vh is stored just long enough to build the URL and then deleted, so a valid existing
	 * host takes precedence over vh. Any exception, including a URL that does not open as HTTPS,
	 * returns false.
	 */
	public static Boolean isHostReachable(String vh)
	{	
		try
		{
			boolean paused = false;

			if( !validateString( getVirtualHost() ) )
			{
				paused = true;
				setVirtualHost( vh );
			}

			URL url = null;
			url = Api.buildRequestURL("", null, true);
			if( paused )
				SettingsManager.delete( Setting.VirtualHost );

			// Open a connection to the URL.  If the device is not connecting to the net, this will throw an exception.
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			// This is called ONLY to determine if the connection can be made.
			conn.connect();
			// Only whether connect() succeeds matters; no request body or response is read.
			conn.disconnect();
			return true;
		}
		catch( Exception e )
		{
			PLLog.printStackTrace( e );
		}
		
		return false;
	}

	/**
	 * True when at least one activity handles action with the default category.
	 */
	public static boolean isIntentAvailable( Context context, String action )
	{
		boolean intentAvailable = false;
		PackageManager manager = context.getPackageManager();

		if( manager != null )
		{
			Intent intent = new Intent( action );
			List<ResolveInfo> list = manager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
			intentAvailable = list.size() > 0;
		}
		
		return intentAvailable;
	}

	public static boolean isK12Market()
	{
		return "K12".equals( getMarket() );
	}
	
	/**
	 * Checks the loading flag for a plain string key. Keys may overlap with resource-based keys.
	 */
	public static boolean isLoading( String key )
	{
		return loadingFlags.getBoolean( key, false );
	}

	/**
	 * Reads the flag under the key built from the last-fetched key and the qualifiers; false when
	 * never set.
	 */
	public static boolean isLoading( Resource resource, Object... qualifiers )
	{
        String key =(String) getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY );
		key = Joiner.on( "-" ).skipNulls().join( key, qualifiers );
		return loadingFlags.getBoolean( key, false );
	}
	
	public static boolean isLocationEnabled( Context context, LocationManager lm )
	{
		String locationProvider = getPreferredLocationProvider( context, lm );
		return locationProvider != null;
	}
	
	/**
	 * A stored account ID of 0 means logged out.
	 */
	public static Boolean isLoggedIn()
	{
		return getMyAccountID() != 0;
	}
	
	/**
	 * Login is required for the parent app, when the force_login resource is true, or when the
	 * settings flag is on; a missing resource counts as not forced.
	 */
	public static Boolean isLoginForced()
	{
		try
		{
			return PLUtil.isParentApp() || PLApplication.getContext().getResources().getBoolean( R.bool.force_login ) 
					|| SettingsManager.getBoolean( Setting.CommunityAppRequireLogin, false );
		}
		catch( Resources.NotFoundException e )
		{
			return false;
		}
	}

	/**
	 * @param uri
	 *            Uri to check
	 * @return Whether the Uri authority is MediaProvider
	 */
	public static boolean isMediaDocument( Uri uri )
	{
		return "com.android.providers.media.documents".equals( uri.getAuthority() );
	}
	
	/**
	 * Checks the stored set of organization IDs, but only while logged in.
	 */
	public static boolean isMyOrg( int orgID )
	{
		if( isLoggedIn() )
			return SettingsManager.getIntegerSet( Setting.MyOrgs ).contains( orgID );
		
		return false;
	}
	
	/**
	 * True when any reported network is both available and connected.
	 */
	public static boolean isNetworkOn() {
		ConnectivityManager service = (ConnectivityManager)PLApplication.getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo[] netInfo = service.getAllNetworkInfo();
        boolean isConnected = false;
        
        if( netInfo != null )
        { 
        	for( NetworkInfo ni : netInfo )
	       	{
	    		if( ni.isAvailable() && ni.isConnected() )
	    			isConnected = true;
	        }
        }
		
        return isConnected;  	
    }
	
	public static boolean isResourceStale( Resource resource, Object... qualifiers )
	{
		DateTime last = getUpdateTime( resource, qualifiers );
		return isResourceStale( resource, last );
	}
	
	/**
	 * Compares in seconds: an overriding setting is used directly as a number of seconds,
	 * otherwise staleMinutes * 60. For example, STREAM (5 minutes) last updated 6 minutes ago has
	 * last + 300 s in the past, so it is stale. A null time is always stale.
	 */
	public static boolean isResourceStale( Resource resource, DateTime lastUpdateTime )
	{
		Integer minutes;
		if( SettingsManager.exists( Setting.OverriddenStaleThreshold ) )
		{
			minutes = SettingsManager.getInteger( Setting.OverriddenStaleThreshold, 1 );
		}
		else
		{
			minutes = (Integer)getResourceInfo( resource, ResourceSetting.STALE_MINUTES ) * 60;
		}

		return lastUpdateTime == null || lastUpdateTime.plusSeconds( minutes ).isBeforeNow();
	}

	/**
	 * Any distribution target other than exactly "release" counts as a support build; the value is
	 * logged at debug level on every call.
	 */
	public static boolean isSupportBuild( Context context )
	{
		String target = context.getString( R.string.distribution_target );
		PLLog.debug( "Distribution Target: " + target );

		return !"release".equals( target );
	}

	/**
	 * Checks whether any activity can handle a video capture intent.
	 */
	public static boolean isVideoIntentAvailable( Context context )
	{
	    return ( new Intent( MediaStore.ACTION_VIDEO_CAPTURE ) ).resolveActivity( context.getPackageManager() ) != null;
	}
	
	/**
	 * Comma-joins list with the shared joiner.
	 */
	public static String join( Iterable list ) 
	{
		return commaJoin.join( list );
	}
	
	/**
	 * First of three chained passes (emails, then phone numbers, then web URLs), each wrapping
	 * matches in the HTML text with <a href> tags.
	 */
	public static String linkifyHtmlForEmail( String html )
	{
        Pattern builtInExpression = Patterns.EMAIL_ADDRESS;
        SpannableString spannable = new SpannableString( html );
        
        // Linkify marks candidate emails with spans. The filter accepts a match at the very start
        // of the text, rejects matches right after '@', and rejects matches inside an <a ...>
        // whose </a> has not appeared yet, so existing links are not wrapped again.
        Linkify.addLinks( spannable, builtInExpression, "mailto:", new Linkify.MatchFilter()
        {
            @Override
            public boolean acceptMatch( CharSequence s, int start, int end )
            {
                if( start == 0 )
                	return true;
                
                if( s.charAt( start - 1 ) == '@' )
                        return false;
                
                String convertedSub = s.subSequence( 0, start ).toString().toLowerCase(); 
                int anchorStart = convertedSub.lastIndexOf( "<a" );
                // linkify unless the match sits inside an unclosed anchor tag
                return anchorStart == -1 || convertedSub.indexOf( "</a>", anchorStart ) != -1;
            }
        }, null );
        
        Object[] spans = spannable.getSpans( 0, spannable.length(), URLSpan.class );
        StringBuilder linkifiedHtml = new StringBuilder( html );
        
        // Replaces spans from last to first, so each insertion leaves the offsets of earlier spans
        // valid.
        for( int i = spans.length - 1; i >= 0; i-- )
        {
                URLSpan span = (URLSpan)spans[i];
                int start = spannable.getSpanStart( span );
                int end = spannable.getSpanEnd( span );
                
                String emailAddress = spannable.subSequence( start, end ).toString();
                String href = emailAddress.contains( ":" ) ? emailAddress : "mailto:" + emailAddress;
                
                linkifiedHtml.replace( start, end, "<a href=\"" + href + "\">" + emailAddress + "</a>" );
        }
        
        return linkifyHtmlForPhone( linkifiedHtml.toString() );
	}
	
	/**
	 * Second pass: wraps phone numbers in tel: links, then hands the result to linkifyHtml.
	 */
	public static String linkifyHtmlForPhone( String html )
	{
        Pattern builtInExpression = Patterns.PHONE;
        SpannableString spannable = new SpannableString( html );
        
        // Filter example: "555-0123" has seven digits and sits outside any tag, so it is linked. A
        // number in an attribute such as width="1234567" comes after an unclosed '<' and is
        // skipped.
        Linkify.addLinks( spannable, builtInExpression, "tel:", new Linkify.MatchFilter()
        {
            @Override
            public boolean acceptMatch( CharSequence s, int start, int end )
            {
                // require at least four digits
                if( s.subSequence( start, end ).toString().replaceAll( "\\D", "" ).length() < 4 )
                	return false;
                
                String convertedSub = s.subSequence( 0, start ).toString();
                int tagStart = convertedSub.lastIndexOf( "<" );
                // skip matches inside an HTML tag
                return tagStart == -1 || convertedSub.indexOf( ">", tagStart ) != -1;
            }
        }, null );
        
        Object[] spans = spannable.getSpans( 0, spannable.length(), URLSpan.class );
        StringBuilder linkifiedHtml = new StringBuilder( html );
        
        for( int i = spans.length - 1; i >= 0; i-- )
        {
                URLSpan span = (URLSpan)spans[i];
                int start = spannable.getSpanStart( span );
                int end = spannable.getSpanEnd( span );
                
                String phoneNumber = spannable.subSequence( start, end ).toString();
                String href = phoneNumber.contains( ":" ) ? phoneNumber : "tel:" + phoneNumber;
                
                linkifiedHtml.replace( start, end, "<a href=\"" + href + "\">" + phoneNumber + "</a>" );
        }
        
        return linkifyHtml( linkifiedHtml.toString() );
	}
	
	public static String linkifyHtml( String html )
	{
		// The negative lookahead rejects a URL followed by '>' within 1000 characters that contain
		// no '<', which is a URL sitting inside a tag, such as an attribute value.
		Pattern builtInExpression = Pattern.compile( Patterns.WEB_URL + "(?![^<]{0,1000}>)" );
		SpannableString spannable = new SpannableString( html );
        
        Linkify.addLinks( spannable, builtInExpression, "http://", new Linkify.MatchFilter()
        {
            @Override
            public boolean acceptMatch( CharSequence s, int start, int end )
            {
                if( start == 0 )
                	return true;
                
                // After any match at the very start of the text has been accepted, matches
                // containing a non-breaking space are rejected, as are those preceded by '@' (the
                // domain part of an email).
                if( s.subSequence( start, end ).toString().contains( "\u00a0" ) )
                	return false;
                
                if( s.charAt( start - 1 ) == '@' )
                        return false;
                
                String convertedSub = s.subSequence( 0, start ).toString().toLowerCase(); 
                int anchorStart = convertedSub.lastIndexOf( "<a" );
                // linkify unless the match sits inside an unclosed anchor tag
                return anchorStart == -1 || convertedSub.indexOf( "</a>", anchorStart ) != -1;
            }
        }, null );
        
        Object[] spans = spannable.getSpans( 0, spannable.length(), URLSpan.class );
        StringBuilder linkifiedHtml = new StringBuilder( html );
        
        for( int i = spans.length - 1; i >= 0; i-- )
        {
                URLSpan span = (URLSpan)spans[i];
                int start = spannable.getSpanStart( span );
                int end = spannable.getSpanEnd( span );
                
                String link = spannable.subSequence( start, end ).toString();
                String href = link.contains( "://" ) ? link : "http://" + link;
                
                linkifiedHtml.replace( start, end, "<a href=\"" + href + "\">" + link + "</a>" );
        }
        
        return linkifiedHtml.toString();
	}
	
	/**
	 * Keeps one task per cache key (URL plus size). A cached, non-empty file is decoded
	 * synchronously on the caller's thread and reported at once, and null is returned. Otherwise a
	 * new LoadBitmapTask is registered in loadBitmapTasks and started on the pooled executor.
	 * Later calls for the same key while it runs only add their callback to that task.
	 */
	public static LoadBitmapTask loadBitmap( String url, int maxWidth, int maxHeight, BitmapLoadedCallback callback, PLActivity activity )
	{
		String key = PLBitmapCache.cacheKey( url, maxWidth, maxHeight );
		LoadBitmapTask task = loadBitmapTasks.get( key );
		
		if( task == null )
		{
			File file = getCachedFile( url );
			// An empty cached file counts as missing and leads to a new task.
			if( file != null && file.exists() && file.length() > 0 )
			{
				Bitmap bm = decodeFile( file, maxWidth, maxHeight );

				if( activity != null )
					activity.bitmapLoaded( key );

				callback.bitmapLoaded( url, bm );
			}
			else
			{
				task = new LoadBitmapTask( url, maxWidth, maxHeight, callback, activity );
				// Registered before starting, so later calls for the same key find it;
				// onPostExecute removes it.
				loadBitmapTasks.put( key, task );
				executePooledAsyncTask(task );
			}
		}
		else
		{
			task.addCallback( callback );
		}

		return task;
	}
	
	/**
	 * Shows the bitmap for url, or falls back to resourceID when the URL is invalid or loading
	 * gives null.
	 */
	public static void loadBitmapIntoImageView( final String url, final ImageView imageView, final int resourceID, final int maxWidth, final int maxHeight, PLActivity activity )
	{
		if( validateString( url ) )
		{
			loadBitmap( url, maxWidth, maxHeight, new BitmapLoadedCallback()
			{
				@Override
				public void bitmapLoaded( String loadedUrl, Bitmap bitmap )
				{
					// Compares URLs, so the callback applies only the bitmap requested with this
					// url.
					if( url.equals( loadedUrl ) )
					{
						if( bitmap != null )
							imageView.setImageBitmap( bitmap );
						else
							imageView.setImageResource( resourceID );
					}
				}
			}, activity );
		}
		else
			imageView.setImageResource( resourceID );
	}
	
	public static void loadingStarted( String key )
	{
		loadingFlags.edit().putBoolean( key, true ).apply();
	}

	/**
	 * Sets the flag under the key built from the last-fetched key and the qualifiers. apply()
	 * writes to disk asynchronously, but later reads through the same preferences see the value at
	 * once.
	 */
	public static void loadingStarted( Resource resource, Object... qualifiers ) {
        String key = (String) getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY );
		key = Joiner.on( "-" ).skipNulls().join( key, qualifiers );
		loadingFlags.edit().putBoolean( key, true ).apply();
	}

	/**
	 * Clears the flag and sends a local LOAD_FINISHED broadcast with the string key under "key".
	 */
	public static void loadingStopped( String key )
	{
		loadingFlags.edit().putBoolean( key, false ).apply();
		Intent intent = new Intent( "LOAD_FINISHED" );
		intent.putExtra( "key", key );
		sendBroadcast( intent );
	}

	/**
	 * Unlike the string overload, the broadcast carries the Resource constant itself under "key"
	 * and the qualifier array under "qualifiers". Receivers must therefore read "key" as either a
	 * String or a Resource.
	 */
	public static void loadingStopped( Resource resource, Object... qualifiers ) {
        String key = (String) getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY );
		key = Joiner.on( "-" ).skipNulls().join( key, qualifiers );
		loadingFlags.edit().putBoolean( key, false ).apply();
		Intent intent = new Intent( "LOAD_FINISHED" );
		intent.putExtra( "key", resource );
		intent.putExtra( "qualifiers", qualifiers );
		sendBroadcast( intent );
	}

	/**
	 * Same stop-at-first-error behavior as integerListFromJSONArray, using getLong.
	 */
	public static List<Long> longListFromJSONArray( JSONArray jsonArray )
	{
		List<Long> result = new ArrayList<>();
		if( jsonArray != null )
		{
			try
			{
				for( int i = 0; i < jsonArray.length(); i ++ )
				{
					result.add( jsonArray.getLong( i ) );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Applies func to each element into a new ArrayList, in order.
	 */
	public static <F,T> ArrayList<T> map( List<F> list, Function<F, T> func )
	{
		ArrayList<T> result = new ArrayList<>();
		for( F f : list )
			result.add( func.apply( f ) );

		return result;
	}

	/**
	 * Results go into a HashSet, so elements that map to equal values collapse; for example, {1,
	 * -1} under absolute value gives {1}.
	 */
	public static <F,T> Set<T> map( Set<F> set, Function<F, T> func )
	{
		Set<T> result = new HashSet<>();
		for( F f : set )
			result.add( func.apply( f ) );

		return result;
	}
	
	/**
	 * Returns the MD5 hash of a string
	 * @param s The string to get the hash for
     */
	public static String md5( final String s )
	{
		// Hex digest of the string's bytes in the platform's default charset. Null input gives
		// null, and an unavailable MD5 algorithm gives the empty string.
		if( s == null )
			return null;

		String retval = "";
		MessageDigest digest;

		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte mdbytes[] = digest.digest();

			// Put the MD5 bytes into the return string
			StringBuilder sb = new StringBuilder();
			for( byte mdbyte : mdbytes )
			{
				// Masks the signed byte to 0..255 and left-pads it to two digits, so byte 0x0F
				// becomes "0f" rather than "f" and the result stays 32 characters.
				String hex = Integer.toHexString( 0xFF & mdbyte );
				while( hex.length() < 2 )
					hex = "0" + hex;

				sb.append( hex );
			}
			retval = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return retval;
	}
	
	/**
	 * Copies any iterable into a new ArrayList.
	 */
	public static <T> ArrayList<T> newArrayList( Iterable<? extends T> iterable )
	{
		ArrayList<T> list = new ArrayList<>();
		for( T t : iterable )
			list.add( t );
		
		return list;
	}

	@SafeVarargs
	public static <T> ArrayList<T> newArrayList( T... items )
	{
		ArrayList<T> list = new ArrayList<>();
		Collections.addAll( list, items );

		return list;
	}
	
	/**
	 * True for the login organization (with 0 as the absent default here) or for any of the user's
	 * organizations.
	 */
	public static boolean newFeedShouldBeSelected( int orgID )
	{
		return SettingsManager.getInteger( Setting.LoginOrganization, 0 ) == orgID || isMyOrg( orgID );
	}
	
	public static <K, V> HashMap<K, V> newHashMap( K key, V value )
	{
		HashMap<K, V> map =new HashMap<>();
		map.put( key, value );
		return map;
	}
	
	public static <T> HashSet<T> newHashSet( Iterable<? extends T> iterable )
	{
		HashSet<T> set = new HashSet<>();
		for( T t : iterable )
			set.add( t );
		
		return set;
	}

	@SafeVarargs
	public static <T> HashSet<T> newHashSet( T... items )
	{
		HashSet<T> set = new HashSet<>();
		Collections.addAll( set, items );

		return set;
	}
	
	public static <T> LinkedList<T> newLinkedList( Iterable<? extends T> iterable )
	{
		LinkedList<T> list = new LinkedList<>();
		for( T t : iterable )
			list.add( t );
		
		return list;
	}

	@SafeVarargs
	public static <T> LinkedList<T> newLinkedList( T... items )
	{
		LinkedList<T> list = new LinkedList<>();
		Collections.addAll( list, items );

		return list;
	}

	/**
	 * Copies into a TreeSet, which sorts by natural order and drops duplicates; the elements must
	 * be Comparable.
	 */
	public static <T> TreeSet<T> newTreeSet( Iterable<? extends T> iterable )
	{
		TreeSet<T> set = new TreeSet<>();
		for( T t : iterable )
			set.add( t );
		
		return set;
	}
	// endregion
	
	public static boolean onMainThread()
	{
		// Compares Looper identities; a thread with no Looper gets null and so counts as off the
		// main thread.
		return Looper.getMainLooper() == Looper.myLooper();
	}
	
	/**
	 * Shows a chooser offering the gallery plus one explicit intent per installed camera app. Each
	 * camera intent is told to write its output to the named cache file, which
	 * getUriFromAddImageIntent later resolves to the same URI. Without a PackageManager nothing is
	 * shown; the result arrives in onActivityResult with resultCode as the request code.
	 */
	public static void openAddImageIntent( Activity activity, String imageName, int resultCode )
	{
		List<Intent> cameraIntents = new ArrayList<>();
		Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		PackageManager packageManager = activity.getPackageManager();
		
		if( packageManager != null )
		{
			List<ResolveInfo> cameraApps = packageManager.queryIntentActivities( captureIntent, 0 );
			for( ResolveInfo app : cameraApps )
			{
				if( app.activityInfo != null )
				{
					String packageName = app.activityInfo.packageName;
					Intent intent = new Intent( captureIntent );
					
					// Component and package are pinned, so each entry launches that exact camera
					// activity.
					intent.setComponent( new ComponentName( app.activityInfo.packageName, app.activityInfo.name ) );
					intent.setPackage( packageName );
					
					Context context = PLApplication.getContext();
					File fileOut = getCachedFile( imageName );
		
					// Before Android N a plain file URI is passed; from N on, a FileProvider
					// content URI is needed to share the file with another app.
					if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N )
						intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( fileOut ) );
					else
						intent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", fileOut ) );
		
					cameraIntents.add( intent );
				}
			}
			
			Intent galleryIntent = new Intent();
			galleryIntent.setType( "image/*" );
			galleryIntent.setAction( Intent.ACTION_GET_CONTENT );
			
			// The gallery intent is the chooser's main target, and the camera intents are added as
			// extra entries.
			Intent chooserIntent = Intent.createChooser( galleryIntent, "Add image from..." );
			
			Parcelable[] intentArray = new Parcelable[cameraIntents.size()];
			cameraIntents.toArray( intentArray );
			
			chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, intentArray );
			activity.startActivityForResult( chooserIntent, resultCode );
		}
	}

	public static void openAddVideoIntent( Activity activity, String videoName, int resultCode )
	{
		List<Intent> cameraIntents = new ArrayList<>();
		Intent captureIntent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
		PackageManager packageManager = activity.getPackageManager();
		
		if( packageManager != null )
		{
			List<ResolveInfo> cameraApps = packageManager.queryIntentActivities( captureIntent, 0 );
			for( ResolveInfo app : cameraApps )
			{
				if( app.activityInfo != null )
				{
					String packageName = app.activityInfo.packageName;
					Intent intent = new Intent( captureIntent );
					
					intent.setComponent( new ComponentName( app.activityInfo.packageName, app.activityInfo.name ) );
					intent.setPackage( packageName );
					
					Context context = PLApplication.getContext();
					File fileOut = getCachedFile( videoName );
		
					if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N )
	
						intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( fileOut ) );
					else
						intent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", fileOut ) );

					// Caps the capture size at 100,000,000 bytes, about 95 MiB.
					intent.putExtra( MediaStore.EXTRA_SIZE_LIMIT, 100000000L );
					cameraIntents.add( intent );
				}
			}
			
			Intent galleryIntent = new Intent();
			galleryIntent.setType( "video/*" );
			galleryIntent.setAction( Intent.ACTION_GET_CONTENT );
			
			Intent chooserIntent = Intent.createChooser( galleryIntent, "Add video from..." );
			
			Parcelable[] intentArray = new Parcelable[cameraIntents.size()];
			cameraIntents.toArray( intentArray );
			
			chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, intentArray );
			activity.startActivityForResult( chooserIntent, resultCode );
		}
	}

	public static void openPDF( Context context, File file )
	{
		openPDF( context, file, null, null );
	}

	/**
	 * Opens an existing PDF in an external viewer. When no viewer is installed or launching fails
	 * and url is given, the URL opens in the in-app CustomLink screen with title. A missing file
	 * or PackageManager does nothing.
	 */
	public static void openPDF( Context context, File file, String title, String url )
	{
		if( file != null && file.exists() )
		{
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setType( "application/pdf" );

			boolean fail = false;
			PackageManager packageManager = context.getPackageManager();

			if( packageManager == null ) {
				return;
			} else if( packageManager.queryIntentActivities( intent, 0 ).size() > 0 ) {
				try
				{
					if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N )
						intent.setDataAndType( Uri.fromFile( file ), "application/pdf" );
					else
						intent.setDataAndType( FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file ), "application/pdf" );

					context.startActivity( intent );
				}
				catch( Exception e )
				{
					PLLog.printStackTrace( e );
					fail = true;
				}
			} else {
				fail = true;
			}

			// The web fallback needs both a failure and a non-null url.
			if( url != null && fail ) {
				Intent webIntent = new Intent( context, CustomLink.class );
				webIntent.putExtra( "url", url );
				webIntent.putExtra( "title", title );
				context.startActivity( webIntent );
			}
		}
	}
	
	/**
	 * Parses JSON into object, does not throw exception.
	 * @param jsonString The JSON string to parse
	 * @return The parsed object. You should cast to JSONObject or JSONArray. If there's a failure, null will be returned.
	 */
	public static Object parseJson( String jsonString )
	{
		// Tries a JSONObject first, then a JSONArray. Null input gives null, and so does text that
		// is neither, which is also logged.
		if( jsonString == null )
			return null;
		
		try
		{
			return new JSONObject( jsonString );
		}
		catch( JSONException e )
		{
			try
            {
            	return new JSONArray( jsonString );	
            }
            catch( JSONException e2 )
            {
            	PLLog.error( "Error parsing JSON string: " + jsonString );
            	return null;
            }
		}
	}
	
	public static JSONArray parseJsonArray( String json )
	{
		return parseJsonArray( json, false );
	}

	/**
	 * useDefault chooses between an empty array and null for null or unparseable input; parse
	 * errors are logged.
	 */
	public static JSONArray parseJsonArray( String json, boolean useDefault )
	{
		if( json == null )
			return useDefault ? new JSONArray() : null;

		JSONArray result = null;
		
		try
		{
			result = new JSONArray( json );
		}
		catch( JSONException e )
		{
			PLLog.error( "Error parsing JSON Array: " + json, e );
			result = useDefault ? new JSONArray() : null;
		}

		return result;
	}
	
	public static JSONObject parseJsonObject( String json )
	{
		return parseJsonObject( json, false );
	}
	
	/**
	 * Same contract as parseJsonArray, for JSONObject.
	 */
	public static JSONObject parseJsonObject( String json, boolean useDefault )
	{
		if( json == null )
			return useDefault ? new JSONObject() : null;

		JSONObject result = null;
		
		try
		{
			result = new JSONObject( json );
		}
		catch( JSONException e )
		{
			PLLog.error( "Error parsing JSON Object: " + json, e );
			result = useDefault ? new JSONObject() : null;
		}

		return result;
	}
	
	/**
	 * Reads key from the bundle. For a Set field, the ArrayList that writeArrayToBundle stored is
	 * rebuilt as a HashSet; lists and all other types are returned as stored.
	 */
	public static Object readValueFromBundle( Bundle bundle, String key, Class<?> expectedType, AutoBundle autoBundleAnnotation )
	{
		Object retval = bundle.get( key );
		
		if( retval != null )
		{
			if( List.class.isAssignableFrom( expectedType ) )
			{
				retval = (ArrayList<?>)retval;
			}
			else if( Set.class.isAssignableFrom( expectedType ) )
			{
				ArrayList<?> list = (ArrayList<?>)retval;
				retval = newHashSet( (List)list );
			}
		}
		
		return retval;
	}
	
	/**
	 * Registers local broadcast receiver
	 *
	 * Must be unregistered to avoid memory leak
	 */
	public static <T extends BroadcastReceiver> void registerReceiver( T receiver, String intentAction )
	{
		// The receiver stays registered until unregisterReceiver is called; the filter matches
		// only intentAction.
		lbm.registerReceiver( receiver, new IntentFilter( intentAction ) );
	}

	/**
	 * Rotates by the orientation from getImageRotation into a new bitmap; a rotation of 0, or an
	 * OutOfMemoryError while rotating, returns the original.
	 */
	public static Bitmap rotateBitmap( Context context, Bitmap bitmap, Uri imageUri ) {
		try {
			int rotation = getImageRotation( context, imageUri );

			if( rotation != 0 ) 
			{
				Matrix matrix = new Matrix();
				matrix.postRotate( rotation );
				bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
			}
			return bitmap;
		}
		catch ( OutOfMemoryError e ) 
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	public static String safeUrl( String url )
	{
		// Decodes first so that already-encoded input is not encoded twice; for example, "a%20b c"
		// becomes "a b c", then "a%20b%20c".
		url = Uri.decode( url );
		for( int i = 0; i < unsafeUrlChars.length(); i ++ )
		{
			char c = unsafeUrlChars.charAt( i );
			String cString = String.valueOf( c );
			// Writes two lower-case hex digits per character; for example, '{' becomes "%7b" and
			// '"' becomes "%22".
			if( url.contains( cString ) )
				url = url.replace( cString, String.format( "%%%02x", (int)c ) );
		}
		return url;
	}

	/**
	 * Adds the calendar's ID to the set of selected IDs stored under its setting suffix; an ID
	 * already present leaves the set unchanged.
	 */
	public static void selectCalendar( Cal cal )
	{
		Set<Integer> selectedCalendarIDs = SettingsManager.getIntegerSetV( Setting.CalendarsSelectedNativeV, cal.getSettingSuffix() );
		if( selectedCalendarIDs.contains( cal.getId()) == false )
			selectedCalendarIDs.add( cal.getId() );
		SettingsManager.setIntegerSetV( Setting.CalendarsSelectedNativeV, cal.getSettingSuffix(), selectedCalendarIDs );
	}

	/**
	 * Local broadcast delivered to the receivers registered through registerReceiver.
	 */
	public static void sendBroadcast( String intentAction )
	{
		lbm.sendBroadcast( new Intent( intentAction ) );
	}
	
	public static void sendBroadcast( Intent intent )
	{
		lbm.sendBroadcast( intent );
	}

	/**
	 * Opens an email intent, trying several actions until one is handled.
	 * @param emailAddress
	 * @param context
	 */
	public static void sendEmail( String emailAddress, Context context )
	{
		// Tries SENDTO, SEND, SEND_MULTIPLE and VIEW in that order on one mailto: intent. The
		// first action whose activity starts ends the loop, and a toast appears if none can start.
		List<String> actions = newArrayList(
				Intent.ACTION_SENDTO,
				Intent.ACTION_SEND,
                Intent.ACTION_SEND_MULTIPLE,
                Intent.ACTION_VIEW
        );

		// The empty action is a placeholder that the loop overwrites before any launch.
		Intent intent = new Intent( "", Uri.parse( "mailto:" + emailAddress ) );
		boolean supported = false;

		for( String action : actions )
		{
			try
			{
				intent.setAction( action );
				context.startActivity( intent );

				supported = true;
				break;
			}
			catch( ActivityNotFoundException e )
			{
				PLLog.error( "Unable to handle <" + action + ">. Trying next action..." );
			}
		}

		if( supported == false )
			Toast.makeText( context, "Email has not been setup on this device.", Toast.LENGTH_SHORT ).show();
	}
	
	/**
	 * Opens the messaging app on an sms: URI; a missing handler is only logged.
	 */
	public static void sendSMS( String phoneNumber, Context context )
	{
		PackageManager manager = context.getPackageManager();
		if( manager != null )
		{
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "sms:" + phoneNumber ) );
			try
			{
				context.startActivity( intent );
			}
			catch( ActivityNotFoundException e )
			{
				PLLog.error( "Could not open activity to send SMS", e );
			}
		}
	}
	
	/**
	 * Serializes each object with toString, in order.
	 */
	public static List<String> serializedListOfJSONObjects( List<JSONObject> input )
	{
		List<String> output = new ArrayList<>();
		for( JSONObject j : input )
		{
			output.add( j.toString() );
		}
		return output;
	}
	
	/**
	 * setBackgroundResource may replace the padding with the new drawable's own padding, so the
	 * old padding is saved and restored around it.
	 */
	public static void setBackgroundResource( View view, int resID )
	{
		int pL = view.getPaddingLeft();
		int pT = view.getPaddingTop();
		int pR = view.getPaddingRight();
		int pB = view.getPaddingBottom();
		
		view.setBackgroundResource( resID );
		view.setPadding( pL, pT, pR, pB );
	}
	
	public static void setCheckboxCompoundDrawable( CheckedTextView view, Drawable checkmark )
	{
		setCheckboxCompoundDrawable( view, checkmark, true );
	}
	
	/**
	 * Index 0 is the left compound drawable and 2 the right. With the flag true, the checkmark
	 * goes left and the existing right drawable stays. With it false, the existing left drawable
	 * stays and the checkmark goes right. setCompoundDrawables draws nothing for a drawable
	 * without bounds.
	 */
	public static void setCheckboxCompoundDrawable( CheckedTextView view, Drawable checkmark, boolean displayCheckboxIfUnselected )
	{
		Drawable[] drawables = view.getCompoundDrawables();
		Drawable currentDrawable = drawables[displayCheckboxIfUnselected ? 2 : 0];
		
		if( displayCheckboxIfUnselected )
			view.setCompoundDrawables( checkmark, null, currentDrawable, null );
		else
			view.setCompoundDrawables( currentDrawable, null, checkmark, null );
	}

	/**
	 * Sets resource as both the default and the error image, then clears the URL so that the
	 * default shows.
	 */
	public static void setNetworkImageViewResource( NetworkImageView imageView, int resource )
	{
		imageView.setDefaultImageResId( resource );
		imageView.setErrorImageResId( resource );
		imageView.setImageUrl( null, null );
	}
	
	/**
	 * Valid URLs load through the shared image loader; invalid ones clear the view back to its
	 * default image.
	 */
	public static void setNetworkImageViewUrl( NetworkImageView imageView, String imageUrl )
	{
		if( validateString( imageUrl ) )
			imageView.setImageUrl( imageUrl, NetworkUtil.getSharedImageLoader() );
		else
			imageView.setImageUrl( null, null );
	}

	/**
	 * Shows or hides right away without posting, and skips when there is no context or input
	 * method service.
	 */
	public static void setSoftKeyboardVisible( View view, boolean visible )
	{
		Context context = view.getContext();
		if( context == null ) return;
		final InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		if( imm == null ) return;

		if( visible )
		{
			imm.showSoftInput( view, 0 );
		}
		else
		{
			imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		}
	}

	/** Updates a TextView with a new textAppearance while preserving custom typeface */
	@SuppressLint( "NewApi" )
	public static void setTextAppearance( TextView view, int textAppearance )
	{
		Typeface typeface = view.getTypeface();

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			view.setTextAppearance( textAppearance );
		} else {
			view.setTextAppearance( view.getContext(), textAppearance );
		}
		// Applying a text appearance replaces the typeface, so the one read beforehand is put
		// back.
		view.setTypeface( typeface );
	}

	/**
	 * The background must be a GradientDrawable, or the cast throws ClassCastException. color
	 * takes Color.parseColor forms such as "#FF8800" or "#80FF8800"; other text throws
	 * IllegalArgumentException.
	 */
	public static void setTextViewBackgroundDrawableColor( TextView view, String color )
	{
		GradientDrawable drawable = (GradientDrawable)view.getBackground();
		drawable.setColor( Color.parseColor( color ) );
	}
	
	/**
	 * An existing file replaces drawable with a decoded bitmap limited to imageSize; otherwise
	 * drawable is used and must be non-null. Bounds are set to an imageSize square so that
	 * setCompoundDrawables can draw it on the left.
	 */
	public static void setTextViewProfileImage( TextView textView, File profilePictureFile, Drawable drawable, int imageSize )
	{
		if( profilePictureFile != null && profilePictureFile.exists() )
		{
			drawable = new BitmapDrawable( PLApplication.getContext().getResources(), decodeFile( profilePictureFile, imageSize ) );
		}
		
		drawable.setBounds( 0, 0, imageSize, imageSize );
		textView.setCompoundDrawables( drawable, null, null, null );
	}
	
	public static void setTextViewProfileImage( TextView textView, File profilePictureFile, Drawable drawable )
	{
		// The default size is the one-line row height dimension, in pixels.
		int imageSize = (int)PLApplication.getContext().getResources().getDimension( R.dimen.one_line_row_height );
		setTextViewProfileImage( textView, profilePictureFile, drawable, imageSize );
	}

	/**
	 * Stores the current time in milliseconds under the key built from the last-fetched key and
	 * the qualifiers, which restarts the staleness window.
	 */
	public static void setUpdatedTime(Resource resource, Object... qualifiers )
	{
        String key = (String) getResourceInfo( resource, ResourceSetting.LAST_FETCHED_KEY );
		key = Joiner.on( "-" ).skipNulls().join( key, qualifiers );
		updatedTimes.edit().putLong( key, DateTime.now().getMillis() ).apply();
	}

	/**
	 * Checks if the app should automatically logout due to time span between app open time
	 * and the auto logout threshold, based on the AdminAppAutoLogout and AppLastUseTime settings.
	 */
	public static Boolean shouldAutoLogout()
	{
		// Applies only to a logged-in admin app with auto-logout enabled. The gap since the last
		// recorded use is compared with a threshold in seconds; when it is exceeded, the
		// auto-logged-out flag is set and true returned. A missing last-use time defaults to now,
		// giving a gap of 0.
		if( isAdminApp() && isLoggedIn() )
		{
			if( SettingsManager.getBoolean( Setting.AdminAppAutoLogout, false ) )
			{
				DateTime lastLaunch = SettingsManager.getDateTime( Setting.AppLastUseTime, DateTime.now() );
				int autoLogoutThreshold = 30 * 60; // 30 minutes default
				if( SettingsManager.exists( Setting.OverriddenAdminAppAutoLogout ) )
				{
					// A stored override replaces the 1800-second default; for example, an override
					// of 600 logs out after more than 10 minutes idle.
					autoLogoutThreshold = SettingsManager.getInteger( Setting.OverriddenAdminAppAutoLogout, -1 );
				}

				// For example, a last use 31 minutes ago gives 1860 seconds, beyond the
				// 1800-second default, so logout is due.
				int diff = Seconds.secondsBetween( lastLaunch, DateTime.now() ).getSeconds();
				if( diff > autoLogoutThreshold )
				{
					SettingsManager.setBoolean( Setting.AppAutoLoggedOut, true );
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Posts the request to the view's queue so that it runs after pending UI work; SHOW_IMPLICIT
	 * marks it as not explicitly requested by the user.
	 */
	public static void showSoftKeyboard( final View view )
	{
		Context context = view.getContext();
		if( context == null ) return;
		final InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );

		view.post( new Runnable() {
			public void run() {
				imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
			}
		} );
	}

	/**
	 * Splits CSV text into a new mutable list through the shared splitter.
	 */
	public static List<String> split( String csv )
	{
		return newArrayList( commaSplit.split( csv ) );
	}
	
	/**
	 * Records only the start reading; stopTiming computes the duration.
	 */
	public static void startTiming( String tag )
	{
		long time = System.nanoTime();
		timings.put( tag + "_start", time );
	}
	
	/**
	 * Stops an ongoing fling of the list via reflection.
	 */
	public static void stopScrolling( AbsListView absListView )
	{
		// Reads AbsListView's private fling runnable and calls its endFling method by reflection;
		// any reflection failure leaves the list as it was.
		try
		{
			Field mFlingRunnableField = AbsListView.class.getDeclaredField( "mFlingRunnable" );
			mFlingRunnableField.setAccessible( true );
			Object mFlingRunnable = mFlingRunnableField.get( absListView );

			if( mFlingRunnable != null )
			{
				Method method = Class.forName( "android.widget.AbsListView$FlingRunnable" ).getDeclaredMethod( "endFling" );
				method.setAccessible( true );
				method.invoke( mFlingRunnable );
			}
		}
		catch( Exception e )
		{
			// Something went amok using reflection and failed
		}
	}

	public static void stopTiming( String tag )
	{
		stopTiming( tag, true );
	}
	/**
	 * Stores the end reading and the time elapsed since the tag's start; with append, the new
	 * interval is added to the previous total, so 3,000 ns and then 2,000 ns give 5,000 ns.
	 * startTiming must have run for the tag, or unboxing the missing start value throws
	 * NullPointerException.
	 */
	public static void stopTiming( String tag, boolean append )
	{
		long time = System.nanoTime();
		timings.put( tag + "_end", time );
		long diff = time - timings.get( tag + "_start" );
		if( append && timings.containsKey( tag ) )
			diff += timings.get( tag );

		timings.put( tag, diff );
	}

	/**
	 * Lower-cases the text and looks for "<" followed by any tag name from the html_tags array
	 * resource; for example, "<B>x</B>" contains "<b" if "b" is listed. Strings that fail
	 * validateString give false.
	 */
	public static boolean stringHasHtml( String string ) 
	{
		boolean hasHtml = false;
		
		if( validateString( string ) )
		{
			Resources res = PLApplication.getContext().getResources();
			Set<String> tags = new HashSet<>();
			Collections.addAll( tags, res.getStringArray( R.array.html_tags ) );
			
			string = string.toLowerCase();
			
			for( String tag : tags )
			{
				String openTag = String.format( Locale.US, "<%s", tag );
				if( string.contains( openTag ) )
				{
					hasHtml = true;
					break;
				}
			}
		}
		
		return hasHtml;
	}

	/**
	 * Converts a JSONArray into a Java list of strings.
	 * @param jsonArray Parsed JSONArray
	 * @return List of strings
	 */
	public static ArrayList<String> stringListFromJSONArray( JSONArray jsonArray ) 
	{	
		// Stops at the first entry that cannot be read as a string and keeps the earlier ones;
		// null input gives an empty list.
		ArrayList<String> result = new ArrayList<>();
		
		if( jsonArray != null )
		{
			try
			{
				for( int i = 0; i < jsonArray.length(); i ++ )
				{
					result.add( jsonArray.getString( i ) );
				}
			}
			catch( JSONException e )
			{
				PLLog.error( "Error retrieving JSON string.", e );
			}
			
		}
		
		return result;
	}

	/**
	 * Converts an array of flat JSON objects, e.g. [{"id":"String"},{"id":"String"},....],
	 * into a list of String maps.
	 */
	public static List<Map<String,String>> stringMapFromJSONArray( JSONArray jsonArray )
	{
		// Each element must be an object, and every value is read with getString, so numbers and
		// booleans become text; for example, {"id":5} gives "5". The first failure stops the
		// conversion and keeps the maps built so far.
		List<Map<String,String>> result = new ArrayList<>();

		if( jsonArray != null )
		{
			try
			{
				for( int i = 0; i < jsonArray.length(); i ++ )
				{
					JSONObject map = jsonArray.getJSONObject( i );
					Iterator<?> keys = map.keys();

					Map<String,String> aMap = new HashMap<>();

					while( keys.hasNext() ) {
						String key = (String) keys.next();
						String value = map.getString( key );
						aMap.put( key, value );
					}

					result.add( aMap );

				}
			}
			catch( JSONException je )
			{
				PLLog.error( "Error deserializing array of [String:String] maps.", je);
			}
		}
		return result;
	}

	/**
	 * Renders HTML to a Spanned and returns its plain text, using legacy mode on Android N and
	 * later; entities such as &amp; become characters.
	 */
	public static String stripHTMLFromString( String html ) 
	{
		Spanned stripped = null;
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ) {
			stripped = Html.fromHtml( html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			stripped = Html.fromHtml( html );
		}
		return stripped.toString();
	}

	/**
	 * Returns a Future for r on the shared loader pool; exceptions surface through Future.get.
	 */
	public static Future submit( Runnable r )
	{
		return loader.submit(r);
	}

	public static Future submitCallable( Callable c )
	{
		return loader.submit(c);
	}

	/**
	 * Splits on separator as a regular expression and returns the last piece, so "a/b/c" with "/"
	 * gives "c", and metacharacters such as "." must be escaped. split drops trailing empty
	 * pieces, so "a/b/" gives "b". Null gives "".
	 */
	public static String substringAfterLast(String text, String separator)
	{
		if (text == null) return "";
		List<String> arrText= newArrayList(text.split(separator));
		return arrText.get(arrText.size()-1);
	}
	/**
	 * Upper-cases the first character and lower-cases the rest, so "hELLO" gives "Hello"; null and
	 * one-character strings come back unchanged.
	 */
	public static String toTitleCase(String str) {
		if(str != null && str.length() > 1) {
			str = Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
		}
		return str;
	}
	/**
	 * Shows the keyboard when the view has focus and hides it otherwise, posting either action to
	 * the view's queue.
	 */
	public static void toggleSoftKeyboard( final View view )
	{
		Context context = view.getContext();
		if( context == null ) return;
		final InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		if( view.hasFocus() )
		{
			view.post( new Runnable() {
				public void run() {
					imm.showSoftInput(view, 0);
				}
			} );
		}
		else
		{
			view.post( new Runnable() {
				public void run() {
					imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
				}
			} );
		}
	}

	/**
	 * LinkedList inputs give LinkedList outputs; any other list gives an ArrayList.
	 */
	public static <F,T> List<T> transform(List<F> fromList, Function<? super F, ? extends T> function) {
		List<T> toList;

		if (fromList instanceof LinkedList) {
			toList = new LinkedList<>();
		} else {
			toList = new ArrayList<>();
		}

		for (F f : fromList) {
			toList.add(function.apply(f));
		}

		return toList;
	}

	/**
	 * How much of a collection typeSafeCast inspects.
	 */
	public static enum TypeCheck {NONE, FIRST, ALL}

	/**
	 * Casts a raw list to a parameterized one, optionally validating the element types.
	 *
	 * @param inputList java List to parameterize.
	 * @param type the class of the desired list's parameter type.
	 * @param check NONE performs no validation, FIRST checks only the first element,
	 *              ALL checks every element.
	 * @return the same list, typed
	 * @throws IllegalArgumentException if type is null
	 * @throws ClassCastException if a checked element does not match the expected type
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> typeSafeCast(List inputList, Class<T> type, TypeCheck check) {
		if (type == null)
			throw new IllegalArgumentException("non-null class parameter required");

		if (check != TypeCheck.NONE && inputList != null && inputList.size() > 0) {
			for (final Object o : inputList) {
				if (o != null && !type.isAssignableFrom(o.getClass()))
					throw new ClassCastException("List contained a(n) " +
							o.getClass().getCanonicalName() +
							", which is not a(n) " +
							type.getCanonicalName());
				// FIRST stops after the first element, even when that element was null and so was
				// not checked.
				if (check == TypeCheck.FIRST)
					break;
			}
		}
		return (List<T>) inputList;
	}

	/**
	 * Map version: checks the key and value classes entry by entry; with FIRST, only the first
	 * entry in the key set's iteration order is inspected.
	 */
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> typeSafeCast(Map inputMap, Class<K> keyClass, Class<V> valueClass, TypeCheck check) {
		if (check != TypeCheck.NONE && inputMap != null && inputMap.size() > 0) {
			for (final Object key : inputMap.keySet()) {
				Object value = inputMap.get(key);
				if (key != null && !keyClass.isAssignableFrom(key.getClass()))
					throw new ClassCastException("Map key was a(n) " +
							key.getClass().getCanonicalName() +
							", which is not a(n) " +
							keyClass.getCanonicalName());
				if (value != null && !valueClass.isAssignableFrom(value.getClass()))
					throw new ClassCastException("Map value was a(n) " +
							value.getClass().getCanonicalName() +
							", which is not a(n) " +
							valueClass.getCanonicalName());
				if (check == TypeCheck.FIRST)
					break;
			}
		}
		return (Map<K,V>) inputMap;
	}

	/**
	 * A null receiver is ignored.
	 */
	public static <T extends BroadcastReceiver> void unregisterReceiver( T receiver )
	{
		if( receiver != null )
			lbm.unregisterReceiver( receiver );
	}

    /**
     * Same focus-based show or hide, posted to the view's queue, as toggleSoftKeyboard.
     */
    public static void updateKeyboardVisibility( final View view )
    {
        Context context = view.getContext();
        if( context == null ) return;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
        if( view.hasFocus() )
        {
            view.post( new Runnable() {
                public void run() {
                    imm.showSoftInput( view, 0 );
                }
            } );
        }
        else
        {
            view.post( new Runnable() {
                public void run() {
                    imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
                }
            } );
        }
    }

	/**
	 * True when the stored role types include "PARENT" or "STUDENT".
	 */
	public static boolean userIsParentOrStudent() {
		List<String> types = SettingsManager.getStringList( Setting.RoleTypes );
		return ( types.contains( "PARENT" ) || types.contains( "STUDENT" ) );
	}

	// region Validation Methods/Public/Static
	/**
	 * Verifies that a collection exists and has at least one entry.
	 * @return True if the collection exists and has at least one entry.
	 */
	public static boolean validateCollection( Collection list )
	{
		return ( list != null ) && ( list.isEmpty() == false );
	}
	public static boolean validateCollection( Map map )
	{
		return ( map != null ) && ( map.isEmpty() == false );
	}

	/**
	 * Verifies that a file is non-null and exists.
	 */
	public static boolean validateFile( File file ) { return ( file != null ) && file.exists(); }

	/**
	 * Validates that an Integer is not null and is also not zero (where 0 is an invalid value)
	 */
	public static boolean validateInteger( Integer integer )
	{
		return validateInteger( integer, 0 );
	}
	/**
	 * Unboxes integer for the comparison, so values are compared rather than references; for
	 * example, validateInteger(-1, -1) is false.
	 */
	public static boolean validateInteger( Integer integer, int nullValue )
	{
		return ( integer != null ) && ( integer != nullValue );
	}
	public static boolean validateJsonArray( JSONArray jsonArray )
	{
		return ( jsonArray != null) && jsonArray.length() != 0;
	}
	public static boolean validateJsonObject( JSONObject jsonObj )
	{
		return ( jsonObj != null) && jsonObj.length() != 0;
	}
	public static boolean validateLong( Long l )
	{
		return validateLong( l, 0 );
	}
	public static boolean validateLong( Long l, long nullValue )
	{
		return ( l != null ) && ( l != nullValue );
	}
	/**
	 * Verifies that a string exists, is not empty and is not "None" or "null".
	 * @param target The String to validate.
	 * @return True if target passes these checks.
	 */
	public static boolean validateString( String target )
	{
		// The comparison is exact and case-sensitive, so "NULL" and " null" pass.
		return ( target != null ) && !"".equals( target ) && !"None".equals( target ) && !"null".equals( target );
	}
	/**
	 * Verifies the trimmed string with {@link #validateString(String)}.
	 * @param target The String to validate.
	 * @param trimWhiteSpace Not used; the string is always trimmed.
	 * @return True if passed target passes tests.
	 */
	public static boolean validateString( String target, boolean trimWhiteSpace )
	{
		// Trims first, so "  null " and "   " are rejected.
		return ( target != null ) && validateString( target.trim() );
	}

	// endregion

	public static void viewAddress( String address, String name, Context context )
	{
		// Opens a geo: search for the address. Without a map handler it retries as a web maps URL,
		// and a second failure propagates. The address is inserted as given.
		String url = "geo:0,0?q=%1$s";
		url = String.format( url, address );

		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
		
		try
		{
			context.startActivity( intent );
		}
		catch( ActivityNotFoundException anfe )
		{
			url = "http://maps.google.com/maps?q=%1$s";
			url = String.format( url, address );
			intent.setData( Uri.parse( url ) );
			context.startActivity( intent );
		}
	}
	
	/**
	 * Opens url in an external image viewer; without one, the in-app FullScreenImage screen shows
	 * it. Other launch errors are logged.
	 */
	public static void viewImage( Context context, String url )
	{
		if( validateString( url ) == false )
		{
			return;
		}
		Uri uri = Uri.parse( url );
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( uri, "image/*" );
		try
		{
			context.startActivity( intent );
		}
		catch( ActivityNotFoundException e )
		{
			Intent fullScreen = new Intent( context, FullScreenImage.class );
			fullScreen.putExtra( "url", url );
			context.startActivity( fullScreen );
		}
		catch( Exception e )
		{
			PLLog.error( "Error viewing image url " + url, e );
		}
	}
	
	/**
	 * Opens an existing local image in an external viewer, using a FileProvider URI from Android N
	 * on; failures are logged.
	 */
	public static void viewImage( Context context, File file )
	{
		if( file != null && file.exists() )
		{
			Intent intent = new Intent( Intent.ACTION_VIEW );
			if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N )
				intent.setDataAndType( Uri.fromFile( file ), "image/*" );
			else
				intent.setDataAndType( FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file), "image/*" );
			try
			{
				context.startActivity( intent );
			}
			catch( Exception e )
			{
				PLLog.printStackTrace( e );
			}
		}
	}
	
	public static void visitWebsite( String website, Context context  )
	{
		if( validateString( website ) )
		{
			if( website.startsWith( "http" ) == false )
			{
				website = "http://" + website;
			}
			
			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( website ) );
			
			try
			{
				context.startActivity( intent );
			}
			catch( ActivityNotFoundException anfe )
			{
				Toast.makeText( context, "Feature unavailable.", Toast.LENGTH_SHORT ).show();
			}
		}
	}

	/**
	 * Stores array as a typed ArrayList chosen by expectedType, and a null array gives an empty
	 * list. Other types throw UnsupportedOperationException.
	 */
	public static void writeArrayToBundle( Bundle bundle, String key, Object[] array, Class<?> expectedType )
	{
		// isAssignableFrom(String.class) also holds for supertypes such as Object or CharSequence,
		// so those element types take this branch and each element is cast to String.
		if( expectedType.isAssignableFrom( String.class ) )
		{
			ArrayList<String> arrayList = new ArrayList<>();

			if( array != null )
			{
				for( Object obj : array )
				{
					arrayList.add( (String)obj );
				}
			}

			bundle.putStringArrayList( key, arrayList );
		}
		else if( expectedType.isAssignableFrom( Integer.class ) )
		{
			ArrayList<Integer> arrayList = new ArrayList<>();

			if( array != null )
			{
				for( Object obj : array )
				{
					arrayList.add( (Integer)obj );
				}
			}

			bundle.putIntegerArrayList( key, arrayList );
		}
		else if( Parcelable.class.isAssignableFrom( expectedType ) )
		{
			ArrayList<Parcelable> arrayList = new ArrayList<>();

			if( array != null )
			{
				for( Object obj : array )
				{
					arrayList.add( (Parcelable)obj );
				}
			}

			bundle.putParcelableArrayList( key, arrayList );
		}
		else
		{
			throw new UnsupportedOperationException( String.format( "Unable to write array of type %s to bundle.", expectedType ) );
		}
	}
	public static <T> Bundle writeToBundle( T obj )
	{
		Bundle data = new Bundle();
		Class<?> cls = obj.getClass();
		
		try
		{
			Field[] fields = cls.getDeclaredFields();
			
			for( Field f : fields )
			{
				if( f.isAnnotationPresent( AutoBundle.class ) )
				{
					f.setAccessible( true );
					AutoBundle autoBundleAnnotation = f.getAnnotation( AutoBundle.class );
					writeValueToBundle( data, f.getName(), f.get( obj ), f.getType(), autoBundleAnnotation );
				}
			}
		}
		catch( Exception e )
		{
			PLLog.error( "Error writing automatic parcel", e );
		}
		
		return data;
	}
	
	/**
	 * The type checks run in order. String comes first, and List and Set go through
	 * writeArrayToBundle with the annotation's contentClass. A type that is both Parcelable and
	 * Serializable is stored as Parcelable, and unknown types throw IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static void writeValueToBundle( Bundle bundle, String key, Object value, Class<?> type, AutoBundle annotation )
	{
		/*
		 * Strings
		 */
		if( String.class.isAssignableFrom( type ) )
		{
			bundle.putString( key, (String)value );
		}
		/*
		 * Integers
		 */
		else if( Integer.class.isAssignableFrom( type ) || int.class.isAssignableFrom( type ) )
		{
			// A null Integer is stored as 0 (and a null Boolean as false below), so a round trip
			// cannot tell null from the default.
			if( value != null )
				bundle.putInt( key, (Integer)value );
			else
				bundle.putInt( key, 0 );
		}
		/*
		 * Booleans
		 */
		else if( Boolean.class.isAssignableFrom( type ) || boolean.class.isAssignableFrom( type ) )
		{
			if( value != null )
				bundle.putBoolean( key, (Boolean)value );
			else
				bundle.putBoolean( key, false );
		}
		/*
		 * Generics (Lists, Sets)
		 */
		else if( List.class.isAssignableFrom( type ) )
		{
			// Lists and sets are both stored as ArrayLists; readValueFromBundle turns them back
			// into HashSets for Set fields.
			if( value != null )
				writeArrayToBundle( bundle, key, ((List<?>)value).toArray(), annotation.contentClass() );
			else
				writeArrayToBundle( bundle, key, null, annotation.contentClass() );
		}
		else if( Set.class.isAssignableFrom( type ) )
		{
			if( value != null )
				writeArrayToBundle( bundle, key, ((Set<?>)value).toArray(), annotation.contentClass() );
			else
				writeArrayToBundle( bundle, key, null, annotation.contentClass() );
		}
		/*
		 * Parcelables
		 */
		else if( Parcelable.class.isAssignableFrom( type ) )
		{
			bundle.putParcelable( key, (Parcelable)value );
		}
		/*
		 * Serializables
		 */
		else if( Serializable.class.isAssignableFrom( type ) )
		{
			bundle.putSerializable( key, (Serializable)value );
		}
		/*
		 * Unknown types
		 */
		else
		{
			throw new IllegalArgumentException( String.format( "Unexpected type for variable %s: %s", key, type ) );
		}
	}
	
	/**
	 * Several markers are fitted inside the bounds with 150-pixel padding, using the fragment
	 * view's measured size. A single marker is centered at zoom 15, where the bounds' northeast
	 * corner equals that marker. The camera animates over 1500 ms once the map is ready, and null
	 * or empty input does nothing.
	 */
	public static void zoomMapToFitMarkers( final SupportMapFragment mapFragment, final List markers )
	{
		if( mapFragment != null && markers != null && markers.isEmpty() == false )
		{
			LatLngBounds bounds = calculateBoundsForMarkers( markers );
			final CameraUpdate cameraUpdate;

			if( markers.size() > 1 )
			{
				cameraUpdate = CameraUpdateFactory.newLatLngBounds( bounds, mapFragment.getView().getMeasuredWidth(), mapFragment.getView().getMeasuredHeight(), 150 );
			}
			else
				cameraUpdate = CameraUpdateFactory.newLatLngZoom( bounds.northeast, 15 );

			mapFragment.getMapAsync( new OnMapReadyCallback() {
				@Override
				public void onMapReady( GoogleMap googleMap ) {
					googleMap.animateCamera( cameraUpdate,1500, null );
				}
			} );
		}
	}

	/**
	 * Returns the mime-type for a given URL, if any.
	 * @param requestURL the URL to send a HEAD request to
	 * @return the contentType information returned by the server with respect to HTTP redirects
	 */
	public static String getContentType( String requestURL ) throws IOException {

		// Sends a HEAD request, follows 301, 302 and 303 redirects through the Location header
		// recursively, and returns the final Content-Type. The connection is cast to
		// HttpsURLConnection, so every hop must be https.
		URL url = new URL( requestURL );
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
		conn.setRequestMethod( "HEAD" );
		int status = conn.getResponseCode();

		if( isRedirect( status ) ) {
			// get redirect url from "location" header field
			String newURL = conn.getHeaderField("Location");
			PLLog.debug( "Original request URL: '" + requestURL + "' redirected to: '" + newURL + "'" );
			// recursively call this function to return the contentType based on final URL
			return getContentType( newURL );
		} else {
			return conn.getContentType();
		}
	}

	/**
	 * Follows redirects manually using HEAD requests.
	 *
	 * @return String[] of format:
	 * 		[ String contentType, String finalUrl ]
	 * @param urlString
	 */
	public static String[] followRedirects( String urlString ) throws IOException {
		// Like getContentType, but returns both the content type and the final URL, and a 404
		// reports "text/html" instead of the server's type. For example, a 302 to another address
		// gives [type of that address, that address].
		URL originalURL = new URL( urlString );

		HttpURLConnection conn = null;

		// first attempt may fail, so we trap this and try again
		try {
			// The HTTPS cast fails for plain http URLs, so the connection is reopened as a generic
			// HttpURLConnection.
			conn = (HttpsURLConnection) originalURL.openConnection();
		} catch ( Exception e ) {
			conn = (HttpURLConnection) originalURL.openConnection();
		}

		conn.setRequestMethod( "HEAD" );

		int status = conn.getResponseCode();
		if( isRedirect( status ) )
		{
			// get redirect url from "location" header field
			String newURL = conn.getHeaderField("Location");
			PLLog.debug( "Original request URL: '" + urlString + "' redirected to: '" + newURL + "'" );
			return followRedirects( newURL );
		}
		else
		{
			String contentType;
			if( status == HttpURLConnection.HTTP_NOT_FOUND ) {
				contentType = "text/html";
			} else {
				contentType = conn.getContentType();
			}

			return new String[] { contentType, urlString };
		}
	}

	/**
	 * Returns the shared list itself, so a caller's changes are seen by every other user of it.
	 */
	public static ArrayList<Carousel.CarouselImage> getCarouselImages() {
		return mCarouselImages;
	}

	public static void setCarouselImages(ArrayList<Carousel.CarouselImage> carouselImages) {
		PLUtil.mCarouselImages = carouselImages;
	}

	public static boolean isHttpsUrl( String url ) { return url.startsWith( "https://" ); }
	public static boolean isHttpUrl( String url ) { return url.startsWith( "http://" ); }

	/**
	 * Uses the JVM's default locale rather than the app's configuration.
	 */
	public static boolean isRTL()
	{
		return TextUtils.getLayoutDirectionFromLocale( Locale.getDefault() ) == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Above Android Q the download starts directly; on older versions it waits for the
	 * read-storage permission and shows a toast when that is denied.
	 */
	public static void requestFileDownload( String mimeType,String downloadUrl, Activity activity){

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			downloadFile(mimeType,downloadUrl,activity);
		}else {
			PermissionUtil.requestReadStoragePermission(activity, () -> {

				if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					downloadFile(mimeType,downloadUrl, activity);
				} else {
					ToastUtil.showToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE);
				}

			}, () -> ToastUtil.showToast(activity, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_STORAGE));
		}
	}

	/*
		Download the file from selected url.
	 */

		public static void downloadFile(String mimeType, String filepath, Activity activity) {
			// Blocks the calling thread in a polling loop until DownloadManager reports success or
			// failure, with a progress dialog shown meanwhile. The file is written to the public
			// Downloads directory.
			String fileName = "";
			boolean downloading = true;
			ProgressDialog progressDialog;
			progressDialog = PLUtil.getProgressDialog(activity, "Downloading file...", false);
			progressDialog.show();
			// In one app variant the name is a timestamped .csv report name in the format
			// yyyy-MM-dd-HH-mm-ss; otherwise it is the text after the URL's last '/'.
			if(isBCHQApp()){
				@SuppressLint("SimpleDateFormat")
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				java.util.Date date = new Date();
				java.lang.String date_string = dateFormat.format(date) + ".csv";
				fileName = "Reach-report-" +date_string;

			}
			else{
				fileName = filepath.substring(filepath.lastIndexOf('/') + 1);
			}

			// An existing file of that name is deleted first, so the download is saved under the
			// same name that openDownloadedFile later opens.
			if(isFileExists(fileName)){
				deleteFile(fileName);
			}

			DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri Download_Uri = Uri.parse(filepath);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

			//Restrict the types of networks over which this download may proceed.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

			//Enqueue a new download and save the referenceId
			long downloadReference = downloadManager.enqueue(request);

			// Query filtered to this download's ID, for the status loop below.
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadReference);

			//Now query the status and check it in a cursor
			while (downloading) {
				Cursor cursor = downloadManager.query(query);
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

					switch (status) {
						case DownloadManager.STATUS_RUNNING: {
							long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
							if(bytes_total >= 0) {
								long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								long bytes_percent = (bytes_downloaded * 100L) / bytes_total;
							}
							break;
						}
						// On success, the dialog's close button opens the file with the given MIME
						// type.
						case DownloadManager.STATUS_SUCCESSFUL: {
							progressDialog.dismiss();
							String finalFileName = fileName;
							getAlertDialogBuilder(activity)
									.setTitle(R.string.File_not_supported_title)
									.setMessage(R.string.File_not_supported_message)
									.setCancelable(true)
									.setPositiveButton(R.string.close, (dialog, which) -> openDownloadedFile(finalFileName,activity,mimeType)).show();
							downloading = false;
							break;
						}
						// Failure ends the loop with a toast; any other status keeps polling.
						case DownloadManager.STATUS_FAILED:
							progressDialog.dismiss();
							Toast.makeText(activity,"Failed to download!",Toast.LENGTH_SHORT).show();
							downloading = false;
							break;
					}
				}
				cursor.close();
			}
		}

	/**
	 * Opens the downloaded file through the app's FileProvider with read and write grants. A
	 * missing viewer shows one toast, and any other error another.
	 */
	private static void openDownloadedFile(String fileName, Activity activity,String mimeType) {
		try {
				Intent v = new Intent(Intent.ACTION_VIEW);
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
				v.setDataAndType(FileProvider.getUriForFile(activity, PLApplication.getContext().getPackageName() + ".provider", file),mimeType);
				v.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				try {
					activity.startActivity(v);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(activity,"No Supported apps found to view. Please download the supported apps from Playstore",Toast.LENGTH_SHORT).show();
				}
			} catch (Throwable t) {
			Toast.makeText(activity,"Unable to open",Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Builds the same path as deleteFile: the public Downloads directory plus fname.
	 */
	private static boolean isFileExists(String fname){
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+fname);
		return file.exists();
	}

	private static boolean deleteFile(String fname){
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+fname);
		return file.delete();
	}

	/**
	 * Builds the dev host list once; later calls return that same list as long as it is non-empty.
	 */
	public static List<String> getDevHosts()
	{
		if( validateCollection( devVHs ) )
			return devVHs;

		devVHs = new ArrayList<>();
		devVHs.add( "vh35.example" );
		devVHs.add( "vh05.example" );
		devVHs.add( "vh06.example" );
		devVHs.add( "vh07.example" );
		devVHs.add( "vh08.example" );
		devVHs.add( "vh50.example" );
		devVHs.add( "vh51.example" );
		devVHs.add( "vh12.example" );
		devVHs.add( "vh52.example" );
		return devVHs;
	}

	/**
	 * Normalizes loose login type names case-insensitively, so "Email" becomes "EMAIL" and
	 * "username" becomes "USER_NAME". Other valid text is returned unchanged, and invalid input
	 * gives "".
	 */
	public static String validateLoginType( String loginType )
	{
		if( validateString( loginType ) )
		{
			if( loginType.equalsIgnoreCase( "email" ) )
				loginType = LoginFields.EMAIL.name();
			else if( loginType.equalsIgnoreCase( "phone" ) )
				loginType = LoginFields.PHONE.name();
			else if( loginType.equalsIgnoreCase( "username" ) )
				loginType = LoginFields.USER_NAME.name();

			return loginType;
		}

		return "";
	}

	/**
	 * Only 301, 302 and 303 count, so 307 and 308 responses are treated as final.
	 */
	protected static boolean isRedirect( int status ) {
		boolean retVal = false;

		if ( status != HttpURLConnection.HTTP_OK )
		{
			if ( status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER )
			retVal = true;
		}

		return retVal;
	}

	/**
	 * WebView client that opens every navigation in the in-app CustomLink screen, passing the
	 * title when it is valid, and returns true so that the WebView itself never loads the URL.
	 */
	public static class LaunchUrlWebViewClient extends WebViewClient
	{
		protected final Activity activity;
		protected String title;

		public LaunchUrlWebViewClient( Activity activity )
		{
			this( activity, null );
		}

		public LaunchUrlWebViewClient( Activity activity, String title )
		{
			super();
			this.activity = activity;
			this.title = title;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
			Intent intent = new Intent( activity, CustomLink.class );
			intent.putExtra( "url", url );
			if( PLUtil.validateString( title ) )
				intent.putExtra( "title", title );
			activity.startActivity( intent );
			return true;
		}
	}

	/**
	 * WebView client that hands mailto:, tel: and web links to other apps and lets the WebView
	 * load any other URL.
	 */
	public static class UrlWebViewClient extends WebViewClient
	{
		protected final Activity activity;
		protected String title;

		public UrlWebViewClient( Activity activity )
		{
			this( activity, null );
		}

		public UrlWebViewClient( Activity activity, String title )
		{
			super();
			this.activity = activity;
			this.title = title;
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			if( url.startsWith( "mailto:" ) )
			{
				Intent intent = new Intent( Intent.ACTION_SENDTO );
				intent.setData( Uri.parse( url ) );

				// A resolved fallback activity means no real email client is installed
				ComponentName componentName = intent.resolveActivity( activity.getPackageManager() );
				// A resolved fallback component counts the same as no handler and shows the
				// no-client message.
				ComponentName fallBackApp = ComponentName.unflattenFromString( "com.android.fallback/.Fallback" );

				if( componentName == null || componentName.equals( fallBackApp ) )
				{
					new AlertDialog.Builder( activity ).setMessage( R.string.No_email_client_available ).create().show();
				}
				else
				{
					try
					{
						activity.startActivity( intent );
					}
					catch( ActivityNotFoundException anfe )
					{
						new AlertDialog.Builder( activity ).setMessage( R.string.No_email_client_available ).create().show();
					}
				}

				return true;
			}
			else if( url.startsWith( "tel:" ) )
			{
				try
				{
					Intent i = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
					activity.startActivity( i );
				}
				catch( ActivityNotFoundException anfe )
				{
					new AlertDialog.Builder( activity ).setMessage( R.string.No_phone_available ).create().show();
				}

				return true;
			}
			else if( url.startsWith( "http://" ) || url.startsWith( "https://" ) )
			{
				// try just handling as regular URL ourselves
				try
				{
					// A web link with no external handler returns false, so the WebView loads it
					// itself.
					Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					activity.startActivity( i );
					return true;
				}
				catch( ActivityNotFoundException anfe )
				{
					return false;
				}
			}

			// Other schemes are left to the WebView.
			return false;
		}
	}

	/**
	 * Loads one bitmap in the background for every callback that wants it. A null cache file means
	 * reading the URL through a ContentResolver, an absent or empty file means downloading and
	 * caching the image, and an existing file means decoding it. Every queued callback receives
	 * the result on the main thread.
	 */
	public static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap>
	{
		/**
		 * Scale factors tried in order when decoding from the cache; an OutOfMemoryError moves on
		 * to the next one. Defaults to [1.0].
		 */
		private List<Double> fallbackScales;
		/**
		 * A concurrent queue, because callbacks can be added while the task runs and are drained
		 * in onPostExecute.
		 */
		private Queue<BitmapLoadedCallback> callbacks;
		private PLActivity activity;
		/**
		 * cacheName names the cache file and forms the task's key; url is what gets fetched and
		 * what callbacks receive. The shorter constructors use url for both.
		 */
		private String cacheName, url;
		private int height, width;
		
		public LoadBitmapTask( String url, int maxWidth, int maxHeight, BitmapLoadedCallback callback, PLActivity activity )
		{
			this( url, maxWidth, maxHeight, callback, activity, null );
		}

		public LoadBitmapTask( String url, String cache, int maxWidth, int maxHeight, BitmapLoadedCallback callback, PLActivity activity )
		{
			this( url, cache, maxWidth, maxHeight, callback, activity, null );
		}

		public LoadBitmapTask( String url, int maxWidth, int maxHeight, BitmapLoadedCallback callback, PLActivity activity, List<Double> fallbackScales )
		{
			this( url, url, maxWidth, maxHeight, callback, activity, fallbackScales );
		}

		public LoadBitmapTask( String url, String cache, int maxWidth, int maxHeight, BitmapLoadedCallback callback, PLActivity activity, List<Double> fallbackScales )
		{
			this.url = url;
			cacheName = cache;
			callbacks = new LinkedBlockingDeque<>();
			if( callback != null )
				callbacks.offer( callback );

			width = maxWidth;
			height = maxHeight;
			this.activity = activity;
			this.fallbackScales = fallbackScales;

			// Null fallback scales become [1.0], a single full-size attempt.
			if( this.fallbackScales == null )
				this.fallbackScales = newArrayList( 1.0 );
		}
		
		public void addCallback( BitmapLoadedCallback callback )
		{
			callbacks.add( callback );
		}
		
		public void cancelAllCallbacks()
		{
			callbacks.clear();
		}
		
		public void cancelCallback( BitmapLoadedCallback callback )
		{
			callbacks.remove( callback );
		}
		
		@Override
		protected Bitmap doInBackground( Void... params )
		{
			Bitmap bmp = null;
			
			// A null cache file switches to reading url directly as a content URI, which needs a
			// non-null activity.
			File file = getCachedFile( cacheName );
			
			if( file == null ) {
				try
				{
					InputStream stream = activity.getContentResolver().openInputStream( Uri.parse( url ) );
					bmp = BitmapFactory.decodeStream( stream );
				}
				catch( Exception e ) {
					e.printStackTrace();
				}
				return bmp;
			}

			if( file.exists() == false || file.length() == 0 )
			{
				// Blocks this background thread on the Volley request until it completes, then
				// writes the image as PNG at quality 100 into the cache file.
				final RequestFuture<Bitmap> future = RequestFuture.newFuture();
				NetworkUtil.fetchImage( url, future );
				
				try
				{
					Bitmap downloaded = future.get();
					FileOutputStream out = new FileOutputStream( file );
					downloaded.compress( Bitmap.CompressFormat.PNG, 100, out );
					bmp = downloaded;
				}
				catch( ExecutionException | InterruptedException | IOException e )
				{
					PLLog.error( "Error downloading or caching image", e );
				} 
			}
			else
			{
				// For example, scales [1.0, 0.5] with 800x600 try 800x600 first and 400x300 after
				// an OutOfMemoryError. The first attempt that returns ends the loop, even when it
				// returns a null bitmap.
				for( double scale : fallbackScales ) {
					try
					{
						bmp = decodeFile( file, ( int ) ( width * scale ), ( int ) ( height * scale ) );
					}
					catch( OutOfMemoryError e )
					{
						continue;
					}
					break;
				}
			}
			
			return bmp;
		}
		
		@Override
		protected void onPostExecute( Bitmap bmp )
		{
			// Rebuilds the key that loadBitmap used (cacheName, width, height) so the task is
			// removed from loadBitmapTasks; for tasks created by loadBitmap, cacheName equals url.
			String key = PLBitmapCache.cacheKey(cacheName, width, height );
			if( activity != null )
				activity.bitmapLoaded( key );
			loadBitmapTasks.remove( key );
			
			BitmapLoadedCallback callback;
			// poll removes each callback as it is called, so every queued callback hears the
			// result exactly once.
			while( ( callback = callbacks.poll() ) != null )
			{
				callback.bitmapLoaded( url, bmp );
			}
		}
	}
	
	/**
	 * Receives the requested URL and the bitmap, which is null when loading failed.
	 */
	public static interface BitmapLoadedCallback {
		void bitmapLoaded( String path, Bitmap bitmap );
	}
	
	/**
	 * Both methods default to no-ops, so subclasses override only the outcome they need.
	 */
	public abstract static class Callback<R>
	{
		public void onSuccess(R result)
		{};
		
		public void onError(Exception e)
		{};
	}


	
}
