/*
 * Shows the archived revisions of one note as a list whose entries can be expanded or collapsed.
 * onCreate takes the note id from the saved or passed bundle and loads the note for the action bar
 * title. It then attaches an adapter over the shared notes list and calls loadNotes. loadNotes
 * queries the archive rows on the calling thread and posts a swap of those rows into the list on
 * the UI thread. A message with code 3 whose element matches the shown note refreshes the title
 * and reloads the rows. saveState writes the id back under the same "note_id" key that onCreate
 * reads.
 */
package ru.talvovan.app_288000025707;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapters.NoteArchiveAdapter;
import app.adapters.NoteArchiveItem;
import app.adapters.NoteRecord;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import contacts.AttachmentBase;
import contacts.ContactRepository;

import database.CommandQueue;
import database.CommandTypes;

import text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Stays null when loadNote gets a negative id. A null note leaves the title unchanged, makes
     * handleMessage ignore change messages, and makes describeState report "no_info".
     */
    private NoteRecord currentNote = null;

    /**
     * The adapter receives this same instance. It is only cleared and refilled in place, never
     * replaced, so the adapter keeps seeing the current rows.
     */
    private List<NoteArchiveItem> notes;
    /**
     * Null until onCreate builds it, which is why the posted refresh checks it before notifying.
     */
    private NoteArchiveAdapter adapter = null;

    /**
     * Held per instance, so each archive screen keeps its own note. onCreate always resets it to -1
     * before reading the saved bundle.
     */
    private int noteId;

    public NoteArchiveActivity()
    {
        super();
        // Created here so the list already exists when onCreate hands it to the adapter.
        this.notes = new ArrayList<NoteArchiveItem>();
    }

    /**
     * Rows are collected into a local list first, and the shared list is changed only inside the
     * posted runnable, so the adapter never sees a half-filled list. Each row takes column 1 as an
     * int and columns 6 and 8 as strings. A null or empty cursor still posts the runnable, which
     * clears the shown list.
     */
    private void loadNotes()
    {
        final String sql = CommandTypes.archive.selectFor(noteId);
        final ArrayList<NoteArchiveItem> loadedNotes = new ArrayList<NoteArchiveItem>();

        Cursor cursor = null;
        try
        {
            cursor = CommandQueue.query(sql);
            if (cursor != null && cursor.getCount() > 0)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        NoteArchiveItem item = new NoteArchiveItem(cursor.getInt(1), cursor.getString(6), cursor.getString(8));
                        loadedNotes.add(item);
                    } while (cursor.moveToNext());
                }
            }
        }
        finally
        {
            // Closing in finally releases the cursor even when reading a row throws. In that case
            // the exception propagates and no UI update is posted.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        Runnable command = new Runnable()
        {
            @Override
            public void run()
            {
                // Clear then addAll keeps the list reference the adapter holds.
                NoteArchiveActivity.this.notes.clear();
                NoteArchiveActivity.this.notes.addAll(loadedNotes);

                if (NoteArchiveActivity.this.adapter != null)
                {
                    NoteArchiveActivity.this.adapter.notifyDataSetChanged();
                }
            }
        };
        runOnUi(this, command);
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();

        if (currentNote != null)
        {
            // The title is a fixed prefix plus the note title, passed to wrapText with the "<~>"
            // marker and width 20.
            setActionBarTitle(StringUtils.wrapText("История изменений " + currentNote.title, "<~>", 20));
        }
        updateActionBar();
    }

    /**
     * A negative id, such as the -1 left when no bundle carries "note_id", returns null. Otherwise
     * the element is looked up with -10 as the second argument and cast to a note. The record's id
     * comes from the noteId field, which onCreate has set to the same value it passes in.
     */
    public NoteRecord loadNote(int noteID)
    {
        NoteRecord note = null;
        if (noteID >= 0)
        {
            AttachmentBase.Note acnote = (AttachmentBase.Note) ContactRepository.findElement(noteID, -10);

            note = new NoteRecord(
                    NoteArchiveActivity.this.noteId,
                    acnote.kind,
                    acnote.value,
                    acnote.getDisplayName());
        }
        return note;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class handles the message first, and a handled message stops here.
        boolean handled = super.handleMessage(msg);
        if (handled)
        {
            return true;
        }

        switch (msg.what)
        {
            case 3:
                // reload when the shown note has changed
                if (msg.arg1 == -10 && currentNote != null &&
                        (currentNote.note != null && msg.obj != null && AttachmentBase.isSameElement(msg.obj, currentNote.note)))
                {
                    // Refreshes the title from the currentNote already held, which is not reloaded
                    // here, then re-reads the archive rows.
                    invalidateActionBarForActivity();

                    loadNotes();
                }
                break;
            default:
                break;
        }

        // Returns false even after a reload, so the caller sees the message as unhandled.
        return false;
    }

    @Override
    public void onClick(View view)
    {
        // Taps on entries go through the listener given to the adapter in onCreate; this method
        // does nothing.
        return;
    }


    @Override
    protected void onCreate(Bundle currentState)
    {
        super.onCreate(currentState);

        setContentView(getInflater(NoteArchiveActivity.this).inflate(R.layout.activity_note_archive, null));

        // Reset first so the id stays -1 when no bundle is restored.
        NoteArchiveActivity.this.noteId = -1;

        Bundle bundle = getParams(currentState);
        if (bundle != null)
        {
            // Falls back to -1 when the key is absent, so loadNote returns null.
            NoteArchiveActivity.this.noteId = BundleUtils.getInt(bundle, "note_id", -1);
        }

        NoteArchiveActivity.this.currentNote = loadNote(noteId);

        // Reacts only to taps on an entry's ImageView; any other view is ignored.
        this.adapter = new NoteArchiveAdapter(
                this,
                this.notes,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (v instanceof ImageView)
                        {
                            // The icon's grandparent is treated as the entry root holding the
                            // content layout. If the nesting differs, findViewById returns null
                            // and the tap has no effect.
                            View view = (View) v.getParent();
                            if (view != null)
                            {
                                view = (View) view.getParent();
                            }

                            if (view != null)
                            {

                                LinearLayout contentLayout =
                                        (LinearLayout) view.findViewById(R.id.noteArchiveItemContentLayout);
                                if (contentLayout != null)
                                {
                                    // Example: visible content is set to GONE and the icon becomes
                                    // the "_right" drawable; hidden content becomes VISIBLE with
                                    // the "_down" drawable.
                                    boolean makeInvisible = (contentLayout.getVisibility() == View.VISIBLE);
                                    final String groupImg = "@drawable;" + "vmg_contact_group" + (makeInvisible ? "_right" : "_down");

                                    // On each toggle the icon is resized to half the standard icon
                                    // size.
                                    int newSizeBX = (int) (ResourceUtils.getIconSize().width * 0.5F);
                                    int newSizeBY = (int) (ResourceUtils.getIconSize().height * 0.5F);

                                    ImageView imageView = (ImageView) v;

                                    ViewUtils.setViewSize(imageView, newSizeBX, newSizeBY);
                                    imageView.setImageDrawable(ResourceUtils.getNamedDrawable(groupImg));

                                    contentLayout.setVisibility(makeInvisible ? View.GONE : View.VISIBLE);
                                }
                            }
                        }
                    }
                });
        ((ListView) findViewById(R.id.noteArchiveListView)).setAdapter(this.adapter);

        // Runs after the adapter is attached, so the posted refresh can notify it.
        loadNotes();
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        // Any exception while writing is swallowed, and the bundle is left without the id.
        try
        {
            BundleUtils.putInt(outState, "note_id", NoteArchiveActivity.this.noteId);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String describeState()
    {
        // Falls back to "no_info" when no note was loaded.
        return String.format("NoteArchiveActivity>%s",
                currentNote != null ? currentNote.describe() : "no_info");
    }
}
