package com.fenbetia.wps;

/**
 * this enum describes the level of StreetAddress lookup desired by client code
 */

public enum WPSStreetAddressLookup
{
    /**
     * no StreetAddress will be provided with the location
     */

    WPS_NO_STREET_ADDRESS_LOOKUP("none"),

    /**
     * only a partial StreetAddress will be provided with the location
     */

    WPS_LIMITED_STREET_ADDRESS_LOOKUP("limited"),

    /**
     * a full StreetAddress will be provided with the location if available
     */

    WPS_FULL_STREET_ADDRESS_LOOKUP("full");

    private String value;
    
    private WPSStreetAddressLookup(String value)
    {
        this.value = value;
    }
    
    public String toString()
    {
        return value;
    }
}
