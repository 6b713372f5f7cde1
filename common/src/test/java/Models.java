import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the tests of the three programs share: model files and waiting for a running model. */
public class Models {
	/** The README's example model. */
	public static String example() {
		return new File(System.getProperty("basedir"), "../example.jmcad").getPath();
	}

	/** Writes a model file into the working folder and returns its path. */
	public static String write(String name, String text) throws Exception {
		Files.writeString(new File(name).toPath(), text);
		return name;
	}

	/** The block of a document with this Id. */
	@SuppressWarnings("unchecked")
	public static <T> T block(java.awt.Container doc, String id) {
		for (Component c : doc.getComponents())
			if (((JMCADObject) c).Id.equals(id)) return (T) c;
		throw new AssertionError("no block " + id);
	}

	/** Waits until the condition holds, failing after 30 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}
}
