package app.contacts.ui;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import text.StringUtils;

/**
 * The text form of a periodic reminder ("spec"): "key=value&key2=value2" with URL-encoded keys and
 * values. Keys are those of the reminder dialog: type (0 daily, 1 weekly, 2 monthly, 3 yearly),
 * day (interval in days or "workday"), week_index (interval in weeks) with days ("m;w;" or
 * "all;"), month_index (monthly: interval in months; yearly: month 0-11) with month_day_index
 * (monthly) or month_day (yearly) or weekday_index (0-3 = 1st-4th, 4 = last) and weekday (a day
 * code: everyday, workday, weekend, m, tu, w, th, f, sa, su), date_begin and date_end (local
 * midnight, ms), hours_start and minutes_start.
 */
public class ReminderParser {

    /** Days per month, February counted with 29. */
    public static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Day codes by position in ReminderDialog.weekdayNames. */
    private static final String[] WEEKDAY_CODES = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    /** Day codes of Calendar.DAY_OF_WEEK 1 (Sunday) to 7 (Saturday). */
    private static final String[] DAY_CODES = {"su", "m", "tu", "w", "th", "f", "sa"};

    private static final int SEARCH_DAYS = 366 * 9;

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /** Position of a day code in ReminderDialog.weekdayNames, -1 for an unknown code. */
    public static int parseWeekday(String code) {
        if (code == null) {
            return -1;
        }
        for (int i = 0; i < WEEKDAY_CODES.length; i++) {
            if (WEEKDAY_CODES[i].equals(code.trim())) {
                return i;
            }
        }
        return -1;
    }

    /** The keys of a spec; null for null or empty text. */
    public static HashMap<String, String> parse(String spec) {
        if (spec == null || spec.trim().length() == 0) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : spec.trim().split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(decode(key), decode(value));
        }
        return map;
    }

    /** True when the map (may be null) describes a periodic reminder of a known type. */
    public static boolean hasPeriodicReminder(HashMap<String, String> map) {
        return map != null && isValidType(StringUtils.parseInt(map.get("type"), -1));
    }

    /** True when the text is a complete, valid spec. */
    public static boolean isValid(String spec) {
        HashMap<String, String> map = parse(spec);
        return hasPeriodicReminder(map) && buildSpec(StringUtils.parseInt(map.get("type"), -1), map) != null;
    }

    /**
     * The spec of a reminder of the given type from the dialog's keys; null when a key the type
     * needs is missing or out of range.
     */
    public static String buildSpec(int type, HashMap<String, String> values) {
        if (!isValidType(type) || values == null) {
            return null;
        }
        long begin = StringUtils.parseLong(values.get("date_begin"), 0);
        long end = StringUtils.parseLong(values.get("date_end"), 0);
        int hours = StringUtils.parseInt(values.get("hours_start"), -1);
        int minutes = StringUtils.parseInt(values.get("minutes_start"), -1);
        if (begin <= 0 || end < 0 || (end > 0 && end < begin) || hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
            return null;
        }
        StringBuilder spec = new StringBuilder();
        append(spec, "type", String.valueOf(type));
        switch (type) {
            case 0: {
                String day = values.get("day");
                if (!"workday".equals(day) && StringUtils.parseInt(day, -1) <= 0) {
                    return null;
                }
                append(spec, "day", "workday".equals(day) ? day : String.valueOf(StringUtils.parseInt(day, -1)));
                break;
            }
            case 1: {
                int weeks = StringUtils.parseInt(values.get("week_index"), -1);
                String days = normalizeDays(values.get("days"));
                if (weeks <= 0 || days == null) {
                    return null;
                }
                append(spec, "week_index", String.valueOf(weeks));
                append(spec, "days", days);
                break;
            }
            case 2:
            case 3: {
                int month = StringUtils.parseInt(values.get("month_index"), -1);
                if (type == 2 ? month <= 0 : month < 0 || month > 11) {
                    return null;
                }
                append(spec, "month_index", String.valueOf(month));
                String dayKey = type == 2 ? "month_day_index" : "month_day";
                int day = StringUtils.parseInt(values.get(dayKey), -1);
                if (day > 0) {
                    if (day > (type == 2 ? 31 : daysInMonth[month])) {
                        return null;
                    }
                    append(spec, dayKey, String.valueOf(day));
                } else {
                    int index = StringUtils.parseInt(values.get("weekday_index"), -1);
                    String weekday = values.get("weekday");
                    if (index < 0 || index > 4 || parseWeekday(weekday) < 0) {
                        return null;
                    }
                    append(spec, "weekday_index", String.valueOf(index));
                    append(spec, "weekday", weekday.trim());
                }
                break;
            }
        }
        append(spec, "date_begin", String.valueOf(begin));
        if (end > 0) {
            append(spec, "date_end", String.valueOf(end));
        }
        append(spec, "hours_start", String.valueOf(hours));
        append(spec, "minutes_start", String.valueOf(minutes));
        return spec.toString();
    }

    /**
     * The first moment (ms) of the reminder at or after startMs, no earlier than its date_begin and
     * no later than its date_end; -1 when the spec is invalid or never comes due.
     */
    public static long getFirstReminderMillis(String spec, long startMs) {
        HashMap<String, String> map = parse(spec);
        if (!hasPeriodicReminder(map) || buildSpec(StringUtils.parseInt(map.get("type"), -1), map) == null) {
            return -1;
        }
        long begin = StringUtils.parseLong(map.get("date_begin"), 0);
        long end = StringUtils.parseLong(map.get("date_end"), 0);
        int hours = StringUtils.parseInt(map.get("hours_start"), 0);
        int minutes = StringUtils.parseInt(map.get("minutes_start"), 0);
        long from = Math.max(startMs, begin);

        Calendar first = midnight(begin);
        Calendar day = midnight(from);
        for (int i = 0; i <= SEARCH_DAYS; i++) {
            Calendar at = (Calendar) day.clone();
            at.set(Calendar.HOUR_OF_DAY, hours);
            at.set(Calendar.MINUTE, minutes);
            long millis = at.getTimeInMillis();
            if (end > 0 && day.getTimeInMillis() > end) {
                return -1;
            }
            if (millis >= from && matches(map, day, first)) {
                return millis;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    /** Whether the reminder falls on this day; first is the day the reminder begins. */
    private static boolean matches(HashMap<String, String> map, Calendar day, Calendar first) {
        switch (StringUtils.parseInt(map.get("type"), -1)) {
            case 0: {
                String every = map.get("day");
                if ("workday".equals(every)) {
                    return isDayOfKind(day, "workday");
                }
                return daysBetween(first, day) % StringUtils.parseInt(every, 1) == 0;
            }
            case 1: {
                String days = normalizeDays(map.get("days"));
                String code = DAY_CODES[day.get(Calendar.DAY_OF_WEEK) - 1];
                if (!"all;".equals(days) && !(";" + days).contains(";" + code + ";")) {
                    return false;
                }
                long weeks = (daysBetween(first, day) + daysFromMonday(first)) / 7;
                return weeks % StringUtils.parseInt(map.get("week_index"), 1) == 0;
            }
            case 2: {
                int months = (day.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12
                    + day.get(Calendar.MONTH) - first.get(Calendar.MONTH);
                if (months % StringUtils.parseInt(map.get("month_index"), 1) != 0) {
                    return false;
                }
                int dayOfMonth = StringUtils.parseInt(map.get("month_day_index"), -1);
                return dayOfMonth > 0 ? day.get(Calendar.DAY_OF_MONTH) == dayOfMonth : isIndexedDay(map, day);
            }
            case 3: {
                if (day.get(Calendar.MONTH) != StringUtils.parseInt(map.get("month_index"), -1)) {
                    return false;
                }
                int dayOfMonth = StringUtils.parseInt(map.get("month_day"), -1);
                return dayOfMonth > 0 ? day.get(Calendar.DAY_OF_MONTH) == dayOfMonth : isIndexedDay(map, day);
            }
            default:
                return false;
        }
    }

    /** "The n-th (or last) day of a kind in its month", from weekday_index and weekday. */
    private static boolean isIndexedDay(HashMap<String, String> map, Calendar day) {
        String kind = map.get("weekday");
        if (!isDayOfKind(day, kind)) {
            return false;
        }
        int index = StringUtils.parseInt(map.get("weekday_index"), -1);
        Calendar probe = (Calendar) day.clone();
        if (index == 4) {
            int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = day.get(Calendar.DAY_OF_MONTH) + 1; d <= last; d++) {
                probe.set(Calendar.DAY_OF_MONTH, d);
                if (isDayOfKind(probe, kind)) {
                    return false;
                }
            }
            return true;
        }
        int ordinal = 0;
        for (int d = 1; d <= day.get(Calendar.DAY_OF_MONTH); d++) {
            probe.set(Calendar.DAY_OF_MONTH, d);
            if (isDayOfKind(probe, kind)) {
                ordinal++;
            }
        }
        return ordinal == index + 1;
    }

    private static boolean isDayOfKind(Calendar day, String kind) {
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        if ("everyday".equals(kind)) {
            return true;
        }
        if ("workday".equals(kind)) {
            return !weekend;
        }
        if ("weekend".equals(kind)) {
            return weekend;
        }
        return DAY_CODES[dayOfWeek - 1].equals(kind);
    }

    /** The day list in canonical order ("m;w;"), "all;" for all seven; null when none is known. */
    private static String normalizeDays(String days) {
        if (days == null) {
            return null;
        }
        if (days.trim().equals("all;")) {
            return "all;";
        }
        String list = ";" + days.replace(" ", "") + ";";
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (int i = 1; i <= 7; i++) {
            String code = DAY_CODES[i % 7];
            if (list.contains(";" + code + ";")) {
                out.append(code).append(';');
                count++;
            }
        }
        return count == 0 ? null : count == 7 ? "all;" : out.toString();
    }

    private static Calendar midnight(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Whole calendar days from a to b (both local midnights), daylight saving shifts rounded off. */
    private static long daysBetween(Calendar a, Calendar b) {
        return Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    private static int daysFromMonday(Calendar day) {
        return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static void append(StringBuilder spec, String key, String value) {
        if (spec.length() > 0) {
            spec.append('&');
        }
        spec.append(encode(key)).append('=').append(encode(value));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
