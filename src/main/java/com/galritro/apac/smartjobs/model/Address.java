/*
 * Maps one stored address to an object with an int primary key. Each stored field has a getter and
 * setter that pass values through unchanged. Identity in equals and hashCode comes from the key
 * alone, not from the address text, and toString gives a short form for logs.
 */
package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

/**
 * A street address of a location, a row of the Addresses table. createdAt is stored but never
 * serialized.
 */
@TableName("Addresses")
public class Address {
    /**
     * A primitive int, so an address built without an id holds 0.
     */
    @Persistent @PrimaryKey private int id;
    @Persistent private String number;
    @Persistent private String street;
    @Persistent private String suburb;
    @Persistent private String state;
    @Persistent private String postcode;
    @Persistent private String country;
    @Persistent private String phone;
    @Persistent private String fax;
    @JsonIgnore
    @Persistent private Date createdAt;

    public Address() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public Address(Integer id) {
        // The check is needed because unboxing a null Integer throws. For example, Address(null)
        // gets id 0 and Address(7) gets id 7.
        this.id = id == null ? 0 : id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means a subclass instance with the same id is not equal to an
        // Address.
        if (o == null || getClass() != o.getClass()) return false;
        Address address = (Address) o;
        // Two unsaved addresses both have id 0, so they compare equal whatever their streets.
        return id == address.id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps hashCode consistent with equals: equal ids give equal
        // hashes.
        return id;
    }

    @Override
    public String toString() {
        // Shows the id and the street part only. Country, phone, fax and createdAt are left out.
        return "Address{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", street='" + street + '\'' +
                ", suburb='" + suburb + '\'' +
                ", state='" + state + '\'' +
                ", postcode='" + postcode + '\'' +
                '}';
    }
}
