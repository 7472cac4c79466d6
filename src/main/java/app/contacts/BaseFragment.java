/*
 * Adds shared lifecycle bookkeeping to the app's fragments. A global layout listener on the root
 * view compares the window height with the view's height and reports keyboard show and hide
 * through overridable hooks. Registered analytics listener entries start in onStart (and in
 * onResume after a pause) and stop in onPause. Pending tasks are subscribed to
 * ContactChangeNotifier on resume and unsubscribed on pause. The fragment's active state goes to
 * BaseActivity and its page tag to NotificationResponseActivity. A view can be cached weakly for
 * reuse, a bundle set through setSavedState is applied once on the next resume, and message code
 * 20 drives onVisibilityChanged.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import contacts.AttachmentBase;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.contacts.ui.AnalyticsTracker;
import app.contacts.ui.AppLog;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.RunningTasks;
import app.contacts.ui.ViewUtils;
import log.DebugLog;

import ru.talvovan.app_288000025707.ApplicationCustom;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.NotificationResponseActivity;

public class BaseFragment extends Fragment implements Handler.Callback
{

	/**
	 * When true, pause and stop leave the fragment marked active in BaseActivity.
	 */
	protected boolean                                               keepAlive               = false;
    /**
     * Flips only on a change of state, so each keyboard hook fires once per change; pause and stop
     * reset it to false.
     */
    public    boolean                                               keyboardVisible         = false;
    /**
     * Set in onViewCreated and cleared in onDestroy; while it is null the layout listener does
     * nothing and listening cannot be switched on or off.
     */
    private   View                                                  rootView                = null;
    public    boolean                                               resumed                 = false;
    public    boolean                                               showNotifications       = true;
    public    boolean                                               notifyOnResume          = true;
    private   ViewTreeObserver.OnGlobalLayoutListener               globalLayoutListener    = null;
    /**
     * Pairs of a notifier target and a runnable; runPendingTasks subscribes them on resume and
     * unsubscribes them on pause.
     */
    private   ArrayList<Pair<Integer, Runnable>>                    pendingTasks            = null;
    /**
     * Maps a message code to its handler objects; it is released and dropped in onPause and
     * created again on the next registration.
     */
    private   HashMap<Integer, HashSet<Object>>                     handlerTokens           = null;
    /**
     * Weak, so the cache does not keep the view alive; once the view is collected getCachedView
     * returns null and the subclass inflates again.
     */
    private   WeakReference<View>                                   cachedViewRef           = null;
    private   StringCallback                                        stringCallback          = null;
    private   ActionCallback                                        actionCallback          = null;
    private   boolean                                               stopped                 = false;
    /**
     * Set by onPause. onResume uses it to restart listeners, and onStop clears it and skips hiding
     * the keyboard because onPause already did.
     */
    private   boolean                                               pausedByActivity        = false;
    /**
     * A bundle from setSavedState, applied by applySavedState on the next onResume and then
     * cleared.
     */
    private   Bundle                                                savedState              = null;

    /**
     * Entries from registerViewListener; they stay registered across pauses and are only started
     * and stopped.
     */
    private   Set<AnalyticsTracker.ListenerEntry>                   registeredListeners     = null;
    private   Set<AnalyticsTracker.ListenerEntry>              registeredTimedListeners= null;

    public interface    StringCallback
    {
        void    onResult(String value);
    };

    public interface    ActionCallback
    {
        void    onAction();
    };

    /**
     * Holds whatever restoreState returned for the last non-null bundle in onActivityCreated, and
     * false otherwise.
     */
    private boolean                         stateLoaded             = false;


    private void      clearSavedState()
    {
        savedState = null;
    }

    /**
     * Returns a placeholder for null, describeSelf for app fragments, and toString for any other
     * fragment.
     */
    public static String describeFragment(Fragment fragment)
    {
        if (fragment == null)
            return "fragment_is_null";


        if (fragment instanceof BaseFragment)
            return ((BaseFragment)fragment).describeSelf();
        else
            return fragment.toString();
    }

	/**
	 * The listener is created once and reused, so a later removal finds the same instance that was
	 * added. A height gap above 200 dp (converted to pixels) counts as the keyboard being shown.
	 * For example, if that comes to 600 px, a gap of 800 px fires onKeyboardShown and a gap of 100
	 * px fires onKeyboardHidden.
	 */
	private void setGlobalLayoutListening(boolean value)
    {
        if (globalLayoutListener == null)
        {
            globalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (rootView != null)
                        {
                            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                            if (heightDiff > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext()))
                            {
                                if (!keyboardVisible)
                                {
                                    onKeyboardShown(heightDiff);
                                    keyboardVisible = true;
                                }
                            }
                            else
                            {
                                if (keyboardVisible)
                                {
                                    onKeyboardHidden(heightDiff);
                                    keyboardVisible = false;
                                }
                            }
                        }
                    }
                };
        }

        if (rootView != null && globalLayoutListener != null)
        {
            if (value)
            {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
            else
            {
                // removeOnGlobalLayoutListener exists from API 16; older systems only have the
                // deprecated removeGlobalOnLayoutListener.
                if (DebugLog.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN) == true)
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                else
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Hook for subclasses, called once when the keyboard appears, with the measured height gap in
     * pixels.
     */
    public void onKeyboardShown(int heightDiff)
    {

    }

    public void onKeyboardHidden(int heightDiff)
    {

    }


	/**
	 * Undoes what onStart and onResume set up, in this order. It marks the page inactive unless
	 * keepAlive is set, unsubscribes pending tasks, releases handler tokens and stops every
	 * listener entry. It then hides the keyboard, clears running tasks for this identity, reports
	 * itself invisible and stops keyboard tracking.
	 */
	@Override
    public void onPause()
    {
        stopped = true;
        AppLog.info("EVENT", "onPause:" + this);

        resumed = false;
        if (keepAlive == false)
            setActiveInMainActivity(false);
        runPendingTasks(false);
        BaseActivity.releaseHandlerTokens(handlerTokens, "bf.onpause");
        handlerTokens = null;
        if (registeredListeners != null)
        {
            for (AnalyticsTracker.ListenerEntry e : registeredListeners)
            {
                if (e == null)
                    continue;
                // Plain entries are stopped with interval -1, while timed entries pass their own
                // interval.
                AnalyticsTracker.stopTracking(e.attachment, e.position, -1);
            }
        }

        if (registeredTimedListeners != null)
        {
            for (AnalyticsTracker.ListenerEntry e : registeredTimedListeners)
            {
                if (e == null)
                    continue;
                AnalyticsTracker.stopTracking(e.attachment, e.position, e.interval);
            }
        }

		hideKeyboard();
        pausedByActivity = true;
        RunningTasks.clear(getIdentity());
        onVisibilityChanged(false);
        keyboardVisible = false;
        setGlobalLayoutListening(false);
        super.onPause();
    }

	/**
	 * The saved bundle is applied after super.onResume and then cleared, so it takes effect only
	 * once. The page is marked active again and pending tasks are resubscribed.
	 */
	@Override
	public void onResume()
	{
        stopped = false;
        AppLog.info("EVENT", "onResume:" + this);

		super.onResume();
        DebugLog.update();
        applySavedState(savedState);
        clearSavedState();
        if (showNotifications)
        {
            NotificationResponseActivity.setActivePage(getPageTag(), notifyOnResume);
        }

        resumed = true;
        AnalyticsTracker.refresh();
        // Paused without a stop, so onStart did not start the listeners again.
        if (pausedByActivity)
            startListeners();
        setActiveInMainActivity(true);
        runPendingTasks(true);
        setGlobalLayoutListening(true);
	}

	/**
	 * Subclass state is written by saveFilters; any exception it throws is caught so the framework
	 * save still completes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        try
        {
            AppLog.debug("BF", String.format("%s>save_state", toString()));
            saveFilters(outState);
        }
        catch (Exception e)
        {
        }
	}

    /**
     * Hook for onActivityCreated; returning true marks the state as loaded.
     */
    public boolean restoreState(Bundle savedInstanceState)
    {
        return false;
    }

	/**
	 * Re-registers the page for notifications, starts all listener entries and marks the fragment
	 * active; onResume repeats part of this.
	 */
	@Override
	public void onStart()
	{
        stopped = false;
        AppLog.info("EVENT", "onStart:" + this);

		super.onStart();
        if (showNotifications)
        {
            NotificationResponseActivity.setActivePage(getPageTag(), notifyOnResume);
        }

        AnalyticsTracker.refresh();
        
        startListeners();
        setActiveInMainActivity(true);
	}

    /**
     * Defaults to the class's simple name; subclasses return a fixed tag instead.
     */
    public String getPageTag()
    {
        return getClass().getSimpleName();
    }

    /** Starts the tracking of the registered listeners (stopped again in onPause). */
    private void startListeners()
    {
        // Both sets start with each entry's own interval, but onPause stops the plain set with -1.
        if (registeredListeners != null)
        {
            for (AnalyticsTracker.ListenerEntry e : registeredListeners)
            {
                if (e == null)
                    continue;
                AnalyticsTracker.startTracking(e.attachment, e.position, e.interval);
            }
        }
        
        if (registeredTimedListeners != null)
        {
            for (AnalyticsTracker.ListenerEntry e : registeredTimedListeners)
            {
                if (e == null)
                    continue;
                AnalyticsTracker.startTracking(e.attachment, e.position, e.interval);
            }
        }
    }

	/**
	 * When onPause already ran, it has hidden the keyboard, so here only the flag is cleared;
	 * otherwise the keyboard is hidden here.
	 */
	@Override
	public void onStop()
	{
        stopped = true;
        AppLog.info("EVENT", "onStop:" + this);

        if (keepAlive == false)
        {
            setActiveInMainActivity(false);
        }

        if (pausedByActivity)
        {
            pausedByActivity = false;
        }
        else
        {
            hideKeyboard();
        }

        keyboardVisible = false;
        setGlobalLayoutListening(false);
        super.onStop();
	}

    /**
     * Hook that receives the bundle from setSavedState, or null, on every resume.
     */
    protected void applySavedState(Bundle savedState)
	{

    };

    /**
     * Hook for subclasses to write their filter values; by default it writes nothing.
     */
    public void saveFilters(Bundle outState)
    {

    };

	/**
	 * rootView must be stored before listening starts, or setGlobalLayoutListening would attach
	 * nothing.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
    {
	    this.rootView = view;
		super.onViewCreated(view, savedInstanceState);
	    setGlobalLayoutListening(true);
	}

	/**
	 * Any failure is logged and gives a 0 by 0 size, so callers must handle zero dimensions.
	 */
	public Point getScreenSize()
	{
        try
        {
		    return ImageUtils.getScreenSize(getActivity());
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            return new Point(0, 0);
        }
	}

    /**
     * The set is created on first use, and each call adds a new entry, which starts with the other
     * entries in onStart.
     */
    protected void registerViewListener(AttachmentBase attachment, int position)
    {
        if (registeredListeners == null)
            registeredListeners = new HashSet<>();

        AnalyticsTracker.ListenerEntry e = new AnalyticsTracker.ListenerEntry(attachment, position, 0L, -1);
        registeredListeners.add(e);
    }

    public String describeSelf()
    {
        return toString();
    }

    /**
     * Returns null when the host is not a BaseActivity.
     */
    public Handler getMainHandler()
	{
        if (getActivity() instanceof BaseActivity)
            return ((BaseActivity)getActivity()).getUiHandler();

		return null;
	}

    /**
     * The toString text serves as the key for RunningTasks and as the target that msg.obj is
     * matched against for message 20.
     */
    public String getIdentity()
    {
        return this.toString();
    }
    
    public BaseActivity getMainActivity()
	{
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;
        else if (activity instanceof BaseActivity)
            return (BaseActivity)activity;
        else
            return null;
	}

    /**
     * Saved state takes priority; with null it falls back to the creation arguments, which may
     * also be null.
     */
    public Bundle       orDefaultArgs(Bundle incoming)
    {
        if (incoming != null)
            return incoming;
        else
            return getArguments();
    }

    public View     getCachedView()
    {
        Reference<View> viewRef = cachedViewRef;
        if (viewRef == null)
            return null;
        else
            return viewRef.get();
    }

    /**
     * The base returns false regardless of the keepAlive field.
     */
    public boolean shouldKeepAlive()
    {
        return false;
    }

    /**
     * Marks pages open their create-folder dialog here (BaseActivity.showCreateMarksFolder); other
     * pages have none.
     */
    public void showCreateFolderDialog()
    {
    }

    /**
     * For message 20, a null obj means every fragment goes invisible, so it returns false and
     * other handlers still see it. A String equal to getIdentity targets this fragment: arg2 0
     * makes it visible, any other value hides it, and the message is claimed. For example, arg2 1
     * gives onVisibilityChanged(false) and returns true.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.what == 20)
        {
            if (msg.obj == null)
            {
                onVisibilityChanged(false);
                return false;
            }
            else if ((msg.obj instanceof String) && (((String)msg.obj).equals(getIdentity())))
            {
                onVisibilityChanged(msg.arg2 == 0);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The soft keyboard is hidden through the focused view's window token; with no activity or no
     * focused view it does nothing.
     */
    public void hideKeyboard()
    {
        Activity    activity    = getActivity();

        if (activity == null)
            return;

        View view = activity.getCurrentFocus();

        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * true subscribes each pair's runnable to its target and false unsubscribes it; null pairs are
     * skipped and the list itself is kept.
     */
    public void runPendingTasks(boolean callPendingTasks)
    {
        if (this.pendingTasks == null || this.pendingTasks.size() == 0)
            return;

        for (Pair<Integer, Runnable> p : this.pendingTasks)
        {
            if (p == null)
                continue;

            int     target      = p.first;
            Runnable r          = p.second;

            if (callPendingTasks)
                ContactChangeNotifier.subscribe(target, r);
            else
                ContactChangeNotifier.unsubscribe(target, r);

        }


    }

    public void notifyActionCallback()
    {
        if (this.actionCallback != null)
            this.actionCallback.onAction();
    }

    public void onFragmentReady()
    {
    }

    public void notifyStringCallback(String value)
    {
        if (this.stringCallback != null)
            this.stringCallback.onResult(value);
    }

    /**
     * The flag is cleared first, so a fresh start with a null bundle leaves stateLoaded false.
     */
    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        stateLoaded = false;

        if (bundle != null)
        {
            AppLog.debug("BF", String.format("%s>load_state", toString()));
            stateLoaded = restoreState(bundle);
        }

    }

    // Удаляет вью из его родителя.
    public void   removeViewFromParent()
    {
        try
        {
            View view = getCachedView();

            if (view == null)
                return;

            // removeAllViews also detaches any siblings of the cached view in that parent.
            ViewGroup parent = (ViewGroup)view.getParent();
            if (parent != null)
                parent.removeAllViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            AppLog.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), e.getMessage()));
        }
    }


    /**
     * Dropping the view references here lets a later onCreateView inflate a fresh view.
     */
    @Override
    public void onDestroy()
    {
        cachedViewRef = null;
        rootView = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Only a BaseActivity host is told; other hosts are ignored.
     */
    public void                 setActiveInMainActivity(boolean value)
    {
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).setFragmentActive(this, value);
    }


    public void setActionCallback(ActionCallback actionCallback)
    {
        this.actionCallback = actionCallback;
    }

    public void setStringCallback(StringCallback stringCallback)
    {
        this.stringCallback = stringCallback;
    }

    public void setSavedState(Bundle savedState)
    {
        this.savedState = savedState;
    }

    /**
     * Stores the view weakly; the subclass must keep the view attached somewhere for it to
     * survive.
     */
    public void setCachedView(View value)
    {
        cachedViewRef = new WeakReference<>(value);
    }

    public void onVisibilityChanged(boolean visible)
    {

    }

    /**
     * A null handler is ignored. The set for a code is fetched or created, changed, then stored
     * again. For example, registering the same handler for code 5 twice leaves one copy, and
     * removing it leaves an empty set under 5.
     */
    public void     registerHandlerToken(int what, Object handler, boolean isRegister)
    {
        if (handler == null)
            return;

        if (this.handlerTokens == null)
            this.handlerTokens = new HashMap<>();

        // берем существующие для сообщения хэндлы
        HashSet<Object>         handlerTokensForWhat = this.handlerTokens.get(what);

        if (handlerTokensForWhat == null)
            handlerTokensForWhat = new HashSet<>();

        HashMap<Integer, HashSet<Object>> internalHandlers = this.handlerTokens;

        if (internalHandlers == null)
            return;

        synchronized (internalHandlers)
        {
            if (isRegister)
                handlerTokensForWhat.add(handler);  // добавляем
            else
                handlerTokensForWhat.remove(handler);          // снимаем

            this.handlerTokens.put(what, handlerTokensForWhat);
        }
    }

}
