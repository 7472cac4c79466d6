/*
 * Builds an expandable list whose group rows are the entries of the caller's groups list. Each
 * group's children are its member ids, resolved through ContactRepository to users that are not
 * deleted, and, as set, online and matching the filter text. membersOf computes a group's members
 * when they are first asked for and caches them in the children map. notifyDataSetChanged, or a
 * status change of a cached user, clears that map so the next count or bind rebuilds it. Rows are
 * recycled through holder objects kept in the view's tag, and every field is set again on each
 * bind.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.contacts.ContactListFragment;
import app.contacts.ui.AnimatorRegistry;
import app.contacts.ui.ContactNameFormatter;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;
import app.panels.ScreenMetrics;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;
import holders.BadgeHolder;
import log.DebugLog;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The contacts tab's list: contact groups (the fragment's list, shown in its order) with their
 * member users as children. Group rows carry the group in the menu button's tag; user rows carry
 * the user id on the photo, name and info views and "userId;groupId" on the menu button. Unread,
 * alarm and typing marks of a row are animated through AnimatorRegistry for the fragment.
 */
public class ContactsAdapter extends BaseExpandableListAdapter {

    private final BaseActivity activity;
    /**
     * The caller's list is read in place with no copy; group positions index straight into it.
     */
    private final ArrayList<AttachmentBase> groups;
    private final View.OnClickListener userMenuListener;
    private final View.OnClickListener groupMenuListener;
    private final View.OnLongClickListener noteListener;
    private final View.OnClickListener openMessagesListener;
    private final View.OnClickListener userInfoListener;
    /** Rows without menu buttons. */
    private final boolean readOnly;
    /** Avatars by url, shared with the caller; null keeps none. */
    private final HashMap<String, Drawable> avatarCache;
    /** Only users whose name holds this text are listed; null or "" lists all. */
    private final String filterText;
    /**
     * Passed to AnimatorRegistry with every animated mark that a bind registers.
     */
    private final ContactListFragment fragment;

    /**
     * Starts false and changes only through setHideOffline.
     */
    private boolean hideOffline = false;
    /** Members shown under each group, built on demand and dropped when the data changes. */
    private final HashMap<AttachmentBase, ArrayList<UserElement>> children = new HashMap<>();

    public ContactsAdapter(BaseActivity activity, ArrayList<AttachmentBase> groups, View.OnClickListener userMenuListener,
                           View.OnClickListener groupMenuListener, View.OnLongClickListener noteListener,
                           View.OnClickListener openMessagesListener, View.OnClickListener userInfoListener,
                           boolean readOnly, HashMap<String, Drawable> avatarCache, String filterText,
                           ContactListFragment fragment) {
        this.activity = activity;
        this.groups = groups;
        this.userMenuListener = userMenuListener;
        this.groupMenuListener = groupMenuListener;
        this.noteListener = noteListener;
        this.openMessagesListener = openMessagesListener;
        this.userInfoListener = userInfoListener;
        this.readOnly = readOnly;
        this.avatarCache = avatarCache;
        this.filterText = filterText;
        this.fragment = fragment;
    }

    /** Hides (or shows again) the users that are not online. */
    public void setHideOffline(boolean hide) {
        // Only a real change clears the member cache and redraws, so repeating the same value does
        // nothing.
        if (hideOffline != hide) {
            hideOffline = hide;
            notifyDataSetChanged();
        }
    }

    /**
     * A user's status changed (obj: the element, its key, or a list of them): the member lists
     * holding a shown one are built again on the next redraw.
     */
    public void updateStatus(Object obj) {
        if (obj == null) {
            return;
        }
        // A single element, or a key, is wrapped in a one-item list, so one loop handles both
        // forms.
        Collection<?> changed = obj instanceof Collection ? (Collection<?>) obj : java.util.Collections.singletonList(obj);
        // The same lock is taken by membersOf and notifyDataSetChanged, so the cache is never read
        // while it is cleared.
        synchronized (children) {
            for (ArrayList<UserElement> users : children.values()) {
                for (UserElement user : users) {
                    for (Object o : changed) {
                        if (AttachmentBase.isSameElement(o, user)) {
                            // One match is enough to drop every group's list, not just this one,
                            // which also covers the same user listed in other groups. No redraw is
                            // asked for here.
                            children.clear();
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is cleared before the list is told, so the counts it asks for next are built
        // from current data.
        synchronized (children) {
            children.clear();
        }
        super.notifyDataSetChanged();
    }

    private ArrayList<UserElement> membersOf(int groupPosition) {
        AttachmentBase group = getGroup(groupPosition);
        // A position outside the list gives a fresh empty list, and nothing is cached for it.
        if (group == null) {
            return new ArrayList<>();
        }
        synchronized (children) {
            ArrayList<UserElement> users = children.get(group);
            if (users != null) {
                return users;
            }
            users = new ArrayList<>();
            // A group that is not a ContactGroupItem gets an empty member list, which is still
            // cached below.
            if (group instanceof AttachmentBase.ContactGroupItem) {
                // The filter is lowercased once per build and matched as a substring of each
                // lowercased display name; for example "ан" matches "Иван".
                String filter = filterText == null ? "" : filterText.toLowerCase(Locale.getDefault());
                for (Integer id : ((AttachmentBase.ContactGroupItem) group).getMemberIds()) {
                    AttachmentBase element = ContactRepository.findElement(id, 2);
                    // Ids that resolve to no UserElement, or to a deleted one, are skipped.
                    if (!(element instanceof UserElement) || element.isDeleted()) {
                        continue;
                    }
                    UserElement user = (UserElement) element;
                    if (hideOffline && !user.isLive()) {
                        continue;
                    }
                    if (filter.length() > 0 && !user.getDisplayName().toLowerCase(Locale.getDefault()).contains(filter)) {
                        continue;
                    }
                    users.add(user);
                }
            }
            // Even an empty result is cached, so a group with every member filtered out is not
            // rebuilt on each call.
            children.put(group, users);
            return users;
        }
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return membersOf(groupPosition).size();
    }

    @Override
    public AttachmentBase getGroup(int groupPosition) {
        return groups == null || groupPosition < 0 || groupPosition >= groups.size() ? null : groups.get(groupPosition);
    }

    @Override
    public UserElement getChild(int groupPosition, int childPosition) {
        List<UserElement> users = membersOf(groupPosition);
        return childPosition >= 0 && childPosition < users.size() ? users.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        AttachmentBase group = getGroup(groupPosition);
        // With no group at this position the id falls back to the position itself.
        return group == null ? groupPosition : group.getElementId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        UserElement user = getChild(groupPosition, childPosition);
        // The id is built from the group position and the user's element id; a child out of range
        // falls back to its position.
        return user == null ? childPosition : DebugLog.makeStableId(groupPosition, user.getElementId());
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static final class GroupViewHolder {
        ImageView arrow;
        TextView name;
        TextView count;
        RelativeLayout menuLayout;
        ImageView menuButton;
        BadgeHolder unread;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AttachmentBase group = getGroup(groupPosition);
        View view = convertView;
        GroupViewHolder holder;
        // A recycled view is reused only when its tag is a group holder; any other view, such as a
        // user row, is replaced by a newly inflated one.
        if (view == null || !(view.getTag() instanceof GroupViewHolder)) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
            holder = new GroupViewHolder();
            holder.arrow = (ImageView) view.findViewById(R.id.contactListGroupLayoutArrowImg);
            holder.name = (TextView) view.findViewById(R.id.contactListGroupLayoutName);
            holder.count = (TextView) view.findViewById(R.id.contactListGroupLayoutCount);
            holder.menuLayout = (RelativeLayout) view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.contactListGroupLayoutMenuImgBtn);
            holder.unread = new BadgeHolder();
            holder.unread.badge = view.findViewById(R.id.contactListGroupLayoutUnreadLayout);
            holder.unread.counter = (TextView) view.findViewById(R.id.contactListGroupLayoutUnreadText);
            holder.unread.tag = "CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG";
            holder.unread.context = activity;
            ViewUtils.applyCaptionTypeface(holder.name);
            ViewUtils.applyTypeface(holder.count);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        // With no group here the row comes back unbound, keeping whatever a recycled view last
        // showed.
        if (group == null) {
            return view;
        }

        holder.arrow.setImageDrawable(ResourceUtils.getNamedDrawable(isExpanded ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
        holder.name.setText(group.getDisplayName());
        ViewUtils.setTextSize(holder.name, ScreenMetrics.getGroupTextSize());
        // This count is taken after the offline and name filters, and reading it builds and caches
        // the group's members.
        holder.count.setText(String.valueOf(getChildrenCount(groupPosition)));
        ViewUtils.setTextSize(holder.count, ScreenMetrics.getSecondaryTextSize());

        holder.menuLayout.setTag(group);
        holder.menuButton.setTag(group);
        holder.menuLayout.setOnClickListener(groupMenuListener);
        holder.menuButton.setOnClickListener(groupMenuListener);
        holder.menuLayout.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        // The badge carries the group itself and is registered as active on every bind.
        holder.unread.badge.setTag(group);
        AnimatorRegistry.registerTarget(333, holder.unread, true, "cela.group", fragment);
        return view;
    }

    /** The row views of a user plus its animated marks. */
    private static final class UserRow {
        /**
         * Reuses ContactListAdapter's holder type for the user row's views.
         */
        ContactListAdapter.ContactViewHolder views = new ContactListAdapter.ContactViewHolder();
        BadgeHolder unread = new BadgeHolder();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        UserElement user = getChild(groupPosition, childPosition);
        AttachmentBase group = getGroup(groupPosition);
        View view = convertView;
        UserRow row;
        if (view == null || !(view.getTag() instanceof UserRow)) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
            row = new UserRow();
            ContactListAdapter.ContactViewHolder h = row.views;
            h.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
            h.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
            h.photo = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            h.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            h.alarmImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            h.typingImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            h.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            h.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            h.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            h.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            h.divider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            h.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            h.menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            h.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
            // The unread badge points at this row's own unread layout and text, so its animation
            // drives the views shown here.
            row.unread.badge = h.unreadLayout;
            row.unread.counter = h.unreadText;
            row.unread.tag = "CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG";
            row.unread.context = activity;
            ViewUtils.applyTypeface(h.nameText);
            ViewUtils.applyTypeface(h.companyText);
            view.setTag(row);
        } else {
            row = (UserRow) view.getTag();
        }
        // With no user here the row comes back unbound, as for groups.
        if (user == null) {
            return view;
        }
        ContactListAdapter.ContactViewHolder h = row.views;
        int userId = user.getElementId();
        String name = ContactNameFormatter.getFullName(user.getDisplayName());

        Drawable photo = null;
        String avatarUrl = user.getAvatarData();
        // The shared cache is read only for a non-empty url and locked while read, because the
        // caller holds the same map.
        if (avatarCache != null && avatarUrl != null && avatarUrl.length() > 0) {
            synchronized (avatarCache) {
                photo = avatarCache.get(avatarUrl);
            }
        }
        if (photo == null) {
            AttachmentBase.AvatarResult result = AttachmentBase.resolveAvatar(avatarUrl, true, true, null, null, name,
                    new DebugLog.IdPair(2, userId));
            photo = result.drawable;
            // A result that is not cacheable is used for this bind only and is resolved again on
            // the next one.
            if (result.cacheable && avatarCache != null) {
                synchronized (avatarCache) {
                    avatarCache.put(avatarUrl, photo);
                }
            }
        }
        ResourceUtils.Size size = ResourceUtils.getAvatarSize();
        ViewUtils.setViewSize(h.photo, size.width, size.height);
        h.photo.setImageDrawable(photo);
        // The photo, name, info and org views carry the user id as an Integer, so their listeners
        // can read which user was touched.
        h.photo.setTag(userId);
        h.photo.setOnClickListener(userInfoListener);

        h.statusImage.setImageDrawable(user.isLive() ? ResourceUtils.getNamedDrawable("@drawable;vmg_live") : null);
        h.statusImage.setVisibility(user.isLive() ? View.VISIBLE : View.GONE);

        // The current flag is registered on every bind, so a recycled row that showed an alarm is
        // registered again with false.
        boolean alarm = AttachmentBase.getAlarmCount(2, userId) > 0;
        h.alarmImage.setVisibility(alarm ? View.VISIBLE : View.GONE);
        AnimatorRegistry.registerTarget(111, h.alarmImage, alarm, "cela.alarm", fragment);

        boolean typing = user.isTyping();
        h.typingImage.setVisibility(typing ? View.VISIBLE : View.GONE);
        AnimatorRegistry.registerTarget(222, h.typingImage, typing, "cela.typing", fragment);

        // The in-contacts mark is always hidden in this list.
        h.inContactsLayout.setVisibility(View.GONE);

        // Unlike the other views, the unread layout carries the UserElement itself rather than its
        // id.
        h.unreadLayout.setTag(user);
        AnimatorRegistry.registerTarget(333, row.unread, true, "cela.user", fragment);

        // The name and the second line share the colour chosen for this user.
        String textColor = AttachmentBase.getTextColor(user);
        h.nameText.setText(name);
        h.nameText.setTextColor(Color.parseColor(textColor));
        ViewUtils.setTextSize(h.nameText, ScreenMetrics.getPrimaryTextSize());
        h.nameText.setTag(userId);
        h.nameText.setOnClickListener(openMessagesListener);
        h.nameText.setOnLongClickListener(noteListener);

        // The second line is the department's name when there is one, else the user's status; if
        // that text is empty, adjustInfoLayout hides the line.
        String company = user.department != null ? user.department.getDisplayName() : user.getStatus();
        h.companyText.setText(company);
        h.companyText.setTextColor(Color.parseColor(textColor));
        ViewUtils.setTextSize(h.companyText, ScreenMetrics.getSecondaryTextSize());

        h.infoLayout.setTag(userId);
        h.infoLayout.setOnClickListener(openMessagesListener);
        h.infoLayout.setOnLongClickListener(noteListener);
        h.orgLayout.setTag(userId);
        h.orgLayout.setOnLongClickListener(noteListener);

        // For example, user 42 in group 7 gives "42;7"; with no group it gives "42;-1".
        String menuTag = userId + ";" + (group != null ? group.getElementId() : -1);
        h.menuLayout.setTag(menuTag);
        h.menuButton.setTag(menuTag);
        h.menuLayout.setOnClickListener(userMenuListener);
        h.menuButton.setOnClickListener(userMenuListener);
        h.menuLayout.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        // The divider is hidden under the last member of a group.
        h.divider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        adjustInfoLayout(h.infoLayout, h.nameText, h.companyText);
        return view;
    }

    /**
     * Lays out the name and the second line of a contact row: without a second line the name is
     * centred alone, otherwise both lines start at the left with a small gap between them.
     */
    public static void adjustInfoLayout(LinearLayout infoLayout, TextView nameText, TextView companyText) {
        if (infoLayout == null || nameText == null) {
            return;
        }
        // The second line counts only when it has at least one character; a null or empty text
        // hides it.
        boolean secondLine = companyText != null && companyText.getText() != null && companyText.getText().length() > 0;
        if (companyText != null) {
            companyText.setVisibility(secondLine ? View.VISIBLE : View.GONE);
        }
        // Gravity is the same in both cases; only the name's bottom margin below differs.
        infoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        if (nameText.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nameText.getLayoutParams();
            // The gap is 2 dp when a second line shows and 0 otherwise. Layout params of any other
            // type are left as they are.
            params.setMargins(0, 0, 0, secondLine ? ViewUtils.dpToPx(2, nameText.getContext()) : 0);
            nameText.setLayoutParams(params);
        }
    }
}
