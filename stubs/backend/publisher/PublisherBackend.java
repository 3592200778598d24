// Stand-in for the publisher backend (session, data, redirector, newsstand and CDN services) that
// the app reaches through its API URL setting. A small HTTP server on 127.0.0.1 that answers every
// request from its catalogue (catalogue.json) and from the state the requests build up: sessions,
// users, logins, orders, downloads and free-download credits. Its own URL is handed out as the API
// URL, the free content bucket and the CDN, so every download comes back here.
//
// Use: PublisherBackend backend = new PublisherBackend(); backend.start(); backend.getBaseUrl();
//      ... backend.stop();   or run main() to serve until killed (prints the base URL).
package publisher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PublisherBackend {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Catalogue catalogue;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose = Boolean.getBoolean("backend.verbose");

    // State built up by the requests.
    private final AtomicInteger nextUserId = new AtomicInteger(1000);
    private final AtomicInteger nextSessionId = new AtomicInteger(5000);
    private final AtomicInteger nextOrderId = new AtomicInteger(8000);
    private final AtomicInteger nextDownloadId = new AtomicInteger(9000);
    private final AtomicInteger nextGoogleSubscriptionId = new AtomicInteger(60000);
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Order> orders = new ConcurrentHashMap<>();
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    static class User {
        int id;
        int freeDownloads;
        Catalogue.Subscriber subscriber;
        int googleSubscriptionId;
        String email;
        final Map<String, String> profiles = new LinkedHashMap<>();
        final List<String> deviceTokens = new ArrayList<>();
    }

    static class Session {
        int id;
        int userId;
        String device;
    }

    static class Order {
        int id;
        int userId;
        int contentPackageId;
        String paymentMethod;
        boolean paid;
    }

    static class Download {
        int id;
        int userId;
        int contentPackageId;
        int orderId;
        String paymentMethod;
        String status;
        boolean usesCredit;
        String cookie;
    }

    public PublisherBackend() throws IOException {
        this(0, null);
    }

    public PublisherBackend(int port, File dataFile) throws IOException {
        this.requestedPort = port;
        this.catalogue = Catalogue.load(dataFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PublisherBackend backend = new PublisherBackend(port, args.length > 1 ? new File(args[1]) : null);
        backend.verbose = true;
        backend.start();
        System.out.println("Publisher backend stand-in at " + backend.getBaseUrl());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The API URL, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Catalogue getCatalogue() {
        return catalogue;
    }

    /** "METHOD /path?query" of every request served so far. */
    public List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Reports, tracking events and device tokens received, as text lines. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    // ------------------------------------------------------------------ routing

    /** One request as the handlers see it. */
    static class Request {
        HttpExchange exchange;
        String method;
        List<String> segments = new ArrayList<>();
        String lowerPath;
        Map<String, String> query = new LinkedHashMap<>();
        JsonObject body;

        String seg(int i) {
            return i < segments.size() ? segments.get(i) : null;
        }

        int intSeg(int i) {
            try {
                return Integer.parseInt(seg(i));
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    /** A reply: status, content type and bytes. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        // The request target as sent: a target such as "//Session/..." would otherwise be read as
        // an authority ("Session") and a shorter path.
        String target = exchange.getRequestURI().toString();
        String raw = target.contains("://") ? exchange.getRequestURI().getRawPath() : target.split("\\?", 2)[0];
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requestLog.add(exchange.getRequestMethod() + " " + raw + (rawQuery != null ? "?" + rawQuery : ""));
        try {
            Request request = parse(exchange, raw, rawQuery);
            reply = route(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "error: " + e);
        }
        if (verbose) {
            System.out.println("backend: " + exchange.getRequestMethod() + " " + raw + " -> " + reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(reply.bytes);
            }
        }
    }

    private Request parse(HttpExchange exchange, String raw, String rawQuery) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        request.method = exchange.getRequestMethod();
        // Empty segments ("//", "pdf///12") are dropped, so doubled slashes do not matter.
        for (String part : raw.split("/")) {
            if (!part.isEmpty()) {
                request.segments.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        request.lowerPath = String.join("/", request.segments).toLowerCase(Locale.ROOT);
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                request.query.put(key.toLowerCase(Locale.ROOT), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        if ("POST".equals(request.method)) {
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    request.body = JsonParser.parseString(text).getAsJsonObject();
                }
            }
        }
        if (request.body == null) {
            request.body = new JsonObject();
        }
        return request;
    }

    private Reply route(Request r) throws IOException {
        String p = r.lowerPath;
        String session = "session/sessionservice.svc/json/";
        if (p.startsWith(session)) {
            String function = p.substring(session.length()).split("/")[0];
            switch (function) {
                case "opensession": return openSession(r);
                case "validate_subscription": return validateSubscription(r);
                case "request_download": return requestDownload(r);
                case "confirm_download": return confirmDownload(r);
                case "request_order": return requestOrder(r);
                case "request_subscription": return requestSubscription(r);
                case "storeuserprofiles": return storeUserProfiles(r);
                case "updateuser": return updateUser(r);
                case "getprofilesbytype": return profilesByType(r);
                default: return notFound(r);
            }
        }
        String data = "data/dataservice.svc/";
        if (p.startsWith(data)) {
            String function = p.substring(data.length()).split("/")[0];
            switch (function) {
                case "getcontentpackagelist": return contentPackageList(r);
                case "getprofilevalues": return profileValues(r);
                case "getsharingtemplate": return sharingTemplate(r);
                case "getteaserlist": return teaserList(r);
                case "getnonexpiredshelfpublications": return nonExpiredShelfPublications(r);
                default: return notFound(r);
            }
        }
        if (p.startsWith("newsstand/newsstandservice.svc/register_devicetoken") || p.startsWith("registerdevicetoken/")) {
            return registerDeviceToken(r);
        }
        if (p.startsWith("newsstand/getnewsstandinfo/")) return newsstandInfo(r);
        if (p.startsWith("api/data/kiosquepublications/")) return kiosquePublications(r);
        if (p.startsWith("redirector/redirectorservice.svc/getredirection/")) return redirection(r);
        if (p.startsWith("getcontentpackagepublications/")) return contentPackagePublications(r);
        if (p.startsWith("publicationzip/")) return publicationZip(r);
        if (p.startsWith("htmlzip/")) return htmlZip(r);
        if (p.startsWith("getdownloadcredentials/")) return downloadCredentials(r);
        if (p.startsWith("cdn/")) return cdn(r);
        if (p.startsWith("pdf/")) return legacyPdf(r);
        if (p.startsWith("image/")) return legacyImage(r);
        if (p.startsWith("bucket/data/")) return cover(r);
        if (p.startsWith("advert/")) return advertImage(r);
        if (p.startsWith("advertise/")) return advertise(r);
        if (p.equals("sendpassword.xhtml")) return sendPassword(r);
        if (p.equals("reportopennewspaper.xhtml")) return report(r, "open", "<Result><Status></Status></Result>");
        if (p.equals("trackevent")) return report(r, "event", "{\"ReturnCode\":\"ok\"}");
        if (p.startsWith("reporting/errorhandling.svc/logerror")) return report(r, "error", "{\"ReturnCode\":\"ok\"}");
        if (p.startsWith("messageservice/web/newsstandfeedback/")) return feedback(r);
        if (p.startsWith("track/")) return report(r, "track", "ok");
        if (p.startsWith("numeo/")) return report(r, "numeo", "ok");
        if (p.startsWith("page/") || p.startsWith("share/")) return page(r);
        return notFound(r);
    }

    // ------------------------------------------------------------------ session service

    private Reply openSession(Request r) {
        int previousUserId = intField(r.body, "UserId");
        User user = users.get(previousUserId);
        if (user == null) {
            user = new User();
            user.id = nextUserId.incrementAndGet();
            user.freeDownloads = catalogue.newUserFreeDownloads;
            users.put(user.id, user);
        }
        Session session = new Session();
        session.id = nextSessionId.incrementAndGet();
        session.userId = user.id;
        session.device = strField(r.body, "Device");
        sessions.put(session.id, session);

        List<Object> communication = new ArrayList<>();
        if (catalogue.serviceAlert != null && !catalogue.serviceAlert.isEmpty()) {
            communication.add(map("Text", catalogue.serviceAlert));
        }
        List<Object> titles = new ArrayList<>();
        for (Catalogue.Title title : catalogue.titles) {
            List<Catalogue.Edition> editions = catalogue.editionsOf(title.token);
            Object last = null;
            if (!editions.isEmpty()) {
                Catalogue.Edition edition = editions.get(0);
                Catalogue.Publication main = edition.mainPublication();
                last = map("ContentPackageId", edition.id, "ThumbnailId", main.pageId(0),
                        "PublishTime", "/Date(" + edition.publicationDate().getTime() + "+0000)/",
                        "FrontList", map("ContentItems", new ArrayList<>(),
                                "Publications", Arrays.asList(map("PublicationId", main.id))));
            }
            titles.add(map("DownloadToken", title.token, "PublicationTitleName", title.name,
                    "LastContentPackage", last != null ? last : map("ContentPackageId", 0, "ThumbnailId", 0,
                            "PublishTime", null, "FrontList", null)));
        }
        List<Object> products = new ArrayList<>();
        for (Catalogue.Product product : catalogue.subscriptionProducts) {
            products.add(map("ProductReference", product.reference, "Price", product.price));
        }
        return json(map(
                "ReturnCode", null,
                "AppData", map("ForceUpdate", olderThan(strField(r.body, "Version"), catalogue.minimumAppVersion),
                        "AskForUpdate", olderThan(strField(r.body, "Version"), catalogue.latestAppVersion), "Communication", communication),
                "SessionInfo", map("SessionId", session.id, "UserId", user.id),
                "UserData", map("Technical", false, "Preview", false,
                        "UserCredits", Arrays.asList(map("CreditTypeId", 1, "Credits", user.freeDownloads),
                                map("CreditTypeId", 2, "Credits", 0)),
                        "UserProfiles", userProfiles(user)),
                "AppConfigData", map("ErTag", catalogue.erTag,
                        "DefaultUrls", map("ApiUrl", getBaseUrl(), "FreeContentBucketUrl", bucketUrl()),
                        "PublicationTitles", titles),
                "ProductData", map("ChannelSubscriptionProducts", products)));
    }

    /** The user's stored profiles plus the computed ones; every Value is a string. */
    private List<Object> userProfiles(User user) {
        List<Object> profiles = new ArrayList<>();
        for (Map.Entry<String, String> profile : user.profiles.entrySet()) {
            profiles.add(map("Key", profile.getKey(), "Value", profile.getValue()));
        }
        boolean subscribed = user.subscriber != null || user.googleSubscriptionId != 0;
        List<Object> supported = new ArrayList<>();
        for (String product : catalogue.supportedProducts) {
            supported.add(map("Key", product, "Value", subscribed));
        }
        String validUntil = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(
                new java.util.Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        profiles.add(map("Key", "SupportedProducts", "Value", GSON.toJson(map("ValidUntil", validUntil, "Products", supported))));
        profiles.add(map("Key", "SupportedNumeo", "Value", GSON.toJson(map(
                "Daily", getBaseUrl() + "Numeo/Daily?user=" + user.id + "&date=[date_parution]",
                "Weekend", getBaseUrl() + "Numeo/Weekend?user=" + user.id + "&date=[date_parution]",
                "Sunday", getBaseUrl() + "Numeo/Sunday?user=" + user.id + "&date=[date_parution]"))));
        profiles.add(map("Key", "GtmTag", "Value", GSON.toJson(map(
                "codePromo", subscribed ? "SUBSCRIBER" : "", "codeCoupon", ""))));
        return profiles;
    }

    private Reply validateSubscription(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        String email = strField(r.body, "Email");
        if (email == null) {
            // The store variant: a subscription bought in the app.
            int subscriptionId = intField(r.body, "SubscriptionId");
            if (subscriptionId != 0 && subscriptionId == user.googleSubscriptionId) {
                return json(map("Status", "success", "SubscriptionID", subscriptionId, "SubscriptionType", "GOOGLE",
                        "SubscriptionFirstName", null, "SubscriptionLastName", null,
                        "SubscriptionReference", "GOOGLE-" + subscriptionId, "SubscriptionUserReference", String.valueOf(user.id)));
            }
            return error("E21", "No subscription found for this purchase.");
        }
        Catalogue.Subscriber subscriber = catalogue.subscriberByEmail(email);
        if (subscriber == null || !subscriber.password.equals(strField(r.body, "Password"))) {
            user.subscriber = null;
            return error("E21", "Wrong e-mail address or password.");
        }
        user.subscriber = subscriber;
        user.email = subscriber.email;
        return json(map("Status", "success", "SubscriptionID", subscriber.subscriptionId,
                "SubscriptionFirstName", subscriber.firstName, "SubscriptionLastName", subscriber.lastName,
                "SubscriptionType", subscriber.subscriptionType,
                "SubscriptionReference", "SUB-" + subscriber.subscriptionId,
                "SubscriptionUserReference", subscriber.email));
    }

    private Reply requestDownload(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        Catalogue.Edition edition = catalogue.edition(intField(r.body, "ContentPackageId"));
        if (edition == null) {
            return error("E30", "This edition does not exist.");
        }
        String method = strField(r.body, "PaymentMethod");
        Download download = new Download();
        download.userId = user.id;
        download.contentPackageId = edition.id;
        download.paymentMethod = method;
        boolean authorized;
        if ("Free".equals(method)) {
            download.usesCredit = !edition.isFree();
            authorized = edition.isFree() || user.freeDownloads > 0;
        } else if ("Subscription".equals(method)) {
            int subscriptionId = intField(r.body, "SubscriptionId");
            authorized = entitledBySubscription(user, edition)
                    && (subscriptionId == user.googleSubscriptionId
                    || (user.subscriber != null && subscriptionId == user.subscriber.subscriptionId));
        } else if ("InApp".equalsIgnoreCase(method)) {
            Order order = orders.get(intField(r.body, "OrderId"));
            if (strField(r.body, "PaymentConfirmationReference") != null) {
                order = newOrder(user, edition.id, method);
                order.paid = true;
            }
            authorized = order != null && order.paid && order.userId == user.id && order.contentPackageId == edition.id;
            download.orderId = order != null ? order.id : 0;
        } else {
            return error("E31", "Unknown payment method " + method);
        }
        if (!authorized) {
            return json(map("Status", "success", "DownloadStatus", "refused", "DownloadServer", getBaseUrl(),
                    "OrderID", 0, "DownloadID", 0));
        }
        download.id = nextDownloadId.incrementAndGet();
        download.status = "authorized";
        download.cookie = "dl" + download.id + "-" + Integer.toHexString((download.id * 31 + user.id) * 7919);
        downloads.put(download.id, download);
        return json(map("Status", "success", "DownloadStatus", download.status, "DownloadServer", getBaseUrl(),
                "OrderID", download.orderId, "DownloadID", download.id));
    }

    private boolean entitledBySubscription(User user, Catalogue.Edition edition) {
        return user.googleSubscriptionId != 0
                || (user.subscriber != null && user.subscriber.formats.contains(edition.format));
    }

    private Reply confirmDownload(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        Download download = downloads.get(intField(r.body, "DownloadId"));
        if (download == null || download.userId != user.id) {
            return error("E40", "Unknown download.");
        }
        String status = strField(r.body, "DownloadStatus");
        synchronized (download) {
            if ("confirmed".equals(status) && !"confirmed".equals(download.status) && download.usesCredit
                    && user.freeDownloads > 0) {
                user.freeDownloads--;
            }
            download.status = status;
        }
        JsonElement history = r.body.get("DownloadPublicationStatusHistory");
        events.add("confirm " + download.id + " " + status + " " + history);
        return json(map("Status", "success", "ContentPackageID", download.contentPackageId));
    }

    private Reply requestOrder(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        String method = strField(r.body, "PaymentMethod");
        if ("InApp".equals(method)) {
            Catalogue.Edition edition = catalogue.edition(intField(r.body, "ContentPackageId"));
            if (edition == null) {
                return error("E30", "This edition does not exist.");
            }
            for (Order order : orders.values()) {
                if (order.userId == user.id && order.contentPackageId == edition.id && order.paid) {
                    return json(map("Status", "success", "OrderID", order.id, "Authorized", true));
                }
            }
            Order order = newOrder(user, edition.id, method);
            return json(map("Status", "success", "OrderID", order.id, "Authorized", false));
        }
        if ("InAppSubscription".equals(method) || "InAppRestoreSubscription".equals(method)) {
            Order order = newOrder(user, 0, method);
            return json(map("Status", "success", "OrderID", order.id, "Authorized", user.googleSubscriptionId != 0));
        }
        return error("E31", "Unknown payment method " + method);
    }

    private Order newOrder(User user, int contentPackageId, String method) {
        Order order = new Order();
        order.id = nextOrderId.incrementAndGet();
        order.userId = user.id;
        order.contentPackageId = contentPackageId;
        order.paymentMethod = method;
        orders.put(order.id, order);
        return order;
    }

    private Reply requestSubscription(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        String purchaseToken = strField(r.body, "PaymentConfirmationReference");
        String product = strField(r.body, "PaymentReference");
        boolean known = false;
        for (Catalogue.Product p : catalogue.subscriptionProducts) {
            known |= p.reference.equals(product);
        }
        if (purchaseToken == null || purchaseToken.isEmpty() || !known) {
            return error("E50", "The purchase could not be verified.");
        }
        if (user.googleSubscriptionId == 0) {
            user.googleSubscriptionId = nextGoogleSubscriptionId.incrementAndGet();
        }
        return json(map("Status", "success", "SubscriptionID", user.googleSubscriptionId, "SubscriptionType", "GOOGLE",
                "Authorized", true));
    }

    private Reply storeUserProfiles(Request r) {
        User user = sessionUser(r.body);
        if (user == null) {
            return error("E10", "Unknown session");
        }
        JsonArray profiles = r.body.has("UserProfiles") && r.body.get("UserProfiles").isJsonArray()
                ? r.body.getAsJsonArray("UserProfiles") : new JsonArray();
        for (JsonElement element : profiles) {
            JsonObject profile = element.getAsJsonObject();
            String key = strField(profile, "Key");
            String value = strField(profile, "Value");
            if ("Regio".equals(key) && catalogue.title(value) == null) {
                return error("E60", "Unknown region " + value);
            }
            if (key != null) {
                user.profiles.put(key, value);
            }
        }
        return json(map("Status", "success", "UserProfiles", userProfiles(user)));
    }

    /** UpdateUser/{userId}/{sessionId}/{email}/{firstName}/{lastName}/{credits}: grants credits. */
    private Reply updateUser(Request r) {
        int base = 4;
        User user = users.get(r.intSeg(base));
        Session session = sessions.get(r.intSeg(base + 1));
        String email = r.seg(base + 2);
        int credits = r.intSeg(base + 5);
        if (user == null || session == null || session.userId != user.id || email == null || !email.contains("@") || credits < 0) {
            return json(map("ReturnCode", "error", "ReturnMessage", "Unknown user or session", "Credits", 0));
        }
        user.email = email;
        user.profiles.put("FirstName", r.seg(base + 3));
        user.profiles.put("LastName", r.seg(base + 4));
        user.freeDownloads = Math.max(user.freeDownloads, credits);
        return json(map("ReturnCode", "ok", "ReturnMessage", "", "Credits", user.freeDownloads));
    }

    /** Side-menu links: [{Key, Description}] with Description an URL. */
    private Reply profilesByType(Request r) {
        String type = r.seg(4);
        List<Map<String, String>> links = catalogue.profileLinks.get(type);
        if (links == null) {
            links = catalogue.profileLinks.get("default");
        }
        List<Object> result = new ArrayList<>();
        for (Map<String, String> link : links) {
            result.add(map("Key", link.get("Key"), "Description", getBaseUrl() + "page/" + link.get("page")));
        }
        return json(result);
    }

    private Reply registerDeviceToken(Request r) {
        String token;
        int userId;
        if (r.lowerPath.startsWith("registerdevicetoken/")) {
            userId = r.intSeg(1);
            token = r.seg(2);
        } else {
            userId = intField(r.body, "UserId");
            token = strField(r.body, "DeviceToken");
        }
        User user = users.get(userId);
        if (user == null || token == null || token.isEmpty()) {
            return json(map("ReturnCode", "error", "ReturnMessage", "Unknown user or empty token"));
        }
        synchronized (user) {
            if (!user.deviceTokens.contains(token)) {
                user.deviceTokens.add(token);
            }
        }
        events.add("devicetoken " + userId + " " + token);
        return json(map("ReturnCode", "ok", "ReturnMessage", "", "UserId", userId, "DeviceTokens", user.deviceTokens.size()));
    }

    // ------------------------------------------------------------------ data service

    private static final SimpleDateFormat ISO() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /** GetContentPackageList/{token}/{userId}/{count}: the newest editions of the token. */
    private Reply contentPackageList(Request r) {
        String token = r.seg(3);
        int count = r.intSeg(5);
        List<Object> result = new ArrayList<>();
        for (Catalogue.Edition edition : catalogue.editionsOf(token)) {
            if (count >= 0 && result.size() >= count) {
                break;
            }
            List<Object> storeProducts = new ArrayList<>();
            if (!edition.isFree()) {
                for (int channel : catalogue.appChannels) {
                    storeProducts.add(map("Channel", channel, "ProductReference", "demo.edition." + edition.id,
                            "Price", edition.price));
                }
            }
            result.add(map("ContentPackageId", String.valueOf(edition.id), "ContentPackageName", edition.name,
                    "ContentPackageFormat", edition.format, "Status", "Published", "StoreProducts", storeProducts,
                    "PublicationDate", ISO().format(edition.publicationDate()),
                    "ContentPackageExpirationDate", ISO().format(edition.expirationDate()),
                    "ThumbnailId", String.valueOf(edition.mainPublication().pageId(0))));
        }
        return json(result);
    }

    /** GetProfileValues/{name}: [{Description, Value}]. */
    private Reply profileValues(Request r) {
        String name = r.seg(3) == null ? "" : r.seg(3);
        List<Object> rows = new ArrayList<>();
        switch (name.toLowerCase(Locale.ROOT)) {
            case "regio":
                for (Catalogue.Region region : catalogue.regions) {
                    rows.add(map("Description", region.name, "Value", region.token));
                }
                break;
            case "additionaldownloadtokens":
                for (Catalogue.Region region : catalogue.additionalTokens) {
                    rows.add(map("Description", region.name, "Value", region.token));
                }
                break;
            case "brands":
                Map<String, List<Object>> byCategory = new LinkedHashMap<>();
                for (Catalogue.Brand brand : catalogue.brands) {
                    byCategory.computeIfAbsent(brand.category, k -> new ArrayList<>()).add(map("label", brand.label,
                            "url", getBaseUrl(), "defaultdownloadtoken", brand.token, "brandPrefix", brand.prefix));
                }
                List<Object> categories = new ArrayList<>();
                byCategory.forEach((label, brands) -> categories.add(map("label", label, "brands", brands)));
                rows.add(map("Description", "Brands", "Value", GSON.toJson(map("categories", categories))));
                break;
            case "webappreplicashareurl":
                rows.add(map("Description", getBaseUrl() + "share/replica?cp={0}&pub={1}&page={2}&content={3}"
                        + "&description={4}&title={5}&pageid={6}&t={7}", "Value", "replica"));
                break;
            case "webappnextgenshareurl":
                rows.add(map("Description", getBaseUrl() + "share/nextgen?cp={0}&pub={1}&page={2}&content={3}"
                        + "&description={4}&title={5}&image={6}", "Value", "nextgen"));
                break;
            default:
                for (Map.Entry<String, List<Map<String, String>>> entry : catalogue.profileValues.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(name)) {
                        rows.addAll(entry.getValue());
                    }
                }
                break;
        }
        return json(rows);
    }

    private Reply sharingTemplate(Request r) {
        if (!"android".equalsIgnoreCase(r.seg(3))) {
            return notFound(r);
        }
        String message = GSON.toJson(map("title", "[!title!]", "description", "[!introduction!]",
                "image", getBaseUrl() + "share/image/[!imageId!]", "url", "[!url!]",
                "site_name", catalogue.titles.get(0).name));
        return json(map("ReturnMessage", message, "ReturnCode", "ok", "SessionInfo", null));
    }

    /** GetTeaserList/{cp}/{sessionId}/{userId}: one teaser per article that has an image. */
    private Reply teaserList(Request r) {
        Catalogue.Edition edition = catalogue.edition(r.intSeg(3));
        Session session = sessions.get(r.intSeg(4));
        if (edition == null) {
            return notFound(r);
        }
        if (session == null || session.userId != r.intSeg(5)) {
            return text(403, "unknown session");
        }
        List<Object> teasers = new ArrayList<>();
        for (Catalogue.Publication publication : edition.publications) {
            for (int i = 0; i < publication.pages.size(); i++) {
                List<Catalogue.Article> articles = publication.pages.get(i).articles;
                for (int a = 0; a < articles.size(); a++) {
                    Catalogue.Article article = articles.get(a);
                    if (!article.images.isEmpty()) {
                        int contentId = publication.pageId(i) * 10 + a + 1;
                        teasers.add(map("ArticleImageID", contentId * 10 + 2, "ContentID", contentId,
                                "PublicationID", publication.id, "PageNumber", i + 1,
                                "Title", article.title, "Introduction", article.intro));
                    }
                }
            }
        }
        return json(map("ContentPackageID", edition.id, "TeaserPages", teasers));
    }

    /** GetNonExpiredShelfPublications/{token}: the supplements of the token's editions on sale. */
    private Reply nonExpiredShelfPublications(Request r) {
        String token = r.seg(3);
        Catalogue.Title title = catalogue.title(token);
        if (title == null) {
            return json(new ArrayList<>());
        }
        List<Object> result = new ArrayList<>();
        for (Catalogue.Edition edition : catalogue.editionsOf(token)) {
            for (Catalogue.Publication publication : edition.publications) {
                if (!"Main".equals(publication.type)) {
                    result.add(map("FullPdfAvailable", true,
                            "PublicationDate", ISO().format(edition.publicationDate()),
                            "PublicationId", publication.id, "PublicationName", publication.name,
                            "PublicationTitleId", title.titleId, "PublicationType", publication.type,
                            "ShelfDate", ISO().format(edition.expirationDate()),
                            "ThumbnailPublicationPageId", publication.pageId(0), "ContentPackageId", edition.id));
                }
            }
        }
        return json(result);
    }

    /** NewsStand/GetNewsStandInfo/{token}/{deviceType}/{userId}/{deviceId}: authorises the newest edition. */
    private Reply newsstandInfo(Request r) {
        String token = r.seg(2);
        User user = users.get(r.intSeg(4));
        List<Catalogue.Edition> editions = catalogue.editionsOf(token);
        if (user == null || editions.isEmpty()) {
            return json(map("returnCode", "error", "returnMessage", user == null ? "Unknown user" : "No edition for " + token));
        }
        Catalogue.Edition edition = editions.get(0);
        if (!edition.isFree() && !entitledBySubscription(user, edition)) {
            return json(map("returnCode", "refused", "returnMessage", "No subscription for this edition"));
        }
        Download download = new Download();
        download.id = nextDownloadId.incrementAndGet();
        download.userId = user.id;
        download.contentPackageId = edition.id;
        download.paymentMethod = edition.isFree() ? "Free" : "Subscription";
        download.status = "authorized";
        download.cookie = "dl" + download.id;
        downloads.put(download.id, download);
        return json(map("returnCode", "ok", "returnMessage", "", "contentPackageId", edition.id,
                "sessionInfo", map("downloadId", download.id, "userId", user.id),
                "downloadOnlyPreferred", 0,
                "thumbnailUrl", coverUrl(edition, edition.mainPublication().pageId(0), "MEDIUM")));
    }

    /** api/data/KiosquePublications/{token}: the publications of the token's editions, by priority. */
    private Reply kiosquePublications(Request r) {
        String token = r.seg(3);
        List<Object> list = new ArrayList<>();
        StringBuilder hashSource = new StringBuilder(token);
        for (Catalogue.Edition edition : catalogue.editionsOf(token)) {
            List<Object> publications = new ArrayList<>();
            for (Catalogue.Publication publication : edition.publications) {
                publications.add(map("publicationId", publication.id, "thumbnailPublicationPageId", publication.pageId(0),
                        "publicationName", publication.name, "publicationType", publication.type,
                        "publicationTitleFormat", publication.titleFormat,
                        "priority", ("Main".equals(publication.type) ? 100 : 50) - edition.daysAgo));
                hashSource.append('/').append(publication.id);
            }
            list.add(map("contentPackageId", edition.id, "publications", publications));
            hashSource.append('@').append(edition.publicationDate().getTime());
        }
        return json(map("kiosqueHash", Integer.toHexString(hashSource.toString().hashCode()), "kiosquePublicationsList", list));
    }

    // ------------------------------------------------------------------ redirector

    /** GetRedirection/{version}/{deviceType}/{userId}/{type}[/{token}][/{yyyyMMdd}] */
    private Reply redirection(Request r) {
        String type = r.seg(6) == null ? "" : r.seg(6);
        String token = r.seg(7);
        boolean knownToken = token == null || catalogue.title(token) != null;
        Catalogue.Adverts adverts = catalogue.adverts;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "splash": {
                if (!knownToken || adverts.splash == null) {
                    return json(new LinkedHashMap<>());
                }
                Map<String, Object> splash = new LinkedHashMap<>(adverts.splash);
                int id = ((Number) splash.get("id")).intValue();
                splash.put("id", id);
                splash.put("duration", ((Number) splash.get("duration")).intValue());
                splash.put("src", getBaseUrl() + "advert/" + id + "/landscape.png");
                splash.put("src_portrait", getBaseUrl() + "advert/" + id + "/portrait.png");
                splash.put("trackingUrl", getBaseUrl() + "track/advert/" + id);
                splash.put("tracker", getBaseUrl() + "track/advert/" + id + "/view");
                return json(splash);
            }
            case "replicainterstitial": {
                List<Object> result = new ArrayList<>();
                for (Map<String, Object> advert : knownToken ? adverts.replicaInterstitial : new ArrayList<Map<String, Object>>()) {
                    int id = ((Number) advert.get("id")).intValue();
                    result.add(map("id", id, "page", ((Number) advert.get("page")).intValue(),
                            "src", getBaseUrl() + "advert/" + id + "/landscape.png",
                            "src_portrait", getBaseUrl() + "advert/" + id + "/portrait.png",
                            "url", getBaseUrl() + "page/advert-" + id, "url_portrait", getBaseUrl() + "page/advert-" + id,
                            "campaign_name", advert.get("campaign"), "isHTML", false,
                            "tracker", getBaseUrl() + "track/advert/" + id + "/view",
                            "trackingUrl", getBaseUrl() + "track/advert/" + id));
                }
                return json(result);
            }
            case "nextgeninterstitial": {
                List<Object> result = new ArrayList<>();
                for (Map<String, Object> advert : knownToken ? adverts.nextgenInterstitial : new ArrayList<Map<String, Object>>()) {
                    int id = ((Number) advert.get("id")).intValue();
                    result.add(map("id", id, "page", ((Number) advert.get("page")).intValue(),
                            "src", getBaseUrl() + "advert/" + id + "/landscape.png",
                            "src_portrait", getBaseUrl() + "advert/" + id + "/portrait.png",
                            "bodyXhtml", "<div class=\"advert\"><a href=\"" + getBaseUrl() + "page/advert-" + id
                                    + "\"><img src=\"image.jpg\"/></a></div>",
                            "html5", "", "tracker", getBaseUrl() + "track/advert/" + id + "/view",
                            "trackingUrl", getBaseUrl() + "track/advert/" + id,
                            "url", getBaseUrl() + "page/advert-" + id));
                }
                return json(result);
            }
            case "abobanner":
                return html("Subscribe", "<p>Register and get free editions.</p>"
                        + "<form method=\"get\" action=\"" + getBaseUrl() + "page/abobanner-sent\">"
                        + "<input name=\"email\" type=\"email\"/><input name=\"voornaam\"/><input name=\"naam\"/>"
                        + "<input type=\"submit\" value=\"Register\"/></form>");
            default:
                for (Map.Entry<String, String> page : catalogue.pages.entrySet()) {
                    if (page.getKey().equalsIgnoreCase(type)) {
                        return html(page.getValue(), "<p>" + Media.escape(page.getValue()) + ".</p>");
                    }
                }
                return notFound(r);
        }
    }

    // ------------------------------------------------------------------ editions

    /** GetContentPackagePublications/{cp}/{version}/{sessionId}/{userId} as XML. */
    private Reply contentPackagePublications(Request r) {
        Catalogue.Edition edition = catalogue.edition(r.intSeg(1));
        if (edition == null) {
            return notFound(r);
        }
        StringBuilder xml = new StringBuilder("<ArrayOfContentPackagePublication>");
        int position = 1;
        for (Catalogue.Publication publication : edition.publications) {
            xml.append("<ContentPackagePublication>");
            Media.element(xml, "ContentPackageID", edition.id);
            Media.element(xml, "PublicationID", publication.id);
            Media.element(xml, "PublicationName", publication.name);
            Media.element(xml, "PublicationType", publication.type);
            Media.element(xml, "PublicationPosition", position++);
            Media.element(xml, "ThumbnailPublicationPageID", publication.pageId(0));
            Media.element(xml, "ImagesAvailable", "true");
            Media.element(xml, "TextAvailable", "true");
            Media.element(xml, "DownloadOptional", publication.optional ? "true" : "false");
            Media.element(xml, "NumberOfPages", publication.pages.size());
            Media.element(xml, "PublicationTitleFormat", publication.titleFormat);
            Media.element(xml, "ShelfDate", ISO().format(edition.expirationDate()));
            xml.append("</ContentPackagePublication>");
        }
        return xml(xml.append("</ArrayOfContentPackagePublication>").toString());
    }

    /** PublicationZip/{cp}/{publication}/{v}/{s}/{u} or (V1) PublicationZip/{cp}/{v}/{s}/{u}. */
    private Reply publicationZip(Request r) throws IOException {
        Catalogue.Edition edition = catalogue.edition(r.intSeg(1));
        boolean v2 = r.segments.size() >= 6;
        if (edition == null || !validSession(r.intSeg(v2 ? 4 : 3), r.intSeg(v2 ? 5 : 4))) {
            return edition == null ? notFound(r) : text(403, "unknown session");
        }
        Catalogue.Publication publication = v2 ? catalogue.publication(r.intSeg(2)) : edition.tabletOptimizedPublication();
        if (publication == null || publication.edition != edition || !publication.isTabletOptimized()) {
            return notFound(r);
        }
        return new Reply(200, "application/zip", Media.publicationZip(publication));
    }

    /** HTMLZip/{cp}/{v}/{s}/{u}: the reader of an HTML5 edition. */
    private Reply htmlZip(Request r) throws IOException {
        Catalogue.Edition edition = catalogue.edition(r.intSeg(1));
        if (edition == null || edition.tabletOptimizedPublication() == null) {
            return notFound(r);
        }
        if (!validSession(r.intSeg(3), r.intSeg(4))) {
            return text(403, "unknown session");
        }
        return new Reply(200, "application/zip", Media.htmlZip(edition));
    }

    /** GetDownloadCredentials/{userId}/{sessionId}/{downloadId}: CDN patterns for one download. */
    private Reply downloadCredentials(Request r) {
        int userId = r.intSeg(1);
        Download download = downloads.get(r.intSeg(3));
        if (!validSession(r.intSeg(2), userId) || download == null || download.userId != userId
                || "aborted".equals(download.status) || "failed".equals(download.status)) {
            return text(403, "download not authorised");
        }
        String cdn = getBaseUrl() + "cdn/" + download.id + "/";
        Reply reply = json(map("xmlPattern", cdn + "xml/%XML_NAME%.xml",
                "pdfPattern", cdn + "pdf/%PUBPAGE_ID%.pdf",
                "previewPattern", cdn + "preview/%SIZENAME%/%PUBPAGE_ID%.png",
                "imagePattern", cdn + "image/%SIZENAME%/%IMAGE_ID%.jpg"));
        reply.headers.put("Set-Cookie", "CdnAuth=" + download.cookie + "; Path=/");
        return reply;
    }

    /** cdn/{downloadId}/{xml|pdf|preview|image}/...: files of the download's edition only. */
    private Reply cdn(Request r) throws IOException {
        Download download = downloads.get(r.intSeg(1));
        if (download == null) {
            return text(403, "unknown download");
        }
        String cookie = r.exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null && cookie.contains("CdnAuth=") && !cookie.contains("CdnAuth=" + download.cookie)) {
            return text(403, "bad signature");
        }
        Catalogue.Edition edition = catalogue.edition(download.contentPackageId);
        String kind = r.seg(2) == null ? "" : r.seg(2).toLowerCase(Locale.ROOT);
        String file = r.seg(r.segments.size() - 1);
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        switch (kind) {
            case "xml": {
                int dash = id.lastIndexOf('-');
                Catalogue.Publication publication = dash > 0 ? catalogue.publication(parseInt(id.substring(dash + 1))) : null;
                if (publication == null || publication.edition != edition) {
                    return notFound(r);
                }
                String xml = Media.publicationXml(id.substring(0, dash), publication);
                return xml == null ? notFound(r) : xml(xml);
            }
            case "pdf": {
                Catalogue.Publication publication = catalogue.publicationOfPage(parseInt(id));
                if (publication == null || publication.edition != edition) {
                    return notFound(r);
                }
                return new Reply(200, "application/pdf", Media.pagePdf(publication, parseInt(id) % 100 - 1));
            }
            case "preview": {
                Catalogue.Publication publication = catalogue.publicationOfPage(parseInt(id));
                if (publication == null || publication.edition != edition) {
                    return notFound(r);
                }
                return new Reply(200, "image/png", Media.pagePreview(publication.pages.get(parseInt(id) % 100 - 1),
                        previewWidth(r.seg(3)), "png"));
            }
            case "image":
                return itemImage(r, parseInt(id), edition, "LARGE".equalsIgnoreCase(r.seg(3)) ? 1024 : 480);
            default:
                return notFound(r);
        }
    }

    private static int previewWidth(String sizeName) {
        switch (sizeName == null ? "" : sizeName.toUpperCase(Locale.ROOT)) {
            case "XSMALL": return 80;
            case "SMALL": return 160;
            case "MEDIUM": return 400;
            case "LARGE": return 800;
            default: return 1200;
        }
    }

    /** The image of a content item (contentId*10+2..): its article must have that image. */
    private Reply itemImage(Request r, int itemId, Catalogue.Edition edition, int width) throws IOException {
        int contentId = itemId / 10;
        int imageIndex = itemId % 10 - 2;
        int pageId = contentId / 10;
        Catalogue.Publication publication = catalogue.publicationOfPage(pageId);
        if (publication == null || (edition != null && publication.edition != edition)) {
            return notFound(r);
        }
        List<Catalogue.Article> articles = publication.pages.get(pageId % 100 - 1).articles;
        int article = contentId % 10 - 1;
        boolean enrichment = itemId % 10 == 9;
        if (article < 0 || article >= articles.size()
                || (!enrichment && (imageIndex < 0 || imageIndex >= articles.get(article).images.size()))) {
            return notFound(r);
        }
        return new Reply(200, "image/jpeg", Media.picture(itemId, width, width * 3 / 4, "jpg"));
    }

    /** pdf/{w}/{h}/{pageId}/{v}/{s}/{u}/{d}: the older page download, outside the CDN. */
    private Reply legacyPdf(Request r) {
        int pageId = r.intSeg(1);
        Catalogue.Publication publication = catalogue.publicationOfPage(pageId);
        if (publication == null) {
            return notFound(r);
        }
        if (!validSession(r.intSeg(3), r.intSeg(4))) {
            return text(403, "unknown session");
        }
        return new Reply(200, "application/pdf", Media.pagePdf(publication, pageId % 100 - 1));
    }

    /** image/{w}/{h}/{itemId}[/{v}/{s}/{u}[/{d}]]: an article image at the asked width. */
    private Reply legacyImage(Request r) throws IOException {
        int width = Math.max(16, Math.min(2048, r.intSeg(1)));
        return itemImage(r, r.intSeg(3), null, width);
    }

    /** bucket/data/{cp}/covers/Preview-{SIZE}-{pageId}.jpg: a cover in the free content bucket. */
    private Reply cover(Request r) throws IOException {
        Catalogue.Edition edition = catalogue.edition(r.intSeg(2));
        String file = r.seg(4);
        if (edition == null || file == null || !"covers".equalsIgnoreCase(r.seg(3)) || !file.startsWith("Preview-")) {
            return notFound(r);
        }
        String[] parts = file.substring(0, file.lastIndexOf('.')).split("-");
        int pageId = parts.length == 3 ? parseInt(parts[2]) : -1;
        Catalogue.Publication publication = catalogue.publicationOfPage(pageId);
        if (publication == null || publication.edition != edition) {
            return notFound(r);
        }
        return new Reply(200, "image/jpeg", Media.pagePreview(publication.pages.get(pageId % 100 - 1),
                previewWidth(parts[1]), "jpg"));
    }

    private Reply advertImage(Request r) throws IOException {
        int id = r.intSeg(1);
        boolean portrait = r.seg(2) != null && r.seg(2).startsWith("portrait");
        boolean known = catalogue.adverts.splash != null && ((Number) catalogue.adverts.splash.get("id")).intValue() == id;
        for (Map<String, Object> advert : catalogue.adverts.replicaInterstitial) {
            known |= ((Number) advert.get("id")).intValue() == id;
        }
        for (Map<String, Object> advert : catalogue.adverts.nextgenInterstitial) {
            known |= ((Number) advert.get("id")).intValue() == id;
        }
        known |= catalogue.adverts.banners.containsValue(id);
        if (!known) {
            return notFound(r);
        }
        return new Reply(200, "image/png", portrait ? Media.picture(id, 600, 900, "png") : Media.picture(id, 900, 600, "png"));
    }

    /** Advertise/Banner/{phone|tablet}/{top|bottom} and Advertise/LiveNews: {bodyXhtml}. */
    private Reply advertise(Request r) {
        String slot = r.lowerPath.startsWith("advertise/livenews") ? "livenews" : r.seg(3);
        Integer id = slot == null ? null : catalogue.adverts.banners.get(slot.toLowerCase(Locale.ROOT));
        if (id == null) {
            return notFound(r);
        }
        boolean phone = "phone".equalsIgnoreCase(r.seg(2));
        String image = getBaseUrl() + "advert/" + id + (phone ? "/portrait.png" : "/landscape.png");
        return json(map("id", id, "bodyXhtml", "<div class=\"advert\"><a href=\"" + getBaseUrl() + "page/advert-" + id
                + "\"><img src=\"" + image + "\" style=\"width:100%\"/></a></div>",
                "tracker", getBaseUrl() + "track/advert/" + id + "/view"));
    }

    // ------------------------------------------------------------------ small services

    /** SendPassword.xhtml?...&email=: an empty Status when the address is a subscriber's. */
    private Reply sendPassword(Request r) {
        String email = r.query.get("email");
        Catalogue.Subscriber subscriber = email == null ? null : catalogue.subscriberByEmail(email);
        if (subscriber == null) {
            return xml("<SendPasswordResult><Status>error</Status><StatusMessage>"
                    + Media.escape("No subscription for " + email) + "</StatusMessage></SendPasswordResult>");
        }
        events.add("password sent to " + subscriber.email);
        return xml("<SendPasswordResult><Status></Status><StatusMessage></StatusMessage></SendPasswordResult>");
    }

    /** MessageService/web/NewsstandFeedback/{deviceToken}/{messageId}/{10000 + status}: one status report. */
    private Reply feedback(Request r) {
        if (r.segments.size() != 6 || r.intSeg(4) < 0 || r.intSeg(5) < 10000) {
            return text(400, "expected NewsstandFeedback/{deviceToken}/{messageId}/{10000 + status}");
        }
        events.add("feedback " + r.seg(3) + " " + r.intSeg(4) + " " + (r.intSeg(5) - 10000));
        return text(200, "ok");
    }

    private Reply report(Request r, String kind, String answer) {
        events.add(kind + " " + r.lowerPath + " " + r.query + (r.body.size() > 0 ? " " + r.body : ""));
        if (answer.startsWith("<")) {
            return xml(answer);
        }
        return new Reply(200, answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                answer.getBytes(StandardCharsets.UTF_8));
    }

    /** page/{name} and share/...: plain HTML pages (side-menu links, click-throughs, shared links). */
    private Reply page(Request r) {
        String name = r.seg(1);
        String title = catalogue.pages.get(name);
        if (r.lowerPath.startsWith("share/")) {
            title = r.query.containsKey("title") ? r.query.get("title") : "Shared article";
        } else if (name.startsWith("abobanner-sent")) {
            title = "Thank you, " + r.query.getOrDefault("voornaam", "");
        } else if (name.startsWith("advert-")) {
            title = "Advertiser " + name.substring(7);
        }
        if (title == null) {
            return notFound(r);
        }
        return html(title, "<p>" + Media.escape(r.query.getOrDefault("description", title)) + "</p>");
    }

    // ------------------------------------------------------------------ helpers

    private String bucketUrl() {
        return getBaseUrl() + "bucket/";
    }

    private String coverUrl(Catalogue.Edition edition, int pageId, String size) {
        return bucketUrl() + "data/" + edition.id + "/covers/Preview-" + size + "-" + pageId + ".jpg";
    }

    private boolean validSession(int sessionId, int userId) {
        Session session = sessions.get(sessionId);
        return session != null && session.userId == userId;
    }

    /** The user of the body's SessionId and UserId, or null when they do not match. */
    private User sessionUser(JsonObject body) {
        int sessionId = intField(body, "SessionId");
        int userId = intField(body, "UserId");
        return validSession(sessionId, userId) ? users.get(userId) : null;
    }

    private static int intField(JsonObject body, String name) {
        JsonElement e = body.get(name);
        try {
            return e == null || e.isJsonNull() ? 0 : Integer.parseInt(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** True when the dotted version is lower than the wanted one ("1.0" < "1.2"); false without a wanted one. */
    private static boolean olderThan(String version, String wanted) {
        if (wanted == null || wanted.isEmpty() || version == null) {
            return false;
        }
        String[] have = version.split("\\.");
        String[] want = wanted.split("\\.");
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = i < have.length ? parseInt(have[i]) : 0;
            int b = i < want.length ? parseInt(want[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static String strField(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** An ordered map from alternating keys and values. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }


    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The error reply of the session service: Status, StatusMessage (code), CustomStatusMessage. */
    private static Reply error(String code, String message) {
        return json(map("Status", "error", "StatusMessage", code, "CustomStatusMessage", message));
    }

    private static Reply xml(String body) {
        return new Reply(200, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + Media.escape(title) + "</title></head><body><h1>" + Media.escape(title) + "</h1>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound(Request r) {
        return text(404, "not found: " + r.lowerPath);
    }
}
