package core;

import android.os.Handler;

/**
 * A command sent to the server on behalf of a screen: the screen keeps the pending one, and the
 * answer comes back to the screen's handler as message 15 carrying an event with the same command
 * id, its result code (0 = done) and the server's message.
 */
public class ContactEvent {

    private final Handler handler;
    private final long commandId;
    public final int resultCode;
    private final String message;

    /** The command as sent: no result yet (-1). */
    public ContactEvent(Handler handler, long commandId) {
        this(handler, commandId, -1, null);
    }

    public ContactEvent(Handler handler, long commandId, int resultCode, String message) {
        this.handler = handler;
        this.commandId = commandId;
        this.resultCode = resultCode;
        this.message = message == null ? "" : message;
    }

    public Handler getHandler() {
        return handler;
    }

    public long getCommandId() {
        return commandId;
    }

    public String getMessage() {
        return message;
    }

    /** The pending command and its answer are equal: same command id. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ContactEvent && ((ContactEvent) o).commandId == commandId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(commandId);
    }
}
