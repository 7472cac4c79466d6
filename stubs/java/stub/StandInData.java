/*
 * Server stand-in (test/run support, not part of the app): the in-memory state of the stand-in
 * server — users, contact groups and memberships, channels/communities, messages, forum messages,
 * notes, marks, notifications — loaded from a JSON data file (see stubs/data/sample.json), and the
 * work behind every endpoint: credential and token checks, registration, community rename and
 * invitations, and the sync that applies the app's queued commands and returns changed rows.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInData {

    /** The literal the app hashes with (kept as the app has it). */
    public static final String SECRET = "APP_SECRET_PLACEHOLDER";
    /** 2010-01-01 UTC: the app's "db time" counts seconds from here. */
    public static final long DB_EPOCH = 1262304000L;

    private long stamp;

    final List<Map<String, Object>> users = new ArrayList<>();
    final List<Map<String, Object>> elements = new ArrayList<>();
    final List<Map<String, Object>> groups = new ArrayList<>();
    final List<Map<String, Object>> removedMembers = new ArrayList<>();
    final List<Map<String, Object>> messages = new ArrayList<>();
    final List<Map<String, Object>> forumMessages = new ArrayList<>();
    /** Earlier versions of edited forum messages (ser, num, version, time, title, text, important, editor_id). */
    final List<Map<String, Object>> forumMessageHistory = new ArrayList<>();
    final List<Map<String, Object>> marks = new ArrayList<>();
    final List<Map<String, Object>> markFolders = new ArrayList<>();
    final List<Map<String, Object>> pinned = new ArrayList<>();
    final List<Map<String, Object>> notes = new ArrayList<>();
    final List<Map<String, Object>> noteHistory = new ArrayList<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final List<Map<String, Object>> counters = new ArrayList<>();
    final List<Map<String, Object>> communities = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, Object> settings = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> blacklists = new HashMap<>();
    final Map<Integer, Set<String>> subscriptions = new HashMap<>();
    final Map<Integer, Set<String>> complexSchemes = new HashMap<>();
    /** "user:inc_id" of a mark created from the app to the mark's server id. */
    final Map<String, Integer> markIncIds = new HashMap<>();
    Map<String, Object> geo = new LinkedHashMap<>();
    Map<String, Object> update = new LinkedHashMap<>();
    String appInfoToken = "";
    /** Pictures uploaded with homepage_save, served under /files/<name>. */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** http://host:port of the running stand-in (set by StandInServer.start), for absolute file links. */
    String baseUrl = "";
    int channelType;
    /** Element type of the services (applications) the services catalog lists. */
    int serviceType = 6;
    /** Materials (news, press releases, articles) published to channels with material_post. */
    final List<Map<String, Object>> materials = new ArrayList<>();
    final List<Object> reservedNames = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static StandInData load(Path file) throws java.io.IOException {
        Map<String, Object> root = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        StandInData d = new StandInData();
        for (Object o : list(root, "users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            d.touch(u);
            d.users.add(u);
            for (Object b : list(u, "blacklist")) {
                d.set(d.blacklists, num(u, "id")).add(((Number) b).intValue());
            }
            for (Object s : list(u, "subscriptions")) {
                d.set(d.subscriptions, num(u, "id")).add((String) s);
            }
        }
        for (Object o : list(root, "elements")) {
            d.elements.add(d.touch((Map<String, Object>) o));
        }
        for (Object o : list(root, "groups")) {
            Map<String, Object> g = d.touch((Map<String, Object>) o);
            g.put("members", new ArrayList<Object>(list(g, "members")));
            d.groups.add(g);
        }
        for (Object o : list(root, "messages")) {
            Map<String, Object> m = d.touch((Map<String, Object>) o);
            m.put("time", dbTime(m.get("time")));
            d.messages.add(m);
        }
        for (Object o : list(root, "forum_messages")) {
            Map<String, Object> m = d.touch((Map<String, Object>) o);
            m.put("time", dbTime(m.get("time")));
            d.forumMessages.add(m);
        }
        for (Object o : list(root, "forum_message_history")) {
            Map<String, Object> h = d.touch((Map<String, Object>) o);
            h.put("time", dbTime(h.get("time")));
            d.forumMessageHistory.add(h);
        }
        for (Object o : list(root, "marks")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Map<String, Object> mark = d.newMark(num(m, "owner"), num(m, "id"));
            mark.put("MRK_SER_ID", num(m, "ser"));
            mark.put("MRK_NUM_ID", num(m, "num"));
            mark.put("MRK_ATT_TYPE", num(m, "att_type"));
            mark.put("MRK_ATT_ID", num(m, "att_id"));
            mark.put("MRK_TYPE", num(m, "type"));
            mark.put("MRK_REMIND", m.get("remind") == null ? 0L : epochTime(m.get("remind")));
            mark.put("MRK_TEXT", str(m, "text"));
            mark.put("MRK_FOLDER_ID", num(m, "folder_id"));
            mark.put("MRK_SCOPE", str(m, "scope"));
            mark.put("MRK_LINK_SER_ID", num(m, "link_ser"));
            mark.put("MRK_LINK_NUM_ID", num(m, "link_num"));
            mark.put("MRK_FAVORITE", flag(m, "favorite") ? 1 : 0);
            d.marks.add(mark);
        }
        for (Object o : list(root, "mark_folders")) {
            d.markFolders.add(d.touch((Map<String, Object>) o));
        }
        for (Object o : list(root, "notes")) {
            Map<String, Object> n = (Map<String, Object>) o;
            Map<String, Object> note = new LinkedHashMap<>();
            note.put("note_id", num(n, "id"));
            note.put("remote_id", num(n, "id"));
            note.put("type", num(n, "type"));
            note.put("kind", num(n, "kind"));
            note.put("value", str(n, "value"));
            note.put("title", str(n, "title"));
            note.put("content", str(n, "content"));
            note.put("text_format", str(n, "text_format"));
            note.put("bg_color", str(n, "bg_color"));
            note.put("deleted", 0);
            note.put("time", dbTime(n.get("time")));
            note.put("_owner", num(n, "owner"));
            note.put("_version", 1);
            d.notes.add(d.touch(note));
        }
        for (Object o : list(root, "notifications")) {
            Map<String, Object> n = d.touch((Map<String, Object>) o);
            n.put("time", dbTime(n.get("time")));
            d.notifications.add(n);
        }
        for (Object o : list(root, "counters")) {
            d.counters.add(d.touch((Map<String, Object>) o));
        }
        for (Object o : list(root, "communities")) {
            Map<String, Object> c = (Map<String, Object>) o;
            c.put("members", new ArrayList<Object>(list(c, "members")));
            d.communities.add(c);
        }
        if (root.get("settings") instanceof Map) {
            d.settings.putAll((Map<String, Object>) root.get("settings"));
        }
        if (root.get("geo") instanceof Map) {
            d.geo = (Map<String, Object>) root.get("geo");
        }
        if (root.get("update") instanceof Map) {
            d.update = (Map<String, Object>) root.get("update");
        }
        d.appInfoToken = root.get("app_info_token") == null ? "" : (String) root.get("app_info_token");
        d.channelType = root.get("channel_type") == null ? 0 : ((Number) root.get("channel_type")).intValue();
        d.serviceType = root.get("service_type") == null ? d.serviceType : ((Number) root.get("service_type")).intValue();
        d.reservedNames.addAll(list(root, "reserved_names"));
        return d;
    }

    // ---------------------------------------------------------------- small helpers

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    static int num(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Integer.parseInt((String) value);
        }
        return 0;
    }

    static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static boolean flag(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return num(map, key) != 0 || "true".equals(value);
    }

    /** Seconds since 2010-01-01 UTC of "yyyy-MM-dd HH:mm" (numbers are taken as they are). */
    static long dbTime(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : epochTime(value) - DB_EPOCH;
    }

    static long epochTime(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return LocalDateTime.parse((String) value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toEpochSecond(ZoneOffset.UTC);
    }

    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> touch(Map<String, Object> row) {
        row.put("_stamp", ++stamp);
        return row;
    }

    private <T> Set<T> set(Map<Integer, Set<T>> sets, int user) {
        return sets.computeIfAbsent(user, k -> new HashSet<>());
    }

    private static Map<String, Object> row(Object... pairs) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // ---------------------------------------------------------------- lookups

    public synchronized Map<String, Object> findUserByEmail(String email) {
        for (Map<String, Object> u : users) {
            if (str(u, "email").equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Map<String, Object> findUser(int id) {
        for (Map<String, Object> u : users) {
            if (num(u, "id") == id) {
                return u;
            }
        }
        return null;
    }

    synchronized Map<String, Object> findElement(int type, int id) {
        if (type == 2) {
            return findUser(id);
        }
        for (Map<String, Object> e : elements) {
            if (num(e, "type") == type && num(e, "id") == id) {
                return e;
            }
        }
        return null;
    }

    private void touchElement(int type, int id) {
        Map<String, Object> e = findElement(type, id);
        if (e != null) {
            touch(e);
        }
    }

    private Map<String, Object> ownGroup(int owner, int id) {
        for (Map<String, Object> g : groups) {
            if (num(g, "id") == id && num(g, "owner") == owner && !flag(g, "deleted")) {
                return g;
            }
        }
        return null;
    }

    public synchronized Map<String, Object> findCommunity(int id) {
        for (Map<String, Object> c : communities) {
            if (num(c, "id") == id) {
                return c;
            }
        }
        return null;
    }

    public synchronized List<Map<String, Object>> notificationsOf(int user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            if (num(n, "user") == user) {
                result.add(n);
            }
        }
        return result;
    }

    public synchronized List<Map<String, Object>> marksOf(int user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> m : marks) {
            if (num(m, "_owner") == user) {
                result.add(m);
            }
        }
        return result;
    }

    public synchronized Map<String, Object> findNote(int id) {
        for (Map<String, Object> n : notes) {
            if (num(n, "remote_id") == id) {
                return n;
            }
        }
        return null;
    }

    private int nextId(List<Map<String, Object>> rows, String key) {
        int max = 0;
        for (Map<String, Object> r : rows) {
            max = Math.max(max, num(r, key));
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- registration endpoints

    /** E-mail check: the token is md5("app" + S + email + S + time). */
    public synchronized Map<String, Object> checkEmail(String email, String token, String time) {
        String expected = md5Hex("app" + SECRET + email + SECRET + time);
        if (!expected.equals(token)) {
            return row("error", "Неверный токен");
        }
        Map<String, Object> u = findUserByEmail(email);
        if (u == null) {
            return row();
        }
        return row("user", row("id", num(u, "id"), "name", str(u, "name")), "site_online", str(u, "site_online"));
    }

    /** The HTML option list of a geography level, or null when the level is unknown. */
    @SuppressWarnings("unchecked")
    public synchronized String geoOptions(String level, String key, String placeholder) {
        Object levelMap = geo.get(level);
        if (!(levelMap instanceof Map) || !(((Map<String, Object>) levelMap).get(key) instanceof List)) {
            return null;
        }
        StringBuilder html = new StringBuilder("<select>\n<option value=\"\">").append(placeholder).append("</option>\n");
        for (Object o : (List<Object>) ((Map<String, Object>) levelMap).get(key)) {
            Map<String, Object> item = (Map<String, Object>) o;
            html.append("<option value=\"").append(num(item, "id")).append("\">").append(str(item, "name")).append("</option>\n");
        }
        return html.append("</select>").toString();
    }

    @SuppressWarnings("unchecked")
    private boolean geoHas(String level, String key) {
        Object levelMap = geo.get(level);
        return levelMap instanceof Map && ((Map<String, Object>) levelMap).get(key) instanceof List;
    }

    @SuppressWarnings("unchecked")
    private boolean geoContains(String level, String key, String id) {
        if (!geoHas(level, key)) {
            return false;
        }
        for (Object o : (List<Object>) ((Map<String, Object>) geo.get(level)).get(key)) {
            if (String.valueOf(num((Map<String, Object>) o, "id")).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Registration: key = md5(S + S + time); per-field errors, or a new user. */
    public synchronized Map<String, Object> register(Map<String, String> form, String time, String key, String area) {
        LinkedHashMap<String, Object> errors = new LinkedHashMap<>();
        if (!md5Hex(SECRET + SECRET + time).equals(key)) {
            errors.put("key", "Неверный ключ запроса");
            return row("result", "false", "errors", errors);
        }
        String email = form.getOrDefault("reg[email]", "").trim();
        String password = form.getOrDefault("reg[password]", "");
        if (email.isEmpty()) {
            errors.put("email", "Введите email");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "Неправильный email");
        } else if (findUserByEmail(email) != null) {
            errors.put("email", "Этот email уже зарегистрирован");
        }
        // The rule the registration form states under the password field.
        if (!password.matches("[A-Za-z0-9_-]{8,20}")) {
            errors.put("password", "Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис, длина от 8 до 20 символов");
        }
        if (!password.equals(form.getOrDefault("reg[password2]", ""))) {
            errors.put("password2", "Пароли не совпадают");
        }
        if (form.getOrDefault("reg[name]", "").trim().isEmpty()) {
            errors.put("name", "Введите имя");
        }
        if (form.getOrDefault("reg[familia]", "").trim().isEmpty()) {
            errors.put("familia", "Введите фамилию");
        }
        String phone = form.getOrDefault("reg[mobile_phone_country]", "") + form.getOrDefault("reg[mobile_phone_sity]", "")
            + form.getOrDefault("reg[mobile_phone_phone]", "");
        if (phone.isEmpty()) {
            errors.put("mobile_phone", "Введите номер мобильного телефона");
        } else if (!phone.matches("\\+?[0-9 ()-]{5,}")) {
            errors.put("mobile_phone", "Неправильный номер телефона");
        }
        String day = form.getOrDefault("reg[birth_day]", "");
        String month = form.getOrDefault("reg[birth_month]", "");
        String year = form.getOrDefault("reg[birth_year]", "");
        if (!(day + month + year).isEmpty()) {
            try {
                java.time.LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            } catch (RuntimeException e) {
                errors.put("birthday", "Неправильная дата рождения");
            }
        }
        String sex = form.getOrDefault("reg[sex]", "");
        if (!sex.isEmpty() && !sex.equals("M") && !sex.equals("F")) {
            errors.put("sex", "Неправильно указан пол");
        }
        String country = form.getOrDefault("reg[country]", "");
        String region = form.getOrDefault("reg[region]", "");
        String part = form.getOrDefault("reg[region_part]", "");
        String city = form.getOrDefault("reg[sity]", "");
        if (country.isEmpty() || country.equals("0")) {
            errors.put("country", "Выберите страну");
        } else if (geoHas("regions", country) && !geoContains("regions", country, region)) {
            errors.put("region", "Выберите регион");
        } else if (geoHas("region_parts", region) && !geoContains("region_parts", region, part)) {
            errors.put("region_part", "Выберите район");
        } else {
            String cityKey = geoHas("region_parts", region) ? region + "/" + part : region;
            if (geoHas("cities", cityKey) && !geoContains("cities", cityKey, city)) {
                errors.put("sity", "Выберите город");
            }
        }
        if (!errors.isEmpty()) {
            return row("result", "false", "errors", errors);
        }
        Map<String, Object> user = row("id", nextId(users, "id"), "email", email, "password", password,
            "name", (form.get("reg[name]").trim() + " " + form.get("reg[familia]").trim()), "ex_status", "",
            "online", false, "area", area, "sex", sex);
        users.add(touch(user));
        int system = nextId(groups, "id");
        groups.add(touch(row("id", system, "owner", num(user, "id"), "name", "Прочие контакты", "position", 0,
            "system", true, "members", new ArrayList<Object>())));
        return row("result", "true");
    }

    // ---------------------------------------------------------------- community endpoints

    /** Rename of a community's unique name by its owner; errors in the server's English. */
    public synchronized Map<String, Object> renameCommunity(int user, int communityId, String name) {
        Map<String, Object> c = findCommunity(communityId);
        if (c == null) {
            return row("status", "false", "error", "community not found");
        }
        if (num(c, "owner") != user) {
            return row("status", "false", "error", "access denied");
        }
        // The rule the rename screen states: at least 8 Latin letters, digits and hyphens.
        if (name.length() < 8) {
            return row("status", "false", "error", "the unique name is too short");
        }
        if (name.length() > 32) {
            return row("status", "false", "error", "the unique name is too long");
        }
        if (!name.matches("[A-Za-z0-9-]+")) {
            return row("status", "false", "error", "invalid unique name");
        }
        if (reservedNames.contains(name)) {
            return row("status", "false", "error", "the unique name is not available");
        }
        for (Map<String, Object> other : communities) {
            if (other != c && name.equals(str(other, "unique_name"))) {
                return row("status", "false", "error", "the unique name is already in use");
            }
        }
        c.put("unique_name", name);
        touchElement(num(c, "type"), communityId);
        return row("status", "true", "unique_name", name);
    }

    /** Invitations: each entry (e-mail or user id) gets true when a user was found and invited. */
    public synchronized Map<String, Object> invite(int communityId, int from, String usersList) {
        Map<String, Object> c = findCommunity(communityId);
        if (c == null) {
            return row("error", "Сообщество не найдено");
        }
        if (num(c, "owner") != from && !list(c, "members").contains((long) from)) {
            return row("error", "Нет прав на приглашение в это сообщество");
        }
        LinkedHashMap<String, Object> results = new LinkedHashMap<>();
        Map<String, Object> community = findElement(num(c, "type"), communityId);
        String title = community == null ? str(c, "unique_name") : str(community, "name");
        for (String entry : usersList.split(",")) {
            String e = entry.trim();
            if (e.isEmpty()) {
                continue;
            }
            Map<String, Object> u = e.matches("\\d+") ? findUser(Integer.parseInt(e)) : findUserByEmail(e);
            boolean ok = u != null && !list(c, "members").contains((long) num(u, "id"));
            if (ok) {
                notifications.add(touch(row("id", nextId(notifications, "id"), "user", num(u, "id"),
                    "text", "Приглашение в сообщество «" + title + "»", "important", 1, "time",
                    System.currentTimeMillis() / 1000L - DB_EPOCH, "url", "", "read", 0, "deleted", 0)));
            }
            results.put(e, row("result", ok ? "true" : "false"));
        }
        return row("users", results);
    }

    /** A channel made on the web page: a new element the creator is subscribed to. */
    public synchronized Map<String, Object> createChannel(int user, String name) {
        Map<String, Object> channel = row("type", channelType, "id", nextId(elements, "id"), "name", name,
            "ex_status", "", "owner", user);
        elements.add(touch(channel));
        set(subscriptions, user).add(channelType + ":" + num(channel, "id"));
        return channel;
    }

    // ---------------------------------------------------------------- users catalog

    /**
     * One page of the users catalog for the signed-in user: users whose name, status or company
     * contains the query (any case), by name; "more" when further pages follow.
     */
    public synchronized Map<String, Object> usersCatalog(Map<String, Object> request) {
        Map<String, Object> user = findUserByEmail(str(request, "login"));
        if (user == null || !str(user, "password").equals(str(request, "password"))) {
            return row("error", "Неверный логин или пароль");
        }
        int me = num(user, "id");
        Set<Integer> contacts = new HashSet<>();
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") == me && !flag(g, "deleted")) {
                for (Object m : list(g, "members")) {
                    contacts.add(((Number) m).intValue());
                }
            }
        }
        String query = str(request, "query").trim().toLowerCase(java.util.Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> u : users) {
            Map<String, Object> props = u.get("props") instanceof Map ? (Map<String, Object>) u.get("props") : row();
            String company = str(props, "company");
            String text = (str(u, "name") + "\n" + str(u, "ex_status") + "\n" + company).toLowerCase(java.util.Locale.ROOT);
            if (text.contains(query)) {
                found.add(row("id", num(u, "id"), "public_id", num(u, "public_id"), "revision", num(u, "revision"),
                    "name", str(u, "name"), "avatar_url", str(u, "avatar_url"), "ex_status", str(u, "ex_status"),
                    "company", company, "in_contacts", contacts.contains(num(u, "id"))));
            }
        }
        found.sort((a, b) -> str(a, "name").compareTo(str(b, "name")));
        int offset = Math.min(Math.max(0, num(request, "offset")), found.size());
        int limit = num(request, "limit") > 0 ? num(request, "limit") : 20;
        int end = Math.min(found.size(), offset + limit);
        return row("items", new ArrayList<Object>(found.subList(offset, end)), "more", end < found.size());
    }

    /**
     * One page of the channels or services catalog (elements of the given type) for the signed-in
     * user: those not deleted that the user has not subscribed to or added yet, whose name, status
     * or provider (props.provider) contains the query (any case), by name; "more" when further pages follow.
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> elementsCatalog(int type, Map<String, Object> request) {
        Map<String, Object> user = findUserByEmail(str(request, "login"));
        if (user == null || !str(user, "password").equals(str(request, "password"))) {
            return row("error", "Неверный логин или пароль");
        }
        int me = num(user, "id");
        String query = str(request, "query").trim().toLowerCase(java.util.Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : elements) {
            if (num(e, "type") != type || (num(e, "flags") & 1) != 0 || set(subscriptions, me).contains(type + ":" + num(e, "id"))) {
                continue;
            }
            Map<String, Object> props = e.get("props") instanceof Map ? (Map<String, Object>) e.get("props") : row();
            String provider = str(props, "provider");
            String text = (str(e, "name") + "\n" + str(e, "ex_status") + "\n" + provider).toLowerCase(java.util.Locale.ROOT);
            if (text.contains(query)) {
                found.add(row("type", type, "id", num(e, "id"), "public_id", num(e, "public_id"), "revision", num(e, "revision"),
                    "name", str(e, "name"), "ex_status", str(e, "ex_status"), "avatar_url", str(e, "avatar_url"),
                    "provider", provider));
            }
        }
        found.sort((a, b) -> str(a, "name").compareTo(str(b, "name")));
        int offset = Math.min(Math.max(0, num(request, "offset")), found.size());
        int limit = num(request, "limit") > 0 ? num(request, "limit") : 20;
        int end = Math.min(found.size(), offset + limit);
        return row("items", new ArrayList<Object>(found.subList(offset, end)), "more", end < found.size());
    }

    /** The materials published to element type:id, oldest first. */
    public synchronized List<Map<String, Object>> materialsOf(int type, int id) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> m : materials) {
            if (num(m, "type") == type && num(m, "id") == id) {
                result.add(m);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- sync

    /** One sync round of the app: login check, queued commands, then every row changed after since. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> sync(Map<String, Object> request) {
        Map<String, Object> user = findUserByEmail(str(request, "login"));
        if (user == null || !str(user, "password").equals(str(request, "password"))) {
            return row("error", "Неверный логин или пароль");
        }
        int me = num(user, "id");
        long since = request.get("since") instanceof Number ? ((Number) request.get("since")).longValue() : 0;
        Set<String> forced = new HashSet<>();
        List<Object> results = new ArrayList<>();
        for (Object o : list(request, "commands")) {
            Map<String, Object> command = (Map<String, Object>) o;
            Map<String, Object> payload = command.get("payload") instanceof Map
                ? (Map<String, Object>) command.get("payload") : new LinkedHashMap<>();
            Map<String, Object> result = row("id", command.get("id"), "status", 0, "error", "");
            String error;
            try {
                error = apply(me, str(command, "name"), payload, result, forced);
            } catch (RuntimeException e) {
                error = "Ошибка сервера: " + e.getMessage();
            }
            if (error != null) {
                result.put("status", 1);
                result.put("error", error);
            }
            results.add(result);
        }
        return row("user_id", me, "stamp", stamp, "results", results, "changes", changes(me, since, forced));
    }

    /** Applies one command; returns null when done, else the error text. */
    private String apply(int me, String name, Map<String, Object> p, Map<String, Object> result, Set<String> forced) {
        switch (name) {
            case "group_add_user":
                return addMember(me, ownGroup(me, num(p, "group_id")), num(p, "user_id"));
            case "group_new_add_user":
                return addMember(me, newGroup(me, str(p, "title")), num(p, "user_id"));
            case "group_remove_user":
                return removeMember(me, ownGroup(me, num(p, "group_id")), num(p, "user_id"));
            case "group_move_user": {
                String error = removeMember(me, ownGroup(me, num(p, "from_group_id")), num(p, "user_id"));
                return error != null ? error : addMember(me, ownGroup(me, num(p, "to_group_id")), num(p, "user_id"));
            }
            case "group_new_move_user": {
                String error = removeMember(me, ownGroup(me, num(p, "from_group_id")), num(p, "user_id"));
                return error != null ? error : addMember(me, newGroup(me, str(p, "title")), num(p, "user_id"));
            }
            case "group_move":
                return moveGroup(me, num(p, "group_id"), flag(p, "up"), flag(p, "to_edge"));
            case "group_delete":
                return deleteGroup(me, num(p, "group_id"));
            case "group_rename": {
                Map<String, Object> g = ownGroup(me, num(p, "group_id"));
                if (g == null) {
                    return "Группа не найдена";
                }
                if (str(p, "title").trim().isEmpty()) {
                    return "Пустое название группы";
                }
                g.put("name", str(p, "title").trim());
                touch(g);
                return null;
            }
            case "blacklist_set": {
                if (findUser(num(p, "user_id")) == null) {
                    return "Пользователь не найден";
                }
                if (flag(p, "add")) {
                    set(blacklists, me).add(num(p, "user_id"));
                } else {
                    set(blacklists, me).remove(num(p, "user_id"));
                }
                touchElement(2, num(p, "user_id"));
                return null;
            }
            case "blacklist_clear":
                for (Integer u : set(blacklists, me)) {
                    touchElement(2, u);
                }
                set(blacklists, me).clear();
                return null;
            case "report_user":
                if (findUser(num(p, "user_id")) == null) {
                    return "Пользователь не найден";
                }
                reports.add(row("from", me, "user_id", num(p, "user_id"), "reason", str(p, "reason")));
                return null;
            case "subscribe":
            case "service_toggle": {
                if (findElement(num(p, "type"), num(p, "id")) == null) {
                    return "Элемент не найден";
                }
                String key = num(p, "type") + ":" + num(p, "id");
                if (flag(p, name.equals("subscribe") ? "subscribe" : "add")) {
                    set(subscriptions, me).add(key);
                } else {
                    set(subscriptions, me).remove(key);
                }
                touchElement(num(p, "type"), num(p, "id"));
                return null;
            }
            case "complex_scheme": {
                String key = num(p, "type") + ":" + num(p, "id");
                if (flag(p, "enabled")) {
                    set(complexSchemes, me).add(key);
                } else {
                    set(complexSchemes, me).remove(key);
                }
                touchElement(num(p, "type"), num(p, "id"));
                return null;
            }
            case "read_all":
                for (Map<String, Object> c : counters) {
                    if (num(c, "user") == me && num(c, "type") == num(p, "type") && num(c, "id") == num(p, "id")) {
                        c.put("new_value", 0);
                        touch(c);
                    }
                }
                for (Map<String, Object> m : messages) {
                    if (num(p, "type") == 2 && num(m, "to") == me && num(m, "from") == num(p, "id") && num(m, "status") == 0) {
                        m.put("status", 1);
                        touch(m);
                    }
                }
                // The element's feed is read as well.
                for (Map<String, Object> m : forumMessages) {
                    if (num(m, "forum_type") == num(p, "type") && num(m, "forum_id") == num(p, "id") && num(m, "unread") != 0) {
                        m.put("unread", 0);
                        touch(m);
                    }
                }
                return null;
            case "mark_create": {
                int id = nextId(marks, "MRK_ID");
                Map<String, Object> mark = newMark(me, id);
                mark.put("MRK_SER_ID", num(p, "ser_id"));
                mark.put("MRK_NUM_ID", num(p, "num_id"));
                mark.put("MRK_ATT_TYPE", num(p, "type"));
                mark.put("MRK_ATT_ID", num(p, "id"));
                mark.put("MRK_TEXT", str(p, "text"));
                mark.put("MRK_TYPE", num(p, "flag"));
                mark.put("MRK_REMIND", num(p, "reminder"));
                mark.put("MRK_FOLDER_ID", num(p, "folder_id"));
                mark.put("MRK_CATEGORY", num(p, "category"));
                mark.put("MRK_ACCOUNT_ID", num(p, "account_id"));
                mark.put("MRK_TYPE_VALUE", num(p, "type_value"));
                mark.put("MRK_SCOPE", str(p, "scope"));
                marks.add(mark);
                markIncIds.put(me + ":" + num(p, "inc_id"), id);
                result.put("mark_id", id);
                return null;
            }
            case "mark_update": {
                Map<String, Object> mark = ownMark(me, p);
                if (mark == null) {
                    return "Пометка не найдена";
                }
                if (p.containsKey("text")) {
                    mark.put("MRK_TEXT", str(p, "text"));
                }
                if (p.containsKey("flag")) {
                    mark.put("MRK_TYPE", num(p, "flag"));
                }
                if (p.containsKey("reminder")) {
                    mark.put("MRK_REMIND", num(p, "reminder"));
                    mark.put("MRK_ALERT", 0);
                }
                touch(mark);
                return null;
            }
            case "mark_delete": {
                Map<String, Object> mark = ownMark(me, p);
                if (mark == null) {
                    return "Пометка не найдена";
                }
                mark.put("MRK_STATUS", -1);
                touch(mark);
                return null;
            }
            case "mark_alarm_code":
            case "mark_favorite": {
                boolean found = false;
                for (Map<String, Object> mark : marks) {
                    if (num(mark, "_owner") == me && num(mark, "MRK_SER_ID") == num(p, "ser_id")
                        && num(mark, "MRK_NUM_ID") == num(p, "num_id") && num(mark, "MRK_STATUS") >= 0) {
                        setMarkMessageFields(mark, name, p);
                        found = true;
                    }
                }
                if (!found && name.equals("mark_favorite") && flag(p, "favorite")) {
                    Map<String, Object> mark = newMark(me, nextId(marks, "MRK_ID"));
                    mark.put("MRK_SER_ID", num(p, "ser_id"));
                    mark.put("MRK_NUM_ID", num(p, "num_id"));
                    setMarkMessageFields(mark, name, p);
                    marks.add(mark);
                    found = true;
                }
                return found || name.equals("mark_favorite") ? null : "Пометка не найдена";
            }
            case "pinned_set": {
                pinned.removeIf(r -> num(r, "_owner") == me && num(r, "chat_id") == num(p, "chat_id") && num(r, "msg_id") == num(p, "msg_id"));
                pinned.add(touch(row("chat_id", num(p, "chat_id"), "msg_id", num(p, "msg_id"), "deleted",
                    flag(p, "pinned") ? 0 : 1, "_owner", me)));
                return null;
            }
            case "note_change":
                return changeNote(me, p);
            case "homepage_save":
                return saveHomepage(p);
            case "forum_post":
                return postForumMessage(me, p, result);
            case "material_post":
                return postMaterial(me, p, result);
            case "read":
                for (Map<String, Object> m : forumMessages) {
                    if (num(m, "forum_type") == num(p, "type") && num(m, "forum_id") == num(p, "id") && num(m, "ser") == num(p, "ser")
                        && num(m, "num") == num(p, "num") && num(m, "unread") != 0) {
                        m.put("unread", 0);
                        touch(m);
                        lowerFeedCounter(me, num(p, "type"), num(p, "id"));
                    }
                }
                return null;
            case "element_info":
                if (findElement(num(p, "type"), num(p, "id")) == null && !(num(p, "type") == -1 && ownGroup(me, num(p, "id")) != null)
                    && !(num(p, "type") == -10 && findNote(num(p, "id")) != null)) {
                    return "Элемент не найден";
                }
                forced.add(num(p, "type") + ":" + num(p, "id"));
                return null;
            default:
                return "Неизвестная команда " + name;
        }
    }

    /** One unread message fewer on the user's feed counter (kind 2) of element type:id. */
    private void lowerFeedCounter(int me, int type, int id) {
        for (Map<String, Object> c : counters) {
            if (num(c, "user") == me && num(c, "type") == type && num(c, "id") == id && num(c, "kind") == 2 && num(c, "new_value") > 0) {
                c.put("new_value", num(c, "new_value") - 1);
                touch(c);
            }
        }
    }

    /**
     * forum_post{type,id,action,ser,num,title,text,important}: action 1 edits message ser:num of the
     * feed of element type:id (own messages only; the old version goes to the history), any other
     * action adds a new message from the user. The result names the message's ser and num.
     */
    private String postForumMessage(int me, Map<String, Object> p, Map<String, Object> result) {
        if (findElement(num(p, "type"), num(p, "id")) == null) {
            return "Элемент не найден";
        }
        if (str(p, "text").trim().isEmpty()) {
            return "Пустое сообщение";
        }
        long now = System.currentTimeMillis() / 1000L - DB_EPOCH;
        Map<String, Object> target = null;
        if (num(p, "action") == 1) {
            for (Map<String, Object> m : forumMessages) {
                if (num(m, "forum_type") == num(p, "type") && num(m, "forum_id") == num(p, "id") && num(m, "ser") == num(p, "ser")
                    && num(m, "num") == num(p, "num")) {
                    target = m;
                }
            }
            if (target == null) {
                return "Сообщение не найдено";
            }
            if (num(target, "sender_type") != 2 || num(target, "sender_id") != me) {
                return "Можно изменять только свои сообщения";
            }
            int version = 1;
            for (Map<String, Object> h : forumMessageHistory) {
                if (num(h, "ser") == num(target, "ser") && num(h, "num") == num(target, "num")) {
                    version = Math.max(version, num(h, "version") + 1);
                }
            }
            forumMessageHistory.add(touch(row("ser", num(target, "ser"), "num", num(target, "num"), "version", version,
                "time", target.containsKey("_edited") ? target.get("_edited") : target.get("time"), "title", str(target, "title"),
                "text", str(target, "text"), "important", num(target, "important"), "editor_id", me)));
            // The post keeps its time; the replaced version's time is when it was written.
            target.put("_edited", now);
        } else {
            int ser = 10;
            for (Map<String, Object> m : forumMessages) {
                ser = Math.max(ser, num(m, "ser"));
            }
            int next = 0;
            for (Map<String, Object> m : forumMessages) {
                next = num(m, "ser") == ser ? Math.max(next, num(m, "num")) : next;
            }
            target = row("ser", ser, "num", next + 1, "forum_type", num(p, "type"), "forum_id", num(p, "id"), "topic_id", next + 1,
                "sender_type", 2, "sender_id", me, "author_id", 0, "time", now, "unread", 0, "deleted", 0);
            forumMessages.add(target);
        }
        target.put("title", str(p, "title").trim());
        target.put("text", str(p, "text"));
        target.put("important", flag(p, "important") ? 1 : 0);
        touch(target);
        result.put("ser", num(target, "ser"));
        result.put("num", num(target, "num"));
        return null;
    }

    /**
     * material_post{type,id,kind,title,text,pin_top,visible_all,author_type,author_id,clear_tags,
     * source_url,source_name,close_comments,post_time,photo_data,attachments[{name,data}]}: a news
     * item, press release or article for the feed of element type:id, by its owner or an editor (for
     * a community its owner and members). It is kept in materials and appears in the feed as a forum
     * message from the chosen author (the element or the user) at post_time (epoch s; 0 now), pinned
     * ones important, the photo and files (base64) as a [files_json] block of /files/ links. The
     * result names the message's ser and num.
     */
    private String postMaterial(int me, Map<String, Object> p, Map<String, Object> result) {
        int type = num(p, "type");
        int id = num(p, "id");
        Map<String, Object> element = findElement(type, id);
        if (element == null) {
            return "Канал не найден";
        }
        Map<String, Object> community = findCommunity(id);
        boolean editor = num(element, "owner") == me || list(element, "editors").contains((long) me)
            || (community != null && num(community, "type") == type
                && (num(community, "owner") == me || list(community, "members").contains((long) me)));
        if (!editor) {
            return "Нет прав на публикацию в этом канале";
        }
        String kind = str(p, "kind");
        if (!kind.equals("news") && !kind.equals("press_release") && !kind.equals("article")) {
            return "Неизвестный тип материала";
        }
        String title = str(p, "title").trim();
        String text = flag(p, "clear_tags") ? str(p, "text").replaceAll("<[^>]*>", "") : str(p, "text");
        if (title.isEmpty()) {
            return "Не задан заголовок";
        }
        if (text.trim().isEmpty()) {
            return "Пустой текст материала";
        }
        String sourceUrl = str(p, "source_url").trim();
        String sourceName = str(p, "source_name").trim();
        if (!sourceUrl.isEmpty() && !sourceUrl.matches("https?://\\S+")) {
            return "Неверная ссылка на источник";
        }
        int authorType = num(p, "author_type");
        int authorId = num(p, "author_id");
        if (!(authorType == 2 && authorId == me) && !(authorType == type && authorId == id)) {
            return "Этот автор недоступен";
        }
        long now = System.currentTimeMillis() / 1000L;
        long postTime = num(p, "post_time");
        if (postTime > 0 && postTime < now - 60) {
            return "Время публикации уже прошло";
        }
        List<Object> files = new ArrayList<>();
        List<Object> parts = new ArrayList<>();
        if (!str(p, "photo_data").isEmpty()) {
            parts.add(row("name", "Фото.jpg", "data", str(p, "photo_data")));
        }
        parts.addAll(list(p, "attachments"));
        for (Object o : parts) {
            @SuppressWarnings("unchecked")
            Map<String, Object> part = o instanceof Map ? (Map<String, Object>) o : row();
            byte[] bytes;
            try {
                bytes = java.util.Base64.getDecoder().decode(str(part, "data"));
            } catch (IllegalArgumentException e) {
                return "Файл передан с ошибкой: " + str(part, "name");
            }
            String name = str(part, "name").isEmpty() ? "file" : str(part, "name");
            int dot = name.lastIndexOf('.');
            String stored = "material_" + (uploads.size() + 1) + (dot >= 0 ? name.substring(dot) : "");
            uploads.put(stored, bytes);
            files.add(row("file_name", name, "file_url", "/files/" + stored, "file_size", bytes.length,
                "file_ext", dot >= 0 ? name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) : ""));
        }
        StringBuilder body = new StringBuilder(text.trim());
        if (!sourceName.isEmpty() || !sourceUrl.isEmpty()) {
            body.append("\n\nИсточник: ").append((sourceName + " " + sourceUrl).trim());
        }
        if (!files.isEmpty()) {
            body.append("[files_json]").append(Json.write(row("files", files))).append("[/files_json]");
        }
        int ser = 10;
        for (Map<String, Object> m : forumMessages) {
            ser = Math.max(ser, num(m, "ser"));
        }
        int next = 0;
        for (Map<String, Object> m : forumMessages) {
            next = num(m, "ser") == ser ? Math.max(next, num(m, "num")) : next;
        }
        Map<String, Object> message = row("ser", ser, "num", next + 1, "forum_type", type, "forum_id", id, "topic_id", next + 1,
            "sender_type", authorType, "sender_id", authorId, "author_id", 0, "time", (postTime > 0 ? postTime : now) - DB_EPOCH,
            "title", title, "text", body.toString(), "important", flag(p, "pin_top") ? 1 : 0, "unread", 0, "deleted", 0);
        forumMessages.add(touch(message));
        materials.add(row("type", type, "id", id, "kind", kind, "title", title, "text", text, "pin_top", flag(p, "pin_top"),
            "visible_all", flag(p, "visible_all"), "author_type", authorType, "author_id", authorId,
            "clear_tags", flag(p, "clear_tags"), "source_url", sourceUrl, "source_name", sourceName,
            "close_comments", flag(p, "close_comments"), "post_time", postTime, "files", files, "ser", ser, "num", next + 1,
            "user", me));
        result.put("ser", ser);
        result.put("num", next + 1);
        return null;
    }

    private Map<String, Object> newMark(int owner, int id) {
        Map<String, Object> mark = row("MRK_SER_ID", 0, "MRK_NUM_ID", 0, "MRK_ID", id, "MRK_ATT_ID", 0, "MRK_ATT_TYPE", 0,
            "MRK_ACCOUNT_ID", owner, "MRK_CATEGORY", 0, "MRK_ALERT", 0, "MRK_STATUS", 0, "MRK_TYPE", 0, "MRK_REMIND", 0,
            "MRK_TEXT", "", "MRK_TYPE_VALUE", 0, "MRK_ALARM_CODE", "", "MRK_FAVORITE", 0, "MRK_FOLDER_ID", 0,
            "MRK_LINK_TYPE", 0, "MRK_LINK_SER_ID", 0, "MRK_LINK_NUM_ID", 0, "MRK_LINK_URL", "", "MRK_SCOPE", "",
            "_owner", owner);
        return touch(mark);
    }

    private void setMarkMessageFields(Map<String, Object> mark, String name, Map<String, Object> p) {
        if (name.equals("mark_alarm_code")) {
            mark.put("MRK_ALARM_CODE", str(p, "code"));
        } else {
            mark.put("MRK_FAVORITE", flag(p, "favorite") ? 1 : 0);
            mark.put("MRK_LINK_TYPE", num(p, "link_type"));
            mark.put("MRK_LINK_SER_ID", num(p, "link_ser"));
            mark.put("MRK_LINK_NUM_ID", num(p, "link_num"));
        }
        touch(mark);
    }

    private Map<String, Object> ownMark(int me, Map<String, Object> p) {
        int id = num(p, "mark_id");
        if (id <= 0) {
            Integer mapped = markIncIds.get(me + ":" + num(p, "inc_id"));
            id = mapped == null ? -1 : mapped;
        }
        for (Map<String, Object> mark : marks) {
            if (num(mark, "MRK_ID") == id && num(mark, "_owner") == me) {
                return mark;
            }
        }
        return null;
    }

    private Map<String, Object> newGroup(int me, String title) {
        if (title.trim().isEmpty()) {
            return null;
        }
        int position = 0;
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") == me && !flag(g, "deleted")) {
                position = Math.max(position, num(g, "position") + 1);
            }
        }
        Map<String, Object> g = row("id", nextId(groups, "id"), "owner", me, "name", title.trim(), "position", position,
            "system", false, "members", new ArrayList<Object>());
        groups.add(touch(g));
        return g;
    }

    private String addMember(int me, Map<String, Object> group, int user) {
        if (group == null) {
            return "Группа не найдена";
        }
        if (findUser(user) == null) {
            return "Пользователь не найден";
        }
        List<Object> members = list(group, "members");
        if (members.contains((long) user)) {
            return "Пользователь уже в этой группе";
        }
        members.add((long) user);
        removedMembers.removeIf(r -> num(r, "group_id") == num(group, "id") && num(r, "user_id") == user);
        touch(group);
        touchElement(2, user);
        return null;
    }

    private String removeMember(int me, Map<String, Object> group, int user) {
        if (group == null) {
            return "Группа не найдена";
        }
        if (!list(group, "members").remove((Object) (long) user)) {
            return "Пользователя нет в этой группе";
        }
        removedMembers.add(touch(row("group_id", num(group, "id"), "user_id", user, "deleted", 1, "_owner", me)));
        touch(group);
        touchElement(2, user);
        return null;
    }

    /** Up/down by one, or to the first/last place after the main group; positions are renumbered 0..n-1. */
    private String moveGroup(int me, int groupId, boolean up, boolean toEdge) {
        List<Map<String, Object>> own = new ArrayList<>();
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") == me && !flag(g, "deleted")) {
                own.add(g);
            }
        }
        own.sort((a, b) -> Integer.compare(num(a, "position"), num(b, "position")));
        Map<String, Object> group = ownGroup(me, groupId);
        if (group == null) {
            return "Группа не найдена";
        }
        int index = own.indexOf(group);
        // The first group is the main one: it keeps its place, so "to the start" means second.
        int target = toEdge ? (up ? 1 : own.size() - 1) : (up ? index - 1 : index + 1);
        if (index == 0 || target < 1 || target >= own.size()) {
            return "Группу нельзя переместить дальше";
        }
        own.remove(index);
        own.add(target, group);
        for (int i = 0; i < own.size(); i++) {
            if (num(own.get(i), "position") != i) {
                own.get(i).put("position", i);
                touch(own.get(i));
            }
        }
        return null;
    }

    /** The group's members move to the owner's system group ("Прочие контакты"). */
    private String deleteGroup(int me, int groupId) {
        Map<String, Object> group = ownGroup(me, groupId);
        if (group == null) {
            return "Группа не найдена";
        }
        if (flag(group, "system")) {
            return "Эту группу удалить нельзя";
        }
        Map<String, Object> system = null;
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") == me && flag(g, "system") && !flag(g, "deleted")) {
                system = g;
            }
        }
        for (Object member : new ArrayList<>(list(group, "members"))) {
            int user = ((Number) member).intValue();
            removeMember(me, group, user);
            if (system != null && !list(system, "members").contains((long) user)) {
                addMember(me, system, user);
            }
        }
        group.put("deleted", true);
        touch(group);
        return null;
    }

    /**
     * The start page an administrator edited (ActivityEditAdminStartpage): stored in the settings
     * every user gets; homepage_mode is "links" for the standard page or one not enabled for Android, else "app_url"
     * (for an application, homepage_app_url is the stand-in's page of that service, /apps/type/id). A picture
     * sent as background_data (base64) is kept and linked as homepage_background_url.
     */
    private String saveHomepage(Map<String, Object> p) {
        String type = str(p, "type");
        if (!type.equals("standard") && !type.equals("url") && !type.equals("application")) {
            return "Неизвестный тип домашней страницы";
        }
        if (flag(p, "enabled") && type.equals("url") && !str(p, "app_url").matches("https?://.+")) {
            return "Неверный адрес домашней страницы";
        }
        String background = str(p, "background_url");
        if (!str(p, "background_data").isEmpty()) {
            String name = "homepage_bg_" + (uploads.size() + 1) + ".jpg";
            uploads.put(name, java.util.Base64.getDecoder().decode(str(p, "background_data")));
            background = baseUrl + "/files/" + name;
        }
        settings.put("homepage_info", str(p, "info"));
        settings.put("homepage_name", str(p, "name"));
        settings.put("homepage_android", flag(p, "android") ? "1" : "0");
        settings.put("homepage_ios", flag(p, "ios") ? "1" : "0");
        settings.put("homepage_enabled", flag(p, "enabled") ? "1" : "0");
        settings.put("homepage_type", type);
        // A page not in use (enabled off) or not for Android leaves this app the standard one.
        settings.put("homepage_mode", type.equals("standard") || !flag(p, "enabled") || !flag(p, "android") ? "links" : "app_url");
        // An application page is the server's own page of the chosen service ("type:id").
        settings.put("homepage_app_url", type.equals("application") && !str(p, "app").isEmpty()
            ? baseUrl + "/apps/" + str(p, "app").replace(':', '/') : str(p, "app_url"));
        settings.put("homepage_app", str(p, "app"));
        settings.put("homepage_start_tab", str(p, "start_tab"));
        settings.put("homepage_text_color", str(p, "text_color"));
        settings.put("homepage_links", str(p, "links"));
        settings.put("homepage_background_url", background);
        return null;
    }

    /** A new version of a note; the version it replaces goes to the note's history. */
    private String changeNote(int me, Map<String, Object> p) {
        Map<String, Object> note = findNote(num(p, "remote_id"));
        if (note == null || num(note, "_owner") != me || num(note, "deleted") != 0) {
            return "Заметка не найдена";
        }
        if (str(p, "plain").length() != num(p, "length")) {
            return "Текст заметки передан не полностью";
        }
        noteHistory.add(touch(row("remote_id", num(note, "remote_id"), "version", num(note, "_version"),
            "time", note.get("time"), "type", num(note, "type"), "title", str(note, "title"),
            "text_format", str(note, "text_format"), "content", str(note, "content"), "_owner", me)));
        note.put("content", str(p, "text"));
        note.put("time", (long) num(p, "time"));
        note.put("_version", num(note, "_version") + 1);
        touch(note);
        return null;
    }

    // ---------------------------------------------------------------- changes for one user

    private static boolean newer(Map<String, Object> row, long since) {
        return ((Number) row.get("_stamp")).longValue() > since;
    }

    /** The row without the stand-in's own keys (those starting with '_'). */
    private static Map<String, Object> clientRow(Map<String, Object> row, String... dropped) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        List<String> drop = java.util.Arrays.asList(dropped);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!e.getKey().startsWith("_") && !drop.contains(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private Map<String, Object> changes(int me, long since, Set<String> forced) {
        Map<String, Object> changes = new LinkedHashMap<>();
        List<Object> elementRows = new ArrayList<>();
        Set<Integer> contacts = new HashSet<>();
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") == me && !flag(g, "deleted")) {
                for (Object m : list(g, "members")) {
                    contacts.add(((Number) m).intValue());
                }
            }
        }
        for (Map<String, Object> u : users) {
            if (newer(u, since) || forced.contains("2:" + num(u, "id"))) {
                int id = num(u, "id");
                int flags = (contacts.contains(id) ? 8 : 0) | (flag(u, "online") ? 32 : 0)
                    | (flag(u, "has_forum") ? 128 : 0) | (set(blacklists, me).contains(id) ? 1024 : 0)
                    | (set(subscriptions, me).contains("2:" + id) ? 256 : 0) | (set(complexSchemes, me).contains("2:" + id) ? 512 : 0);
                elementRows.add(row("type", 2, "id", id, "name", str(u, "name"), "ex_status", str(u, "ex_status"),
                    "avatar_url", str(u, "avatar_url"), "public_id", num(u, "public_id"), "revision", num(u, "revision"),
                    "parent_type", num(u, "parent_type"), "parent_id", num(u, "parent_id"), "flags", flags,
                    "props", u.get("props") instanceof Map ? u.get("props") : row(), "note", str(u, "note"),
                    "note_date", u.get("note_date") == null ? 0L : epochTime(u.get("note_date"))));
            }
        }
        for (Map<String, Object> e : elements) {
            String key = num(e, "type") + ":" + num(e, "id");
            if (newer(e, since) || forced.contains(key)) {
                Map<String, Object> r = clientRow(e, "owner");
                r.put("flags", num(e, "flags") | (set(subscriptions, me).contains(key) ? 256 : 0)
                    | (set(complexSchemes, me).contains(key) ? 512 : 0));
                for (Map<String, Object> c : communities) {
                    if (num(c, "id") == num(e, "id") && num(c, "type") == num(e, "type")) {
                        Map<String, Object> props = new LinkedHashMap<>();
                        if (e.get("props") instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> given = (Map<String, Object>) e.get("props");
                            props.putAll(given);
                        }
                        props.put("unique_name", str(c, "unique_name"));
                        r.put("props", props);
                    }
                }
                elementRows.add(r);
            }
        }
        List<Object> memberRows = new ArrayList<>();
        for (Map<String, Object> g : groups) {
            if (num(g, "owner") != me || !(newer(g, since) || forced.contains("-1:" + num(g, "id")))) {
                continue;
            }
            elementRows.add(row("type", -1, "id", num(g, "id"), "name", str(g, "name"),
                "flags", (flag(g, "deleted") ? 1 : 0) | (flag(g, "system") ? 2 : 0), "sort_order", num(g, "position"),
                "linked_type", num(g, "linked_type"), "linked_id", num(g, "linked_id"),
                "props", row("kind", flag(g, "system") ? 1 : 0)));
            for (Object m : list(g, "members")) {
                memberRows.add(row("group_id", num(g, "id"), "user_id", ((Number) m).intValue()));
            }
        }
        for (Map<String, Object> r : removedMembers) {
            if (num(r, "_owner") == me && newer(r, since)) {
                memberRows.add(clientRow(r));
            }
        }
        changes.put("elements", elementRows);
        changes.put("contact_members", memberRows);
        changes.put("counters", ownRows(counters, "user", me, since));
        List<Object> messageRows = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            int from = num(m, "from");
            int to = num(m, "to");
            if ((from == me || to == me) && newer(m, since)) {
                messageRows.add(row("ser", num(m, "ser"), "mtype", num(m, "mtype"), "time", m.get("time"),
                    "params", str(m, "params"), "text", str(m, "text"), "num", num(m, "num"),
                    "chat_id", from == me ? to : from, "sender_id", from, "object_id", num(m, "object_id"),
                    "status", num(m, "status"), "deleted", num(m, "deleted")));
            }
        }
        changes.put("messages", messageRows);
        List<Object> forumRows = new ArrayList<>();
        for (Map<String, Object> m : forumMessages) {
            if (newer(m, since)) {
                forumRows.add(clientRow(m));
            }
        }
        changes.put("forum_messages", forumRows);
        List<Object> forumHistoryRows = new ArrayList<>();
        for (Map<String, Object> h : forumMessageHistory) {
            if (newer(h, since)) {
                forumHistoryRows.add(clientRow(h));
            }
        }
        changes.put("forum_message_history", forumHistoryRows);
        changes.put("marks", ownRows(marks, "_owner", me, since));
        changes.put("mark_folders", ownRows(markFolders, "owner", me, since));
        changes.put("pinned", ownRows(pinned, "_owner", me, since));
        List<Object> noteRows = new ArrayList<>();
        for (Map<String, Object> n : notes) {
            if (num(n, "_owner") == me && (newer(n, since) || forced.contains("-10:" + num(n, "note_id")))) {
                noteRows.add(clientRow(n));
            }
        }
        changes.put("notes", noteRows);
        changes.put("note_history", ownRows(noteHistory, "_owner", me, since));
        changes.put("notifications", ownRows(notifications, "user", me, since));
        changes.put("settings", new LinkedHashMap<>(settings));
        return changes;
    }

    private static List<Object> ownRows(List<Map<String, Object>> rows, String ownerKey, int me, long since) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (num(r, ownerKey) == me && newer(r, since)) {
                out.add(clientRow(r, ownerKey));
            }
        }
        return out;
    }
}
