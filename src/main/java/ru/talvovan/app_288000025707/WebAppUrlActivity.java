/*
 * Hosts a web page in an activity and hands most of its behaviour to one AppUrlController built in
 * onCreate. onCreate reads the launch parameters from a bundle and finds an optional contact
 * element from a "type:id" string. It then gives the parameters, three callback providers and the
 * layout's views to the controller and starts it. Menu, message, back, permission, result and
 * resume callbacks go to that controller, and BaseActivity handles them when the controller
 * declines or is absent. saveState writes the same bundle keys that onCreate reads, and a
 * four-item option chain (10026 to 10029) gets its checked, expandable and collapsible flags from
 * which items are visible.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.ui.AppSession;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ContactChangeNotifier;
import app.contacts.ui.ContactNameFormatter;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ViewUtils;
import helpers.AvatarLoader;

import app.panels.AppUrlController;
import app.panels.ElementTabsController;
import app.panels.ScreenMetrics;

import contacts.AttachmentBase;
import app.contacts.data.ContactListProvider;
import contacts.ContactRepository;
import elements.UserElement;

import log.DebugLog;
import log.Session;

import text.StringUtils;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000025707.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Builds the screen key from element type and id; for type 3 and id 42 the result is
     * "app_url_activity:elem=3:42".
     */
    public static String buildActivityKey(int elementType, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
    }

    /**
     * A null element maps both parts to -1, so every instance without an element shares the key
     * "app_url_activity:elem=-1:-1".
     */
    public static String keyForElement(AttachmentBase element) {
        int elementType = -1;
        int elementId = -1;
        if (element != null) {
            elementType = element.getElementType();
            elementId = element.getElementId();
        }

        return buildActivityKey(elementType, elementId);
    }


    /**
     * The key follows the element field, which is null until onCreate resolves it, so before that
     * the no-element key is returned.
     */
    @Override
    public String getScreenKey() {
        return keyForElement(element);
    }

    /**
     * Read from "web_app_open_in_app", passed to the AppUrlController constructor as its last
     * argument and written back by saveState.
     */
    private boolean openInApp = false;


    //Параметры из интента
    //Заголовок при загрузке
    private String title;
    //Начальный URL
    private String startUrl;
    //Тэг для сообщений в логах
    private String logTag;
    //Список префиксов, для которых обрабатывает ссылки сама программа
    private String ownUrls;
    //Признак необходимости запроса токена пользователя
    private boolean needToken;
    //Признак, что в случае ошибки диалоговое окно показывать обязательно
    private boolean showErrorAsDialog;
    //Заголовок на ActionBar
    private String elementName;

    /**
     * Avatar URL handed to the controller; createIconProvider also falls back to it when the
     * element has no icon drawable.
     */
    private String elementAvatarUrl;

    //Объект с картинкой и заголовками
    private AttachmentBase element;
    //Признак, что показывать кнопку назад в виде стрелочки, иначе - крестик
    private boolean backIsArrow;
    //Признак, что модуль регистрирует пользователя
    private boolean registerUser;

    /**
     * Chooses which of the two TitleProvider variants createTitleProvider returns.
     */
    private boolean captionsLikeActivity;
    /**
     * Passed unchanged to the AppUrlController constructor.
     */
    private boolean statusLikeActivity;

    /**
     * Created near the end of onCreate; the delegating methods below check it for null, most
     * logging through DebugLog.logMissing instead of forwarding.
     */
    private AppUrlController appUrlController;


    /**
     * Always false, so the non-activity title provider always formats the element's name with
     * ContactNameFormatter.getFullName.
     */
    private boolean shouldSkipActionBar() {
        return false;
    }

    //Полный процесс создания активности - оформление, обработчики...
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById calls below, or they would return
        // null.
        setContentView(getInflater(this).inflate(R.layout.activity_web_app_url, null));

        //Значения параметров по умолчанию
        title = "Яндекс";
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        // needToken defaults to false here, but the bundle read below falls back to true, so a
        // bundle lacking "web_app_need_token_param" requests a token while no bundle at all does
        // not.
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;

        captionsLikeActivity = false;
        statusLikeActivity = false;

        this.openInApp = false;

        //Параметры из интента
        Bundle bundle = getParams(savedInstanceState);
        // When getParams yields no bundle, every field keeps the defaults above and element stays
        // null.
        if (bundle != null) {
            //Заголовок при загрузке
            title = BundleUtils.getString(bundle, "web_app_title_param", title);
            //Начальный URL
            startUrl = BundleUtils.getString(bundle, "web_app_start_url_param", startUrl);
            //Тэг для сообщений в логах
            logTag = BundleUtils.getString(bundle, "web_app_tag_for_log_param", logTag);
            //Список префиксов для своих ссылок
            ownUrls = BundleUtils.getString(bundle, "web_app_own_urls_param", "");
            //Признак необходимости запроса токена пользователя
            needToken = BundleUtils.getBoolean(bundle, "web_app_need_token_param", true);
            //Признак, что в случае ошибки диалоговое окно показывать обязательно
            showErrorAsDialog = BundleUtils.getBoolean(bundle, "web_app_show_error_as_dialog_param", false);
            //Имя формы
            elementName = BundleUtils.getString(bundle, "web_app_element_name_param", null);
            //URL аватарки формы
            elementAvatarUrl = BundleUtils.getString(bundle, "web_app_element_avatar_url_param", null);
            //ID объекта
            String appElementIDs = BundleUtils.getString(bundle, "web_app_element_ids_param", null);

            backIsArrow = BundleUtils.getBoolean(bundle, "web_app_back_is_arrow_param", false);

            captionsLikeActivity = BundleUtils.getBoolean(bundle, "web_app_element_captions_like_in_activity", false);
            statusLikeActivity = BundleUtils.getBoolean(bundle, "web_app_element_status_like_in_activity", false);
            this.openInApp = BundleUtils.getBoolean(bundle, "web_app_open_in_app", false);

            // parseElement returns null for an absent or malformed id string, and the activity
            // then runs without an element.
            element = parseElement(appElementIDs);

            // The passed name and avatar replace whatever the repository's element held, even when
            // they are null because their keys were absent.
            if (element != null) {
                element.setDisplayName(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }
            //Признак, что модуль регистрирует пользователя
            registerUser = BundleUtils.getBoolean(bundle, "web_app_register_user_param", false);
        }

        // Copies the flag into the inherited registerUserActivity field.
        registerUserActivity = registerUser;

        // This progress bar is hidden and never handed to the controller, while the progress image
        // and error layout are hidden here and then given to it through bindViews.
        View progressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        final ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);

        Button btnReload = (Button) findViewById(R.id.webAppUrlBtnReload);

        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        final ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImage = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorDescriptionText = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button webErrorBtnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button btnSettingsNet = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button btnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);
        LinearLayout goToDownloadedFilesLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadedFilesTextView = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadedFilesCloseImageView = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        webErrorLayout.setVisibility(View.GONE);

        // Each of the three callbacks reads this activity's fields when it is called, not when it
        // is created, so the controller sees the element, name and avatar current at that moment.
        AppUrlController.ResponseListener
                authResponseListener = createAuthListener();

        AppUrlController.IconProvider iconProvider = createIconProvider();

        AppUrlController.TitleProvider titleprovider = createTitleProvider(captionsLikeActivity);

        // The constructor takes every parameter read above; start() is called only after bindViews
        // has given the controller its views.
        appUrlController = new AppUrlController(
                startUrl,
                ownUrls,
                logTag,
                needToken,
                showErrorAsDialog,
                title,
                elementName,
                elementAvatarUrl,
                element,
                authResponseListener,
                iconProvider, titleprovider,
                statusLikeActivity,
                openInApp);

        appUrlController.bindViews(
                this,
                webView,
                webErrorLayout,
                webErrorImage,
                webErrorCaptionText,
                webErrorDescriptionText,
                webErrorBtnRetry,
                btnSettingsNet,
                btnSendLog,
                progressImageView,
                swipeRefreshLayout,
                goToDownloadedFilesLayout,
                goToDownloadedFilesTextView,
                goToDownloadedFilesCloseImageView,
                false,
                this,
                btnReload
        );

        appUrlController.start();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A true from the controller wins; a false from it, or a missing controller, falls back to
     * BaseActivity's answer, e.g. controller false and super true gives true.
     */
    @Override
    public boolean isOptionVisible(int menuItemId) {
        boolean result;
        if (appUrlController != null) {
            result = appUrlController.isOptionVisible(menuItemId);
        } else {
            DebugLog.logMissing("appUrlController", "webappurlactivity.isOptionVisible");
            result = false;
        }

        return !result ?
                super.isOptionVisible(menuItemId) : result;
    }


    /**
     * When no custom bar exists yet, it swaps the default bar for the element-style layout if an
     * element is available and the base bar views exist, then binds the resulting views to the
     * controller. The controller's invalidateActionBar and a relayout of the container run on
     * every call.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        if (!hasCustomActionBar()) {
            ImageView imgUser = null;
            ImageView imgStatus = null;
            ImageView imgDraft = null;
            ImageView imgAlarm = null;
            ImageView imgTyping = null;
            TextView txtCaption = null;
            TextView txtStatus = null;

            // All four checks must hold; otherwise the view locals stay null and the controller is
            // bound with nulls below.
            if (isElementAvailable() &&
                    defaultActionBarView != null &&
                    actionBarContainer != null &&
                    actionBarView != null) {

                //Переформатирование
                defaultActionBarView.setVisibility(View.GONE);
                // The container is emptied before the inflated layout is added, so the new bar
                // does not sit beside old children.
                actionBarContainer.removeAllViews();

                LayoutInflater inflater = getInflater(this);
                View appActivityActionBar = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout userClickableLayout = (LinearLayout) appActivityActionBar.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftImageLayout = (LinearLayout) appActivityActionBar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightImageLayout = (LinearLayout) appActivityActionBar.findViewById(R.id.AppBarUserRightLayout);

                ImageButton btnBack = (ImageButton) appActivityActionBar.findViewById(R.id.AppBarBackBtn);
                // The inflated layout's own back button and typing animation are hidden in this
                // screen.
                btnBack.setVisibility(View.GONE);

                imgUser = (ImageView) appActivityActionBar.findViewById(R.id.AppBarUserPhoto);
                imgStatus = (ImageView) appActivityActionBar.findViewById(R.id.AppBarUserStatus);
                imgDraft = (ImageView) appActivityActionBar.findViewById(R.id.AppBarUserDraftImg);
                imgAlarm = (ImageView) appActivityActionBar.findViewById(R.id.AppBarUserAlarmAnimation);
                imgTyping = (ImageView) appActivityActionBar.findViewById(R.id.AppBarUserTypingAnimation);
                imgTyping.setVisibility(View.GONE);

                txtCaption = (TextView) appActivityActionBar.findViewById(R.id.AppBarUserName);

                ViewUtils.applyTypeface(txtCaption);
                ViewUtils.setTextSize(txtCaption, ScreenMetrics.getTitleTextSize());
                txtCaption.setTypeface(txtCaption.getTypeface(), Typeface.BOLD);
                // Caption taps go to the controller, which is used here as the click listener.
                txtCaption.setOnClickListener(appUrlController);


                txtStatus = (TextView) appActivityActionBar.findViewById(R.id.AppBarUserExStatus);

                ViewUtils.applyTypeface(txtStatus);
                ViewUtils.setTextSize(txtStatus, ScreenMetrics.getSubtitleTextSize());


                // 5 dp converted to pixels for the current density, used as horizontal padding on
                // the bar view and as left padding on the container.
                int marginLR = ViewUtils.dpToPx(5.0F, this);
                actionBarView.setPadding(marginLR, 0, marginLR, 0);

                // The side image areas route taps to the controller but start hidden; any later
                // showing is up to code outside this method.
                if (userLeftImageLayout != null) {
                    userLeftImageLayout.setOnClickListener(appUrlController);
                    userLeftImageLayout.setVisibility(View.GONE);
                }

                if (userRightImageLayout != null) {
                    userRightImageLayout.setOnClickListener(appUrlController);
                    userRightImageLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(appActivityActionBar);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(marginLR, 0, 0, 0);
            }

            if (appUrlController != null) {
                // The three null arguments are slots this activity does not fill.
                appUrlController.bindActionBarViews(
                        defaultActionBarView,
                        imgUser,
                        imgStatus,
                        imgDraft,
                        imgAlarm,
                        imgTyping,
                        null,
                        null,
                        null,
                        txtCaption,
                        txtStatus
                );
            } else {
                DebugLog.logMissing("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            // Set even when the element layout was not built and null views were bound.
            setCustomActionBarShown(true);
        }

        // Runs on every call, so the controller refreshes whatever views it was last bound to.
        if (appUrlController != null) {
            appUrlController.invalidateActionBar();
        } else {
            DebugLog.logMissing("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * The controller decides; without one the answer is false and the gap is logged.
     */
    public boolean isElementAvailable() {
        if (appUrlController != null) {
            return appUrlController.isElementAvailable();
        }
        DebugLog.logMissing("appUrlController", "webAct.elementAvailable");
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseActivity gets each message first; the controller only sees those the base did not
        // handle.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (appUrlController != null) {
            return appUrlController.handleMessage(msg);
        }
        DebugLog.logMissing("appUrlController", "webAct.handleMessage");
        return false;
    }

    public AppUrlController.ResponseListener createAuthListener() {
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean handleUrl(String url) {

                if (StringUtils.isEmpty(url)) {
                    return false;
                }

                url = StringUtils.trim(url);

                try {

                    // A string that is not JSON throws here, the catch swallows it and the method
                    // returns false.
                    JSONObject params = new JSONObject(url);

                    String action = JsonUtils.getString(params, "action", null);
                    // The action is compared in lower case, so "AUTH" and "auth" both match.
                    if (action != null && action.toLowerCase().equals("auth")) {
                        String origin = JsonUtils.getString(params, "origin", null);
                        if (origin != null) {

                            String redirectUri = StringUtils.urlDecode(origin);

                            // Redirects whose scheme, host and port differ from the start URL are
                            // refused.
                            if (!isStartUrlOrigin(redirectUri)) {
                                return false;
                            }

                            // Without a token the bare redirect URI is sent with code 193; with
                            // one, an "auth_token" parameter is added and code 195 is used. Both
                            // paths return true.
                            String token = Session.getAuthToken();
                            if (token == null) {
                                ContactChangeNotifier.notifyChange(193, 0, 0, redirectUri);
                            } else {
                                ContactChangeNotifier.notifyChange(195, 0, 0, StringUtils.addUrlParam(redirectUri, "auth_token", token));
                            }
                            return true;
                        }
                    }

                } catch (Exception ex) {
                    //ничего
                }
                return false;
            }
        };
    }

    private boolean isStartUrlOrigin(String url) {
        try {
            URI target = new URI(url);
            URI base = new URI(startUrl);
            String targetHost = target.getHost();
            String baseHost = base.getHost();
            if (targetHost == null || baseHost == null
                    || target.getScheme() == null || base.getScheme() == null) {
                return false;
            }
            return target.getScheme().equalsIgnoreCase(base.getScheme())
                    && targetHost.equalsIgnoreCase(baseHost)
                    && target.getPort() == base.getPort();
        } catch (Exception ex) {
            return false;
        }
    }

    public AttachmentBase getElement() {
        return element;
    }

    public AppUrlController.IconProvider createIconProvider() {
        return new AppUrlController.IconProvider() {
            @Override
            public Drawable getIcon() {
                // The element's own icon is preferred; the avatar URL is loaded only when there is
                // no element or it yields no drawable.
                Drawable drawable = (element != null) ? AttachmentBase.getIconDrawable(
                        element) : null;
                return (drawable != null) ? drawable : AvatarLoader.loadAvatar
                        (elementAvatarUrl);
            }
        };
    }

    public AppUrlController.TitleProvider createTitleProvider(final boolean captionsLikeActivity) {
        // With captionsLikeActivity, titles come from ElementTabsController for the element;
        // otherwise the caption is the element's formatted name and there is no subtitle.
        return captionsLikeActivity ?
                new AppUrlController.TitleProvider() {
                    @Override
                    public String getTitle() {
                        return ElementTabsController.getElementTitle(element);
                    }

                    @Override
                    public String getSubtitle() {
                        return ElementTabsController.getTitleInfo(element).text;
                    }

                } :
                new AppUrlController.TitleProvider() {
                    @Override
                    public String getTitle() {
                        // Starts from elementName; when an element exists its display name, which
                        // onCreate set to that same elementName, is formatted and used instead.
                        String txtCaption = elementName;
                        if (element != null) {
                            txtCaption = shouldSkipActionBar() ?
                                    element.getDisplayName() :
                                    ContactNameFormatter.getFullName(element.getDisplayName());
                        }
                        return txtCaption;
                    }

                    @Override
                    public String getSubtitle() {
                        return null;
                    }
                };


    }

    //Формат строки: "<тип>:<id>"
    public AttachmentBase parseElement(String appElementIDs) {
        // Returns null unless the number before ':' is positive, ContactRepository has a provider
        // for it, and the remainder parses to a positive id. "3:42" looks up id 42 of type 3;
        // "0:42" and "3:abc" give null. saveState writes this same format.
        AttachmentBase res = null;
        if (appElementIDs != null && appElementIDs.length() != 0) {
            StringUtils.Tokenizer tkn = new StringUtils.Tokenizer(appElementIDs);

            int idx = tkn.nextInt(":", 0);

            if (idx > 0) {
                int attType = idx;
                ContactListProvider att = ContactRepository.getProvider
                        (attType);
                if (att != null) {
                    String id = tkn.remainder();

                    int contactId = StringUtils.parseInt(id, 0);
                    if (contactId > 0) {
                        res = ContactRepository.findElement(contactId, attType);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Only 10026 depends on the element and is enabled just for a UserElement; every other id is
     * enabled.
     */
    public boolean isOptionEnabled(int menuItemId) {
        if (menuItemId != 10026) {
            return true;
        }
        return element instanceof UserElement;
    }

    /**
     * False whenever there is no element, whatever the type and id asked for.
     */
    public boolean isElement(int elementType, int elementId) {
        if (element == null) {
            return false;
        }
        return element.getElementType() == elementType && element.getElementId() == elementId;
    }

    /**
     * Appends the four chain ids in order 10026 to 10029; a null list is ignored.
     */
    @Override
    public void addOptionIds(ArrayList<Integer> list) {
        if (list == null) {
            return;
        }
        list.add(10026);
        list.add(10027);
        list.add(10028);
        list.add(10029);
    }

    /**
     * For the four chain ids the item's flags come from the chain methods below and
     * isOptionEnabled; any other id goes to BaseActivity.
     */
    @Override
    public BaseActivity.OptionItem getOptionItem(int menuItemId) {
        switch (menuItemId) {

            case 10026:
            case 10027:
            case 10028:
            case 10029:
                boolean checked = isOptionActive(menuItemId);
                boolean enabled = isOptionEnabled(menuItemId);
                return createOptionItem(menuItemId, checked, isOptionCollapsible
                                (menuItemId), isOptionExpandable(menuItemId), null, null, false,
                        false, false,
                        enabled);
            default:
                return super.getOptionItem(menuItemId);
        }
    }

    @Override
    public boolean processOptionClick(int menuItemId) {
        boolean result;
        // Same fallback as isOptionVisible: only a true from the controller stops BaseActivity
        // from handling the click.
        if (appUrlController != null) {
            result = appUrlController.processOptionClick(menuItemId);
        } else {
            DebugLog.logMissing("appUrlController", "webappurlactivity.processOptionClick");
            result = false;
        }

        return !result ?
                super.processOptionClick(menuItemId) : result;

    }

    @Override
    public boolean ownSendLog() {
        // Without a controller the log is not treated as sent here.
        if (appUrlController != null) {
            return appUrlController.sendOwnLog();
        }
        DebugLog.logMissing("appUrlController", "webAct.ownSendLog");
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // BaseActivity processes the result before the controller.
        super.onActivityResult(requestCode, resultCode, intent);

        if (appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, intent);
        } else {
            DebugLog.logMissing("appUrlController", "webAct.onActivityResult");
        }

    }

    @Override
    public String getBackIconName() {
        // The arrow is used only when the launch flag asked for it; otherwise the close icon is
        // shown.
        return this.backIsArrow ? "@drawable;vmg_ic_arrow_back" : "@drawable;vmg_app_close";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BaseActivity sees the permission result before the controller.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (appUrlController != null) {
            appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            DebugLog.logMissing("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the other delegating methods, a missing controller is skipped silently here.
        if (appUrlController != null) {
            appUrlController.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        if (appUrlController != null) {
            // When the controller consumes the back press the activity stays; otherwise
            // BaseActivity's default runs.
            if (appUrlController.handleBackPressed()) {
                return;
            }
        } else {
            DebugLog.logMissing("appUrlController", "webAct.onBackPressed");
        }

        super.onBackPressed();
    }

    @Override
    public void saveState(Bundle outState) {
        // Null strings are saved as "", so after a restore title, elementName and similar fields
        // hold empty strings, not the onCreate defaults. The element ids are written only when an
        // element exists, so a restore without one resolves no element. Any exception ends the
        // method and can leave the bundle partly written.
        if (outState == null) {
            return;
        }

        try {
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.orDefault(title, ""));
            BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.orDefault
                    (startUrl, ""));
            BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.orDefault
                    (logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.orDefault
                    (ownUrls, ""));
            BundleUtils.putBoolean(outState, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param",
                    showErrorAsDialog);
            BundleUtils.putString(outState, "web_app_element_name_param",
                    StringUtils.orDefault(elementName, ""));
            BundleUtils.putString(outState, "web_app_element_avatar_url_param", StringUtils
                    .orDefault(elementAvatarUrl, ""));
            if (element != null) {
                BundleUtils.putString(outState, "web_app_element_ids_param",
                        String.format("%d:%d", element.getElementType(), element.getElementId())
                );
            }
            BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", backIsArrow);
            BundleUtils.putBoolean(outState, "web_app_register_user_param", registerUser);

            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", captionsLikeActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", statusLikeActivity);

            BundleUtils.putBoolean(outState, "web_app_open_in_app", openInApp);
        } catch (Exception ex) {

        }
    }

    public boolean isOptionActive(int menuItemId) {
        // The first visible id of 10026, 10027, 10028, 10029 is the only active one. Example: with
        // 10026 hidden and 10027 and 10029 visible, 10027 is active and 10029 is not.
        if (!isOptionVisible(menuItemId)) {
            return false;
        }

        switch (menuItemId) {
            case 10026:
                return true;
            case 10027:
                return !isOptionVisible(10026);
            case 10028:
                return !isOptionVisible(10026) &&
                        !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10026) &&
                        !isOptionVisible(10027) &&
                        !isOptionVisible(10028);
            default:
                return false;

        }
    }

    public boolean isOptionExpandable(int menuItemId) {
        // An item is expandable when any later item in the chain is visible; 10029, the last one,
        // never is.
        switch (menuItemId) {
            case 10026:
                return isOptionVisible(10027) ||
                        isOptionVisible(10028) ||
                        isOptionVisible(10029);
            case 10027:
                return isOptionVisible(10028) ||
                        isOptionVisible(10029);
            case 10028:
                return isOptionVisible(10029);
            default:
                return false;
        }
    }

    public boolean isOptionCollapsible(int menuItemId) {
        // An item is collapsible when any earlier item is visible. With only 10027 and 10029
        // visible, 10027 is expandable but not collapsible and 10029 the reverse.
        switch (menuItemId) {
            case 10027:
                return isOptionVisible(10026);
            case 10028:
                return isOptionVisible(10026) ||
                        isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10026) ||
                        isOptionVisible(10027) ||
                        isOptionVisible(10028);
            default:
                return false;
        }
    }


    @Override
    public String getOptionCaption(int menuItemId) {
        // A non-null caption from the controller wins; otherwise BaseActivity supplies it.
        if (appUrlController != null) {
            String appResult = appUrlController.getOptionCaptionById(menuItemId);
            if (appResult != null) {
                return appResult;
            }
        } else {
            DebugLog.logMissing("appUrlController", "webappurlactivity.getOptionCaptionById");
        }

        return super.getOptionCaption(menuItemId);
    }

    @Override
    public String describeState() {
        // Null strings are shown as "(null)" and a missing element as "no_element".
        String elementDescription = element != null
                ? String.format("element=%d:%d", element.getElementType(), element.getElementId())
                : "no_element";
        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.orDefault(title, "(null)"), StringUtils.orDefault(startUrl, "(null)"), String.valueOf(needToken),
                String.valueOf(showErrorAsDialog), StringUtils.orDefault(elementName, "(null)"),
                StringUtils.orDefault(elementAvatarUrl, "(null)"), elementDescription, String.valueOf(backIsArrow),
                String.valueOf(registerUser), String.valueOf(captionsLikeActivity), String.valueOf(statusLikeActivity));
    }
}
