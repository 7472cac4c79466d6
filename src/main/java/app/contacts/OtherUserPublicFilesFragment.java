/*
 * A fragment that browses one element's WebDAV files, delegating the list, navigation and message
 * handling to a PublicFilesPresenter. The element can be a user, a home element or a department.
 * newInstance packs an element descriptor into the arguments. The first onCreateView inflates and
 * caches the layout. initViews then reads arguments or saved state, derives the folder URL chain
 * with buildPathParts and the caption with buildTitle, and builds the presenter. Lifecycle
 * callbacks, handleMessage and updateItem forward to the presenter once it exists.
 * onSaveInstanceState writes the presenter's URLs, history and mode back under the same keys
 * initViews reads, so a recreated fragment resumes where it was.
 */
package app.contacts;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import access.AccessRights;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.FeatureFlags;
import app.contacts.ui.UrlPathBuilder;
import contacts.AttachmentBase;
import contacts.ContactRepository;
import app.elements.ElementTypes;
import app.models.ElementList;
import app.panels.ElementTabsController;
import app.panels.PublicFilesPresenter;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

import log.DebugLog;
import log.Session;
import ru.talvovan.app_288000025707.R;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {
    private ViewGroup rootContainer = null;
    private boolean viewCreated = false;

    public PublicFilesPresenter presenter;

    private int elementType;
    private int elementId;

    /**
     * For type 2 (users), the caller's own id gives "My files". Another user gives "Files of" in
     * folder mode 3 and "Shared files with" otherwise. Every other type returns "Files " plus an
     * optional kind word and the quoted element title.
     */
    public static String buildTitle(int el, int type, int folderMode) {
        if (type == 2) {
            if (el == Session.getCurrentUserId()) {
                return "Мои файлы";
            } else {
                AttachmentBase att = ContactRepository.findElement(el, 2);
                String title = ElementTabsController.getElementTitle(att);
                if (folderMode == 3) {
                    return String.format("Файлы \"%s\"", title);
                }

                return String.format("Общие файлы с \"%s\"", title);
            }
        } else {
            AttachmentBase att = ContactRepository.findElement(el, type);
            String title = ElementTabsController.getElementTitle(att);
            String suffix = "";

            // The organisation test runs before the type comparisons, and community modes rename
            // an organisation to a community.
            if (ElementTypes.isOrganization(att)) {
                if (AccessRights.isCommunityMode() || AccessRights.isOpenCommunityMode()) {
                    suffix = "сообщества ";
                } else {
                    suffix = "организации ";
                }
            } else if (type == ElementTypes.ORGANIZATION) {
                suffix = "организации ";
            } else if (type == 10 || att.getProperty("group_in_org_type", "").toLowerCase().equals("отдел")) {
                suffix = "отдела ";
            }

            // Example: suffix "отдела " and title Sales give Файлы отдела "Sales"; with an empty
            // suffix the result is Файлы "Sales".
            return String.format("Файлы %s\"%s\"", suffix, title);
        }
    }

    /**
     * Returns one URL per path segment, each taken after appending that segment to the same
     * builder. It returns null when WebDAV is unavailable, there is no config, access is denied,
     * or a non-user, non-home element is not a department.
     */
    public static ArrayList<String> buildPathParts(int el, int type, int publicUserFilesMode) {
        if (!FeatureFlags.isWebDavAvailable())
            return null;

        FeatureFlags.WebDavConfig cfg = FeatureFlags.getWebDavConfig();

        if (cfg == null)
            return null;

        String element;
        ArrayList<String> paths, pathSegments;
        UrlPathBuilder urlPathBuilder = new UrlPathBuilder();
        urlPathBuilder.setBaseUrl(cfg.getBaseUrl());

        pathSegments = new ArrayList<String>();

        // User folders always start under the my-files root segment.
        if (type == 2) {
            pathSegments.add(FeatureFlags.getMyFilesName());
            int currentUserId = Session.getCurrentUserId();

            // The caller's own folder, and folder mode 3, use the element id itself as the only
            // further segment.
            if (el == currentUserId || publicUserFilesMode == 3)
                element = String.valueOf(el);
            else {
                // shared folder: lower id gets the "c" segment, higher id is the element
                if (currentUserId <= el) {
                    // The swap puts the smaller id in el whichever user is viewing, so both users
                    // derive the same shared path. Example: current 7, el 12 swaps to "7c" then
                    // "12"; current 12, el 7 needs no swap and gives the same result. Equal ids
                    // never reach here because the own-folder case returns earlier.
                    int t = currentUserId;
                    currentUserId = el;
                    el = t;
                }

                pathSegments.add(String.format("%dc", el));
                element = String.format("%d", currentUserId);
            }
        } else if (ElementTypes.isHomeElement(type, el)) {
            element = FeatureFlags.getWebDavHomeName();
        } else {
            AttachmentBase att = ContactRepository.findElement(el, type);
            // Without the access right, no path is offered and the fragment later gets null paths.
            if (!(att.checkAccess(ElementTypes.getAccessRight(), false)))
                return null;

            boolean isDepartment = type == 10;

            // Elements other than departments, organisations included, return null here; only
            // departments get a folder under the team root.
            if (!isDepartment && !att.getProperty("group_in_org_type", "").toLowerCase().equals("отдел"))
                return null;

            pathSegments.add(FeatureFlags.getTeamFolderName());
            element = String.valueOf(el);
        }

        pathSegments.add(element);

        paths = new ArrayList<String>();

        // The list has one entry per segment, in order; initViews takes the last entry as the
        // default start URL.
        for (int i = 0; i < pathSegments.size(); i++) {
            String s = pathSegments.get(i);
            urlPathBuilder.appendSegment(s);
            paths.add(urlPathBuilder.buildPath());
        }

        return paths;
    }

    /**
     * A null descriptor leaves the arguments empty, so initViews finds no stored URLs and falls
     * back to the derived paths.
     */
    public static OtherUserPublicFilesFragment newInstance(ElementList.ElementDescriptor desc, int userFolderMode) {
        final Bundle bundle = new Bundle();

        if (desc != null) {
            bundle.putString("bundle_param_element", desc.element);
            // The folder mode is stored as its decimal string.
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFolderMode));
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", desc.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", desc.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", desc.topParentUrl);

            if (desc.elementInfo != null) {
                // Element info is written only when the descriptor carries it; initViews then uses
                // it in place of the page element.
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", AttachmentBase.toStorageKey(desc.elementInfo));
            }
        }

        final OtherUserPublicFilesFragment f = new OtherUserPublicFilesFragment();
        f.setArguments(bundle);

        return f;
    }

    /**
     * The presenter is created only in initViews during the first onCreateView, so until then
     * these callbacks run only the base class logic.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (presenter != null)
            presenter.onConfigurationChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (presenter != null)
            presenter.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null)
            presenter.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (presenter != null)
            presenter.onStop();
    }

    @Override
    public View onCreateView(final android.view.LayoutInflater inflater,
                                   final android.view.ViewGroup container,
                                   final android.os.Bundle savedInstanceState) {
        // The start time returned here is passed to the closing timing call so the log pairs entry
        // and exit.
        final long t0 = DebugLog.logTiming("OUPFF.onCreateView>", 0);

        // Only the first call inflates, caches and initialises, so later calls keep the existing
        // presenter and its navigation state.
        if (super.getCachedView() == null) {
            rootContainer = container;

            View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            // Cleared before initViews, whose guard returns immediately when the flag is set.
            viewCreated = false;
            setCachedView(view);

            initViews(view, savedInstanceState);

        } else {
            // reuse the cached view
            removeViewFromParent();
        }

        DebugLog.logTiming("OUPFF.onCreateView<", t0);

        return super.getCachedView();
    }

    /**
     * Describes the page's element, not the element-info element that paths and title may use.
     */
    @Override
    public String describeSelf() {
        return String.format(
                "OtherUserPublicFilesFragment>%s",
                AttachmentBase.formatElementKey(elementType, elementId));
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        if (outState == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        // Defaults for a missing presenter: null history, mode 0, and info ids of -1 so the
        // element-info key is not written.
        Stack<String> history = null;
        int userFoldersMode = 0;
        int infoType = -1;
        int infoId = -1;

        if (presenter != null) {
            startUrl = presenter.startUrl;
            currentUrl = presenter.currentUrl;
            topParentUrl = presenter.topParentUrl;
            history = presenter.pagesHistory;

            userFoldersMode = presenter.userFoldersMode;
            infoId = presenter.elementInfoId;
            infoType = presenter.elementInfoType;
        }

        // Any exception while writing is swallowed, and the keys written before it stay in the
        // bundle.
        try {
            String element = AttachmentBase.formatElementKey(elementType, elementId);
            BundleUtils.putString(outState, "bundle_param_element", element);

            String s = StringUtils.stackToString(history);
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", s);

            // Null URLs are written as empty strings.
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);

            // Element info is saved only when both parts are positive, the same test initViews
            // applies when reading it.
            if (infoId > 0 && infoType > 0) {
                String s2 = AttachmentBase.formatElementKey(infoType, infoId);
                BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", s2);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean shouldKeepAlive() {
        // Keeps the fragment alive only while the presenter reports unsaved state; before the
        // presenter exists it is never kept.
        if (presenter != null)
            return presenter.hasUnsavedState();

        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // The presenter gets the first chance; unhandled messages fall through to the base
        // fragment.
        boolean handled = presenter != null ? presenter.handleMessage(msg) : false;

        if (handled)
            return true;

        return super.handleMessage(msg);
    }

    public void updateItem(int type, String op, String tag1, String tag2, AttachmentBase att) {
        if (presenter != null)
            presenter.updateItem(type, op, tag1, tag2, att);
    }

    /**
     * Reads the element, URLs, history and folder mode from the bundle chosen by orDefaultArgs,
     * derives the paths and title, then creates and binds the presenter.
     */
    public void initViews(View v, Bundle savedInstanceState) {
        if (viewCreated)
            return;

        if (v == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        String topParentUrl = null;
        Stack<String> pagesHistory = null;
        String s;
        int userFoldersMode = 0;

        // These stay -1 when no bundle is available.
        elementType = -1;
        elementId = -1;

        Bundle args = orDefaultArgs(savedInstanceState);

        if (args != null) {
            s = BundleUtils.getString(args, "bundle_param_element", "");
            DebugLog.IdPair key = AttachmentBase.parseElementKey(s);
            elementType = key.first;
            elementId = key.second;

            s = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            startUrl = s;

            s = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            currentUrl = s;

            s = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            topParentUrl = s;

            s = BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null);
            pagesHistory = StringUtils.stringToStack(s);

            userFoldersMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
        }

        boolean isUserType = elementType == 2;
        if (isUserType) {
            // Viewing one's own user forces folder mode 1, overriding any stored mode.
            if (elementId == Session.getCurrentUserId())
                userFoldersMode = 1;
        }

        // The folder's own element (ELEMENT_INFO: a department, the organisation, the own user) stands
        // in for the page's element in the paths, the title and the presenter, which saves it back.
        DebugLog.IdPair info = AttachmentBase.parseElementKey(args != null ? BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", "") : "");
        // Example: element info (10, 55) gives infoType 10 and infoId 55; if either part is not
        // positive, the page's own element is used.
        int infoId = info.first > 0 && info.second > 0 ? info.second : elementId;
        int infoType = info.first > 0 && info.second > 0 ? info.first : elementType;
        ArrayList<String> paths = buildPathParts(infoId, infoType, userFoldersMode);

        // Fallback chain: start is the last derived path, and current and top parent default to
        // start. With no stored URLs and paths [a, a/b], all three become a/b; with null paths all
        // three stay null.
        if (startUrl == null)
            if (paths != null && paths.size() > 0)
                startUrl = paths.get(paths.size() - 1);

        if (currentUrl == null)
            currentUrl = startUrl;

        if (topParentUrl == null)
            topParentUrl = startUrl;

        // The title uses the same element and mode as the paths, so caption and folder match.
        String title = buildTitle(infoId, infoType, userFoldersMode);

        LinearLayout webdavPublicFilesListTotalLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webdavPublicFilesListViewLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout webdavPublicFilesListViewUpFolderLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webdavPublicFilesListViewCopyMoveLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webdavPublicFilesListView = (ListView)v.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout webdavPublicFilesNoItemsLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webdavPublicFilesNoItemsCaptionLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webdavPublicFilesNoItemsCaptionText = (TextView)v.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webdavPublicFilesCurrentTabCaptionText = (TextView)v.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webdavPublicFilesMenuBtn = (ImageView)v.findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout webdavPublicFilesNoFilesLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webdavPublicFilesNoFilesCaptionTextLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webdavPublicFilesNoFilesCaptionText = (TextView)v.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout webdavPublicFilesUploadFileImgLayout = (RelativeLayout)v.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webdavPublicFilesUploadFileImg = (ImageView)v.findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webdavPublicFilesPreloaderLayout = (LinearLayout)v.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webdavPublicFilesPreloaderImageView = (ImageView)v.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // The presenter keeps the start, current and top-parent URLs, the history, the info
        // element and the mode; onSaveInstanceState later reads these fields back.
        presenter = new PublicFilesPresenter(getMainActivity(), title, startUrl, currentUrl, pagesHistory, topParentUrl, paths, infoId, infoType, userFoldersMode);

        // The views are passed positionally, so this order must match bindViews' parameter order.
        presenter.bindViews(webdavPublicFilesListTotalLayout, webdavPublicFilesListViewLayout, webdavPublicFilesListViewUpFolderLayout, webdavPublicFilesListViewCopyMoveLayout, webdavPublicFilesListView,
                webdavPublicFilesNoItemsLayout, webdavPublicFilesNoItemsCaptionLayout, webdavPublicFilesNoItemsCaptionText, webdavPublicFilesCurrentTabCaptionText, webdavPublicFilesMenuBtn,
                webdavPublicFilesNoFilesLayout, webdavPublicFilesNoFilesCaptionTextLayout, webdavPublicFilesNoFilesCaptionText, webdavPublicFilesUploadFileImgLayout, webdavPublicFilesUploadFileImg,
                webdavPublicFilesPreloaderLayout, webdavPublicFilesPreloaderImageView);
    }
}
