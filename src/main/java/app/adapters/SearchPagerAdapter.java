package app.adapters;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.contacts.SearchResultFragment;
import ru.talvovan.app_288000025707.BaseActivity;
import ru.talvovan.app_288000025707.R;

/**
 * The pages of the global search: one SearchResultFragment per page, the page position being its
 * search type (0 elements, 1 messages, 2 forums, 3 marks). A page is made with the query, checkbox
 * string and default element of its SearchPageInfo.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** What one page starts with. */
    public static class SearchPageInfo {
        public final String query;
        public final String checkbox;
        /** "type:id" of the element the search is limited to, "" for none. */
        public final String element;

        public SearchPageInfo(String query, String checkbox, String element, String tag) {
            this.query = query;
            this.checkbox = checkbox;
            this.element = element;
        }
    }

    private static final int[] TITLES = {
            R.string.action_global_search_elements,
            R.string.action_global_search_messages,
            R.string.action_global_search_forums,
            R.string.action_global_search_marks,
    };

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> tags;
    private final ArrayList<SearchPageInfo> pages;
    /** Pages made by getItem before the pager asked for them. */
    private final SparseArray<Fragment> pending = new SparseArray<>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tags, ArrayList<SearchPageInfo> pages) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.tags = tags;
        this.pages = pages;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = pending.get(position);
        pending.remove(position);
        return fragment != null ? fragment : newPage(position);
    }

    /** The tab caption of a page. */
    public String getPageTitle(int position) {
        if (position >= 0 && position < TITLES.length)
            return activity.getString(TITLES[position]);
        return position < tags.size() ? tags.get(position) : "";
    }

    /** The fragment the pager shows for the position, or null when it has not made it yet. */
    public Fragment getExistingFragment(int position) {
        if (position < 0 || position >= getItemCount())
            return null;
        Fragment fragment = fragmentManager.findFragmentByTag("f" + getItemId(position));
        return fragment != null ? fragment : pending.get(position);
    }

    /** The page's fragment: the one shown, or a new one the pager will take when it shows the page. */
    public Fragment getItem(int position) {
        Fragment fragment = getExistingFragment(position);
        if (fragment == null && position >= 0 && position < getItemCount()) {
            fragment = newPage(position);
            pending.put(position, fragment);
        }
        return fragment;
    }

    private Fragment newPage(int position) {
        SearchPageInfo info = pages.get(position);
        Bundle args = new Bundle();
        args.putInt("search_fragment_type", position);
        args.putString("search_fragment_search_string", info.query != null ? info.query : "");
        args.putString("search_fragment_checkbox_string", info.checkbox != null ? info.checkbox : "");
        if (info.element != null && info.element.length() > 0)
            args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", info.element);
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
