/*
 * Serves each request on a pool of eight daemon threads: handle builds a Call from the exchange,
 * answers GET /uploads/... straight from the stored bytes, and hands everything else to dispatch.
 * dispatch takes the first route whose pattern matches the whole path and whose method is the
 * request's. For a route that needs a session, it first resolves the session_key query parameter
 * to the calling user, and an unknown key answers 400. Most handlers run while the single Store is
 * locked, so they run one at a time; POST /users instead takes the lock in two short steps of its
 * own. A Fail becomes its own status with {"error": message} and any other runtime exception
 * becomes a 500. A path that matches only routes of other methods answers 405 rather than 404.
 * stop ends both the HTTP server and its thread pool.
 */
package app.zenrovia.stub.backend;

import app.zenrovia.stub.backend.Call.Fail;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend (https://api.zenrovia.me), which cannot be had here: a small
 * HTTP server on the loopback address that keeps users, sessions, groups, contacts, events and
 * their requests in memory and answers the endpoints the app calls with the JSON its DTOs read.
 * Point the app at it with the system property zenrovia.api.endpoint; with zenrovia.chat.host
 * (host[:port] of the XMPP server) set, registering also creates the user's chat account.
 */
public final class BackendStub {

    private static final int DEFAULT_PORT = 8380;
    private static final Gson GSON = new Gson();

    /**
     * One endpoint: method, path pattern (groups are the path parameters), whether it needs a
     * session, and its handler, which runs with the store locked unless it locks it itself.
     */
    private static final class Route {
        final String method;
        final Pattern path;
        final boolean needsSession;
        final boolean locksItself;
        final Function<Call, JsonElement> handler;

        Route(String method, String path, boolean needsSession, boolean locksItself,
              Function<Call, JsonElement> handler) {
            this.method = method;
            this.path = Pattern.compile(path.replace("{id}", "([^/]+)"));
            this.needsSession = needsSession;
            this.locksItself = locksItself;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final String baseUrl;
    private volatile boolean logRequests;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int boundPort = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + boundPort;
        String chatHost = System.getProperty("zenrovia.chat.host");
        Endpoints e = new Endpoints(store, chatHost == null || chatHost.isEmpty() ? null : new ChatAccounts(chatHost),
                "127.0.0.1:" + boundPort);

        // registration locks the store itself, around the chat account creation
        routes.add(new Route("POST", "/users", false, true, e::register));
        route("POST", "/session", false, e::login);
        route("PATCH", "/users_password", false, e::resetPassword);
        route("DELETE", "/session", true, e::logout);
        route("GET", "/my_user_android", true, e::myUser);
        route("GET", "/users/{id}", true, e::user);
        route("GET", "/show_user_android", true, e::showUser);
        route("PATCH", "/my_user", true, e::updateProfile);
        route("GET", "/discover/users", true, e::searchByEmail);
        route("PATCH", "/my_credentials", true, e::changeCredentials);
        route("POST", "/multi_fetch_email_android", true, e::multiFetchEmail);
        route("POST", "/push_zenrovia", true, e::pushZenrovia);
        route("POST", "/discover_name/users_android", true, e::findByName);
        route("GET", "/request_notifications", true, e::notifications);
        route("GET", "/mine/events", true, e::myEvents);
        route("GET", "/mine/ratings", true, e::myChats);
        route("PATCH", "/location", true, e::publishLocation);
        route("GET", "/availability", true, e::availabilities);
        route("PATCH", "/availability", true, e::updateAvailabilities);
        route("DELETE", "/availability", true, e::clearAvailabilities);
        route("GET", "/privacy_setting", true, e::privacy);
        route("PATCH", "/privacy_setting", true, e::updatePrivacy);
        route("POST", "/unreliable_reports", true, e::reportUser);
        route("POST", "/devices", true, e::addDevice);
        route("POST", "/push_shockwaeve", true, e::pushShockwaeve);
        route("POST", "/waevers", true, e::requestContact);
        route("PATCH", "/waevers/{id}", true, e::answerContactRequest);
        route("POST", "/events", true, e::createEvent);
        route("GET", "/events/{id}", true, e::event);
        route("DELETE", "/events/{id}", true, e::cancelEvent);
        route("POST", "/filtered/events", true, e::filteredEvents);
        route("POST", "/event_invitations", true, e::inviteToEvent);
        route("PATCH", "/event_invitations/{id}", true, e::updateEventInvitation);
        route("POST", "/applications", true, e::requestParticipation);
        route("PATCH", "/applications/{id}", true, e::updateApplication);
        route("POST", "/groups", true, e::createGroup);
        route("GET", "/groups/{id}", true, e::group);
        route("POST", "/group_invitations", true, e::inviteToGroup);
        route("PATCH", "/group_invitations/{id}", true, e::updateGroupInvitation);

        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the given port of the loopback address; 0 picks a free port. */
    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub(port);
        stub.server.start();
        return stub;
    }

    /** E.g. http://127.0.0.1:8380, the value for the app's zenrovia.api.endpoint property. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The push registration ids the user has reported (POST /devices); no endpoint shows them. */
    public List<String> devices(long userId) {
        synchronized (store) {
            return new ArrayList<>(store.users.get(userId).devices);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server until the process ends; the first argument is the port (default 8380). */
    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.logRequests = true;
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Backend stand-in listening on " + stub.baseUrl());
    }

    private void route(String method, String path, boolean needsSession, Function<Call, JsonElement> handler) {
        routes.add(new Route(method, path, needsSession, false, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            Call call = Call.read(exchange);
            if (call.method.equals("GET") && call.path.startsWith("/uploads/")) {
                serveUpload(exchange, call.path.substring("/uploads/".length()));
                return;
            }
            JsonElement result = dispatch(call);
            send(exchange, 200, result);
        } catch (Fail fail) {
            status = fail.status;
            send(exchange, fail.status, error(fail.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            e.printStackTrace();
            send(exchange, 500, error("internal error: " + e));
        } finally {
            if (logRequests) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
            }
            exchange.close();
        }
    }

    private JsonElement dispatch(Call call) {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(call.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(call.method)) {
                continue;
            }
            String[] params = new String[matcher.groupCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = matcher.group(i + 1);
            }
            call.pathParams = params;
            if (route.locksItself) {
                return route.handler.apply(call);
            }
            synchronized (store) {
                if (route.needsSession) {
                    Long userId = store.sessions.get(call.query.get("session_key"));
                    if (userId == null) {
                        throw new Fail(400, "no session for user");
                    }
                    call.me = store.users.get(userId);
                }
                return route.handler.apply(call);
            }
        }
        throw pathKnown ? new Fail(405, "method not allowed") : new Fail(404, "not found");
    }

    private void serveUpload(HttpExchange exchange, String name) throws IOException {
        Store.Upload upload;
        synchronized (store) {
            upload = store.uploads.get(name);
        }
        if (upload == null) {
            send(exchange, 404, error("not found"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", upload.contentType);
        exchange.sendResponseHeaders(200, upload.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(upload.data);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] data = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
