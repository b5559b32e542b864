/*
 * Holds the lists a job search can choose from. Gson fills categories, cities and employers from
 * the JSON keys named in the annotations. previousSearches has no annotation and is read and
 * written through its getter and setter like the other three. The object is Serializable, so it
 * can be passed or stored whole as long as the element types are serializable too.
 */
package com.taltenor.poslovi.services.filters;

import com.google.gson.annotations.SerializedName;
import com.taltenor.poslovi.domain.Category;
import com.taltenor.poslovi.domain.City;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;

import java.io.Serializable;
import java.util.List;

/**
 * What a job search can choose from, with the user's previous searches, which come from the
 * device and not from the server.
 */
public class JobOffersFilterValues implements Serializable {
    /**
     * Java serialization compares this id when reading an instance back, so keeping it fixed lets
     * stored copies load after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("categories")
    private List<Category> categories;
    @SerializedName("cities")
    private List<City> cities;
    @SerializedName("employers")
    private List<Employer> employers;
    private List<SavedJobOfferFilter> previousSearches;

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public List<City> getCities() {
        return cities;
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
    }

    public List<Employer> getEmployers() {
        return employers;
    }

    public void setEmployers(List<Employer> employers) {
        this.employers = employers;
    }

    public List<SavedJobOfferFilter> getPreviousSearches() {
        return previousSearches;
    }

    public void setPreviousSearches(List<SavedJobOfferFilter> previousSearches) {
        this.previousSearches = previousSearches;
    }
}
