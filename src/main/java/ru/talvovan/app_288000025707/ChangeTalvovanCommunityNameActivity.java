/*
 * Lets the user change a community's unique name, the part of its page address after a fixed
 * prefix, and sends the new name back to the caller. onCreate checks the intent's community id and
 * initial name, builds the form and wires the edit field's Done action and the confirm button to
 * submitNewName. submitNewName builds a request URL from a server template and runs
 * ChangeNameTask, which POSTs it off the UI thread and classifies the JSON reply. On the UI thread
 * the task either restyles the confirm button with a translated server error, shows a toast, or
 * stores the accepted name in newName. Leaving the screen by back or the back icon reports newName
 * through setResultWithName.
 */
package ru.talvovan.app_288000025707;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.panels.ScreenMetrics;

import log.ServerUrls;
import log.Session;

import text.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.contacts.ui.ApiUrls;
import app.contacts.ui.AppLog;
import app.contacts.ui.BaseTask;
import app.contacts.ui.BundleUtils;
import app.contacts.ui.ConnectionUtils;
import app.contacts.ui.DrawableUtils;
import app.contacts.ui.JsonUtils;
import app.contacts.ui.ResourceUtils;
import app.contacts.ui.RunningTasks;
import app.contacts.ui.ViewUtils;

import org.json.JSONObject;

/**
 * Serves as its own click listener for the confirm button; onClick dispatches on the view id.
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays -1 until a valid id comes from the intent; onCreate closes the screen when it is
     * negative.
     */
    private int communityId = -1;
    /**
     * The name shown when the screen opened; setResultWithName compares newName against it so an
     * unchanged name is not reported.
     */
    private String initialName = null;
    /**
     * Set only by ChangeNameTask.onPostExecute after the server confirms a name; public so the
     * static task can write it.
     */
    public String newName = null;

    private EditText nameEditText;
    private Button confirmButton;
    /**
     * Form text size taken from ScreenMetrics in onCreate and applied to the labels, edit field
     * and button.
     */
    private float textSize = 0.0F;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("Изменить уникальное имя");
        updateActionBar();
    }

    /**
     * Static nested task so it does not capture the activity implicitly; it gets the activity
     * explicitly and checks isActivityAlive before touching it in onPostExecute.
     */
    public static class ChangeNameTask extends BaseTask {
        private String url;
        private String taskTitle;
        private String communityParam;
        private ChangeTalvovanCommunityNameActivity activity;
        /**
         * Non-empty after any failure; onPostExecute shows it as a toast unless serverError is
         * also set.
         */
        private String errorMessage = "";
        /**
         * Set only when the server replied with a non-true status and a non-empty error text; it
         * takes priority over errorMessage.
         */
        private String serverError = "";
        /**
         * The name the server accepted, copied from the reply's unique_name field when status is
         * "true".
         */
        private String uniqueName = "";

        public ChangeNameTask(
                ChangeTalvovanCommunityNameActivity activity,
                String url,
                String taskTitle,
                String communityParam
        ) {
            this.activity = activity;
            this.url = url;
            this.taskTitle = taskTitle;
            this.communityParam = communityParam;
        }

        @Override
        public boolean isActivityAlive() {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Clears the outcome fields on the UI thread before doInBackground runs, so onPostExecute
         * sees only this run's result.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            serverError = "";
        }

        /**
         * Reads status, unique_name and error from a JSON object into a map; if the text cannot be
         * parsed the map comes back empty, so the caller's status lookup gives null and it reports
         * an unknown format.
         */
        public static HashMap<String, String> parseResponse(String text) {
            HashMap<String, String> res = new HashMap<String, String>();

            try {
                JSONObject data = new JSONObject(text);
                res.put("status", JsonUtils.getString(data, "status", ""));
                res.put("unique_name", JsonUtils.getString(data, "unique_name", ""));
                res.put("error", JsonUtils.getString(data, "error", ""));
            } catch (Exception e) {
                AppLog.logException(e);
                AppLog.error("CBCNA", "error parseResponse()=" + text, e);
            }

            return res;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A task title is registered with RunningTasks only when non-empty; onTaskEnd in the
            // finally block runs on every exit path.
            if (taskTitle != null && taskTitle.length() > 0) {
                RunningTasks.onTaskStart(taskTitle);
            }

            // Kept outside the try so the finally block can disconnect it even when an early
            // return or an IOException leaves the try.
            HttpURLConnection conn = null;
            try {
                URL validUrl = new URL(url);
                conn = (HttpURLConnection)validUrl.openConnection();
                ConnectionUtils.configure(conn);
                // The request is a POST with no body; the community id and new name travel in the
                // URL built by buildChangeNameUrl.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                // Any code other than 200, including redirects, is treated as a connection failure
                // and the body is not read.
                int responseCode = conn.getResponseCode();
                if(responseCode != 200) {
                    errorMessage = "Ошибка соединения с сервером";
                    AppLog.warn(
                            "CBCNA",
                            String.format(
                                    "error changing name %s code=%d url=%s",
                                    communityParam,
                                    responseCode,
                                    url
                            )
                    );

                    AppLog.disconnect(conn);
                    return null;
                }

                String response = StringUtils.readStream(conn.getInputStream());
                if (response.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    AppLog.warn(
                            "CBCNA",
                            String.format(
                                    "error changing name %s - response is empty, url=%s",
                                    communityParam,
                                    url
                            )
                    );

                    AppLog.disconnect(conn);
                    return null;
                }

                // Outcome is chosen from the status field: missing or empty means an unknown
                // format, "true" means success, anything else is a refusal with an error text.
                HashMap<String, String> parseRes = parseResponse(response);
                String status = parseRes.get("status");
                if (status == null || status.length() <= 0) {
                    errorMessage = "Неизвестный формат ответа";
                    AppLog.warn(
                        "CBCNA",
                        String.format(
                                "error changing name %s unknown format url=%s text=%s",
                                communityParam,
                                url,
                                response
                        )
                    );

                } else if (status.equals("true")) {
                    // The key is present here because a non-empty status means parseResponse
                    // succeeded and filled all three keys.
                    uniqueName = parseRes.get("unique_name");
                    // A "true" status without a name is still a failure; returning here still runs
                    // the finally block.
                    if (uniqueName.length() == 0) {
                        errorMessage = "Не задано уникальное имя";
                        AppLog.warn(
                                "CBCNA",
                                String.format(
                                        "error changing name %s no unique_name url=%s text=%s",
                                        communityParam,
                                        url,
                                        response
                                )
                        );

                        return null;
                    }

                } else {
                    // Refusal path: a server-provided error text goes to serverError for
                    // translation, otherwise a generic message goes only to errorMessage.
                    errorMessage = parseRes.get("error");
                    if (errorMessage.length() == 0) {
                        errorMessage = "Не задан текст ошибки";
                        AppLog.warn(
                                "CBCNA",
                                String.format(
                                        "error changing name %s no error url=%s text=%s",
                                        communityParam,
                                        url,
                                        response
                                )
                        );

                    } else {
                        // errorMessage keeps the same text, but onPostExecute checks serverError
                        // first so the translated text is shown on the button instead of a toast.
                        serverError = errorMessage;
                        AppLog.warn(
                                "CBCNA",
                                String.format(
                                        "error changing name %s error=%s url=%s",
                                        communityParam,
                                        serverError,
                                        url
                                )
                        );
                    }
                }

            } catch (IOException e) {
                AppLog.logException(e);
                AppLog.error(
                        "CBCNA",
                        String.format(
                                "exception changing name %s url=%s",
                                communityParam, StringUtils.orDefault(
                                      url,
                                      "null"
                                )
                        ),
                        e
                );
                // Only IOException is caught; a malformed URL surfaces here too, because
                // MalformedURLException is an IOException.
                errorMessage = "Ошибка отправки" + Session.describeError(" - не удалось сделать запрос на сервер");
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                RunningTasks.onTaskEnd(taskTitle);
            }

            return null;
        }

        /**
         * Runs on the UI thread; the order of checks decides that a server refusal, then any other
         * error, then success is reported, and at most one of them is shown.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            if (isActivityAlive()) {
                // A server refusal is shown on the confirm button itself; afterTextChanged
                // restores the normal button once the user edits the name.
                if (serverError.length() > 0) {
                    activity.styleConfirmButton("#933E00", translateServerError(serverError));
                } else if (errorMessage.length() > 0) {
                    Toast.makeText(
                            activity,
                            errorMessage,
                            Toast.LENGTH_LONG
                    ).show();
                } else if (uniqueName.length() > 0) {
                    // Recording the accepted name here is what lets setResultWithName report it
                    // when the user leaves.
                    activity.newName = uniqueName;
                    activity.styleConfirmButton(
                            "#00B300",
                            "Изменить уникальное имя"
                    );
                    Toast.makeText(
                            activity,
                            "Имя сообщества успешно изменено!",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Maps an English server error to a user message by case-insensitive substring match, trying
     * the phrases in order; for example "Error: The unique name is too short (min 8)" lowercases
     * to a text containing "the unique name is too short" and gets the too-short message.
     */
    public static String translateServerError(String serverError) {
        if (serverError == null || serverError.length() == 0) {
            return "Неизвестная ошибка";
        }

        final String errText = serverError.toLowerCase();

        if (errText.contains("the unique name is too short")) {
            return "Уникальное имя слишком короткое";
         } else if (errText.contains("the unique name is too long")) {
            return "Уникальное имя слишком длинное";
        } else if (errText.contains("invalid unique name")) {
            return "Недопустимые символы в уникальном имени";
        } else if (errText.contains("the unique name is not available")) {
            return "Уникальное имя недоступно";
        } else if (errText.contains("the unique name is already in use")) {
            return "Уникальное имя уже занято";
        }

        // Unmatched texts are logged in lowercase so new server messages can be spotted, and the
        // generic unknown-error text is returned.
        AppLog.warn("CBCNA", String.format("getErrorFromServerText > %s", errText));
        return "Неизвестная ошибка";
    }

    /**
     * Does nothing further when the URL cannot be built, because buildChangeNameUrl has already
     * shown a toast explaining why.
     */
    public void submitNewName() {
        String url = buildChangeNameUrl();
        if (url == null) {
            return;
        }

        // The community parameter is used only in log messages, for example "community=42".
        ChangeNameTask task = new ChangeNameTask(
                this,
                url,
                "Изменение имени сообщества",
                "community=" + String.valueOf(communityId)
        );
        task.execute();
    }

    /**
     * Returns null, after a toast, when the server template is missing or empty or the trimmed
     * name is empty or cannot be encoded; otherwise it returns the template with both placeholders
     * filled.
     */
    public String buildChangeNameUrl() {
        String url = ApiUrls.getCommunityRenameUrl();
        if (url == null || url.length() == 0) {
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }

        // This local shadows the newName field; the field is only ever set by the task after the
        // server confirms a name.
        String newName = null;
        if(nameEditText != null) {
            Editable ne = nameEditText.getEditableText();
            if(ne != null) {
                // Surrounding spaces are dropped; a name made only of spaces counts as empty and
                // is rejected.
                String newNameText = ne.toString().trim();
                if(newNameText.length() != 0) {
                    try{
                        // Form-encodes the name as UTF-8, so "my name" becomes "my+name"; an
                        // encoding failure leaves the name null and is reported by the check
                        // below.
                        newName = URLEncoder.encode(newNameText, "utf-8");
                    } catch (Exception e) {
                    }
                }
            }
        }

        if(newName == null) {
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
            return null;
        }

        // The URL template carries placeholders for the community id and the encoded name
        url = ServerUrls.expand(url);
        // Example: with communityId 42 and the name abc-def, __COMMUNITY_ID__ becomes 42 and
        // __NAME__ becomes abc-def in the expanded template.
        url = url.replace("__COMMUNITY_ID__", String.valueOf(communityId));
        url = url.replace("__NAME__", newName);
        return url;
    }

    /**
     * Applies the rounded button background tinted with the given color string and sets the label;
     * Color.parseColor throws on a malformed color, so callers pass fixed hex values.
     */
    public void styleConfirmButton(String secondColor, String text) {
        if (confirmButton == null || secondColor == null || text == null) {
            return;
        }

        confirmButton.setAllCaps(false);

        // When the drawable cannot be loaded, the button keeps its current background and only the
        // text styling below is applied.
        Drawable drawable = ResourceUtils.getDrawable(
                this,
                R.drawable.create_talvovan_community_btn_more_rounded
        );
        if (drawable != null) {
            DrawableUtils.setBackground(confirmButton, drawable);

            Drawable wrapD = confirmButton.getBackground();
            // A new drawable from the constant state plus mutate gives this button its own copy,
            // so setting the color does not recolor other views that share the same drawable
            // resource.
            wrapD = wrapD.getConstantState().newDrawable();
            // The cast requires the background resource to be a shape, which inflates as a
            // GradientDrawable; any other drawable type would throw ClassCastException.
            wrapD = wrapD.mutate();
            ((GradientDrawable) wrapD).setColor(Color.parseColor(secondColor));
            DrawableUtils.setBackground(confirmButton, wrapD);
        }

        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setText(text);
        confirmButton.setTextColor(Color.parseColor("#FFFFFF"));
        confirmButton.setIncludeFontPadding(false);
    }

    /**
     * Gives a label the form typeface, the screen-scaled text size and black text; null views are
     * ignored.
     */
    public void applyTextStyle(TextView tv) {
        if (tv == null) {
            return;
        }

        ViewUtils.applyTypefaceAndSize(tv, textSize);
        tv.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onBackIconClick() {
        setResultWithName();
        finish();
    }

    /**
     * The result is always RESULT_OK; the new name is attached only when the server accepted a
     * name that differs from the one the screen opened with.
     */
    public void setResultWithName() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        if (newName != null && !newName.equals(initialName)) {
            BundleUtils.putString(i, "new_community_name", newName);
        }
    }

    /**
     * Both exits, this one and onBackIconClick, set the result before the activity finishes so the
     * caller receives it.
     */
    @Override
    public void onBackPressed() {
        setResultWithName();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.talvovanChangeCommunityNameBtnChange:
                {
                    submitNewName();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);

        // State is reset on each creation so a recreated activity does not keep a name from a
        // previous instance.
        textSize = ScreenMetrics.getFormTextSize() * 1.0F;
        initialName = null;
        communityId = -1;
        newName = null;

        Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getInt(intent,"community_id", -1);
            initialName = BundleUtils.getString(intent,"community_initial_name", "");
        }

        // Closing on a negative id or a null initial name keeps the rest of onCreate from
        // dereferencing initialName and from building a URL with an invalid id.
        if(communityId < 0 || initialName == null) {
            AppLog.warn("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
            return;
        }

       // findViewById results are used without null checks, so the layout must contain every id
       // looked up below.
       TextView rulesTextView = (TextView) this.findViewById(R.id.talvovanChangeCommunityNameRulesText);
        this.applyTextStyle(rulesTextView);
        rulesTextView.setText(
                "Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице."
                        + " Не менее 8 латинских букв, цифр и дефиса \"-\""
        );

        TextView captionTextView = (TextView)
                this.findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        this.applyTextStyle(captionTextView);
        captionTextView.setText("Адрес страницы:");

        TextView urlStartTextView = (TextView)
                this.findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        this.applyTextStyle(urlStartTextView);
        urlStartTextView.setTextColor(Color.parseColor("#9D9D9D"));
        urlStartTextView.setText("https://app.example/");


        EditText nameEditTextView = (EditText)
                this.findViewById(R.id.talvovanChangeCommunityNameEditText);
        this.nameEditText = nameEditTextView;
        ViewUtils.applyTypefaceAndSize(nameEditTextView, textSize);
        DrawableUtils.setBackground(nameEditTextView,  null);
        // The field starts with the current name and the cursor at its end, ready for editing.
        nameEditTextView.setText(initialName);
        nameEditTextView.setSelection(initialName.length());
        // The keyboard's Done action submits exactly like the confirm button; other actions return
        // false and keep their default handling.
        nameEditTextView.setOnEditorActionListener(
           new TextView.OnEditorActionListener() {
               @Override
               public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                   if (actionId == EditorInfo.IME_ACTION_DONE) {
                       submitNewName();
                       return true;
                   }

                   return false;
               }
           });
        nameEditTextView.requestFocus();
        nameEditTextView.setFocusable(true);
        nameEditTextView.setClickable(true);
       nameEditTextView.setOnClickListener(
           new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   BaseActivity.showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
               }
           });
       // Any edit resets the confirm button to its normal color and label, clearing a server error
       // shown there.
       nameEditTextView.addTextChangedListener(
               new TextWatcher() {
                   @Override
                   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                   }

                   @Override
                   public void onTextChanged(CharSequence s, int start, int before, int count) {
                   }

                   @Override
                   public void afterTextChanged(Editable s) {
                       ChangeTalvovanCommunityNameActivity.this.styleConfirmButton(
                               "#00B300",
                               "Изменить уникальное имя"
                       );
                   }
               });

        // The button is stored in a field before styleConfirmButton is called, because that method
        // does nothing while confirmButton is null.
        Button confirmButtonView = (Button)
            this.findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        this.confirmButton = confirmButtonView;
        confirmButtonView.setOnClickListener(this);
        ViewUtils.applyTypefaceAndSize(confirmButtonView, textSize);
        this.styleConfirmButton(
                "#00B300",
                "Изменить уникальное имя"
        );
    }

    /**
     * Summarizes the screen's id and initial name, writing "(null)" when no name was set.
     */
    @Override
    public String describeState() {
        return String.format(
                "ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s",
                communityId,
                StringUtils.orDefault(
                        initialName,
                        "(null)"
                )
        );
    }

}
