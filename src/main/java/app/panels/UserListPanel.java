/*
 * Shows the users on the blacklist held by ActionUtils as a list, with per-row actions, a context
 * menu and a clear-all button that asks for confirmation. bindViews stores the views and calls
 * initViews, which first loads the items synchronously, then builds the adapter over that same
 * items list and styles the views. Later reloads build a new list from the blacklist ids and copy
 * it into the shared items list, so the adapter keeps its reference and only needs
 * notifyDataSetChanged. updateVisibility switches between the empty view, the list and the
 * clear-all row according to the item count.
 */
package app.panels;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.BlacklistAdapter;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import elements.UserElement;
import log.Session;
import text.StringUtils;
import app.contacts.ui.ContextMenu;
import app.contacts.ui.ContextMenu.MenuItem2;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ListStyles;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ViewUtils;

import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.DialogActivity;
import ru.talvovan.app_288000025707.R;
import ru.talvovan.app_288000025707.utils.ActionUtils;
import ru.talvovan.app_288000025707.utils.ConfirmDialog;
import ru.talvovan.app_288000025707.utils.ConfirmDialog.ConfirmDialogListener;

public class UserListPanel {
    private BaseActivity activity;

    private LinearLayout footer;
    private LinearLayout listContainer;
    private BlacklistAdapter adapter;
    /**
     * Shared with the adapter. It is filled in place and never reassigned, so the adapter always
     * reads the current rows.
     */
    private ArrayList<AttachmentBase> items = new ArrayList<AttachmentBase>();
    private ListView listView;
    private LinearLayout emptyView;
    private LinearLayout clearAllContainer;
    private TextView clearAllButton;
    private TextView titleView;

    public UserListPanel(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Order matters here: reload(false) fills items before the adapter is created, and
     * updateVisibility runs last, after the clear-all row and the list are styled.
     */
    private void initViews() {
        int logoMargin = 0;

        reload(false);

        // The three listeners are handed to BlacklistAdapter. Each reads its item from the clicked
        // view's tag and ignores views whose tag has the wrong type. The first two also return
        // early when BaseActivity.isAlive reports the activity as gone.
        adapter = new BlacklistAdapter(activity, items, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the info screen for any AttachmentBase tag.
                if (view == null) {
                    return;
                }

                Object tag = view.getTag();
                if(tag == null || !(tag instanceof AttachmentBase)) {
                    return;
                }

                AttachmentBase item = (AttachmentBase) tag;

                if(!BaseActivity.isAlive(activity)) {
                    return;
                }

                BaseActivity.showElementInfo(activity, item);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }

                Object tag = view.getTag();
                if(tag == null || !(tag instanceof UserElement)) {
                    return;
                }

                UserElement item = (UserElement) tag;

                if(!BaseActivity.isAlive(activity)) {
                    return;
                }

                // Opens the message thread using the user's element id.
                BaseActivity.openMessages(activity, item.getElementId());
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }

                Object tag = view.getTag();
                if(tag == null || !(tag instanceof UserElement)) {
                    return;
                }

                // Builds a context menu for a UserElement tag. The entries are assembled fresh on
                // each tap, so they reflect the blacklist state at that moment.
                final UserElement item = (UserElement) tag;

                final int userId = item.getElementId();

                ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

                // The removal entry appears only while ActionUtils reports a positive blacklist
                // state for the user. The tap handler checks that state again before showing the
                // dialog.
                if(ActionUtils.getBlacklistState(item.getElementId()) > 0) {

                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(ActionUtils.getBlacklistState(item.getElementId()) > 0) {
                                String title = "\"Черный список\"";
                                String message = "Убрать пользователя из черного списка?";
                                DialogActivity.showDialog(activity, new ConfirmDialog(title, message, 2, -3), new ConfirmDialogListener() {

                                    @Override
                                    public void onResult(ConfirmDialog dialog, int which) {
                                        // Removal runs only for result 2, the same value passed as
                                        // the dialog's third argument; any other result leaves the
                                        // blacklist alone.
                                        if (which == 2) {
                                            ActionUtils.setBlacklisted(item.getElementId(), false);
                                        }
                                    }

                                }, false);
                            }
                        }
                    }));
                }

                menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_new_messages", StringUtils.getString(ru.talvovan.app_288000025707.R.string.action_messages_name), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseActivity.openMessages(activity, item.getElementId());
                    }
                }));

                // The forum entry is added only for users whose hasForum is true.
                if(item.hasForum()) {
                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(ru.talvovan.app_288000025707.R.string.action_show_user_forum), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BaseActivity.openChannel(activity, item);
                        }
                    }));
                }

                menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(ru.talvovan.app_288000025707.R.string.action_show_user_marks), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseActivity.showMarks(activity, item, false);
                    }
                }));

                menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(ru.talvovan.app_288000025707.R.string.action_show_user_info), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseActivity.showElementInfo(activity, item);
                    }
                }));

                // No complaint entry is offered for ids of zero or below or for the signed-in
                // user. The tap handler repeats the test, reading Session.getCurrentUserId() again.
                boolean showComplaint = (userId > 0) && (userId != Session.getCurrentUserId());

                if(showComplaint) {
                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_complaint", StringUtils.getString(ru.talvovan.app_288000025707.R.string.action_user_complain), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if ((userId > 0) && (userId != Session.getCurrentUserId())) {
                                ActionUtils.reportUser(UserListPanel.this.activity, item, true, null, "ms_user");
                            }
                        }
                    }));
                }


                // The screen width and height are passed to ContextMenu.show as its x and y,
                // together with the activity's top and bottom insets.
                Point position = activity.getScreenSize();

                int xPos = position.x;
                int yPos = position.y;

                ContextMenu.show(menuItems, activity, view, xPos, yPos, activity.getTopInset(), activity.getBottomInset(), false);
            }
        });

        // Local copy of the bound list view. When none was bound, the adapter is still built but
        // is attached to nothing.
        ListView listView = this.listView;

        if (listView != null) {


            // Disabling transcript mode keeps the list from jumping to the bottom when rows
            // change. The scrollbar stays visible and the row dividers are removed.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            listView.setScrollbarFadingEnabled(false);

            listView.setDivider(null);

            ListStyles.apply(listView, activity, true);

            listView.setAdapter(adapter);

        }

        if(clearAllButton  != null) {
            int bgId = R.drawable.create_talvovan_community_btn_more_rounded;

            Drawable d = ResourceUtils.getDrawable(activity, bgId);

            if (null != d) {

                // newDrawable().mutate() gives a copy with its own state, so recolouring it leaves
                // other users of the same resource untouched.
                Drawable bgDrawable = d.getConstantState().newDrawable().mutate();

                DrawableUtils.setBackground(clearAllButton, bgDrawable);

                // Копия фона кнопки, перекрашенная в цвет навигации
                Drawable tintedDrawable = clearAllButton.getBackground().getConstantState().newDrawable().mutate();

                ((GradientDrawable) tintedDrawable).setColor(ResourceUtils.getColor(activity, ru.talvovan.app_288000025707.R.color.talvovanNavigationColor));

                // The cast requires the button's background resource to be a GradientDrawable. The
                // recoloured copy replaces the one set just before, which served only as its
                // source.
                DrawableUtils.setBackground(clearAllButton, tintedDrawable);

            }

            ViewUtils.applyTypeface(clearAllButton);

            clearAllButton.setTextColor(Color.parseColor("#FFFFFF"));

            float textSize = ScreenMetrics.getBaseTextSize();
            ViewUtils.setTextSize(clearAllButton, textSize);

            clearAllButton.setTypeface(clearAllButton.getTypeface(), Typeface.BOLD);

            // One listener serves both the button and its container, so a tap anywhere on the
            // clear-all row asks for confirmation. Clearing runs only for result 2.
            View.OnClickListener clearAllListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String title = "\"Черный список\"";
                    String message = "Убрать всех пользователей из черного списка?";

                    DialogActivity.showDialog(activity, new ConfirmDialog(title, message, 2, -3), new ConfirmDialogListener() {

                        @Override
                        public void onResult(ConfirmDialog dialog, int which) {
                            if (which == 2) {
                                ActionUtils.clearBlacklist();
                            }
                        }
                    }, false);
                }

            };

            clearAllButton.setOnClickListener(clearAllListener);
            if(clearAllContainer != null) {
                clearAllContainer.setOnClickListener(clearAllListener);
            }

            // With a 5 dp unit, the button gets 20 dp of side padding and 5 dp of top and bottom
            // padding, converted to pixels.
            int padding = ViewUtils.dpToPx(5.0F, activity);

            clearAllButton.setPadding(4 * padding, padding, 4 * padding, padding);
        }

        if (titleView != null) {
            ViewUtils.applyTypeface(titleView);

            float textSize = ScreenMetrics.getBaseTextSize();
            ViewUtils.setTextSize(titleView, textSize);

            titleView.setIncludeFontPadding(false);
            ViewUtils.applyTypeface(titleView);

            // The title's text size in pixels becomes the footer's padding on all sides. Without a
            // title view it stays 0.
            logoMargin = (int) titleView.getTextSize();
        }

        if (footer != null) {
            footer.setPadding(logoMargin, logoMargin, logoMargin, logoMargin);
            footer.setBackground(null);
        }

        updateVisibility();
    }

    /**
     * No items shows only the empty view. One item shows the list but hides clear-all, and two or
     * more show both. Any view that was not bound is skipped.
     */
    private void updateVisibility() {
        boolean hasItems = items.size() > 0;
        boolean hasMoreThanOne = items.size() > 1;
        if (emptyView != null)
            emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        if (clearAllContainer != null)
            clearAllContainer.setVisibility(hasMoreThanOne ? View.VISIBLE : View.GONE);
        if (listContainer != null)
            listContainer.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the new rows from a copy of ActionUtils.blacklist, so the loop does not walk the
     * shared list directly. Null ids are skipped, and each remaining id is looked up through
     * ContactRepository.findElement.
     */
    private void reload(boolean refresh) {

        final ArrayList<AttachmentBase> newItems = new ArrayList<AttachmentBase>();

        ArrayList<Integer> blackList = new ArrayList<Integer>();

        if (ActionUtils.blacklist != null) {
            blackList.addAll(ActionUtils.blacklist);
        }

        int l = blackList.size();

        if(l > 0) {

            for (Integer userId : blackList) {
                if (userId == null) {
                    continue;
                }
                AttachmentBase itemData = ContactRepository.findElement(userId, 2);

                newItems.add(itemData);

            }
        }

        // With refresh, the lookup stays on the caller's thread, and only the swap into items, the
        // adapter notify and the visibility update are passed to BaseActivity.runOnUi. Without
        // refresh the swap happens at once, as in initViews before the adapter exists.
        if (refresh) {
            Runnable r = new Runnable() {

                @Override
                public void run() {

                    items.clear();

                    items.addAll(newItems);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    updateVisibility();

                }
            };

            BaseActivity.runOnUi(activity, r);
        } else {
            items.clear();
            items.addAll(newItems);
            updateVisibility();
        }

    }

    /**
     * Codes 3 and 86 only redraw the current rows, 153 rebuilds them from the blacklist, and any
     * other code is ignored. The result is always false.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case 86:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case 153:
                reload(true);
                break;
        }
        return false;
    }

    public void onResume() {
    }

    /**
     * Does the same rebuild as message 153.
     */
    public void refresh() {
        reload(true);
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }


    /**
     * Entry point for the panel. Any of the views may be null, and each null view is then skipped.
     * Calling this again rebinds the views and builds a new adapter over the same items list.
     */
    public void bindViews(LinearLayout listContainer, LinearLayout clearAllContainer, TextView clearAllButton, ListView listView, LinearLayout emptyView, LinearLayout footer, TextView titleView) {
        this.listContainer = listContainer;
        this.clearAllContainer = clearAllContainer;
        this.clearAllButton = clearAllButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.footer = footer;
        this.titleView = titleView;
        initViews();
    }
}
