/*
 * Maps a row of the users table: names, email, location, points and a friend flag. The profile
 * picture is kept both as a path string and as PNG bytes in a blob column. Only setPicture fills
 * the bytes, every getPicture call decodes them anew, and getUserNameString picks the display
 * name.
 */
package com.calberia.walletini.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@DatabaseTable(tableName = "users")
public class User
{
    /**
     * Caller-supplied primary key that Order and Transfer rows store in their user columns.
     */
    @DatabaseField(id = true, columnName = "user_id")
    private String userID;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String primaryEmail;

    @DatabaseField
    private String location;

    @DatabaseField
    private String picturePath;

    @DatabaseField
    private int points;

    @DatabaseField
    private boolean friend;

    /**
     * Not set by the constructor, so it stays null until setPicture receives an image.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] picture;

    User() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public User(String userID, String firstName, String lastName, String primaryEmail, String location, String picturePath, int points, boolean friend)
    {
        this.userID = userID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primaryEmail = primaryEmail;
        this.location = location;
        this.picturePath = picturePath;
        this.points = points;
        this.friend = friend;
    }

    public String getUserID()
    {
        return userID;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getPrimaryEmail()
    {
        return primaryEmail;
    }

    public String getLocation()
    {
        return location;
    }

    public String getPicturePath()
    {
        return picturePath;
    }

    /**
     * Returns a new Bitmap on each call, or null when no bytes were stored or they cannot be
     * decoded.
     */
    public Bitmap getPicture()
    {
        if(picture == null)
        {
            return null;
        }

        ByteArrayInputStream imageStream = new ByteArrayInputStream(picture);
        Bitmap theImage = BitmapFactory.decodeStream(imageStream);

        return theImage;
    }

    public int getPoints()
    {
        return points;
    }

    public boolean isFriend()
    {
        return friend;
    }

    public void setFriend(boolean value)
    {
        friend = value;
    }

    /**
     * Falls back to the email when either name is null or empty; otherwise joins the trimmed
     * names, so " Ann " and "Lee" give "Ann Lee".
     */
    public String getUserNameString()
    {
        if(firstName == null || firstName.length() <= 0
                || lastName == null || lastName.length() <= 0)
        {
            return primaryEmail;
        }

        return firstName.trim() + " " + lastName.trim();
    }

    /**
     * A null image is ignored and keeps any earlier picture.
     */
    public void setPicture(Bitmap image)
    {
        if(image != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            picture = stream.toByteArray();
        }
    }
}
