package com.taltenor.poslovi.services.filters;

import java.io.Serializable;

/**
 * Which page of a list to ask for, and how many items a page holds.
 */
public class PaginationFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Integer page;
    protected Integer perPage;

    public PaginationFilter(Integer page, Integer perPage) {
        this.page = page;
        this.perPage = perPage;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public void nextPage() {
        page = page + 1;
    }
}
