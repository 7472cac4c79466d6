/*
 * Collects a list of e-mails or ids for the community passed in the starting intent, sends them in
 * one multipart POST and shows each one's invite result beside its row. Typed entries are added by
 * addUser into userNames, and removed through the adapter's remove click. The send button builds
 * the form with buildInviteParams and runs SendInvitesTask off the screen's thread. That task
 * parses the JSON reply into a name-to-"true"/"false" map and hands it back to applyInviteResult,
 * which refreshes inviteStatuses. Every change to the list calls scheduleListResize, so the list
 * grows with its rows but stays within the space the other panels leave free.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.panels.ScreenMetrics;

import adapters.InviteUsersAdapter;

import log.DebugLog;

import log.Session;

import text.StringUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ListStyles;
import app.contacts.ui.BaseTask;
import app.contacts.ui.MultipartWriter;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.AppLog;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ViewUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.ImageUtils;
import app.contacts.ui.RunningTasks;

import org.json.JSONObject;
import log.ServerUrls;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {



    /**
     * Three quarters of the screen width, set in onCreate.
     */
    private float maxContentWidth = 0f;

    private float screenWidth = 0f;

    /**
     * Cached upper bound for the list height in pixels; -1 means it must be worked out again on
     * the next getListMaxHeight call, which onConfigurationChanged forces.
     */
    private int listMaxHeight = -1;

    private LinearLayout totalLayout;

    private LinearLayout buttonsLayout;

    private TextView captionText;

    private LinearLayout enterLayout;



    private EditText userInfoEditText;

    private ListView listView;



    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("Пригласить в сообщество");
        updateActionBar();
    }

    /**
     * Stays -1 when the intent has no "community_id_param" extra; the value is sent as the "to"
     * field of the invite form.
     */
    private int communityId = -1;

    /**
     * Rows shown by the adapter, in the order they were added; the same order is used when joining
     * them into the "users" field.
     */
    private ArrayList<String> userNames = new ArrayList<>();

    /**
     * Per-name result, "true" or "false", keyed by the same trimmed strings as userNames; a name
     * with no entry has not been answered yet.
     */
    private HashMap<String, String> inviteStatuses = new HashMap<>();

    private ArrayList<LinearLayout> userRows = new ArrayList<>();

    private InviteUsersAdapter userAdapter;

    private Button sendButton;

    private Button closeButton;

    private ImageView addButton;



    /**
     * The buttons, edit field and caption are looked up and checked before the adapter is made,
     * and the list height is first fitted once the adapter is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users_to_talvovan_community);
        final Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getInt(intent, "community_id_param", -1);
        }
        screenWidth = ImageUtils.getScreenSize(this).x;

        maxContentWidth = screenWidth * 0.75f;
        sendButton = (Button) findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.checkNotNull(sendButton);

        closeButton = (Button) findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.checkNotNull(closeButton);

        addButton = (ImageView) findViewById(R.id.talvovanInviteUsersBtnAdd);
        ViewUtils.checkNotNull(addButton);
        addButton.setOnClickListener(this);

        userInfoEditText = (EditText) findViewById(R.id.talvovanInviteUsersUserInfo);
        ViewUtils.checkNotNull(userInfoEditText);

        totalLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersTotatLayout);

        buttonsLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersButtonsLayout);

        enterLayout = (LinearLayout) findViewById(R.id.talvovanInviteUsersEnterLayout);

        captionText = (TextView) findViewById(R.id.talvovanInviteUsersCaptionText);
        ViewUtils.setTextSize(captionText, ScreenMetrics.getFormTextSize());
        captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на portal.example в список:");
        captionText.setTextColor(Color.parseColor("#000000"));

        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");

        // The adapter's remove click carries the row's name in the view tag; both the name and its
        // status are dropped, and the list is resized only if the name was really in the list.
        userAdapter = new InviteUsersAdapter(this, userNames, inviteStatuses, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                final String name = (String) view.getTag();
                if (name != null) {
                    final InviteUsersToTalvovanCommunityActivity activity = InviteUsersToTalvovanCommunityActivity.this;
                    runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            if (userNames.remove(name)) {
                                inviteStatuses.remove(name);
                                if (userAdapter != null) {
                                    userAdapter.notifyDataSetChanged();
                                }
                                scheduleListResize();
                            }
                        }
                    });
                }
            }
        });
        listView = (ListView) findViewById(R.id.talvovanInviteUsersListView);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListStyles.apply(listView,this,true);
        listView.setAdapter(userAdapter);

        scheduleListResize();


    }



    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        listMaxHeight = -1;
        scheduleListResize();
    }



    public boolean addUser(String str) {
        if (str == null || str.trim().length() == 0) {
            return false;
        }
        final String trimmed = str.trim();
        if (userNames.contains(trimmed)) {
            return false;
        }
        if (userAdapter == null) {
            return false;
        }
        final InviteUsersToTalvovanCommunityActivity activity = this;
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                userNames.add(trimmed);
                if (userAdapter != null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });
        scheduleListResize();
        return true;
    }

    /**
     * A local send error under "own_post_error_key" is only shown as a toast and leaves the
     * earlier statuses as they were. A server "error" marks every listed user "false". Otherwise a
     * user is "true" only when the reply maps that exact name to "true"; for users [a, b] and
     * reply {a: "true"}, a gets "true" and b "false". The new map replaces the old one as a whole,
     * so names no longer listed lose their entries.
     */
    public void applyInviteResult(HashMap<String, String> result) {
        String ownError = result.get("own_post_error_key");
        if (ownError != null) {
            Toast.makeText(this, ownError, Toast.LENGTH_LONG).show();
            return;
        }
        String error = result.get("error");
        boolean hasError = error != null;
        if (hasError) {
            AppLog.warn("IUTBCA", "inviting users to community total error = " + error);
        }
        final HashMap<String, String> statuses = new HashMap<>();
        for (int i = 0; i < userNames.size(); i++) {
            String user = userNames.get(i);
            String status = "false";
            if (!hasError && (status = result.get(user)) != null && status.equals("true")) {
                statuses.put(user, "true");
            } else {
                statuses.put(user, "false");
            }
        }
        final InviteUsersToTalvovanCommunityActivity s = this;
        runOnUi(s, new Runnable() {
            @Override
            public void run() {
                inviteStatuses.clear();
                inviteStatuses.putAll(statuses);
                if (userAdapter != null) {
                    userAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Start from the screen height and take away a 40dp landscape or 60dp portrait margin, the
     * on-screen top of the whole layout (only when it is visible), and the unconstrained measured
     * heights of the input row, the button row and the caption. For a 1920px tall portrait screen
     * at density 3: 1920 − 180 − 240 top − 150 − 120 − 100 = 1130. The result is cached until
     * listMaxHeight is set back to -1.
     */
    public int getListMaxHeight() {
        if (listMaxHeight < 0) {
            Point screen = ImageUtils.getScreenSize(this);
            listMaxHeight = screen.y;
            listMaxHeight -= ViewUtils.dpToPx(screen.x > screen.y ? 40 : 60, this);
            if (totalLayout != null) {
                Rect rect = new Rect();
                if (totalLayout.getGlobalVisibleRect(rect)) {
                    listMaxHeight -= rect.top;
                }
            }
            if (enterLayout != null) {
                int sh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int swMs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                enterLayout.measure(swMs, sh);
                int h = enterLayout.getMeasuredHeight();
                listMaxHeight -= enterLayout.getMeasuredHeight();
            }
            if (buttonsLayout != null) {
                int sh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int swMs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                buttonsLayout.measure(swMs, sh);
                int h = buttonsLayout.getMeasuredHeight();
                listMaxHeight -= buttonsLayout.getMeasuredHeight();
            }
            if (captionText != null) {
                int sh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int swMs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                captionText.measure(swMs, sh);
                int h = captionText.getMeasuredHeight();
                listMaxHeight -= captionText.getMeasuredHeight();
            }
        }
        return listMaxHeight;
    }

    /**
     * "to" and "from" are always present, and "users" only when the list has entries, joined with
     * commas (["a", "b"] gives "a,b"); the send button relies on this and treats fewer than three
     * fields as an empty list.
     */
    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("to", String.valueOf(communityId));
        params.put("from", String.valueOf(Session.getCurrentUserId()));
        StringBuilder usersString = new StringBuilder();
        for (int i = 0; i < userNames.size(); i++) {
            if (i > 0) {
                usersString.append(",");
            }
            usersString.append(userNames.get(i));
        }
        if (usersString.length() > 0) {
            params.put("users", usersString.toString());
        }
        return params;
    }

    /**
     * Gives the button the rounded drawable and then a copy of it made from its constant state and
     * mutated, so changing its colour does not touch the drawable other views share. The cast
     * assumes that resource is a GradientDrawable. The activity becomes the click listener, which
     * is how send and close reach onClick.
     */
    public void styleButton(Button button,  String colorString) {
        if (button == null || colorString == null) {
            return;
        }
        button.setAllCaps(false);
        Drawable btnDraw = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (btnDraw != null) {
            DrawableUtils.setBackground(button, btnDraw);

            GradientDrawable niceBg = (GradientDrawable) button.getBackground().getConstantState().newDrawable().mutate();
            niceBg.setColor(Color.parseColor(colorString));
            DrawableUtils.setBackground(button, niceBg);
        }
        button.setGravity(Gravity.CENTER);
        // The new WRAP_CONTENT params replace the ones from the layout file, so the later margin
        // cast relies on the parent being a LinearLayout.
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        // 10dp of side padding, and half of that as the margin on each side.
        int lr = ViewUtils.dpToPx(10f, this);
        button.setPadding(lr, 0, lr, 0);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(lr / 2, 0, lr / 2, 0); // the new params dropped the layout's gap
        button.setOnClickListener(this);

    }

    /**
     * The height is the content height kept between 100dp and getListMaxHeight; the upper bound
     * wins if the two clash. At density 3 (minimum 300px) with a maximum of 1130: content 50 gives
     * 300, content 800 stays 800, content 2000 gives 1130.
     */
    public void updateListHeight() {

        if (listView == null) {
            return;
        }
        int min = ViewUtils.dpToPx(100, this);
        int contentHeight = measureListContentHeight(listView);
        int max = getListMaxHeight();
        int desired = contentHeight >= min ? contentHeight : min;
        desired = desired < max ? desired : max;
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listParams.height = desired;
        listView.setLayoutParams(listParams);
        listView.requestLayout();
    }

    /**
     * Posting to the list's own queue makes the resize run after pending adapter changes and
     * layout, so measureListContentHeight sees the new rows.
     */
    public void scheduleListResize() {
        runOnUi(this, new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateListHeight();
                        }
                    });
                }
            }
        });
    }

    /**
     * Gaining focus refits the list, but the cached maximum is not reset here, so an earlier value
     * is reused.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleListResize();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.talvovanInviteUsersBtnAdd:{
                if (userInfoEditText == null) {
                    return;
                }
                // The field is cleared only when the entry was accepted, so rejected or duplicate
                // text stays for editing.
                if (addUser(userInfoEditText.getText().toString())) {
                    userInfoEditText.setText("");
                }
            }
            break;
            case R.id.talvovanInviteUsersBtnClose: {
                finish();
            }
            break;
            case R.id.talvovanInviteUsersBtnSend:
                String errMsg = null;
                // Sending needs a non-empty URL template here, and the request URL is derived from it.
                String accessToken = ApiUrls.getCommunityInviteUrl();
                if (accessToken == null || accessToken.length() == 0) {
                    errMsg = "Нет ссылки для приглашения";
                } else {
                    String url = ServerUrls.expand(accessToken);
                    HashMap<String, String> params = buildInviteParams();
                    if (params.size() < 3) {
                        errMsg = "Не хватает параметров";
                    } else {
                        // Clearing the values view empties the whole status map, so rows show no
                        // result while the new request runs.
                        inviteStatuses.values().clear();
                        final InviteUsersToTalvovanCommunityActivity activity = this;
                        runOnUi(activity, new Runnable() {
                            @Override
                            public void run() {
                                if (userAdapter != null) {
                                    userAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        String title = "Отправка приглашений";
                        String logLabel = "sending invitations to " + String.valueOf(communityId);
                        // The task gets its own params map and URL; the list can still change
                        // during the request, and applyInviteResult later matches the reply
                        // against the list as it is by then.
                        SendInvitesTask task = new SendInvitesTask(this, url, title, logLabel, params);
                        task.execute();
                    }
                }
                if (errMsg != null) {
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            break;
            default:
        }
    }

    @Override
    public String describeState() {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
    }

    /**
     * Static, so it holds only the activity reference it is given; every reply path checks
     * isActivityAlive before touching that activity.
     */
    public static class SendInvitesTask extends BaseTask {
        private InviteUsersToTalvovanCommunityActivity activity;

        private String url;

        /**
         * Empty means no local failure; any non-empty text is passed on to applyInviteResult as
         * the own error.
         */
        private String errorMessage = "";

        private String hint = "";

        private String title="";

        private String logLabel="";

        private HashMap<String, String> params=new HashMap<>();

        private HashMap<String, String> resultMap=new HashMap<>();

        public SendInvitesTask(InviteUsersToTalvovanCommunityActivity activity, String url, String title, String logLabel, HashMap<String, String> params) {
            this.activity = activity;
            this.url = url;
            this.title = title;
            this.logLabel = logLabel;
            this.params = params;
        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            hint = "";
        }

        /**
         * Sends every non-null field as a multipart part, each value URL-encoded first. A status
         * other than 200, an empty body, or any exception sets errorMessage and leaves resultMap
         * empty. Only a non-empty body is parsed. onTaskEnd runs in all cases, even when no start
         * was reported for an empty title.
         */
        @Override
        protected Void doInBackground(Void... nothing) {
            if (title != null && title.length() > 0) {
                RunningTasks.onTaskStart(title);
            }
            try {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                ConnectionUtils.configure(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // The current time in the boundary makes it differ from one request to the next.
                String boundary = String.format("----bimv%siutbca%d",
                        "1.11.77.2",
                        System.currentTimeMillis());
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                MultipartWriter.writeStart(ds, boundary);
                // Tells writePart whether a part has already been written, so the first part is
                // handled apart from the rest.
                boolean hasSentName = false;
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    String key = pair.getKey();
                    String val = pair.getValue();
                    if (key != null && val != null) {
                        MultipartWriter.writePart(ds, boundary, key,
                                StringUtils.encodeUrl(val), hasSentName);
                        hasSentName = true;
                    }
                }

                MultipartWriter.writeEnd(ds, boundary);
                int code = conn.getResponseCode();
                if (code != 200) {
                    errorMessage = "Ошибка соединения с сервером";
                    String errorLog = String.format("error inviting users to community %s code=%d url=%s",
                            logLabel, code, url);
                    AppLog.warn("IUTBCA", errorLog);
                    AppLog.disconnect(conn);
                } else {

                    InputStream input = conn.getInputStream();
                    String contents = StringUtils.readStream(input);

                    if (contents.length() == 0) {

                        errorMessage = "Не удалось получить ответ";
                        String errorLog = String.format(
                                "error changing name %s - response is empty, url=%s",
                                logLabel, url);
                        AppLog.warn("IUTBCA", errorLog);
                        AppLog.disconnect(conn);
                    } else {
                        resultMap = parseResponse(contents);
                        conn.disconnect();
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
                String errorLog = String.format("exception inviting users to community %s url=%s",
                        logLabel, StringUtils.orDefault(url, "null"));
                AppLog.error("IUTBCA", errorLog, e);
                errorMessage = "Ошибка отправки" + Session.describeError(" - не удалось сделать запрос на сервер");
            } finally {
                RunningTasks.onTaskEnd(title);
            }
            return null;
        }

        /**
         * Expects either {"error": text} or {"users": {name: {"result": value}}}. A non-empty
         * error gives a map holding only "error". Each result is matched without regard to case,
         * so {"a":{"result":"TRUE"},"b":{"result":"no"}} gives a → "true", b → "false". A missing
         * "users" or a parse failure gives an empty map, or whatever was read before the failure.
         */
        public static HashMap<String, String> parseResponse(String responseString) {
            HashMap<String, String> resultMap = new HashMap<>();
            try {
                JSONObject json = new JSONObject(responseString);
                String error = JsonUtils.getString(json, "error", "");
                if (error.length() > 0) {
                    resultMap.put("error", error);
                    return resultMap;
                }
                if (!json.has("users")) {
                    AppLog.warn("IUTBCA", "error format parseResponse()=" + responseString);
                    return resultMap;
                }
                JSONObject users = JsonUtils.getJSONObject(json, "users", null);
                if (users == null) {
                    return resultMap;
                }
                Iterator<String> keys = users.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        JSONObject uInfo = JsonUtils.getJSONObject(users, key, null);
                        if (uInfo != null) {
                            String result = JsonUtils.getString(uInfo, "result", "");
                            result = result.toLowerCase().equals("true") ? "true" : "false";
                            resultMap.put(key, result.toLowerCase());
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.error("IUTBCA", "error except parseResponse()=" + responseString, e);
            }
            return resultMap;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isActivityAlive()) {
                return;
            }
            // A local send error reaches the activity under its own key
            if (errorMessage.length() > 0) {
                resultMap.put("own_post_error_key", errorMessage);
            }
            activity.applyInviteResult(resultMap);
        }
    }


}
