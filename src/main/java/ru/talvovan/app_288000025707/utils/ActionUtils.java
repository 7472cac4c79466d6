package ru.talvovan.app_288000025707.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import contacts.AttachmentBase;
import contacts.ContactActions;
import contacts.ContactRepository;
import database.CommandQueue;

/**
 * User actions towards other users: the blacklist (add, remove, clear) and complaints. Changes are
 * queued for the server; the blacklist as stored by the last sync is readable at any time.
 */
public final class ActionUtils {

    /** Ids of the blacklisted users, read from the database on every pass. */
    public static final Collection<Integer> blacklist = new AbstractCollection<Integer>() {
        @Override
        public Iterator<Integer> iterator() {
            return readBlacklist().iterator();
        }

        @Override
        public int size() {
            return ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = 2 AND (flags & ?) != 0",
                    AttachmentBase.FLAG_BLACKLISTED);
        }
    };

    private static ArrayList<Integer> readBlacklist() {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor c = CommandQueue.query("SELECT id FROM elements WHERE type = 2 AND (flags & ?) != 0 ORDER BY name",
                AttachmentBase.FLAG_BLACKLISTED);
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** 1 blacklisted, 0 not, -1 while a blacklist change for the user waits for the server. */
    public static int getBlacklistState(int userId) {
        int pending = ContactRepository.queryInt("SELECT COUNT(*) FROM commands WHERE name IN ('blacklist_set','blacklist_clear')"
                + " AND (name = 'blacklist_clear' OR payload LIKE ?)", "%\"user_id\":" + userId + ",%");
        if (pending > 0) {
            return -1;
        }
        return ContactRepository.queryInt("SELECT COUNT(*) FROM elements WHERE type = 2 AND id = ? AND (flags & ?) != 0",
                userId, AttachmentBase.FLAG_BLACKLISTED) > 0 ? 1 : 0;
    }

    /** Adds the user to the blacklist (add) or takes them off it. */
    public static long setBlacklisted(int userId, boolean add) {
        return ContactActions.queue("blacklist_set", null, "user_id", userId, "add", add ? 1 : 0);
    }

    /** Takes every user off the blacklist. */
    public static long clearBlacklist() {
        return ContactActions.queue("blacklist_clear", null);
    }

    /** Sends a complaint about the user with the reason code; notify shows a notice when queued. */
    public static long reportUser(Activity activity, AttachmentBase user, boolean notify, Handler replyTo, String reason) {
        if (user == null) {
            return -1;
        }
        long id = ContactActions.queue("report_user", replyTo, "user_id", user.getElementId(), "reason", reason);
        if (notify && activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, "Жалоба на пользователя отправлена", Toast.LENGTH_SHORT).show();
        }
        return id;
    }
}
