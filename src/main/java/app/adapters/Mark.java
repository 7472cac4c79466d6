package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.marks.MarksHelper;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * One row of a marks list: a mark (text, flag type, reminder, state) on an element, a marks folder,
 * or the "more" row. Two marks are equal when their local ids are.
 */
public class Mark {

    public AttachmentBase attachment;
    public int id;
    public String text;
    public int type;
    /** Reminder time, epoch seconds (0 none). */
    public int reminderTime;
    /** Below 0 the mark is deleted. */
    public int state;
    public int category;
    public int changeStamp;
    public int folderId;
    public int typeValue;
    public boolean isMore;
    public boolean isFolder;
    /** Drawn highlighted (the row just changed or is selected). */
    public boolean isUpdated;
    public int ownerId;
    public int ownerType;

    public Mark(AttachmentBase attachment, int id, String text, int type, int reminderTime, int state, int category, int changeStamp,
            int folderId, int typeValue, boolean isMore, boolean isFolder, int rowId, int parentId) {
        this.attachment = attachment;
        this.id = id;
        this.text = text;
        this.type = type;
        this.reminderTime = reminderTime;
        this.state = state;
        this.category = category;
        this.changeStamp = changeStamp;
        this.folderId = folderId;
        this.typeValue = typeValue;
        this.isMore = isMore;
        this.isFolder = isFolder;
        this.ownerId = attachment != null ? attachment.getElementId() : 0;
        this.ownerType = attachment != null ? attachment.getElementType() : 0;
    }

    /** Row background colour for the flag type: 1 blue, 2 black, 3 yellow, 4 red, 5 green. */
    public int getColor() {
        switch (type) {
            case 1:
                return Color.parseColor("#E4EEFB");
            case 2:
                return Color.parseColor("#E0E0E0");
            case 3:
                return Color.parseColor("#FFF6DA");
            case 4:
                return Color.parseColor("#FDE9E9");
            case 5:
                return Color.parseColor("#E6F4E6");
            default:
                return Color.WHITE;
        }
    }

    /** Reminders that went off: in the folder for a folder row; for a mark 1 (due), 0 (ahead) or -1 (no reminder). */
    public int getAlarmCount() {
        long now = System.currentTimeMillis() / 1000L;
        if (!isFolder && reminderTime <= 0) {
            return -1;
        }
        if (isFolder) {
            return ContactRepository.queryInt("SELECT COUNT(*) FROM marks WHERE MRK_FOLDER_ID = ? AND MRK_STATUS >= 0 AND MRK_REMIND > 0 AND MRK_REMIND <= ?",
                    folderId, now);
        }
        return reminderTime > 0 && reminderTime <= now ? 1 : 0;
    }

    /** The folder picture of a folder row (or the element's placeholder). */
    public Drawable getDefaultImage() {
        Context context = ApplicationCustom.getAppContext();
        if (isFolder && context != null) {
            int res = context.getResources().getIdentifier(isUpdated ? "vmg_mark_folder_up_new" : "vmg_mark_folder_new", "drawable", context.getPackageName());
            if (res != 0) {
                return context.getResources().getDrawable(res, null);
            }
        }
        return AttachmentBase.placeholderFor(attachment);
    }

    /** When the mark was last changed, "" when the stamp is no time. */
    public String getModifiedText() {
        if (changeStamp < 1000000000) {
            return "";
        }
        return formatAlarm(changeStamp, true);
    }

    /**
     * The first line of the text without attachment markup, cut with "…" to the width of 24 units
     * (unit: a character cell in px).
     */
    public CharSequence getEllipsizedText(float unit, float textSize, TextPaint paint) {
        String s = text == null ? "" : text.replaceAll("(?s)\\[attachments\\].*?\\[/attachments\\]", "").trim();
        int nl = s.indexOf('\n');
        if (nl >= 0) {
            s = s.substring(0, nl);
        }
        if (paint == null) {
            return s;
        }
        float width = Math.max(unit, textSize) * 24f;
        return TextUtils.ellipsize(s, paint, width, TextUtils.TruncateAt.END);
    }

    /** The name of the element the mark is on. */
    public String getElementText() {
        return attachment != null ? attachment.getDisplayName() : "";
    }

    public String getReminderText() {
        return reminderTime > 0 ? formatAlarm(reminderTime, true) : "";
    }

    /** An epoch-seconds time as "dd.MM.yyyy HH:mm" (withDate) or "HH:mm". */
    public static String formatAlarm(int epochSeconds, boolean withDate) {
        SimpleDateFormat f = new SimpleDateFormat(withDate ? "dd.MM.yyyy HH:mm" : "HH:mm", Locale.getDefault());
        return f.format(new Date(epochSeconds * 1000L));
    }

    /** "Папка «title»" for a marks folder, "" when there is none. */
    public static String getFolderTitle(AttachmentBase owner, int folderId) {
        if (folderId <= 0) {
            return "";
        }
        HashMap<Integer, AttachmentBase.Folder> folders = MarksHelper.getFolders();
        AttachmentBase.Folder folder = folders.get(folderId);
        if (folder == null || folder.title.length() == 0) {
            return "";
        }
        return "Папка «" + folder.title + "»";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mark && ((Mark) o).id == id && ((Mark) o).isFolder == isFolder && ((Mark) o).isMore == isMore;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
