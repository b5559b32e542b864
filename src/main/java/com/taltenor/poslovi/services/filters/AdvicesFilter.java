/*
 * Turns an optional category id and an already encoded keyword into the advices API filter, either
 * as a query string or as a parameter map. Both methods build the same pipe-joined list of
 * name::value terms, category first, so a change to one form needs the same change in the other.
 */
package com.taltenor.poslovi.services.filters;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Filter for Advices
 *
 * Creates String for GET request to api of advices with parameters filter per category and keyword
 */
public class AdvicesFilter {

    private Integer category;
    private String keyword;
    private String encodedKeyword;

    public AdvicesFilter() {
        //Default constructor
    }

    public AdvicesFilter(Integer category, String keyword, String encodedKeyword) {
        this.category = category;
        this.keyword = keyword;
        this.encodedKeyword = encodedKeyword;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getEncodedKeyword() {
        return encodedKeyword;
    }

    public void setEncodedKeyword(String encodedKeyword) {
        this.encodedKeyword = encodedKeyword;
    }

    /**
     * Example: ?filter=category::[1]|keyword::employment
     *          ?filter=category::[1]
     * @return String value of Filter Object
     */
    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();

        // The question mark is always added, so with no category and no keyword the result is just
        // "?".
        result.append("?");

        List<String> filterList = new ArrayList<>();

        if(category!=null)
            filterList.add("category::[".concat(category+"]"));

        // An empty encoded keyword is treated like null, so no keyword term is added.
        if(encodedKeyword!=null && !encodedKeyword.equals(""))
            filterList.add("keyword::".concat(encodedKeyword));

        if(filterList.size()>0){
            result.append("filter=");
            result.append(TextUtils.join("|", filterList));
        }

        return result.toString();
    }

    public Map<String, String>getFilterMap() {
        Map<String, String> map = new HashMap<>();
        List<String > filterList = new ArrayList<>();

        if(category!=null)
            filterList.add("category::[".concat(category+"]"));

        if(encodedKeyword!=null && !encodedKeyword.equals(""))
            filterList.add("keyword::".concat(encodedKeyword));

        // Unlike toString, the filter key is always put here, so an empty filter gives a map
        // holding filter="" rather than an empty map.
        map.put("filter", TextUtils.join("|", filterList));
        return map;
    }
}
