import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** What the tests of the three programs share: model files and waiting for a running model. */
public class Models {
	/** The README's example model. */
	public static String example() {
		// The example sits one folder above basedir, which must be set as a system property.
		return new File(System.getProperty("basedir"), "../example.jmcad").getPath();
	}

	/** Writes a model file into the working folder and returns its path. */
	public static String write(String name, String text) throws Exception {
		// A relative name lands in the working folder, and an existing file there is overwritten.
		Files.writeString(new File(name).toPath(), text);
		return name;
	}

	/** The block of a document with this Id. */
	@SuppressWarnings("unchecked")
	public static <T> T block(java.awt.Container doc, String id) {
		// Every child is cast to JMCADObject, so a non-block child throws ClassCastException.
		for (Component c : doc.getComponents())
			if (((JMCADObject) c).Id.equals(id)) return (T) c;
		throw new AssertionError("no block " + id);
	}

	/** Waits until the condition holds, failing after 30 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		// The condition is tested before the deadline, so one that already holds returns at once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	/** Whether this process holds the file open. */
	public static boolean isOpen(String file) throws Exception {
		// toRealPath resolves links, so it compares with the descriptor targets, and it throws if
		// the file is missing.
		Path real = new File(file).toPath().toRealPath();
		// /proc/self/fd exists only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(real)) return true;
			} catch (Exception e) {
				// a descriptor closed while listing
			}
		return false;
	}

	public static <T> T find(Container c, Class<T> type) {
		return find(c, type, t -> true);
	}

	/** The first component of this class, in c or below it, that passes the test. */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// The search is depth first, so a match inside an earlier child wins over later
			// siblings.
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Waits for a shown dialog that holds a component of this class. */
	public static JDialog dialog(Class<?> holding) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor("a dialog with " + holding.getName(), () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, holding) != null) found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Presses the dialog's button with this text, without waiting for what the press opens. */
	public static void press(JDialog d, String text) {
		// The click runs on the event thread, so a modal dialog it opens cannot block the test. A
		// failed assertion is thrown on that thread, not the test's.
		SwingUtilities.invokeLater(() -> assertTrue(pressIn(d, text)));
	}

	static boolean pressIn(Container c, String text) {
		for (Component child : c.getComponents()) {
			// The button text must match exactly.
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				((JButton) child).doClick();
				return true;
			}
			if (child instanceof Container && pressIn((Container) child, text)) return true;
		}
		return false;
	}
}
