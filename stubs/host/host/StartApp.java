/*
 * The start command (see README): starts the app as Android would, with Robolectric as its host
 * and the API replacement server: the launcher activity from the manifest, its current tab, the
 * splash passing. It prints the texts on screen and writes target/start.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calberia.walletini.views.Tab;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		Tab tab = startApp();
		Activity content = currentTab(tab);
		// This advances the paused looper's clock four seconds at once, where a device would wait
		// that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		System.out.println("=== " + content.getClass().getSimpleName() + " in " + tab.getClass().getSimpleName() + " ===");
		printTexts(tab.getWindow().getDecorView());
		printTexts(content.getWindow().getDecorView());
		screenshot(tab, content, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	/** Draws the Tab's window with its current tab's content laid out in the tab content frame. */
	static void screenshot(Tab tab, Activity content, String file) throws Exception {
		View root = tab.getWindow().getDecorView();
		View frame = tab.findViewById(android.R.id.tabcontent);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		View inner = content.findViewById(android.R.id.content);
		// On Android the tab activity's window sits inside this frame; here it stands apart, so it
		// is sized to the frame and drawn at the frame's place.
		inner.measure(View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
		inner.layout(0, 0, frame.getWidth(), frame.getHeight());
		int[] at = new int[2];
		frame.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		inner.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
