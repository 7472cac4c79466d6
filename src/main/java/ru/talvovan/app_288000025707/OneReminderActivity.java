/*
 * Edits the reminder of one element named by the intent extras "objectCatID" and "objectID", each
 * 0 when absent. A ReminderController bound to the caption, time, date, default and text views is
 * pointed at that element by refreshReminder. refreshReminder also redraws the action bar and
 * shows the delete button only while the controller reports a reminder. Save and delete go through
 * the controller and then close the screen, and a matching message triggers a refresh.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ReminderController;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener
{

	private ImageButton setTimeButton;
	private TextView    captionView;
	private TextView    timeView;
	private TextView defaultView;
	private EditText textEdit;

	private int objectCatId;
	private int objectId;

	private Button saveButton;
	private Button deleteButton;

	private ReminderController reminderController;

	private TextView dateView;

	private ImageButton setDateButton;

	private ImageButton setDefaultButton;

	/**
	 * Runs from onCreate and from handleMessage, and needs reminderController and deleteButton
	 * already assigned.
	 */
	private void refreshReminder ()
	{
		reminderController.setTarget(objectId, objectCatId);

		invalidateActionBarForActivity();

		deleteButton.setVisibility(reminderController.hasReminder() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The page a due reminder of this element answers to (ReminderScheduler's "reminder=" + id).
	 */
	@Override
	public String getScreenKey ()
	{
		return "reminder=" + objectId;
	}

	@Override
	public void invalidateActionBarForActivity ()
	{
		super.invalidateActionBarForActivity();

		setActionBarTitle("Напоминание");

		updateActionBar();
	}

	@Override
	public boolean handleMessage (Message msg)
	{
		if (super.handleMessage(msg)) {
			return true;
		}

		// Only a message with what 66 and arg1 equal to the controller's current request id
		// refreshes. With request id 5, a message with arg1 4 is ignored. In every case the
		// message is reported as unhandled.
		if ((msg.what == 66) && (msg.arg1 == reminderController.getRequestId())) {
			refreshReminder();
		}

		return false;
	}

	@Override
	public void onClick (View btn)
	{
		// Delete always closes the screen. Save closes it only when saveReminder returns true, so
		// a failed save leaves the form open. Any other view returns without closing.
		switch (btn.getId()) {
			case R.id.oneReminderBtnDelete:
				reminderController.deleteReminder();
				break;
			case R.id.oneReminderBtnSave:
				if (!reminderController.saveReminder()) {
					return;
				}
				break;
			default:
				return;
		}

		finish();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View mainView = BaseActivity.getInflater(this).inflate(R.layout.activity_one_reminder, null);

		// Views are looked up in mainView directly because the content view is set only at the end
		// of onCreate.
		captionView = (TextView) mainView.findViewById(R.id.oneReminderCaption);
		timeView = (TextView) mainView.findViewById(R.id.oneReminderTimeText);
		dateView = (TextView) mainView.findViewById(R.id.oneReminderDateText);
		textEdit = (EditText) mainView.findViewById(R.id.oneReminderText);
		saveButton = (Button) mainView.findViewById(R.id.oneReminderBtnSave);
		deleteButton = (Button) mainView.findViewById(R.id.oneReminderBtnDelete);

		ViewUtils.applyTypeface(textEdit);

		final NinePatchDrawable textBackground = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
		DrawableUtils.setBackground(textEdit, textBackground);

		setTimeButton = (ImageButton) mainView.findViewById(R.id.oneReminderSetTimeBtn);
		setTimeButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_recent_history));

		setDateButton = (ImageButton) mainView.findViewById(R.id.oneReminderSetDateBtn);
		setDateButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_today));

		setDefaultButton = (ImageButton) mainView.findViewById(R.id.oneReminderSetDefaultBtn);
		setDefaultButton.setImageDrawable(ResourceUtils.getDrawable(this, android.R.drawable.ic_menu_more));

		defaultView = (TextView) mainView.findViewById(R.id.oneReminderSetDefault);

		ViewUtils.applyTypeface(captionView);
		ViewUtils.applyTypeface(defaultView);
		ViewUtils.applyTypeface(dateView);
		ViewUtils.applyTypeface(timeView);

		reminderController = new ReminderController(this);

		reminderController.bindViews(captionView, timeView, setTimeButton, dateView, setDateButton, defaultView, setDefaultButton, textEdit);

		// 0 stands for both ids when there is no intent or an extra is missing, and setTarget then
		// receives it.
		objectCatId = 0;
		objectId = 0;

		final Intent in = getIntent();

		if (in != null) {
			objectCatId = BundleUtils.getInt(in, "objectCatID", 0);
			objectId = BundleUtils.getInt(in, "objectID", 0);
		}

		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// By this point the controller has its views and the ids from the intent.
		refreshReminder();

		setContentView(mainView);
	}

	@Override
	public String describeState ()
	{
		// Category 3 and id 17 give "OneReminderActivity>element=3:17".
		return String.format("OneReminderActivity>element=%d:%d", objectCatId, objectId);
	}
}
