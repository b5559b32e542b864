/*
 * Holds the search criteria for job offers (id lists for categories, cities and employers, a
 * position text, a publish date window and a sort key) and renders them into API request
 * parameters. getFilterMap is the fuller form: it also sends cityName and sort, which toString
 * leaves out, and toString adds no leading "?". Both join filter terms with "|" as name::value or
 * name::[ids]. equals, hashCode and isEmpty each look at a different subset of the fields, so
 * adding or changing a field means checking each of them.
 */
package com.taltenor.poslovi.services.filters;

import android.text.TextUtils;

import com.taltenor.poslovi.fragment.job.JobsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Filter for JobOffers
 *
 * Creates String for GET request to api of jobs with parameters filter per list of category, list of city, list of employers and position
 */
public class JobOffersFilter extends PaginationFilter {
    /**
     * Version id used by Java serialization for this class.
     */
    private static final long serialVersionUID = 1L;


    private List<Integer> categories;
    private List<Integer> cities;
    private List<Integer> employers;
    private String position;
    private String cityName;

    /**
     * Only stored and compared in equals and hashCode; neither output method reads it.
     */
    private JobsMode jobsMode;

    private PublishDateFilter publishDate;
    private String sort;

    public JobOffersFilter(Integer page, Integer perPage, List<Integer> categories, List<Integer> cities, List<Integer> employers, String position, JobsMode mode, PublishDateFilter publishDate) {
        super(page, perPage);
        this.page = page;
        this.perPage = perPage;
        this.categories = categories;
        this.cities = cities;
        this.employers = employers;
        this.jobsMode = mode;

        this.setPublishDate(publishDate);

        // A null or empty position leaves the field null, so later checks treat both the same way.
        if(position != null && position.length() > 0){
            this.position =  position;
        }
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public void setCategories(List<Integer> categories) {
        this.categories = categories;
    }

    public List<Integer> getCities() {
        return cities;
    }

    public void setCities(List<Integer> cities) {
        this.cities = cities;
    }

    public List<Integer> getEmployers() {
        return employers;
    }

    public void setEmployers(List<Integer> employers) {
        this.employers = employers;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * @return String value of Filter Object
     * with new filter parameter
     */
    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();

        if (page != null) {
            result.append("page=");
            result.append(page);
            result.append("&");
        }
        if (perPage != null) {
            result.append("per_page=");
            result.append(perPage);
            result.append("&");
        }

        // The constant's filter value is sent, not its id, so IN_LAST_SEVEN_DAYS writes
        // publish_date=7.
        if (publishDate != null) {
            result.append("publish_date=");
            result.append(publishDate.getFilterValue());
            result.append("&");
        }

        List<String> filterList = new ArrayList<>();

        if (position != null && !position.equals("")) {
            filterList.add("positionName::".concat(position));
        }

        // Id lists are written comma-separated inside brackets; cities [3, 5] gives city::[3,5].
        // Empty lists are skipped the same as null.
        if( cities != null && cities.size()>0)
            filterList.add("city::[".concat(TextUtils.join(",", cities)+"]"));

        if(categories != null && categories.size()>0)
            filterList.add("category::[".concat(TextUtils.join(",", categories))+"]");

        if(employers != null && employers.size()>0)
            filterList.add("company::[".concat(TextUtils.join(",", employers))+"]");

        if (filterList.size() > 0) {
            result.append("filter=");
            result.append(TextUtils.join("|", filterList));
        }

        return result.length() == 0 ? "" : result.toString();
    }

    /**
     * Example: page 1, cities [3, 5], categories [2] and TODAY_JOBS give page=1, publish_date=1
     * and filter=city::[3,5]|category::[2]. Each key is present only when its source field is set.
     */
    public Map<String, String>getFilterMap() {
        Map<String, String> map = new HashMap<>();

        if (page != null) {
            map.put("page", String.valueOf(page));
        }
        if (perPage != null) {
            map.put("per_page", String.valueOf(perPage));
        }
        if (publishDate != null) {
            map.put("publish_date", String.valueOf(publishDate.getFilterValue()));
        }

        List<String> filterList = new ArrayList<>();

        if (position != null && !position.equals("")) {
            filterList.add("positionName::".concat(position));
        }

        if (cities != null && cities.size() > 0)
            filterList.add("city::[".concat(TextUtils.join(",", cities) + "]"));
        // The cityName term goes between the city and category terms, so apart from this entry the
        // term order matches toString.
        if (cityName != null && !cityName.isEmpty())
            filterList.add("cityName::".concat(cityName));

        if(categories != null && categories.size()>0)
            filterList.add("category::[".concat(TextUtils.join(",", categories))+"]");

        if(employers != null && employers.size()>0)
            filterList.add("company::[".concat(TextUtils.join(",", employers))+"]");

        if (filterList.size() > 0) {
            map.put("filter", TextUtils.join("|", filterList));
        }

        // Sort is passed as its own parameter, outside the filter string.
        if (sort != null && !sort.isEmpty()) {
            map.put("sort", sort);
        }

        return map;
    }

    /**
     * Checks if all filter fields are empty
     * @return true if are empty
     */
    public boolean isEmpty() {
        // Page, perPage, cityName and jobsMode are not checked, so a filter with only those set
        // still counts as empty.
        return
                (position == null || position.length() == 0) &&
                (employers == null || employers.size() == 0) &&
                (cities == null || cities.size() == 0) &&
                (categories == null || categories.size() == 0) &&
                publishDate == null &&
                (sort == null || sort.isEmpty() );
    }

    public void setMode(JobsMode mode){
        this.jobsMode = mode;
    }

    public JobsMode getJobsMode(){
        return jobsMode;
    }

    public PublishDateFilter getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(PublishDateFilter publishDate) {
        this.publishDate = publishDate;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * Equality uses categories, cities, employers, position, jobsMode and publishDate. Sort,
     * cityName and paging are ignored, so filters that differ only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobOffersFilter that = (JobOffersFilter) o;

        if (categories != null ? !categories.equals(that.categories) : that.categories != null)
            return false;
        if (cities != null ? !cities.equals(that.cities) : that.cities != null) return false;
        if (employers != null ? !employers.equals(that.employers) : that.employers != null)
            return false;
        if (position != null ? !position.equals(that.position) : that.position != null)
            return false;
        if (jobsMode != that.jobsMode) return false;
        // Enum constants are singletons, so a reference comparison is enough.
        return publishDate == that.publishDate;

    }

    /**
     * Hashes the same six fields that equals compares, so equal filters get equal hash codes; a
     * field added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        int result = categories != null ? categories.hashCode() : 0;
        result = 31 * result + (cities != null ? cities.hashCode() : 0);
        result = 31 * result + (employers != null ? employers.hashCode() : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        result = 31 * result + (jobsMode != null ? jobsMode.hashCode() : 0);
        result = 31 * result + (publishDate != null ? publishDate.hashCode() : 0);
        return result;
    }
}
