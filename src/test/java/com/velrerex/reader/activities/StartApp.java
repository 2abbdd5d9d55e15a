package com.velrerex.reader.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.velrerex.server.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** The README's start command (not a test: surefire's default includes skip it): prints the screen, saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		// the run's first decode, here: on ImageLoader's pool threads the native runtime can't set up its JNI classes
		save(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// This decodes the 1x1 picture saved just above.
		BitmapFactory.decodeFile("target/start.png");
		BookServer.start();
		List<Activity> shown = StartJobTest.start(0);
		Activity a = shown.get(shown.size() - 1);
		View v = a.getWindow().getDecorView();
		String s = null;
		// s starts as null, so the screen is always read at least once. Reading stops when two
		// reads a second apart match, or after 20 tries (about 20 s).
		for (int i = 0; i < 20 && !StartJobTest.screen(v).equals(s); i++, StartJobTest.idle(1000)) s = StartJobTest.screen(v);
		System.out.println("Screen: " + a.getClass().getName() + "\n" + s);
		// The picture is sized from the laid-out decor view, which the 360x640dp qualifiers fix.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		save(b);
		System.out.println("Picture: target/start.png");
	}

	private static void save(Bitmap b) throws IOException {
		// This overwrites the same file written by the warm-up save.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
