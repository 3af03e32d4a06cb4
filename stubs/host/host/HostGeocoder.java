/*
 * The host's part: the device's geocoder. Robolectric's own Geocoder shadow answers only for an
 * instance a test holds, while the app makes its own; this one gives every Geocoder the address
 * the test set for the device's position, and no address when none was set.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {

	private static final List<Address> addresses = new ArrayList<Address>();

	/** The address the device's geocoder gives for its position; null for none. */
	public static void answer(Address address) {
		addresses.clear();
		if (address != null)
			addresses.add(address);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Coordinates and maxResults are ignored, unlike Android's Geocoder: every call gets the
		// one set address, or none.
		return new ArrayList<Address>(addresses);
	}
}
