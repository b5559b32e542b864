// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
//
// BackendServer: an HTTP server (com.sun.net.httpserver + Gson) that serves, under /ws/, every
// endpoint of the app's Retrofit interfaces, the multipart upload v2/user/{token}/file, document
// downloads, the designed-offer files and the HTML pages the WebViews load. It works on the data it
// holds (seed file + what the app creates), in memory.
//
// Start by hand:   java -cp target/test-classes:<class path> backend.BackendServer PORT [SEED]
//                  PORT 0 = any free port; SEED defaults to stubs/server/seed.json (relative to the
//                  working directory, i.e. the project directory). Prints the base URL and runs.
//
// In-process API (tests):
//   BackendServer server = BackendServer.start(0);          // or start(0, "path/to/seed.json")
//   server.baseUrl()   -> "http://127.0.0.1:PORT/ws/"       (the app's "BaseUrl" preference)
//   server.store()     -> Store: userByEmail, userByToken, users, savedJobIds, firebaseTokens,
//                         files(user, biography), file(id), applications(user), application(id),
//                         allApplications, jobViews, employerViews, recommendations, outbox (mails
//                         with their links), gaccHash(path) (X-Gacc-Hash of the last request to
//                         a path), job(id), jobs, employer(id), employers, cities, categories.
//                         Users carry settings (notifications, settingsCities, settingsCategories),
//                         tosAccepted, registrationConsents, active,
//                         activationUid, resetKey; applications carry questions (as sent), notes,
//                         documentIds, consents, status.
//   server.stop()
//
// The logged-in user is the UserId request header (the user's token); {user_id} path segments
// carry the same token. Errors are domain.Error JSON with a 4xx status.
package backend;

import backend.Http.ApiError;
import backend.Http.Request;
import backend.Store.Application;
import backend.Store.Job;
import backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final Store store;
    /**
     * Filled once by routes() in the constructor and only read afterwards by request threads.
     * Order matters, because serve stops at the first route that fits.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Set by listen, so port(), baseUrl() and stop() need listen to have run, as start does.
     */
    private HttpServer server;
    private ExecutorService executor;

    /**
     * args holds the values of the "{}" segments in order, or, for a "**" pattern, the rest of the
     * path joined with "/". A null result is sent as an empty JSON object.
     */
    private interface Handler {
        Object handle(Request request, List<String> args) throws IOException;
    }

    /**
     * pattern is the route text split on "/"; each element is a literal segment, "{}" for any one
     * segment, or "**" for one or more trailing segments.
     */
    private record Route(String method, String[] pattern, Handler handler) {
    }

    /** A non-JSON answer. */
    private record Raw(int status, String contentType, byte[] bytes, String disposition) {
    }

    public BackendServer(Store store) {
        this.store = store;
        // Called here so the table is complete before any request can arrive.
        routes();
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static BackendServer start(int port, String seedPath) throws IOException {
        Path seed = Path.of(seedPath);
        // Fails before any port is bound, so a wrong seed path leaves nothing running.
        if (!Files.exists(seed)) {
            throw new IOException("Seed file not found: " + seed.toAbsolutePath());
        }
        BackendServer backend = new BackendServer(Seed.load(seed));
        backend.listen(port);
        return backend;
    }

    public static void main(String[] args) throws Exception {
        // Without arguments the server uses port 8080 and the default seed.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("Stand-in backend serving " + backend.baseUrl());
        // The server threads are daemons, so without this join the JVM would exit as soon as main
        // returned.
        Thread.currentThread().join();
    }

    private void listen(int port) throws IOException {
        // Binds to loopback only; a backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Eight daemon threads let requests be read in parallel while the store lock still
        // serialises the handlers; being daemons, they never keep the JVM alive by themselves.
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/ws/", this::serve);
        server.start();
    }

    public String baseUrl() {
        // port() asks the bound socket, so after start(0) this gives the port the system actually
        // chose.
        return "http://127.0.0.1:" + port() + "/ws/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges; shutdownNow then
        // interrupts the worker threads.
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(HttpExchange exchange) throws IOException {
        // The raw path keeps %2F escapes inside a segment, so splitting happens before decoding.
        // For example, "/ws/v5/user/a%2Fb/settings" becomes v5, user, "a/b", settings.
        String raw = exchange.getRequestURI().getRawPath().substring("/ws/".length());
        List<String> path = new ArrayList<>();
        for (String segment : raw.split("/")) {
            // Empty segments are dropped, so "v5//job_offers/" matches the same route as
            // "v5/job_offers".
            if (!segment.isEmpty()) {
                path.add(Http.decodePath(segment));
            }
        }
        Request request = new Request(exchange, path);
        // Decided from the path shape alone, so even a 404 or 405 on an upload path gets the
        // upload-style error body.
        boolean upload = path.size() == 4 && path.get(0).equals("v2") && path.get(3).equals("file");
        try {
            // A slow client sending its body would otherwise hold the lock and stall every other
            // request.
            request.body(); // read before taking the store's lock
            // Recorded for every request, including ones that match no route, under the decoded
            // path joined with "/".
            store.recordGaccHash(String.join("/", path), request.header("X-Gacc-Hash"));
            Object answer = null;
            boolean matched = false;
            boolean pathKnown = false;
            for (Route route : routes) {
                List<String> args = match(route.pattern, path);
                if (args == null) {
                    continue;
                }
                // Set once any pattern fits, so a method mismatch can be told apart from an
                // unknown address: 405 versus 404.
                pathKnown = true;
                // GET routes also answer HEAD requests.
                if (!route.method.equals(request.method) && !(route.method.equals("GET") && request.method.equals("HEAD"))) {
                    continue;
                }
                matched = true;
                synchronized (store) {
                    answer = route.handler.handle(request, args);
                }
                break;
            }
            if (!matched) {
                throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Metod " + request.method + " nije dozvoljen." : "Nepoznata adresa: /ws/" + raw);
            }
            if (answer instanceof Raw r) {
                Http.send(exchange, r.status, r.contentType, r.bytes, r.disposition);
            } else {
                // A handler that returns null yields "{}".
                Http.sendJson(exchange, 200, answer == null ? Map.of() : answer);
            }
        } catch (ApiError e) {
            // Upload clients get the same shape as a successful upload ({"error":false,"id":…}),
            // but with error true and the message. All other clients get the ApiError body.
            Http.sendJson(exchange, e.status, upload ? Map.of("error", true, "message", e.getMessage()) : e.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            String message = "Greška na serveru: " + e;
            Http.sendJson(exchange, 500, upload ? Map.of("error", true, "message", message) : new ApiError(500, message).body());
        }
    }

    /**
     * Returns the captured values, or null when there is no match. For example, the pattern v5,
     * user, {}, settings against the path v5, user, tok, settings gives ["tok"]. "**" needs at
     * least one remaining segment: v5/resolve/id/abc gives ["id/abc"], while v5/resolve alone
     * gives null. The final length check rejects paths longer than the pattern.
     */
    private static List<String> match(String[] pattern, List<String> path) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("**")) {
                if (i >= path.size()) {
                    return null;
                }
                args.add(String.join("/", path.subList(i, path.size())));
                return args;
            }
            if (i >= path.size()) {
                return null;
            }
            if (pattern[i].equals("{}")) {
                args.add(path.get(i));
            } else if (!pattern[i].equals(path.get(i))) {
                return null;
            }
        }
        return pattern.length == path.size() ? args : null;
    }

    private void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    private String base(Request r) {
        return r.base(port());
    }

    /** The UserId user, or null when the header is absent or unknown. */
    private User viewer(Request r) {
        return store.userByToken(r.header("UserId"));
    }

    /** The UserId user; 401 when there is none. */
    private User loggedIn(Request r) {
        return store.requireUser(r.header("UserId"));
    }

    /**
     * Text that is not a number is answered as an unknown resource (404), not as a bad request.
     */
    private static int id(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(404, "Neispravan broj: " + text);
        }
    }

    /**
     * LinkedHashMap keeps "success" ahead of "message" in the JSON.
     */
    private static Map<String, Object> success(String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", true);
        json.put("message", message);
        return json;
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // ---- accounts (UserService)
        on("POST", "v5/user/login", (r, a) -> Views.user(store.login(r.form("email"), r.form("password"))));
        on("POST", "v5/user/social_login", (r, a) -> Views.user(store.socialLogin(r.form("provider_name"), r.form("token"))));
        on("POST", "v5/user", (r, a) -> Views.user(store.register(r.form("email"), r.form("password"),
                r.form("password_repeat"), r.form("name"), r.form("last_name"))));
        on("POST", "v5/confirm_email", (r, a) -> Views.user(store.confirmEmail(r.form("user_id"), r.form("user_uid"))));
        on("POST", "v5/user/send_forgot_password_mail", (r, a) -> {
            store.sendForgotPassword(r.form("email"));
            return success("Poslali smo vam e-poruku sa linkom za promenu lozinke.");
        });
        on("POST", "v5/user/reset_forgot_password", (r, a) -> Views.user(store.resetPassword(r.form("userId"), r.form("actKey"), r.form("password"))));
        // The {} segment is the user's token; requireUser rejects unknown tokens in the same way
        // loggedIn does for the header.
        on("POST", "v5/user/{}/change_password", (r, a) -> Views.user(store.changePassword(store.requireUser(a.get(0)), r.form("password"), r.form("new_password"))));
        on("GET", "v5/user/{}/basic_profile", (r, a) -> Views.user(store.requireUser(a.get(0))));
        on("PUT", "v5/user/{}/basic_profile", (r, a) -> Views.user(store.changeProfile(store.requireUser(a.get(0)), r.form("name"), r.form("last_name"), r.form("phone"))));
        on("GET", "v5/required_consents/registration", (r, a) -> Views.gdpr(store.registrationGdpr, null));
        on("POST", "v5/consents/registration", (r, a) -> {
            store.registrationConsents(r.form("user_id"), r.formAll("consents[]"));
            return Map.of();
        });
        on("GET", "v5/terms_of_service/{}", (r, a) -> success(store.termsOfService));
        on("GET", "v5/tos/{}", (r, a) -> Map.of("accepted", store.requireUser(a.get(0)).tosAccepted));
        on("PUT", "v5/tos/{}", (r, a) -> {
            User user = store.requireUser(a.get(0));
            store.acceptTos(user);
            return Map.of("accepted", user.tosAccepted);
        });

        // ---- settings (SettingsService)
        on("GET", "v5/user/{}/settings", (r, a) -> Views.settings(store, store.requireUser(a.get(0))));
        on("PUT", "v5/user/{}/settings", (r, a) -> {
            User user = store.requireUser(a.get(0));
            // Stays null when the field is absent. Any value that is present must parse as an
            // integer, or the request fails with a 400 on the notifications field.
            Integer notifications = null;
            String value = r.form("notifications");
            if (value != null) {
                try {
                    notifications = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "notifications", "Neispravna učestalost obaveštenja.");
                }
            }
            store.saveSettings(user, notifications, formIds(r, "city["), formIds(r, "category["));
            return Views.settings(store, user);
        });

        // ---- push tokens (FirebaseService)
        on("POST", "v5/create_firebase_token", (r, a) -> {
            // viewer may be null when the header is absent or unknown, in which case the token is
            // stored without a user.
            store.addFirebaseToken(r.form("token"), viewer(r));
            return success("Token je sačuvan.");
        });
        on("POST", "v5/delete_firebase_token", (r, a) -> success(store.removeFirebaseToken(r.form("token"))
                ? "Token je obrisan." : "Token nije bio registrovan."));

        // ---- jobs (JobOffersService, LatestJobOffersService, JobOffersFilterService)
        on("GET", "v5/job_offers", (r, a) -> {
            int publishDays = r.intQuery("publish_date", 0);
            // Only these day counts are accepted; a missing publish_date counts as 0.
            if (!List.of(0, 1, 2, 3, 7).contains(publishDays)) {
                throw new ApiError(400, "publish_date", "Neispravan period objave.");
            }
            List<Job> found = store.searchJobs(r.query("filter"), publishDays, r.query("sort"));
            // Job lists page from 1 with 30 per page and false as the last argument. The
            // applications list below pages from 0 with a limit of 20 and true.
            Store.Page<Job> page = Store.page(found, r.intQuery("page", 1), r.intQuery("per_page", 30), false);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("job_offers", Views.jobs(store, page.items(), viewer(r), base(r)));
            json.put("found_rows", page.total());
            return json;
        });
        on("GET", "v5/latest_job_offers", (r, a) -> {
            Store.Latest latest = store.latestJobs(r.query("sort"));
            Store.Page<Job> page = Store.page(latest.jobs(), r.intQuery("page", 1), r.intQuery("per_page", 30), false);
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("job_offers", Views.jobs(store, page.items(), viewer(r), base(r)));
            json.put("found_rows", page.total());
            json.put("status", latest.status());
            return json;
        });
        on("GET", "v5/job_offers/{}", (r, a) -> Views.job(store, store.requireJob(id(a.get(0))), viewer(r), base(r)));
        on("GET", "v5/job_offers/{}/design", (r, a) -> {
            Job job = store.requireJob(id(a.get(0)));
            // An offer without a designed version gives a 404, whatever its type.
            if (!job.isDesigned()) {
                throw new ApiError(404, "Ovaj oglas nema dizajniranu verziju.");
            }
            // Type 2 gets a one-page PDF shown inline; every other designed offer gets a 480×640
            // PNG.
            if (job.type == 2) {
                Store.Employer employer = store.employerOf(job);
                return new Raw(200, "application/pdf", Pages.pdf(job.title, List.of(employer.name(),
                        store.cityName(job.cityId), "", "Dizajnirana verzija oglasa.")), "inline; filename=\"oglas-" + job.id + ".pdf\"");
            }
            return new Raw(200, "image/png", Pages.png(480, 640, job.id), null);
        });
        on("PUT", "v5/job/{}/savedjoboffers", (r, a) -> {
            User user = store.requireUser(a.get(0));
            // A PUT that only lists the saved jobs, with the sort order taken from the form body.
            return Map.of("saved_job_offers", Views.jobs(store, store.savedJobs(user, r.form("sort")), user, base(r)));
        });
        on("GET", "v5/save_job_to_saved/{}", (r, a) -> {
            // Save and remove both change state over GET and take the user from the UserId header,
            // not from the path.
            store.saveJob(loggedIn(r), id(a.get(0)));
            return success("Oglas je sačuvan.");
        });
        on("GET", "v5/remove_job_from_saved/{}", (r, a) -> success(store.unsaveJob(loggedIn(r), id(a.get(0)))
                ? "Oglas je uklonjen iz sačuvanih." : "Oglas nije bio sačuvan."));
        on("GET", "v5/jobs_filter", (r, a) -> {
            List<Object> categories = new ArrayList<>();
            store.categories().forEach(c -> categories.add(Map.of("id", c.id(), "name", c.name())));
            List<Object> cities = new ArrayList<>();
            store.cities().forEach(c -> cities.add(Map.of("id", c.id(), "name", c.name())));
            List<Object> employers = new ArrayList<>();
            store.searchEmployers(null).forEach(e -> employers.add(Map.of("id", e.id(), "name", e.name())));
            return Map.of("jobs_filter", Map.of("categories", categories, "cities", cities, "employers", employers));
        });
        on("GET", "v5/jobview/{}", (r, a) -> Map.of("success", true, "views", store.viewJob(id(a.get(0)))));
        on("GET", "v5/resolve/**", (r, a) -> {
            String key = a.get(0);
            // Strips an optional "id/" prefix and anything after a "?". Query strings are not part
            // of the raw path, so a "?" can only arrive percent-encoded. For example, "id/abc%3Fx"
            // is decoded to "id/abc?x", which becomes "abc".
            key = key.startsWith("id/") ? key.substring(3) : key;
            key = key.split("\\?")[0];
            return Map.of("id", store.resolveShortKey(key));
        });
        on("GET", "v5/banner_check", (r, a) -> Map.of("banner", ""));

        // ---- employers (EmployersService, CompanyViewedService)
        on("GET", "v5/employers", (r, a) -> {
            Store.Page<Store.Employer> page = Store.page(store.searchEmployers(r.query("filter")),
                    r.intQuery("page", 1), r.intQuery("per_page", 30), false);
            List<Object> list = new ArrayList<>();
            // Passes null for the jobs and the viewer, so list entries are built without either.
            page.items().forEach(e -> list.add(Views.employer(store, e, base(r), null, null)));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("employers", list);
            json.put("found_rows", page.total());
            return json;
        });
        on("GET", "v5/employers/{}", (r, a) -> {
            Store.Employer employer = store.requireEmployer(id(a.get(0)));
            return Views.employer(store, employer, base(r), store.validJobsOf(employer.id()), viewer(r));
        });
        on("GET", "v5/epview/{}", (r, a) -> Map.of("success", true, "views", store.viewEmployer(id(a.get(0)))));

        // ---- documents (DocumentsService, upload, download)
        on("GET", "v5/user/{}/file_list", (r, a) -> Views.documents(store, store.requireUser(a.get(0)), base(r)));
        on("DELETE", "v5/user/{}/file_action", (r, a) -> {
            User user = store.requireUser(a.get(0));
            store.deleteFiles(user, r.query("file_ids"));
            return Views.documents(store, user, base(r));
        });
        on("POST", "v2/user/{}/file", (r, a) -> {
            User user = store.requireUser(a.get(0));
            // Only the first part named "file" is used. When there is none, the 400 is sent in the
            // upload error shape chosen in serve.
            Http.Part part = Http.multipart(r).stream().filter(p -> "file".equals(p.name())).findFirst()
                    .orElseThrow(() -> new ApiError(400, "file", "Niste izabrali dokument."));
            Store.StoredFile file = store.upload(user, part.filename(), part.data());
            return Map.of("error", false, "id", file.id);
        });
        on("GET", "files/{}/{}", (r, a) -> {
            Store.StoredFile file = store.file(id(a.get(0)));
            // A wrong key gets the same 404 as an unknown id, so a download needs both values to
            // match.
            if (file == null || !file.key.equals(a.get(1))) {
                throw new ApiError(404, "Dokument nije pronađen.");
            }
            return new Raw(200, Pages.contentType(file.fileType), file.bytes,
                    "attachment; filename*=UTF-8''" + URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20"));
        });

        // ---- applications (JobApplicationsService)
        on("GET", "v5/job/{}/application", (r, a) -> {
            Job job = store.requireJob(id(a.get(0)));
            List<Object> questions = new ArrayList<>();
            store.questionnaire.forEach(q -> questions.add(Views.question(q)));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("job_id", job.id);
            json.put("questions", questions);
            return json;
        });
        on("GET", "v5/required_consents/application", (r, a) -> {
            String jobId = r.query("job_id");
            String employer = null;
            // job_id is optional; when it is absent or blank, the consents carry no employer name.
            if (jobId != null && !jobId.isBlank()) {
                employer = store.employerOf(store.requireJob(id(jobId))).name();
            }
            return Views.gdpr(store.applicationGdpr, employer);
        });
        on("POST", "v5/job/{}/application", (r, a) -> {
            User user = loggedIn(r);
            // The body is either one application_info JSON field or the separate fields that
            // applicationInfo assembles.
            Application application = store.apply(user, id(a.get(0)), applicationInfo(r));
            return Views.application(store, application, true);
        });
        on("POST", "v5/consents/application", (r, a) -> {
            // Here the user comes from the form's user_id, not from the UserId header.
            User user = store.requireUser(r.form("user_id"));
            String applicationId = r.form("application_id");
            if (applicationId == null) {
                throw new ApiError(400, "application_id", "Nedostaje prijava.");
            }
            store.applicationConsents(user, id(applicationId), r.formAll("consents[]"));
            return Map.of();
        });
        on("POST", "v5/application_external_link/{}", (r, a) -> {
            store.externalVisit(loggedIn(r), id(a.get(0)));
            return Map.of();
        });
        on("GET", "v5/user/{}/applications", (r, a) -> {
            User user = store.requireUser(a.get(0));
            Store.Page<Application> page = Store.page(store.applications(user), r.intQuery("page", 0), r.intQuery("limit", 20), true);
            List<Object> list = new ArrayList<>();
            page.items().forEach(app -> list.add(Views.application(store, app, false)));
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("applications", list);
            json.put("total_number", page.total());
            return json;
        });
        on("GET", "v5/job_application/{}", (r, a) -> Views.application(store, store.ownApplication(loggedIn(r), id(a.get(0)), false), true));
        on("GET", "v5/application_documents/{}", (r, a) -> {
            Application application = store.ownApplication(loggedIn(r), id(a.get(0)), false);
            List<Object> list = new ArrayList<>();
            store.applicationDocuments(application).forEach(f -> list.add(Views.document(f, base(r))));
            return list;
        });
        on("POST", "v5/application_save_note", (r, a) -> {
            String tableId = r.form("id");
            if (tableId == null) {
                throw new ApiError(400, "id", "Nedostaje prijava.");
            }
            store.saveNote(loggedIn(r), id(tableId), r.form("note"));
            return success("Beleška je sačuvana.");
        });
        on("GET", "v5/application_statistic/{}", (r, a) -> store.statistics(store.ownApplication(loggedIn(r), id(a.get(0)), true)));

        // ---- recommendation (JobRecommendationService)
        on("POST", "v5/job_recommendation", (r, a) -> {
            JsonObject body;
            try {
                // getAsJsonObject throws IllegalStateException for a valid array or primitive, so
                // any body that is not an object also gets the 400.
                body = JsonParser.parseString(r.bodyText()).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new ApiError(400, "Telo zahteva nije ispravan JSON.");
            }
            // viewer may be null when the request carries no known UserId.
            store.recommend(viewer(r), body);
            return Map.of("status", 1);
        });

        // ---- advices (AdvicesService, AdvicesSubcategoryService)
        on("GET", "v5/advices", (r, a) -> advices(r.query("filter")));
        on("GET", "v5/advices/categories/{}", (r, a) -> {
            int parent = id(a.get(0));
            List<Object> list = new ArrayList<>();
            // Lists only the direct children of the category in the path.
            store.adviceCategories.stream().filter(c -> c.parentId() == parent)
                    .forEach(c -> list.add(Map.of("id", c.id(), "name", c.name(), "parent_id", c.parentId())));
            return list;
        });

        // ---- pages loaded by the WebViews, images
        on("GET", "pages/oglas/{}", (r, a) -> html(Pages.jobPage(store, store.requireJob(id(a.get(0))), base(r))));
        on("GET", "pages/poslodavac/{}", (r, a) -> {
            Store.Employer employer = store.requireEmployer(id(a.get(0)));
            return html(Pages.employerPage(store, employer, store.validJobsOf(employer.id()), base(r)));
        });
        on("GET", "images/poslodavac/{}", (r, a) -> {
            // Stripping ".png" lets both "images/poslodavac/5.png" and "images/poslodavac/5"
            // resolve employer 5.
            Store.Employer employer = store.requireEmployer(id(a.get(0).replace(".png", "")));
            if (!employer.hasImage()) {
                throw new ApiError(404, "Poslodavac nema logo.");
            }
            return new Raw(200, "image/png", Pages.png(160, 160, employer.id()), null);
        });
    }

    private static Raw html(String page) {
        return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Ids of form fields named prefix + "i]" (or prefix + "]" ), e.g. city[0]=3; empty values are skipped. */
    private static List<Integer> formIds(Request r, String prefix) throws IOException {
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : r.form().entrySet()) {
            // Any key that starts with the prefix counts. With prefix "city[", the keys city[0],
            // city[] and city[x] all match.
            if (!field.getKey().startsWith(prefix)) {
                continue;
            }
            for (String value : field.getValue()) {
                if (value.isBlank()) {
                    continue;
                }
                try {
                    int id = Integer.parseInt(value.trim());
                    // Duplicates are kept once; city[0]=3, city[1]=3 and city[2]=5 give [3, 5].
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                } catch (NumberFormatException e) {
                    // The error names the field without the bracket, for example "city".
                    throw new ApiError(400, prefix.replace("[", ""), "Neispravna vrednost: " + value);
                }
            }
        }
        return ids;
    }

    /** The application_info JSON, or the same built from the field-by-field form of the other apply(). */
    private static JsonObject applicationInfo(Request r) throws IOException {
        String info = r.form("application_info");
        if (info != null) {
            try {
                return JsonParser.parseString(info).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new ApiError(400, "application_info", "Podaci prijave nisu ispravni.");
            }
        }
        JsonObject json = new JsonObject();
        // A missing name or email is stored as JSON null, while a missing bio_id becomes an empty
        // string.
        json.addProperty("name", r.form("name"));
        json.addProperty("email", r.form("email"));
        json.addProperty("bio_id", r.form("bio_id") == null ? "" : r.form("bio_id"));
        JsonArray cvIds = new JsonArray();
        for (Integer id : formIds(r, "cv_id[")) {
            cvIds.add(id);
        }
        json.add("cv_id", cvIds);
        JsonArray questions = new JsonArray();
        for (String question : r.formAll("questionsAndAnswers[]")) {
            try {
                JsonElement element = JsonParser.parseString(question);
                // Answers that are valid JSON but not objects are dropped as well.
                if (element.isJsonObject()) {
                    questions.add(element);
                }
            } catch (JsonParseException e) {
                // not JSON: nothing to store
            }
        }
        json.add("questionsAndAnswers", questions);
        return json;
    }

    /** Advices filtered by "category::[N]|keyword::K" (the keyword arrives URL-encoded once more). */
    private List<Object> advices(String filter) {
        Integer category = null;
        String keyword = null;
        if (filter != null) {
            for (String part : filter.split("\\|")) {
                if (part.startsWith("category::")) {
                    // "category::" is 10 characters long. "category::[4]" gives 4, and
                    // "category::[]" gives null, which means no category filter. A non-number
                    // fails in id with a 404.
                    String value = part.substring(10).replace("[", "").replace("]", "").trim();
                    category = value.isEmpty() ? null : id(value);
                } else if (part.startsWith("keyword::")) {
                    // "keyword::" is 9 characters long; the text is decoded once more here because
                    // it was encoded twice.
                    keyword = Http.decode(part.substring(9)).trim();
                }
            }
        }
        List<Object> list = new ArrayList<>();
        for (Store.Advice advice : store.advices) {
            if (category != null && advice.categoryId() != category) {
                continue;
            }
            // Both the keyword and the title plus text pass through Store.lower before the
            // substring test, and an empty keyword filters nothing.
            if (keyword != null && !keyword.isEmpty() && !Store.lower(advice.title() + " " + advice.text()).contains(Store.lower(keyword))) {
                continue;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", advice.id());
            json.put("category_id", advice.categoryId());
            json.put("title", advice.title());
            json.put("text", advice.text());
            list.add(json);
        }
        return list;
    }
}
