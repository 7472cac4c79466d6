package ui;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import contacts.AttachmentBase;
import contacts.ContactActions;

/**
 * Subscribing to channels and adding/removing services: queued for the server, with a short notice
 * unless silent. The new state comes back with the sync.
 */
public final class SubscriptionActions {

    /** Adds the service to the user's list (add) or removes it. */
    public static long toggleService(AttachmentBase service, Activity activity, boolean add, Handler replyTo, boolean silent) {
        if (service == null) {
            return -1;
        }
        long id = ContactActions.queue("service_toggle", replyTo, "type", service.getElementType(), "id", service.getElementId(), "add", add ? 1 : 0);
        notice(activity, silent, add ? "Сервис добавляется" : "Сервис удаляется");
        return id;
    }

    /** Subscribes to the channel (subscribe) or unsubscribes; title names the operation in the notice. */
    public static long changeSubscription(AttachmentBase channel, Activity activity, Handler replyTo, boolean subscribe, String title, String sourceTag, boolean silent) {
        if (channel == null) {
            return -1;
        }
        long id = ContactActions.queue("subscribe", replyTo, "type", channel.getElementType(), "id", channel.getElementId(),
                "subscribe", subscribe ? 1 : 0, "source", sourceTag);
        notice(activity, silent, (title != null ? title + ": " : "") + (subscribe ? "подписка оформляется" : "подписка отменяется"));
        return id;
    }

    private static void notice(Activity activity, boolean silent, String text) {
        if (!silent && activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
}
