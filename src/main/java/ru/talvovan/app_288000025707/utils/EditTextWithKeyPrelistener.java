package ru.talvovan.app_288000025707.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText that first offers keys to a listener before the input method sees them (so Back can
 * leave an editing mode), and that can highlight the matches of a text search: the match starts
 * are a list shared with the caller, the match length is that of the search string.
 */
public class EditTextWithKeyPrelistener extends AppCompatEditText {

    /** Gets keys before the IME; returning true consumes the key. */
    public interface OnKeyPreListener {
        boolean onKeyPre(EditText view, int keyCode, KeyEvent event);
    }

    private OnKeyPreListener onKeyPreListener;
    private ArrayList<Integer> searchPositions;
    private String searchStr;
    private boolean showSelection = false;

    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path highlightPath = new Path();

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.parseColor("#80FFD54F"));
    }

    public void setOnKeyPreListener(OnKeyPreListener listener) {
        this.onKeyPreListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreListener != null && onKeyPreListener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /** The list of match start offsets; the caller fills it, this view reads and clears it. */
    public void setSearchPositions(ArrayList<Integer> searchPositions) {
        this.searchPositions = searchPositions;
        invalidate();
    }

    /** The searched text; its length is the length of each highlighted match. */
    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
        invalidate();
    }

    /** Turns the highlighting of the matches on or off. */
    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
        invalidate();
    }

    /** Ends the search: no highlighting, no search string, the match list emptied. */
    public void resetSearch() {
        showSelection = false;
        searchStr = null;
        if (searchPositions != null) {
            synchronized (searchPositions) {
                searchPositions.clear();
            }
        }
        invalidate();
    }

    /**
     * The top of the line holding the character at charPos, in pixels from the top of this view
     * (padding included); -1 before the text is laid out or for a position outside the text.
     */
    public int getLineTop(int charPos) {
        Layout layout = getLayout();
        if (layout == null || charPos < 0 || charPos > length()) {
            return -1;
        }
        return getExtendedPaddingTop() + layout.getLineTop(layout.getLineForOffset(charPos));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (showSelection && layout != null && searchPositions != null && searchStr != null && searchStr.length() > 0) {
            int textLength = length();
            int matchLength = searchStr.length();
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            synchronized (searchPositions) {
                for (Integer start : searchPositions) {
                    if (start == null || start < 0 || start >= textLength) {
                        continue;
                    }
                    highlightPath.reset();
                    layout.getSelectionPath(start, Math.min(textLength, start + matchLength), highlightPath);
                    canvas.drawPath(highlightPath, highlightPaint);
                }
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
