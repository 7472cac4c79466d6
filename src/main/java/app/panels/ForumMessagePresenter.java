/*
 * Runs the forum message form from loading to the server's answer. bindViews fills the fields from
 * the stored message or draft and wires the save button. send packs the form into a queued
 * "forum_post" command and remembers its id. handleMessage matches the server's reply to that id,
 * then closes the form or shows the error. The quote and files blocks that splitBody cuts off the
 * stored text wait in quotePart and filesPart between bindViews and send, so bindViews has to run
 * before send.
 */
package app.panels;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.ui.AppLog;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ViewUtils;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import core.ContactEvent;
import database.CommandQueue;
import database.CommandTypes;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.utils.FlowLayout;
import storage.DataSync;

/**
 * The forum message form: writes a new message to an element's feed, edits one (action 1) or
 * answers one with its quote (action 2). Saving queues the command forum_post{type,id,action,ser,
 * num,title,text,important} for the server; the form closes once the server has taken it and shows
 * the server's error otherwise. An empty text is not sent.
 */
public class ForumMessagePresenter {

    /** Closes the form's screen. */
    public interface Callback {
        void onClose();
    }

    private final BaseActivity activity;
    private final Callback callback;
    /**
     * 1 edits the message msgSer:msgNum, 2 answers it, and any other value writes a new one; the
     * value also goes unchanged into the payload's "action".
     */
    private final int action;
    private final int elementId;
    private final int elementType;
    private final int msgSer;
    private final int msgNum;
    /**
     * Added to the payload as folder_ser and folder_num only when either one is above zero.
     */
    private final int folderSer;
    private final int folderNum;
    /**
     * A stored message read into an empty form, used only for a new message and only when either
     * number is above zero.
     */
    private final int draftSer;
    private final int draftNum;

    private CheckBox importantBox;
    private EditText subjectEdit;
    private EditText textEdit;
    private TextView saveButton;
    /** Parts of the edited or answered message that the form keeps as they are: quote and files. */
    private String quotePart = "";
    private String filesPart = "";
    /**
     * Id that CommandQueue.enqueue returned for the command still waiting for an answer, or -1
     * when none is waiting. It blocks a second send and picks out the matching reply.
     */
    private long pendingCommand = -1;

    public ForumMessagePresenter(BaseActivity activity, Callback callback, int action, int elementId, int elementType,
                                 int msgSer, int msgNum, int folderSer, int folderNum, int draftSer, int draftNum) {
        this.activity = activity;
        this.callback = callback;
        this.action = action;
        this.elementId = elementId;
        this.elementType = elementType;
        this.msgSer = msgSer;
        this.msgNum = msgNum;
        this.folderSer = folderSer;
        this.folderNum = folderNum;
        this.draftSer = draftSer;
        this.draftNum = draftNum;
    }

    public String getTitle() {
        switch (action) {
            case 1:
                return "Редактирование сообщения";
            case 2:
                return "Ответ на сообщение";
            default:
                return "Новое сообщение";
        }
    }

    public void bindViews(CheckBox important, TextView caption, EditText subject, EditText text, ScrollView attachmentsScroll,
                          FlowLayout attachmentsPanel, TextView save) {
        importantBox = important;
        subjectEdit = subject;
        textEdit = text;
        saveButton = save;
        AttachmentBase feed = ContactRepository.findElement(elementId, elementType);
        String captionText = "Лента: " + (feed != null ? feed.getDisplayName() : "");
        // When the message is missing from forum_messages, the caption says so and saving is
        // switched off, so send cannot be reached by the button.
        if (action == 1 || action == 2) {
            String[] row = readMessage(msgSer, msgNum);
            if (row == null) {
                captionText = "Сообщение не найдено";
                save.setEnabled(false);
            } else if (action == 1) {
                subject.setText(row[0]);
                // splitBody also sets quotePart and filesPart, so an edited message keeps its
                // quote and files when send wraps them around the new text.
                text.setText(splitBody(row[1]));
                important.setChecked("1".equals(row[2]));
            } else {
                // row[3] is sender_type and row[4] is sender_id; findElement takes the id first
                // and the type second.
                AttachmentBase sender = ContactRepository.findElement(Integer.parseInt(row[4]), Integer.parseInt(row[3]));
                captionText = "Ответ: " + (sender != null ? sender.getDisplayName() : "");
                subject.setText(row[0].length() > 0 ? "Re: " + row[0] : "");
                // The answer quotes the original body with its own quote stripped. splitBody runs
                // as an argument before this assignment, so the quote it set is replaced here. For
                // message 5:12 the block starts "[quote msgid=5:12;sender=".
                quotePart = String.format("[quote msgid=%d:%d;sender=%s;date=%d]%s[/quote]", msgSer, msgNum,
                        AttachmentBase.formatElementKey(Integer.parseInt(row[3]), Integer.parseInt(row[4])),
                        DebugLog.toLocalTime(Long.parseLong(row[5])), splitBody(row[1]));
                // The answered message's files are not carried into the answer, even if splitBody
                // found some.
                filesPart = "";
            }
        } else if (draftSer > 0 || draftNum > 0) {
            // A draft fills only subject and text, but splitBody may still take a quote and files
            // block from it.
            String[] draft = readMessage(draftSer, draftNum);
            if (draft != null) {
                subject.setText(draft[0]);
                text.setText(splitBody(draft[1]));
            }
        }
        caption.setText(captionText);
        showFiles(attachmentsScroll, attachmentsPanel);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** Queues the message for the server; an empty text is refused with a hint. */
    public void send() {
        String text = textEdit.getText().toString().trim();
        if (text.length() == 0) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty check comes first, so the hint shows even while a send is pending; a second
        // tap during a pending send does nothing.
        if (pendingCommand >= 0) {
            return;
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("type", elementType).put("id", elementId).put("action", action)
                    .put("ser", msgSer).put("num", msgNum)
                    .put("title", subjectEdit.getText().toString().trim())
                    .put("text", quotePart + text + filesPart)
                    .put("important", importantBox.isChecked() ? 1 : 0);
            if (folderSer > 0 || folderNum > 0) {
                payload.put("folder_ser", folderSer).put("folder_num", folderNum);
            }
            // The command carries the activity's UI handler; the reply is expected there as
            // message 15 and handed to handleMessage.
            pendingCommand = CommandQueue.enqueue(CommandTypes.Command.create("forum_post", payload), activity.getUiHandler());
        } catch (JSONException e) {
            AppLog.logException(e);
            return;
        }
        // The button stays off with the sending label until handleMessage sees the reply.
        saveButton.setEnabled(false);
        saveButton.setText("Отправка…");
        // After queuing, a sync is requested.
        DataSync.requestSync();
    }

    /** The server's answer to the queued message (message 15). */
    public boolean handleMessage(Message msg) {
        // Any other message, or a reply to a different command id, returns false so the caller can
        // pass it on.
        if (msg.what != 15 || !(msg.obj instanceof ContactEvent) || ((ContactEvent) msg.obj).getCommandId() != pendingCommand) {
            return false;
        }
        ContactEvent event = (ContactEvent) msg.obj;
        // Cleared before the result is shown, so after a server error the user can press save
        // again.
        pendingCommand = -1;
        saveButton.setEnabled(true);
        saveButton.setText("Сохранить");
        // resultCode 0 means the server took the message; any other code leaves the form open with
        // the server's text.
        if (event.resultCode == 0) {
            Toast.makeText(activity, "Сообщение сохранено", Toast.LENGTH_SHORT).show();
            callback.onClose();
        } else {
            Toast.makeText(activity, "Не сохранено: " + event.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /** title, text, important, sender_type, sender_id, time of a forum message; null when not stored. */
    private static String[] readMessage(int ser, int num) {
        Cursor c = CommandQueue.query("SELECT title, text, important, sender_type, sender_id, time FROM forum_messages"
                + " WHERE ser = ? AND num = ?", ser, num);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[6];
            for (int i = 0; i < row.length; i++) {
                // Null columns become empty strings, so callers can compare and concatenate
                // without null checks.
                row[i] = c.isNull(i) ? "" : c.getString(i);
            }
            return row;
        } finally {
            c.close();
        }
    }

    /** The text without its quote (kept in quotePart) and trailing files block (kept in filesPart). */
    private String splitBody(String text) {
        // Only the first "[quote " is taken, and its "[/quote]" must come after it. For "hi [quote
        // x]y[/quote] ok", quotePart becomes "[quote x]y[/quote]" and the text becomes "hi  ok".
        int start = text.indexOf("[quote ");
        int end = start >= 0 ? text.indexOf("[/quote]", start) : -1;
        if (start >= 0 && end > start) {
            quotePart = text.substring(start, end + "[/quote]".length());
            text = text.substring(0, start) + text.substring(end + "[/quote]".length());
        }
        // A files block counts only when the text ends with "[/files_json]"; it starts at the last
        // "[files_json]". For "abc[files_json]{…}[/files_json]", filesPart takes everything from
        // index 3.
        int files = text.endsWith("[/files_json]") ? text.lastIndexOf("[files_json]") : -1;
        if (files >= 0) {
            filesPart = text.substring(files);
            text = text.substring(0, files);
        }
        return text.trim();
    }

    /** The names of the files the message keeps, one line each. */
    private void showFiles(ScrollView scroll, FlowLayout panel) {
        panel.removeAllViews();
        // The tags are cut off and the inner JSON is parsed; each entry of its "files" array adds
        // one row with its file_name.
        JSONObject json = filesPart.length() > 0
                ? JsonUtils.parseObject(filesPart.substring("[files_json]".length(), filesPart.length() - "[/files_json]".length()).trim())
                : null;
        JSONArray files = json != null ? JsonUtils.optArray(json, "files", null) : null;
        for (int i = 0; files != null && i < files.length(); i++) {
            TextView name = new TextView(activity);
            ViewUtils.applyTypeface(name);
            name.setTextColor(Color.BLACK);
            name.setText(JsonUtils.getString(files.optJSONObject(i), "file_name", ""));
            panel.addView(name);
        }
        // The scroll area is hidden when no file names were added.
        scroll.setVisibility(panel.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
