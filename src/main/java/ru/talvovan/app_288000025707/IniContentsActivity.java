/*
 * Shows the stored user and installation INI contents as one text, reloaded on every resume so
 * that changes made on other screens appear. Each block is headed by its file name, and an empty
 * file shows a placeholder line instead.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.widget.TextView;

import app.contacts.ui.IniPreferences;
import app.contacts.ui.ViewUtils;

/**
 * Developer viewer of the INI settings (opened from FontTestActivity): the user settings file and
 * the installation settings file as they are stored.
 */
public class IniContentsActivity extends BaseActivity {

    private TextView contentsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ini_contents);
        contentsText = (TextView) findViewById(R.id.iniContentsText);
        ViewUtils.applyTypeface(contentsText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showContents();
    }

    private void showContents() {
        // Guards a resume that runs before the view has been found.
        if (contentsText == null) {
            return;
        }
        String user = IniPreferences.getContents(true);
        String app = IniPreferences.getContents(false);
        // Each block ends with a line break, so the next heading starts on a line of its own.
        contentsText.setText("; user_settings.ini\n" + (user.length() > 0 ? user : "; (пусто)\n")
                + "\n; app_settings.ini\n" + (app.length() > 0 ? app : "; (пусто)\n"));
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(getString(R.string.action_ini_contents));
        updateActionBar();
    }

    @Override
    public String describeState() {
        return "IniContentsActivity";
    }
}
