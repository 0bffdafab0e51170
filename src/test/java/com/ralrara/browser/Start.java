/*
 * Runs the browser activity on the URL from the url system property, or about:blank when none is
 * set, and waits for that page to load. It then prints the current URL and the view tree, and
 * saves a PNG of the whole window to target/screen.png. Native graphics mode lets the draw call
 * produce rendered pixels.
 */
package com.ralrara.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrara.browser.core.BrowserActivity;
import com.ralrara.browser.core.WebViewImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the launcher on the URL in -Durl, prints the screen and saves a
 * screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Without -Durl the activity opens about:blank.
		String url = System.getProperty("url", "about:blank");
		BrowserActivity activity = Browser.start(url).get();
		WebViewImpl webView = activity.getWebView();
		Browser.pageLoad(webView, url);
		System.out.println("Current web view on: " + webView.getUrl());
		View screen = activity.getWindow().getDecorView();
		System.out.print(Browser.tree(screen, ""));
		// The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
		// window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The folder must exist before the output stream below opens; mkdirs does nothing when it
		// is already there.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
