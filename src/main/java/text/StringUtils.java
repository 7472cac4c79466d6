package text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Annotation;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.text.KeyUtils;
import ru.talvovan.app_288000025707.ApplicationCustom;

/**
 * String helpers of the app: defaults and parsing, resource strings, streams, escaping, URL
 * parameters, counts, sizes and dates as shown, saved histories, and the markup of messages and
 * notes ([b] [i] [u] [s] [url] [img]) turned into styled text.
 */
public class StringUtils {

    private static final Locale RU = new Locale("ru");

    // ---- defaults and parsing ----

    /** The value, or the default when the value is null. */
    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** Trimmed text; "" for null. */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Equal texts, where null counts as "". */
    public static boolean isSameText(String a, String b) {
        return emptyIfNull(a).equals(emptyIfNull(b));
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float parseFloatOrDefault(String s, float defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A view's tag as an int (an Integer tag or a numeric text), else the default. */
    public static int getTagId(View view, int defaultValue) {
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof Number) {
            return ((Number) tag).intValue();
        }
        return tag == null ? defaultValue : parseInt(tag.toString(), defaultValue);
    }

    // ---- resources and streams ----

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /** A string resource through the application context. */
    public static String getString(int resId) {
        return ApplicationCustom.getAppContext().getString(resId);
    }

    /** The whole stream as UTF-8 text. */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Bytes as hex digits, two per byte (upper case). */
    public static class Hex {
        private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

        public static String toHexString(byte[] bytes) {
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
                out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
            }
            return new String(out);
        }
    }

    /**
     * Reads a text piece by piece: each token runs to the next delimiter (which is skipped) or to
     * the end. At the end every token is "".
     */
    public static class Tokenizer {
        private final String text;
        private int pos;

        public Tokenizer(String text) {
            this.text = text == null ? "" : text;
        }

        public String nextToken(String delimiter) {
            if (pos >= text.length()) {
                return "";
            }
            int idx = text.indexOf(delimiter, pos);
            String token;
            if (idx < 0) {
                token = text.substring(pos);
                pos = text.length();
            } else {
                token = text.substring(pos, idx);
                pos = idx + delimiter.length();
            }
            return token;
        }

        public int nextInt(String delimiter, int defaultValue) {
            return parseInt(nextToken(delimiter), defaultValue);
        }

        /** The rest of the text; the tokenizer is then finished. */
        public String remainder() {
            String rest = pos < text.length() ? text.substring(pos) : "";
            pos = text.length();
            return rest;
        }

        public boolean isFinished() {
            return pos >= text.length();
        }
    }

    // ---- escaping and URLs ----

    /** Text as the server stores it: HTML special characters escaped, line breaks as <br> in html format. */
    public static String formatForStorage(String text, String textFormat) {
        String s = emptyIfNull(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        if ("html".equalsIgnoreCase(textFormat)) {
            s = s.replace("\r\n", "\n").replace("\n", "<br>");
        }
        return s;
    }

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    /** Stored text back to plain text: <br> to line breaks, HTML entities to characters. */
    public static String unescape(String s) {
        if (s == null) {
            return "";
        }
        String text = s.replaceAll("(?i)<br\\s*/?>", "\n");
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#x") || e.startsWith("#X")) {
                r = codePointText(e.substring(2), 16, m.group());
            } else if (e.startsWith("#")) {
                r = codePointText(e.substring(1), 10, m.group());
            } else if (e.equals("amp")) {
                r = "&";
            } else if (e.equals("lt")) {
                r = "<";
            } else if (e.equals("gt")) {
                r = ">";
            } else if (e.equals("quot")) {
                r = "\"";
            } else if (e.equals("apos")) {
                r = "'";
            } else if (e.equals("nbsp")) {
                r = " ";
            } else {
                r = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String codePointText(String digits, int radix, String fallback) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    public static String encodeUrl(String s) {
        try {
            return URLEncoder.encode(emptyIfNull(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String s) {
        try {
            return URLDecoder.decode(emptyIfNull(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds name=value (encoded) to the URL's query, before any #fragment. */
    public static String addUrlParam(String url, String name, String value) {
        String base = emptyIfNull(url);
        String fragment = "";
        int hash = base.indexOf('#');
        if (hash >= 0) {
            fragment = base.substring(hash);
            base = base.substring(0, hash);
        }
        String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        return base + sep + encodeUrl(name) + "=" + encodeUrl(value) + fragment;
    }

    // ---- shown numbers, dates and texts ----

    /** A badge count: the number, or "999+" above 999. */
    public static String formatCount(int count) {
        return count > 999 ? "999+" : String.valueOf(count);
    }

    /** A count for a small badge: at most two digits, "99" (with "+" if asked) above 99. */
    public static String formatCountCompact(int count, boolean withPlus) {
        return count > 99 ? (withPlus ? "99+" : "99") : String.valueOf(count);
    }

    /** A file size in Russian units: "512 Б", "1,5 КБ", "12 МБ". */
    public static String formatFileSize(long bytes) {
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0 || value >= 10) {
            return String.format(RU, "%d %s", Math.round(value), units[unit]);
        }
        return String.format(RU, "%.1f %s", value, units[unit]);
    }

    /** A time given in Unix seconds with the pattern, in local time. */
    public static String formatDate(String pattern, long unixSeconds) {
        return new SimpleDateFormat(pattern, RU).format(new Date(unixSeconds * 1000L));
    }

    /** "dd.MM.yyyy" of a time in Unix seconds. */
    public static String formatDate(long unixSeconds) {
        return formatDate("dd.MM.yyyy", unixSeconds);
    }

    /** "dd.MM.yyyy HH:mm" of a time in Unix seconds. */
    public static String formatDateTime(long unixSeconds) {
        return formatDate("dd.MM.yyyy HH:mm", unixSeconds);
    }

    /** "HH:mm" of a time in Unix seconds, with ":ss" and/or a leading date when asked. */
    public static String formatTime(long unixSeconds, boolean withDate, boolean withSeconds) {
        String pattern = withSeconds ? "HH:mm:ss" : "HH:mm";
        return formatDate(withDate ? "dd.MM.yyyy " + pattern : pattern, unixSeconds);
    }

    /** A "dd.MM.yyyy" day text; when relative, today's and yesterday's become "Сегодня" and "Вчера". */
    public static String formatDate(String dayText, boolean relative) {
        if (dayText == null || !relative) {
            return dayText;
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", RU);
        if (dayText.equals(f.format(c.getTime()))) {
            return "Сегодня";
        }
        c.add(Calendar.DAY_OF_MONTH, -1);
        if (dayText.equals(f.format(c.getTime()))) {
            return "Вчера";
        }
        return dayText;
    }

    /** Breaks the text into lines of at most width characters (at spaces), joined by the separator. */
    public static String wrapText(String text, String separator, int width) {
        String s = emptyIfNull(text);
        if (width <= 0 || s.length() <= width) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            while (word.length() > width) {
                if (line.length() > 0) {
                    out.append(line).append(separator);
                    line.setLength(0);
                }
                out.append(word, 0, width).append(separator);
                word = word.substring(width);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                out.append(line).append(separator);
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        return out.append(line).toString();
    }

    /** Removes the editable's leading whitespace, and its trailing whitespace unless leadingOnly. */
    public static void trimEditable(Editable e, boolean leadingOnly) {
        if (e == null) {
            return;
        }
        int start = 0;
        while (start < e.length() && Character.isWhitespace(e.charAt(start))) {
            start++;
        }
        if (start > 0) {
            e.delete(0, start);
        }
        if (!leadingOnly) {
            int end = e.length();
            while (end > 0 && Character.isWhitespace(e.charAt(end - 1))) {
                end--;
            }
            if (end < e.length()) {
                e.delete(end, e.length());
            }
        }
    }

    /** Editor text without its styling. */
    public static String toPlainText(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    // ---- saved histories ----

    public static Stack<Integer> parseIntStack(String s) {
        Stack<Integer> stack = new Stack<>();
        for (String part : emptyIfNull(s).split(",")) {
            if (part.trim().length() > 0) {
                try {
                    stack.push(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                    // a damaged entry is left out
                }
            }
        }
        return stack;
    }

    public static String formatIntStack(Stack<Integer> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (Integer i : stack) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(i);
            }
        }
        return sb.toString();
    }

    /** A saved list of pages (one per line) back to a stack, bottom first. */
    public static Stack<String> stringToStack(String s) {
        Stack<String> stack = new Stack<>();
        for (String line : emptyIfNull(s).split("\n")) {
            if (line.length() > 0) {
                stack.push(line);
            }
        }
        return stack;
    }

    public static String stackToString(Stack<String> stack) {
        StringBuilder sb = new StringBuilder();
        if (stack != null) {
            for (String page : stack) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(page == null ? "" : page.replace("\n", ""));
            }
        }
        return sb.toString();
    }

    // ---- message markup ----

    private static final Pattern BARE_URL = Pattern.compile("(https?://|www\\.)[^\\s\\[\\]<>\"]+");

    /**
     * Styled text from message or note markup: [b] [i] [u] [s], [size=N%] [color=#RRGGBB], [url]link[/url] and
     * [url=link]text[/url] as links, and [img]url[/img] as an image placeholder of at most
     * maxWidth x maxHeight (a text mark when no size is given) that links to the image. Image URLs
     * are added to imageLinks (the images still to be shown) and, in order, to images when given;
     * imageKey (may be null) names them for the viewer as KeyUtils.withIndex(imageKey, n). A color
     * other than -1 colours the whole text; linkify also turns bare web addresses into links.
     */
    public static CharSequence buildSpannable(String text, float textSize, HashSet<String> imageLinks,
                                              int maxWidth, int maxHeight, ArrayList<String> images,
                                              String imageKey, int color, TextPaint paint, boolean linkify) {
        String src = emptyIfNull(text);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        ArrayDeque<Object[]> open = new ArrayDeque<>();
        int imageIndex = 0;
        int i = 0;
        while (i < src.length()) {
            char ch = src.charAt(i);
            int close = ch == '[' ? src.indexOf(']', i) : -1;
            if (close > i) {
                String tag = src.substring(i + 1, close);
                String lower = tag.toLowerCase(Locale.US);
                if (lower.equals("b") || lower.equals("i") || lower.equals("u") || lower.equals("s")
                        || lower.equals("url") || lower.startsWith("url=") || lower.startsWith("size=") || lower.startsWith("color=")) {
                    int eq = lower.indexOf('=');
                    String name = eq > 0 ? lower.substring(0, eq) : lower;
                    String param = eq > 0 ? tag.substring(eq + 1).replace("\"", "").trim() : null;
                    open.push(new Object[] {name, sb.length(), param});
                    i = close + 1;
                    continue;
                }
                if (lower.equals("img")) {
                    int end = src.toLowerCase(Locale.US).indexOf("[/img]", close + 1);
                    if (end > 0) {
                        String url = src.substring(close + 1, end).trim();
                        appendImage(sb, url, url.length() > 0 ? imageIndex++ : imageIndex, textSize, imageLinks, maxWidth, maxHeight,
                                images, imageKey, paint);
                        i = end + "[/img]".length();
                        continue;
                    }
                }
                if (lower.startsWith("/") && closeTag(sb, open, lower.substring(1))) {
                    i = close + 1;
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        if (linkify) {
            Matcher m = BARE_URL.matcher(sb);
            while (m.find()) {
                if (sb.getSpans(m.start(), m.end(), URLSpan.class).length == 0) {
                    String url = m.group().startsWith("www.") ? "http://" + m.group() : m.group();
                    sb.setSpan(new URLSpan(url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (color != -1 && sb.length() > 0) {
            sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return sb;
    }

    private static boolean closeTag(SpannableStringBuilder sb, ArrayDeque<Object[]> open, String name) {
        Iterator<Object[]> it = open.iterator();
        while (it.hasNext()) {
            Object[] t = it.next();
            if (!t[0].equals(name)) {
                continue;
            }
            it.remove();
            int start = (Integer) t[1];
            int end = sb.length();
            if (end <= start) {
                return true;
            }
            Object span;
            switch (name) {
                case "b":
                    span = new StyleSpan(Typeface.BOLD);
                    break;
                case "i":
                    span = new StyleSpan(Typeface.ITALIC);
                    break;
                case "u":
                    span = new UnderlineSpan();
                    break;
                case "s":
                    span = new StrikethroughSpan();
                    break;
                case "size":
                    span = new RelativeSizeSpan(parseInt(((String) t[2]).replace("%", ""), 100) / 100f);
                    break;
                case "color":
                    try {
                        span = new ForegroundColorSpan(Color.parseColor((String) t[2]));
                    } catch (IllegalArgumentException e) {
                        return true;
                    }
                    break;
                default:
                    String link = t[2] != null ? (String) t[2] : sb.subSequence(start, end).toString().trim();
                    span = new URLSpan(link);
                    break;
            }
            sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }
        return false;
    }

    private static void appendImage(SpannableStringBuilder sb, String url, int index, float textSize,
                                    HashSet<String> imageLinks, int maxWidth, int maxHeight,
                                    ArrayList<String> images, String imageKey, TextPaint paint) {
        if (url.length() == 0) {
            return;
        }
        if (imageLinks != null) {
            imageLinks.add(url);
        }
        if (images != null) {
            images.add(url);
        }
        int start = sb.length();
        if (maxWidth > 0 && maxHeight > 0) {
            int lineHeight = paint != null ? paint.getFontMetricsInt(null) : (int) textSize;
            ColorDrawable box = new ColorDrawable(Color.LTGRAY);
            box.setBounds(0, 0, maxWidth, Math.max(lineHeight, maxHeight));
            sb.append("\uFFFC");
            sb.setSpan(new ImageSpan(box), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb.append("[изображение]");
        }
        sb.setSpan(new URLSpan(url), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (imageKey != null) {
            sb.setSpan(new Annotation("image", KeyUtils.withIndex(imageKey, index)), start, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
