/*
 * Keeps one country code string for the whole process behind a lazily created, synchronized
 * singleton.
 */
package com.talnelix;

public class CountryCodeManager {

    /**
     * Static and null until setCode runs, so getCode returns null before then.
     */
    private static String mCountryCode;
    private static CountryCodeManager _instance = null;

    public static synchronized CountryCodeManager getInstance(){
        if(null == _instance){
            _instance = new CountryCodeManager();
        }
        return _instance;
    }

    // A private Constructor prevents any other
    // class from instantiating.
    private CountryCodeManager(){ }

    public void setCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCode() {
        return mCountryCode;
    }

}
