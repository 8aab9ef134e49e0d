package com.sonyericsson.musicquiz;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the phone would: a phone folder under
 * user.home, keys through the emulator's display, the screen's state read back.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7;

	/** The folder that the phone sees as file:///root/ (root "c:" or "e:"). */
	static File root(File home, String root) {
		File f = new File(home, ".microemulator/filesystem/" + root);
		f.mkdirs();
		return f;
	}

	/** The application descriptor that the phone reads the MIDlet's properties from. */
	static File descriptor = new File("src/main/resources/MusicQuiz.jad");

	/** A new home folder whose phone holds the given number of tagged songs in c:/Music. */
	static File phoneWithSongs(int songs) throws Exception {
		File home = java.nio.file.Files.createTempDirectory("phone").toFile();
		for (int i = 0; i < songs; i++) Music.mp3(new File(root(home, "c:"), "Music/s" + i + ".mp3"), "Song " + i, "A" + i, "B" + i, "2000");
		return home;
	}

	/** Starts the MIDlet; locale null leaves microedition.locale unset; persistent keeps the record stores in files. */
	static void start(File home, String locale, boolean persistent) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		root(home, "c:");
		if (locale != null) System.setProperty("microedition.locale", locale);
		List<String> args = new ArrayList<String>();
		args.add("--impl");
		args.add("org.microemu.cldc.file.FileSystem");
		args.add("--resizableDevice");
		args.add("240");
		args.add("320");
		args.add("--propertiesjad");
		args.add(descriptor.getAbsolutePath());
		args.add("--appclassloader");
		args.add("system");
		if (persistent) {
			args.add("--rms");
			args.add("file");
		}
		args.add(MusicQuiz.class.getName());
		final String[] arguments = args.toArray(new String[0]);
		// startApp runs the splash before it returns, so the emulator starts in a thread of its own
		new Thread() {
			public void run() {
				Headless.main(arguments);
			}
		}.start();
		await(new Callable<Boolean>() {
			public Boolean call() {
				if (MusicQuiz.instance == null || !(Display.getDisplay(MusicQuiz.instance).getCurrent() instanceof QuizScreen)) return false;
				screen = (QuizScreen) Display.getDisplay(MusicQuiz.instance).getCurrent();
				return true;
			}
		}, 10);
	}

	/**
	 * A run in a JVM of its own, so that a test can start the program again afterwards: args are
	 * the home folder, the locale ("-" for none), then keys, "menu" to wait for the main menu and
	 * "loaded" to wait for all tracks, "screen:N" to wait for menu screen N. The record stores are kept in files.
	 */
	public static void main(String[] args) throws Exception {
		try {
			start(new File(args[0]), "-".equals(args[1]) ? null : args[1], true);
			for (int i = 2; i < args.length; i++) {
				if (args[i].equals("menu")) awaitMenu();
				else if (args[i].equals("loaded")) awaitLoaded();
				else if (args[i].startsWith("screen:")) awaitScreen(Integer.parseInt(args[i].substring(7)));
				else key(Integer.parseInt(args[i]));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	static void runBefore(File home, String locale, String... script) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-Djava.awt.headless=true");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Phone.class.getName());
		command.add(home.getPath());
		command.add(locale == null ? "-" : locale);
		command.addAll(java.util.Arrays.asList(script));
		Process run = new ProcessBuilder(command).inheritIO().start();
		if (run.waitFor() != 0) throw new AssertionError("the first run failed");
	}

	private static QuizScreen screen;

	static QuizScreen screen() {
		return screen;
	}

	static QuizMenuCanvas menu() {
		return (QuizMenuCanvas) get(screen(), "m_quizMenuTop");
	}

	static QuizGame game() {
		return (QuizGame) get(screen(), "m_quizTop");
	}

	/** The screen state: 0 splash, 1 menu, 2 game. */
	static int state() {
		return ((Integer) get(screen(), "m_state")).intValue();
	}

	static String message() {
		return screen().isMessageShown() ? (String) get(screen(), "m_message") : null;
	}

	/** True once the MIDlet has called notifyDestroyed and the emulator has left it. */
	static boolean exited() {
		return MIDletBridge.getCurrentMIDlet() != MusicQuiz.instance;
	}

	static void awaitExit() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return exited();
			}
		}, 10);
	}

	/** Presses and releases a key the way the emulator's keypad does, and waits until the screen has taken it. */
	static void key(int code) throws Exception {
		// a key that ends the program may do so before it is released, or before the display is asked for
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		if (exited()) return;
		final CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		// a key that ends the program is taken without the rest of the queue
		for (int i = 0; i < 100 && !handled.await(100, TimeUnit.MILLISECONDS); i++) {
			if (exited()) return;
		}
		if (handled.getCount() > 0) throw new AssertionError("the key was not taken");
		Thread.sleep(50);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) key(code);
	}

	/** Shows another screen over the quiz, as an incoming call does. */
	static void hide() throws Exception {
		Display.getDisplay(MusicQuiz.instance).setCurrent(new Form("call"));
		Thread.sleep(200);
	}

	static void show() throws Exception {
		Display.getDisplay(MusicQuiz.instance).setCurrent(screen);
		Thread.sleep(200);
	}

	/** Waits until the menu's main screen takes keys, after the splash and the first loading. */
	static void awaitMenu() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 1 && !screen().isLoadingTracks() && menu().getScreen() == 0
						&& ((Boolean) get(screen(), "m_inputEnabled")).booleanValue();
			}
		}, 30);
	}

	/** Waits until the menu shows the given screen. */
	static void awaitScreen(final int screen) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 1 && menu().getScreen() == screen;
			}
		}, 30);
	}

	/** Waits until all tracks have loaded and the menu's loaded/total counter has gone. */
	static void awaitLoaded() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 1 && !((Boolean) get(menu(), "showCounter")).booleanValue();
			}
		}, 60);
	}

	/** Waits until the game shows the given phase (0 title, taking keys; 1 question; 2 answer or summary). */
	static void awaitPhase(final int phase) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 2 && getInt(game(), "phase") == phase && (phase != 0 || !((Boolean) get(game(), "transitioning")).booleanValue());
			}
		}, 30);
	}

	/** Waits until the song of the question plays and its time runs. */
	static void awaitPlaying() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 2 && getInt(game(), "phase") == 1 && ((Long) get(game(), "startTime")).longValue() != 0;
			}
		}, 30);
	}

	/** The choice that holds the playing song's title, artist, album or year, as the player hears it. */
	static int rightChoice() {
		String answer = Library.getTracks()[getInt(game(), "currentSong")].getMetadata(getInt(game(), "currentField"));
		String[] choices = (String[]) get(game(), "choiceTitles");
		for (int i = 0; i < 5; i++) if (choices[i].equalsIgnoreCase(answer)) return i;
		throw new AssertionError(answer + " is not among the choices");
	}

	static void await(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	static Object get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object object, String name) {
		return ((Integer) get(object, name)).intValue();
	}
}
