/*
 * Shows one calendar event as a list of typed rows in a recycler view. onCreate reads the event id
 * from the intent and waits for calendars to load; the callback then fetches the event from the
 * database, and setupEvent builds the rows. The rows are colored heading rows, an optional
 * description, an actions section, a notes row, and optional account and document sections parsed
 * from JSON strings. A row's type picks its layout, whether it can be tapped, and what
 * onItemSelected does with it. Editing notes opens the notes screen for a result, and the event it
 * returns refreshes the notes row in place.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetail extends PLRecyclerViewActivity {

	/**
	 * Request code for the notes screen; onActivityResult reacts only when this code comes back
	 * together with RESULT_OK.
	 */
	private static final int NOTES_RESULT_CODE = 11;

	private EventDetailAdapter mAdapter;
	/**
	 * Stays null until calendars have loaded and the database lookup finds the id; the rows that
	 * read it are only built after that.
	 */
	private CalendarEvent event;
	private String eventID;
	/**
	 * Kept as a field so the click listener created in setupEvent can start this intent later.
	 */
	private Intent addToDeviceCalendarIntent;

	/**
	 * Shows notes on one line: newlines become spaces, and text over 50 characters is cut to its
	 * first 50 plus "...", so an 80-character note shows 50 characters and an ellipsis under the
	 * My notes heading. With no valid notes, the add-notes prompt is shown instead.
	 */
	public CharSequence getNotesText() {
		String notes = event.getNotes();
		if (PLUtil.validateString(notes)) {
			notes = notes.replaceAll("\n", " ");
			if (notes.length() > 50) notes = notes.substring(0, 50) + "...";
			return PLUtil.apply2LineStyle(getString(R.string.My_notes), notes);
		}
		return getString(R.string.Add_notes);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Event Details";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == NOTES_RESULT_CODE) {
			// The returned event replaces the field, so later taps and the notes row use the
			// edited notes.
			event = (CalendarEvent) data.getSerializableExtra("event");
			mAdapter.setNotesText(getNotesText());
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.Event_Details));

		Intent intent = getIntent();
		eventID = intent.getStringExtra("eventID");
		mAdapter = new EventDetailAdapter();
		setAdapter(mAdapter);

		showLoading(true);
		// The tag string is the one onDestroy passes to cancel this callback. The lookup waits for
		// calendars because setupEvent reads event.getCalendar() for its color, name and
		// organization.
		Cal.loadCalendarsWithCompletion("CalendarEventDetail", new Cal.CalendarsLoadedCallback() {
			@Override
			public void calendarsLoaded(List<Cal> cals) {
				event = DatabaseUtil.queryForId(CalendarEvent.class, eventID);
				if (event == null) {
					showError("Error loading event.");
					return;
				}
				setupEvent();
			}
		});
	}

	protected void onDestroy() {
		// Cancels by the same tag that onCreate registered.
		Cal.cancelCalendarsLoadedCallback("CalendarEventDetail");
		super.onDestroy();
	}

	/**
	 * One list entry. Its type fixes the layout and whether it can be tapped. drawableRes is only
	 * read for MY_EVENTS rows, and a backgroundColor of 0 keeps the layout's own background. The
	 * tag holds a per-type payload: an Integer account id for ACCOUNT, the JSONObject for
	 * DOCUMENT, and a View.OnClickListener for ACTION.
	 */
	private class EventDetailRow {

		private final EventDetailRowType rowType;

		private CharSequence text;

		private int drawableRes;

		private int backgroundColor;

		private Object tag;

		EventDetailRow(EventDetailRowType type, CharSequence text) {
			this(type, text, 0, 0);
		}

		EventDetailRow(EventDetailRowType type, CharSequence text, int backgroundColor, int drawableRes) {
			this.rowType = type;
			this.text = text;
			this.drawableRes = drawableRes;
			this.backgroundColor = backgroundColor;
		}

		public EventDetailRow setTag(Object tag) {
			this.tag = tag;
			return this;
		}
	}

	/**
	 * MY_EVENTS layouts provide a text1 view and an image; for every other type, the inflated root
	 * view is itself the TextView.
	 */
	private class EventDetailViewHolder extends PLHeaderItemRecyclerViewHolder<EventDetailRow> {

		private final EventDetailRowType rowType;

		private TextView textView;

		private ImageView imageView;

		protected PLRecyclerViewAdapter<EventDetailRow, ?> getAdapter() {
			return mAdapter;
		}

		/**
		 * The plain header and both heading types count as header rows for the base holder.
		 */
		protected boolean rowIsHeader(EventDetailRow row) {
			return row.rowType == EventDetailRowType.HEADER
					|| row.rowType == EventDetailRowType.HEADING_TEXT
					|| row.rowType == EventDetailRowType.HEADING_TITLE;
		}

		EventDetailViewHolder(View itemView, EventDetailRowType type) {
			super(itemView);
			rowType = type;
			switch (type) {
				case MY_EVENTS:
					textView = itemView.findViewById(android.R.id.text1);
					imageView = itemView.findViewById(R.id.image);
					break;
				default:
					textView = (TextView) itemView;
					break;
			}

			// Heading rows get 5dp of vertical padding (converted to pixels) and white text, drawn
			// over the calendar-colored background set in binding.
			int paddingVert = PLUtil.dipsToPixels(itemView.getContext(), 5);
			switch (type) {
				case HEADING_TEXT:
					PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Medium);
					textView.setTextColor(PLUtil.getColor(android.R.color.white));
					textView.setPadding(textView.getPaddingLeft(), paddingVert, textView.getPaddingRight(), paddingVert);
					break;
				case HEADING_TITLE:
					PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Large);
					textView.setTypeface(FontUtil.mainFont(Typeface.BOLD));
					textView.setTextColor(PLUtil.getColor(android.R.color.white));
					textView.setPadding(textView.getPaddingLeft(), paddingVert, textView.getPaddingRight(), paddingVert);
					break;
			}
		}
	}

	/**
	 * The flag decides whether a row can be tapped and is read by isRowEnabled. The ordinal
	 * doubles as the recycler view type.
	 */
	private enum EventDetailRowType {

		ACTION(true),
		DESCRIPTION(false),
		HEADER(false),
		HEADING_TITLE(false),
		HEADING_TEXT(false),
		MY_EVENTS(true),
		ACCOUNT(true),
		DOCUMENT(true),
		NOTES(true);

		boolean enabled;

		EventDetailRowType(boolean enabled) {
			this.enabled = enabled;
		}
	}

	private class EventDetailAdapter extends PLRecyclerViewAdapter<EventDetailRow, EventDetailViewHolder> {

		@Override
		public int getItemViewType(int position) {
			// The view type is the ordinal, so onCreateViewHolder can recover the row type with
			// enumFromOrdinal.
			return getRow(position).rowType.ordinal();
		}

		@Override
		public boolean isRowEnabled(int position) {
			return getRow(position).rowType.enabled;
		}

		@Override
		public void onBindViewHolder(EventDetailViewHolder holder, int position) {
			EventDetailRow row = getRow(position);
			if (row.rowType == EventDetailRowType.MY_EVENTS) {
				holder.textView.setText(row.text);
				holder.imageView.setImageResource(row.drawableRes);
			} else {
				holder.textView.setText(row.text);
			}

			switch (row.rowType) {
				case DESCRIPTION:
					// Only description text gets clickable web and email links.
					Linkify.addLinks(holder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
					break;
				default:
			}

			// Zero means no color was given, so the layout background is left alone.
			if (row.backgroundColor != 0)
				holder.itemView.setBackgroundColor(row.backgroundColor);
		}

		@Override
		public EventDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Every constant has a case here: action-like rows use the one-line layout, notes and
			// description use the wrapping layout, and heading rows use the compact wrapping
			// layout.
			EventDetailRowType type = PLUtil.enumFromOrdinal(viewType, EventDetailRowType.class);
			switch (type) {
				case ACCOUNT:
				case DOCUMENT:
				case ACTION:
					return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), type);
				case NOTES:
				case DESCRIPTION:
					return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), type);
				case MY_EVENTS:
					return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), type);
				case HEADER:
					return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), type);
				case HEADING_TEXT:
				case HEADING_TITLE:
					return new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap_compact, parent, false), type);
				default:
			}
			return null;
		}

		/**
		 * Replaces the text of the first NOTES row and refreshes only that position. If no NOTES
		 * row exists, it does nothing.
		 */
		public void setNotesText(CharSequence text) {
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i).rowType == EventDetailRowType.NOTES) {
					rows.get(i).text = text;
					notifyItemChanged(i);
					return;
				}
		}
	}

	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int rowIndex, long id) {
		EventDetailRow row = mAdapter.getRow(rowIndex);
		View view = viewHolder.itemView;
		switch (row.rowType) {
			case MY_EVENTS:
				// Toggles this event id in the stored my-events set, saves the set, broadcasts the
				// change and swaps the star icon. For example, if the id is already present, it is
				// removed, checked becomes false and the plain star is shown.
				Set<String> myEvents = CalendarEvent.getMyEvents();

				boolean removing = myEvents.contains(eventID);
				if (removing) {
					PLUtil.analyticsTrackEvent(this, "Remove from my events", event.getSummary());
					myEvents.remove(eventID);
				} else {
					PLUtil.analyticsTrackEvent(this, "Add to my events", event.getSummary());
					myEvents.add(eventID);
				}

				boolean checked = !removing;
				CalendarEvent.setMyEvents(myEvents);
				PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");

				row.drawableRes = checked ? R.drawable.star_highlighted : R.drawable.star;
				mAdapter.notifyItemChanged(rowIndex);
				break;
			case NOTES:
				Intent intent = new Intent(this, CalendarEventNotes.class);
				intent.putExtra("event", event);
				startActivityForResult(intent, NOTES_RESULT_CODE);
				break;
			case ACCOUNT:
				String name = row.text.toString();
				// The tag is the Integer stored from optInt, so a missing accountID arrives here
				// as 0.
				int accountID = (int) row.tag;
				PLUtil.analyticsTrackEvent(this, "View account", name);

				Intent intentAccount = new Intent(this, AccountInfo.class);
				intentAccount.putExtra("accountID", accountID);
				intentAccount.putExtra("inDirectory", true);
				startActivity(intentAccount);
				break;
			case DOCUMENT:
				// optString returns an empty string for a missing name or url.
				JSONObject object = (JSONObject) row.tag;
				PLUtil.analyticsTrackEvent(this, "View document", object.optString("name"));

				Intent intent1 = new Intent(this, CustomLink.class);
				intent1.putExtra("url", object.optString("url"));
				intent1.putExtra("title", object.optString("name"));
				startActivity(intent1);
				break;
			case ACTION:
				((View.OnClickListener) row.tag).onClick(view);
				break;
			default:
		}
	}

	/**
	 * Builds every row in display order, hands them to the adapter and hides the loading
	 * indicator. It runs only from the calendars-loaded callback, after the event was found.
	 */
	private void setupEvent() {
		List<EventDetailRow> rows = new ArrayList<>();

		event.getRrule();
		Cal cal = event.getCalendar();
		int color = cal.getColor();
		// A calendar color of 0 falls back to light gray, so heading rows always get a non-zero
		// background.
		if (color == 0) color = PLUtil.getColor(R.color.pl_light_gray);

		rows.add(new EventDetailRow(EventDetailRowType.HEADING_TITLE, event.getSummary(), color, 0));

		DateTime start = event.getStart();
		DateTime end = event.getEnd();
		boolean isAllDay = event.isAllDay();
		// All-day events are formatted in UTC; timed events use the login organization's time
		// zone.
		DateTimeZone zone = isAllDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

		String eventTime;
		// Subtracting a minute lets an end exactly at midnight count as the same day. An all-day
		// event from day D 00:00 to day D+1 00:00 compares D with D 23:59, so it shows one date
		// with "(All Day)".
		if (DateUtil.isSameDate(start, end.minusMinutes(1), zone)) {
			eventTime = isAllDay ?
					DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", zone) + " (All Day)" :
					DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", zone) + "\n" +
							"From " + DateUtil.formatDateTime(start, "h:mm a", zone) + " to " +
							DateUtil.formatDateTime(end, "h:mm a", zone);
		} else {
			// Multi-day events show both endpoints on separate lines: dates only for all-day
			// events, and date plus time otherwise.
			if (isAllDay) {
				DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(zone);
				eventTime = DateUtil.formatDateTime(start, formatter) +
						" to\n" + DateUtil.formatDateTime(end, formatter) + " (All Day)";
			} else {
				DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(zone);
				eventTime = DateUtil.formatDateTime(start, formatter) + "\n" +
						DateUtil.formatDateTime(end, formatter);
			}
		}

		rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, eventTime, color, 0));

		String location = event.getLocation();
		if (PLUtil.validateString(location))
			rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, location, color, 0));

		// The calendar name is dropped when it is empty or equals "calendar" in any case. A
		// present organization name is appended on a new line, so the name "Sports" with the
		// organization "Org" gives "Sports\nOrg", and the name "Calendar" with "Org" gives just
		// "Org".
		String calName = cal.getName();
		String orgName = cal.getOrganization() != null ? cal.getOrganization().getName() : "";
		if (!PLUtil.validateString(calName) || "calendar".equalsIgnoreCase(calName)) calName = "";
		if (PLUtil.validateString(orgName))
			calName += (calName.isEmpty() ? "" : "\n") + orgName;
		if (PLUtil.validateString(calName)) {
			rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, calName, color, 0));
		}

		String description = event.getDescription();
		if (PLUtil.validateString(description)) {
			rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Description)));
			rows.add(new EventDetailRow(EventDetailRowType.DESCRIPTION, description.trim()));
		}

		// The Actions header is always added; the notes row that always follows keeps the section
		// from being empty.
		rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Actions)));
		if (SettingsManager.getBoolean(Setting.MyEventsEnabled, false)) {
			// The star starts highlighted when this id is already in the saved set.
			boolean checked = CalendarEvent.getMyEvents().contains(eventID);
			rows.add(new EventDetailRow(EventDetailRowType.MY_EVENTS, getString(R.string.Add_to_my_events), 0, checked ? R.drawable.star_highlighted : R.drawable.star));
		}

		Intent intent = event.getAddToDeviceIntent();
		// Offered only when some installed activity can handle the add-to-device intent.
		if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			addToDeviceCalendarIntent = intent;
			PLLog.error("intent: " + intent);
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Add_to_device_calendar));
			row.tag = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Add to device calendar", event.getSummary());
					startActivity(addToDeviceCalendarIntent);
				}
			};
			rows.add(row);
		}

		if (PLUtil.validateString(cal.getSurveyUrl())) {
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Evaluate_this_event));
			row.tag = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Evaluate", event.getSummary());
					try {
						// The summary is URL-encoded and appended to the survey URL as an rn
						// parameter joined with "&". If encoding fails, a short toast is shown and
						// the stack trace is logged.
						PLUtil.visitWebsite(cal.getSurveyUrl() + "&rn=" + URLEncoder.encode(event.getSummary(), "utf8"), CalendarEventDetail.this);
					} catch (UnsupportedEncodingException e) {
						Toast.makeText(CalendarEventDetail.this, getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
						PLLog.printStackTrace(e);
					}
				}
			};
			rows.add(row);
		}

		if (PLUtil.validateString(event.getEventUrl())) {
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.visit_event_url));
			row.tag = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The event URL opens in CustomLink, with the summary as its title.
					Intent intent = new Intent(CalendarEventDetail.this, CustomLink.class);
					intent.putExtra("url", event.getEventUrl());
					intent.putExtra("title", event.getSummary());
					startActivity(intent);
				}
			};

			rows.add(row);
		}

		// The notes row is always present, so setNotesText always finds a row to update.
		rows.add(new EventDetailRow(EventDetailRowType.NOTES, getNotesText()));

		// Expects a JSON array of objects with name and accountID; entries that are not objects
		// are skipped. The header, whose title comes from settings with a string default, is added
		// only when the array is non-empty. Only the JSONArray constructor can throw here, so
		// malformed JSON skips the whole section.
		String accountString = event.getAccounts();
		if (PLUtil.validateString(accountString)) {
			try {
				JSONArray accountArray = new JSONArray(accountString);
				if (accountArray.length() != 0) {
					String sectionTitle = SettingsManager.getString(Setting.CalendarEventLabelsAccounts, getString(R.string.Accounts));
					rows.add(new EventDetailRow(EventDetailRowType.HEADER, sectionTitle));
					for (int i = 0; i < accountArray.length(); i++) {
						JSONObject object = accountArray.optJSONObject(i);
						if (object != null) {
							EventDetailRow row = new EventDetailRow(EventDetailRowType.ACCOUNT, object.optString("name"));
							row.tag = object.optInt("accountID");
							rows.add(row);
						}
					}
				}
			} catch (JSONException e) {
				PLLog.error(e);
			}
		}

		String documentString = event.getDocuments();
		// Documents also need the calendar's showDocuments flag; the whole JSON object is kept as
		// the tag for onItemSelected.
		if (PLUtil.validateString(documentString) && cal.getShowDocuments()) {
			try {
				JSONArray documentArray = new JSONArray(documentString);
				if (documentArray.length() != 0) {
					String sectionTitle = SettingsManager.getString(Setting.CalendarEventLabelsDocuments, getString(R.string.Documents));
					rows.add(new EventDetailRow(EventDetailRowType.HEADER, sectionTitle));
					for (int i = 0; i < documentArray.length(); i++) {
						JSONObject object = documentArray.optJSONObject(i);
						if (object != null) {
							EventDetailRow row = new EventDetailRow(EventDetailRowType.DOCUMENT, object.optString("name"));
							row.tag = object;
							rows.add(row);
						}
					}
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}

		mAdapter.setRows(rows);
		showLoading(false);
	}
}
