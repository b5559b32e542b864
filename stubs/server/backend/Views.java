// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
// The JSON shapes the app reads. Key names are the @SerializedName names (or field names) of the
// app's domain classes: JobOffer, Employer, User, Document, Documents, JobApplication, Question,
// Answer, GDPR, Settings, City, Category.
package backend;

import backend.Store.Application;
import backend.Store.Employer;
import backend.Store.Gdpr;
import backend.Store.Job;
import backend.Store.Question;
import backend.Store.StoredFile;
import backend.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns Store records into nested maps and lists of plain values for JSON output, using
 * LinkedHashMap so keys keep the order they were put in. The single-record builders are reused by
 * the list builders: jobs maps job over each job, employer adds those job views only when a list
 * is passed, and documents builds files and biographies separately from store.files and counts
 * each. Fields that depend on the viewing user (saved_job, already_applied, selected) are looked
 * up per call, and links come from Pages using the given base. application adds notes and
 * questions only when detail is true, and gdpr replaces the {poslodavac} placeholder with the
 * employer name, or leaves the word itself when none is given.
 */
final class Views {

    private Views() {
    }

    static Map<String, Object> user(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("token", user.token);
        json.put("email", user.email);
        json.put("name", user.name);
        json.put("last_name", user.lastName);
        json.put("phone", user.phone);
        json.put("have_pass", user.havePass());
        json.put("tos", user.tosAccepted);
        return json;
    }

    static Map<String, Object> job(Store store, Job job, User viewer, String base) {
        Employer employer = store.employerOf(job);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("job_offer_id", job.id);
        json.put("title", job.title);
        json.put("company_id", job.employerId);
        json.put("company", employer == null ? "" : employer.name());
        json.put("city", store.cityName(job.cityId));
        json.put("city_id", job.cityId);
        json.put("category_id", job.categoryId);
        json.put("publish_date", job.published);
        json.put("expiry_date", job.expiry);
        json.put("premium", job.premium);
        json.put("saved_job", viewer != null && viewer.savedJobs.containsKey(job.id));
        json.put("already_applied", store.alreadyApplied(viewer, job.id));
        json.put("user_application_limit_exceeded", false);
        json.put("show_apply_button", job.showApplyButton);
        json.put("link", Pages.jobLink(job, base));
        json.put("url", job.external ? job.applyUrl : null);
        json.put("design_link", job.isDesigned() ? Pages.designLink(job, base) : null);
        json.put("type", job.type);
        json.put("web", "https://jobs.example/oglas/" + Pages.slug(job.title + " " + store.cityName(job.cityId)) + "/" + job.id);
        json.put("sms_share_link", "https://poslo.vi/id/s" + job.shortKey);
        json.put("default_share_link", "https://poslo.vi/" + job.shortKey);
        json.put("is_external", job.external);
        return json;
    }

    static List<Object> jobs(Store store, List<Job> jobs, User viewer, String base) {
        List<Object> list = new ArrayList<>();
        for (Job job : jobs) {
            list.add(job(store, job, viewer, base));
        }
        return list;
    }

    static Map<String, Object> employer(Store store, Employer employer, String base, List<Job> jobs, User viewer) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", employer.id());
        json.put("name", employer.name());
        json.put("intro_text", employer.introText());
        json.put("image_url", employer.hasImage() ? Pages.imageLink(employer, base) : null);
        json.put("hr", employer.hr());
        json.put("web", "https://jobs.example/poslodavac/" + Pages.slug(employer.name()) + "/" + employer.id());
        json.put("link", Pages.employerLink(employer, base));
        if (jobs != null) {
            json.put("job_offers", jobs(store, jobs, viewer, base));
        }
        return json;
    }

    static Map<String, Object> document(StoredFile file, String base) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", file.id);
        json.put("name", file.name);
        json.put("uploaded", file.uploaded);
        json.put("file_type", file.fileType);
        json.put("link", Pages.fileLink(file, base));
        json.put("size", file.bytes.length);
        json.put("default", file.isDefault);
        json.put("lang", file.lang);
        json.put("type", file.biography ? "biography" : "file");
        json.put("completness", file.completeness);
        return json;
    }

    static Map<String, Object> documents(Store store, User user, String base) {
        List<Object> files = new ArrayList<>();
        for (StoredFile file : store.files(user, false)) {
            files.add(document(file, base));
        }
        List<Object> biographies = new ArrayList<>();
        for (StoredFile file : store.files(user, true)) {
            biographies.add(document(file, base));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("files", files);
        json.put("biographies", biographies);
        json.put("total_number", Map.of("files", files.size(), "biographies", biographies.size()));
        return json;
    }

    static Map<String, Object> application(Store store, Application application, boolean detail) {
        Job job = store.job(application.jobId);
        Employer employer = job == null ? null : store.employerOf(job);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("application_id", application.id);
        json.put("table_id", application.tableId);
        json.put("company", employer == null ? "" : employer.name());
        json.put("job_title", job == null ? "" : job.title);
        json.put("application_date", application.date);
        json.put("location", job == null ? "" : store.cityName(job.cityId));
        json.put("status", application.status);
        json.put("job_id", application.jobId);
        if (detail) {
            json.put("notes", application.notes);
            json.put("employer_requested", application.employerRequested);
            json.put("questions", application.questions);
        }
        return json;
    }

    static Map<String, Object> question(Question question) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", question.id());
        json.put("text", question.text());
        json.put("type", question.type());
        json.put("required", question.required());
        List<Object> answers = new ArrayList<>();
        for (Store.Answer answer : question.answers()) {
            answers.add(Map.of("id", answer.id(), "text", answer.text()));
        }
        json.put("answers", answers);
        json.put("comment_label", question.commentLabel());
        json.put("extra_info", question.extraInfo());
        return json;
    }

    /** GDPR {info{title,text}, consents[{title,text,type}]}; "{poslodavac}" in texts becomes the employer's name. */
    static Map<String, Object> gdpr(Gdpr gdpr, String employerName) {
        String who = employerName == null ? "poslodavac" : employerName;
        List<Object> consents = new ArrayList<>();
        for (Store.Consent consent : gdpr.consents()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("title", consent.title().replace("{poslodavac}", who));
            c.put("text", consent.text().replace("{poslodavac}", who));
            c.put("type", consent.type());
            consents.add(c);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("title", gdpr.infoTitle().replace("{poslodavac}", who));
        info.put("text", gdpr.infoText().replace("{poslodavac}", who));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("info", info);
        json.put("consents", consents);
        return json;
    }

    static Map<String, Object> settings(Store store, User user) {
        List<Object> cities = new ArrayList<>();
        for (Store.City city : store.cities()) {
            cities.add(Map.of("id", city.id(), "name", city.name(), "selected", user.settingsCities.contains(city.id())));
        }
        List<Object> categories = new ArrayList<>();
        for (Store.Category category : store.categories()) {
            categories.add(Map.of("id", category.id(), "name", category.name(), "selected", user.settingsCategories.contains(category.id())));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("notifications", user.notifications);
        json.put("cities", cities);
        json.put("categories", categories);
        return json;
    }
}
