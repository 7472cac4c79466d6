/*
 * Shows the technical-info screen by handing its five text views to a TechInfoController. When
 * that controller asks for a check, ServerChecker.check runs with a matcher and a result handler
 * defined here. A result of 0 from the handler opens FontTestActivity.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import access.AccessRights;
import app.contacts.ui.ServerChecker;
import app.panels.TechInfoController;
import text.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener
{

	private TechInfoController techInfoController;

	/**
	 * Joins the server name directly to its suffix, with no separator. The matcher below compares
	 * user input against this string.
	 */
	public static String getServerInfo ()
	{
		return AccessRights.getServerName() + AccessRights.getServerSuffix();
	}

	@Override
	public void invalidateActionBarForActivity ()
	{
		super.invalidateActionBarForActivity();

		setActionBarTitle(StringUtils.getString(this, R.string.action_tech_info));

		updateActionBar();
	}

	@Override
	public void onClick (View btn)
	{}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tech_info);

		TextView tvServer = (TextView) findViewById(R.id.activityTechInfoServerText);
		TextView tvLog = (TextView) findViewById(R.id.activityTechInfoSendLog);
		TextView tvScreenshot = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
		TextView tvClearIniFile = (TextView) findViewById(R.id.activityTechInfoClearIni);
		TextView tvFontTest = (TextView) findViewById(R.id.activityTechInfoFontTest);

		techInfoController = new TechInfoController(this, new TechInfoController.TechInfoCallback() {
			@Override
			public void onCheckRequested ()
			{
				ServerChecker.check(TechInfoActivity.this, new ServerChecker.ServerMatcher() {
					@Override
					public int classifyServer (String userInput)
					{
						// Null or blank input gives 0, an exact match gives 2, and anything else
						// gives 1. Only the blank test trims, so with server "abc" the input "
						// abc" gives 1.
						if ((userInput == null) || (userInput.trim().length() == 0)) {
							return 0;
						}

						if (userInput.equals(getServerInfo())) {
							return 2;
						} else {
							return 1;
						}
					}
				}, new ServerChecker.ResultHandler() {
					@Override
					public void onCheckResult (int status)
					{
						// Any status other than 0 does nothing here.
						if (status == 0) {
							final Intent in = new Intent(TechInfoActivity.this, FontTestActivity.class);
							startActivityLogged(TechInfoActivity.this, in, "tia:font_test");
						}
					}
				});
			}
		});

		techInfoController.bindViews(tvServer, tvLog, tvScreenshot, tvClearIniFile, tvFontTest);
	}

	@Override
	public String describeState ()
	{
		return "TechInfoActivity";
	}
}
