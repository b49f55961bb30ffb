package com.nordeto.gdragonmusicofalbum;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the album screen named by -Dscreen as the home screen would, lets its playlist load or
 * expand, and prints what it shows: mvn -q test -Dtest=Launcher -Dscreen=Audio471013
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Activity screen = Host.launch(System.getProperty("screen", "Audio471013")).get();
		Host.run();
		System.out.println(screen.getTitle());
		ListView tracks = (ListView) screen.findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("  " + tracks.getItemAtPosition(i));
		}
	}
}
