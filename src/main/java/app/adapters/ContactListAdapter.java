/*
 * Binds ContactItem rows for a contact list, each either a contact with avatar, name, company,
 * in-contacts markers and a menu button, or a centered bold more-button. getView inflates the row
 * layout only when nothing is recycled, keeps its children in a ContactViewHolder tag, and on
 * every call resets each child for the current item, since recycled views keep earlier state. For
 * non-external contacts it looks up a UserElement in ContactRepository and prefers its display
 * name, avatar data, contact flag and text color over the item's own fields. Avatars are read from
 * and written to a shared cache while holding its lock, and every listener receives its item
 * through the tag on the tapped view.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;
import log.DebugLog;
import log.Session;
import app.panels.ScreenMetrics;
import app.contacts.ui.ContactNameFormatter;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * Overrides getCount and getItem to read from its own contacts list, so the storage ArrayAdapter
 * keeps internally stays empty and a null list behaves as an empty adapter.
 */
public class ContactListAdapter extends ArrayAdapter {

    /**
     * Children found once per inflated row; each may be null if the layout has no view with that
     * id, hence the null checks during binding.
     */
    public static final class ContactViewHolder {
        LinearLayout userLayout;
        LinearLayout infoLayout;
        LinearLayout divider;
        LinearLayout orgLayout;
        TextView nameText;
        TextView companyText;
        ImageView photo;
        ImageView statusImage;
        ImageView alarmImage;
        ImageView typingImage;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;
        TextView unreadText;
        RelativeLayout unreadLayout;
        RelativeLayout menuLayout;
        ImageView menuButton;
    }

    private BaseActivity context;
    private List<ContactItem> contacts;
    private HashMap<String, Drawable> avatarCache;
    private View.OnClickListener menuClickListener;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener inContactsClickListener; // галка "в контактах"
    private View.OnLongClickListener longClickListener; // "длинный" тап на элемент списка
    /**
     * Static, so one drawable is shared by all instances; it is shown in statusImage for rows
     * whose contact is already in contacts.
     */
    private static Drawable defaultPhoto;

    public ContactListAdapter(BaseActivity context, List<ContactItem> contacts, HashMap<String, Drawable> inAvatarCache,
                             View.OnClickListener menuClickListener, View.OnClickListener itemClickListener, View.OnClickListener inContactsClickListener,
                             View.OnLongClickListener longClickListener)
    {
        super(context, R.layout.contactlist_user_layout);
        this.contacts = contacts;
        this.context = context;
        this.avatarCache = inAvatarCache;
        this.menuClickListener = menuClickListener;
        this.itemClickListener = itemClickListener;
        this.inContactsClickListener = inContactsClickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Called from getView only when a status icon is needed; if the lookup yields null the field
     * stays null and the lookup repeats on the next call.
     */
    private void loadDefaultPhoto() {
        if (defaultPhoto == null)
            defaultPhoto = ResourceUtils.getNamedDrawable(UserElement.getDefaultPhotoSpec());
    }

    /**
     * Zeroes all margins of both text views so the more-button label can sit centered; skipped
     * unless both views are non-null, and both must carry LinearLayout params.
     */
    public void clearMargins(TextView t1, TextView t2){
        if ((t1 != null) && (t2 != null)){
            LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) t1.getLayoutParams();
            LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) t2.getLayoutParams();
            p1.setMargins(0, 0, 0, 0);
            t1.setLayoutParams(p1);
            p2.setMargins(0, 0, 0, 0);
            t2.setLayoutParams(p2);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getView for rows.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts == null ? null : contacts.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem contact = (ContactItem) getItem(position);
        if (contact == null) return convertView;
        // Only the last row hides its divider; with 5 items, position 4 gets none.
        boolean divider = position == getCount() - 1;
        View view;
        ContactViewHolder holder;
        if (convertView == null) {
            // создаем строку в списке из лейаута (пока не создана)
            view = BaseActivity.getInflater(context).inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ContactViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.photo = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.alarmImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.userLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.divider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ContactViewHolder) view.getTag();
        }

        boolean btnMore = contact.isMoreButton;
        UserElement ue = null;
        // The repository lookup is skipped for the more-button and for external contacts, which
        // carry their own data.
        if (!btnMore && !contact.isExternal) {
            ue = (UserElement) ContactRepository.find(contact.publicId, contact.revision, contact.name);
        }
        // The UserElement's flag wins when one was found, else an external non-more item uses its
        // own flag, else false; a non-external item whose lookup fails therefore counts as not in
        // contacts.
        boolean inContacts = ue != null ? ue.isInContacts() : ((!btnMore && contact.isExternal) ? contact.inContacts : false);

        if (holder.statusImage != null) {
            boolean contactIconVisible = false;

            if (inContacts) {
                loadDefaultPhoto();
                holder.statusImage.setImageDrawable(defaultPhoto);
                holder.statusImage.setTag(contact);
                holder.statusImage.setOnClickListener(itemClickListener);
                contactIconVisible = true;
            }

            holder.statusImage.setVisibility(contactIconVisible ? View.VISIBLE : View.GONE);
        }

        // Alarm, typing and unread indicators are hidden on every bind, so a recycled row never
        // shows them.
        if (holder.alarmImage != null)
            holder.alarmImage.setVisibility(View.GONE);
        if (holder.typingImage != null)
            holder.typingImage.setVisibility(View.GONE);

        // непрочитанные сообщения в беседе
        if (holder.unreadText != null)
            holder.unreadText.setVisibility(View.GONE);
        if (holder.unreadLayout != null)
            holder.unreadLayout.setVisibility(View.GONE);

        // Stays -1 only for the more-button; otherwise it is the UserElement's id, falling back to
        // the item's own id.
        int ue_public_id = -1;
        boolean isInContactState = false;
        if (!btnMore) {
            if (ue != null)
                ue_public_id = ue.getPublicId();
            else
                ue_public_id = contact.publicId;

            // False for the current session's own user, so that row never gets the in-contacts
            // mark.
            isInContactState = ue_public_id != Session.getCurrentPublicId();
        }

        if (holder.inContactsLayout != null && holder.inContactsImage != null) {
            // The mark shows only when debug logging is off, the row is not the current user and
            // the flag above says not in contacts; the icon choice then checks by public id, so it
            // can still pick the checked image.
            boolean setInContactsStatusVisible = !DebugLog.isActive() && isInContactState && !inContacts;
            if (setInContactsStatusVisible){
                String resName = "vmg_check_not_in_contacts";
                if(UserElement.isPublicIdInContacts(ue_public_id))
                    resName = "vmg_check_in_contacts";
                // The chosen icon name is inserted into a spec string that
                // ResourceUtils.getNamedDrawable resolves.
                String vmgBuilder = String.format("@drawable;vmg_empty_scale=2f;%s", resName);
                holder.inContactsImage.setImageDrawable(ResourceUtils.getNamedDrawable(vmgBuilder));
            }
            // buttons setup
            holder.inContactsImage.setVisibility(setInContactsStatusVisible ? View.VISIBLE : View.GONE);
            holder.inContactsLayout.setVisibility(setInContactsStatusVisible ? View.VISIBLE : View.GONE);

            // Tags and listeners are set even while hidden, so both views always refer to the
            // current item.
            holder.inContactsImage.setTag(contact);

            holder.inContactsLayout.setTag(contact);

            holder.inContactsLayout.setOnClickListener(inContactsClickListener);
            holder.inContactsImage.setOnClickListener(inContactsClickListener);
        }

        // image btn in item list
        if (holder.menuButton != null) {
            holder.menuButton.setTag(contact);
            // The more-button gets a null listener, which also removes a listener left on a
            // recycled view.
            holder.menuButton.setOnClickListener(btnMore ? null : menuClickListener);
            holder.menuButton.setVisibility(btnMore ? View.GONE : View.VISIBLE);
        }
        // layout btn in item list
        if (holder.menuLayout != null) {
            holder.menuLayout.setTag(contact);
            holder.menuLayout.setOnClickListener(btnMore ? null : menuClickListener);
            holder.menuLayout.setVisibility(btnMore ? View.GONE : View.VISIBLE);
        }

        if (holder.photo != null) { // аватарка
            if (btnMore) {
                holder.photo.setVisibility(View.GONE);
            }
            else {
                // The shared cache is read under its lock using the item's avatar key; a null or
                // empty key skips the read.
                String avaImgName = contact.avatarKey;
                Drawable photo = null;
                if ((avatarCache != null) && (avaImgName != null) && (avaImgName.length() > 0)) {
                    synchronized (avatarCache) {
                        photo = avatarCache.get(avaImgName);
                    }
                }
                if (photo == null) {
                    String u_name = ue != null ? ue.getDisplayName() : contact.name;
                    // On a miss the avatar is resolved from the key, the UserElement's avatar data
                    // when one exists, the display name and an IdPair of revision and public id;
                    // only results flagged cacheable are stored.
                    AttachmentBase.AvatarResult result = AttachmentBase.resolveAvatar(avaImgName, true, true,
                            null, ue != null ? ue.getAvatarData() : null, u_name,
                            new DebugLog.IdPair(contact.revision, contact.publicId));
                    photo = result.drawable;
                    if (result.cacheable && (avatarCache != null)) {
                        synchronized (avatarCache) {
                            avatarCache.put(avaImgName, photo);
                        }
                    }
                }

                holder.photo.setImageDrawable(photo);
                holder.photo.setTag(contact);
                holder.photo.setOnClickListener(itemClickListener);
                holder.photo.setVisibility(View.VISIBLE);
            }
        }
        // finish image avatar visibility

        if (holder.orgLayout != null) {
            // org layout gravity
            holder.orgLayout.setGravity(btnMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            holder.orgLayout.setTag(contact);
            holder.orgLayout.setOnClickListener(itemClickListener);
            holder.orgLayout.setOnLongClickListener(btnMore ? null : longClickListener); // "длинный" тап контекстное меню
        }

        // The more-button text is white; regular rows take the color AttachmentBase returns for
        // the UserElement, which is null when none was found.
        String textColor = "#FFFFFF";
        if (!btnMore)
            textColor = AttachmentBase.getTextColor(ue);

        if (holder.nameText != null) { // имя юзера
            DrawableUtils.setBackground(holder.nameText, null);//очистить

            ViewUtils.applyTypeface(holder.nameText);
            ViewUtils.setTextSize(holder.nameText, ScreenMetrics.getPrimaryTextSize());
            if (btnMore) {
                holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
                holder.nameText.setText("Ещё");
                Drawable av = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
                if (av != null) {
                    DrawableUtils.setBackground(holder.nameText, av);
                }
                // Horizontal padding is four times the vertical; if dpToPx(5) returns 10, that
                // gives 40 px left and right and 10 px top and bottom.
                int px1 = ViewUtils.dpToPx(5, context);
                holder.nameText.setPadding(px1 * 4, px1, px1 * 4, px1);
            }
            else {
                // Known users show their display name passed through
                // ContactNameFormatter.getFullName; other rows show the item's stored name.
                String name = ue != null ? ContactNameFormatter.getFullName(ue.getDisplayName()) : contact.name;
                holder.nameText.setText(name);
                // Resetting padding undoes the more-button padding a recycled view may still
                // carry, just as the background was cleared above.
                holder.nameText.setPadding(0, 0, 0, 0);
            }

            holder.nameText.setTextColor(Color.parseColor(textColor));
            holder.nameText.setTag(contact);
            holder.nameText.setOnClickListener(itemClickListener);
            holder.nameText.setOnLongClickListener(btnMore ? null : longClickListener); // "длинный" тап контекстное меню
        }

        if (holder.companyText != null) {
            if (btnMore) {
                // Text is cleared as well as hidden, so a recycled row keeps no company string.
                holder.companyText.setText("");
                holder.companyText.setVisibility(View.GONE);
            }
            else {
                ViewUtils.applyTypeface(holder.companyText);
                ViewUtils.setTextSize(holder.companyText, ScreenMetrics.getSecondaryTextSize());
                holder.companyText.setText(contact.company);
                holder.companyText.setTextColor(Color.parseColor(textColor));
                holder.companyText.setVisibility(View.VISIBLE);
            }
        }

        // set divider visible
        if (holder.divider != null)
            holder.divider.setVisibility(divider ? View.GONE : View.VISIBLE);

        if (holder.userLayout != null) { //bg
            holder.userLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (holder.infoLayout != null) { // bg + paddings
            // Regular rows indent the text block by 10 dp from the avatar; the more-button gets no
            // padding so its label can be centered.
            if (btnMore)
                holder.infoLayout.setPadding(0, 0, 0, 0);
            else
                holder.infoLayout.setPadding(ViewUtils.dpToPx(10, context), 0, 0, 0);
            holder.infoLayout.setTag(contact);
            // single click
            holder.infoLayout.setOnClickListener(itemClickListener);
            // "длинный" тап контекстное меню
            holder.infoLayout.setOnLongClickListener(btnMore ? null : longClickListener);
        }

        // Runs last, after the text and visibility of both views are set: more-button rows lose
        // all margins, and regular rows hand the layout and both texts to
        // ContactsAdapter.adjustInfoLayout.
        if (btnMore)
            clearMargins(holder.nameText, holder.companyText);
        else
            ContactsAdapter.adjustInfoLayout(holder.infoLayout, holder.nameText, holder.companyText);

        return view;
    }

}
