package com.sonyericsson.musicquiz;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the phone would: a phone folder under
 * user.home, keys through the emulator's display, the screen's state read back.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The folder that the phone sees as file:///root/ (root "c:" or "e:"). */
	static File root(File home, String root) {
		File f = new File(home, ".microemulator/filesystem/" + root);
		f.mkdirs();
		return f;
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
		args.add(new File("src/main/resources/MusicQuiz.jad").getAbsolutePath());
		args.add("--appclassloader");
		args.add("system");
		if (persistent) {
			args.add("--rms");
			args.add("file");
		}
		args.add(MusicQuiz.class.getName());
		Headless.main(args.toArray(new String[0]));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return MusicQuiz.instance != null && Display.getDisplay(MusicQuiz.instance).getCurrent() instanceof QuizScreen;
			}
		}, 10);
	}

	static QuizScreen screen() {
		return (QuizScreen) Display.getDisplay(MusicQuiz.instance).getCurrent();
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

	/** Presses and releases a key the way the emulator's keypad does. */
	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) key(code);
	}

	/** Hides the quiz behind another screen, as an incoming call does, and shows it again after the pause. */
	static void hideAndShow(long millis) throws Exception {
		QuizScreen screen = screen();
		Display display = Display.getDisplay(MusicQuiz.instance);
		display.setCurrent(new Form("call"));
		Thread.sleep(millis);
		display.setCurrent(screen);
		Thread.sleep(150);
	}

	/** Waits until the menu's main screen takes keys, after the splash and the first loading. */
	static void awaitMenu() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return state() == 1 && !screen().inSettingsLoad() && menu().getScreen() == 0
						&& ((Boolean) get(screen(), "m_inputEnabled")).booleanValue();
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
