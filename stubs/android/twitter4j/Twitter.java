/*
 * Stand-in for twitter4j's Twitter. Twitter is a sign-in service and is not rebuilt: there is no
 * sign-in, and a status update is taken, logged and kept in memory, as long as it has between 1
 * and 140 characters.
 */
package twitter4j;

import java.util.ArrayList;
import java.util.List;

public class Twitter {

	private final List<Status> timeline = new ArrayList<Status>();

	Twitter() {
	}

	/**
	 * There is no sign-in and no network call here; twitter4j needs credentials and lets the
	 * service judge the text.
	 */
	public synchronized Status updateStatus(String text) throws TwitterException {
		if (text == null || text.trim().length() == 0 || text.length() > 140)
			throw new TwitterException("Status must have between 1 and 140 characters");
		Status status = new Status(text);
		timeline.add(status);
		System.out.println("Twitter stand-in: posted \"" + text + "\"");
		return status;
	}
}
