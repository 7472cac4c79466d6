package app.adapters;

/** Colours of the chat rows' parts (ARGB). */
public class ChatColors {
    /** Text, sender and time of a quoted message: a muted blue-grey beside the black message text. */
    public static final int QUOTE_TEXT = 0xFF5C6B80;
}
