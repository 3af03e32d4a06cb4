/*
 * Maps a row of the orders table: an order tied to one Performance and one User, with a money fee
 * and the Ticket rows that reference it. The fee arrives as a double and is fixed to two decimals
 * on construction.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

@DatabaseTable(tableName = "orders")
public class Order
{
    @DatabaseField(id = true, columnName = "order_id")
    private String orderID;

    /**
     * Indexed so orders can be found by performance without scanning the table; loading an order
     * also loads its performance, up to three levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private Performance performance;

    @DatabaseField
    private String patronID;

    @DatabaseField
    private String importID;

    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal fee;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private User user;

    @ForeignCollectionField
    private ForeignCollection<Ticket> tickets;

    Order() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Order(String orderID, Performance performance, String patronID, String importID, double fee, User user)
    {
        this.orderID = orderID;
        this.patronID = patronID;
        this.performance = performance;
        this.importID = importID;
        // new BigDecimal takes the exact binary value of the double, and HALF_DOWN rounds ties
        // toward zero, so 0.125 becomes 0.12 and 2 becomes 2.00.
        this.fee = new BigDecimal(fee).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        this.user = user;
    }

    public String getOrderID()
    {
        return orderID;
    }

    public String getImportID()
    {
        return importID;
    }

    public String getPatronID()
    {
        return patronID;
    }

    public Performance getPerformance()
    {
        return performance;
    }
    public BigDecimal getFee()
    { return fee; }

    public User getUser()
    {
        return user;
    }

    public ForeignCollection<Ticket> getTickets()
    {
        return tickets;
    }

}
