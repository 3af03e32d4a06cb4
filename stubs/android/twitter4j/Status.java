/*
 * Stand-in for twitter4j's Status: a posted text.
 */
package twitter4j;

/**
 * This is a class holding only the text, whereas in twitter4j Status is an interface with many
 * more fields.
 */
public class Status {

	private final String text;

	Status(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
