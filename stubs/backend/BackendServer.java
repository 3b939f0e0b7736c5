/*
 * Stand-in for the app's own backend (utils/APICommon names it by a fixed address), which is not in the repository and
 * can't be had. A plain JDK HTTP server on 127.0.0.1 answering the endpoints the app calls, with the reply its Result
 * parsing reads: {"code":200,"message":"...","data":"<string>"}; code 200 is success, data is a plain value or JSON text.
 * It keeps what it is sent (reports, feedback, chat messages, accounts, bookmarks, orders, audio uploads) in memory.
 * - System values, navigation sites, the version record, the VIP plan map and revoked report domains come from
 *   stubs/backend/backend.properties. is_tb (the card code SPUtils.isTbVip compares) is a fresh random value at each
 *   start, never printed or stored, so no card code passes.
 * - Sign-in stand-in: accounts are kept as received; a login verifies only what was stored.
 * - Billing is not rebuilt: orders are kept and never paid, so vip/isthrough and vip/getVipinfo answer not VIP. Only
 *   test code switches a user to paid, by putting the user into PAID.
 * - Speech recognition is not rebuilt: srt/getSRTData answers an SRT with one placeholder cue per 5 s of the uploaded
 *   audio (its length read from the MP4 'mvhd' box, else estimated from its size at 128 kbit/s).
 * Tests call start(): it binds a free port and sets the system property clouddownload.server, which APICommon reads when
 * it loads. The README starts it by main [port].
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    /** User name -> VIP record "plan///since" that vip/getVipinfo answers. Only tests put users here. */
    static final Map<String, String> PAID = new ConcurrentHashMap<>();

    private static final Gson GSON = new Gson();
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final String IS_TB = UUID.randomUUID().toString();
    /** The data read from backend.properties; only tests change it. */
    static final Properties DATA = new Properties();
    private static final List<Map<String, Object>> reports = new ArrayList<>();
    private static final List<Map<String, String>> feedback = new ArrayList<>();
    private static final List<Map<String, String>> orders = new ArrayList<>();
    private static final Map<String, List<Map<String, String>>> messages = new HashMap<>();
    private static final Map<String, Map<String, String>> accounts = new HashMap<>();
    private static final Map<String, Map<String, Map<?, ?>>> bookmarks = new HashMap<>();
    private static final Map<String, String> srtTasks = new LinkedHashMap<>();
    private static final Set<String> srtFetched = new HashSet<>();
    private static HttpServer server;

    /** Starts the server once on a free port of 127.0.0.1, points the app at it and returns the port. */
    public static synchronized int start() throws IOException {
        return start(0);
    }

    static synchronized int start(int port) throws IOException {
        if (server == null) {
            try (Reader r = new InputStreamReader(new FileInputStream("stubs/backend/backend.properties"), UTF_8)) {
                DATA.load(r);
            }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BackendServer::handle);
            server.start();
            System.setProperty("clouddownload.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in: -Dclouddownload.server=http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String ep = path.substring(path.indexOf('/', 1) + 1), body;
        int status = 200;
        try {
            Map<String, String> p = new HashMap<>();
            byte[] file = parse(ex, p);
            if (ep.equals("srt/getSRTData")) {
                body = srtTasks.get(p.get("taskId"));
                srtFetched.add(p.get("taskId"));
                if (body == null) {
                    status = 404;
                    body = "";
                }
            } else {
                body = answer(ep, p, file);
            }
        } catch (Exception e) {
            body = reply(500, String.valueOf(e), null);
        }
        byte[] out = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (ep.equals("srt/getSRTData") ? "text/plain" : "application/json") + ";charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String answer(String ep, Map<String, String> p, byte[] file) {
        String user = p.getOrDefault("username", "");
        switch (ep) {
            case "syscof/getsysdata": {
                String value = "is_tb".equals(p.get("sys_key")) ? IS_TB : DATA.getProperty("sys." + p.get("sys_key"));
                return value == null ? reply(300, "无此配置", null) : ok(value);
            }
            case "navigation/query":
                return ok(DATA.getProperty("navigation"));
            case "update/query":
                return ok(DATA.getProperty("update"));
            case "report/add": {
                Map<String, Object> report = new LinkedHashMap<>(p);
                report.put("id", reports.size() + 1);
                report.put("state", 1);
                reports.add(report);
                return ok(String.valueOf(reports.size()));
            }
            case "report/query": {
                int index = Integer.parseInt(p.getOrDefault("index", "0"));
                List<Map<String, Object>> newer = new ArrayList<>();
                for (Map<String, Object> report : reports) {
                    if ((Integer) report.get("id") > index) newer.add(report);
                }
                return ok(GSON.toJson(newer));
            }
            case "report/queryRevoked": {
                List<Map<String, String>> revoked = new ArrayList<>();
                for (String url : DATA.getProperty("revoked_reports", "").split(",")) {
                    if (!url.trim().isEmpty()) revoked.add(Map.of("url", url.trim()));
                }
                return ok(GSON.toJson(revoked));
            }
            case "feedback/add":
                feedback.add(stamped(p));
                return ok(null);
            case "feedback/sendMessage":
                messages.computeIfAbsent(p.get("userId"), k -> new ArrayList<>()).add(stamped(p));
                return ok(null);
            case "feedback/getMessage":
                return ok(GSON.toJson(messages.getOrDefault(p.get("userId"), new ArrayList<>())));
            case "user/login": {
                if (user.isEmpty()) return reply(300, "用户名为空", null);
                Map<String, String> account = accounts.get(user);
                if (account == null) accounts.put(user, account = new HashMap<>(p));
                else if (!Objects.equals(account.get("password"), p.get("password"))) return reply(401, "登录失败", null);
                return profile(account);
            }
            case "user/loginacc":
                for (Map<String, String> account : accounts.values()) {
                    if ((user + "_" + p.get("password")).equals(account.get("remark2"))) return profile(account);
                }
                return reply(401, "账号或密码错误", null);
            case "user/updateRemark2": {
                Map<String, String> account = accounts.get(user);
                if (account == null) return reply(300, "用户不存在", null);
                String accName = p.get("acc_data").split("_")[0] + "_";
                for (Map<String, String> other : accounts.values()) {
                    String bound = other.get("remark2");
                    if (other != account && bound != null && bound.startsWith(accName)) return reply(300, "账号已存在", null);
                }
                account.put("remark2", p.get("acc_data"));
                return ok(null);
            }
            case "bookmark/pull":
            case "bookmark/push":
            case "bookmark/delete": {
                Map<String, Map<?, ?>> marks = bookmarks.computeIfAbsent(user, k -> new LinkedHashMap<>());
                if (ep.equals("bookmark/push")) {
                    for (Map<?, ?> mark : GSON.fromJson(p.get("data"), Map[].class)) marks.put(String.valueOf(mark.get("websiteUrl")), mark);
                }
                if (ep.equals("bookmark/delete")) marks.remove(p.get("url"));
                return ok(GSON.toJson(marks.values()));
            }
            case "vip/isthrough": {
                if (!PAID.containsKey(user)) return reply(300, "非VIP用户", DATA.getProperty("vip_card_data"));
                String url = p.getOrDefault("resource_url", "");
                boolean reported = false;
                for (Map<String, Object> report : reports) {
                    Object reportedUrl = report.get("url");
                    reported |= reportedUrl != null && !url.isEmpty() && url.contains((String) reportedUrl);
                }
                return reply(200, reported ? "401" : "成功", null);
            }
            case "vip/getVipinfo": {
                String vip = PAID.get(p.getOrDefault("user_name", ""));
                return vip == null ? reply(300, "非VIP用户", null) : ok(vip);
            }
            case "alipay/placeOreder": {
                String plan = p.get("goods_name");
                Object price = GSON.fromJson(DATA.getProperty("vip_card_data"), Map.class).get(plan);
                return ok("out_trade_no=" + order(p) + "&subject=" + plan + "&total_amount=" + price);
            }
            case "wechat/apppay":
                return ok(GSON.toJson(Map.of("prepayid", order(p), "package", "Sign=WXPay",
                        "noncestr", UUID.randomUUID().toString().replace("-", ""),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000))));
            case "srt/getSRTID": {
                if (file == null) return reply(300, "未收到音频", null);
                String taskId = UUID.randomUUID().toString().replace("-", "");
                srtTasks.put(taskId, srt(file));
                return ok(taskId);
            }
            case "srt/getWaitInLine": {
                if (!srtTasks.containsKey(p.get("taskId"))) return reply(300, "任务不存在", null);
                int position = 1;
                for (String taskId : srtTasks.keySet()) {
                    if (taskId.equals(p.get("taskId"))) break;
                    if (!srtFetched.contains(taskId)) position++;
                }
                return ok(String.valueOf(position));
            }
            default:
                return reply(404, "无此接口", null);
        }
    }

    private static String ok(String data) {
        return reply(200, "成功", data);
    }

    private static String reply(int code, String message, String data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return GSON.toJson(result);
    }

    /** A login's answer: the stored account without its password. */
    private static String profile(Map<String, String> account) {
        Map<String, String> shown = new HashMap<>(account);
        shown.remove("password");
        return ok(GSON.toJson(shown));
    }

    private static Map<String, String> stamped(Map<String, String> p) {
        Map<String, String> kept = new LinkedHashMap<>(p);
        kept.put("time", String.valueOf(System.currentTimeMillis()));
        return kept;
    }

    /** Keeps an order as received, unpaid, and returns its number. */
    private static String order(Map<String, String> p) {
        Map<String, String> kept = stamped(p);
        kept.put("out_trade_no", String.valueOf(orders.size() + 1));
        orders.add(kept);
        return kept.get("out_trade_no");
    }

    /** An SRT with one cue per 5 s of the audio's length. */
    private static String srt(byte[] audio) {
        long ms = audio.length / 16L;
        int i = new String(audio, ISO_8859_1).indexOf("mvhd");
        if (i >= 0 && i + 36 <= audio.length) {
            ByteBuffer b = ByteBuffer.wrap(audio);
            boolean v1 = audio[i + 4] == 1;
            long scale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
            long length = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
            if (scale > 0) ms = length * 1000 / scale;
        }
        StringBuilder out = new StringBuilder();
        for (long t = 0, n = 1; t < ms || n == 1; t += 5000, n++) {
            out.append(n).append('\n').append(time(t)).append(" --> ").append(time(Math.min(t + 5000, ms)))
                    .append("\n[语音 ").append(n).append("]\n\n");
        }
        return out.toString();
    }

    private static String time(long ms) {
        return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** Reads the query and the form or multipart body into p; returns the uploaded file's bytes, if any. */
    private static byte[] parse(HttpExchange ex, Map<String, String> p) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes(), file = null;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        form(ex.getRequestURI().getRawQuery(), p);
        if (!type.startsWith("multipart/")) {
            form(new String(body, UTF_8), p);
            return null;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) file = value;
            else p.put(m.group(1), new String(value, UTF_8));
        }
        return file;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(pair.substring(0, e), UTF_8), URLDecoder.decode(pair.substring(e + 1), UTF_8));
        }
    }
}
