package com.taltenor.poslovi.services.filters;

/**
 *
 * Filter for additional sub-category in end url, like /2
 *
 * Creates String for GET request to api of advices from specific subCategory
 */
public class AdvicesSubCategoryFilter {

    private Integer subCategory ;

    public AdvicesSubCategoryFilter() {
        //Default constructor
    }

    public AdvicesSubCategoryFilter(Integer subCategory ) {
        this.subCategory  = subCategory ;
    }

    public Integer getSubCategory() {
        return subCategory ;
    }

    public void setSubCategory(Integer subCategory ) {
        this.subCategory  = subCategory ;
    }

    /**
     *
     * @return String value of Filter Object
     */
    @Override
    public String toString(){
        // Subcategory 2 gives "/2"; an unset subCategory gives "/null", because string
        // concatenation prints null.
        return "/"+subCategory ;
    }
}
