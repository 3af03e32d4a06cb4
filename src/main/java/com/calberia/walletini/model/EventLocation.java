/*
 * Maps a searched place to the "locations" table through ORMLite, keyed by zip code. Saving
 * another location with an equal zip code therefore addresses the same row. Coordinates are
 * primitive doubles, and only the previous flag can change after construction.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "locations")
public class EventLocation
{
    /**
     * The primary key, so it must be non-null and unique for a row to be created and looked up.
     */
    @DatabaseField(id = true)
    private String zipCode;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    // true once chosen for a search, so clearUnusedLocations keeps it
    @DatabaseField
    private boolean previous;

    EventLocation() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public EventLocation(String city, String state, String zipCode, double latitude, double longitude, boolean previous)
    {
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.previous = previous;
    }

    public String getZipCode()
    {
        return zipCode;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public boolean isPrevious()
    {
        return previous;
    }

    public void setPrevious(boolean previous)
    {
        this.previous = previous;
    }
}
