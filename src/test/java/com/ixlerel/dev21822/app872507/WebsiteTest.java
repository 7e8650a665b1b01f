/*
 * Robolectric tests that drive the Website_1600894994_d79edeb1e3 screen through its WebView and
 * read back what the screen did. open() runs before every test, so each test gets a fresh
 * activity, WebView and client. The tests call the WebView client and download listener directly.
 * They then check the shadow WebView's last loaded URL, the activity's queue of started intents,
 * the latest toast or the latest dialog. One test instead starts from the launcher intent and
 * clicks through the navigation drawer, and the last test checks the Glide module declared in the
 * manifest.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The address the screen loads when its intent carries no navigation page, as the launcher
	 * test checks after opening the screen from the drawer.
	 */
	private static final String PAGE = "http://www.example.com/";
	private Website_1600894994_d79edeb1e3 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void open() {
		// setup() runs create, start and resume, so the layout, the WebView and its client exist
		// before any test calls into them.
		activity = Robolectric.buildActivity(Website_1600894994_d79edeb1e3.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		// This is the client the activity installed; calling its methods stands in for the
		// callbacks a real WebView would make.
		client = shadowOf(webView).getWebViewClient();
	}

	private Intent nextStarted() {
		// Each call takes the oldest started intent off the shadow's queue, so a test reads
		// intents in the order they were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void appStartsAtTheLauncherAndTheDrawerOpensEachScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.reset();
		// The two service start intents are registered with AndroidHost, after it is reset, before
		// the launcher screen is built.
		AndroidHost.bindable(new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, app, AudioService.class));
		AndroidHost.bindable(new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, app, AudioCacheService.class));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity that answers the launcher intent in the merged manifest, so the test
		// never names the start screen's class.
		String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity start = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		assertEquals("Podcast 1", start.getTitle().toString());

		ListView drawer = (ListView) start.findViewById(R.id.drawer_list);
		String[] screens = app.getResources().getStringArray(R.array.activity_000_classes);
		// The drawer has one row per class in the array, and clicking row i must start exactly
		// screens[i].
		assertEquals(screens.length, drawer.getCount());
		Intent opened = null;
		for (int i = 0; i < screens.length; i++) {
			shadowOf(drawer).performItemClick(i);
			opened = shadowOf(start).getNextStartedActivity();
			// After the loop, opened holds the intent started by the last row.
			assertEquals(screens[i], opened.getComponent().getClassName());
		}
		assertEquals("Website", drawer.getItemAtPosition(3));
		// Built from the intent the drawer started, so the screen sees the same extras as in the
		// app.
		Activity website = Robolectric.buildActivity(Website_1600894994_d79edeb1e3.class, opened).setup().get();
		assertEquals("Website", website.getTitle().toString());
		assertEquals(PAGE, shadowOf((WebView) website.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void navigationPageOpensTheAsset() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website_1600894994_d79edeb1e3.class)
				.putExtra("com.ixlerel.dev21822.app872507.NAVIGATION_PAGE", "/about.html");
		Website_1600894994_d79edeb1e3 page = Robolectric.buildActivity(Website_1600894994_d79edeb1e3.class, intent).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Website_1600894994_d79edeb1e3/about.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndBackStepsBack() {
		// A page start makes the client remember this address as the current page.
		client.onPageStarted(webView, "http://www.example.com/a", null);
		// The marker shows that refresh makes a new load, because the last URL changes from
		// about:marker back to the remembered page.
		webView.loadUrl("about:marker");
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
		assertEquals("http://www.example.com/a", shadowOf(webView).getLastLoadedUrl());

		ShadowWebView shadow = shadowOf(webView);
		// With history reported, Back turns into goBack instead of finishing the screen.
		shadow.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadow.getGoBackInvocations());
		// Once the renderer is gone, Back leaves the screen.
		assertTrue(client.onRenderProcessGone(webView, null));
		// The goBack count stays at 1 although canGoBack is still true, so after the renderer is
		// gone Back no longer goes through the WebView.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow.getGoBackInvocations());
	}

	@Test
	public void linksGoToTheirApps() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0100"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dash is dropped: "tel:555-0100" is dialled as "tel:5550100".
		assertEquals("tel:5550100", dial.getDataString());

		// Each of these schemes is passed on unchanged as an ACTION_VIEW intent.
		for (String url : new String[] {"mailto:a@example.com", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}

		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:555"));
		assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

		// The host names the screen class and the path becomes the navigation page extra, which
		// the asset test shows is opened from local assets.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Website_1600894994_d79edeb1e3/help.html"));
		Intent internal = nextStarted();
		assertEquals(Website_1600894994_d79edeb1e3.class.getName(), internal.getComponent().getClassName());
		assertEquals("/help.html", internal.getStringExtra("com.ixlerel.dev21822.app872507.NAVIGATION_PAGE"));

		// An unknown screen name ends in a toast that quotes the URL, not in an exception.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen"));
		assertEquals("Failed to open andromo://NoSuchScreen", ShadowToast.getTextOfLatestToast());

		// Ordinary pages stay in the WebView; about:blank reopens the last one.
		assertTrue(!client.shouldOverrideUrlLoading(webView, "http://www.example.com/b"));
		// The page let through just before is the one about:blank reloads, so the client also
		// remembers a URL when it returns false.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("http://www.example.com/b", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void missingAppsGiveToasts() {
		// With checking on, startActivity throws ActivityNotFoundException when nothing resolves,
		// and the client turns each failure into a toast chosen by scheme.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(webView, "mailto:a@example.com");
		assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "tel:1");
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		client.shouldOverrideUrlLoading(webView, "sms:1");
		// sms: has no message of its own and gets the generic one.
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPageOffersRetry() {
		client.onPageStarted(webView, "http://www.example.com/c", null);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. Because the failed URL is the current page, the
		// view is blanked and a retry dialog is shown.
		client.onReceivedError(webView, -2, "offline", "http://www.example.com/c");
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the retry click queued, before the last URL is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://www.example.com/c", shadowOf(webView).getLastLoadedUrl());

		// A failed subresource leaves the page alone.
		webView.loadUrl("about:marker");
		// The failed URL differs from the current page, so it counts as a subresource and nothing
		// is loaded.
		client.onReceivedError(webView, -2, "offline", "http://www.example.com/c.png");
		assertEquals("about:marker", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void downloadGoesToAViewerElseTheUrlIsOpened() {
		// Without activity checking, the typed intent always resolves, so it is started with both
		// the MIME type and the URL.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://www.example.com/f.pdf", "", "", "application/pdf", 10);
		Intent view = nextStarted();
		assertEquals("application/pdf", view.getType());
		assertEquals("http://www.example.com/f.pdf", view.getDataString());

		// With no viewer for the type, only a browser for the bare URL.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// A fake browser is registered for http VIEW intents, so the bare URL resolves while the
		// typed intent for application/x-unknown does not.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(webView).getDownloadListener().onDownloadStart("http://www.example.com/g.bin", "", "", "application/x-unknown", 10);
		Intent opened = nextStarted();
		// A null type shows that the fallback intent carries only the URL.
		assertEquals(null, opened.getType());
		assertEquals("http://www.example.com/g.bin", opened.getDataString());
	}

	@Test
	public void glideFindsTheConfiguration() {
		// ManifestParser reads the GlideModule meta-data entries from the manifest, and exactly
		// one must be declared.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
		modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
		// GlideBuilder has no getter for this option, so the private field is read by reflection,
		// and its name must match Glide's.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
	}
}
