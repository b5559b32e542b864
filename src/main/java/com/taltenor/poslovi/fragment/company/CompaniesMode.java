/*
 * Two modes: loading a company list, or showing one company.
 */
package com.taltenor.poslovi.fragment.company;

public enum CompaniesMode {
    LOAD_COMPANIES,
    SHOW_SINGLE_COMPANY;
}
