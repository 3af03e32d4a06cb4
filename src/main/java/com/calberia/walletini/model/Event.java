/*
 * Maps a row of the events table through ORMLite: text details, a linked Venue and the Performance
 * rows that point back here. The showbill exists twice: as a path string given at construction,
 * and as PNG bytes in a blob column. Only setShowbill fills the bytes, and every getShowbill call
 * decodes them again.
 */
package com.calberia.walletini.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@DatabaseTable(tableName = "events")
public class Event
{
    /**
     * Caller-supplied primary key; ORMLite does not generate it, so each saved Event needs a
     * distinct ID.
     */
    @DatabaseField(id = true, columnName = "event_id")
    public String eventID;

    @DatabaseField
    private String showbillPath;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] showbill;

    @DatabaseField
    private String title;

    @DatabaseField
    private String timezone;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String description;

    /**
     * Loading an Event also loads its Venue, following further foreign links up to three levels.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Venue venue;

    /**
     * Filled by ORMLite from Performance rows whose event column holds this ID; the public
     * constructor leaves it null.
     */
    @ForeignCollectionField
    private ForeignCollection<Performance> performances;

    Event() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Event(String eventID, Venue venue, String title, String description, String showbillPath, String timezone)
    {
        this.eventID = eventID;
        this.showbillPath = showbillPath;
        this.timezone = timezone;
        this.title = title;
        this.description = description;
        this.venue = venue;
    }

    public String getEventID()
    {
        return eventID;
    }

    public String getShowbillPath()
    {
        return showbillPath;
    }

    public Bitmap getShowbill()
    {
        // Null until setShowbill is first given an image.
        if(showbill == null)
        {
            return null;
        }

        ByteArrayInputStream imageStream = new ByteArrayInputStream(showbill);
        Bitmap image = BitmapFactory.decodeStream(imageStream);

        return image;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public Venue getVenue()
    {
        return venue;
    }

    public ForeignCollection<Performance> getPerformances()
    {
        return performances;
    }

    /**
     * A null image is ignored and keeps any earlier bytes.
     */
    public void setShowbill(Bitmap image)
    {
        if(image != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            showbill = stream.toByteArray();
        }
    }
}
