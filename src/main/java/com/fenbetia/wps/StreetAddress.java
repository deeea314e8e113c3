/*
 * Holds the parts of a street address in package-visible fields that other classes of this package
 * fill in; the public getters hand them out as stored, and clone() yields a copy whose
 * address-line array is separate.
 */
package com.fenbetia.wps;

import java.io.Serializable;

/**
 * A street address returned with a location. Any field may be null.
 */
public class StreetAddress implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    String streetNumber;
    String city;
    String postalCode;
    String county;
    String stateName;
    String stateCode;
    String countryName;
    String countryCode;
    String[] addressLines;

    public StreetAddress()
    {
    }

    public String getStreetNumber()
    {
        return streetNumber;
    }

    /**
     * Returns the stored array itself, so a change to its elements shows in this address; use
     * clone() for an independent copy.
     */
    public String[] getAddressLine()
    {
        return addressLines;
    }

    public String getCity()
    {
        return city;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public String getStateName()
    {
        return stateName;
    }

    public String getStateCode()
    {
        return stateCode;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    /**
     * A complete copy: the address lines are copied too.
     */
    public StreetAddress clone()
    {
        try
        {
            // super.clone() copies each field by reference, which is enough for the immutable
            // strings but would leave both objects sharing one array.
            final StreetAddress clone = (StreetAddress) super.clone();

            // A null array stays null in the copy.
            if (addressLines != null)
                clone.addressLines = addressLines.clone();

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
