// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
// Loads the seed file (plain JSON data, stubs/server/seed.json) into a Store. Times in the seed
// are relative to the moment of loading: published_hours_ago, expires_in_days (0 = until the
// position is filled, negative = already expired), days_ago.
package backend;

import backend.Store.Answer;
import backend.Store.Consent;
import backend.Store.Gdpr;
import backend.Store.Job;
import backend.Store.Question;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Seed {

    private Seed() {
    }

    static Store load(Path file) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        Store store = new Store();
        long now = Store.now();
        for (JsonElement e : array(seed, "cities")) {
            JsonObject o = e.getAsJsonObject();
            store.cities.add(new Store.City(o.get("id").getAsInt(), str(o, "name")));
        }
        for (JsonElement e : array(seed, "categories")) {
            JsonObject o = e.getAsJsonObject();
            store.categories.add(new Store.Category(o.get("id").getAsInt(), str(o, "name")));
        }
        for (JsonElement e : array(seed, "employers")) {
            JsonObject o = e.getAsJsonObject();
            Store.Employer employer = new Store.Employer(o.get("id").getAsInt(), str(o, "name"), bool(o, "hr"),
                    str(o, "intro_text"), str(o, "site"), bool(o, "image"));
            store.employers.put(employer.id(), employer);
            store.shortKeys.put(employer.shortKey(), employer.id());
        }
        for (JsonElement e : array(seed, "job_offers")) {
            JsonObject o = e.getAsJsonObject();
            Job job = new Job();
            job.id = o.get("id").getAsInt();
            job.title = str(o, "title");
            job.employerId = o.get("employer_id").getAsInt();
            job.cityId = o.get("city_id").getAsInt();
            job.categoryId = o.get("category_id").getAsInt();
            job.published = now - Math.round(num(o, "published_hours_ago", 0) * 3600);
            int expiresInDays = (int) num(o, "expires_in_days", 30);
            job.expiry = expiresInDays == 0 ? 0 : now + expiresInDays * 86400L;
            job.type = (int) num(o, "type", 1);
            job.premium = (int) num(o, "premium", 0);
            job.showApplyButton = (int) num(o, "show_apply_button", 1);
            job.external = bool(o, "is_external");
            job.applyUrl = o.has("apply_url") && !o.get("apply_url").isJsonNull() ? o.get("apply_url").getAsString() : null;
            job.text = str(o, "text");
            job.shortKey = Integer.toString(job.id * 7919 + 104729, 36);
            if (!store.employers.containsKey(job.employerId)) {
                throw new IllegalStateException("Seed: job " + job.id + " names unknown employer " + job.employerId);
            }
            store.jobs.put(job.id, job);
            store.shortKeys.put(job.shortKey, job.id);
            store.shortKeys.put("s" + job.shortKey, job.id);
        }
        for (JsonElement e : array(seed, "questionnaire")) {
            JsonObject o = e.getAsJsonObject();
            List<Answer> answers = new ArrayList<>();
            for (JsonElement a : array(o, "answers")) {
                answers.add(new Answer(a.getAsJsonObject().get("id").getAsInt(), str(a.getAsJsonObject(), "text")));
            }
            store.questionnaire.add(new Question(o.get("id").getAsInt(), str(o, "text"), o.get("type").getAsInt(),
                    bool(o, "required"), List.copyOf(answers), str(o, "comment_label"), str(o, "extra_info"),
                    o.has("stat") ? str(o, "stat") : null));
        }
        JsonObject consents = seed.has("consents") ? seed.getAsJsonObject("consents") : new JsonObject();
        store.registrationGdpr = gdpr(consents.getAsJsonObject("registration"));
        store.applicationGdpr = gdpr(consents.getAsJsonObject("application"));
        store.termsOfService = str(seed, "terms_of_service");
        for (JsonElement e : array(seed, "advice_categories")) {
            JsonObject o = e.getAsJsonObject();
            store.adviceCategories.add(new Store.AdviceCategory(o.get("id").getAsInt(), (int) num(o, "parent_id", 0), str(o, "name")));
        }
        for (JsonElement e : array(seed, "advices")) {
            JsonObject o = e.getAsJsonObject();
            store.advices.add(new Store.Advice(o.get("id").getAsInt(), o.get("category_id").getAsInt(), str(o, "title"), str(o, "text")));
        }
        for (JsonElement e : array(seed, "facebook_accounts")) {
            JsonObject o = e.getAsJsonObject();
            store.facebookAccounts.put(str(o, "access_token"), o);
        }
        for (JsonElement e : array(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            Store.User user = store.newUser();
            if (o.has("token")) {
                user.token = str(o, "token");
            }
            user.email = str(o, "email");
            user.password = o.has("password") ? str(o, "password") : null;
            user.name = str(o, "name");
            user.lastName = str(o, "last_name");
            user.phone = str(o, "phone");
            user.tosAccepted = bool(o, "tos");
            user.active = true;
            store.createCv(user);
        }
        store.quiet = true;
        for (JsonElement e : array(seed, "applications")) {
            seedApplication(store, e.getAsJsonObject(), now);
        }
        store.quiet = false;
        return store;
    }

    /** An application of a seed user, with the answers given as {question id: answer id}. */
    private static void seedApplication(Store store, JsonObject o, long now) {
        Store.User user = store.userByEmail(str(o, "user"));
        if (user == null) {
            throw new IllegalStateException("Seed: application names unknown user " + str(o, "user"));
        }
        JsonObject given = o.has("answers") ? o.getAsJsonObject("answers") : new JsonObject();
        JsonArray questions = new JsonArray();
        for (Question question : store.questionnaire) {
            JsonObject q = Http.GSON.toJsonTree(Views.question(question)).getAsJsonObject();
            JsonArray selected = new JsonArray();
            if (given.has(String.valueOf(question.id()))) {
                int answerId = given.get(String.valueOf(question.id())).getAsInt();
                for (Answer answer : question.answers()) {
                    if (answer.id() == answerId) {
                        selected.add(Http.GSON.toJsonTree(Map.of("id", answer.id(), "text", answer.text())));
                    }
                }
            }
            q.add("selectedAnswers", selected);
            q.addProperty("enteredComment", "");
            questions.add(q);
        }
        JsonObject info = new JsonObject();
        info.addProperty("name", user.fullName());
        info.addProperty("email", user.email);
        info.add("cv_id", new JsonArray());
        info.addProperty("bio_id", "");
        info.add("questionsAndAnswers", questions);
        Store.Application application = store.apply(user, o.get("job_id").getAsInt(), info);
        application.date = now - Math.round(num(o, "days_ago", 0) * 86400);
        application.status = (int) num(o, "status", 0);
    }

    private static Gdpr gdpr(JsonObject o) {
        if (o == null) {
            return new Gdpr("", "", List.of());
        }
        JsonObject info = o.has("info") ? o.getAsJsonObject("info") : new JsonObject();
        List<Consent> consents = new ArrayList<>();
        for (JsonElement e : array(o, "consents")) {
            JsonObject c = e.getAsJsonObject();
            consents.add(new Consent(str(c, "title"), str(c, "text"), str(c, "type")));
        }
        return new Gdpr(str(info, "title"), str(info, "text"), List.copyOf(consents));
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static double num(JsonObject o, String key, double fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : fallback;
    }
}
