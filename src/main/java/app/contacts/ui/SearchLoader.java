package app.contacts.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import database.CommandQueue;

/**
 * Text search over the rows of a local query, off the UI thread. The rows of the base query whose
 * text column contains the query (case ignored) are mapped by the CursorMapper and posted to the
 * handler page by page: message 15221 for a full page, 15222 for the last one (which ends the
 * search), with arg1 = the request id start() returned, arg2 = the page number (0 first) and obj =
 * ArrayList of the mapped rows. A cancelled or superseded request posts nothing more.
 */
public class SearchLoader {

    public static final int MSG_PAGE = 15221;
    public static final int MSG_DONE = 15222;

    private static final AtomicInteger lastRequestId = new AtomicInteger(0);

    private String query;
    private final String baseQuery;
    private final String column;
    private final Handler handler;
    private final int pageSize;
    private final int startOffset;
    private final CursorMapper mapper;
    private volatile int currentRequest = -1;

    /**
     * @param offset rows of the matches to skip before the first page (below 0: none)
     */
    public SearchLoader(String query, String baseQuery, String column, Handler handler, int pageSize, int offset,
            CursorMapper mapper) {
        this.query = query;
        this.baseQuery = baseQuery;
        this.column = column;
        this.handler = handler;
        this.pageSize = pageSize > 0 ? pageSize : 10;
        this.startOffset = Math.max(0, offset);
        this.mapper = mapper;
    }

    /** The text the next start() looks for. */
    public void setQuery(String query) {
        this.query = query;
    }

    /** Starts a search for the current query (the previous one stops) and returns its id. */
    public int start() {
        final int id = lastRequestId.incrementAndGet();
        currentRequest = id;
        final String needle = query == null ? "" : query.toLowerCase(Locale.getDefault());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                search(id, needle);
            }
        }, "SearchLoader-" + id);
        worker.setDaemon(true);
        worker.start();
        return id;
    }

    /** Stops the running search; its remaining pages are not posted. */
    public void cancel() {
        currentRequest = -1;
    }

    private boolean isCurrent(int id) {
        return currentRequest == id;
    }

    private void search(int id, String needle) {
        ArrayList<Object> page = new ArrayList<>();
        int pageNumber = 0;
        int skipped = 0;
        Cursor cursor = null;
        try {
            cursor = CommandQueue.query(baseQuery);
            int textColumn = cursor.getColumnIndex(column);
            while (isCurrent(id) && cursor.moveToNext()) {
                String text = textColumn >= 0 && !cursor.isNull(textColumn) ? cursor.getString(textColumn) : "";
                if (!text.toLowerCase(Locale.getDefault()).contains(needle)) {
                    continue;
                }
                if (skipped < startOffset) {
                    skipped++;
                    continue;
                }
                Object row = mapper != null ? mapper.mapRow(cursor) : null;
                if (row == null) {
                    continue;
                }
                page.add(row);
                if (page.size() >= pageSize) {
                    post(id, MSG_PAGE, pageNumber++, page);
                    page = new ArrayList<>();
                }
            }
        } catch (RuntimeException e) {
            AppLog.error("SearchLoader", "search failed: " + e, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        post(id, MSG_DONE, pageNumber, page);
    }

    private void post(int id, int what, int pageNumber, ArrayList<Object> rows) {
        if (!isCurrent(id) || handler == null) {
            return;
        }
        Message.obtain(handler, what, id, pageNumber, rows).sendToTarget();
    }
}
