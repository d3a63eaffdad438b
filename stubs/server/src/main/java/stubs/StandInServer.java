/*
 * Stand-in for the app's backend servers. The app calls api.example, service.example,
 * slides-service.example (its REST API, v2 and v3), upload.example (presentation upload),
 * slides-server.example (slide images), messages.service.example and push.service.example (Bayeux
 * at /faye) and test.feedback.example / feedback.example (the feedback forum). None of them can be
 * reached here, so this one program serves exactly the calls the app makes, in the form its code
 * makes them, on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP); stubs/hosts points those names
 * here. Everything is kept in memory and computed from the requests seen: accounts, tokens (one per
 * linked device), profiles, presentations and their slides, polls with answers, pin codes,
 * showcases (recorded sessions), plans and subscription, feedback suggestions. CometD (Bayeux)
 * relays what is published on a channel to its subscribers. Turning an uploaded file into slides
 * is a plain renderer: one placeholder PNG per page of the file, with its progress published on
 * /seminars_processing/<seminar id> (fields status, slidesProcessed, slidesCount, thumbnail).
 * Started and stopped by stubs/server.sh; argument: the PKCS12 key store of the HTTPS connector.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StandInServer extends HttpServlet {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String SLIDES_URL = "https://slides-server.example/slides/";
    static final String PROCESSING_CHANNEL = "/seminars_processing/";
    /**
     * One limit shared by two counts: an account on the free plan gets 10 open presentations and,
     * separately, 10 open polls; the rest are reported as blocked.
     */
    static final int FREE_LIMIT = 10;
    /**
     * Milliseconds in a day, 86,400,000; it is a long, so days * DAY in purchase is computed in
     * long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /** A plan of the catalogue; the free one has no store id and limits presentations and polls. */
    static class Plan {
        /**
         * storeId is null only for the free plan, which subscription uses to leave it out of the
         * products offered.
         */
        final String id, title, price, description, storeId;
        /**
         * Length of a paid period; 0 marks the free plan, and plan, limit and subscription all
         * test days > 0 to tell a paying account.
         */
        final int days;
        Plan(String id, String title, String price, String description, String storeId, int days) {
            this.id = id; this.title = title; this.price = price; this.description = description;
            this.storeId = storeId; this.days = days;
        }
    }

    static final List<Plan> PLANS = List.of(
            new Plan("free", "Free", "0", "Up to " + FREE_LIMIT + " presentations and " + FREE_LIMIT + " questions", null, 0),
            new Plan("pro_monthly", "Pro, monthly", "$9.99", "Unlimited presentations and questions, renewed every month", "pro_monthly", 30),
            new Plan("pro_yearly", "Pro, yearly", "$99.99", "Unlimited presentations and questions, renewed every year", "pro_yearly", 365));

    static class Account {
        /**
         * planId starts at "free"; purchase changes it, and plan falls back to the free plan once
         * expires has passed. social is "provider:token" for accounts made by a social sign-in and
         * null otherwise.
         */
        String id, name, email, password, shortName, social, planId = "free", purchaseTime;
        /**
         * End of the paid period in epoch milliseconds, set by purchase as purchase time plus the
         * plan's days.
         */
        long expires;
    }

    /** A device linked to an account; its token is the auth_token / access_token the app sends. */
    static class Link {
        /**
         * The token is a random UUID's 32 hex digits, also the key of links; device is the
         * device_token sent at sign-in, or "null" when none was sent.
         */
        String token, device, deviceName;
        Account account;
    }

    static class Seminar {
        /**
         * pin is given lazily by pin(); recordingSessionId holds the id of the showcase being
         * recorded while the seminar is on air and is null otherwise.
         */
        String id, name, updated, pin, recordingSessionId;
        Account owner;
        /**
         * status 1 on upload, 2 while pages render, 3 when ready, 5 when rendering failed; start
         * only accepts 3. viewStatus is 1 on air and 0 off.
         */
        int status = 1, viewStatus, startSource;
        Poll poll; // set on the seminar made by start_with_poll, which the presentations list leaves out
        /**
         * images.get(i) is the PNG of page i + 1, matching the slide URLs and the image route.
         */
        final List<byte[]> images = new ArrayList<>();
        final List<Map<String, Object>> audience = new ArrayList<>();
    }

    static class Showcase {
        String id, name, privacyType, clicksJson;
        Seminar seminar;
        /**
         * currentSlide follows the slide messages seen by observe; only the length of an uploaded
         * audio part is kept, not its bytes.
         */
        int currentSlide, audioBytes;
        boolean uploaded;
    }

    static class Poll {
        String id, title, updated;
        Account owner;
        /**
         * started counts createResult calls; type defaults to 1 in createPoll.
         */
        int type, started;
        boolean other;
        final List<Answer> answers = new ArrayList<>();
    }

    static class Answer {
        String id, text;
        Poll poll;
        /**
         * order sorts the answers in pollJson; count is the votes tallied by observe.
         */
        int order, count;
    }

    static class Suggestion {
        int id, forumId, votes;
        String title, text, status, state, category;
        final List<Map<String, Object>> comments = new ArrayList<>();
    }

    /** The error every handler throws; its message becomes the body {"response": message}. */
    static class Fail extends RuntimeException {
        /**
         * Used as the HTTP status of the response.
         */
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static class Req {
        String method, host, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        /**
         * The raw value, null when absent; need and num add checks on top of it.
         */
        String p(String key) { return params.get(key); }
        /**
         * The value trimmed; a missing, empty or whitespace-only value stops the handler with 422
         * "<key> can't be blank".
         */
        String need(String key) {
            String v = params.get(key);
            if (v == null || v.trim().isEmpty()) throw new Fail(422, key + " can't be blank");
            return v.trim();
        }
        int num(String key, int def) {
            // parseInt(null) throws NumberFormatException as well, so a missing and a non-numeric
            // value both give def.
            try { return Integer.parseInt(params.get(key)); } catch (RuntimeException e) { return def; }
        }
    }

    /**
     * g holds the {} parts of the matched path in order, already URL-decoded by dispatch.
     */
    interface Handler { Object handle(Req r, String[] g) throws Exception; }

    static class Route {
        /**
         * group is the host family from service and must match as well as method and path.
         */
        final String group, method;
        final Pattern path;
        final Handler handler;
        Route(String group, String method, Pattern path, Handler handler) {
            this.group = group; this.method = method; this.path = path; this.handler = handler;
        }
    }

    /**
     * Searched in the order the constructor registers them; dispatch runs the first match.
     */
    final List<Route> routes = new ArrayList<>();
    /**
     * One counter for every id (accounts, seminars, showcases, polls, answers, results,
     * suggestions), so ids never collide across kinds; the first one given is "101".
     */
    final AtomicInteger seq = new AtomicInteger(100);
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by token, so link() finds the session of a request in one lookup.
     */
    final Map<String, Link> links = new HashMap<>();
    /**
     * Insertion order is upload order, which seminarsOf and blocked rely on to decide which
     * presentations fall past the limit.
     */
    final Map<String, Seminar> seminars = new LinkedHashMap<>();
    final Map<String, Showcase> showcases = new LinkedHashMap<>();
    final Map<String, Poll> polls = new LinkedHashMap<>();
    /**
     * An index of every answer by id across all polls, which observe and answer() use; it has to
     * be kept in step with Poll.answers on create and delete.
     */
    final Map<String, Answer> answers = new HashMap<>();
    final Map<Integer, String> forums = new LinkedHashMap<>();
    final Map<Integer, Suggestion> suggestions = new LinkedHashMap<>();
    /**
     * Every pin in use, so pin() never gives two seminars the same one; deleteSeminar frees its
     * entry.
     */
    final Set<String> pins = new HashSet<>();
    final Random random = new Random();
    /**
     * Both are set in main after the server has started, before which render and subscribed can't
     * run.
     */
    BayeuxServer bayeux;
    LocalSession renderer;

    StandInServer() {
        forums.put(1, "Presentain ideas");
        // accounts (api.example, v3) and the v2 user calls
        on("api", "POST", "/api/v3/users/login", (r, g) -> signIn(r));
        on("api", "POST", "/api/v3/users/login/facebook", (r, g) -> social("facebook", r));
        on("api", "POST", "/api/v3/users/login/google", (r, g) -> social("google", r));
        on("api", "POST", "/api/v3/users", (r, g) -> signUp(r));
        on("api", "GET", "/api/v2/users/assets_owners_list", (r, g) -> List.of(profile(auth(r))));
        on("api", "GET", "/api/v2/users/validate.json", (r, g) -> m("response", auth(r) != null));
        on("api", "POST", "/api/v2/users/unlink.json", (r, g) -> unlink(r));
        on("api", "GET", "/api/v3/payments", (r, g) -> subscription(auth(r)));
        on("api", "POST", "/api/v3/payments", (r, g) -> purchase(r));
        // presentations
        on("upload", "POST", "/", (r, g) -> upload(r));
        on("slides", "GET", "/slides/{}/{}.png", (r, g) -> image(g[0], g[1]));
        on("api", "GET", "/api/v2/presentations.json", (r, g) -> presentations(r));
        on("api", "GET", "/api/v3/seminars/{}.json", (r, g) -> seminarJson(seminar(r, g[0]), true));
        on("api", "PATCH", "/api/v3/seminars/{}.json", (r, g) -> rename(r, g[0]));
        on("api", "DELETE", "/api/v3/seminars/{}.json", (r, g) -> deleteSeminar(seminar(r, g[0])));
        on("api", "GET", "/api/v2/presentations/{}/access_pin", (r, g) -> accessPin(seminar(r, g[0])));
        on("api", "GET", "/api/v3/seminars/audiences", (r, g) -> audiences(r));
        // sessions and showcases
        on("api", "POST", "/api/v3/seminars/start", (r, g) -> start(r));
        on("api", "POST", "/api/v3/seminars/start_with_poll", (r, g) -> startWithPoll(r));
        on("api", "PUT", "/api/v2/presentations/{}/update_last_showcase.json", (r, g) -> updateLastShowcase(r, g[0]));
        on("api", "PUT", "/api/v2/presentations/{}/stop.json", (r, g) -> stop(r, g[0]));
        on("api", "PUT", "/api/v2/sessions/{}", (r, g) -> uploadSession(r, g[0]));
        on("api", "GET", "/api/v3/showcases/{}.json", (r, g) -> showcaseJson(showcase(g[0])));
        on("api", "DELETE", "/api/v3/showcases/{}.json", (r, g) -> deleteShowcase(r, g[0]));
        // polls (questions) and their answers
        on("api", "GET", "/api/v3/questions/list.json", (r, g) -> pollsPage(r, false));
        on("api", "GET", "/api/v2/polls/list.json", (r, g) -> pollsPage(r, true));
        on("api", "GET", "/api/v3/polls", (r, g) -> pollsByIds(r));
        on("api", "POST", "/api/v3/polls.json", (r, g) -> createPoll(r));
        on("api", "GET", "/api/v3/polls/{}.json", (r, g) -> pollJson(poll(r, g[0])));
        on("api", "PATCH", "/api/v3/polls/{}.json", (r, g) -> updatePoll(r, g[0]));
        on("api", "DELETE", "/api/v3/polls/{}.json", (r, g) -> deletePoll(poll(r, g[0])));
        on("api", "POST", "/api/v3/polls/create_answer.json", (r, g) -> createAnswer(r));
        on("api", "PATCH", "/api/v3/polls/{}/answer.json", (r, g) -> updateAnswer(r));
        on("api", "DELETE", "/api/v3/polls/{}/answer.json", (r, g) -> deleteAnswer(r));
        on("api", "POST", "/api/v2/polls/{}/create_result", (r, g) -> createResult(r, g[0]));
        // feedback forum
        on("feedback", "GET", "/api/v1/forums.json", (r, g) -> m("forums", forums.keySet().stream().map(this::forumJson).collect(Collectors.toList())));
        on("feedback", "GET", "/api/v1/forums/{}/suggestions.json", (r, g) -> m("suggestions", suggestionsOf(g[0])));
        on("feedback", "POST", "/api/v1/forums/{}/suggestions.json", (r, g) -> postSuggestion(r, g[0]));
        on("feedback", "GET", "/api/v1/forums/{}/suggestions/{}.json", (r, g) -> m("suggestion", suggestionJson(suggestion(g[0], g[1]))));
        on("feedback", "GET", "/api/v1/forums/{}/suggestions/{}/comments.json", (r, g) -> m("comments", suggestion(g[0], g[1]).comments));
        on("feedback", "POST", "/api/v1/forums/{}/suggestions/{}/comments.json", (r, g) -> postComment(r, suggestion(g[0], g[1])));
    }

    void on(String group, String method, String path, Handler handler) {
        // The path is split at each {} with limit -1 so a trailing {} still yields an empty last
        // piece; the literal pieces are quoted and joined by a lazy group. Example:
        // "/slides/{}/{}.png" becomes "/slides/" ([^/]+?) "/" ([^/]+?) ".png", so
        // "/slides/105/3.png" matches with groups 105 and 3.
        String re = Arrays.stream(path.split("\\{\\}", -1)).map(Pattern::quote).collect(Collectors.joining("([^/]+?)"));
        routes.add(new Route(group, method, Pattern.compile(re), handler));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments are read as key, value pairs; a LinkedHashMap keeps them in the order given,
        // which is the order of keys in the JSON output.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /**
     * incrementAndGet makes the call atomic, though handlers already run one at a time.
     */
    String next() { return String.valueOf(seq.incrementAndGet()); }

    /**
     * Minute precision in the server's default time zone, e.g. "2024-05-01 09:30" in form.
     */
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void service(HttpServletRequest q, HttpServletResponse s) throws IOException {
        Req r = new Req();
        r.method = q.getMethod();
        r.host = q.getServerName();
        r.path = q.getRequestURI();
        // String.valueOf turns a missing content type into the text "null", so the startsWith
        // tests below never meet a null.
        String type = String.valueOf(q.getContentType());
        // Multipart and JSON bodies are read here; a form body is left to getParameter.
        if (type.startsWith("multipart/") || type.startsWith("application/json")) {
            // These bodies are read here because getParameter only parses form bodies; JSON keys
            // are flattened to form-style names so handlers read every body the same way.
            byte[] body = q.getInputStream().readAllBytes();
            if (type.startsWith("multipart/")) multipart(r, type, body);
            else if (body.length > 0) flatten(r, "", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
        }
        // Must come before the first getParameter call, which is when the form body is decoded;
        // without it non-ASCII form values would be read in the container's default charset.
        if (q.getCharacterEncoding() == null) q.setCharacterEncoding("UTF-8");
        for (Enumeration<?> e = q.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            // Added after the body's own values, so a query or form parameter with the same name
            // replaces a value taken from the JSON or multipart body.
            r.params.put(name, q.getParameter(name));
        }
        String group;
        switch (r.host) {
            case "upload.example": group = "upload"; break;
            case "slides-server.example": group = "slides"; break;
            case "test.feedback.example": case "feedback.example": group = "feedback"; break;
            // Every other host name, including all the REST hosts and any unknown one, goes to the
            // api group.
            default: group = "api";
        }
        Object out;
        int code = 200;
        try {
            out = dispatch(group, r);
        } catch (Fail f) {
            code = f.code;
            out = m("response", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = m("response", String.valueOf(e));
        }
        System.out.println(r.method + " " + r.host + r.path + " -> " + code);
        s.setStatus(code);
        // Only the slide image handler returns raw bytes; everything else, including a bare true,
        // is sent as JSON.
        if (out instanceof byte[]) {
            s.setContentType("image/png");
            s.getOutputStream().write((byte[]) out);
        } else {
            s.setContentType("application/json; charset=utf-8");
            s.getOutputStream().write(GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    Object dispatch(String group, Req r) throws Exception {
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(r.path);
            // The full path must match, since matches() anchors both ends; "/api/v3/polls" and
            // "/api/v3/polls.json" are therefore separate routes.
            if (route.group.equals(group) && route.method.equals(r.method) && matcher.matches()) {
                String[] g = new String[matcher.groupCount()];
                // URLDecoder also turns '+' into a space, as in form encoding.
                for (int i = 0; i < g.length; i++) g[i] = URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8);
                // All handlers run under the servlet's lock, the same lock render and the Bayeux
                // extension take, so the maps and the objects in them are only changed by one
                // thread at a time.
                synchronized (this) {
                    return route.handler.handle(r, g);
                }
            }
        }
        throw new Fail(404, "No such call: " + r.method + " " + r.host + r.path);
    }

    /** Text parts become parameters, file parts go to files; a part's headers give name and file name. */
    static void multipart(Req r, String type, byte[] body) {
        // Pulls the boundary out of the content type, quoted or not, and prefixes "--" as it
        // appears in the body. Example: "multipart/form-data; boundary=XyZ" gives "--XyZ".
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so an index found in text is the same index in
        // body and file parts can be cut from the raw bytes unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        // The loop ends at the closing delimiter, which is the boundary followed by "--".
        while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            // A part's data ends at the CRLF before the next delimiter; the data starts after the
            // blank line, 4 chars past headersEnd.
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            // A truncated body stops parsing; the parts read so far are kept.
            if (headersEnd < 0 || end < 0) break;
            String headers = text.substring(at, headersEnd);
            // The leading "; " or space keeps this from matching inside filename="...".
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), data);
                    r.fileNames.put(name.group(1), file.group(1));
                } else {
                    r.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            // Skips the CRLF so at points at the next delimiter, where the while test checks for
            // the closing "--".
            at = end + 2;
        }
    }

    /** {"a":1,"showcase":{"name":"x"}} gives the parameters a and showcase[name], as a form would. */
    static void flatten(Req r, String prefix, JsonElement json) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                flatten(r, prefix.isEmpty() ? e.getKey() : prefix + "[" + e.getKey() + "]", e.getValue());
            }
        } else if (json.isJsonPrimitive()) {
            // getAsString gives numbers and booleans as text, e.g. 2 as "2" and true as "true".
            r.params.put(prefix, json.getAsString());
        }
    }

    // ---------------------------------------------------------------- accounts

    Account byEmail(String email) {
        return accounts.values().stream().filter(a -> email.equalsIgnoreCase(a.email)).findFirst().orElse(null);
    }

    Account newAccount(String name, String email, String password) {
        Account a = new Account();
        a.id = next();
        a.name = name;
        a.email = email;
        a.password = password;
        // the short name (the owner's public path) comes from the e-mail's local part, made unique
        String base = email.substring(0, email.indexOf('@')).toLowerCase().replaceAll("[^a-z0-9]", "");
        Set<String> taken = accounts.values().stream().map(x -> x.shortName).collect(Collectors.toSet());
        a.shortName = base.isEmpty() ? "user" : base;
        // Numbering starts at 2: a second "johndoe" becomes "johndoe2", a third "johndoe3"; a
        // local part with no letters or digits uses "user" as its base.
        for (int i = 2; taken.contains(a.shortName); i++) a.shortName = (base.isEmpty() ? "user" : base) + i;
        accounts.put(a.id, a);
        return a;
    }

    /** Links the device of the request to the account (one token per device) and answers as AuthenticatedUser. */
    Object login(Account a, Req r) {
        String device = String.valueOf(r.p("device_token"));
        // One token per account and device: signing in again from the same device returns the
        // existing token, so earlier sessions stay valid.
        Link link = links.values().stream().filter(l -> l.account == a && l.device.equals(device)).findFirst().orElse(null);
        if (link == null) {
            link = new Link();
            link.token = UUID.randomUUID().toString().replace("-", "");
            link.account = a;
            link.device = device;
            links.put(link.token, link);
        }
        // Overwritten on every sign-in, so the latest device name sent is the one kept.
        link.deviceName = r.p("device_name");
        return m("token", link.token, "id", a.id, "name", a.name);
    }

    Object signIn(Req r) {
        Account a = byEmail(r.need("email"));
        // Accounts made by a social sign-in have no password and so can never sign in here.
        if (a == null || a.password == null || !a.password.equals(r.p("password"))) {
            throw new Fail(401, "Invalid email or password.");
        }
        return login(a, r);
    }

    Object signUp(Req r) {
        String name = r.need("full_name"), email = r.need("email"), password = r.need("password");
        // A plain shape check: one '@', no spaces, and a dot somewhere after the '@'.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Email is invalid");
        if (password.length() < 8) throw new Fail(422, "Password is too short (minimum is 8 characters)");
        if (byEmail(email) != null) throw new Fail(422, "Email has already been taken");
        return login(newAccount(name, email, password), r);
    }

    /**
     * The provider can't be asked here who owns the token, so the token itself stands for the
     * provider's account: the same token signs in to the same account, a new one makes an account.
     */
    Object social(String provider, Req r) {
        String key = provider + ":" + r.need("social_access_token");
        Account a = accounts.values().stream().filter(x -> key.equals(x.social)).findFirst().orElse(null);
        if (a == null) {
            String n = String.valueOf(seq.get() + 1);
            a = newAccount(provider + " user " + n, provider + n + "@" + provider + ".example", null);
            a.social = key;
        }
        return login(a, r);
    }

    Link link(Req r) {
        // access_token wins when both are sent; a missing or unknown token gives 401, which every
        // handler calling auth passes on.
        String token = r.p("access_token") != null ? r.p("access_token") : r.p("auth_token");
        Link link = token == null ? null : links.get(token);
        if (link == null) throw new Fail(401, "Your session has expired, please sign in again.");
        return link;
    }

    Account auth(Req r) { return link(r).account; }

    Object unlink(Req r) {
        // Removes only the token of this request; the account's other devices stay signed in.
        links.remove(link(r).token);
        return m("response", true);
    }

    static Map<String, Object> profile(Account a) {
        return m("id", a.id, "owner_type", "User", "name", a.name, "short_name", a.shortName, "email", a.email);
    }

    // ---------------------------------------------------------------- plans

    Plan plan(Account a) {
        // get() cannot fail because planId is only ever "free" or the id of a plan found by
        // purchase.
        Plan p = PLANS.stream().filter(x -> x.id.equals(a.planId)).findFirst().get();
        // A paid plan whose expires is in the past counts as the free plan (the first of PLANS),
        // while planId itself stays unchanged.
        return p.days > 0 && System.currentTimeMillis() > a.expires ? PLANS.get(0) : p;
    }

    /**
     * Paid plans have no practical limit: indexOf can never reach Integer.MAX_VALUE.
     */
    int limit(Account a) { return plan(a).days > 0 ? Integer.MAX_VALUE : FREE_LIMIT; }

    Object subscription(Account a) {
        Plan p = plan(a);
        boolean payer = p.days > 0;
        // Only plans with a store id are offered, so the free plan never appears among the
        // products.
        List<Map<String, Object>> products = PLANS.stream().filter(x -> x.storeId != null)
                .map(x -> m("id", x.id, "title", x.title, "price", x.price, "description", x.description, "store_id", x.storeId))
                .collect(Collectors.toList());
        return m("current_plan_id", p.id, "current_plan_name", p.title,
                "expiration_date", payer ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.expires)) : null,
                "payer", payer, "subscription_price", payer ? p.price : null, "use_subscription", payer,
                "purchase_time", payer ? a.purchaseTime : null, "products", products);
    }

    Object purchase(Req r) {
        Account a = auth(r);
        String storeId = r.need("store_id");
        // The product is chosen by store id, not plan id; an unknown one gives 422.
        Plan p = PLANS.stream().filter(x -> storeId.equals(x.storeId)).findFirst().orElseThrow(() -> new Fail(422, "Unknown product " + storeId));
        long time;
        // purchase_time is read as epoch milliseconds; a missing or non-numeric value means now.
        try { time = Long.parseLong(r.p("purchase_time")); } catch (RuntimeException e) { time = System.currentTimeMillis(); }
        a.planId = p.id;
        a.purchaseTime = String.valueOf(time);
        // Example: a monthly plan bought at time t expires at t + 30 * 86,400,000 ms, i.e. t +
        // 2,592,000,000.
        a.expires = time + p.days * DAY;
        return subscription(a);
    }

    // ---------------------------------------------------------------- presentations

    /** The owner's presentations in upload order; those past the plan's limit are blocked. */
    List<Seminar> seminarsOf(Account a) {
        // Seminars made by start_with_poll are left out, so they neither count toward nor fall
        // under the presentation limit.
        return seminars.values().stream().filter(s -> s.owner == a && s.poll == null).collect(Collectors.toList());
    }

    /**
     * Decided by position in upload order, not by date. Example: on the free plan with 12
     * presentations, the 11th and 12th uploaded (indexes 10 and 11) are blocked; deleting an older
     * one or paying unblocks them.
     */
    boolean blocked(Seminar s) { return s.poll == null && seminarsOf(s.owner).indexOf(s) >= limit(s.owner); }

    Seminar seminar(Req r, String id) {
        Account a = auth(r);
        Seminar s = seminars.get(id);
        // Someone else's seminar gives the same 404 as a missing one.
        if (s == null || s.owner != a) throw new Fail(404, "Presentation not found");
        return s;
    }

    static String slideUrl(Seminar s, int page) { return SLIDES_URL + s.id + "/" + page + ".png"; }

    /**
     * A seminar in the form SeminarObject reads: gson true for Retrofit's Gson (field names, and
     * slides_json as a list of strings, each a {"index": url} object's text), false for
     * SeminarObject.fromJson (snake_case keys, slides_json as an array of {"index": url} objects).
     */
    Map<String, Object> seminarJson(Seminar s, boolean gson) {
        // The first page is the thumbnail; until rendering has added it, thumbnail and preview are
        // null.
        String thumb = s.images.isEmpty() ? null : slideUrl(s, 1);
        List<Object> slides = new ArrayList<>();
        for (int i = 0; i < s.images.size(); i++) {
            // Keys count from "0" while the URLs count pages from 1. Example with two pages: {"0":
            // ".../slides/105/1.png"} and {"1": ".../slides/105/2.png"}.
            Map<String, Object> slide = m(String.valueOf(i), slideUrl(s, i + 1));
            slides.add(gson ? GSON.toJson(slide) : slide);
        }
        // Counts every showcase of the seminar, uploaded or not.
        int showcaseCount = (int) showcases.values().stream().filter(c -> c.seminar == s).count();
        Map<String, Object> j = m("id", s.id, "name", s.name, "status", s.status, "updated", s.updated,
                "thumbnail", thumb, gson ? "imagePreview" : "img_preview", thumb,
                gson ? "slideCount" : "slide_count", s.images.size(),
                gson ? "showcasesCount" : "showcases_count", showcaseCount,
                gson ? "viewStatus" : "view_status", s.viewStatus,
                "blocked", blocked(s), "slides_json", slides);
        if (s.poll != null) j.put("polls", List.of(m("id", s.poll.id, "name", s.poll.title, "title", s.poll.title)));
        if (!gson) {
            j.put("start_source", s.startSource);
            j.put("recording_session_id", s.recordingSessionId);
        }
        return j;
    }

    Object presentations(Req r) {
        Account a = auth(r);
        List<Seminar> own = seminarsOf(a);
        List<Seminar> list = new ArrayList<>(own);
        // Reversal puts the newest first; the sort that follows is stable, so within the open
        // group and within the blocked group that order is kept (false sorts before true).
        Collections.reverse(list);
        list.sort(Comparator.comparing(this::blocked)); // newest first, the blocked ones after the open ones
        // Page and count below 1 are raised to 1. Example: 25 presentations, count 10: page 3
        // skips 20, returns 5 and hasNext is 30 < 25, false.
        int page = Math.max(1, r.num("page", 1)), count = Math.max(1, r.num("count", 10));
        List<Object> items = list.stream().skip((long) (page - 1) * count).limit(count)
                .map(s -> m("seminar", seminarJson(s, false))).collect(Collectors.toList());
        return m("response", m("hasNext", page * count < list.size(),
                "blocked_presentations", own.size() > limit(a), "presentations", items));
    }

    Object upload(Req r) {
        Account a = auth(r);
        byte[] file = r.files.get("slides_source");
        if (file == null) throw new Fail(422, "slides_source can't be blank");
        String fileName = r.fileNames.get("slides_source");
        // The extension is compared in lower case, so "Deck.PPTX" is accepted; a name without a
        // dot gives "" and is refused.
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("pdf|ppt|pptx")) throw new Fail(422, "Only pdf, ppt and pptx files can be converted");
        Seminar s = new Seminar();
        s.id = next();
        s.owner = a;
        // The name parameter wins; otherwise the uploaded file name, extension included.
        s.name = r.p("name") != null ? r.p("name") : fileName;
        s.updated = now();
        seminars.put(s.id, s);
        // An empty file gives 0 pages, which render turns into a failed seminar; a PDF counts its
        // pages and a ppt or pptx always gives one page.
        int pages = file.length == 0 ? 0 : ext.equals("pdf") ? countPages(file) : 1;
        // Rendering runs on its own thread outside the handler lock; the response goes out at once
        // with status 1 and no slides, and the app follows progress on the processing channel.
        new Thread(() -> render(s, pages), "renderer-" + s.id).start();
        return seminarJson(s, true);
    }

    /** Pages of a PDF counted plainly: its "/Type /Page" objects (not "/Pages"). */
    static int countPages(byte[] pdf) {
        // The negative lookahead keeps "/Type /Pages" (the page tree) from counting; whitespace
        // between the two names is optional, so "/Type/Page" counts too.
        Matcher matcher = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        int n = 0;
        while (matcher.find()) n++;
        return n;
    }

    boolean subscribed(String channel) {
        ServerChannel c = bayeux.getChannel(channel);
        // A channel nobody has subscribed to may not exist yet, hence the null test.
        return c != null && !c.getSubscribers().isEmpty();
    }

    /**
     * The renderer: gives the app up to 10 s to subscribe to the seminar's processing channel, then
     * makes one placeholder image per page and publishes the progress after each; the last
     * message, with status "done", comes once the seminar is ready. No page at all fails it.
     */
    void render(Seminar s, int pages) {
        String channel = PROCESSING_CHANNEL + s.id;
        try {
            // At most 100 waits of 100 ms, i.e. 10 s; after that rendering goes on whether or not
            // anyone listens.
            for (int i = 0; i < 100 && !subscribed(channel); i++) Thread.sleep(100);
            Thread.sleep(300);
            if (pages == 0) {
                // Status changes take the servlet's lock because handlers read the same seminar
                // under it.
                synchronized (this) { s.status = 5; }
                // Published outside the lock, through the server's local session; progress
                // messages carry no "text", so observe changes nothing for them even though the
                // channel starts with "/seminars".
                renderer.getChannel(channel).publish(m("status", "failed", "slidesProcessed", 0, "slidesCount", 0, "thumbnail", null));
                return;
            }
            synchronized (this) { s.status = 2; }
            for (int page = 1; page <= pages; page++) {
                // The image is drawn before the lock is taken, so handlers are held up only for
                // the list add.
                byte[] png = placeholder(page, pages);
                Thread.sleep(200);
                synchronized (this) {
                    s.images.add(png);
                    // The image list and the ready status change together, so any handler that
                    // sees status 3 also sees every page.
                    if (page == pages) {
                        s.status = 3;
                        s.updated = now();
                    }
                }
                renderer.getChannel(channel).publish(m("status", page < pages ? "processing" : "done",
                        "slidesProcessed", page, "slidesCount", pages, "thumbnail", slideUrl(s, 1)));
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }

    /** A plain slide: one colour per page, with a bar as long as the page's place in the file. */
    static byte[] placeholder(int page, int pages) throws IOException {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The hue is the page's fraction of the file, so pages of one file step around the colour
        // wheel; page 2 of 4 gets hue 0.5.
        g.setColor(Color.getHSBColor(page / (float) pages, 0.3f, 0.95f));
        g.fillRect(0, 0, 800, 600);
        g.setColor(Color.WHITE);
        // Multiplies before dividing in int arithmetic: page 2 of 4 draws 720 * 2 / 4 = 360 px,
        // the last page the full 720.
        g.fillRect(40, 520, 720 * page / pages, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    Object image(String seminarId, String page) {
        // Reads no token, so the slide URLs work as plain image links.
        Seminar s = seminars.get(seminarId);
        // Path pages count from 1; "0" gives index -1 and so a 404.
        int index = Integer.parseInt(page) - 1;
        if (s == null || index < 0 || index >= s.images.size()) throw new Fail(404, "No such slide");
        return s.images.get(index);
    }

    Object rename(Req r, String id) {
        Seminar s = seminar(r, id);
        s.name = r.need("name");
        s.updated = now();
        return true;
    }

    Object deleteSeminar(Seminar s) {
        seminars.remove(s.id);
        // A deleted seminar takes its showcases with it, so no showcase is left pointing at it.
        showcases.values().removeIf(c -> c.seminar == s);
        // Frees the pin for reuse by pin(); a seminar that never got one removes null, which
        // changes nothing.
        pins.remove(s.pin);
        return true;
    }

    String pin(Seminar s) {
        // Loops until it draws a number not in pins; once set, a seminar's pin is kept for good.
        while (s.pin == null) {
            // Always six digits, 100000 to 999999.
            String pin = String.valueOf(100000 + random.nextInt(900000));
            if (pins.add(pin)) s.pin = pin;
        }
        return s.pin;
    }

    Object accessPin(Seminar s) { return m("pin", pin(s), "short_name", s.owner.shortName); }

    /** Audience members seen on the owner's seminar channels ("seminar-loaded" with a name). */
    Object audiences(Req r) {
        Account a = auth(r);
        // Gathered across all the owner's seminars, poll seminars included, in seminar order; the
        // same person appears once per seminar-loaded message seen.
        List<Map<String, Object>> all = seminars.values().stream().filter(s -> s.owner == a)
                .flatMap(s -> s.audience.stream()).collect(Collectors.toList());
        int page = Math.max(1, r.num("page", 1)), count = Math.max(1, r.num("count", 10));
        return m("hasNext", page * count < all.size(),
                "audiences", all.stream().skip((long) (page - 1) * count).limit(count).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- sessions and showcases

    Showcase newShowcase(Seminar s) {
        Showcase c = new Showcase();
        c.id = next();
        c.seminar = s;
        c.name = s.name + " " + now();
        // "1" is the privacy type until the app sends another.
        c.privacyType = "1";
        showcases.put(c.id, c);
        return c;
    }

    /** The seminar's newest showcase not yet uploaded, which a live session records into. */
    Showcase lastShowcase(Seminar s) {
        Showcase last = null;
        // showcases keeps insertion order, so the last match is the newest; uploaded ones are
        // skipped because a finished recording must not be reopened.
        for (Showcase c : showcases.values()) if (c.seminar == s && !c.uploaded) last = c;
        return last;
    }

    Object start(Req r) {
        Seminar s = seminar(r, r.need("seminar_id"));
        // The lock check comes before the readiness check, so a blocked presentation that is still
        // rendering answers 403.
        if (blocked(s)) throw new Fail(403, "This presentation is locked on your current plan.");
        if (s.status != 3) throw new Fail(422, "This presentation is not ready yet.");
        // Every start makes a fresh showcase; it becomes the seminar's recording session, which
        // observe updates and stop closes.
        Showcase c = newShowcase(s);
        s.viewStatus = 1;
        s.startSource = 2;
        s.recordingSessionId = c.id;
        // Called for its side effect: the seminar gets its pin now if it has none.
        pin(s);
        return m("showcase_id", c.id);
    }

    Object startWithPoll(Req r) {
        Poll p = poll(r, r.need("poll_id"));
        // The Poll overload of blocked: polls have their own limit, separate from presentations.
        if (blocked(p)) throw new Fail(403, "This question is locked on your current plan.");
        Seminar s = new Seminar();
        s.id = next();
        s.owner = p.owner;
        s.name = p.title;
        s.poll = p;
        // Ready at once with no pages; its poll field keeps it out of the presentations list and
        // the presentation limit. Each call makes a new seminar.
        s.status = 3;
        s.updated = now();
        seminars.put(s.id, s);
        return m("pin", pin(s), "profile_url", p.owner.shortName, "seminar", seminarJson(s, true));
    }

    /**
     * Names the seminar's last showcase. On service.example this is the start of a live session,
     * which puts the seminar on air; on slides-service.example it only gives an id to a recording
     * about to be uploaded (a new showcase when none is open).
     */
    Object updateLastShowcase(Req r, String id) {
        Seminar s = seminar(r, id);
        Showcase c = lastShowcase(s);
        if (c == null) c = newShowcase(s);
        if (r.p("showcase[name]") != null) c.name = r.p("showcase[name]");
        if (r.p("showcase[privacy_type]") != null) c.privacyType = r.p("showcase[privacy_type]");
        // Only the live-session host changes the seminar; on the other host the call just names or
        // creates a showcase for the coming upload.
        if (r.host.equals("service.example")) {
            s.viewStatus = 1;
            s.recordingSessionId = c.id;
        }
        return m("response", m("showcase_id", c.id));
    }

    Object stop(Req r, String id) {
        Seminar s = seminar(r, id);
        // Looked up before the fields are cleared so the response can still report the showcase
        // that was recording.
        Showcase c = s.recordingSessionId == null ? null : showcases.get(s.recordingSessionId);
        s.viewStatus = 0;
        s.recordingSessionId = null;
        return m("response", m("showcase_id", c == null ? null : c.id));
    }

    Object uploadSession(Req r, String id) {
        Account a = auth(r);
        // The path id is a showcase id, not a seminar id; a showcase of another account gives the
        // same 404 as a missing one.
        Showcase c = showcases.get(id);
        if (c == null || c.seminar.owner != a) throw new Fail(404, "Session not found");
        // The name is required here, unlike in updateLastShowcase.
        c.name = r.need("showcase[name]");
        if (r.p("showcase[privacy_type]") != null) c.privacyType = r.p("showcase[privacy_type]");
        c.clicksJson = r.p("showcase[clicks_json]");
        byte[] audio = r.files.get("showcase[showcase_audio]");
        c.audioBytes = audio == null ? 0 : audio.length;
        // After this lastShowcase skips the showcase, so the next session of the seminar records
        // into a new one.
        c.uploaded = true;
        return m("response", m("showcase_id", c.id));
    }

    Showcase showcase(String id) {
        Showcase c = showcases.get(id);
        if (c == null) throw new Fail(404, "Session not found");
        return c;
    }

    static Object showcaseJson(Showcase c) {
        return m("id", c.id, "name", c.name, "seminar_id", c.seminar.id, "current_slide", c.currentSlide,
                "privacy_type", c.privacyType, "uploaded", c.uploaded, "audio_bytes", c.audioBytes,
                "clicks_json", c.clicksJson);
    }

    Object deleteShowcase(Req r, String id) {
        Showcase c = showcase(id);
        // The showcase is fetched before the owner check, so both a missing one and someone else's
        // give 404.
        if (c.seminar.owner != auth(r)) throw new Fail(404, "Session not found");
        showcases.remove(id);
        // Deleting the showcase now recording also takes the seminar off air.
        if (id.equals(c.seminar.recordingSessionId)) {
            c.seminar.recordingSessionId = null;
            c.seminar.viewStatus = 0;
        }
        return true;
    }

    /**
     * Slide position, audience and votes, read from what is published on a seminar's channels. The
     * audience's page votes with {"text": "Polls", "value": "poll-answer", "pollId", "answerId"}.
     */
    void observe(String channel, Map<String, Object> data) {
        // The seminar id is the channel's last segment, e.g. "/seminars/105" gives seminar 105; a
        // channel ending in anything else finds no seminar and is ignored.
        Seminar s = seminars.get(channel.substring(channel.lastIndexOf('/') + 1));
        if (s == null || data == null) return;
        Object text = data.get("text"), value = data.get("value");
        Showcase c = s.recordingSessionId == null ? null : showcases.get(s.recordingSessionId);
        // Slide moves count only while a recording is open and the value is a number; negative
        // values are held at 0.
        if (c != null && ("Start".equals(text) || "Next".equals(text) || "Previous".equals(text)) && value instanceof Number) {
            c.currentSlide = Math.max(0, ((Number) value).intValue());
        }
        // Each such message adds an entry, so a person loading the page twice is listed twice.
        if ("seminar-loaded".equals(text) && data.get("name") != null) {
            s.audience.add(m("name", data.get("name"), "description", data.get("description"),
                    "photo_url", data.get("photo_url"), "profile_link", data.get("profile_link")));
        }
        // String.valueOf turns a missing answerId into "null", which no answer has, so such a
        // message finds nothing.
        Answer answer = answers.get(String.valueOf(data.get("answerId")));
        if ("Polls".equals(text) && "poll-answer".equals(value) && answer != null
                && answer.poll.id.equals(String.valueOf(data.get("pollId")))) {
            answer.count++;
        }
    }

    // ---------------------------------------------------------------- polls

    List<Poll> pollsOf(Account a) {
        return polls.values().stream().filter(p -> p.owner == a).collect(Collectors.toList());
    }

    /**
     * Same positional rule as presentations: with the free limit, the 11th poll created and later
     * ones are blocked.
     */
    boolean blocked(Poll p) { return pollsOf(p.owner).indexOf(p) >= limit(p.owner); }

    Poll poll(Req r, String id) {
        Account a = auth(r);
        Poll p = polls.get(id);
        if (p == null || p.owner != a) throw new Fail(404, "Question not found");
        return p;
    }

    Map<String, Object> pollJson(Poll p) {
        List<Answer> sorted = new ArrayList<>(p.answers);
        // A stable sort, so answers with equal order stay in creation order.
        sorted.sort(Comparator.comparingInt(x -> x.order));
        return m("id", p.id, "title", p.title, "type", p.type, "is_other", p.other, "updated", p.updated,
                "blocked", blocked(p), "poll_started", p.started,
                "total_answers", p.answers.stream().mapToInt(x -> x.count).sum(),
                "answers_count", p.answers.size(),
                "answers", sorted.stream().map(StandInServer::answerJson).collect(Collectors.toList()));
    }

    static Map<String, Object> answerJson(Answer x) {
        return m("id", x.id, "answer", x.text, "order", x.order, "answers_count", x.count);
    }

    /** v3 questions/list.json (PollsCollection by Gson) or v2 polls/list.json ({"response": ...} with {"poll": ...} items). */
    Object pollsPage(Req r, boolean v2) {
        Account a = auth(r);
        List<Poll> list = pollsOf(a);
        Collections.reverse(list);
        // As in presentations: newest first, open polls before blocked ones.
        list.sort(Comparator.comparing(this::blocked));
        int page = Math.max(1, r.num("page", 1)), count = Math.max(1, r.num("count", 10));
        List<Object> items = list.stream().skip((long) (page - 1) * count).limit(count)
                .map(p -> v2 ? m("poll", pollJson(p)) : pollJson(p)).collect(Collectors.toList());
        boolean hasNext = page * count < list.size();
        return v2 ? m("response", m("hasNext", hasNext, "polls", items))
                : m("hasNext", hasNext, "blocked_questions", list.size() > limit(a), "polls", items);
    }

    Object pollsByIds(Req r) {
        List<Object> found = new ArrayList<>();
        // Accepts "101,102" as well as a JSON-looking "[\"101\", \"102\"]": brackets, quotes and
        // spaces are stripped before splitting. Reads no token; ids that match no poll are
        // skipped.
        for (String id : r.need("ids").replaceAll("[\\[\\]\" ]", "").split(",")) {
            if (polls.containsKey(id)) found.add(pollJson(polls.get(id)));
        }
        return found;
    }

    void setPoll(Poll p, Req r) {
        // Only when sent, but then a blank title is refused with 422.
        if (r.p("title") != null) p.title = r.need("title");
        // A missing or non-numeric type keeps the current one.
        p.type = r.num("type", p.type);
        // parseBoolean is true only for "true" in any case; any other value sent makes it false.
        if (r.p("other") != null) p.other = Boolean.parseBoolean(r.p("other"));
        p.updated = now();
    }

    Object createPoll(Req r) {
        Poll p = new Poll();
        p.owner = auth(r);
        p.id = next();
        p.title = r.need("title");
        // Type 1 unless setPoll finds a type parameter.
        p.type = 1;
        setPoll(p, r);
        polls.put(p.id, p);
        return pollJson(p);
    }

    Object updatePoll(Req r, String id) {
        setPoll(poll(r, id), r);
        return true;
    }

    Object deletePoll(Poll p) {
        polls.remove(p.id);
        // Removes the seminars made by start_with_poll for this poll as well.
        seminars.values().removeIf(s -> s.poll == p);
        // Keeps the answers index in step, so votes for the deleted answers are no longer found.
        p.answers.forEach(x -> answers.remove(x.id));
        return true;
    }

    Object createAnswer(Req r) {
        Poll p = poll(r, r.need("id"));
        Answer x = new Answer();
        x.id = next();
        x.poll = p;
        x.text = r.need("answer");
        // Defaults to the number of answers already there, so a new answer goes last: the third
        // one gets order 2.
        x.order = r.num("order", p.answers.size());
        p.answers.add(x);
        answers.put(x.id, x);
        p.updated = now();
        return answerJson(x);
    }

    /** The app puts the answer's id in the path too, so the answer is found by its query id. */
    Answer answer(Req r, String key) {
        Account a = auth(r);
        Answer x = answers.get(r.need(key));
        // An answer of someone else's poll gives the same 404 as a missing one.
        if (x == null || x.poll.owner != a) throw new Fail(404, "Answer not found");
        return x;
    }

    Object updateAnswer(Req r) {
        // Update reads the answer id from "id", delete from "answer_id".
        Answer x = answer(r, "id");
        if (r.p("answer") != null) x.text = r.need("answer");
        x.order = r.num("order", x.order);
        x.poll.updated = now();
        return true;
    }

    Object deleteAnswer(Req r) {
        Answer x = answer(r, "answer_id");
        x.poll.answers.remove(x);
        answers.remove(x.id);
        return true;
    }

    /** A poll shown in a session: counts as a start and gets a result id for the audience's answers. */
    Object createResult(Req r, String pollId) {
        Poll p = poll(r, pollId);
        // Every call counts one more start; the result id comes from the shared counter and is not
        // stored.
        p.started++;
        return m("response", m("id", next()));
    }

    // ---------------------------------------------------------------- feedback

    Map<String, Object> forumJson(int id) {
        return m("id", id, "name", forums.get(id), "private", false,
                "suggestions_count", suggestions.values().stream().filter(x -> x.forumId == id).count());
    }

    int forum(String id) {
        try {
            int forum = Integer.parseInt(id);
            // An id that is not a number, or names no forum, gives 404.
            if (forums.containsKey(forum)) return forum;
        } catch (NumberFormatException e) {
            // not a forum id
        }
        throw new Fail(404, "Forum not found");
    }

    List<Object> suggestionsOf(String forumId) {
        int forum = forum(forumId);
        List<Object> list = suggestions.values().stream().filter(x -> x.forumId == forum)
                .map(this::suggestionJson).collect(Collectors.toList());
        // Reversed so the newest suggestion comes first.
        Collections.reverse(list);
        return list;
    }

    Suggestion suggestion(String forumId, String id) {
        int forum = forum(forumId);
        Suggestion x = null;
        try { x = suggestions.get(Integer.parseInt(id)); } catch (NumberFormatException e) { /* not an id */ }
        // A suggestion of another forum is treated as missing.
        if (x == null || x.forumId != forum) throw new Fail(404, "Suggestion not found");
        return x;
    }

    Map<String, Object> suggestionJson(Suggestion x) {
        return m("id", x.id, "forum_id", x.forumId, "title", x.title, "text", x.text, "status", x.status,
                "state", x.state, "category", x.category, "vote_count", x.votes, "comments_count", x.comments.size());
    }

    Object postSuggestion(Req r, String forumId) {
        Suggestion x = new Suggestion();
        x.forumId = forum(forumId);
        // Takes its id from the same counter as everything else, so suggestion ids are unique
        // across all forums.
        x.id = seq.incrementAndGet();
        // Accepts both nested form names and flat ones; the title must not be blank either way.
        x.title = r.p("suggestion[title]") != null ? r.need("suggestion[title]") : r.need("title");
        x.text = r.p("suggestion[text]") != null ? r.p("suggestion[text]") : r.p("text");
        // Only state is set; status and category stay null and votes 0.
        x.state = "published";
        suggestions.put(x.id, x);
        return m("suggestion", suggestionJson(x));
    }

    /** A comment by a visitor of the forum's web page (the app only reads comments). */
    Object postComment(Req r, Suggestion x) {
        Map<String, Object> c = m("name", r.p("comment[name]") != null ? r.p("comment[name]") : "Guest",
                "karma", r.num("comment[karma]", 0), "text", r.need("comment[text]"),
                "updated_at", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(new Date()));
        x.comments.add(c);
        return m("comment", c);
    }

    // ---------------------------------------------------------------- start

    public static void main(String[] args) throws Exception {
        // Set before any AWT class loads, so placeholder can draw images without a display.
        System.setProperty("java.awt.headless", "true");
        Server server = new Server();
        SelectChannelConnector http = new SelectChannelConnector();
        http.setHost("127.0.0.1");
        http.setPort(80);
        SslContextFactory ssl = new SslContextFactory();
        ssl.setKeyStorePath(args[0]);
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyManagerPassword("changeit");
        SslSelectChannelConnector https = new SslSelectChannelConnector(ssl);
        https.setHost("127.0.0.1");
        https.setPort(443);
        server.setConnectors(new Connector[] {http, https});

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder cometd = new ServletHolder(new CometdServlet());
        // The CometD servlet must start with the server, because main reads the BayeuxServer it
        // creates from the context right after start.
        cometd.setInitOrder(1);
        context.addServlet(cometd, "/faye/*");
        StandInServer api = new StandInServer();
        // Mapped to "/" so every path not under /faye reaches service.
        context.addServlet(new ServletHolder(api), "/");
        server.setHandler(context);
        server.start();

        // The CometD servlet stores its BayeuxServer as this context attribute when it starts.
        api.bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        api.bayeux.addExtension(new BayeuxServer.Extension.Adapter() {
            @Override
            public boolean rcv(ServerSession from, ServerMessage.Mutable message) {
                // Messages on seminar channels are passed to observe under the same lock as the
                // handlers; other channels pass by untouched.
                if (message.getChannel().startsWith("/seminars")) {
                    synchronized (api) {
                        api.observe(message.getChannel(), message.getDataAsMap());
                    }
                }
                // Always true, so every message is still delivered to subscribers after being
                // observed.
                return true;
            }
        });
        api.renderer = api.bayeux.newLocalSession("renderer");
        // The local session must complete its handshake before render can publish through it.
        api.renderer.handshake();
        System.out.println("stand-in server ready on 127.0.0.1:80 and :443");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
