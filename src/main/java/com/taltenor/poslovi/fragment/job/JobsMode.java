/*
 * Sources and views for JobsFragment; it loads only three of them.
 */
package com.taltenor.poslovi.fragment.job;

public enum JobsMode {
    LOAD_LATEST_JOBS,
    LOAD_JOBS_BY_SEARCH_FILTER,
    LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER,
    LOAD_SAVED_JOBS,
    LOAD_COMPANY_JOBS,
    SHOW_SINGLE_JOB
}
