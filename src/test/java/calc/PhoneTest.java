package calc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import unnamed.MainScreen;

/**
 * Starts calc.Stud in MicroEmulator without a screen, as the host starts it, and presses its keys
 * and commands. The memory record store outlives a start, so each test ends by deleting it.
 */
public abstract class PhoneTest {
	static final String KEYS = "123456789*0#";
	protected Stud stud;
	protected MainScreen screen;
	protected String startErrors;

	@Before
	public void start() throws Exception {
		launch(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"calc.Stud" }));
	}

	@After
	public void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == stud)
			stud.destroyApp(true);
		RecordStore.deleteRecordStore("calc_settings");
	}

	/** Starts the MIDlet again in the same emulator, as a phone does after Exit. */
	protected void restart() throws Exception {
		launch(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false));
	}

	/** Has the host start the MIDlet, keeping what it prints as errors, and waits for its screen. */
	private void launch(Runnable host) throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			host.run();
			for (int i = 0; i < 1000 && !started(before); i++)
				Thread.sleep(10);
		} finally {
			System.setErr(err);
		}
		startErrors = captured.toString();
		if (!started(before))
			throw new AssertionError("the main screen did not show");
		stud = (Stud) MIDletBridge.getCurrentMIDlet();
		screen = (MainScreen) Display.getDisplay(stud).getCurrent();
	}

	private boolean started(MIDlet before) {
		MIDlet now = MIDletBridge.getCurrentMIDlet();
		return now != before && now instanceof Stud
				&& Display.getDisplay(now).getCurrent() instanceof MainScreen;
	}

	/** Presses keys by their characters on the keypad (1-9, *, 0, #). */
	protected void press(String keys) {
		for (int i = 0; i < keys.length(); i++)
			screen.keyPressed(keys.charAt(i));
	}

	/** Presses a game key: Canvas.LEFT, RIGHT, UP, DOWN or FIRE. */
	protected void game(int action) {
		screen.keyPressed(screen.getKeyCode(action));
	}

	/** Types text through the keypad, stepping with # from the base's first page to each character's. */
	protected void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			int first = screen.keyPage;
			int at = screen.buttonLayout.indexOf(text.charAt(i), 12 * first);
			for (int page = first; page < at / 12; page++)
				press("#");
			press(KEYS.substring(at % 12, at % 12 + 1));
		}
	}

	/** Chooses a command on the screen shown, and waits for the host to show what it leads to. */
	protected void command(Command c) throws InterruptedException {
		screen.commandAction(c, Display.getDisplay(stud).getCurrent());
		if (MIDletBridge.getCurrentMIDlet() == stud)
			settle();
	}

	/** Waits until the host has run what was asked of it before now, such as a paint. */
	private void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(stud).callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** Waits for the host to paint what is asked and gives the pixels of its screen. */
	protected int[] painted() throws Exception {
		settle();
		Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
		context.setAccessible(true);
		Image shown = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
				.getDisplayComponent().getDisplayImage();
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getRGB(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		return pixels;
	}

	protected <T extends Displayable> T shown(Class<T> type) {
		return type.cast(Display.getDisplay(stud).getCurrent());
	}

	/** Clears the line, types the formula, evaluates it and gives the answer line. */
	protected String calc(String formula) throws InterruptedException {
		command(screen.clearCommand);
		type(formula);
		command(screen.equalsCommand);
		return stud.answer;
	}

	protected String line() {
		return stud.entries[stud.baseMode][screen.lineIndex];
	}

	/** Opens Settings, lets change alter its form and presses OK. */
	protected void settings(Runnable change) throws InterruptedException {
		command(screen.settingsCommand);
		change.run();
		command(screen.okSettingsCommand);
	}

	/** Sets the Number Format form's mode and precision and presses OK. */
	protected void format(int mode, String digits) throws InterruptedException {
		command(screen.numberFormatCommand);
		screen.formatChoice.setSelectedIndex(mode, true);
		screen.precisionField.setString(digits);
		command(screen.okFormatCommand);
	}

	protected void base(int index) throws InterruptedException {
		settings(() -> screen.baseChoice.setSelectedIndex(index, true));
	}

	protected void angle(int index) throws InterruptedException {
		settings(() -> screen.angleChoice.setSelectedIndex(index, true));
	}

	@SuppressWarnings("unchecked")
	protected Vector<Command> commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<Command>) m.invoke(screen);
	}
}
