/*
 * Builds and manages a horizontal row of tab views inside a LinearLayout, keeping its own list of
 * those views, the selected index and two background colours. init must run first: it stores the
 * container, scroll view, layout mode and colours, and addTabView returns silently while no
 * container is set. Each added tab gets its name as its tag, plus a click wrapper that selects the
 * tab and forwards the click to the caller's listener only when the selection changes. layoutTabs
 * measures the visible tabs and sizes them by layout mode against the width from getAvailableSize.
 * setTabVisible reruns layoutTabs whenever a tab's visibility flips.
 */
package app.panels;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.sizes.SizeProvider;
import tabs.TabViewFactory;
import text.StringUtils;
import app.contacts.ui.AppLog;

import ru.talvovan.app_288000025707.BaseActivity;

public class TabBar {

    /**
     * Label used only in the debug and warning log lines built by describe.
     */
    private String info = null;
    private BaseActivity activity;
    private SizeProvider sizeProvider;
    private LinearLayout tabContainer;
    private HorizontalScrollView scrollView;

    /**
     * Tabs in insertion order. An index here is what selectedIndex, getTab and selectTab use, and
     * hidden tabs are counted too. Null until the first tab is added.
     */
    private ArrayList<LinearLayout> tabs;
    /**
     * -1 means nothing is selected; clearTabs resets it to -1.
     */
    private int selectedIndex = -1;
    /**
     * Sizing rule for layoutTabs. 0 sizes tabs to their labels, growing them to fill spare width
     * or enabling scrolling when they overflow. 1 gives equal widths and 2 gives proportional
     * widths. Any other value keeps the measured widths.
     */
    private int layoutMode = 0;

    private int selectedColor;
    private int normalColor;

    public TabBar() {

    }

    /**
     * Width source for layoutTabs: the size provider when one is set, otherwise the activity's
     * screen size, so init must have set activity before a layout runs.
     */
    private Point getAvailableSize() {
        if (sizeProvider != null) {
            return sizeProvider.getSize();
        } else {
            return activity.getScreenSize();
        }
    }

    private String describe() {
        return String.format("info=%s", StringUtils.orDefault(info, "(null)"));
    }

    private int indexOfTab(View tabView) {
        if (tabView != null && tabs != null) {
            return tabs.indexOf(tabView);
        }

        return -1;
    }

    /**
     * Repaints every tab: the one at selectedIndex gets selectedColor and all others get
     * normalColor, so with selectedIndex at -1 every tab shows normalColor.
     */
    private void updateColors() {

        if(tabs == null) return;

        int l = tabs.size();

        LinearLayout tabView;

        for (int i = 0; i < l; i++) {
            tabView = tabs.get(i);
            if (tabView != null) {
                tabView.setBackgroundColor(i == selectedIndex ? selectedColor : normalColor);
            }
        }

    }

    /**
     * A view that is not in the list gives index -1, which selectTab ignores.
     */
    private void selectView(View tabView) {

        if (tabs == null) return;

        int index = tabs.indexOf(tabView);

        selectTab(index);
    }

    /**
     * Shorthand for a visible, enabled tab.
     */
    public void addTab(final String name, final View.OnClickListener listener, TabViewFactory factory) {
        addTabView(name, listener, factory, true, true);
    }

    public void addTabView(final String name, final View.OnClickListener listener, TabViewFactory factory, boolean visible, boolean enabled) {

        if(tabContainer == null || factory == null) {
            return;
        }

        // The factory also receives the enabled flag, and a null result adds nothing.
        View tabView = factory.createTab(name, enabled);

        if(tabView == null) return;

        // The name tag is what getSelectedTag, selectTag and setTabVisible match against.
        tabView.setTag(name);

        tabView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This is read before selectView changes selectedIndex, so clicking the tab that
                // is already selected does not call the caller's listener again.
                boolean clickedOnSelected = (indexOfTab(v) == selectedIndex);

                if(v != null) {
                    selectView(v);
                }

                if(!clickedOnSelected) {
                    listener.onClick(v);
                }
            }
        });

        tabContainer.addView(tabView);

        if(tabs == null) {
            tabs = new ArrayList<LinearLayout>();
        }

        // Hidden tabs stay in the list and keep their index, but layoutTabs skips them.
        tabView.setEnabled(enabled);
        tabView.setVisibility(visible ? View.VISIBLE : View.GONE);

        ((ArrayList) tabs).add(tabView);
    }

    public String getSelectedTag() {

        if(selectedIndex < 0) return null;

        if (tabs == null || selectedIndex > tabs.size() - 1) return null;

        LinearLayout tabView = tabs.get(selectedIndex);

        if(tabView == null) return null;

        // The cast holds because addTabView sets each tag to the String name.
        return (String) tabView.getTag();
    }

    public int getTabCount() {

        if(tabs == null) return 0;

        return tabs.size();
    }

    /**
     * Measures with UNSPECIFIED specs in both directions, so the result is the container's natural
     * height with no parent limits. Returns 0 before init.
     */
    public int measureHeight() {
        if(tabContainer == null) {
            return 0;
        }

        tabContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return tabContainer.getMeasuredHeight();
    }

    public View getTab(int index) {

        if(tabs == null) return null;

        if(index < 0 || index > tabs.size()-1) return null;

        return tabs.get(index);
    }

    /**
     * Must run before any tab is added. container must be non-null because its gravity is set
     * directly. Tabs align to the container's bottom and flow horizontally.
     */
    public void init(String info, BaseActivity act, LinearLayout container, HorizontalScrollView scroll, int layoutMode, int selectedColor, int normalColor) {
        this.info = info;
        this.activity = act;
        this.tabContainer = container;
        this.scrollView = scroll;
        this.layoutMode = layoutMode;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;

        container.setGravity(Gravity.BOTTOM);

        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Makes two passes over the visible tabs. The first measures natural sizes into widths and
     * tracks the total width and the tallest height; the mode rule then rewrites widths, and the
     * second pass applies them. widths holds only visible tabs in list order, which is why the
     * second pass indexes it with its own counter num rather than i. Every visible tab gets the
     * tallest tab's height, and the container's height is set to that as well, or to 0 when there
     * are no tabs.
     */
    public void layoutTabs() {

        boolean showScroll = false;

        int totalWidth = 0;
        int totalHeight = 0;
        int maxWidth = 0;
        int maxHeight = 0;

        ArrayList<Integer> widths = null;

        if(tabs != null && tabs.size() > 0){

            LinearLayout tabView;

            int l = tabs.size();

            widths = new ArrayList<Integer>();

            int actualCount = 0;

            for (int i = 0; i < l; i++) {
                tabView = tabs.get(i);

                // Hidden or missing tabs add nothing to the totals or to widths.
                if(tabView == null || tabView.getVisibility() != View.VISIBLE) continue;

                tabView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int width = tabView.getMeasuredWidth();
                widths.add(width);
                if(width > maxWidth) maxWidth = width;

                int height = tabView.getMeasuredHeight();
                if(height > maxHeight) maxHeight = height;

                totalWidth += width;

                actualCount++;
            }

            if(actualCount > 0) {

                Point available = getAvailableSize();

                int availWidth = available.x;

                // In mode 0 an overflow only turns on scrolling. The measured widths are kept, and
                // the later mode 0 branch is skipped because this one matched.
                if(layoutMode == 0 && availWidth < totalWidth) {

                    // Вкладки не помещаются в доступную ширину, включается прокрутка
                    showScroll = true;

                } else if(layoutMode == 1) {
                    // Все вкладки имеют одинаковую ширину

                    int part_width = availWidth / actualCount;

                    // Remainder of the integer division, handed out one pixel each to the first
                    // tabs: 1000 pixels over 3 tabs gives 333 with delta 1, so the widths are 334,
                    // 333, 333.
                    int delta = availWidth - actualCount * part_width;

                    for(int i=0; i < actualCount; i++) {
                        int w2 = part_width;

                        if(delta > 0) {
                            delta--;
                            w2++;
                        }

                        widths.set(i, w2);
                    }

                } else if(layoutMode == 2) {

                    // Вкладки имеют пропорциональную ширину
                    int width_sum = 0;

                    int part_width = 0;

                    for (int i = 0; i < actualCount; i++) {
                        // Scales each natural width by availWidth/totalWidth with integer
                        // truncation: widths 100, 200, 300 (total 600) fitted into 1000 become
                        // 166, 333, 500, which sum to 999.
                        part_width = widths.get(i) * availWidth / totalWidth;

                        width_sum += part_width;

                        widths.set(i, part_width);
                    }

                    // The pixels lost to truncation go one each to the first tabs. In the example
                    // delta is 1, so the first tab becomes 167 and the row fills exactly 1000.
                    int delta = availWidth - width_sum;

                    if (delta > 0) {

                        for (int i = 0; i < l; i++) {

                            part_width = widths.get(i);

                            if (delta > 0) {
                                delta--;
                                part_width++;
                                widths.set(i, part_width);
                            } else {
                                break;
                            }

                        }

                    }

                } else if(layoutMode == 0) {
                    // Вкладки имеют ширину в соответствии с шириной ярлыков

                    int delta = availWidth - totalWidth;

                    // Spare width is split evenly, and any remainder goes one pixel each to the
                    // first tabs. Widths 100 and 150 in 405 leave 155, so the grow is 77 with 1
                    // left over, giving 178 and 227. When the tabs fill the width exactly, nothing
                    // changes.
                    int widthGrow = 0;

                    if(delta > 0) {
                        widthGrow = delta / actualCount;
                        delta = delta - widthGrow * actualCount;
                    }

                    if (delta > 0 || widthGrow > 0) {
                        int wnew = 0;

                        for (int i = 0; i < actualCount; i++) {

                            wnew = widths.get(i);

                            wnew += widthGrow;

                            if (delta > 0) {
                                delta--;
                                wnew++;
                            }

                            widths.set(i, wnew);
                        }

                    }

                }

            }

            int num = 0;
            for (int i = 0; i < l; i++) {
                tabView = tabs.get(i);

                if(tabView == null || tabView.getVisibility() != View.VISIBLE) continue;

                // Existing params are reused, so fields other than height, width and weight are
                // kept. Weight 0 keeps the LinearLayout from redistributing space beyond the
                // computed widths.
                android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) tabView.getLayoutParams();

                if(params == null) {
                    params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                params.height = maxHeight;
                params.weight = 0;
                params.width = widths.get(num);

                tabView.setLayoutParams(params);

                String width = String.format("%d x %d", maxHeight, params.width);

                AppLog.debug("TABS", String.format("%s > tab_%d : %s", describe(), num, width));

                ((LinearLayout) tabView).setGravity(Gravity.CENTER);

                num++;
            }

            // Scrollbar fading is switched off while the tabs overflow, so the bar stays shown.
            if (scrollView != null) {
                scrollView.setScrollbarFadingEnabled(!showScroll);
            }
        } else {
            AppLog.warn("TABS", String.format("%s -> no tabs", describe()));
        }

        if(tabContainer != null) {

            ViewGroup.LayoutParams params = tabContainer.getLayoutParams();

            if(params == null) {
                params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            totalHeight = maxHeight;
            params.height = totalHeight;

            // Only when mode 0 overflows does the container take the summed natural width, which
            // lets it be wider than the visible area inside the scroll view. Otherwise its width
            // params are left as they were.
            if(layoutMode == 0 && showScroll) {
                params.width = totalWidth;
            }

            tabContainer.setLayoutParams(params);

            AppLog.debug("TABS", String.format("%s : totalHeight -> %d", describe(), totalHeight));
        }

    }

    /**
     * Empties both the container and the list and forgets the selection. Tab colours are not
     * repainted because the views are removed.
     */
    public void clearTabs() {
        if (tabContainer != null) {
            tabContainer.removeAllViews();
        }
        if (tabs != null && tabs.size() > 0) {
            tabs.clear();
        }
        selectedIndex = -1;
    }

    /**
     * Selects the first tab whose tag equals name. A null name or no match leaves the selection as
     * it is.
     */
    public void selectTag(String name) {

        if(tabs == null) return;

        int l = tabs.size();

        LinearLayout tabView;
        String tag;
        for(int i=0; i < l; i++) {

            tabView = tabs.get(i);

            if(tabView != null) {

                tag = (String) tabView.getTag();

                if(tag == null) continue;

                if(tag.equals(name)) {
                    selectTab(i);
                    break;
                }
            }

        }

    }

    /**
     * Out-of-range indexes are ignored, and reselecting the current index skips the repaint.
     */
    public void selectTab(int index) {

        if(tabs == null) return;

        if(index < 0 || index > tabs.size()-1) return;

        if(selectedIndex != index) {

            selectedIndex = index;

            updateColors();
        }
    }

    /**
     * Acts on the first tab tagged with name and reruns layoutTabs only when its visibility
     * actually changes, so repeated calls with the same flag do no layout. Hiding uses GONE, so
     * the tab takes no space. The selected index is not moved off a hidden tab.
     */
    public void setTabVisible(String name, boolean visible) {

        if(tabs == null) return;

        int l = tabs.size();

        LinearLayout tabView;
        String tag;
        for(int i=0; i < l; i++) {

            tabView = tabs.get(i);

            if(tabView != null) {

                tag = (String) tabView.getTag();

                if(tag == null) continue;

                if(tag.equals(name)) {

                    View tabToToggle = getTab(i);

                    if(tabToToggle != null) {
                        boolean isVisible = (tabToToggle.getVisibility() == View.VISIBLE);

                        if (isVisible != visible) {

                            tabToToggle.setVisibility(visible ? View.VISIBLE : View.GONE);

                            layoutTabs();
                        }
                    }

                    break;
                }
            }

        }
    }

}
