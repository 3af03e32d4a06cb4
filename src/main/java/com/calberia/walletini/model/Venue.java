/*
 * Maps a venue to the "venues" table through ORMLite, with the ID as the primary key in column
 * venue_id. Coordinates and distance are Double so a stored row can hold null for them. No method
 * here sets distance, so it stays null unless ORMLite loads a stored value.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "venues")
public class Venue
{
    @DatabaseField(id = true, columnName = "venue_id")
    private String venueID;

    @DatabaseField
    private String name;

    @DatabaseField
    private String organizationName;

    @DatabaseField
    private String address;

    @DatabaseField
    private String zipCode;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String phoneNumber;

    /**
     * Boxed, so a loaded row can leave it null; callers that unbox it into a double then get a
     * NullPointerException.
     */
    @DatabaseField
    private Double latitude;

    @DatabaseField
    private Double longitude;

    // distance from the searched location, when known
    @DatabaseField
    private Double distance;

    Venue() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    /**
     * The primitive coordinates are boxed into the Double fields, so a venue built here always has
     * both. zipCode and phoneNumber are stored but have no getter in this class.
     */
    public Venue(String venueID, String name, String organizationName, String address, String zipCode, String city, String state, String phoneNumber, double latitude, double longitude)
    {
        this.venueID = venueID;
        this.name = name;
        this.organizationName = organizationName;
        this.address = address;
        this.zipCode = zipCode;
        this.city = city;
        this.state = state;
        this.phoneNumber = phoneNumber;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getVenueID()
    {
        return venueID;
    }

    public String getName()
    {
        return name;
    }

    public String getOrganizationName()
    {
        return organizationName;
    }

    public String getAddress()
    {
        return address;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    /**
     * Null unless a stored value was loaded; this class never computes it.
     */
    public Double getDistance()
    {
        return distance;
    }
}
