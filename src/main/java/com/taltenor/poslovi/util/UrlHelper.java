/*
 * Sorts links by kind using plain substring or prefix tests on the raw string; a null link is
 * never any kind. A link can satisfy more than one check, so the order in which callers test them
 * decides the screen.
 */
package com.taltenor.poslovi.util;

/**
 * Tells which screen a link opened in the app leads to.
 */
public class UrlHelper {

    private static final String ACTIVATION = "app.example/activation/activate_login_redirect/";
    private static final String JOB_PAGE = "jobs.example/oglas/";
    private static final String JOB_SHORT_HOST = "poslo.vi/";
    private static final String EMPLOYER_PAGE = "jobs.example/poslodavac/";
    private static final String EMPLOYER_SHORT_HOST = "short.example/";
    private static final String JOBS_SEARCH = "oglasi-za-posao";
    private static final String MY_APPLICATIONS = "jobs.example/moje-prijave";

    public static boolean shouldConfirmEmail(String url) {
        return url != null && url.contains(ACTIVATION);
    }

    public static boolean isIntentForSingleJob(String url) {
        return url != null && (url.contains(JOB_PAGE) || isOnHost(url, JOB_SHORT_HOST));
    }

    public static boolean isIntentForSingleEmployer(String url) {
        return url != null && (url.contains(EMPLOYER_PAGE) || isOnHost(url, EMPLOYER_SHORT_HOST));
    }

    /**
     * This fragment matches anywhere in the link, including inside the path of a job or employer
     * page.
     */
    public static boolean isIntentForJobsSearch(String url) {
        return url != null && url.contains(JOBS_SEARCH);
    }

    public static boolean isIntentForMyApplications(String url) {
        return url != null && url.contains(MY_APPLICATIONS);
    }

    /**
     * Only http or https immediately followed by the host counts. The same host appearing later in
     * a path does not match, and neither does a subdomain.
     */
    private static boolean isOnHost(String url, String hostAndSlash) {
        return url.startsWith("http://" + hostAndSlash) || url.startsWith("https://" + hostAndSlash);
    }
}
