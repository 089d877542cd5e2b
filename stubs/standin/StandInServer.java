/*
 * Serves every request on one loopback HTTP port picked by the system, through handle, which is
 * synchronized so the in-memory user maps change one request at a time. handle routes on the
 * method and path joined by a space; a thrown Reply becomes its status with an empty body, and a
 * JSONException or RuntimeException becomes 400 with the exception's message. route answers the
 * report path and login without a token. Every other path first looks up the user from the
 * Authorization header with "Bearer " removed, and gives 401 when no user matches, so an unknown
 * path without a valid token gets 401 rather than 404. login gives a new token on each call, so
 * one user can hold several working tokens; withdrawalState hands out a tier's code, and the
 * withdrawal POST matches that code back to its amount. Users and tokens live only in this
 * instance's fields.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.auth.WeChatAuth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's money server and the anti-fraud report server (outside code): one
 * loopback HTTP server on in-memory state, for the paths that TaskManager and RiskReporter call.
 * Login trades a WeChat code (from the WeChat stand-in) for a token of that account's user. Claims
 * add 100 coins a unit of duration, twice that when doubled; sign-in counts once a day. Each
 * withdrawal tier costs its amount times 100 coins, can be withdrawn once, and gets a code while
 * the user can withdraw it: tier 1 needs only the coins, tier 5 three sign-in days, tier 10 1000
 * coins earned in all. The report answers riskLevel REJECT for a query without deviceid_sm, PASS
 * otherwise.
 */
public class StandInServer {
    private static final int[][] TIERS = {{1, 0}, {5, 1}, {10, 2}};
    private static final int SIGN_IN_DAYS = 3;
    private static final int EARN_TOTAL = 1000;

    private final HttpServer server;
    private final Map<String, User> usersByOpenId = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Random random = new Random();

    private static class User {
        String name;
        int coins;
        int earned;
        int signInDays;
        String lastSignIn;
        String lastWithdrawal;
        final Set<String> completedTasks = new LinkedHashSet<>();
        /** withdrawal amount -> its code, kept until it is used */
        final Map<Integer, String> codes = new HashMap<>();
        final Set<Integer> withdrawn = new HashSet<>();
        final JSONArray records = new JSONArray();
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status) {
            this.status = status;
        }
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    /** The server's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange);
        } catch (Reply reply) {
            status = reply.status;
            body = "";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String request, HttpExchange exchange) throws IOException, JSONException, Reply {
        switch (request) {
            case "GET /u/sm":
                String deviceId = query(exchange.getRequestURI().getRawQuery()).get("deviceid_sm");
                String level = deviceId == null || deviceId.isEmpty() ? "REJECT" : "PASS";
                return new JSONObject().put("ret", 200).put("data", new JSONObject().put("riskLevel", level)).toString();
            case "POST /api/v1/users/login":
                return login(query(read(exchange.getRequestBody())));
            default:
                break;
        }
        User user = usersByToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
        if (user == null) {
            throw new Reply(401);
        }
        String today = LocalDate.now().toString();
        switch (request) {
            case "GET /api/v1/users":
                return new JSONObject().put("userId", user.name).put("number", user.coins).put("amount", user.coins / 100).toString();
            case "GET /api/v1/users/randomGet":
                JSONArray players = new JSONArray();
                for (int i = 0; i < 5; i++) {
                    int n = 1000 + random.nextInt(9000);
                    players.put(new JSONObject().put("name", "玩家" + n).put("avatar", url() + "avatar/" + n + ".png"));
                }
                return players.toString();
            case "GET /api/v1/task":
                return new JSONObject().put("newHand", new JSONObject().put("tasks", tasks(user))).toString();
            case "POST /api/v1/task/daily":
                JSONObject claim = new JSONObject(read(exchange.getRequestBody()));
                String taskCode = claim.optString("taskCode");
                if (taskCode.isEmpty()) {
                    throw new Reply(400);
                }
                int gain = 100 * claim.optInt("duration", 1) * (claim.optBoolean("doubled") ? 2 : 1);
                int oldAmount = user.coins / 100;
                user.coins += gain;
                user.earned += gain;
                user.completedTasks.add(taskCode);
                return new JSONObject().put("number", gain).put("amount", user.coins / 100 - oldAmount)
                        .put("totalNumber", user.coins).put("totalAmount", user.coins / 100).toString();
            case "POST /api/v1/task/signIn":
                if (today.equals(user.lastSignIn)) {
                    throw new Reply(400);
                }
                user.lastSignIn = today;
                user.signInDays++;
                user.completedTasks.add(new JSONObject(read(exchange.getRequestBody())).optString("taskCode"));
                return new JSONObject().put("signInDays", user.signInDays).toString();
            case "GET /api/v1/task/withdrawal":
                return withdrawalState(user, today);
            case "POST /api/v1/task/withdrawal":
                String code = new JSONObject(read(exchange.getRequestBody())).optString("code");
                Integer amount = null;
                for (Map.Entry<Integer, String> entry : user.codes.entrySet()) {
                    amount = entry.getValue().equals(code) ? entry.getKey() : amount;
                }
                if (amount == null || user.coins < amount * 100 || !user.withdrawn.add(amount)) {
                    throw new Reply(400);
                }
                user.coins -= amount * 100;
                user.lastWithdrawal = today;
                user.records.put(new JSONObject().put("id", user.records.length() + 1).put("method", "微信")
                        .put("time", LocalDateTime.now().withNano(0).toString()).put("amount", amount).put("status", "审核中"));
                return String.valueOf(amount);
            case "GET /api/v1/task/withdrawal/record":
                return user.records.toString();
            default:
                throw new Reply(404);
        }
    }

    private String login(Map<String, String> form) throws JSONException, Reply {
        String openId = WeChatAuth.openIdFor(form.get("code"));
        if (openId == null) {
            throw new Reply(401);
        }
        User user = usersByOpenId.computeIfAbsent(openId, id -> new User());
        if (user.name == null) {
            user.name = "微信用户" + openId.substring(openId.length() - 4);
        }
        String token = UUID.randomUUID().toString();
        usersByToken.put(token, user);
        return new JSONObject().put("accessToken", token).put("number", user.coins).put("amount", user.coins / 100)
                .put("name", user.name).put("avatar", url() + "avatar/" + openId + ".png").toString();
    }

    private static JSONArray tasks(User user) throws JSONException {
        JSONArray tasks = new JSONArray();
        for (String code : user.completedTasks) {
            tasks.put(new JSONObject().put("taskCode", code));
        }
        return tasks;
    }

    /** The tiers with their status: 3 withdrawn, 1 can be withdrawn (with its code), 0 not yet. */
    private String withdrawalState(User user, String today) throws JSONException {
        JSONArray list = new JSONArray();
        for (int[] tier : TIERS) {
            int amount = tier[0];
            JSONObject item = new JSONObject().put("amount", amount);
            boolean met = user.coins >= amount * 100;
            if (tier[1] == 1) {
                item.put("needMaxSignInDays", SIGN_IN_DAYS).put("needSignInDays", user.signInDays);
                met &= user.signInDays >= SIGN_IN_DAYS;
            } else if (tier[1] == 2) {
                item.put("needTotalNumbers", EARN_TOTAL).put("needEarnTotalNumbers", user.earned);
                met &= user.earned >= EARN_TOTAL;
            }
            if (user.withdrawn.contains(amount)) {
                item.put("status", 3);
            } else if (met) {
                item.put("status", 1).put("code", user.codes.computeIfAbsent(amount,
                        a -> "W" + a + "-" + UUID.randomUUID().toString().substring(0, 8)));
            } else {
                item.put("status", 0);
            }
            list.put(item);
        }
        return new JSONObject().put("todayAlready", today.equals(user.lastWithdrawal)).put("number", user.coins)
                .put("amountList", list).toString();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
