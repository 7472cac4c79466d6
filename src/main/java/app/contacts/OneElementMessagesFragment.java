/*
 * Shows the messages page for one element, identified by a type and id pair that bindViews reads
 * from the "bundle_param_element" argument and onSaveInstanceState writes back in the same key
 * format. onCreateView inflates the layout only once and caches it, and bindViews wires the
 * placeholder and live status views only once per inflated view. The live status panel is redrawn
 * by one shared Runnable. updateLiveStatus schedules it on resume and on configuration change, the
 * panel's button toggles the expansion flag, and onStop clears that flag. The page tag is reported
 * to the string callback on both resume and pause.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import contacts.AttachmentBase;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.LiveStatusHelper;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Both stay -1 until bindViews parses the argument key, and getPageTag and onSaveInstanceState
     * use whatever values are current.
     */
    private int elementType = -1;
    private int elementId = -1;
    private TextView statusText;
    private ImageView statusButtonImage;
    private RelativeLayout statusButtonLayout;
    private LinearLayout statusLayout;
    private ScrollView scrollView;

    /**
     * Flipped by the status button, overwritten by the helper result after each redraw, and
     * cleared in onStop so the panel reopens collapsed.
     */
    private boolean liveStatusExpanded = false;

    /**
     * Set at the end of bindViews and cleared by onCreateView before it binds a freshly inflated
     * view, so later bindViews calls on the same view return early.
     */
    private boolean initialized = false;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        DebugLog.logTiming("OEMF.onActivityCreated<", DebugLog.logTiming("OEMF.onActivityCreated>", 0L));
    }

    /**
     * For example, type 3 and id 17 give "3:17=messages", which getPageTag uses as this page's
     * tag.
     */
    public static String buildMessagesKey(int elementType, int elementId) {
        return String.format("%d:%d=messages", elementType, elementId);
    }

    @Override
    public String getPageTag() {
        return buildMessagesKey(elementType, elementId);
    }

    @Override
    public String describeSelf() {
        return String.format("OneElementMessagesFragment>%s",
            String.format("element=%d:%d", elementType, elementId));
    }

    @Override
    public boolean handleMessage(Message message) {
        // Anything the base class handles stops here, and every other message returns false.
        if (super.handleMessage(message)) {
            return true;
        }

        int type = message.what;

        return false;
    }

    private String getLiveStatusMessage() {
        return null;
    }

    /**
     * The updater is built on the first call and reused, so each later call only schedules another
     * run of the same task.
     */
    private void updateLiveStatus() {
        if (liveStatusUpdater == null) {
            liveStatusUpdater = new Runnable() {
                @Override
                public void run() {
                    String message = getLiveStatusMessage();

                    // The button size comes from 10 dp, and the text may use the full screen width
                    // but at most half its height; a 1080x1920 screen gives a width of 1080 and a
                    // height cap of 960.
                    int maxBtnSizePx = ViewUtils.dpToPx(10.0F, getContext());
                    Point screen = getScreenSize();
                    int width = screen.x;
                    int maxHeight = screen.y / 2;

                    // With no message, a null builder is handed to the helper.
                    SpannableStringBuilder sb = null;
                    if (message != null) {
                        sb = new SpannableStringBuilder(message);
                    }

                    LiveStatusHelper.LiveStatusResult result = LiveStatusHelper.updateStatusViews(
                        scrollView, statusLayout, statusText, statusButtonLayout, statusButtonImage,
                        sb, true, width, maxHeight, maxBtnSizePx, liveStatusExpanded,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                liveStatusExpanded = !liveStatusExpanded;
                                // Redrawing right after the toggle applies the new expansion state
                                // at once.
                                updateLiveStatus();
                            }
                        });

                    // The helper's reported state wins over the requested one, and forceCollapsed
                    // overrides even that to false.
                    liveStatusExpanded = result.expanded;
                    if (result.forceCollapsed) {
                        liveStatusExpanded = false;
                    }
                }
            };
        }

        // The status refresh runs once the layout has been attached
        if (statusLayout != null) {
            // When statusLayout is still null because views are unbound, nothing is scheduled; the
            // updater remains for a later call.
            statusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runOnUi(getActivity(), liveStatusUpdater);
                }
            });
        }
    }

    public Runnable liveStatusUpdater = null;

    public void bindViews(View view, Bundle bundle) {
        if (initialized) {
            return;
        }

        if (view == null) {
            return;
        }

        elementId = -1;
        elementType = -1;

        // A missing element key reads as an empty string and is passed as such to parseElementKey.
        bundle = orDefaultArgs(bundle);
        if (bundle != null) {
            String elementKey = BundleUtils.getString(bundle, "bundle_param_element", "");

            DebugLog.IdPair keyPair = AttachmentBase.parseElementKey(elementKey);
            elementType = keyPair.first;
            elementId = keyPair.second;
        }

        LinearLayout placeholderLayout = view.findViewById(
            R.id.oneElementMessagesNoMessagesCaptionViewLayout);

        TextView placeholderTextView = view.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTypeface(placeholderTextView);
        ViewUtils.setTextSize(placeholderTextView, ScreenMetrics.getBaseTextSize());
        placeholderTextView.setIncludeFontPadding(false);
        ViewUtils.applyTypeface(placeholderTextView);

        // Padding on all sides equals the text size in pixels, so it scales with the base text
        // size.
        int padding = (int) placeholderTextView.getTextSize();
        placeholderLayout.setPadding(padding, padding, padding, padding);
        placeholderLayout.setBackground(null);

        placeholderTextView.setText("Сообщения недоступны");

        placeholderLayout.setVisibility(View.GONE);

        scrollView = view.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        statusLayout = view.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        statusText = view.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.applyTypeface(statusText);
        statusButtonLayout = view.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        statusButtonImage = view.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);

        // The panel stays hidden here and is shown or hidden again when the updater runs.
        if (statusLayout != null) {
            statusLayout.setVisibility(View.GONE);
        }

        initialized = true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLiveStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // A cached view is detached from its previous parent before being returned, because a view
        // can be attached to only one parent.
        if (getCachedView() == null) {
            View v = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            initialized = false;
            setCachedView(v);
            bindViews(v, bundle);
        } else {
            removeViewFromParent();
        }
        return getCachedView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        notifyStringCallback(getPageTag());

        updateLiveStatus();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        notifyStringCallback(getPageTag());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resetting here makes the live status panel start collapsed the next time the page is
        // shown.
        liveStatusExpanded = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String key;
        try {
            // Any exception while formatting or storing the key is swallowed, so saving state does
            // not throw and the key is simply left out.
            key = AttachmentBase.formatElementKey(elementType, elementId);

            BundleUtils.putString(bundle, "bundle_param_element", key);

        } catch (Exception ignored) {
        }
    }
}
