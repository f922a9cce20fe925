package com.cydedex.ui.activity;

import java.io.Serializable;

/**
 * <p>A country with its phone code, e.g. region "US", code "1".</p>
 */
public class CountryCodeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mRegion;
    public String mCode;
    public String mCountry;

    public CountryCodeItem(String region, String code, String country) {
        mRegion = region;
        mCode = code;
        mCountry = country;
    }
}
