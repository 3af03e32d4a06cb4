/*
 * Maps a row of the tickets table: one ticket in an Order, with its delivery type, text, price,
 * fee and a pending-transfer flag. Money arrives as doubles and is fixed to two decimals on
 * construction. The order link and the pending flag are the only fields that can change
 * afterwards.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

@DatabaseTable(tableName = "tickets")
public class Ticket
{
    @DatabaseField(id = true, columnName = "ticket_id")
    private String ticketID;

    /**
     * Stored as handed in; this class never derives or checks it.
     */
    @DatabaseField
    private String encryptedID;

    @DatabaseField
    private boolean pendingForTransfer;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Order order;

    /**
     * Meant to hold one of the DELIVERY_TYPE_ codes below, though nothing here rejects other
     * values; 4 has no constant.
     */
    @DatabaseField
    private int deliveryType;
    public static final int DELIVERY_TYPE_WILL_CALL = 1;
    public static final int DELIVERY_TYPE_PRINT_AT_HOME = 2;
    public static final int DELIVERY_TYPE_AT_DOOR_SALE = 3;
    public static final int DELIVERY_TYPE_MOBILE_PHONE = 5;

    @DatabaseField
    private String description;

    @DatabaseField
    private String type;

    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal price;

    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal fee;

    Ticket()
    {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Ticket(String ticketID, String encryptedID, Order order, int deliveryType, String description, String type, double price, double fee, boolean pendingForTransfer)
    {
        this.ticketID = ticketID;
        this.encryptedID = encryptedID;
        this.order = order;
        this.deliveryType = deliveryType;
        this.description = description;
        this.type = type;
        // Same rounding as the fee: the exact double value, two decimals, ties toward zero, so
        // 10.125 becomes 10.12.
        this.price = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        this.fee = new BigDecimal(fee).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        this.pendingForTransfer = pendingForTransfer;
    }

    public String getTicketID()
    {
        return ticketID;
    }

    public String getEncryptedID()
    {
        return encryptedID;
    }

    public Order getOrder()
    {
        return order;
    }

    public int getDeliveryType()
    {
        return deliveryType;
    }

    public String getDescription()
    {
        return description;
    }

    public String getType()
    {
        return type;
    }

    public BigDecimal getPrice()
    {
        return price;
    }

    public BigDecimal getFee()
    {
        return fee;
    }

    public boolean isPendingForTransfer()
    {
        return pendingForTransfer;
    }

    /**
     * Changes only the field; the row changes once the caller saves the ticket through its DAO.
     */
    public void setPendingForTransfer(boolean value)
    {
        pendingForTransfer = value;
    }

    /**
     * Replaces the order link; when saved, only the Order's ID is written to the order column.
     */
    public void setOrder(Order order)
    {
        this.order = order;
    }
}
