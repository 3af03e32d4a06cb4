/*
 * The host's part: Robolectric's TabHost shadow only keeps the current index, while Android's
 * TabActivity starts the selected tab's activity as soon as the tab changes, so that it receives
 * what the Tab sends right after. This shadow has the host start it then.
 */
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		// The activity starts only for a Tab's TabHost during a test, unlike Android.
		AppHost.tabChanged(tabHost);
	}

	@Implementation
	@Override
	protected void setCurrentTabByTag(String tag) {
		super.setCurrentTabByTag(tag);
		AppHost.tabChanged(tabHost);
	}
}
