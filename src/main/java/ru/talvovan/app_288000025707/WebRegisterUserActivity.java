/*
 * Specialises WebAppUrlActivity for user registration: it reports itself as a registration flow
 * and supplies a listener that parses each server response as JSON. A response is accepted only
 * when error_code is present and non-negative, error_text is empty and a data object holds a
 * non-empty email. Then the trimmed email, and the trimmed password if one is present, are stored
 * through BaseActivity.storeCredentials, RESULT_OK is set and the activity finishes.
 */
package ru.talvovan.app_288000025707;

import android.app.Activity;
import android.content.Intent;

import app.panels.AppUrlController;

import text.StringUtils;

import app.contacts.ui.JsonUtils;
import app.contacts.ui.AppLog;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {
    public WebRegisterUserActivity() {
    }

    @Override
    public AppUrlController.ResponseListener createAuthListener() {
        // handleUrl returns true only after storing credentials and finishing; each rejected
        // response is logged and returns false.
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean handleUrl(String s) {
                try {
                    JSONObject r = new JSONObject(s);
                    // The -1 default makes a missing key act like a negative code; for example
                    // {"error_code":0,"error_text":"","data":{"email":"a@b"}} passes every check
                    // and takes the email-only branch.
                    int error_code=JsonUtils.getInt(r, "error_code", -1);
                    if (error_code < 0) {
                        AppLog.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.orDefault(s, "(null)")));
                        return false;
                    }
                    // Any non-empty error_text rejects the response even when error_code is valid.
                    if(JsonUtils.getString(r, "error_text", "").length()>0) {
                        AppLog.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.orDefault(s, "(null)")));
                        return false;
                    }
                    JSONObject userdata= JsonUtils.getJSONObject(r, "data", null);
                    if(userdata==null) {
                        AppLog.warn("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.orDefault(s, "(null)")));
                        return false;
                    }
                    String email=JsonUtils.getString(userdata,"email","");
                    String pwd=JsonUtils.getString(userdata,"pwd","");
                    if(email.length()==0) {
                        AppLog.warn("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.orDefault(s, "(null)")));
                        return false;
                    }
                    String email_str;
                    // With no password only the email is kept, and an empty string is stored as
                    // the password.
                    if(pwd.length()==0) {
                        BaseActivity.logAction("webReg.storeEmailAndExit");
                        email_str=StringUtils.trim(email);
                        BaseActivity.storeCredentials(true, email_str, "", 0, "", "");
                        AppLog.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0",email_str));

                        Intent data = new Intent();
                        setResult(Activity.RESULT_OK, data);
                        WebRegisterUserActivity.this.finish();

                        return true;
                    }

                    BaseActivity.logAction("webReg.storeLoginPasswordAndExit");
                    email_str=StringUtils.trim(email);
                    String pwd_str=StringUtils.trim(pwd);
                    BaseActivity.storeCredentials(true, email_str, pwd_str, 0, "", "");
                    AppLog.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d",email_str,pwd_str.length()));

                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                    WebRegisterUserActivity.this.finish();

                    return true;
                } catch (Exception ex) {
                    // JSON parse failures and exceptions from storing credentials both end here
                    // and fall through to return false.
                    AppLog.logException(ex);
                    AppLog.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.orDefault(s, "(null)")), ex);
                }
                return false;
            }
        };
    }

    @Override
    public boolean isUserRegistration() {
        // Always true for this subclass, which tells the parent WebAppUrlActivity that this
        // instance serves registration.
        return true;
    }

    @Override
    public String describeState() {
        // The parent's description is kept and prefixed with this class name.
        return String.format("WebRegisterUserActivity>%s", super.describeState());
    }

}
