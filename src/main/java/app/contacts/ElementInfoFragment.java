/*
 * Builds an element's information page from its key. onCreateView reads the key, from saved state
 * or the page's arguments, and binds the views. Each onResume rebuilds the name and the fact rows
 * from the repository, so facts changed while the page was paused appear. handleMessage rebuilds
 * them again when this element is reported changed. collectRows is protected so a subclass can add
 * or change rows.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import features.CommunityCache;
import log.DebugLog;
import ru.talvovan.app_288000025707.R;

/**
 * Information page of an element (group, department, organisation, community, channel, service):
 * its name and a few facts read from the local database, shown again when the element changes.
 */
public class ElementInfoFragment extends BaseFragment {

    /**
     * Both stay -1 until a key is parsed. onSaveInstanceState writes them back as one key, so a
     * recreated page reads the same element.
     */
    protected int elementType = -1;
    protected int elementId = -1;
    private TextView nameText;
    private LinearLayout rowsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_info_fragment_layout, container, false);
        // When no bundle comes back the fields stay -1, and getElement then looks up -1/-1.
        Bundle args = orDefaultArgs(savedInstanceState);
        if (args != null) {
            DebugLog.IdPair key = AttachmentBase.parseElementKey(BundleUtils.getString(args, "bundle_param_element", ""));
            elementType = key.first;
            elementId = key.second;
        }
        nameText = (TextView) view.findViewById(R.id.elementInfoName);
        ViewUtils.applyCaptionTypeface(nameText);
        ViewUtils.setTextSize(nameText, ScreenMetrics.getTitleTextSize());
        rowsLayout = (LinearLayout) view.findViewById(R.id.elementInfoRows);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are built here, on every resume, rather than in onCreateView.
        showInfo();
        notifyStringCallback(getPageTag());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.putString(outState, "bundle_param_element", AttachmentBase.formatElementKey(elementType, elementId));
    }

    public AttachmentBase getElement() {
        return ContactRepository.findElement(elementId, elementType);
    }

    /** Fills the name and the rows from the element as stored now. */
    public void showInfo() {
        // Guards a showInfo call that comes before onCreateView has bound the views, for example a
        // change message.
        if (nameText == null || rowsLayout == null)
            return;
        AttachmentBase element = getElement();
        // The old rows are cleared first, so repeated calls replace the rows instead of stacking
        // them.
        rowsLayout.removeAllViews();
        if (element == null) {
            nameText.setText("Нет данных об элементе");
            return;
        }
        nameText.setText(element.getDisplayName());
        ArrayList<String[]> rows = new ArrayList<>();
        collectRows(element, rows);
        for (String[] row : rows) {
            TextView text = new TextView(getActivity());
            ViewUtils.applyTypeface(text);
            ViewUtils.applyTextSize(text);
            // Each row is label and value joined by ": ". For example {"Тип", "канал"} shows as
            // "Тип: канал".
            text.setText(row[0] + ": " + row[1]);
            rowsLayout.addView(text);
        }
    }

    /** The facts shown under the name, as label and value. */
    protected void collectRows(AttachmentBase element, ArrayList<String[]> rows) {
        rows.add(new String[]{"Тип", typeName(element.getElementType())});
        // The member count is shown only when it is above zero.
        if (element.getMemberCount() > 0)
            rows.add(new String[]{"Участников", String.valueOf(element.getMemberCount())});
        // channels (4) and services (isChannelType: 6) are subscribed to
        if (element.getElementType() == 4 || AttachmentBase.isChannelType(element))
            rows.add(new String[]{"Подписка", CommunityCache.isSubscribed(element) ? "оформлена" : "нет"});
        // Unread count of kind 2, the same kind the feed page marks read, shown only for elements
        // that have a forum.
        if (element.hasForum())
            rows.add(new String[]{"Непрочитанных в канале", String.valueOf(element.getUnreadCount(2))});
    }

    /**
     * Any code not listed falls to the generic "элемент", for example 7.
     */
    private static String typeName(int type) {
        switch (type) {
            case 1: return "организация";
            case 2: return "пользователь";
            case 3: return "сообщество";
            case 4: return "канал";
            case 5: return "группа";
            case 6: return "сервис";
            case 10: return "отдел";
            default: return "элемент";
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first, and its true return skips this page's own check.
        if (super.handleMessage(msg))
            return true;
        // Message 3: an element changed (arg1 type, arg2 id).
        if (msg.what == 3 && msg.arg1 == elementType && msg.arg2 == elementId)
            showInfo();
        return false;
    }

    @Override
    public String getPageTag() {
        // The tag has the form "type:id=info", for example type 4 and id 17 give "4:17=info".
        // onResume passes it to notifyStringCallback.
        return String.format("%d:%d=info", elementType, elementId);
    }

    @Override
    public String describeSelf() {
        // getSimpleName makes a subclass report its own class name.
        return String.format("%s>element=%d:%d", getClass().getSimpleName(), elementType, elementId);
    }
}
