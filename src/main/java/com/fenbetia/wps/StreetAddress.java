package com.fenbetia.wps;

import java.io.Serializable;

/**
 * A street address returned with a location. Any field may be null.
 */
public class StreetAddress implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    /** street number */
    String _firmwarea;
    /** city */
    String _firmwareb;
    /** postal code */
    String _firmwarec;
    /** county */
    String _firmwared;
    /** state name */
    String _firmwareg;
    /** state code */
    String _firmwareh;
    /** country name */
    String _firmwarei;
    /** country code */
    String _firmwarej;
    /** address lines */
    String[] _firmwarek;

    public StreetAddress()
    {
    }

    public String getStreetNumber()
    {
        return _firmwarea;
    }

    public String[] getAddressLine()
    {
        return _firmwarek;
    }

    public String getCity()
    {
        return _firmwareb;
    }

    public String getPostalCode()
    {
        return _firmwarec;
    }

    public String getStateName()
    {
        return _firmwareg;
    }

    public String getStateCode()
    {
        return _firmwareh;
    }

    public String getCountryName()
    {
        return _firmwarei;
    }

    public String getCountryCode()
    {
        return _firmwarej;
    }

    /**
     * A complete copy: the address lines are copied too.
     */
    public StreetAddress clone()
    {
        try
        {
            final StreetAddress clone = (StreetAddress) super.clone();

            if (_firmwarek != null)
                clone._firmwarek = _firmwarek.clone();

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
