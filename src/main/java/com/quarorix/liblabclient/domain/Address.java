/*
 * Postal address that User.GetUserAddress reads and User.SetUserAddress sends as a JSON body: five
 * string fields, each with a getter and a setter, and each null until it is set.
 */
package com.quarorix.liblabclient.domain;

public class Address {
    private String addressLine;
    private String zipCode;
    private String area;
    private String city;
    private String country;

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
