/*
 * Pages through the inbox messages stored on the device, starting at the message whose id came in
 * the intent. Each page shows subject, sender, date, HTML content, an audio player when the
 * message has audio, and one tappable line per attachment. Showing a page marks its message read
 * both locally and on the server. Audio is paused on page changes and on pause, and closed on
 * destroy. The menu's delete removes the current message on the server and locally, then closes
 * the screen.
 */
package com.melnofen.community.fsusd;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.widget.MessageAudioPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewPager extends PLActivity {
	/**
	 * Read once in onCreate; page positions index into this list.
	 */
	private List<InboxMessage> mMessages;
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view_pager);
		setTitle(R.string.messages);
		mMessages = DatabaseUtil.getInboxMessages();
		// Finishing before mPager is set leaves it null, which is why onPause and onDestroy check
		// it before touching audio.
		if (mMessages.isEmpty()) {
			finish();
			return;
		}
		mPager = findViewById(R.id.message_pager);
		mPager.setAdapter(new MessagePagerAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pauses audio in every page the pager currently holds, not only the one being
				// left.
				stopAudio(false);
				markRead(position);
			}
		});
		// Defaults to 0; when no message matches, the first page stays current.
		int id = getIntent().getIntExtra("id", 0);
		for (int i = 0; i < mMessages.size(); i++) {
			if (mMessages.get(i).getId() == id)
				mPager.setCurrentItem(i, false);
		}
		// setCurrentItem to page 0 fires no page change, so the first page is marked here. A
		// second call for an already-read message changes nothing.
		markRead(mPager.getCurrentItem());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPager != null)
			stopAudio(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPager != null)
			stopAudio(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, R.id.menu_trash, 0, R.string.Delete_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_trash)
			return super.onOptionsItemSelected(item);
		new AlertDialog.Builder(this).setMessage(R.string.This_will_be_permanently_deleted).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, (dialog, which) -> {
			int id = mMessages.get(mPager.getCurrentItem()).getId();
			// The server reply is ignored; the local copy is removed at once.
			Api.InboxMessageDelete(id, VolleyListener.stringNoop);
			DatabaseUtil.deleteInboxMessages(id);
			finish();
		}).show();
		return true;
	}

	private void markRead(int position) {
		InboxMessage message = mMessages.get(position);
		// Read messages are skipped, so revisiting a page sends no further server call.
		if (!message.getRead()) {
			message.setRead(true);
			DatabaseUtil.update(message);
			Api.InboxMessageMarkAsRead(message.getId(), VolleyListener.stringNoop);
		}
	}

	private void stopAudio(boolean close) {
		// Looks up the player in every child page, including pages without audio, where it was
		// never made visible.
		for (int i = 0; i < mPager.getChildCount(); i++) {
			MessageAudioPlayer player = mPager.getChildAt(i).findViewById(R.id.message_audio);
			if (close)
				player.closePlayer();
			else
				player.pauseRecording();
		}
	}

	private class MessagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			InboxMessage message = mMessages.get(position);
			View page = getLayoutInflater().inflate(R.layout.message_page, container, false);
			((TextView) page.findViewById(R.id.message_subject)).setText(message.getSubject());
			((TextView) page.findViewById(R.id.message_sender)).setText(message.getSender());
			((TextView) page.findViewById(R.id.message_date)).setText(DateUtil.formatDateTime(message.getDate(), "MMM d, yyyy h:mm a"));
			TextView content = page.findViewById(R.id.message_content);
			content.setText(Html.fromHtml(message.getContent(), Html.FROM_HTML_MODE_LEGACY));
			// Lets links inside the HTML be tapped.
			content.setMovementMethod(LinkMovementMethod.getInstance());
			if (message.getAudioLength() > 0) {
				MessageAudioPlayer player = page.findViewById(R.id.message_audio);
				player.setVisibility(View.VISIBLE);
				player.setMessageAudioListener(() -> { });
				player.init(message.getId(), message.getAudioLength());
			}
			LinearLayout attachments = page.findViewById(R.id.message_attachments);
			JSONArray files = message.getAttachments();
			for (int i = 0; i < files.length(); i++) {
				final JSONObject file = files.optJSONObject(i);
				TextView link = new TextView(MessageViewPager.this);
				link.setText(file.optString("name"));
				link.setOnClickListener(v -> PLUtil.visitWebsite(file.optString("url"), MessageViewPager.this));
				attachments.addView(link);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View page = (View) object;
			((MessageAudioPlayer) page.findViewById(R.id.message_audio)).closePlayer();
			container.removeView(page);
		}
	}
}
