/*
 * The notes list screen builds a NotesListController in onCreate, giving it a screen-size provider
 * and four callbacks. It then binds the controller to the layout's tab host, tab strip, list,
 * scroll views and vertical pager. The activity forwards messages, configuration changes and
 * resume to the controller, and logs through DebugLog when the controller is absent. Clicked notes
 * come back through openNote, which shows an unsupported-format toast, opens the note's URL in a
 * viewer, or starts OneNoteActivity by id.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapters.NoteRecord;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.panels.NotesListController;

import callbacks.ElementCallback;
import app.sizes.SizeProvider;

import contacts.AttachmentBase;

import log.DebugLog;

import text.StringUtils;

import ru.talvovan.app_288000025707.utils.VerticalViewPager;
import app.contacts.ui.UrlHelper;

/**
 * Notes list screen. Tabs, list, pager and messages are handled by the NotesListController controller. The
 * activity itself only opens notes and elements when the controller calls back.
 */
public class NotesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate assigns it, so each forwarding method checks it first.
     */
    private NotesListController representationController = null;
    /**
     * Read from "tab_name" in onCreate and written back in saveState. It stays null when no bundle
     * arrives, and saveState then writes "".
     */
    private String tabName;

    public NotesActivity()
    {
        super();
    }

    /**
     * getDefaultTabName returns this same key.
     */
    public static String getAllNotesTabName()
    {
        return "all_notes";
    }

    /**
     * A null note is ignored. Support is checked before openability, so an unsupported note only
     * gets the toast. A note that is supported but not openable is opened by id through
     * openOneNote.
     */
    private void openNote(NoteRecord note)
    {
        if (note == null)
        {
            return;
        }

        if (!NoteRecord.isSupported(note.kind, note.value))
        {
            String msg = "Формат " + NoteRecord.formatName(note.kind) + " не поддерживается";
            Toast.makeText(NotesActivity.this, msg, Toast.LENGTH_LONG).show();
        }
        else if (NoteRecord.isOpenable(note.kind, note.value))
        {
            try
            {
                // The URL comes from the note id; it is trimmed, then normalized, then parsed.
                String url = UrlHelper.normalize(StringUtils.trim(NoteRecord.urlFor(note.noteId)));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                // Any exception from building or starting the intent is caught below, logged, and
                // shown as a toast.
                startActivityLogged(this, intent, "na:note_url>" + url);
            }
            catch (Exception ex)
            {
                AppLog.logException(ex);
                // The message shows the raw URL from urlFor, not the normalized one.
                String msg = "Не удалось открыть ссылку \"" + NoteRecord.urlFor(note.noteId) + "\"";
                Toast.makeText(NotesActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            this.openOneNote(note.noteId);
        }
    }

    @Override
    public void onBackIconClick()
    {
        // The back icon just closes this screen.
        finish();
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();

        setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
        updateActionBar();
    }

    /**
     * A negative id is dropped silently. Otherwise the id goes under "note_id", the key the
     * archive screen also reads.
     */
    public void openOneNote(int noteID)
    {
        if (noteID >= 0)
        {
            Intent intent = new Intent(this, OneNoteActivity.class);
            BundleUtils.putInt(intent, "note_id", noteID);
            startActivityLogged(this, intent, "na:showOneNote>" + noteID);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets first chance; a handled message stops here.
        boolean handled = super.handleMessage(msg);
        if (handled)
        {
            return true;
        }

        if (representationController != null)
        {
            // The controller's answer becomes the result. Without a controller the method logs and
            // returns false.
            return representationController.onMessage(msg);
        }
        else
        {
            DebugLog.logMissing("oldNotesRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public String getDefaultTabName()
    {
        return NotesActivity.getAllNotesTabName();
    }

    @Override
    public void onClick(View view)
    {
        // Does nothing; taps are handled through the controller's callbacks.
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (representationController != null)
        {
            // Lets the controller re-lay out its views for the new configuration.
            representationController.onConfigChanged(newConfig);
        }
        else
        {
            DebugLog.logMissing("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle currentState)
    {
        super.onCreate(currentState);

        View rootView = getInflater(NotesActivity.this).inflate(R.layout.activity_noteslist, null);
        setContentView(rootView);

        Bundle bundle = getParams(currentState);
        if (bundle != null)
        {
            // tabName is set only when a bundle is present.
            this.tabName = BundleUtils.getString(bundle, "tab_name", "");
        }

        // The controller must exist before bind below. Its callbacks route to openNote,
        // openOneNote and openElement.
        representationController = new NotesListController(
                this,
                new SizeProvider()
                {
                    @Override
                    public Point getSize()
                    {
                        // Queried on each call, so the controller gets the current screen size
                        // rather than the size at creation.
                        return NotesActivity.this.getScreenSize();
                    }
                },
                new NotesListController.NoteClickListener()
                {
                    @Override
                    public void onNoteClick(NoteRecord noteRecord)
                    {
                        NotesActivity.this.openNote(noteRecord);
                    }
                },
                new NotesListController.NoteIdListener()
                {
                    @Override
                    public void onNoteId(int id)
                    {
                        NotesActivity.this.openOneNote(id);
                    }
                },
                new ElementCallback()
                {
                    @Override
                    public void onElementChanged(AttachmentBase attachment, int attachmentId)
                    {
                        NotesActivity.this.openElement(attachment, attachmentId);
                    }
                });

        HorizontalScrollView scrollBar = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);

        TabHost tabHost = (TabHost) rootView.findViewById(R.id.notesTabHost);
        LinearLayout tabLayout = (LinearLayout) rootView.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView tabScrollView = (HorizontalScrollView) rootView.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView listView = (ListView) rootView.findViewById(R.id.notesDesktopListView);
        LinearLayout sectorsLayout = (LinearLayout) rootView.findViewById(R.id.notesDesktopLayout);
        LinearLayout sectorsDotsLayout = (LinearLayout) rootView.findViewById(R.id.notesDesktopDotsLayout);
        ViewPager2 viewPager = (ViewPager2) rootView.findViewById(R.id.sectorsViewPager);
        // The pager is configured before the controller receives it.
        VerticalViewPager.configure(viewPager);

        // Argument order matters: bind takes its views by position, and several of them share the
        // same type.
        representationController.bind(
                tabHost,
                tabLayout,
                tabScrollView,
                listView,
                scrollBar,
                viewPager,
                sectorsLayout,
                sectorsDotsLayout);
    }

    /**
     * Adds nothing to the base behaviour; the new intent's extras are not read here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (representationController != null)
        {
            // The controller refreshes its state each time the screen returns to the foreground.
            representationController.onResume();
        }
        else
        {
            DebugLog.logMissing("oldNotesRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        try
        {
            // orDefault keeps the stored value non-null.
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(this.tabName, ""));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String describeState()
    {
        // Returns a fixed label with no per-instance details.
        return "NotesActivity";
    }
}
