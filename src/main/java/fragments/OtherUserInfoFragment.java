/*
 * Builds the label and value rows of a user's information page on top of the parent's element
 * rows, and rebuilds the page when the contact groups or the blacklist change.
 */
package fragments;

import android.os.Message;

import java.util.ArrayList;

import app.contacts.ElementInfoFragment;
import contacts.AttachmentBase;
import elements.UserElement;
import ru.talvovan.app_288000025707.utils.ActionUtils;

/**
 * Information page of a user: the element facts plus the user's status, department, contact
 * group, note and blacklist state.
 */
public class OtherUserInfoFragment extends ElementInfoFragment {

    @Override
    protected void collectRows(AttachmentBase element, ArrayList<String[]> rows) {
        super.collectRows(element, rows);
        if (!(element instanceof UserElement))
            return;
        UserElement user = (UserElement) element;
        String status = user.getStatus();
        if (status.length() > 0)
            rows.add(new String[]{"Статус", status});
        if (user.department != null)
            rows.add(new String[]{"Отдел", user.department.getDisplayName()});
        AttachmentBase.ContactGroupItem group = user.getContactGroup();
        // Not being a contact wins over any group. A contact with no group found gets the plain "в
        // контактах".
        String contact = !user.isInContacts() ? "не в контактах" : group != null ? "в группе \"" + group.getDisplayName() + "\"" : "в контактах";
        rows.add(new String[]{"Контакты", contact});
        if (user.details != null && user.details.text != null && user.details.text.length() > 0)
            rows.add(new String[]{"Заметка", user.details.text});
        // Only a state above 0 adds the row; 0 or less leaves it out.
        if (ActionUtils.getBlacklistState(user.getElementId()) > 0)
            rows.add(new String[]{"Черный список", "да"});
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 63: the contact groups changed, 153: the blacklist changed; both are shown here.
        if (msg.what == 63 || msg.what == 153)
            showInfo();
        // The message is passed on after the refresh, so the parent still handles 63 and 153 too.
        return super.handleMessage(msg);
    }
}
