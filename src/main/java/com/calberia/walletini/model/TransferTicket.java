/*
 * Join row linking one Transfer to one Ticket, so a transfer can carry many tickets and a ticket
 * can appear in many transfers.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "transfers_tickets")
public class TransferTicket
{
    @DatabaseField(generatedId = true)
    int id;

    /**
     * Without auto-refresh, a loaded row's Transfer and Ticket hold only their IDs until refreshed
     * through their DAOs.
     */
    @DatabaseField(foreign = true, columnName = "transfer_id")
    private Transfer transfer;

    @DatabaseField(foreign = true, columnName = "ticket_id")
    private Ticket ticket;
    TransferTicket() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public TransferTicket(Transfer transfer, Ticket ticket)
    {
        this.transfer = transfer;
        this.ticket = ticket;
    }

    public Transfer getTransfer()
    {
        return transfer;
    }

    public Ticket getTicket()
    {
        return ticket;
    }


}
