// The start: plays the game's native side (not in this project) against the app under
// Robolectric. It launches MainActivity with the server stand-ins, creates a NativeHandler as
// the native side does, and reads standard input one line at a time: "<id>|<payload>" is a
// request, sent from its own thread; while a dialog is open, a line is the label of the button
// to press ("back" cancels). It prints each result, each call into native code, and what the
// app shows, and ends once the input has ended and nothing has happened for five seconds.
package standin;

import com.pelnera.eveX.MainActivity;
import com.valtavik.eve.NativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NativeGame {
	private static final String END = "\u0000end";
	private static final long QUIET_MS = 5000;

	@Test
	public void play() throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						lines.add(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add(END);
			}
		});
		reader.setDaemon(true);
		reader.start();

		// Counts what is printed, so that the start can end once nothing more happens
		final long[] lastOutput = { System.currentTimeMillis() };
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream() {
			@Override
			public synchronized void flush() {
				console.print(toString(StandardCharsets.UTF_8));
				console.flush();
				reset();
				lastOutput[0] = System.currentTimeMillis();
			}
		}, true, "UTF-8"));

		Device.runService = service -> true;
		MainActivity activity = Device.launch();
		System.out.println("started " + activity.getClass().getName() + "; the Gaia server stand-in is at " + Device.gaia.url + ", the push stand-in at 127.0.0.1:" + IrcServer.PORT);
		NativeHandler handler = new NativeHandler();
		Device.Request request = null;
		boolean ended = false;
		while (!ended || request != null && request.isAlive() || System.currentTimeMillis() - lastOutput[0] < QUIET_MS) {
			Device.step();
			if (request != null && !request.isAlive()) {
				System.out.println("result: " + request.result);
				request = null;
			}
			// The next line waits while a request runs with no dialog open to answer
			if (ended || request != null && Device.openDialog() == null) {
				Thread.sleep(10);
				continue;
			}
			String line = lines.poll();
			if (line == null) {
				Thread.sleep(10);
			} else if (line.equals(END)) {
				ended = true;
			} else if (Device.openDialog() == null && line.matches("\\d+\\|.*")) {
				request = Device.send(handler, line);
			} else if (!line.isEmpty() && !(Device.until(() -> Device.openDialog() != null, 10000) && Device.press(line))) {
				System.out.println("no button '" + line + "' to press");
			}
		}
		System.setOut(console);
	}
}
