package app.contacts;

import contacts.AttachmentBase;
import features.CommunityCache;

/**
 * Whether the signed-in user can subscribe to a channel (is not subscribed yet) or can only
 * unsubscribe from it.
 */
public final class ChannelSubscription {

    public static boolean canSubscribe(AttachmentBase channel) {
        return channel != null && !CommunityCache.isSubscribed(channel);
    }
}
