/*
 * Serializes paging plus an employer-name and HR-flag filter into the query form the employers API
 * expects, either as a string or as a parameter map. page and perPage come from the
 * PaginationFilter superclass. Both output methods read the same fields in the same order, so they
 * must be edited together.
 */
package com.taltenor.poslovi.services.filters;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter for Employers
 *
 * Creates String for GET request to API of employers with parameters filter per name and hr flag
 */
public class EmployersFilter  extends PaginationFilter {
    /**
     * Version id used by Java serialization for this class.
     */
    private static final long serialVersionUID = 1L;


    private Boolean hr;
    private String encodedName;

    public EmployersFilter(Integer page, Integer perPage, String name, Boolean hr, String encodedName) {
        super(page, perPage);
        this.hr = hr;
        this.encodedName = encodedName;
    }

    /**
     * @return String value of Filter Object
     * with new filter parameter
     */
    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();

        // Each paging part ends in "&", so paging with no filter terms keeps a trailing ampersand;
        // page 2 alone gives "?page=2&".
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

        List<String> filterList = new ArrayList<>();

        if(encodedName !=null && !encodedName.equals(""))
            filterList.add("name::".concat(encodedName));

        if(hr !=null)
            filterList.add("hr::".concat(hr ?"yes":"no"));

        if(filterList.size()>0){
            result.append("filter=");
            result.append(TextUtils.join("|", filterList));
        }

        // Returns an empty string, not a lone "?", when nothing was set.
        return result.length()==0?"":"?".concat(result.toString());
    }

    public Map<String, String>getFilterMap() {
        Map<String, String> map = new HashMap<>();

        if (page != null) {
            map.put("page", String.valueOf(page));
        }
        if (perPage != null) {
            map.put("per_page", String.valueOf(perPage));
        }

        List<String> filterList = new ArrayList<>();

        if(encodedName !=null && !encodedName.equals(""))
            filterList.add("name::".concat(encodedName));

        if(hr !=null)
            filterList.add("hr::".concat(hr ?"yes":"no"));

        // The filter key is put only when at least one term exists, so an empty filter adds
        // nothing to the map.
        if(filterList.size()>0){
            map.put("filter", TextUtils.join("|", filterList));
        }

        return map;
    }
}
