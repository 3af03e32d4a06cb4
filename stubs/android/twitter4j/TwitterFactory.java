/*
 * Stand-in for twitter4j's TwitterFactory. Twitter is a sign-in service and is not rebuilt; see
 * Twitter.
 */
package twitter4j;

public final class TwitterFactory {

	private static final Twitter SINGLETON = new Twitter();

	private TwitterFactory() {
	}

	/**
	 * No configuration or credentials are read, unlike twitter4j's factory.
	 */
	public static Twitter getSingleton() {
		return SINGLETON;
	}
}
