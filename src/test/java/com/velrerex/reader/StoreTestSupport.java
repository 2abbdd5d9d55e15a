package com.velrerex.reader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.server.BookServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Store job tests: wait for the app's request threads, find and tap what the screen shows. */
public class StoreTestSupport {

	public static void waitFor(BooleanSupplier c) throws InterruptedException {
		// Polls every 25 ms for up to 60 s and idles the main looper each time, so results posted
		// to it run.
		for (long end = System.currentTimeMillis() + 60000; !c.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition met right at the deadline still passes.
		assertTrue("timed out", c.getAsBoolean());
	}

	/** the shown TextView whose text is s, or null */
	public static TextView text(View v, String s) {
		// A hidden view hides its whole subtree, so only text actually on screen is matched.
		if (!v.isShown())
			return null;
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = text(((ViewGroup) v).getChildAt(i), s);
			if (t != null)
				return t;
		}
		return null;
	}

	/** taps the view showing s: its clickable ancestor, or its item in a list or grid */
	public static void tap(View root, String s) {
		View v = text(root, s);
		assertNotNull(s, v);
		// Climbs until a view with a click listener or a direct child of an AdapterView, since
		// list and grid rows usually have no listener of their own.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> a = (AdapterView<?>) v.getParent();
			int p = a.getPositionForView(v);
			a.performItemClick(v, p, a.getItemIdAtPosition(p));
		}
	}

	/** a slow network: the stand-in server (one handler thread) is kept busy by a request whose body is still coming, so the app's requests wait */
	public static Socket holdServer() throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), 8080);
		// Expect: 100-continue lets the server take the request before its 2-byte body arrives;
		// only release sends that body, so the one handler thread stays busy.
		s.getOutputStream().write("POST /mobileback/hold HTTP/1.1\r\nHost: x\r\nExpect: 100-continue\r\nContent-Length: 2\r\n\r\n".getBytes("UTF-8"));
		InputStream in = s.getInputStream();
		while (in.read() != '\n') // "HTTP/1.1 100 Continue": the handler thread has taken this request
			;
		return s;
	}

	/** the body's end: the server answers the held request, then the app's */
	public static void release(Socket held) throws IOException {
		held.getOutputStream().write("{}".getBytes("UTF-8"));
		// Reads one byte of the held request's answer, so the server has moved on before the
		// socket closes.
		held.getInputStream().read();
		held.close();
	}

	/** waits for the app's request threads to end and runs what they handed to the main thread */
	public static void settle() throws InterruptedException {
		// Threads are matched by class-name prefix, so TaskBase and classes nested in it, such as
		// TaskBase$1, are all waited for.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(TaskBase.class.getName())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast was shown; the text comes from the toast's custom layout.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.new_data_toast_message)).getText().toString();
	}

	/** builds the activity the given one started last */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertTrue(i.toString(), i.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** the stand-in server with its catalogue's books ten times over, the first section four times (led by a discounted book), book 53's review twelve times, an empty catalogue 诗歌 */
	public static void bigCatalogue() throws Exception {
		String s = new String(Files.readAllBytes(new File("stubs/server/data/catalog.json").toPath()), "UTF-8");
		// The end markers rely on catalog.json's exact layout: a newline, one-space indent, then
		// the next key.
		s = times(s, "\"books\": [", "\n ],\n \"catalogTree\"", 10);
		s = times(s, "\"reviews\": [", "\n ],\n \"qqAppId\"", 12);
		// The six ids become 24, four copies, and the first copy now starts with 55 instead of 53.
		s = s.replace("[53, 54, 55, 56, 57, 58]", "[55, 54, 53, 56, 57, 58, 53, 54, 55, 56, 57, 58, 53, 54, 55, 56, 57, 58, 53, 54, 55, 56, 57, 58]");
		s = s.replace("{\"id\": 12, \"name\": \"童话\"}", "{\"id\": 12, \"name\": \"童话\"}, {\"id\": 13, \"name\": \"诗歌\"}");
		File d = Files.createTempDirectory("catalogue").toFile();
		Files.write(new File(d, "catalog.json").toPath(), s.getBytes("UTF-8"));
		BookServer.start(8080, d.getPath());
	}

	private static String times(String s, String from, String to, int n) {
		// Only the first occurrence of each marker is used; a is just past from, b at the start of
		// to.
		int a = s.indexOf(from) + from.length(), b = s.indexOf(to);
		return s.substring(0, a) + String.join(",", Collections.nCopies(n, s.substring(a, b))) + s.substring(b);
	}
}
