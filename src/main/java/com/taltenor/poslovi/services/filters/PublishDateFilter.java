/*
 * Lists the publish date choices. Each has a stable id, a string resource for its label and the
 * value sent to the API as publish_date. createPublishDate maps an id back to a constant, and the
 * label array is ordered by id, so an index selected from that array can be passed straight to
 * createPublishDate.
 */
package com.taltenor.poslovi.services.filters;

import com.taltenor.poslovi.R;

public enum PublishDateFilter {
    ALL_JOBS(0, R.string.all_jobs, 0),
    TODAY_JOBS(1, R.string.today_jobs, 1),
    IN_LAST_TWO_DAYS(2, R.string.in_last_two_days, 2),
    IN_LAST_THREE_DAYS(3, R.string.in_last_three_days, 3),
    /**
     * The last constant has id 4 but filter value 7, so the id and the filter value must not be
     * used interchangeably.
     */
    IN_LAST_SEVEN_DAYS(4, R.string.in_last_seven_days, 7);
    private final int id;
    private final int string_id;
    private final int filter_value;


    PublishDateFilter(int id, int string_id, int filter_value) {
        this.id = id;
        this.string_id = string_id;
        this.filter_value = filter_value;
    }

    public int getId() {
        return id;
    }

    public int getFilterValue() {
        return filter_value;
    }

    public int getStringId() {
        return string_id;
    }

    public static PublishDateFilter createPublishDate(int id) {
        switch (id) {
            case 0:
                return ALL_JOBS;
            case 1:
                return TODAY_JOBS;
            case 2:
                return IN_LAST_TWO_DAYS;
            case 3:
                return IN_LAST_THREE_DAYS;
            case 4:
                return IN_LAST_SEVEN_DAYS;
            // Any id outside 0 to 4 throws IllegalArgumentException instead of returning null.
            default:
                throw new IllegalArgumentException("Undefined publish date ID: " + id);
        }
    }

    public static int[] getPublishDateStringIdList() {
        return new int[]{
                ALL_JOBS.string_id,
                TODAY_JOBS.string_id,
                IN_LAST_TWO_DAYS.string_id,
                IN_LAST_THREE_DAYS.string_id,
                IN_LAST_SEVEN_DAYS.string_id
        };
    }
}
