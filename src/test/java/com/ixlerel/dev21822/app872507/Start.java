/*
 * Runs the app's launcher screen in Robolectric and prints what it lists. It finds the launcher
 * activity through the package manager's ACTION_MAIN / LAUNCHER query, writes two WAV episodes
 * into a new temporary folder and serves them with PodcastHost. It registers both services with
 * AndroidHost before the screen is built, so the screen can bind them while it is created. It then
 * waits for the list's adapter to have rows and prints the screen title and each episode title.
 */
package com.ixlerel.dev21822.app872507;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The start: runs the app in Robolectric, its host. Launches the manifest's launcher activity and
 * prints what the screen shows. The podcast host stand-in serves a feed of a folder of audio files
 * that the start makes, and AndroidHost connects the services. Not a test; run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher match; with no launcher activity, get(0) throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		File folder = Files.createTempDirectory("podcast").toFile();
		for (String name : new String[] {"Welcome.wav", "Second episode.wav"}) {
			Files.write(new File(folder, name).toPath(), wav());
		}
		PodcastHost.start(folder);
		AndroidHost.bindable(new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class));
		AndroidHost.bindable(new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Waits up to 10000 ms without checking the result; if no rows arrive, the loop prints no
		// episodes.
		AndroidHost.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
		System.out.println("Screen: " + activity.getTitle());
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			System.out.println("Episode " + (i + 1) + ": " + ((EpisodeAdapter) list.getAdapter()).getItem(i).title);
		}
		PodcastHost.stop();
	}

	/** A second of 8 kHz, 8-bit mono silence. */
	private static byte[] wav() {
		// 44-byte RIFF WAV header plus 8000 data bytes; the RIFF size field counts everything
		// after its first 8 bytes.
		ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
		return b.array();
	}
}
