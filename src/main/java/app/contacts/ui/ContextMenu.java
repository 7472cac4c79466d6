package app.contacts.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000025707.R;

/**
 * A popup menu of MenuItem2 rows next to an anchor view. A submenu opens over its parent menu;
 * choosing an ordinary entry closes every open menu before the entry's listener runs.
 */
public class ContextMenu {

    /** One menu row: an icon spec ("@drawable;…"), a caption and the click listener. */
    public static class MenuItem2 {
        public String icon;
        public String text;
        public View.OnClickListener listener;
        /** A divider line separates this row from the one above. */
        public boolean newSection;
        /** The row continues the section of the row above. */
        public boolean sameSection;
        /** The row opens a submenu: it shows an arrow and leaves its menu open when chosen. */
        public boolean hasSubMenu;
        /** The row shows a tick. */
        public boolean checked;
        /** The row is shown greyed and ignores clicks. */
        public boolean disabled;
        /** The row is left out of the menu. */
        public boolean hidden;

        public MenuItem2(String icon, String text, View.OnClickListener listener) {
            this(icon, text, false, false, false, false, false, false, listener);
        }

        public MenuItem2(String icon, String text, boolean newSection, boolean sameSection, boolean hasSubMenu,
                         boolean checked, boolean disabled, boolean hidden, View.OnClickListener listener) {
            this.icon = icon;
            this.text = text;
            this.newSection = newSection;
            this.sameSection = sameSection;
            this.hasSubMenu = hasSubMenu;
            this.checked = checked;
            this.disabled = disabled;
            this.hidden = hidden;
            this.listener = listener;
        }
    }

    private static final ArrayList<PopupWindow> openMenus = new ArrayList<>();

    /** Closes every open menu and submenu. */
    public static void dismissAll() {
        ArrayList<PopupWindow> menus = new ArrayList<>(openMenus);
        openMenus.clear();
        for (int i = menus.size() - 1; i >= 0; i--) {
            try {
                menus.get(i).dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows the menu by the anchor, inside the screen of screenWidth x screenHeight less the top
     * and bottom insets: below the anchor when it fits there, otherwise above it. A submenu keeps
     * the menus already open; an ordinary menu replaces them.
     */
    public static void show(List<MenuItem2> items, Activity activity, View anchor, int screenWidth, int screenHeight,
                            int topInset, int bottomInset, boolean subMenu) {
        if (items == null || activity == null || anchor == null || activity.isFinishing()) {
            return;
        }
        if (!subMenu) {
            dismissAll();
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);

        int rows = 0;
        for (final MenuItem2 item : items) {
            if (item == null || item.hidden) {
                continue;
            }
            if (rows > 0 && item.newSection) {
                View divider = new View(activity);
                divider.setBackgroundColor(Color.parseColor("#5A5A5A"));
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(activity, 1))));
            }
            list.addView(createRow(inflater, list, item));
            rows++;
        }
        if (rows == 0) {
            return;
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(Color.parseColor("#2E2E2E"));
        scroll.addView(list);

        int margin = dp(activity, 8);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = scroll.getMeasuredWidth();
        int height = scroll.getMeasuredHeight();
        int areaTop = Math.max(0, topInset);
        int areaBottom = screenHeight - Math.max(0, bottomInset);
        if (screenWidth > 2 * margin) {
            width = Math.min(width, screenWidth - 2 * margin);
        }
        if (areaBottom - areaTop > 2 * margin) {
            height = Math.min(height, areaBottom - areaTop - 2 * margin);
        }

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = subMenu ? location[0] + anchor.getWidth() / 3 : location[0];
        int y;
        if (subMenu) {
            y = location[1];
        } else if (location[1] + anchor.getHeight() + height <= areaBottom) {
            y = location[1] + anchor.getHeight();
        } else {
            y = location[1] - height;
        }
        if (screenWidth > 0 && x + width > screenWidth - margin) {
            x = screenWidth - margin - width;
        }
        x = Math.max(margin, x);
        if (y + height > areaBottom) {
            y = areaBottom - height;
        }
        y = Math.max(areaTop, y);

        final PopupWindow popup = new PopupWindow(scroll, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                openMenus.remove(popup);
            }
        });
        openMenus.add(popup);
        popup.showAtLocation(anchor.getRootView(), Gravity.TOP | Gravity.START, x, y);
    }

    private static View createRow(LayoutInflater inflater, ViewGroup parent, final MenuItem2 item) {
        View row = inflater.inflate(R.layout.context_menu_item_layout, parent, false);
        ImageView icon = (ImageView) row.findViewById(R.id.contextMenuItemLayoutIcon);
        TextView text = (TextView) row.findViewById(R.id.contextMenuItemLayoutText);
        TextView mark = (TextView) row.findViewById(R.id.contextMenuItemLayoutMark);

        icon.setImageDrawable(item.icon != null ? ResourceUtils.getNamedDrawable(item.icon) : null);
        text.setText(item.text);
        if (item.hasSubMenu) {
            mark.setText("›");
        } else if (item.checked) {
            mark.setText("✓");
        } else {
            mark.setVisibility(View.GONE);
        }
        if (item.disabled) {
            row.setEnabled(false);
            row.setAlpha(0.4f);
            return row;
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.hasSubMenu) {
                    dismissAll();
                }
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            }
        });
        return row;
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
