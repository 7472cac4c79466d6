/*
 * Shows one note, whose id comes from the launching intent's "note_id" extra (-1 when the intent
 * or the extra is missing), and hands the screen's views to a NoteEditorPanel that drives them.
 * Lifecycle calls are forwarded to the panel: reload on resume, save on both pause and stop,
 * scrollToTop on every focus change, plus any message the base class leaves unhandled. The options
 * menu adds one item that opens NoteArchiveActivity for the same id. The panel exists only after
 * onCreate, so each forwarding method null-checks it and logs through DebugLog.logMissing when it
 * is absent.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import callbacks.ElementCallback;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import app.panels.NoteEditorPanel;

import log.DebugLog;

import ru.talvovan.app_288000025707.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener
{
	private NoteEditorPanel noteController;
	/**
	 * Stays 0 until onCreate replaces it, so getScreenKey and describeState report note 0 before
	 * then.
	 */
	private int noteId = 0;

	/**
	 * Builds the screen key for a note id: 42 gives "note=42". getScreenKey calls it with this
	 * screen's noteId.
	 */
	public static String noteKey (int noteId)
	{
		return String.format("note=%d", noteId);
	}

	@Override
	public String getScreenKey ()
	{
		return noteKey(noteId);
	}

	@Override
	public void invalidateActionBarForActivity ()
	{
		super.invalidateActionBarForActivity();

		if (noteController != null) {
			noteController.openNoteScreen();
		} else {
			DebugLog.logMissing("noteRepresentationController", "invalidateActionBarForActivity");
		}
	}

	@Override
	public void onModeChanged (int newMode)
	{
		super.onModeChanged(newMode);
	}

	@Override
	public boolean handleMessage (Message Message)
	{
		// The base class gets the message first. When the base class consumes it, the panel never
		// sees it, and without a panel the result is false.
		if (super.handleMessage(Message)) {
			return true;
		}

		if (noteController != null) {
			return noteController.handleMessage(Message);
		} else {
			DebugLog.logMissing("noteRepresentationController", "handleMessage");
		}

		return false;
	}

	@Override
	public void onClick (View btn)
	{}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View mainView = BaseActivity.getInflater(this).inflate(R.layout.activity_one_note_view, null);

		// The content view is set before the lookups below because several of them use the
		// activity's own findViewById, which searches only the installed content view.
		setContentView(mainView);

		final Intent in = getIntent();

		// -1 is the id used when there is no intent or no "note_id" extra, and the panel is built
		// with it either way.
		noteId = -1;

		if (in != null) {
			noteId = BundleUtils.getInt(in, "note_id", -1);
		}

		RelativeLayout oneNoteViewTextLayout = (RelativeLayout) mainView.findViewById(R.id.oneNoteViewTextLayout);
		LinearLayout oneNoteActivityMainLayout = (LinearLayout) mainView.findViewById(R.id.oneNoteActivityMainLayout);
		EditTextWithKeyPrelistener editText = (EditTextWithKeyPrelistener) mainView.findViewById(R.id.oneNoteViewText);
		ScrollView oneNoteViewText = (ScrollView) mainView.findViewById(R.id.oneNoteViewTextScroll);
		TextView oneNoteContentTypeText = (TextView) mainView.findViewById(R.id.oneNoteContentTypeText);
		Spinner activityOneNoteFlagSpinner = (Spinner) mainView.findViewById(R.id.activityOneNoteFlagSpinner);
		Spinner activityOneNoteAlarmSpinner = (Spinner) mainView.findViewById(R.id.activityOneNoteAlarmSpinner);
		LinearLayout oneNoteActivityFlagLayout = (LinearLayout) findViewById(R.id.oneNoteActivityFlagLayout);
		ImageView oneNoteActivityFlagImage = (ImageView) findViewById(R.id.oneNoteActivityFlagImage);
		TextView oneNoteActivityFlagText = (TextView) findViewById(R.id.oneNoteActivityFlagText);
		ImageView oneNoteActivityFlagDropdown = (ImageView) findViewById(R.id.oneNoteActivityFlagDropdown);
		LinearLayout oneNoteActivityReminderLayout = (LinearLayout) findViewById(R.id.oneNoteActivityReminderLayout);
		ImageView oneNoteActivityReminderImage = (ImageView) findViewById(R.id.oneNoteActivityReminderImage);
		TextView oneNoteActivityReminderText = (TextView) findViewById(R.id.oneNoteActivityReminderText);
		ImageView oneNoteActivityReminderDropdown = (ImageView) findViewById(R.id.oneNoteActivityReminderDropdown);
		LinearLayout oneNoteActivityCancelAlarmLayout = (LinearLayout) findViewById(R.id.oneNoteActivityCancelAlarmLay);
		ImageView oneNoteActivityCancelAlarmImage = (ImageView) findViewById(R.id.oneNoteActivityCancelAlarmImg);
		TextView oneNoteActivityCancelAlarmButton = (TextView) findViewById(R.id.oneNoteActivityCancelAlarmBtn);

		ViewUtils.applyTypeface(mainView.findViewById(R.id.oneNoteDateCreatedText));
		ViewUtils.applyTypeface(mainView.findViewById(R.id.oneNoteDateModifiedText));

		// Null notes are ignored, and so is the panel's change notice (code -1): it opens nothing.
		noteController = new NoteEditorPanel(this, noteId, new ElementCallback() {
			@Override
			public void onElementChanged (AttachmentBase note, int x)
			{
				if (note == null || x < 0) {
					return;
				}

				// A non-null note with a non-negative code is opened through the base class's
				// openElement, with the fixed argument 7.
				openElement(note, 7);
			}
		});

		noteController.initViews(editText, oneNoteViewText, oneNoteActivityMainLayout, oneNoteContentTypeText, oneNoteActivityFlagLayout, oneNoteActivityFlagImage,
			oneNoteActivityFlagText, oneNoteActivityFlagDropdown, oneNoteActivityReminderLayout, oneNoteActivityReminderImage, oneNoteActivityReminderText,
			oneNoteActivityReminderDropdown, oneNoteActivityCancelAlarmLayout, oneNoteActivityCancelAlarmImage, oneNoteActivityCancelAlarmButton, oneNoteViewTextLayout,
			activityOneNoteAlarmSpinner, activityOneNoteFlagSpinner);

		// Both calls run after initViews, once the panel holds every view it was given.
		noteController.notifyChanged();

		noteController.refresh(true);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu Menu)
	{
		Menu.add(0, R.id.action_one_note_archive, 0, "История изменений");
		return super.onCreateOptionsMenu(Menu);
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// Only the base class sees a new intent; noteId and the panel keep the values set in
		// onCreate.
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem MenuItem)
	{
		switch (MenuItem.getItemId()) {
			case R.id.action_one_note_archive:
				final Intent in = new Intent(this, NoteArchiveActivity.class);
				// The id travels under the same "note_id" key this screen reads. It is also part
				// of the log tag, so note 42 gives "ona:note_archive>42".
				BundleUtils.putInt(in, "note_id", noteId);

				BaseActivity.startActivityLogged(this, in, "ona:note_archive>" + noteId);

				return true;
		}

		return super.onOptionsItemSelected(MenuItem);
	}

	@Override
	protected void onPause ()
	{
		super.onPause();

		if (noteController != null) {
			// save is called here and again in onStop, so it runs as soon as the screen leaves the
			// foreground.
			noteController.save();
		} else {
			DebugLog.logMissing("noteRepresentationController", "onPause");
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume();

		if (noteController != null) {
			// reload runs on every resume, including the first one right after onCreate's
			// refresh(true).
			noteController.reload();
		} else {
			DebugLog.logMissing("noteRepresentationController", "onResume");
		}
	}

	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public void onStop ()
	{
		super.onStop();

		if (noteController != null) {
			noteController.save();
		} else {
			DebugLog.logMissing("noteRepresentationController", "onStop");
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (noteController != null) {
			// hasFocus is passed both when focus is gained and when it is lost; the panel receives
			// the flag either way.
			noteController.scrollToTop(hasFocus);
		} else {
			DebugLog.logMissing("noteRepresentationController", "onWindowFocusChanged");
		}
	}

	@Override
	public String describeState ()
	{
		// Note 42 gives "OneNoteActivity>noteId=42", and -1 shows when no id was given.
		return String.format("OneNoteActivity>noteId=%d", noteId);
	}
}
