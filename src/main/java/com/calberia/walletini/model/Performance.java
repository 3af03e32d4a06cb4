/*
 * Maps a row of the performances table: one dated showing of an Event, with its ticket count,
 * price text and a flag for the buy-tickets list. ORMLite gathers the orders that reference it
 * into a collection. A persisted section number, assigned through setSection, groups the
 * performance under one of the SECTION_ values.
 */
package com.calberia.walletini.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "performances")
public class Performance
{
	// the id of the performance
    @DatabaseField(id = true, columnName = "performance_id")
	private String performanceID;

	// the event this performance belongs to
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Event event;

    /**
     * Stored as given; nothing in this class lowers it when orders are added.
     */
    @DatabaseField
	private int availableTickets;

    @DatabaseField
	private String priceRange;

    @DatabaseField
	private Date date;

    @DatabaseField
	private boolean showInBuyTickets;

    /**
     * The constructor does not set this, so a new Performance has 0, the value of SECTION_TODAY,
     * until setSection is called.
     */
    @DatabaseField
	private int section;

    /**
     * Filled by ORMLite from Order rows whose performance column holds this ID.
     */
    @ForeignCollectionField
    private ForeignCollection<Order> orders;

    Performance() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public Performance(String performanceID, Event event, Date date, int availabeTickets, String priceRange, boolean showInBuyTickets)
    {
		this.performanceID = performanceID;
		this.event = event;
		this.date = date;
		this.availableTickets = availabeTickets;
		this.priceRange = priceRange;
		this.showInBuyTickets = showInBuyTickets;
    }

    public String getPerformanceID()
    {
        return performanceID;
    }

	public Date getDate()
	{
		return date;
	}

    public Event getEvent()
    {
        return event;
    }

	public int getAvailableTickets()
	{
		return availableTickets;
	}

	public String getPriceRange()
	{
		return priceRange;
	}

	public boolean getShowInBuyTickets()
	{
		return showInBuyTickets;
	}

	public void setShowInBuyTickets(boolean value)
	{
		showInBuyTickets = value;
	}

    public int getSection()
    {
        return section;
    }

    public void setSection(int section)
    {
        this.section = section;
    }

	/**
	 * Values run from -1 to 5; setSection accepts any int and does not check it against them.
	 */
	public static final int SECTION_PAST = -1;
	public static final int SECTION_TODAY = 0;
	public static final int SECTION_TOMORROW = 1;
	public static final int SECTION_THIS_WEEK = 2;
	public static final int SECTION_NEXT_WEEK = 3;

	public static final int SECTION_THIS_MONTH = 4;
	public static final int SECTION_LATER = 5;

	public ForeignCollection<Order> getOrders()
	{
		return orders;
	}
}
