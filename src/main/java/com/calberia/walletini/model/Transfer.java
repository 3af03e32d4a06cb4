/*
 * Maps a row of the transfers table: a movement of tickets for one Performance to or from a User.
 * It holds a one-letter status, the time that status changed, and payment and fee amounts.
 * TransferTicket rows, not this class, record which tickets belong to a transfer.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

@DatabaseTable(tableName = "transfers")
public class Transfer
{
    @DatabaseField(id = true, columnName = "transfer_id")
    private String transferID;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Performance performance;

    @DatabaseField
    private boolean incoming;

    /**
     * Meant to be one of the TRANSFER_ letters below, but any char is stored.
     */
    @DatabaseField
    private char status;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private User user;

    @DatabaseField
    private Date statusChanged;

    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal payment;

    @DatabaseField(dataType = DataType.BIG_DECIMAL_NUMERIC)
    private BigDecimal fee;

    Transfer() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Transfer(String transferID, Performance performance, boolean incoming, char status, double payment, double fee, User user, Date statusChanged)
    {
        this.transferID = transferID;
        this.performance = performance;
        this.incoming = incoming;
        this.user = user;
        this.status = status;
        // Amounts are rounded to two decimals with ties toward zero, so a payment of 7.375 becomes
        // 7.37.
        this.payment = new BigDecimal(payment).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        this.fee = new BigDecimal(fee).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        this.statusChanged = statusChanged;
    }

    public String getTransferID()
    {
        return transferID;
    }

    public BigDecimal getPayment()
    {
        return payment;
    }

    public BigDecimal getFee()
    {
        return fee;
    }

    public Performance getPerformance()
    {
        return performance;
    }

    public boolean isIncoming()
    {
        return incoming;
    }

    public char getStatus()
    {
        return status;
    }

    /**
     * Changes only the status; statusChanged has no setter and keeps the value given at
     * construction.
     */
    public void setStatus(char status)
    {
        this.status = status;
    }

    public User getUser()
    {
        return user;
    }

    public Date getStatusChanged()
    {
        return statusChanged;
    }

    /**
     * Package-private, so only classes in this model package can name these codes.
     */
    static final char TRANSFER_PENDING = 'P';
    static final char TRANSFER_ACCEPTED = 'A';
    static final char TRANSFER_CANCELED = 'C';
    static final char TRANSFER_REFUSED = 'R';
}
