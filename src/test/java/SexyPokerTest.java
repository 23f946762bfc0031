/*
 * Drives the SexyPoker MIDlet inside the headless MicroEmulator host and checks its lifecycle and
 * what it saves. Each test starts it with start, waits for the GameCanvas through canvas, then
 * acts through the host's lifecycle calls or through quitWith, which presses the right soft key
 * and reads the record store back. The saved states are static int fields reached by reflection,
 * so newVm resets them, the name and the time to mimic a fresh run. waitFor and stopped poll or
 * join with time limits, so a hung MIDlet fails a test rather than blocking it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs SexyPoker in MicroEmulator as the phone does, one test a job.
 */
public class SexyPokerTest {

	/**
	 * Suffixes of the savedState fields in record order; state(2), for example, gives
	 * savedStateThree.
	 */
	private static final String[] STATES = { "One", "Two", "Three", "Four", "Five", "Six", "Seven" };

	private SexyPoker midlet;
	private MIDletAccess host;

	// Starts SexyPoker in the emulator, with its record store in "file" or a new one in "memory"
	private void start(String rms) {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "SexyPoker" });
		// The current MIDlet is null when it ended during startup, as in the MIDP-1.0 test, and
		// host then stays null too.
		midlet = (SexyPoker) MIDletBridge.getCurrentMIDlet();
		host = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
	}

	private GameCanvas canvas() {
		// The canvas can become current after Headless.main returns, so it is polled for.
		waitFor(() -> display().getCurrent() instanceof GameCanvas);
		return (GameCanvas) display().getCurrent();
	}

	private Display display() {
		return Display.getDisplay(midlet);
	}

	private static void waitFor(BooleanSupplier condition) {
		// Two-second budget; yielding lets the emulator threads make progress between checks.
		long end = System.currentTimeMillis() + 2000;
		while ( !condition.getAsBoolean() ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	private static void stopped(Thread loop) throws InterruptedException {
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	private static Field state(int i) throws Exception {
		return SexyPoker.class.getDeclaredField("savedState" + STATES[i]);
	}

	// A phone starts each run in a new VM: the statics start from their defaults
	private static void newVm() throws Exception {
		for ( int i = 0; i < 7; i++ ) {
			// The fields are static, so no target object is passed.
			state(i).setInt(null, 0);
		}
		SexyPoker.playerName = null;
		SexyPoker.lastSavedTime = 0;
	}

	// Quits with the right soft key after setting the name and the states to first, first + 1, ..., and returns
	// the records 1 to 9 of the store, checking that it holds no others
	private byte[][] quitWith(String name, int first) throws Exception {
		SexyPoker.playerName = name;
		for ( int i = 0; i < 7; i++ ) {
			state(i).setInt(null, first + i);
		}
		// -7 is the code GameCanvas.keyPressed treats as the right soft key, which calls quit on
		// the MIDlet.
		host.getDisplayAccess().keyPressed(-7);
		// The bridge drops the MIDlet's context once it has ended; only then is the store read.
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
		RecordStore store = RecordStore.openRecordStore("SexyPoker", false);
		// Exactly ids 1 to 9, so a second save into the same store must replace records rather
		// than append them.
		assertEquals(9, store.getNumRecords());
		assertEquals(10, store.getNextRecordID());
		byte[][] records = new byte[9][];
		for ( int id = 1; id <= 9; id++ ) {
			records[id - 1] = store.getRecord(id);
		}
		store.closeRecordStore();
		return records;
	}

	@Test
	public void startShowsTheCanvasFullScreenAndRunsTheLoop() {
		start("memory");
		GameCanvas canvas = canvas();
		assertTrue(host.getDisplayAccess().isFullScreenMode());
		assertTrue(canvas.loop.isAlive());
	}

	@Test
	public void midp10ProfileQuitsAtOnce() {
		System.setProperty("microedition.profiles", "MIDP-1.0");
		try {
			start("memory");
		} finally {
			// Restored so later tests run under MIDP-2.0.
			System.setProperty("microedition.profiles", "MIDP-2.0");
		}
		assertNull(midlet);
	}

	@Test
	public void pauseStopsTheLoopAndResumeRestartsItOrShowsTheOtherScreen() throws Exception {
		start("memory");
		GameCanvas canvas = canvas();
		Thread loop = canvas.loop;
		host.pauseApp();
		stopped(loop);
		host.startApp();
		assertTrue(canvas.loop.isAlive());

		Form other = new Form("Other");
		display().setCurrent(other);
		waitFor(() -> display().getCurrent() == other);
		host.pauseApp();
		host.startApp();
		waitFor(() -> display().getCurrent() == other);
		// With another screen current, resuming leaves the loop stopped instead of starting a new
		// one.
		assertNull(canvas.loop);
	}

	@Test
	public void destroyStopsTheLoop() throws Exception {
		start("memory");
		Thread loop = canvas().loop;
		host.destroyApp(true);
		stopped(loop);
	}

	@Test
	public void rightSoftKeySavesTheStateInANewStoreAndEndsTheMidlet() throws Exception {
		start("file");
		Thread loop = canvas().loop;
		long before = System.currentTimeMillis();
		// The states become 194 to 200, so the last overflows a signed byte.
		byte[][] records = quitWith("Ann", 194);
		stopped(loop);
		assertEquals("Ann", new String(records[0]));
		// One signed byte a state: the seventh, 200, comes back as -56
		for ( int i = 0; i < 7; i++ ) {
			assertArrayEquals(new byte[] { (byte) (194 + i) }, records[i + 1]);
		}
		long saved = midlet.readTimestamp(records[8]);
		assertTrue(saved >= before && saved <= System.currentTimeMillis());

		// Same file store as the first run, now holding Ann's records.
		start("file");
		canvas();
		records = quitWith("Bob", 1);
		assertEquals("Bob", new String(records[0]));
		for ( int i = 0; i < 7; i++ ) {
			assertArrayEquals(new byte[] { (byte) (i + 1) }, records[i + 1]);
		}
	}

	@Test
	public void startReadsBackWhatWasSaved() throws Exception {
		start("file");
		canvas();
		quitWith("Cleo", 120);
		// After quitting, this field holds the time that was written to the store.
		long saved = SexyPoker.lastSavedTime;
		newVm();
		start("file");
		canvas();
		assertEquals("Cleo", SexyPoker.playerName);
		for ( int i = 0; i < 7; i++ ) {
			// The expected value is cast to byte because each state is stored in one signed byte;
			// 120 to 126 fit, so they read back unchanged.
			assertEquals((byte) (120 + i), state(i).getInt(null));
		}
		assertEquals(saved, SexyPoker.lastSavedTime);

		// An empty name is an empty record, which the store gives back as null
		quitWith("", 0);
		newVm();
		start("file");
		canvas();
		assertEquals("", SexyPoker.playerName);
	}

	@Test
	public void firstStartGivesTheDefaultNameZerosAndTheCurrentTime() throws Exception {
		newVm();
		long before = System.currentTimeMillis();
		start("memory");
		canvas();
		assertEquals("Player", SexyPoker.playerName);
		for ( int i = 0; i < 7; i++ ) {
			assertEquals(0, state(i).getInt(null));
		}
		assertTrue(SexyPoker.lastSavedTime >= before && SexyPoker.lastSavedTime <= System.currentTimeMillis());
	}

	@Test
	public void timestampShorterThanEightBytesReadsAsZero() {
		start("memory");
		// Seven bytes is one short of the eight a long needs.
		assertEquals(0, midlet.readTimestamp(new byte[7]));
	}
}
