// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
// The in-memory data store: seed data (cities, categories, employers, jobs, questionnaire,
// consent texts, advices) plus everything the app creates (users, tokens, keys, saved jobs,
// settings, consents, firebase tokens, files, applications, notes, views, recommendations,
// mails). All rules of the backend live here; BackendServer only parses and formats.
// Public read methods are for tests; they return snapshots.
package backend;

import backend.Http.ApiError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Store {

    // ------------------------------------------------------------------ model

    public record City(int id, String name) {
    }

    public record Category(int id, String name) {
    }

    public record Employer(int id, String name, boolean hr, String introText, String site, boolean hasImage) {
        /** The key of the employer's short link http(s)://short.example/KEY; "p" keeps it apart from job keys. */
        public String shortKey() {
            return "p" + Integer.toString(id * 7919 + 104729, 36);
        }
    }

    public static final class Job {
        public int id;
        public String title;
        public int employerId;
        public int cityId;
        public int categoryId;
        /** Publish time, epoch seconds. */
        public long published;
        /** Expiry, epoch seconds; 0 = until the position is filled. */
        public long expiry;
        /** 1 regular, 2 pdf, 3 image. */
        public int type = 1;
        public int premium;
        public int showApplyButton = 1;
        public boolean external;
        public String applyUrl;
        public String text;
        /** Key of the short links https://poslo.vi/{key} (default) and https://poslo.vi/id/s{key} (sms). */
        public String shortKey;

        public boolean isValid(long nowSeconds) {
            return expiry == 0 || expiry > nowSeconds;
        }

        public boolean isDesigned() {
            return type != 1;
        }
    }

    public record Answer(int id, String text) {
    }

    /** A questionnaire question; stat is "education", "experience" or null (not sent to the app). */
    public record Question(int id, String text, int type, boolean required, List<Answer> answers,
                           String commentLabel, String extraInfo, String stat) {
    }

    public record Consent(String title, String text, String type) {
    }

    public record Gdpr(String infoTitle, String infoText, List<Consent> consents) {
    }

    public record Advice(int id, int categoryId, String title, String text) {
    }

    public record AdviceCategory(int id, int parentId, String name) {
    }

    public static final class User {
        public long id;
        public String token;
        public String email = "";
        /** Null when the account has no password (social login). */
        public String password;
        public String name = "";
        public String lastName = "";
        public String phone = "";
        public boolean active;
        public boolean tosAccepted;
        public String activationUid;
        public String resetKey;
        public String provider;
        /** The person's id at the provider (Google's "sub", Facebook's "id"). */
        public String providerId;
        public long created;
        public int notifications = 1;
        public final Set<Integer> settingsCities = new LinkedHashSet<>();
        public final Set<Integer> settingsCategories = new LinkedHashSet<>();
        /** Job id → time it was saved (epoch seconds). */
        public final Map<Integer, Long> savedJobs = new LinkedHashMap<>();
        public final List<String> registrationConsents = new ArrayList<>();

        public boolean havePass() {
            return password != null;
        }

        public String fullName() {
            return (name + " " + lastName).trim();
        }
    }

    public static final class StoredFile {
        public long id;
        public long ownerId;
        public String name;
        public String fileType;
        public byte[] bytes;
        public long uploaded;
        public boolean biography;
        public boolean isDefault;
        public Integer lang;
        public Integer completeness;
        /** Secret part of the download link. */
        public String key;
        /** Set on the copies attached to an application. */
        public Integer applicationId;
    }

    public static final class Application {
        public int id;
        public int tableId;
        public long userId;
        public int jobId;
        /** 0 delivered … 4 in progress, 100 employer website visited. */
        public int status;
        public long date;
        public String name = "";
        public String email = "";
        public String notes = "";
        public boolean employerRequested;
        /** The questionsAndAnswers list as the app sent it (null for external visits). */
        public JsonArray questions = new JsonArray();
        /** Ids of the document copies attached to this application. */
        public final List<Long> documentIds = new ArrayList<>();
        public final List<String> consents = new ArrayList<>();
    }

    public record Mail(String to, String subject, String body, String link, long time) {
    }

    public record Recommendation(Long userId, JsonObject data, long time) {
    }

    // ------------------------------------------------------------------ state

    static final Set<String> ALLOWED_EXTENSIONS = Set.of("txt", "rtf", "doc", "odt", "jpg", "jpeg", "pdf",
            "docx", "pages", "png", "bmp", "gif", "xls", "xlsx");
    static final long MAX_FILE_SIZE = 10L * 1024 * 1024;
    static final int MAX_FILES = 15;
    static final Set<Integer> NOTIFICATION_VALUES = Set.of(0, 1, 7, 30);
    static final Locale SR = Locale.forLanguageTag("sr-Latn-RS");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$");

    final List<City> cities = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final Map<Integer, Employer> employers = new LinkedHashMap<>();
    final Map<Integer, Job> jobs = new LinkedHashMap<>();
    final Map<String, Integer> shortKeys = new HashMap<>();
    /** Facebook's accounts by access token: what Facebook's /me answers for it (id, names, email). */
    final Map<String, JsonObject> facebookAccounts = new HashMap<>();
    final List<Question> questionnaire = new ArrayList<>();
    Gdpr registrationGdpr = new Gdpr("", "", List.of());
    Gdpr applicationGdpr = new Gdpr("", "", List.of());
    String termsOfService = "";
    final List<Advice> advices = new ArrayList<>();
    final List<AdviceCategory> adviceCategories = new ArrayList<>();

    private final List<User> users = new ArrayList<>();
    private final Map<String, Long> firebaseTokens = new LinkedHashMap<>();
    private final Map<Long, StoredFile> files = new LinkedHashMap<>();
    private final List<Application> applications = new ArrayList<>();
    private final Map<Integer, Integer> jobViews = new HashMap<>();
    private final Map<Integer, Integer> employerViews = new HashMap<>();
    private final List<Recommendation> recommendations = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    /** Request path → the X-Gacc-Hash header (the app's account hash) of the last request to it. */
    private final Map<String, String> gaccHashes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1;
    private long nextFileId = 1;
    private int nextApplicationId = 1;
    private int nextTableId = 7001;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------ read access (tests)

    public synchronized User userByEmail(String email) {
        return email == null ? null : users.stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : users.stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);
    }

    public synchronized List<User> users() {
        return List.copyOf(users);
    }

    public synchronized Set<Integer> savedJobIds(User user) {
        return Set.copyOf(user.savedJobs.keySet());
    }

    /** Firebase token → id of the user it is linked to (null when sent logged out). */
    public synchronized Map<String, Long> firebaseTokens() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(firebaseTokens));
    }

    /** The user's own uploaded files (biography = false) or CVs (biography = true), oldest first. */
    public synchronized List<StoredFile> files(User user, boolean biography) {
        return files.values().stream()
                .filter(f -> f.ownerId == user.id && f.applicationId == null && f.biography == biography)
                .toList();
    }

    public synchronized StoredFile file(long id) {
        return files.get(id);
    }

    /** The user's applications, newest first. */
    public synchronized List<Application> applications(User user) {
        List<Application> list = new ArrayList<>(applications.stream().filter(a -> a.userId == user.id).toList());
        list.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : Integer.compare(b.id, a.id));
        return list;
    }

    public synchronized List<Application> allApplications() {
        return List.copyOf(applications);
    }

    public synchronized Application application(int id) {
        return applications.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    public synchronized int jobViews(int jobId) {
        return jobViews.getOrDefault(jobId, 0);
    }

    public synchronized int employerViews(int employerId) {
        return employerViews.getOrDefault(employerId, 0);
    }

    public synchronized List<Recommendation> recommendations() {
        return List.copyOf(recommendations);
    }

    public synchronized List<Mail> outbox() {
        return List.copyOf(outbox);
    }

    /** The X-Gacc-Hash header last received on a path such as "v5/latest_job_offers". */
    public synchronized String gaccHash(String path) {
        return gaccHashes.get(path);
    }

    synchronized void recordGaccHash(String path, String hash) {
        gaccHashes.put(path, hash);
    }

    public synchronized Job job(int id) {
        return jobs.get(id);
    }

    public synchronized List<Job> jobs() {
        return List.copyOf(jobs.values());
    }

    public synchronized Employer employer(int id) {
        return employers.get(id);
    }

    public synchronized List<Employer> employers() {
        return List.copyOf(employers.values());
    }

    public synchronized List<City> cities() {
        return List.copyOf(cities);
    }

    public synchronized List<Category> categories() {
        return List.copyOf(categories);
    }

    // ------------------------------------------------------------------ helpers

    String newToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String newKey() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Set while the seed is loaded, so seeded applications send no mail. */
    boolean quiet;

    private void mail(String to, String subject, String body, String link) {
        if (quiet) {
            return;
        }
        Mail mail = new Mail(to, subject, body, link, now());
        outbox.add(mail);
        System.out.println("[mail] Za: " + to + " | " + subject + (link == null ? "" : " | " + link));
    }

    static String lower(String text) {
        return text == null ? "" : text.toLowerCase(SR);
    }

    /** Serbian Latin letters folded to ASCII (č ć → c, š → s, ž → z, đ → dj). */
    static String fold(String text) {
        String lower = lower(text).replace("đ", "dj");
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    Employer employerOf(Job job) {
        return employers.get(job.employerId);
    }

    String cityName(int id) {
        return cities.stream().filter(c -> c.id() == id).map(City::name).findFirst().orElse("");
    }

    // ------------------------------------------------------------------ users

    /** The user of a token; 401 when the token is missing or unknown. */
    synchronized User requireUser(String token) {
        User user = userByToken(token);
        if (user == null) {
            throw new ApiError(401, "Korisnik nije prijavljen ili je sesija istekla. Prijavite se ponovo.");
        }
        return user;
    }

    synchronized User register(String email, String password, String repeat, String name, String lastName) {
        email = email == null ? "" : email.trim();
        if (email.isEmpty() || !EMAIL.matcher(email).matches()) {
            throw new ApiError(400, "email", "Unesite ispravnu adresu e-pošte.");
        }
        if (userByEmail(email) != null) {
            throw new ApiError(409, "email", "Nalog sa ovom adresom e-pošte već postoji.");
        }
        if (password == null || password.length() < 6) {
            throw new ApiError(400, "password", "Lozinka mora imati najmanje 6 znakova.");
        }
        if (!password.equals(repeat)) {
            throw new ApiError(400, "password_repeat", "Lozinke se ne poklapaju.");
        }
        User user = newUser();
        user.email = email;
        user.password = password;
        user.name = name == null ? "" : name.trim();
        user.lastName = lastName == null ? "" : lastName.trim();
        user.active = false;
        user.activationUid = newKey();
        createCv(user);
        String link = "https://app.example/activation/activate_login_redirect/" + user.id + "/" + user.activationUid;
        mail(email, "Aktivirajte svoj nalog",
                "Zdravo " + user.fullName() + ", kliknite na link da biste aktivirali nalog: " + link, link);
        return user;
    }

    User newUser() {
        User user = new User();
        user.id = nextUserId++;
        user.token = newToken();
        user.created = now();
        users.add(user);
        return user;
    }

    /** Every account gets one CV (biography) made from its profile, so it can apply at once. */
    void createCv(User user) {
        StoredFile cv = new StoredFile();
        cv.id = nextFileId++;
        cv.ownerId = user.id;
        cv.biography = true;
        cv.isDefault = true;
        cv.lang = 2;
        cv.completeness = 40;
        cv.fileType = "pdf";
        cv.name = "Biografija.pdf";
        cv.uploaded = now();
        cv.key = newKey();
        cv.bytes = Pages.pdf("Biografija", List.of("Kandidat: " + user.fullName(), "E-posta: " + user.email,
                "Telefon: " + user.phone, "Napravljeno prilikom registracije."));
        files.put(cv.id, cv);
    }

    synchronized User login(String email, String password) {
        User user = userByEmail(email);
        if (user == null) {
            throw new ApiError(401, "email", "Ne postoji nalog sa ovom adresom e-pošte.");
        }
        if (user.password == null || !user.password.equals(password)) {
            throw new ApiError(401, "password", "Pogrešna lozinka.");
        }
        if (!user.active) {
            throw new ApiError(403, "Nalog nije aktiviran. Kliknite na link za aktivaciju koji smo vam poslali e-poštom.");
        }
        return user;
    }

    synchronized User socialLogin(String provider, String token) {
        if (provider == null || !Set.of("Facebook", "Google", "LinkedIn").contains(provider)) {
            throw new ApiError(400, "provider_name", "Nepoznat način prijave.");
        }
        if (token == null || token.isBlank()) {
            throw new ApiError(400, "token", "Prijava preko naloga " + provider + " nije uspela.");
        }
        // who the token belongs to, as the provider tells: Google's ID token carries it, Facebook
        // answers for an access token what its /me would
        JsonObject person = null;
        if ("Google".equals(provider)) {
            person = googleIdTokenPayload(token);
        } else if ("Facebook".equals(provider)) {
            person = facebookAccounts.get(token);
        }
        if (person == null && !"LinkedIn".equals(provider)) {
            throw new ApiError(401, "token", "Prijava preko naloga " + provider + " nije uspela.");
        }
        boolean google = "Google".equals(provider);
        String providerId = person == null ? token : text(person, google ? "sub" : "id", "");
        for (User user : users) {
            if (provider.equals(user.provider) && providerId.equals(user.providerId)) {
                return user;
            }
        }
        User user = newUser();
        user.provider = provider;
        user.providerId = providerId;
        if (person != null) {
            user.email = text(person, "email", "");
            user.name = text(person, google ? "given_name" : "first_name", "");
            user.lastName = text(person, google ? "family_name" : "last_name", "");
        }
        user.active = true;
        createCv(user);
        return user;
    }

    /** The payload of a token in the form of a Google ID token (header.payload.signature, base64url JSON); no signature check. */
    private static JsonObject googleIdTokenPayload(String token) {
        String[] parts = token.split("\\.");
        try {
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            return parts.length == 3 && payload.has("sub") ? payload : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    synchronized User confirmEmail(String userId, String uid) {
        User user = userById(userId);
        if (user == null || user.activationUid == null || !user.activationUid.equals(uid)) {
            throw new ApiError(400, "user_uid", "Link za aktivaciju nije ispravan.");
        }
        user.active = true;
        return user;
    }

    private User userById(String id) {
        try {
            long value = Long.parseLong(id == null ? "" : id.trim());
            return users.stream().filter(u -> u.id == value).findFirst().orElse(null);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized void sendForgotPassword(String email) {
        User user = userByEmail(email);
        if (user == null) {
            throw new ApiError(404, "email", "Ne postoji nalog sa ovom adresom e-pošte.");
        }
        user.resetKey = newKey();
        String link = "https://jobs.example/nova-lozinka?user_id=" + user.id + "&ActKey=" + user.resetKey;
        mail(user.email, "Promena lozinke", "Kliknite na link da biste postavili novu lozinku: " + link, link);
    }

    synchronized User resetPassword(String userId, String key, String password) {
        User user = userById(userId);
        if (user == null || user.resetKey == null || !user.resetKey.equals(key)) {
            throw new ApiError(400, "actKey", "Link za promenu lozinke nije ispravan ili je već iskorišćen.");
        }
        if (password == null || password.length() < 6) {
            throw new ApiError(400, "password", "Lozinka mora imati najmanje 6 znakova.");
        }
        user.password = password;
        user.resetKey = null;
        user.active = true; // the link proved the mailbox
        return user;
    }

    synchronized User changePassword(User user, String oldPassword, String newPassword) {
        if (user.havePass() && !user.password.equals(oldPassword)) {
            throw new ApiError(400, "password", "Trenutna lozinka nije ispravna.");
        }
        if (newPassword == null || newPassword.length() < 6) {
            throw new ApiError(400, "new_password", "Nova lozinka mora imati najmanje 6 znakova.");
        }
        user.password = newPassword;
        return user;
    }

    synchronized User changeProfile(User user, String name, String lastName, String phone) {
        if (name == null || name.isBlank()) {
            throw new ApiError(400, "name", "Ime je obavezno.");
        }
        if (phone != null && !phone.matches("[0-9+ ()/-]*")) {
            throw new ApiError(400, "phone", "Broj telefona sme da sadrži samo cifre, razmak i znake + - / ( ).");
        }
        user.name = name.trim();
        user.lastName = lastName == null ? "" : lastName.trim();
        user.phone = phone == null ? "" : phone.trim();
        return user;
    }

    synchronized void acceptTos(User user) {
        user.tosAccepted = true;
    }

    synchronized void registrationConsents(String userToken, List<String> consents) {
        User user = userByToken(userToken);
        if (user == null) {
            user = userById(userToken);
        }
        if (user == null) {
            throw new ApiError(404, "user_id", "Korisnik nije pronađen.");
        }
        for (String consent : consents) {
            if (consent != null && !consent.isBlank() && !user.registrationConsents.contains(consent)) {
                user.registrationConsents.add(consent);
            }
        }
    }

    // ------------------------------------------------------------------ settings, saved jobs, tokens, views

    synchronized void saveSettings(User user, Integer notifications, List<Integer> cityIds, List<Integer> categoryIds) {
        if (notifications == null || !NOTIFICATION_VALUES.contains(notifications)) {
            throw new ApiError(400, "notifications", "Učestalost obaveštenja mora biti 0, 1, 7 ili 30 dana.");
        }
        for (Integer id : cityIds) {
            if (cities.stream().noneMatch(c -> c.id() == id)) {
                throw new ApiError(400, "city", "Nepoznat grad: " + id);
            }
        }
        for (Integer id : categoryIds) {
            if (categories.stream().noneMatch(c -> c.id() == id)) {
                throw new ApiError(400, "category", "Nepoznata kategorija: " + id);
            }
        }
        user.notifications = notifications;
        user.settingsCities.clear();
        user.settingsCities.addAll(cityIds);
        user.settingsCategories.clear();
        user.settingsCategories.addAll(categoryIds);
    }

    synchronized Job requireJob(int id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new ApiError(404, "Oglas nije pronađen.");
        }
        return job;
    }

    synchronized Employer requireEmployer(int id) {
        Employer employer = employers.get(id);
        if (employer == null) {
            throw new ApiError(404, "Poslodavac nije pronađen.");
        }
        return employer;
    }

    synchronized void saveJob(User user, int jobId) {
        requireJob(jobId);
        user.savedJobs.putIfAbsent(jobId, now());
    }

    synchronized boolean unsaveJob(User user, int jobId) {
        requireJob(jobId);
        return user.savedJobs.remove(jobId) != null;
    }

    synchronized void addFirebaseToken(String token, User user) {
        if (token == null || token.isBlank()) {
            throw new ApiError(400, "token", "Nedostaje token.");
        }
        firebaseTokens.put(token, user == null ? null : user.id);
    }

    synchronized boolean removeFirebaseToken(String token) {
        if (token == null || token.isBlank()) {
            throw new ApiError(400, "token", "Nedostaje token.");
        }
        boolean known = firebaseTokens.containsKey(token);
        firebaseTokens.remove(token);
        return known;
    }

    synchronized int viewJob(int id) {
        requireJob(id);
        return jobViews.merge(id, 1, Integer::sum);
    }

    synchronized int viewEmployer(int id) {
        requireEmployer(id);
        return employerViews.merge(id, 1, Integer::sum);
    }

    synchronized Integer resolveShortKey(String key) {
        Integer id = shortKeys.get(key);
        if (id == null) {
            throw new ApiError(404, "Kratak link nije pronađen.");
        }
        return id;
    }

    // ------------------------------------------------------------------ job search

    record Page<T>(List<T> items, int total) {
    }

    static <T> Page<T> page(List<T> all, int page, int perPage, boolean zeroBased) {
        int size = Math.max(1, Math.min(perPage, 200));
        int index = zeroBased ? page : page - 1;
        int from = Math.max(0, index) * size;
        List<T> items = from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
        return new Page<>(new ArrayList<>(items), all.size());
    }

    /** The key::value parts of the app's filter string (parts joined by '|'), in order; parts with no "::" are skipped. */
    private static List<String[]> filterParts(String filter) {
        List<String[]> parts = new ArrayList<>();
        if (filter != null) {
            for (String part : filter.split("\\|")) {
                int sep = part.indexOf("::");
                if (sep >= 0) {
                    parts.add(new String[]{part.substring(0, sep).trim(), part.substring(sep + 2)});
                }
            }
        }
        return parts;
    }

    /** Valid jobs matching the app's filter string (parts joined by '|'), newest first unless sort=asc. */
    synchronized List<Job> searchJobs(String filter, int publishDays, String sort) {
        long now = now();
        String position = null;
        String cityName = null;
        Set<Integer> cityIds = null;
        Set<Integer> categoryIds = null;
        Set<Integer> companyIds = null;
        for (String[] part : filterParts(filter)) {
            String key = part[0];
            String value = part[1];
            switch (key) {
                case "positionName" -> position = Http.decode(value).trim();
                case "cityName" -> cityName = Http.decode(value).replace('-', ' ').trim();
                case "city" -> cityIds = idList(key, value);
                case "category" -> categoryIds = idList(key, value);
                case "company" -> companyIds = idList(key, value);
                default -> { /* unknown parts are ignored */ }
            }
        }
        List<Job> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (!job.isValid(now)) {
                continue;
            }
            if (publishDays > 0 && job.published < now - publishDays * 86400L) {
                continue;
            }
            if (position != null && !position.isEmpty() && !lower(job.title).contains(lower(position))) {
                continue;
            }
            if (cityIds != null && !cityIds.contains(job.cityId)) {
                continue;
            }
            if (cityName != null && !cityName.isEmpty() && !cityMatches(cityName(job.cityId), cityName)) {
                continue;
            }
            if (categoryIds != null && !categoryIds.contains(job.categoryId)) {
                continue;
            }
            if (companyIds != null && !companyIds.contains(job.employerId)) {
                continue;
            }
            result.add(job);
        }
        sortJobs(result, sort);
        return result;
    }

    static void sortJobs(List<Job> list, String sort) {
        boolean asc = "asc".equalsIgnoreCase(sort);
        list.sort((a, b) -> {
            int byDate = Long.compare(a.published, b.published);
            if (byDate == 0) {
                byDate = Integer.compare(a.id, b.id);
            }
            return asc ? byDate : -byDate;
        });
    }

    /** "Niš" matches "niš" and, when the query has no Serbian letters, "nis". */
    private static boolean cityMatches(String city, String query) {
        if (lower(city).equals(lower(query))) {
            return true;
        }
        return fold(query).equals(lower(query)) && fold(city).equals(lower(query));
    }

    private static Set<Integer> idList(String key, String value) {
        String inner = Http.decode(value).trim();
        if (inner.startsWith("[")) {
            inner = inner.substring(1);
        }
        if (inner.endsWith("]")) {
            inner = inner.substring(0, inner.length() - 1);
        }
        Set<Integer> ids = new LinkedHashSet<>();
        for (String piece : inner.split(",")) {
            if (piece.isBlank()) {
                continue;
            }
            try {
                ids.add(Integer.parseInt(piece.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, key, "Neispravan filter " + key + ": " + value);
            }
        }
        return ids;
    }

    /** Status 1..4 of the smallest window (24 h, 2, 3, 7 days) holding valid jobs, and those jobs. */
    record Latest(int status, List<Job> jobs) {
    }

    synchronized Latest latestJobs(String sort) {
        int[] days = {1, 2, 3, 7};
        List<Job> found = List.of();
        int status = 4;
        for (int i = 0; i < days.length; i++) {
            found = searchJobs(null, days[i], sort);
            status = i + 1;
            if (!found.isEmpty()) {
                break;
            }
        }
        return new Latest(status, found);
    }

    synchronized List<Job> validJobsOf(int employerId) {
        long now = now();
        List<Job> list = new ArrayList<>(jobs.values().stream().filter(j -> j.employerId == employerId && j.isValid(now)).toList());
        sortJobs(list, "desc");
        return list;
    }

    synchronized List<Employer> searchEmployers(String filter) {
        String name = null;
        boolean excludeHr = false;
        for (String[] part : filterParts(filter)) {
            if (part[0].equals("name")) {
                name = Http.decode(part[1]).trim();
            } else if (part[0].equals("hr")) {
                excludeHr = part[1].trim().equalsIgnoreCase("no");
            }
        }
        List<Employer> list = new ArrayList<>();
        for (Employer employer : employers.values()) {
            if (excludeHr && employer.hr()) {
                continue;
            }
            if (name != null && !name.isEmpty() && !lower(employer.name()).contains(lower(name))
                    && !fold(employer.name()).contains(fold(name))) {
                continue;
            }
            list.add(employer);
        }
        java.text.Collator collator = java.text.Collator.getInstance(SR);
        list.sort((a, b) -> collator.compare(a.name(), b.name()));
        return list;
    }

    synchronized boolean alreadyApplied(User user, int jobId) {
        return user != null && applications.stream().anyMatch(a -> a.userId == user.id && a.jobId == jobId && a.status != 100);
    }

    synchronized List<Job> savedJobs(User user, String sort) {
        List<Job> list = new ArrayList<>();
        for (Integer id : user.savedJobs.keySet()) {
            Job job = jobs.get(id);
            if (job != null) {
                list.add(job);
            }
        }
        sortJobs(list, sort);
        return list;
    }

    // ------------------------------------------------------------------ documents

    synchronized StoredFile upload(User user, String filename, byte[] bytes) {
        if (filename == null || filename.isBlank()) {
            throw new ApiError(400, "file", "Niste izabrali dokument.");
        }
        String name = Http.decode(filename);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        if (files(user, false).size() >= MAX_FILES) {
            throw new ApiError(400, "file", "Dostigli ste najveći broj dokumenata (" + MAX_FILES + "). Obrišite neki dokument pa pokušajte ponovo.");
        }
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!ALLOWED_EXTENSIONS.contains(extension)) {
            throw new ApiError(400, "file", "Ovaj tip dokumenta nije podržan. Dozvoljeni su: txt, rtf, doc, odt, jpg, jpeg, pdf, docx, pages, png, bmp, gif, xls, xlsx.");
        }
        if (bytes.length == 0) {
            throw new ApiError(400, "file", "Dokument je prazan.");
        }
        if (bytes.length >= MAX_FILE_SIZE) {
            throw new ApiError(400, "file", "Dokument mora biti manji od 10 MB.");
        }
        StoredFile file = new StoredFile();
        file.id = nextFileId++;
        file.ownerId = user.id;
        file.name = name;
        file.fileType = extension;
        file.bytes = bytes;
        file.uploaded = now();
        file.key = newKey();
        files.put(file.id, file);
        return file;
    }

    /** Deletes those of the ids that belong to the user; 404 when none does. */
    synchronized void deleteFiles(User user, String idList) {
        Set<Integer> ids = idList("file_ids", idList == null ? "" : idList);
        int deleted = 0;
        for (Integer id : ids) {
            StoredFile file = files.get((long) id);
            if (file != null && file.ownerId == user.id && file.applicationId == null) {
                files.remove((long) id);
                deleted++;
            }
        }
        if (deleted == 0) {
            throw new ApiError(404, "file_ids", "Dokument nije pronađen.");
        }
    }

    // ------------------------------------------------------------------ applications

    private StoredFile ownFile(User user, long id, boolean biography) {
        StoredFile file = files.get(id);
        if (file == null || file.ownerId != user.id || file.applicationId != null || file.biography != biography) {
            throw new ApiError(400, biography ? "bio_id" : "cv_id", "Izabrani dokument ne postoji.");
        }
        return file;
    }

    synchronized Application apply(User user, int jobId, JsonObject info) {
        Job job = requireJob(jobId);
        if (!job.isValid(now())) {
            throw new ApiError(400, "Rok za prijavu na ovaj oglas je istekao.");
        }
        JsonArray answers = info.has("questionsAndAnswers") && info.get("questionsAndAnswers").isJsonArray()
                ? info.getAsJsonArray("questionsAndAnswers") : new JsonArray();
        for (Question question : questionnaire) {
            if (!question.required()) {
                continue;
            }
            JsonObject sent = findQuestion(answers, question.id());
            boolean needsChoice = question.type() == 1 || question.type() == 2 || question.type() == 4;
            boolean needsText = question.type() == 3 || question.type() == 4;
            boolean ok = sent != null
                    && (!needsChoice || (sent.has("selectedAnswers") && sent.getAsJsonArray("selectedAnswers").size() > 0))
                    && (!needsText || (sent.has("enteredComment") && !sent.get("enteredComment").getAsString().isBlank()));
            if (!ok) {
                throw new ApiError(400, "questionsAndAnswers", "Odgovorite na obavezno pitanje: " + question.text());
            }
        }
        List<StoredFile> attached = new ArrayList<>();
        if (info.has("cv_id") && info.get("cv_id").isJsonArray()) {
            for (JsonElement id : info.getAsJsonArray("cv_id")) {
                attached.add(ownFile(user, id.getAsLong(), false));
            }
        }
        String bio = info.has("bio_id") && !info.get("bio_id").isJsonNull() ? info.get("bio_id").getAsString().trim() : "";
        if (!bio.isEmpty()) {
            try {
                attached.add(ownFile(user, Long.parseLong(bio), true));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bio_id", "Izabrani dokument ne postoji.");
            }
        }
        Application application = newApplication(user, jobId, 0);
        application.name = text(info, "name", user.fullName());
        application.email = text(info, "email", user.email);
        application.questions = answers.deepCopy();
        for (StoredFile original : attached) {
            StoredFile copy = new StoredFile();
            copy.id = nextFileId++;
            copy.ownerId = user.id;
            copy.name = user.id + "-" + application.date + "-" + original.name;
            copy.fileType = original.fileType;
            copy.bytes = original.bytes.clone();
            copy.uploaded = application.date;
            copy.biography = original.biography;
            copy.lang = original.lang;
            copy.completeness = original.completeness;
            copy.key = newKey();
            copy.applicationId = application.id;
            files.put(copy.id, copy);
            application.documentIds.add(copy.id);
        }
        applications.add(application);
        if (!application.email.isBlank()) {
            Employer employer = employerOf(job);
            mail(application.email, "Prijava je prosleđena",
                    "Vaša prijava za oglas \"" + job.title + "\" (" + (employer == null ? "" : employer.name()) + ") je prosleđena poslodavcu.", null);
        }
        return application;
    }

    /** A new application of the user to the job, dated now. */
    private Application newApplication(User user, int jobId, int status) {
        Application application = new Application();
        application.id = nextApplicationId++;
        application.tableId = nextTableId++;
        application.userId = user.id;
        application.jobId = jobId;
        application.status = status;
        application.date = now();
        return application;
    }

    /** Records that the user went to the employer's site to apply (status 100), once per job. */
    synchronized Application externalVisit(User user, int jobId) {
        requireJob(jobId);
        for (Application a : applications) {
            if (a.userId == user.id && a.jobId == jobId && a.status == 100) {
                a.date = now();
                return a;
            }
        }
        Application application = newApplication(user, jobId, 100);
        application.name = user.fullName();
        application.email = user.email;
        applications.add(application);
        return application;
    }

    synchronized Application ownApplication(User user, int id, boolean byTableId) {
        for (Application a : applications) {
            if ((byTableId ? a.tableId : a.id) == id) {
                if (a.userId != user.id) {
                    throw new ApiError(403, "Ova prijava ne pripada vama.");
                }
                return a;
            }
        }
        throw new ApiError(404, "Prijava nije pronađena.");
    }

    synchronized void applicationConsents(User user, int applicationId, List<String> consents) {
        Application application = ownApplication(user, applicationId, false);
        for (String consent : consents) {
            if (consent != null && !consent.isBlank() && !application.consents.contains(consent)) {
                application.consents.add(consent);
            }
        }
    }

    synchronized void saveNote(User user, int tableId, String note) {
        ownApplication(user, tableId, true).notes = note == null ? "" : note;
    }

    synchronized List<StoredFile> applicationDocuments(Application application) {
        List<StoredFile> list = new ArrayList<>();
        for (Long id : application.documentIds) {
            StoredFile file = files.get(id);
            if (file != null) {
                list.add(file);
            }
        }
        return list;
    }

    /** StatisticData of an application, computed over all applications to the same job. */
    synchronized Map<String, Object> statistics(Application application) {
        Question education = questionnaire.stream().filter(q -> "education".equals(q.stat())).findFirst().orElse(null);
        Question experience = questionnaire.stream().filter(q -> "experience".equals(q.stat())).findFirst().orElse(null);
        List<Application> all = applications.stream().filter(a -> a.jobId == application.jobId && a.status != 100).toList();
        String myEducation = chosenAnswer(application, education);
        String myExperience = chosenAnswer(application, experience);
        Job job = jobs.get(application.jobId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", application.tableId);
        data.put("broj_prijavljenih", String.valueOf(all.size()));
        data.put("answered", myEducation != null && myExperience != null ? 1 : 0);
        data.put("odabrano_obrazovanje", myEducation == null ? "" : myEducation);
        data.put("odabrano_iskustvo", myExperience == null ? "" : myExperience);
        data.put("obrazovanja", tally(all, education));
        data.put("radno_iskustvo", tally(all, experience));
        data.put("external_link", job != null && job.external ? 1 : 0);
        data.put("oglas", application.jobId);
        return data;
    }

    private List<Map<String, String>> tally(List<Application> all, Question question) {
        List<Map<String, String>> points = new ArrayList<>();
        if (question == null) {
            return points;
        }
        for (Answer answer : question.answers()) {
            long count = all.stream().filter(a -> answer.text().equals(chosenAnswer(a, question))).count();
            points.add(Map.of("name", answer.text(), "value", String.valueOf(count)));
        }
        return points;
    }

    /** Text of the (most recently) selected answer of a question in an application, or null. */
    private static String chosenAnswer(Application application, Question question) {
        if (question == null) {
            return null;
        }
        JsonObject sent = findQuestion(application.questions, question.id());
        if (sent == null || !sent.has("selectedAnswers") || sent.getAsJsonArray("selectedAnswers").isEmpty()) {
            return null;
        }
        JsonObject chosen = sent.getAsJsonArray("selectedAnswers").get(0).getAsJsonObject();
        int id = intOf(chosen, "id");
        for (Answer answer : question.answers()) {
            if (answer.id() == id) {
                return answer.text();
            }
        }
        String text = text(chosen, "text", "");
        return question.answers().stream().map(Answer::text).filter(text::equalsIgnoreCase).findFirst().orElse(null);
    }

    private static JsonObject findQuestion(JsonArray questions, int id) {
        if (questions == null) {
            return null;
        }
        for (JsonElement element : questions) {
            if (element.isJsonObject()) {
                JsonObject q = element.getAsJsonObject();
                int type = intOf(q, "type");
                if (intOf(q, "id") == id && type >= 1 && type <= 4) {
                    return q;
                }
            }
        }
        return null;
    }

    static int intOf(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String text(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        String value = object.get(key).getAsString();
        return value.isBlank() ? fallback : value;
    }

    // ------------------------------------------------------------------ recommendations

    synchronized Recommendation recommend(User user, JsonObject data) {
        int jobId = intOf(data, "job_offer_id");
        Job job = requireJob(jobId);
        JsonArray emails = data.has("emails") && data.get("emails").isJsonArray() ? data.getAsJsonArray("emails") : new JsonArray();
        JsonArray phones = data.has("phones") && data.get("phones").isJsonArray() ? data.getAsJsonArray("phones") : new JsonArray();
        if (emails.isEmpty() && phones.isEmpty()) {
            throw new ApiError(400, "emails", "Izaberite bar jednu adresu e-pošte ili broj telefona.");
        }
        Recommendation recommendation = new Recommendation(user == null ? null : user.id, data.deepCopy(), now());
        recommendations.add(recommendation);
        String from = text(data, "user_email", user == null ? "" : user.email);
        for (JsonElement email : emails) {
            String link = "https://poslo.vi/" + job.shortKey;
            mail(email.getAsString(), "Preporuka oglasa: " + job.title,
                    (from.isEmpty() ? "Prijatelj" : from) + " vam preporučuje oglas \"" + job.title + "\": " + link, link);
        }
        return recommendation;
    }
}
