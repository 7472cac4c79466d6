/*
 * Checks, by worked inputs and the exact outputs expected, the small helpers the app's jobs build
 * on. These are a tag parser over server HTML, a delimiter tokenizer, storage escaping of note
 * text, readers of intent extras, the ini settings file, per-action parameter stores, org.json
 * accessors with defaults and the e-mail check token. Robolectric supplies Intent, org.json and
 * the app's files folder, where the ini file is written.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.contacts.ui.BundleUtils;
import app.contacts.ui.IniPreferences;
import app.contacts.ui.JsonUtils;
import log.ActionCodes;
import params.ParamStore;
import ru.talvovan.app_288000025707.RegisterUserActivity;

/** The parsing, formatting and storage rules of the shared helpers that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void geographyOptionsBirthdayAndStoredNoteText() {
        // A geography list as the server sends it: only the select's options count, the placeholder
        // has an empty value, "selected" has no value, names carry entities.
        String html = "<html><selectx></selectx><select name=\"city\" id=c>\n<option value=\"\">Выберите город</option>\n"
                + "<option value=\"12\" selected>Ростов&#45;на&#45;Дону</option>\n<option>без значения</option>\n"
                + "<option value='7' data-code=\"+7\">Шахты &amp; район</option>\n</select></html>";
        // getTagContent skips <selectx> and takes the first element named exactly select. Its
        // third argument is what comes back when there is none, as the <p> case shows.
        TagParser parser = new TagParser(TagParser.getTagContent(html, "select", ""));
        List<String> rows = new ArrayList<>();
        while (parser.nextTag()) {
            // A missing attribute gives the null default, and an attribute with no value, such as
            // selected, gives an empty string. getText decodes entities, so the second option
            // reads 12||Ростов-на-Дону.
            rows.add(parser.getAttribute("value", null) + "|" + parser.getAttribute("selected", null) + "|" + parser.getText());
        }
        assertEquals(List.of("|null|Выберите город", "12||Ростов-на-Дону", "null|null|без значения", "7|null|Шахты & район"), rows);
        assertEquals("", TagParser.getTagContent("<p>нет списка</p>", "select", ""));

        // The birthday "day.month.year" and the flags text "3;x" are read token by token.
        StringUtils.Tokenizer date = new StringUtils.Tokenizer("31.12.1990");
        // nextInt reads the text up to the delimiter as a number and moves past the dot, leaving
        // 12.1990 for the next calls.
        assertEquals(31, date.nextInt(".", -1));
        assertEquals("12", date.nextToken("."));
        assertFalse(date.isFinished());
        assertEquals("1990", date.nextToken("."));
        assertTrue(date.isFinished());
        assertEquals("", date.nextToken("."));
        StringUtils.Tokenizer extra = new StringUtils.Tokenizer("1.2.3.4");
        extra.nextToken(".");
        extra.nextToken(".");
        extra.nextToken(".");
        assertFalse(extra.isFinished());
        assertEquals("4", extra.remainder());

        // A note's text is stored escaped and read back unchanged, so an unedited note is not sent again.
        String note = "a < b & \"c\"\nвторая строка";
        // The html format escapes <, & and double quotes and turns each newline into <br>.
        // unescape undoes it, and with an empty format the round trip still gives the original
        // text.
        assertEquals("a &lt; b &amp; &quot;c&quot;<br>вторая строка", StringUtils.formatForStorage(note, "html"));
        assertEquals(note, StringUtils.unescape(StringUtils.formatForStorage(note, "html")));
        assertEquals(note, StringUtils.unescape(StringUtils.formatForStorage(note, "")));
        // 99999999 is above the highest Unicode code point, 0x10FFFF, so that reference cannot
        // become a character, while &#x41; becomes A.
        assertEquals("&#99999999; A", StringUtils.unescape("&#99999999; &#x41;")); // a number that is no character stays as written
    }

    @Test
    public void extrasSettingsAndParamsKeepTheirValues() throws Exception {
        // Extras put as text (as links and notifications carry them) read as numbers and booleans.
        Intent intent = new Intent().putExtra("note_id", " 7 ").putExtra("bad", "x").putExtra("on", "1")
                .putExtra("off", "false").putExtra("number", 5);
        // Text extras are trimmed and parsed, so " 7 " reads as 7. Text that is not a number and a
        // missing key both give the default.
        assertEquals(7, BundleUtils.getInt(intent, "note_id", -1));
        assertEquals(-1, BundleUtils.getInt(intent, "bad", -1));
        assertEquals(-1, BundleUtils.getInt(intent, "missing", -1));
        assertTrue(BundleUtils.getBoolean(intent, "on", false));
        assertFalse(BundleUtils.getBoolean(intent, "off", true));
        // "1" reads as true and "false" as false, while "x" leaves the default, here true.
        assertTrue(BundleUtils.getBoolean(intent, "bad", true));
        assertEquals("5", BundleUtils.getString(intent, "number", null));
        assertTrue(BundleUtils.readInt(intent.getExtras(), "note_id", 0).found);
        assertFalse(BundleUtils.readInt(intent.getExtras(), "missing", 0).found);

        // Settings a previous run saved are read from the ini file; a put writes it escaped.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(dir, "app_settings.ini").toPath(),
                "[ver_options]\ncancel_date=2024-05-01\n; comment\n[dlg]\nshow=0\ntext=a\\nb\\\\c\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("2024-05-01", IniPreferences.getString("ver_options", "cancel_date", null, false));
        assertFalse(IniPreferences.getBoolean("dlg", "show", true, false));
        assertEquals("a\nb\\c", IniPreferences.getString("dlg", "text", null, false));
        IniPreferences.putString("dlg", "text", "x=1\ny", false);
        // The last argument picks the store: a value put with true reads back with true but is
        // absent, null, when read with false.
        IniPreferences.putBoolean("contact_list_settings", "hide_offline_contacts", true, true);
        assertTrue(new String(Files.readAllBytes(new File(dir, "app_settings.ini").toPath()), StandardCharsets.UTF_8)
                .contains("[dlg]\nshow=0\ntext=x=1\\ny\n"));
        assertEquals("x=1\ny", IniPreferences.getString("dlg", "text", null, false));
        assertTrue(IniPreferences.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
        assertNull(IniPreferences.getString("contact_list_settings", "hide_offline_contacts", null, false));

        // A note's flag kept per note id survives reopening its store; action params parse over defaults.
        ParamStore.ParamMap flags = ParamStore.open(ActionCodes.code(3, 65));
        flags.beginEdit();
        flags.putString("7", "3");
        flags.commit();
        // Reopening the store for the same action code finds the committed value, while another
        // code is a separate store with no entry for 7.
        assertEquals("3", ParamStore.open(ActionCodes.code(3, 65)).getString("7", ""));
        assertEquals("", ParamStore.open(ActionCodes.code(3, 67)).getString("7", ""));
        ParamStore.ParamMap defaults = new ParamStore.ParamMap(3, 65);
        defaults.load("kind=1&text=old", null);
        ParamStore.ParamMap params = new ParamStore.ParamMap(3, 65);
        // load parses form-encoded text: + becomes a space and %26 an ampersand inside the value.
        // A key without = gets an empty value, and kind, absent here, falls back to the defaults
        // map.
        params.load("text=%D0%BF%D1%80%D0%B8%D0%B2%D0%B5%D1%82+%26+%D0%BF%D0%BE%D0%BA%D0%B0&empty", defaults);
        assertEquals("1", params.getString("kind", null));
        assertEquals("привет & пока", params.getString("text", null));
        assertEquals("", params.getString("empty", null));
    }

    @Test
    public void serverJsonDefaultsAndRegistrationToken() throws Exception {
        JSONObject reply = JsonUtils.parseObject("{\"id\":\"12\",\"n\":null,\"on\":\"1\",\"big\":3000000000,\"list\":[1],\"obj\":{}}");
        assertNull(JsonUtils.parseObject("<html>502</html>"));
        assertEquals(12, JsonUtils.getInt(reply, "id", -1));
        // A JSON null counts as missing, so getInt and getString both give their defaults, while
        // the string "12" is read as the number 12.
        assertEquals(-1, JsonUtils.getInt(reply, "n", -1));
        assertEquals("d", JsonUtils.getString(reply, "n", "d"));
        assertEquals(-1, JsonUtils.getInt(null, "id", -1));
        assertTrue(JsonUtils.getBoolean(reply, "on", false));
        // 3000000000 is above Integer.MAX_VALUE, 2147483647, so it is read with getLong to keep it
        // whole.
        assertEquals(3000000000L, JsonUtils.getLong(reply, "big", 0));
        assertNull(JsonUtils.getJSONObject(reply, "list", null));
        assertEquals(1, JsonUtils.optArray(reply, "list", null).length());
        assertNull(JsonUtils.optArray(reply, "obj", null));

        // The e-mail check token: lower-case hex MD5 of the UTF-8 text "app" + S + e-mail + S + time.
        String params = RegisterUserActivity.buildTokenParams("иван@пример.рф", "S");
        String time = params.substring(params.indexOf("&time=") + 6);
        StringBuilder expected = new StringBuilder();
        // S is passed in place of the secret. The expected token is recomputed over app, S, the
        // e-mail, S and the time as UTF-8, each byte written as two lower-case hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(("appSиван@пример.рфS" + time).getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b & 0xff));
        }
        assertEquals("&token=" + expected + "&time=" + time, params);
        // Unlike the token's hex, toHexString writes upper case and pads each byte to two digits:
        // 0x0f gives 0F, 0xa0 gives A0 and 0 gives 00.
        assertEquals("0FA000", StringUtils.Hex.toHexString(new byte[] {0x0f, (byte) 0xa0, 0}));
    }
}
