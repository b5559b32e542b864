/*
 * Pairs a stored job-offer filter with a description, using the inherited id field.
 */
package com.taltenor.poslovi.domain;

import com.taltenor.poslovi.services.filters.JobOffersFilter;

public class SavedJobOfferFilter extends DomainObject {

    private static final long serialVersionUID = 1L;

    private JobOffersFilter filter;
    private String description;

    /**
     * A null filter or description is rejected with IllegalArgumentException before any field is
     * set, so every instance holds both; neither has a setter.
     */
    public SavedJobOfferFilter(int id, String description, JobOffersFilter filter) {
        super();

        if(filter == null) {
            throw new IllegalArgumentException("you must supply filter object");
        }

        if(description == null) {
            throw new IllegalArgumentException("you must supply description");
        }

        this.id = id;
        this.description = description;
        this.filter = filter;
    }

    public String getDescription() {
        return description;
    }

    public JobOffersFilter getFilter() {
        return filter;
    }
}
