package log;

/**
 * Codes of the actions kept about objects (marks, reminders, notes' flags…): one int per action
 * of an object type, used as the message type in the database and as the key of its ParamStore.
 */
public class ActionCodes {

    /** Param-store subtype (message 66, arg1) of an element's subscription change. */
    public static final int subscriptionChanged = 332;

    /** The code of action {@code action} on objects of type {@code objectType}: type * 1000 + action. */
    public static int code(int objectType, int action) {
        return objectType * 1000 + action;
    }
}
