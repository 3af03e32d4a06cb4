package com.calberia.walletini.logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calberia.walletini.WalletiniHelpers;
import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.EventLocation;
import com.calberia.walletini.model.Order;
import com.calberia.walletini.model.Performance;
import com.calberia.walletini.model.Ticket;
import com.calberia.walletini.model.Transfer;
import com.calberia.walletini.model.TransferTicket;
import com.calberia.walletini.model.User;
import com.calberia.walletini.model.Venue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Database helper class used to manage the creation and upgrading of the database
 * connection to the SQLite database and provide the DAO classes used by the
 * application.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "walletini.sqlite";
	/**
	 * Raising this value runs onUpgrade, which drops and recreates every table.
	 */
	private static final int DATABASE_VERSION = 1;

	// Prepared queries, built once and reused with parameterized arguments.
	private PreparedQuery<Ticket> ticketsForTransferQuery = null;
	private PreparedQuery<Order> futureOrdersQuery = null;
	private PreparedQuery<Order> pastOrdersQuery = null;
	private PreparedQuery<Order> friendsOrderQuery = null;
	private PreparedQuery<Order> ordersByFriendQuery = null;
	private PreparedQuery<Performance> futurePerformancesQuery = null;
	private PreparedQuery<User> friendsQuery = null;
	private PreparedQuery<Transfer> transfersForTicketQuery = null;
	private PreparedQuery<Transfer> pendingTransfersQuery = null;
	private PreparedQuery<Transfer> completedTransfersQuery = null;
	private PreparedQuery<EventLocation> locationsQuery = null;
	private PreparedDelete<EventLocation> locationsToRemove = null;

	// Data Access Objects to repesent the database tables in SQLite
	private RuntimeExceptionDao<Event, String> eventDao;
	private RuntimeExceptionDao<Order, String> orderDao;
	private RuntimeExceptionDao<Ticket, String> ticketDao;
	private RuntimeExceptionDao<Performance, String> performanceDao;
	private RuntimeExceptionDao<Venue, String> venueDao;
	private RuntimeExceptionDao<Transfer, String> transferDao;
	private RuntimeExceptionDao<User, String> userDao;
	private RuntimeExceptionDao<EventLocation, String> eventLocationDao;
	private RuntimeExceptionDao<TransferTicket, Integer> transferTicketDao;

	// Comparators to sort the lists of orders by performance date
	private Comparator<Order> upcomingOrdersComparator;
	private Comparator<Order> pastOrdersComparator;

	// Date boundaries used to calculate the section of a performance
	private Date now;
	private Date tomorrow;
	private Date dayAfterTomorrow;
	private Date firstOfNextWeek;
	private Date firstOfSecondNextWeek;
	private Date firstOfNextMonth;

	/**
	 * Constructor. Pass the context along to the parent class constructor.
	 * Actual initialization occurs in the parent classes.
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		eventDao = this.getRuntimeExceptionDao(Event.class);
		orderDao = this.getRuntimeExceptionDao(Order.class);
		ticketDao = this.getRuntimeExceptionDao(Ticket.class);
		performanceDao = this.getRuntimeExceptionDao(Performance.class);
		venueDao = this.getRuntimeExceptionDao(Venue.class);
		transferDao = this.getRuntimeExceptionDao(Transfer.class);
		userDao = this.getRuntimeExceptionDao(User.class);
		eventLocationDao = this.getRuntimeExceptionDao(EventLocation.class);
		transferTicketDao = this.getRuntimeExceptionDao(TransferTicket.class);

		// The date boundaries must be set before any insertPerformance call. They stay fixed at
		// this moment until recalculateDates runs again.
		recalculateDates();

		// Sorts the earliest performance first. Both comparators dereference getPerformance(), so
		// every order being sorted needs a performance.
		upcomingOrdersComparator = new Comparator<Order>() {

			@Override
			public int compare(Order o1, Order o2) {
				return o1.getPerformance().getDate()
						.compareTo(o2.getPerformance().getDate());
			}
		};
		// Sorts the latest performance first, by swapping the operands of the ascending
		// comparison.
		pastOrdersComparator = new Comparator<Order>() {

			@Override
			public int compare(Order o1, Order o2) {
				return o2.getPerformance().getDate()
						.compareTo(o1.getPerformance().getDate());
			}
		};
	}

	/**
	 * Callback function for the OrmLite Creating the database (when the app is
	 * first run). This is only ever called once when the database is created.
	 * 
	 * @param database
	 *            used for the creation
	 * @param connectionSource
	 *            associated with the given database
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {

		// This callback cannot throw SQLException, so a failure is wrapped. The helper then fails
		// to open rather than running with only some tables created.
		try {
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, Order.class);
			TableUtils.createTable(connectionSource, Ticket.class);
			TableUtils.createTable(connectionSource, Performance.class);
			TableUtils.createTable(connectionSource, Venue.class);
			TableUtils.createTable(connectionSource, Transfer.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, EventLocation.class);
			TableUtils.createTable(connectionSource, TransferTicket.class);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
			throw new RuntimeException(e);

		}

	}

	/**
	 * Callback function for OrmLite Updating the database (when the app is
	 * updated). This is only called once when the database is updated.
	 * 
	 * @param database
	 *            to be updated
	 * @param connectionSource
	 *            associated with the given database
	 * @param oldVersion
	 *            of the old database, to be used in updating
	 * @param newVersion
	 *            of the new database, to be used in updating
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {

		// Any version change drops every table, including the locations that clearTables keeps and
		// the stored bitmaps. Passing true ignores errors such as a table that does not exist yet.
		try {
			TableUtils.dropTable(connectionSource, Event.class, true);
			TableUtils.dropTable(connectionSource, Order.class, true);
			TableUtils.dropTable(connectionSource, Ticket.class, true);
			TableUtils.dropTable(connectionSource, Performance.class, true);
			TableUtils.dropTable(connectionSource, Venue.class, true);
			TableUtils.dropTable(connectionSource, Transfer.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, EventLocation.class, true);
			TableUtils.dropTable(connectionSource, TransferTicket.class, true);
			// Recreation reuses onCreate, so a fresh install and an upgrade produce the same
			// schema.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clears all tables except the locations table.
	 */
	public void clearTables() {

		// There is no transaction here. If one clear fails, the tables before it stay empty and
		// the rest keep their rows, and the error is only logged.
		try {
			TableUtils.clearTable(connectionSource, Event.class);
			TableUtils.clearTable(connectionSource, Order.class);
			TableUtils.clearTable(connectionSource, Ticket.class);
			TableUtils.clearTable(connectionSource, Performance.class);
			TableUtils.clearTable(connectionSource, Venue.class);
			TableUtils.clearTable(connectionSource, Transfer.class);
			TableUtils.clearTable(connectionSource, User.class);
			// EventLocation is left out so saved locations survive a clear.
			TableUtils.clearTable(connectionSource, TransferTicket.class);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Clear all fully performances for tickets that the user bought, but not
	 * for performances shown in the buy tickets tab. If there are no orders for
	 * a performance, it is removed.
	 */
	public void clearBuyTicketsPerformances() {
		try {
			// Performances without orders are deleted. Ones with orders are kept for the user's
			// tickets but leave the buy-tickets tab.
			List<Performance> performanceList = performanceDao.query(performanceDao
					.queryBuilder().where().eq("showInBuyTickets", true)
					.prepare());
			ArrayList<Performance> performancesToRemove = new ArrayList<Performance>();

			for (int i = 0; i < performanceList.size(); ++i) {
				Performance currentPerformance = performanceList.get(i);
				if (currentPerformance.getOrders().isEmpty()) {
					performancesToRemove.add(currentPerformance);
				} else {
					currentPerformance.setShowInBuyTickets(false);
					performanceDao.update(currentPerformance);
				}
			}

			// Removed in one batch after the loop, so the list being iterated is not changed
			// during iteration.
			performanceDao.delete(performancesToRemove);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
	}

	/**
	 * Deletes all locations that have not been selected before.
	 */
	public void clearUnusedLocations(){
		// Prepared once and reused. Rows with previous set to false have never been passed to
		// setLocationSelected.
		if(locationsToRemove==null){
			try {
				DeleteBuilder<EventLocation,String> db=eventLocationDao.deleteBuilder();
				db.where().eq("previous", false);
				locationsToRemove=db.prepare();
			} catch (SQLException e) {
				WalletiniHelpers.logException(e);
			}
		}
		eventLocationDao.delete(locationsToRemove);
	}
	/**
	 * Insert (or update) information about a single user into the database. The
	 * data should be correct when presented, so it does a simple insert into
	 * the database based on a unique ID. The update is then called for any
	 * generated data.
	 * 
	 * @param userID
	 *            to uniquely identify the user
	 * @param firstName
	 *            of the user
	 * @param lastName
	 *            of the user
	 * @param email
	 *            of the user
	 * @param location
	 *            of the user
	 * @param picturePath
	 *            of the user
	 * @param points
	 *            of the user
	 * @param friend
	 *            of the user
	 */
	public User insertUser(String userID, String firstName, String lastName,
			String email, String location, String picturePath, int points,
			boolean friend) {
		User user = new User(userID, firstName, lastName, email, location,
				picturePath, points, friend);
		User existingUser = this.getUserByID(userID);
		if (existingUser != null) {
			// The new User is built without a picture. Copying the stored one keeps an already
			// downloaded picture from being lost in the update.
			user.setPicture(existingUser.getPicture());
			userDao.update(user);
		} else {
			userDao.create(user);
		}
		return user;
	}

	/**
	 * Insert (or update) a single venue based on the unique id.
	 * 
	 * @param venueID
	 *            to uniquely identify the venue
	 * @param name
	 *            of the venue
	 * @param organizationName
	 *            of the venue
	 * @param address
	 *            of the venue
	 * @param zipCode
	 *            of the venue
	 * @param city
	 *            of the venue
	 * @param state
	 *            of the venue
	 * @param phoneNumber
	 *            of the venue
	 * @param latitude
	 *            of the venue
	 * @param longitude
	 *            of the venue
	 */
	public Venue insertVenue(String venueID, String name,
			String organizationName, String address, String zipCode,
			String city, String state, String phoneNumber, double latitude,
			double longitude) {
		Venue venue = new Venue(venueID, name, organizationName, address,
				zipCode, city, state, phoneNumber, latitude, longitude);
		venueDao.createOrUpdate(venue);
		return venue;
	}

	/**
	 * Insert (or update) a single event based on the unique id.
	 * 
	 * @param eventID
	 *            to uniquely identify the event
	 * @param venueID
	 *            of the venue at which the event is performed
	 * @param title
	 *            of the event
	 * @param description
	 *            of the event
	 * @param showbillPath
	 *            to the showbill picture
	 * @param timezone
	 *            of the event
	 */
	public Event insertEvent(String eventID, String venueID, String title,
			String description, String showbillPath, String timezone) {
		// The venue must be inserted first. A null or unknown venueID stores the event with no
		// venue.
		Event event = new Event(eventID, getVenueByID(venueID), title,
				description, showbillPath, timezone);
		Event existingEvent = getEventByID(eventID);
		if (existingEvent != null) {
			// The new Event is built without a showbill. Copying the stored bitmap keeps it across
			// the update.
			event.setShowbill(existingEvent.getShowbill());
			eventDao.update(event);
		} else {
			eventDao.create(event);
		}
		return event;
	}

	/**
	 * Insert the Bitmap for a showbill for a given event.
	 * 
	 * @param eventID
	 *            ID of the event
	 * @param showbill
	 *            Bitmap associated with the event
	 */
	public void insertEventShowbill(String eventID, Bitmap showbill) {
		// The event must already exist. getEventByID returns null for an unknown or null ID, and
		// the next line dereferences it.
		Event event = getEventByID(eventID);
		event.setShowbill(showbill);
		eventDao.update(event);
	}

	/**
	 * Insert the Bitmap that represents the picture for a friend.
	 * 
	 * @param userID
	 *            of the friend
	 * @param picture
	 *            of the friend as represented by a Bitmap
	 */
	public void insertFriendPicture(String userID, Bitmap picture) {
		// The user must already exist. getUserByID returns null for an unknown or null ID, and the
		// next line dereferences it.
		User user = getUserByID(userID);
		user.setPicture(picture);
		userDao.update(user);
	}

	/**
	 * Insert the location information into the locations table. If the location
	 * is already there, it is updated.
	 * 
	 * @param city
	 *            of the location
	 * @param state
	 *            of the location
	 * @param zipCode
	 *            of the location
	 * @param latitude
	 *            of the location
	 * @param longitude
	 *            of the location
	 * @param previous
	 *            selected for event searches
	 */
	public EventLocation insertLocation(String city, String state,
			String zipCode, double latitude, double longitude, boolean previous) {
		EventLocation eventLocation = new EventLocation(city, state, zipCode,
				latitude, longitude, previous);
		// Keyed by zip code, so inserting a zip code that already exists overwrites that row,
		// including its previous flag.
		eventLocationDao.createOrUpdate(eventLocation);
		return eventLocation;
	}

	/**
	 * Insert information for a given order associated with a given performance.
	 * If the order has already been entered, the inserted record is
	 * updated.
	 * 
	 * @param orderID
	 *            of the order
	 * @param performanceID
	 *            of the performance with which the order is associated
	 * @param patronID
	 *            of the order (the unused internal ID for the order)
	 * @param importID
	 *            of the order (the external ID for an order from an import)
	 * @param fee
	 *            of the order (the total handling fee with all the order tickets
	 *            combined
	 * @param userID
	 *            of the user with which the order is associated. It is blank if
	 *            the user has not yet made the order or it is a friends order.
	 * @return the inserted order
	 */
	public Order insertOrder(String orderID, String performanceID,
			String patronID, String importID, double fee, String userID) {
		// The performance and user are resolved here, so both must be inserted first. A null
		// userID stores an order without a user, which the user's own upcoming and past lists
		// select.
		Order order = new Order(orderID, getPerformanceByID(performanceID),
				patronID, importID, fee, getUserByID(userID));
		orderDao.createOrUpdate(order);
		return order;
	}

	/**
	 * Insert a single performance into the database. If the performance is
	 * already there, the record is updated. This data is imported.
	 * 
	 * @param performanceID
	 *            of the performance
	 * @param eventID
	 *            of the event with which the performance is associated
	 * @param date
	 *            of the performance, in seconds
	 * @param availableTickets
	 *            of the performance
	 * @param priceRange
	 *            of the tickets for the performance
	 * @param showInBuyTickets
	 *            flag to indicate if it should be in buy tickets tab
	 */
	public Performance insertPerformance(String performanceID, String eventID,
			int date, int availableTickets, String priceRange,
			boolean showInBuyTickets) {
		// The seconds are cast to long before multiplying. For example, 1,500,000,000 s × 1000 =
		// 1.5e12, which is far beyond the int maximum of 2,147,483,647.
		Performance performance = new Performance(performanceID,
				getEventByID(eventID), new Date((long) date * 1000),
				availableTickets, priceRange, showInBuyTickets);
		// The section is computed against the boundaries from the last recalculateDates call and
		// then stored. It is not refreshed when the day changes.
		performance.setSection(calculateSectionForPerformance(performance));
		performanceDao.createOrUpdate(performance);
		return performance;
	}

	/**
	 * Insert a specific ticket into the database. If the ticket is already
	 * there, the data is updated.
	 * 
	 * @param ticketID
	 *            of the ticket (the unused internal ticket ID)
	 * @param encryptedID
	 *            of the ticket (the external ID, a unique ID for a ticket)
	 * @param orderID
	 *            of the order with which this ticket is associated
	 * @param deliveryType
	 *            of the ticket
	 * @param description
	 *            of the ticket
	 * @param type
	 *            of the ticket
	 * @param price
	 *            of the ticket
	 * @param fee
	 *            of the ticket
	 * @param pendingForTransfer
	 *            flag to indicate if the ticket is currently for transfer
	 */
	public Ticket insertTicket(String ticketID, String encryptedID,
			String orderID, int deliveryType, String description, String type,
			double price, double fee, boolean pendingForTransfer) {
		// The order must be inserted first, or the ticket is stored without one.
		Ticket ticket = new Ticket(ticketID, encryptedID, getOrderByID(orderID),
				deliveryType, description, type, price, fee, pendingForTransfer);
		ticketDao.createOrUpdate(ticket);
		return ticket;
	}

	/**
	 * Insert a given transfer into the database. If the transfer already exists
	 * in the database, the data is updated.
	 * 
	 * @param transferID
	 *            of the transfer
	 * @param performanceID
	 *            of the performance with which this transfer is associated
	 * @param incoming
	 *            flag to indicate if the transfer is incoming or outgoing to
	 *            this device
	 * @param status
	 *            of the transfer
	 * @param payment
	 *            of the transfer
	 * @param fee
	 *            of the transfer
	 * @param userID
	 *            of the user with which the transfer is associated
	 * @param statusChanged
	 *            time of the last status change, in seconds
	 * @return the inserted transfer
	 */
	public Transfer insertTransfer(String transferID, String performanceID,
			boolean incoming, char status, double payment, double fee,
			String userID, int statusChanged) {
		// Same seconds-to-milliseconds conversion as in insertPerformance, with the cast
		// preventing int overflow.
		Transfer transfer = new Transfer(transferID,
				getPerformanceByID(performanceID), incoming, status, payment,
				fee, getUserByID(userID), new Date((long) statusChanged * 1000));
		transferDao.createOrUpdate(transfer);
		return transfer;
	}

	/**
	 * Insert a given entry into the TransferTicket table to associate a transfer
	 * with a set of tickets.
	 * 
	 * @param transfer to which the ticket(s) is assigned
	 * @param ticket for the given transfer
	 * @return newly created TransferTicket
	 */
	public TransferTicket insertTransferTicket(Transfer transfer, Ticket ticket){

		TransferTicket transferTicket=new TransferTicket(transfer, ticket);

		transferTicketDao.createOrUpdate(transferTicket);

		return transferTicket;
	}

	/**
	 * Changes the status for the given transfer ID and updates the tickets of
	 * the transfer accordingly. A cancelled transfer ('C') is deleted together
	 * with its ticket associations, an accepted ('A') or refused ('R') transfer
	 * is updated.
	 * 
	 * @param transferID
	 *            to uniquely indentify the transfer
	 * @param status
	 *            of the transfer
	 */
	public void changeStatusForTransfer(String transferID, char status) {
		// The transfer must exist. For an unknown ID, tickets is null and every case below
		// iterates it.
		Transfer transfer = getTransferByID(transferID);
		// The tickets are looked up before the switch because the lookup goes through the
		// TransferTicket rows, which case 'C' deletes further down.
		List<Ticket> tickets = this.getTicketsForTransfer(transfer);
		switch (status) {
		case 'C': {
			// Cancelling an incoming transfer removes its tickets from the database. For an
			// outgoing one the tickets stay and only leave the pending state.
			if (transfer.isIncoming()) {
				ticketDao.delete(tickets);
			} else {
				for (Ticket ticket : tickets) {
					ticket.setPendingForTransfer(false);
					ticketDao.update(ticket);
				}
			}
			transferDao.delete(transfer);
			// The association rows are matched by the transfer's ID, so they can still be found
			// after the transfer row itself is deleted.
			List<TransferTicket> transferTicketsToDelete=transferTicketDao.queryForEq("transfer_id", transferID);
			transferTicketDao.delete(transferTicketsToDelete);
			break;
		}
		case 'A': {
			transfer.setStatus('A');
			transferDao.update(transfer);
			// The order is read before the loop because outgoing tickets lose their order
			// reference inside it. This needs at least one ticket, and only the first ticket's
			// order is checked for emptiness afterwards.
			Order originalOrder=tickets.get(0).getOrder();
			for (Ticket ticket : tickets) {
				ticket.setPendingForTransfer(false);
				// outgoing tickets no longer belong to an order
				if(!transfer.isIncoming()){
					ticket.setOrder(null);
				}
				ticketDao.update(ticket);
			}
			if(originalOrder!=null && originalOrder.getTickets().isEmpty()){//if last ticket was sent on transfer, delete order
				orderDao.delete(originalOrder);
			}
			break;
		}
		case 'R': {
			transfer.setStatus('R');
			transferDao.update(transfer);
			for (Ticket ticket : tickets) {
				ticket.setPendingForTransfer(false);
				ticketDao.update(ticket);
			}
			break;
		}
		// Any other status, including 'P', leaves the transfer and its tickets untouched.
		default: {
			break;
		}
		}
	}

	/**
	 * Returns an event based on the given event ID; null if the ID is null or
	 * if no event exists in the repository with that ID.
	 * 
	 * @param eventID
	 *            to uniquely idenify the event
	 * @return the unique event
	 */
	public Event getEventByID(String eventID) {
		return eventID == null ? null : eventDao.queryForId(eventID);
	}

	/**
	 * Returns a location based on the given zip code; null if the zip code is
	 * null or if no location exists in the repository with that zip code.
	 * 
	 * @param zipCode
	 *            to uniquely indentify the location
	 * @return the unique location
	 */
	public EventLocation getLocationByZipCode(String zipCode) {
		return zipCode == null ? null : eventLocationDao.queryForId(zipCode);
	}

	public ArrayList<EventLocation> getLocations() {
		// Built on first use and cached. Later calls only run the cached query.
		if (locationsQuery == null) {
			try {
				// Grouping by city and then state returns one row per city and state pair.
				locationsQuery = eventLocationDao.queryBuilder()
						.orderBy("previous",true).groupBy("city")
						.groupBy("state").prepare();
			} catch (SQLException e) {
				WalletiniHelpers.logException(e);
				// Returns null, not an empty list, if the query cannot be prepared.
				return null;
			}
		}
		return new ArrayList<EventLocation>(eventLocationDao.query(locationsQuery));
	}

	/**
	 * Returns an order based on the given order ID; null if the ID is null or
	 * if no order exists in the repository with that ID.
	 * 
	 * @param orderID
	 *            to uniquely indentify the order
	 * @return the unique order
	 */
	public Order getOrderByID(String orderID) {
		return orderID == null ? null : orderDao.queryForId(orderID);
	}

	/**
	 * Returns a performance based on the given performance ID; null if the ID
	 * is null or if no performance exists in the repository with that ID.
	 * 
	 * @param performanceID
	 *            to uniquely idenify the performance
	 * @return the unique performance
	 */
	public Performance getPerformanceByID(String performanceID) {
		return performanceID == null ? null : performanceDao
				.queryForId(performanceID);
	}

	/**
	 * Returns a ticket based on the given ticket ID; null if the ID is null or
	 * if no ticket exists in the repository with that ID.
	 * 
	 * @param ticketID
	 *            to uniquely indentify the ticket
	 * @return the unique ticket
	 */
	public Ticket getTicketByID(String ticketID) {
		return ticketID == null ? null : ticketDao.queryForId(ticketID);
	}

	/**
	 * Returns a transfer based on the given transfer ID; null if the ID is null
	 * or if no transfer exists in the repository with that ID.
	 * 
	 * @param transferID
	 *            to uniquely idenify the transfer
	 * @return the unique transfer
	 */
	public Transfer getTransferByID(String transferID) {
		return transferID == null ? null : transferDao.queryForId(transferID);
	}

	/**
	 * Returns the user based on the given user ID; null if the ID is null or if
	 * no user exists in the repository with that ID.
	 * 
	 * @param userID
	 *            to uniquely idenify the user
	 * @return the unique user
	 */
	public User getUserByID(String userID) {
		return userID == null ? null : userDao.queryForId(userID);
	}

	/**
	 * Returns the venue based on the given venue ID; null if the ID is null or
	 * if no venue exists in the repository with that ID.
	 * 
	 * @param venueID
	 *            to uniquely idenify the venue
	 * @return the unique venue
	 */
	public Venue getVenueByID(String venueID) {
		return venueID == null ? null : venueDao.queryForId(venueID);
	}

	/**
	 * Return a list of tickets associated with a given transfer, looked up
	 * through the TransferTicket table.
	 * 
	 * @param transfer to look up
	 * @return list of all tickets in the transfer
	 */
	public List<Ticket> getTicketsForTransfer(Transfer transfer) {
		List<Ticket> list = null;
		if (transfer != null) {
			try {
				list = lookupTicketsForTransfer(transfer);
			} catch (SQLException e) {
				WalletiniHelpers.logException(e);
			}
		}
		// Returns null, not an empty list, when the transfer is null or the lookup fails.
		return list;
	}

	/**
	 * Return a list of transfer associated with a given ticket, looked up
	 * through the TransferTicket table.
	 *
	 * @param ticket to look up transfers on
	 * @return list of all transfers associated with a given ticket
	 */
	public List<Transfer> getTransfersForTicket(Ticket ticket) {
		List<Transfer> list = null;
		if (ticket != null) {
			try {
				list = lookupTransfersForTicket(ticket);
			} catch (SQLException e) {
				WalletiniHelpers.logException(e);
			}
		}
		// Returns null, not an empty list, when the ticket is null or the lookup fails.
		return list;
	}

	/**
	 * Retrieves a list of user upcoming orders with a performance date after
	 * the current date. Those orders are pulled from the database by qeurying
	 * the different tables in the datavase.
	 * 
	 * @return a List of orders with a future performance date
	 */
	public ArrayList<Order> getUserUpcomingOrders() {
		List<Order> orders = null;

		try {
			if (futureOrdersQuery == null) {
				QueryBuilder<Performance, String> performancesQB = performanceDao
						.queryBuilder();
				performancesQB.selectColumns("performance_id");
				SelectArg performanceSelectArg = new SelectArg();
				performancesQB.where().gt("date",
						performanceSelectArg);
				performancesQB.orderBy("date", true);
				QueryBuilder<Order, String> ordersQB = orderDao.queryBuilder();
				// Only orders without a user are listed here. Orders tied to a user are returned
				// by getOrdersForUserID and getFriendsOrders.
				ordersQB.where().isNull("user_id").and()
						.in("performance_id", performancesQB);
				futureOrdersQuery = ordersQB.prepare();
			}
			// The prepared query is cached, so the cut-off is rebound on every call. It reads the
			// clock rather than the now field, so this list does not depend on recalculateDates.
			futureOrdersQuery.setArgumentHolderValue(0, new Date());
			orders = orderDao.query(futureOrdersQuery);
			Collections.sort(orders, this.upcomingOrdersComparator);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Order>(orders);
	}

	/**
	 * Retrieves a list of all orders associated with the given user with a
	 * performance date after the current date. Those orders are pulled from the
	 * database by querying the different tables in the datavase.
	 * 
	 * @param userID
	 *            of the user whose orders are retrieved
	 * @return a List of orders associated with this user with a future
	 *         performance date
	 */
	public ArrayList<Order> getOrdersForUserID(String userID) {
		List<Order> orders = null;

		try {
			if (ordersByFriendQuery == null) {
				QueryBuilder<Performance, String> performancesQB = performanceDao
						.queryBuilder();
				performancesQB.selectColumns("performance_id");
				SelectArg performanceSelectArg = new SelectArg();
				performancesQB.where().gt("date",
						performanceSelectArg);
				performancesQB.orderBy("date", true);
				QueryBuilder<Order, String> ordersQB = orderDao.queryBuilder();
				SelectArg userIDSelectArg = new SelectArg();
				ordersQB.where().in("performance_id", performancesQB).and()
						.eq("user_id", userIDSelectArg);
				ordersByFriendQuery = ordersQB.prepare();
			}
			// Argument indexes follow their order in the generated SQL. The date inside the
			// performance subquery comes before user_id, so the date is 0 and the user ID is 1.
			ordersByFriendQuery.setArgumentHolderValue(0, new Date());
			ordersByFriendQuery.setArgumentHolderValue(1, userID);
			orders = orderDao.query(ordersByFriendQuery);
			Collections.sort(orders, this.upcomingOrdersComparator);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Order>(orders);
	}

	/**
	 * Return a list containing all the current pending transfers The status of
	 * the transfer is pending if the transfer has neither been accepted or
	 * cancelled before. Those transfers are pulled from the database by
	 * querying the different tables in the datavase.
	 * 
	 * @param incoming
	 *            whether or not to get incoming transfers
	 * @return a list of pending transfers
	 */
	public ArrayList<Transfer> getPendingTransfers(boolean incoming) {

		List<Transfer> transfers = null;

		try {
			if (pendingTransfersQuery == null) {
				QueryBuilder<Transfer, String> transfersQB = transferDao
						.queryBuilder();
				SelectArg incomingSelectArg = new SelectArg();
				// 'P' marks a pending transfer. The incoming flag is the only bound argument, at
				// index 0.
				transfersQB.where().eq("incoming", incomingSelectArg).and()
						.eq("status", 'P');
				pendingTransfersQuery = transfersQB.prepare();
			}
			pendingTransfersQuery.setArgumentHolderValue(0, incoming);
			transfers = transferDao.query(pendingTransfersQuery);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Transfer>(transfers);
	}

	/**
	 * Return a list containing all the transfers that are no longer pending,
	 * most recently changed first. Those transfers are pulled from the
	 * database by querying the different tables in the datavase.
	 * 
	 * @return a list of transfers that are not pending
	 */
	public ArrayList<Transfer> getCompletedTransfers() {

		List<Transfer> transfers = null;
		try {
			if (completedTransfersQuery == null) {
				QueryBuilder<Transfer, String> transfersQB = transferDao
						.queryBuilder();
				// Every status other than 'P' counts as completed, so 'A' and 'R' both appear
				// here.
				transfersQB.where().ne("status", 'P');
				// Sorted by statusChanged descending, so the most recently changed transfer comes
				// first.
				transfersQB.orderBy("statusChanged", false);
				completedTransfersQuery = transfersQB.prepare();
			}
			transfers = transferDao.query(completedTransfersQuery);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Transfer>(transfers);
	}

	/**
	 * Return a list of all users where the friend field is true. Those value is
	 * pulled from the database by quering the different tables in the datavase.
	 * 
	 * @return a list of friends
	 */
	public ArrayList<User> getFriends() {
		List<User> friends = null;
		try {
			if (friendsQuery == null) {
				QueryBuilder<User, String> usersQB = userDao.queryBuilder();
				usersQB.where().eq("friend", true);
				usersQB.orderBy("lastName", true);
				friendsQuery = usersQB.prepare();
			}
			friends = userDao.query(friendsQuery);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<User>(friends);
	}

	public ArrayList<Order> getFriendsOrders() {

		List<Order> friendsOrders = null;
		try {
			if (friendsOrderQuery == null) {
				QueryBuilder<User, String> usersQB = userDao.queryBuilder();
				usersQB.selectColumns("user_id");
				usersQB.where().eq("friend", true);
				QueryBuilder<Order, String> ordersQB = orderDao.queryBuilder();
				// Selects orders whose user is marked as a friend. There is no date filter, so
				// past performances are included, sorted earliest first.
				ordersQB.where().isNotNull("user_id").and()
						.in("user_id", usersQB);
				friendsOrderQuery = ordersQB.prepare();
			}
			friendsOrders = orderDao.query(friendsOrderQuery);
			Collections.sort(friendsOrders, this.upcomingOrdersComparator);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}

		return new ArrayList<Order>(friendsOrders);
	}

	/**
	 * Retrieves a list of user past orders with a performance date up to the
	 * current date. Those orders are pulled from the database by quering the
	 * different tables in the datavase.
	 * 
	 * @return a List of orders with a past performance date
	 */
	public ArrayList<Order> getUserPastOrders() {
		List<Order> orders = null;

		try {
			if (pastOrdersQuery == null) {
				QueryBuilder<Performance, String> performancesQB = performanceDao
						.queryBuilder();
				performancesQB.selectColumns("performance_id");
				SelectArg performanceSelectArg = new SelectArg();

				performancesQB.where().lt("date",
						performanceSelectArg);
				QueryBuilder<Order, String> ordersQB = orderDao.queryBuilder();
				ordersQB.where().isNull("user_id").and()
						.in("performance_id", performancesQB);
				pastOrdersQuery = ordersQB.prepare();
			}
			pastOrdersQuery.setArgumentHolderValue(0, new Date());
			orders = orderDao.query(pastOrdersQuery);

			Collections.sort(orders, this.pastOrdersComparator);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Order>(orders);
	}

	/**
	 * Returns a list of all the performances for which tickets can be bought.
	 * This is the list of all performances in the buy tickets tab. The
	 * performances will have the showInBuyTickets set to true, but the current
	 * date will be before the performance date. Those performances are pulled
	 * from the database by quering the different tables in the datavase.
	 * 
	 * @return the list of all performances that would appear in the buy tickets
	 *         tab of the application.
	 */
	public ArrayList<Performance> getPerformancesForBuyTickets() {
		List<Performance> performances = null;

		try {
			if (futurePerformancesQuery == null) {
				QueryBuilder<Performance, String> performancesQB = performanceDao
						.queryBuilder();
				SelectArg performanceSelectArg = new SelectArg();

				// Both conditions must hold: the performance is flagged for the tab and is dated
				// after the current time.
				performancesQB
						.where()
						.eq("showInBuyTickets", true)
						.and()
						.gt("date", performanceSelectArg);
				futurePerformancesQuery = performancesQB.prepare();
			}
			futurePerformancesQuery.setArgumentHolderValue(0, new Date());
			performances = performanceDao.query(futurePerformancesQuery);
		} catch (SQLException e) {
			WalletiniHelpers.logException(e);
		}
		return new ArrayList<Performance>(performances);
	}

	public void deleteLocationWithZipCode(String zipCode) {
		EventLocation selectedLocation = getLocationByZipCode(zipCode);
		eventLocationDao.delete(selectedLocation);
	}

	public void recalculateDates() {
		GregorianCalendar cal=new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.SUNDAY);

		// current date
		now = cal.getTime();

		// first minute of the next month
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// From any day of a month this yields the 1st of the following month at 00:00. A December
		// date rolls over into January of the next year.
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal.add(Calendar.MONTH, 1);
		firstOfNextMonth = cal.getTime();

		// first minute of tomorrow
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow = cal.getTime();

		// first minute of day after tomorrow
		cal.add(Calendar.DAY_OF_MONTH,1);
		dayAfterTomorrow = cal.getTime();

		// first minute on Sunday of next week (first minute on the week after
		// this)
		cal.add(Calendar.DAY_OF_MONTH,7-(cal.get(Calendar.DAY_OF_WEEK)-1));
		firstOfNextWeek = cal.getTime();

		//first minute on sunday 2 weeks from now
		cal.add(Calendar.DAY_OF_MONTH,7);
		firstOfSecondNextWeek = cal.getTime();
	}

	/**
	 * Sets previous to true so clearUnusedLocations keeps this location.
	 */
	public EventLocation setLocationSelected(EventLocation location){
		location.setPrevious(true);
		eventLocationDao.update(location);
		return location;
	}
	@Override
	public void close(){
		// After close the DAO fields are null, so this instance cannot run queries again and a new
		// helper is needed.
		super.close();
		eventDao=null;
		orderDao=null;
		ticketDao=null;
		performanceDao=null;
		venueDao=null;
		transferDao=null;
		userDao=null;
		eventLocationDao=null;
	}

	private List<Transfer> lookupTransfersForTicket(Ticket ticket) throws SQLException{
		if (transfersForTicketQuery == null) {
			QueryBuilder<TransferTicket, Integer> transferTicketQB = transferTicketDao.queryBuilder();
			transferTicketQB.selectColumns("transfer_id");
			SelectArg ticketSelectArg = new SelectArg();
			// The ticket entity is bound directly, and the foreign column in TransferTicket holds
			// its ID. The subquery yields the transfer IDs linked to it.
			transferTicketQB.where().eq("ticket_id", ticketSelectArg);
			QueryBuilder<Transfer, String> transferQB = transferDao.queryBuilder();
			transferQB.where().in("transfer_id", transferTicketQB);
			transfersForTicketQuery = transferQB.prepare();
		}
		transfersForTicketQuery.setArgumentHolderValue(0, ticket);
		return transferDao.query(transfersForTicketQuery);
	}

	private List<Ticket> lookupTicketsForTransfer(Transfer transfer) throws SQLException{
		if (ticketsForTransferQuery == null) {
			QueryBuilder<TransferTicket, Integer> transferTicketQB = transferTicketDao.queryBuilder();
			transferTicketQB.selectColumns("ticket_id");
			SelectArg transferSelectArg = new SelectArg();
			// The transfer entity is bound directly, and the foreign column in TransferTicket
			// holds its ID. The subquery yields the ticket IDs linked to it.
			transferTicketQB.where().eq("transfer_id", transferSelectArg);
			QueryBuilder<Ticket, String> ticketQB = ticketDao.queryBuilder();
			ticketQB.where().in("ticket_id", transferTicketQB);
			ticketsForTransferQuery = ticketQB.prepare();
		}
		ticketsForTransferQuery.setArgumentHolderValue(0, transfer);
		return ticketDao.query(ticketsForTransferQuery);
	}

	// Section 0..5 from today to later than this month; -1 for past performances
	private int calculateSectionForPerformance(Performance p) {
		Date performanceDate = p.getDate();
		// The first boundary the date falls before picks the section. If now is a Wednesday at
		// 10:00, tomorrow is Thursday 00:00 and dayAfterTomorrow is Friday 00:00. firstOfNextWeek
		// is Sunday 00:00 and firstOfSecondNextWeek is the Sunday after. Wednesday 20:00 gives 0,
		// Thursday gives 1, Saturday gives 2 and the following Tuesday gives 3. A later day before
		// the 1st of next month gives 4, and anything after that gives 5. A date equal to or
		// before now gives -1.
		return performanceDate.after(now) ?
					  (performanceDate.before(tomorrow) ? Performance.SECTION_TODAY :
					  (performanceDate.before(dayAfterTomorrow) ? Performance.SECTION_TOMORROW :
					  (performanceDate.before(firstOfNextWeek) ? Performance.SECTION_THIS_WEEK :
					  (performanceDate.before(firstOfSecondNextWeek) ? Performance.SECTION_NEXT_WEEK :
					  (performanceDate.before(firstOfNextMonth) ? Performance.SECTION_THIS_MONTH :
					  Performance.SECTION_LATER))))) : Performance.SECTION_PAST;
	}
}
