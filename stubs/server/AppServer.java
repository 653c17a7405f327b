/*
 * Stand-in for the app's own server, which can't be had here (stubs/ only; not part of the app).
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers every endpoint of
 * com.lormevio.accounting.util.ApiUrls with the parameters the app sends and the JSON fields it reads:
 * accounts (SMS codes are not sent but printed to stdout), log-in, passwords, nickname, avatar, sync by
 * version, clean data, export by mail (written as a file), daily sign-in tree, log upload, update check
 * and banner. Everything it keeps lives in the data folder given at start:
 *   accounts.json         users (phone, password digest, profile, token, sign-in days) and the version counter
 *   rows/<userId>.json    each user's synced rows, per table, keyed by id, each with its server iversion
 *   mails/*.txt           the export mails
 *   logs/*.zip            uploaded logs and databases (with a .txt of the request headers)
 *   public/**             files served by GET /public/... (avatars, tree images, published apk and images)
 *   update.json           published update {"appversion", "content", "apk": file name under public/}
 *   banner.json           published banner, answered as it is
 * Run: java -cp <class path> server.AppServer [port] [dataDir]; or AppServer.start(port, dir) / stop().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class AppServer {

    /** The synced tables and the id column of each. */
    private static final String[][] TABLES = {
            {"bk_user_bill", "cbillid"},
            {"bk_user_charge", "ichargeid"},
            {"bk_user_budget", "ibid"},
            {"bk_books_type", "cbooksid"},
            {"bk_member", "cmemberid"},
    };

    /** Tree ranks by days signed in, as the app's profile names them (种子 … 皇冠树). */
    private static final int[] RANK_LAST_DAY = {7, 30, 50, 100, 180, 300, 450, 599};
    private static final Color[] RANK_COLORS = {
            new Color(0x8d6e63), new Color(0xaed581), new Color(0x7cb342), new Color(0x558b2f),
            new Color(0x2e7d32), new Color(0xb0bec5), new Color(0xffc107), new Color(0x4fc3f7),
            new Color(0xab47bc)};

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static HttpServer server;
    private static File dataDir;
    private static State state;
    private static final Map<String, String> codes = new HashMap<>();
    private static String today;

    private AppServer() {
    }

    /** What accounts.json holds. */
    static final class State {
        long version;
        Map<String, Account> users = new LinkedHashMap<>();
    }

    static final class Account {
        String cuserid;
        String cmobileno;
        String pwd;
        String cnickname;
        String cicon;
        String cimei;
        String token;
        String cadddate;
        String cwritedate;
        long iversion;
        int signDays;
        String signDate;
    }

    /** One request: its form fields (url-encoded or multipart text parts) and multipart files. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange ex) {
            this.ex = ex;
        }

        String param(String key) {
            String value = form.get(key);
            return value == null ? "" : value.trim();
        }

        String header(String key) {
            String value = ex.getRequestHeaders().getFirst(key);
            return value == null ? "" : value.trim();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dir = new File(args.length > 1 ? args[1] : "server-data");
        int bound = start(port, dir);
        System.out.println("[server] listening on http://localhost:" + bound + ", data in " + dir.getAbsolutePath());
    }

    /** Starts on the loopback address (port 0: any free port) and answers the port it listens on. */
    public static synchronized int start(int port, File dir) throws IOException {
        stop();
        dataDir = dir;
        new File(dataDir, "rows").mkdirs();
        new File(dataDir, "public").mkdirs();
        File accounts = new File(dataDir, "accounts.json");
        state = accounts.exists() ? GSON.fromJson(read(accounts), State.class) : new State();
        writeTreeImages();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last SMS code issued to a phone (the same one printed). */
    public static synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Sets the server's date (yyyy-MM-dd) for the daily sign-in; null goes back to the clock. */
    public static synchronized void setToday(String day) {
        today = day;
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/public/")) {
                sendFile(ex, path.substring("/public/".length()));
                return;
            }
            Req r = parse(ex);
            synchronized (AppServer.class) {
                route(path, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", json(0, "服务器出错：" + e).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void route(String path, Req r) throws IOException {
        System.out.println("[server] " + r.ex.getRequestMethod() + " " + path);
        switch (path) {
            case "/user/sendRegisterCode":
                sendCode(r, true);
                break;
            case "/user/sendResetCode":
                sendCode(r, false);
                break;
            case "/user/checkCode":
                reply(r, checkCode(r.param("mobileNo"), r.param("yzm"), false) ? json(1, "验证码正确") : json(0, "验证码错误"));
                break;
            case "/user/register":
                register(r);
                break;
            case "/user/login":
                login(r);
                break;
            case "/user/oauthLogin":
                reply(r, json(0, "暂不支持第三方登录"));
                break;
            case "/user/resetPwd":
                resetPwd(r);
                break;
            case "/user/changePwd":
                changePwd(r);
                break;
            case "/user/modifyInfo":
                modifyInfo(r);
                break;
            case "/user/uploadIcon":
                uploadIcon(r);
                break;
            case "/sync/upload":
                sync(r);
                break;
            case "/sync/uploadImage":
                uploadImage(r);
                break;
            case "/sync/cleanAll":
                cleanAll(r);
                break;
            case "/data/exportEmail":
                exportEmail(r);
                break;
            case "/tree/signIn":
                signIn(r);
                break;
            case "/log/upload":
                uploadLog(r);
                break;
            case "/app/checkUpdate":
                checkUpdate(r);
                break;
            case "/app/banner":
                File banner = new File(dataDir, "banner.json");
                send(r.ex, 200, "application/json", banner.exists() ? Files.readAllBytes(banner.toPath())
                        : "{\"items\":[],\"links\":[]}".getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(r.ex, 404, "application/json", json(0, "没有这个接口：" + path).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- accounts ----

    private static void sendCode(Req r, boolean forRegister) throws IOException {
        String phone = r.param("mobileNo");
        if (phone.isEmpty()) {
            reply(r, json(0, "请输入手机号"));
        } else if (forRegister && byPhone(phone) != null) {
            reply(r, json(1001, "该手机号已注册，请直接登录"));
        } else if (!forRegister && byPhone(phone) == null) {
            reply(r, json(0, "该手机号未注册"));
        } else {
            String code = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
            codes.put(phone, code);
            System.out.println("[server] SMS code for " + phone + ": " + code);
            reply(r, json(1, "验证码已发送"));
        }
    }

    private static boolean checkCode(String phone, String code, boolean use) {
        boolean ok = !code.isEmpty() && code.equals(codes.get(phone));
        if (ok && use) {
            codes.remove(phone);
        }
        return ok;
    }

    private static void register(Req r) throws IOException {
        String uid = r.param("cuserId");
        String phone = r.param("mobileNo");
        if (byPhone(phone) != null) {
            reply(r, json(1001, "该手机号已注册，请直接登录"));
        } else if (uid.isEmpty() || state.users.containsKey(uid)) {
            reply(r, json(0, "用户已注册"));
        } else if (r.param("pwd").isEmpty()) {
            reply(r, json(0, "请输入密码"));
        } else if (!checkCode(phone, r.param("yzm"), true)) {
            reply(r, json(0, "验证码错误"));
        } else {
            Account a = new Account();
            a.cuserid = uid;
            a.cmobileno = phone;
            a.pwd = r.param("pwd");
            a.cimei = r.param("cimei");
            a.cadddate = now();
            a.token = UUID.randomUUID().toString();
            state.users.put(uid, a);
            touch(a);
            JsonObject results = new JsonObject();
            results.addProperty("appId", uid);
            results.addProperty("accessToken", a.token);
            reply(r, json(1, "注册成功", results));
        }
    }

    private static void login(Req r) throws IOException {
        Account a = byPhone(r.param("mobileNo"));
        if (a == null) {
            reply(r, json(0, "该手机号未注册"));
        } else if (!a.pwd.equals(r.param("pwd"))) {
            reply(r, json(0, "密码错误"));
        } else {
            a.token = UUID.randomUUID().toString();
            save();
            Map<String, Map<String, JsonObject>> rows = rows(a.cuserid);
            JsonObject results = new JsonObject();
            results.addProperty("appId", a.cuserid);
            results.addProperty("accessToken", a.token);
            results.add("user", userJson(a));
            results.add("booksType", array(rows.get("bk_books_type").values()));
            results.add("members", array(rows.get("bk_member").values()));
            results.add("userBill", array(rows.get("bk_user_bill").values()));
            reply(r, json(1, "登录成功", results));
        }
    }

    private static void resetPwd(Req r) throws IOException {
        Account a = byPhone(r.param("mobileNo"));
        if (a == null) {
            reply(r, json(0, "该手机号未注册"));
        } else if (r.param("pwd").isEmpty()) {
            reply(r, json(0, "请输入密码"));
        } else if (!checkCode(a.cmobileno, r.param("yzm"), true)) {
            reply(r, json(0, "验证码错误"));
        } else {
            a.pwd = r.param("pwd");
            a.token = null;
            save();
            reply(r, json(1, "密码已重置"));
        }
    }

    private static void changePwd(Req r) throws IOException {
        Account a = userOf(r);
        if (a == null) {
            reply(r, json(0, "用户不存在"));
        } else if (!a.pwd.equals(r.param("oldValue"))) {
            reply(r, json(0, "原密码错误"));
        } else if (r.param("newValue").isEmpty()) {
            reply(r, json(0, "请输入新密码"));
        } else {
            a.pwd = r.param("newValue");
            a.token = null;
            save();
            reply(r, json(1, "密码修改成功，请重新登录"));
        }
    }

    /** itype "0" sets the nickname from content. */
    private static void modifyInfo(Req r) throws IOException {
        Account a = userOf(r);
        if (a == null) {
            reply(r, json(0, "用户不存在"));
        } else if (!"0".equals(r.param("itype")) || r.param("content").isEmpty()) {
            reply(r, json(0, "参数错误"));
        } else {
            a.cnickname = r.param("content");
            touch(a);
            reply(r, json(1, "修改成功"));
        }
    }

    private static void uploadIcon(Req r) throws IOException {
        Account a = userOf(r);
        byte[] icon = r.files.get("icon");
        if (a == null) {
            reply(r, json(0, "用户不存在"));
        } else if (icon == null || icon.length == 0) {
            reply(r, json(0, "没有收到图片"));
        } else {
            String path = "avatar/" + a.cuserid + "_" + System.currentTimeMillis() + ".jpg";
            write(new File(dataDir, "public/" + path), icon);
            a.cicon = "/public/" + path;
            touch(a);
            JsonObject results = new JsonObject();
            results.addProperty("icon", a.cicon);
            reply(r, json(1, "头像已上传", results));
        }
    }

    // ---- sync ----

    /**
     * The upload is a zip holding one JSON of the app's SyncBackupData shape. Each row is kept when it
     * is new, deletes the stored one, or is written later than it (a stored delete stays); kept rows get
     * a new server version. The answer is a zip of one JSON: code, syncversion, bk_user and the rows
     * newer than the client's iversion header (plus the stored rows that won over the uploaded ones).
     */
    private static void sync(Req r) throws IOException {
        Account a = state.users.get(r.header("cuserId"));
        if (a == null) {
            // -5555: the account is no longer under this id (cleaned on another device): the app logs in again.
            sendZip(r, json(-5555, "用户不存在"));
            return;
        }
        JsonObject upload = null;
        byte[] zip = r.files.get("file");
        if (zip != null) {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry e = in.getNextEntry(); e != null && upload == null; e = in.getNextEntry()) {
                if (e.getName().endsWith(".json")) {
                    upload = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        }
        if (upload == null) {
            sendZip(r, json(0, "同步文件无效"));
            return;
        }
        long since = parseLong(r.header("iversion"));
        Map<String, Map<String, JsonObject>> rows = rows(a.cuserid);
        List<JsonObject> keptOnServer = new ArrayList<>();
        long version = 0;
        for (String[] table : TABLES) {
            JsonElement list = upload.get(table[0]);
            if (list == null || !list.isJsonArray()) {
                continue;
            }
            Map<String, JsonObject> stored = rows.get(table[0]);
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                String id = str(row, table[1]);
                if (id.isEmpty()) {
                    continue;
                }
                JsonObject old = stored.get(id);
                if (old == null || wins(row, old)) {
                    if (version == 0) {
                        version = nextVersion();
                    }
                    row.addProperty("iversion", version);
                    stored.put(id, row);
                } else {
                    keptOnServer.add(old);
                }
            }
        }
        if (version != 0) {
            write(rowsFile(a.cuserid), GSON.toJson(rows).getBytes(StandardCharsets.UTF_8));
            save();
        }
        JsonObject out = json(1, "同步成功");
        out.addProperty("syncversion", state.version);
        out.add("bk_user", userJson(a));
        for (String[] table : TABLES) {
            JsonArray list = new JsonArray();
            for (JsonObject row : rows.get(table[0]).values()) {
                if (row.get("iversion").getAsLong() > since || keptOnServer.contains(row)) {
                    list.add(row);
                }
            }
            out.add(table[0], list);
        }
        sendZip(r, out);
    }

    private static boolean wins(JsonObject row, JsonObject old) {
        if (str(old, "operatortype").equals("2")) {
            return false;
        }
        return str(row, "operatortype").equals("2") || str(row, "cwritedate").compareTo(str(old, "cwritedate")) > 0;
    }

    /** Keeps a record's photo and its thumbnail under public/images/ by the names the record holds. */
    private static void uploadImage(Req r) throws IOException {
        byte[] image = r.files.get("image");
        byte[] thumb = r.files.get("thumb");
        if (userOf(r) == null) {
            reply(r, json(0, "用户不存在"));
        } else if (image == null || thumb == null) {
            reply(r, json(0, "没有收到图片"));
        } else {
            write(new File(dataDir, "public/images/" + new File(r.param("imagename")).getName()), image);
            write(new File(dataDir, "public/images/" + new File(r.param("thumbname")).getName()), thumb);
            reply(r, json(1, "图片已上传"));
        }
    }

    /** Drops the user's rows and moves the account to the new id the app sends as cuserId. */
    private static void cleanAll(Req r) throws IOException {
        Account a = state.users.get(r.param("oldUserId"));
        String newId = r.param("cuserId");
        if (a == null) {
            reply(r, json(0, "用户不存在"));
        } else if (newId.isEmpty() || state.users.containsKey(newId)) {
            reply(r, json(0, "参数错误"));
        } else {
            rowsFile(a.cuserid).delete();
            state.users.remove(a.cuserid);
            a.cuserid = newId;
            state.users.put(newId, a);
            touch(a);
            reply(r, json(1, "数据已清空"));
        }
    }

    // ---- export, sign-in, log, update ----

    /** Writes the mail, with the user's records dated beginDate..endDate, as a file in mails/. */
    private static void exportEmail(Req r) throws IOException {
        Account a = userOf(r);
        String begin = r.param("beginDate");
        String end = r.param("endDate");
        String email = r.param("email");
        if (a == null) {
            reply(r, json(0, "用户不存在"));
            return;
        }
        if (email.isEmpty() || begin.isEmpty() || end.isEmpty()) {
            reply(r, json(0, "参数错误"));
            return;
        }
        Map<String, Map<String, JsonObject>> rows = rows(a.cuserid);
        List<JsonObject> charges = new ArrayList<>();
        for (JsonObject c : rows.get("bk_user_charge").values()) {
            String day = str(c, "cbilldate");
            if (!str(c, "operatortype").equals("2") && day.compareTo(begin) >= 0 && day.compareTo(end) <= 0) {
                charges.add(c);
            }
        }
        Collections.sort(charges, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return str(x, "cbilldate").compareTo(str(y, "cbilldate"));
            }
        });
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(email).append('\n');
        mail.append("Subject: 记账数据导出 ").append(begin).append(" 至 ").append(end).append('\n');
        mail.append("Date: ").append(now()).append("\n\n");
        mail.append("日期,类别,收支,金额,备注,账本\n");
        for (JsonObject c : charges) {
            JsonObject bill = rows.get("bk_user_bill").get(str(c, "ibillid"));
            JsonObject book = rows.get("bk_books_type").get(str(c, "cbooksid"));
            mail.append(str(c, "cbilldate")).append(',')
                    .append(bill == null ? "" : str(bill, "cname")).append(',')
                    .append(bill != null && str(bill, "itype").equals("0") ? "收入" : "支出").append(',')
                    .append(str(c, "imoney")).append(',')
                    .append(str(c, "cmemo").replace(',', '，').replace('\n', ' ')).append(',')
                    .append(book == null ? "" : str(book, "cbooksname")).append('\n');
        }
        mail.append("共").append(charges.size()).append("条记录\n");
        String name = "mail_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".txt";
        write(new File(dataDir, "mails/" + name), mail.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("[server] export mail to " + email + ": mails/" + name);
        reply(r, json(1, "导出成功"));
    }

    /** Counts one day per date signed in; answers the days, the date and the tree images. */
    private static void signIn(Req r) throws IOException {
        Account a = userOf(r);
        if (a == null) {
            reply(r, json(0, "用户不存在"));
            return;
        }
        String day = today != null ? today : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!day.equals(a.signDate)) {
            a.signDays++;
            a.signDate = day;
            save();
        }
        int rank = 0;
        while (rank < RANK_LAST_DAY.length && a.signDays > RANK_LAST_DAY[rank]) {
            rank++;
        }
        JsonObject tree = new JsonObject();
        tree.addProperty("cuserid", a.cuserid);
        tree.addProperty("isignin", a.signDays);
        tree.addProperty("isignindate", a.signDate);
        tree.addProperty("userTreeImg", "/public/tree/tree_" + (rank + 1) + ".png");
        tree.addProperty("wateringImg", "/public/tree/watering.png");
        JsonObject results = new JsonObject();
        results.add("userTree", tree);
        reply(r, json(1, "签到成功", results));
    }

    private static void uploadLog(Req r) throws IOException {
        byte[] zip = r.files.get("file");
        if (zip == null || zip.length == 0) {
            reply(r, json(0, "没有收到文件"));
            return;
        }
        String name = "logs/log_" + r.header("cuserId") + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        write(new File(dataDir, name + ".zip"), zip);
        StringBuilder info = new StringBuilder();
        for (String key : new String[]{"cuserId", "releaseVersion", "isource", "cmodel", "cphoneOs", "cdate", "cmemo", "itype"}) {
            info.append(key).append(": ").append(r.header(key)).append('\n');
        }
        write(new File(dataDir, name + ".txt"), info.toString().getBytes(StandardCharsets.UTF_8));
        reply(r, json(1, "上传成功"));
    }

    /** Answers results.app only when update.json publishes a version above the app's releaseVersion. */
    private static void checkUpdate(Req r) throws IOException {
        JsonObject results = new JsonObject();
        File file = new File(dataDir, "update.json");
        if (file.exists()) {
            JsonObject update = JsonParser.parseString(read(file)).getAsJsonObject();
            if (str(update, "appversion").compareTo(r.param("releaseVersion")) > 0) {
                JsonObject app = new JsonObject();
                app.addProperty("appversion", str(update, "appversion"));
                app.addProperty("content", str(update, "content"));
                app.addProperty("url", "http://" + r.header("Host") + "/public/" + str(update, "apk"));
                results.add("app", app);
            }
        }
        reply(r, json(1, "", results));
    }

    // ---- storage ----

    private static Account byPhone(String phone) {
        for (Account a : state.users.values()) {
            if (phone.equals(a.cmobileno)) {
                return a;
            }
        }
        return null;
    }

    /** The account named by the cuserId/cuserid field or header, else by the accessToken header or field. */
    private static Account userOf(Req r) {
        for (String uid : new String[]{r.param("cuserId"), r.param("cuserid"), r.header("cuserId")}) {
            if (!uid.isEmpty()) {
                return state.users.get(uid);
            }
        }
        String token = r.header("accessToken").isEmpty() ? r.param("accessToken") : r.header("accessToken");
        for (Account a : state.users.values()) {
            if (!token.isEmpty() && token.equals(a.token)) {
                return a;
            }
        }
        return null;
    }

    /** The account as the app's User (bk_user) reads it; the password stays out. */
    private static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("cuserid", a.cuserid);
        u.addProperty("cmobileno", a.cmobileno);
        u.addProperty("cnickname", a.cnickname);
        u.addProperty("cicon", a.cicon);
        u.addProperty("cimei", a.cimei);
        u.addProperty("istate", 0);
        u.addProperty("cadddate", a.cadddate);
        u.addProperty("cwritedate", a.cwritedate);
        u.addProperty("iversion", a.iversion);
        u.addProperty("operatortype", 0);
        u.addProperty("usersource", "mobile");
        return u;
    }

    /** Marks an account changed (write date and version) and saves. */
    private static void touch(Account a) throws IOException {
        a.cwritedate = now();
        a.iversion = nextVersion();
        save();
    }

    /** Versions grow by one at least and follow the clock in milliseconds, like the app's own. */
    private static long nextVersion() {
        state.version = Math.max(state.version + 1, System.currentTimeMillis());
        return state.version;
    }

    private static void save() throws IOException {
        write(new File(dataDir, "accounts.json"), GSON.toJson(state).getBytes(StandardCharsets.UTF_8));
    }

    private static File rowsFile(String uid) {
        return new File(dataDir, "rows/" + uid + ".json");
    }

    private static Map<String, Map<String, JsonObject>> rows(String uid) throws IOException {
        File file = rowsFile(uid);
        Map<String, Map<String, JsonObject>> rows = null;
        if (file.exists()) {
            Type type = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, JsonObject>>>() {
            }.getType();
            rows = GSON.fromJson(read(file), type);
        }
        if (rows == null) {
            rows = new LinkedHashMap<>();
        }
        for (String[] table : TABLES) {
            if (!rows.containsKey(table[0])) {
                rows.put(table[0], new LinkedHashMap<String, JsonObject>());
            }
        }
        return rows;
    }

    /** The placeholder tree images the sign-in answers: one colour per rank, and the watering one. */
    private static void writeTreeImages() throws IOException {
        File dir = new File(dataDir, "public/tree");
        dir.mkdirs();
        for (int i = 0; i <= RANK_COLORS.length; i++) {
            File png = new File(dir, i < RANK_COLORS.length ? "tree_" + (i + 1) + ".png" : "watering.png");
            if (!png.exists()) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                int rgb = i < RANK_COLORS.length ? RANK_COLORS[i].getRGB() : 0x29b6f6;
                for (int y = 0; y < 96; y++) {
                    for (int x = 0; x < 96; x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ImageIO.write(image, "png", png);
            }
        }
    }

    // ---- HTTP and JSON helpers ----

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return r;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } else if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), r);
            }
        }
        return r;
    }

    /** Splits a multipart body: parts with a filename go to files, the others to form. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern filePattern = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + blank.length, next - 2);
            Matcher name = namePattern.matcher(headers);
            if (name.find()) {
                if (filePattern.matcher(headers).find()) {
                    r.files.put(name.group(1), data);
                } else {
                    r.form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendFile(HttpExchange ex, String relative) throws IOException {
        File root = new File(dataDir, "public").getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void reply(Req r, JsonObject answer) throws IOException {
        send(r.ex, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendZip(Req r, JsonObject answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("sync.json"));
        zip.write(answer.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        send(r.ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonObject json(int code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("desc", desc);
        return o;
    }

    private static JsonObject json(int code, String desc, JsonObject results) {
        JsonObject o = json(code, desc);
        o.add("results", results);
        return o;
    }

    private static JsonArray array(Iterable<JsonObject> rows) {
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) {
            list.add(row);
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
