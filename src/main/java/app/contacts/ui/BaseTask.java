package app.contacts.ui;

import android.os.AsyncTask;

/**
 * Background task of the screens: runs doInBackground off the UI thread and reports on the UI
 * thread. isActivityAlive tells the result steps whether the screen that started the task can
 * still be touched; tasks holding an activity override it.
 */
public abstract class BaseTask extends AsyncTask<Void, Void, Void> {

    /** Default: alive until the task is cancelled. */
    public boolean isActivityAlive() {
        return !isCancelled();
    }
}
