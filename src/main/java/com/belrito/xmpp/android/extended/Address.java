/*
 * Holds the six parts of a contact store entry's postal address and compares addresses by value.
 * Equality treats a null part and an empty part as the same, and the hash maps null to an empty
 * string first, so addresses that are equal under that rule also hash alike.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;

/**
 * The postal address of a contact store entry.
 */
public class Address
{
    private String street;
    private String postalCode;
    private String city;
    private String region;
    private String country;
    private String location;

    public Address(String street, String postalCode, String city, String region, String country, String location)
    {
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.region = region;
        this.country = country;
        this.location = location;
    }

    /**
     * The address of a directory contact. The directory entries carry no postal address, so it is empty.
     */
    public Address(ContactInfo contactInfo)
    {
        this(null, null, null, null, null, null);
    }

    public String getStreet()
    {
        return street;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public String getCity()
    {
        return city;
    }

    public String getRegion()
    {
        return region;
    }

    public String getCountry()
    {
        return country;
    }

    public String getLocation()
    {
        return location;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Address))
        {
            return false;
        }
        Address a = (Address) o;
        return same(street, a.street) && same(postalCode, a.postalCode) && same(city, a.city)
                && same(region, a.region) && same(country, a.country) && same(location, a.location);
    }

    @Override
    public int hashCode()
    {
        // Example: a street of null and a street of "" both become "" here and give the same hash,
        // which keeps hashCode in step with equals.
        return (norm(street) + "|" + norm(postalCode) + "|" + norm(city) + "|" + norm(region) + "|" + norm(country)
                + "|" + norm(location)).hashCode();
    }

    private static String norm(String s)
    {
        return s == null ? "" : s;
    }

    private static boolean same(String a, String b)
    {
        // Two empty or null values count as a match; otherwise plain string equality applies, so
        // "a" and "" differ and case matters.
        return TextUtils.isEmpty(a) ? TextUtils.isEmpty(b) : a.equals(b);
    }
}
