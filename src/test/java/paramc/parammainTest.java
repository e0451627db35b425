/*
 * Tests run parammain.main on a daemon thread. At start it rewrites the "@automaticShutdown" value
 * in a JSON settings file and the SHUTDOWN_TIME line in a configuration file to 30, and it does so
 * again when either file changes. Standard output is captured once into a shared buffer, so edit
 * can see when the watcher prints a changed file's path. Every test calls start first, which
 * writes both files and waits for the reset. The After hook then interrupts the thread.
 */
package paramc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;

public class parammainTest {

	/**
	 * Fixed absolute paths shared by all tests; each start overwrites their content.
	 */
	static Path json=Paths.get("/home/ec2-user/environment/.c9/project.settings");
	static Path conf=Paths.get("/home/ec2-user/.c9/autoshutdown-configuration");
	static ByteArrayOutputStream out=new ByteArrayOutputStream();
	Thread watcher;

	static {
		// Autoflush pushes each print from the watcher into out at once, where edit can find it.
		System.setOut(new PrintStream(out,true));
	}

	// Writes both files, starts the program and waits until its checks at start reset the configuration.
	void start(String jsonText,String confText) throws Exception {
		Files.createDirectories(json.getParent());
		Files.createDirectories(conf.getParent());
		Files.write(json,jsonText.getBytes());
		Files.write(conf,confText.getBytes());
		watcher=new Thread(() -> {
			try {
				parammain.main(new String[0]);
			} catch (Exception e) {
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		// Polls at most 50 times at 100 ms, about 5 s; if no reset appears the loop just ends and
		// later asserts fail.
		for(int i=0;i<50&&!read(conf).contains("SHUTDOWN_TIME=30");i++)
			Thread.sleep(100);
	}

	@After
	public void stop() {
		// The daemon flag set in start means a watcher that ignores this interrupt still cannot
		// keep the JVM alive.
		watcher.interrupt();
	}

	static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file));
	}

	static Object shutdown() throws Exception {
		return ((JSONObject) ((JSONObject) new JSONParser().parse(read(json))).get("instance")).get("@automaticShutdown");
	}

	// Rewrites a watched file in place until the watcher prints its path, then returns what the file holds.
	static String edit(Path file,String text) throws Exception {
		out.reset();
		// Writes repeatedly, at most 20 times 500 ms apart, because one write may happen before
		// the watcher is listening.
		for(int i=0;i<20&&!out.toString().contains(file.toString());i++) {
			Files.write(file,text.getBytes());
			Thread.sleep(500);
		}
		assertTrue(out.toString().contains(file.toString()));
		return read(file);
	}

	@Test
	public void resetsAutomaticShutdownAtStart() throws Exception {
		start("{\"k\":1,\"instance\":{\"@automaticShutdown\":60,\"x\":\"y\"}}","SHUTDOWN_TIME=120\n");
		JSONObject settings=(JSONObject) new JSONParser().parse(read(json));
		JSONObject instance=(JSONObject) settings.get("instance");
		assertEquals(1L,settings.get("k"));
		assertEquals("y",instance.get("x"));
		// The number 60 comes back as the string "30", while json-simple parses the untouched k as
		// a Long.
		assertEquals("30",instance.get("@automaticShutdown"));
	}

	@Test
	public void resetsShutdownTimeLineAtStart() throws Exception {
		start("{}","A=1\nSHUTDOWN_TIME=120\nB=2\n");
		assertEquals("A=1\nSHUTDOWN_TIME=30\nB=2\n",read(conf));
		watcher.interrupt();
		// A second watcher checks that an empty value is filled in too.
		start("{}","A=1\nSHUTDOWN_TIME=\n");
		assertEquals("A=1\nSHUTDOWN_TIME=30\n",read(conf));
	}

	@Test
	public void resetsBothFilesWhenModified() throws Exception {
		start("{}","SHUTDOWN_TIME=120\n");
		edit(json,"{\"instance\":{\"@automaticShutdown\":90}}");
		assertEquals("30",shutdown());
		assertEquals("SHUTDOWN_TIME=30\n",edit(conf,"SHUTDOWN_TIME=90\n"));
	}

	@Test
	public void leavesFilesWithoutTheSettingAsWritten() throws Exception {
		start("{}","SHUTDOWN_TIME=120\n");
		// Truncated JSON, JSON without instance, and an instance without the key are each kept
		// byte for byte.
		assertEquals("{\"instance\":",edit(json,"{\"instance\":"));
		assertEquals("{\"a\":1}",edit(json,"{\"a\":1}"));
		assertEquals("{\"instance\":{\"a\":1}}",edit(json,"{\"instance\":{\"a\":1}}"));
		assertEquals("A=1",edit(conf,"A=1"));
	}

	// Each event is a round of the watch loop; there are more rounds here than the
	// per-user limit of inotify instances (128 on these machines).
	@Test
	public void keepsWatchingAfterManyEvents() throws Exception {
		start("{}","SHUTDOWN_TIME=120\n");
		for(int i=0;i<150;i++) {
			// A sibling in the watched directory generates events without touching either watched
			// file.
			Files.write(conf.resolveSibling("other"),("" + i).getBytes());
			Thread.sleep(30);
		}
		assertEquals("SHUTDOWN_TIME=30\n",edit(conf,"SHUTDOWN_TIME=90\n"));
	}
}
