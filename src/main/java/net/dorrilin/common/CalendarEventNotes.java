/*
 * Edits the notes of one event received as a serialized CalendarEvent, saves them to the database
 * and returns the updated event to the caller. Every text change rebuilds the share intent, so
 * sharing sends the current text. Notes are saved on back (which also sets the result), on pause
 * otherwise, and before a share target runs.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;

public class CalendarEventNotes extends PLActivity implements TextWatcher {

	private EditText notesEditText;

	private ShareActionProvider shareProvider;

	/**
	 * Set on back so that onPause skips a second save after onBackPressed has already saved.
	 */
	private boolean backPressed;

	private CalendarEvent event;

	public void onBackPressed() {
		backPressed = true;
		saveNotes();
		Intent data = new Intent();
		data.putExtra("event", event);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	protected String getAnalyticsViewTitle() {
		return "Event Notes";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event_notes);
		notesEditText = (EditText) findViewById(R.id.notes);
		notesEditText.addTextChangedListener(this);
		event = (CalendarEvent) getIntent().getSerializableExtra("event");
		setTitle(event.getSummary());
		notesEditText.setText(event.getNotes());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		shareProvider = new ShareActionProvider(this);
		// setShareIntent does nothing while shareProvider is null, so the text change triggered by
		// setText in onCreate only takes effect once this runs.
		setShareIntent();
		MenuItem item = menu.add(0, R.id.menu_share, 0, "Share");
		item.setIcon(R.drawable.ic_menu_share);
		item.setActionProvider(shareProvider);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	protected void onPause() {
		if (!backPressed)
			saveNotes();
		super.onPause();
	}

	/**
	 * Writes the edited text into the same event object that onBackPressed returns, then updates
	 * its database record.
	 */
	private void saveNotes() {
		String notesText = notesEditText.getText().toString();
		event.setNotes(notesText);
		DatabaseUtil.update(event);
	}

	private void setShareIntent() {
		if (shareProvider != null) {
			shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					PLUtil.analyticsTrackEvent(CalendarEventNotes.this, "Share notes");
					saveNotes();
					return false;
				}
			});
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, event.getNotesShareString(this, notesEditText.getText().toString()));
			shareProvider.setShareIntent(intent);
		}
	}

	public void afterTextChanged(Editable s) {
		setShareIntent();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
