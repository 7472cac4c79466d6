package app.contacts.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link handling for text views. Without a listener a tapped link opens as usual; with one, every
 * tap or long press on the text goes to the listener with where it happened (the listener finds
 * the link under it).
 */
public class LinkMovementHelper extends LinkMovementMethod {

    /** A tap on a link: screen and view coordinates, the view and its text. */
    public static class Click {
        public final float screenX;
        public final float screenY;
        public final float localX;
        public final float localY;
        public final TextView textView;
        public final Spannable spannable;

        Click(float screenX, float screenY, float localX, float localY, TextView textView, Spannable spannable) {
            this.screenX = screenX;
            this.screenY = screenY;
            this.localX = localX;
            this.localY = localY;
            this.textView = textView;
            this.spannable = spannable;
        }
    }

    public interface ClickListener {
        void onLinkClick(Click click, boolean longClick);
    }

    private final ClickListener listener;
    private final long longPressTimeout;
    private long downTime;

    private LinkMovementHelper(ClickListener listener) {
        this.listener = listener;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    /** A movement method for one text view; listener may be null. */
    public static LinkMovementHelper create(Context context, ClickListener listener) {
        return new LinkMovementHelper(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
        } else if (action == MotionEvent.ACTION_UP) {
            // The listener decides what a tap means, on a link or beside one; the span itself is
            // not clicked.
            boolean longClick = event.getEventTime() - downTime >= longPressTimeout;
            listener.onLinkClick(new Click(event.getRawX(), event.getRawY(), event.getX(), event.getY(),
                    widget, buffer), longClick);
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
