/*
 * Tests registration against the local test server. A launcher start without stored credentials
 * leads to the registration screen. The e-mail step either offers login for a known address or
 * opens the full form. That form has country, region, province and city lists, a privacy checkbox
 * and server-reported field errors. A separate web page posts its registration result through a
 * JavaScript bridge. Helpers wrap view lookup by id. checkEmail waits for whichever outcome the
 * e-mail check produces. select lets the server requests behind each list settle before and after
 * choosing, because each choice loads the next level's list.
 */
package ru.talvovan.app_288000025707;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.panels.AppUrlController;
import log.Session;

/** Registration: the e-mail step, the full form with its geography lists, and the web registration page. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends AppTestBase {

    /**
     * Kept so refusedLoginShowsServerMessageAndRegistrationAgain can hand the registration result
     * back to the menu that started it.
     */
    private ContactsMainMenuActivity menu;

    /** The launcher without stored credentials opens registration; this starts it with that intent. */
    private RegisterUserActivity startFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(RegisterUserActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterUserActivity.class, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void checkEmail(RegisterUserActivity a, String email) {
        type(a, R.id.registrationEmailEditText, email);
        // Counts toasts before the click so a toast from an earlier step doesn't end the wait. Any
        // of the three outcomes ends it: the second step, the full form, or a new toast.
        int before = ShadowToast.shownToastCount();
        click(a, R.id.registrationEmailNextBtn);
        waitFor("the e-mail check", () -> shown(a, R.id.registrationEmailSecondStepLayout)
                || shown(a, R.id.registrationScrollView) || ShadowToast.shownToastCount() > before);
    }

    /**
     * Waits until the stand-in has had no new request for a moment (Robolectric reports a spinner
     * choice at once and again on layout, so a level's list may load twice).
     */
    private void settle() {
        // seen starts at −1, so the first poll always records a time. Each change in the request
        // count restarts the clock, and the wait ends once 400 ms pass with no new request. For
        // example, requests at 0 ms and 150 ms end the wait just after 550 ms.
        int[] seen = {-1};
        long[] since = {0};
        waitFor("the lists to load", () -> {
            int n = server.getRequests().size();
            if (n != seen[0]) {
                seen[0] = n;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 400;
        });
    }

    private void select(Activity a, int spinnerId, String name) {
        Spinner spinner = a.findViewById(spinnerId);
        // Settles first so the list has loaded. The poll returns false while the spinner is hidden
        // or the name is absent. Settling again afterwards lets the next level's list finish
        // loading before the selection is checked.
        settle();
        waitFor("list " + name, () -> {
            for (int i = 0; spinner.isShown() && i < spinner.getCount(); i++) {
                if (name.equals(spinner.getItemAtPosition(i))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        settle();
        assertEquals(name, spinner.getSelectedItem());
    }

    @Test
    public void registeredEmailLogsInWithIt() {
        RegisterUserActivity a = startFromLauncher();
        checkEmail(a, "ivan@example.org");
        assertTrue(shown(a, R.id.registrationEmailSecondStepLayout));
        // The known-address step names the portal host the account belongs to.
        assertTrue(text(a, R.id.registrationEmailSecondStepText).contains("на площадке portal.example.org"));

        click(a, R.id.registrationEmailSecondStepBtnEnter);
        // "Войти" stores the login and finishes with RESULT_OK; no password was entered.
        assertEquals("ivan@example.org", Session.getLogin());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** "Войти" stores the e-mail without a password: the server refuses it, the menu says so and asks again. */
    @Test
    public void refusedLoginShowsServerMessageAndRegistrationAgain() {
        RegisterUserActivity a = startFromLauncher();
        checkEmail(a, "ivan@example.org");
        click(a, R.id.registrationEmailSecondStepBtnEnter);
        // Delivers the registration result to the menu as if it had returned. The menu then tries
        // the stored login, which the server rejects.
        shadowOf(menu).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
        waitFor("the server's message", () -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // The menu must open registration exactly once: a second recorded start would be a
        // duplicate screen. The menu itself must stay open.
        assertEquals(RegisterUserActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    /** A stored password the server refuses: the launcher's menu shows the server's message and opens registration. */
    @Test
    public void storedLoginRefusedAtStartShowsMessageAndRegistration() {
        // Stores a password the server rejects before the launcher starts, so the refusal happens
        // during startup rather than after registration.
        Session.storeCredentials("ivan@example.org", "wrong", 0, "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        menu = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        waitFor("the server's message", () -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RegisterUserActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailCheckBranches() throws Exception {
        RegisterUserActivity a = startFromLauncher();
        // An empty field is refused locally with a toast, before any check reaches the server.
        click(a, R.id.registrationEmailNextBtn);
        assertEquals("Необходимо ввести email", ShadowToast.getTextOfLatestToast());

        // "Другой E-mail" on the registered step clears the field for another address
        checkEmail(a, "maria@example.org");
        assertEquals("Пользователь с таким E-mail уже зарегистрирован и Вы можете под ним войти в приложение"
                + " или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.",
                text(a, R.id.registrationEmailSecondStepText));
        // The maria address is already registered, so the second step appears. "Continue
        // registration" then empties the field for another address.
        click(a, R.id.registrationEmailSecondStepBtnContinueRegistration);
        assertEquals("", text(a, R.id.registrationEmailEditText));

        // With the server stopped, the check ends in an error toast and the form stays hidden.
        // startServer() brings it back for the next case.
        server.stop();
        checkEmail(a, "new@example.org");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка"));
        assertFalse(shown(a, R.id.registrationScrollView));
        startServer();

        checkEmail(a, "new@example.org");
        assertTrue(shown(a, R.id.registrationScrollView));
        assertEquals("new@example.org", text(a, R.id.registrationEmailValue));
        // The query carries the address URL-encoded, with @ as %40, followed by a token parameter.
        assertTrue(server.getRequests().toString().contains("GET /api/email_check?email=new%40example.org&token="));
    }

    @Test
    public void geographyListsFollowTheChoice() {
        RegisterUserActivity a = startFromLauncher();
        checkEmail(a, "new@example.org");
        // Россия is preselected: its regions come from the server, the phone code from the country
        select(a, R.id.registrationRegionSpinner, "Московская область");
        assertEquals("7", text(a, R.id.registrationPhoneCountryCodeValue));
        select(a, R.id.registrationProvinceSpinner, "Одинцовский район");
        select(a, R.id.registrationCitySpinner, "Голицыно");
        assertTrue(shown(a, R.id.registrationCityLayout));
        // The city request names both the region and the region part chosen above.
        assertTrue(server.getRequests().toString().contains("/api/geo/cities?region=1&region_part=11"));

        // Беларусь has no provinces: its regions list cities directly
        select(a, R.id.registrationCountrySpinner, "Беларусь");
        select(a, R.id.registrationRegionSpinner, "Гомельская область");
        select(a, R.id.registrationCitySpinner, "Гомель");
        // For Беларусь the province row stays hidden and the city list follows the region
        // directly.
        assertFalse(shown(a, R.id.registrationProvinceLayout));
        assertEquals("375", text(a, R.id.registrationPhoneCountryCodeValue));
    }

    @Test
    public void formShowsServerErrorsThenRegisters() {
        RegisterUserActivity a = startFromLauncher();
        checkEmail(a, "petr@example.org");
        select(a, R.id.registrationRegionSpinner, "Свердловская область");
        select(a, R.id.registrationProvinceSpinner, "Екатеринбург (городской округ)");
        select(a, R.id.registrationCitySpinner, "Екатеринбург");
        type(a, R.id.registrationPasswordlValue, "password_1");
        type(a, R.id.registrationRepeatPasswordValue, "password_2");
        type(a, R.id.registrationFirstNameValue, "Пётр");
        type(a, R.id.registrationPhoneOperatorCodeValue, "912");
        type(a, R.id.registrationPhoneNumberValue, "1234567");

        // Without the privacy checkbox the form is refused locally, and no POST /api/register
        // request is sent.
        click(a, R.id.registrationBtn);
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.getRequests().stream().noneMatch(r -> r.startsWith("POST /api/register")));

        ((CheckBox) a.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        click(a, R.id.registrationBtn);
        // Field errors come back from the server, so the test waits for one to be filled in. The
        // error's parent must be on screen, and fields without errors keep empty text.
        waitFor("field errors", () -> text(a, R.id.registrationWrongPasswordRepeatText).length() > 0);
        assertTrue(((View) a.findViewById(R.id.registrationWrongPasswordRepeatText).getParent()).isShown());
        assertEquals("Пароли не совпадают", text(a, R.id.registrationWrongPasswordRepeatText));
        assertEquals("Введите фамилию", text(a, R.id.registrationWrongLastNameText));
        assertEquals("", text(a, R.id.registrationWrongEmailText));
        assertFalse(a.isFinishing());

        // With the passwords matching and a last name given, registration finishes with RESULT_OK.
        // The e-mail and password are stored in Session, and the server now holds the user.
        type(a, R.id.registrationRepeatPasswordValue, "password_1");
        type(a, R.id.registrationLastNameValue, "Сидоров");
        click(a, R.id.registrationBtn);
        waitFor("registration", a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("petr@example.org", Session.getLogin());
        assertEquals("password_1", Session.getPassword());
        assertNotNull(server.getData().findUserByEmail("petr@example.org"));

        // the new account is now reported as registered
        RegisterUserActivity again = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        checkEmail(again, "petr@example.org");
        assertTrue(shown(again, R.id.registrationEmailSecondStepLayout));
    }

    @Test
    public void upClosesTheForm() {
        RegisterUserActivity a = startFromLauncher();
        // Simulates the Up arrow with a fake menu item whose id is android.R.id.home.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    /** WebRegisterUserActivity (nothing in the app starts it): the page posts its registration result. */
    @Test
    public void webRegistrationMessageStoresCredentials() {
        Intent intent = new Intent(ApplicationCustom.getAppContext(), WebRegisterUserActivity.class)
                .putExtra("web_app_start_url_param", "http://127.0.0.1:" + server.getPort() + "/register")
                .putExtra("web_app_register_user_param", true);
        WebRegisterUserActivity a = Robolectric.buildActivity(WebRegisterUserActivity.class, intent).setup().get();
        WebView web = a.findViewById(R.id.webAppUrlWebView);
        // Takes the object registered under the name "TalvovanApp" so the test can post messages
        // as the page would.
        AppUrlController.PageBridge page = (AppUrlController.PageBridge) shadowOf(web).getJavascriptInterface("TalvovanApp");

        // A non-zero error_code keeps the page open and stores no login.
        page.postMessage("{\"error_code\":3,\"error_text\":\"Неверный код\",\"data\":{\"email\":\"x@example.org\"}}");
        idle();
        assertFalse(a.isFinishing());
        assertEquals("", Session.getLogin());

        // error_code 0 finishes with RESULT_OK and stores the credentials. The e-mail is saved
        // without its surrounding spaces.
        page.postMessage("{\"error_code\":0,\"error_text\":\"\",\"data\":{\"email\":\" web@example.org \",\"pwd\":\"webpass1\"}}");
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("web@example.org", Session.getLogin());
        assertEquals("webpass1", Session.getPassword());
    }
}
