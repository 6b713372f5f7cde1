/*
 * Drives the JMCADRTS window: Open_Document adds a JMCADRTSDocument to its content pane, and the
 * tests work its controls on the Swing thread. They start and stop a run from the control block's
 * button and set a block's visual flag through its properties dialog. They also check the error
 * shown for a missing file and the windows opened from main's file chooser. A last test writes
 * through the device blocks to socat pty pairs read through RXTX. Modal dialogs are opened with
 * invokeLater, then found with Models.dialog and closed with Models.press.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.io.CommPortIdentifier;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** JMCADRTS's own open code (Open_Document) and its JMCADRTSDocument. */
public class JMCADRTSTest {

	static JMCADRTSDocument open(JMCADRTS rts, String file) {
		rts.Open_Document(file);
		// The document just opened is assumed to be the last component that Open_Document added to
		// the content pane.
		return (JMCADRTSDocument) rts.getContentPane().getComponent(rts.getContentPane().getComponentCount() - 1);
	}

	@Test
	public void exampleRunsFromItsControlBlock() throws Exception {
		JMCADRTS rts = new JMCADRTS();
		try {
			JMCADRTSDocument doc = open(rts, Models.example());
			assertTrue(rts.getTitle().endsWith(" - Example"));
			assertEquals(500, rts.getWidth());
			_control_calc run = Models.block(doc, "Run");
			_oscillograph scope = Models.block(doc, "Scope");
			SwingUtilities.invokeAndWait(run.bt::doClick);
			Models.waitFor("4 on the oscillograph", () -> scope.out[0] == 4);
			// stopped and started again at once, while the worker sleeps: one worker goes on
			SwingUtilities.invokeAndWait(() -> {
				// Two clicks with no pause stop and restart the run while the old worker may still
				// be sleeping, and workers() then checks that only one thread survives.
				run.bt.doClick(0);
				run.bt.doClick(0);
			});
			Models.waitFor("a single worker", () -> workers() == 1);
			assertTrue(doc.Document_isCalc());
			// Clearing the output makes the next 4 prove that the restarted worker produced it.
			scope.out[0] = 0;
			Models.waitFor("4 again", () -> scope.out[0] == 4);
			SwingUtilities.invokeAndWait(run.bt::doClick);
			assertFalse(doc.Document_isCalc());
		} finally {
			rts.dispose();
		}
	}

	/** Live calculation threads of JMCADRTSDocument. */
	static long workers() {
		// Calculation threads are recognised only by being instances of a class nested in
		// JMCADRTSDocument.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == JMCADRTSDocument.class).count();
	}

	@Test
	public void propertiesSetTheVisualFlag() throws Exception {
		JMCADRTS rts = new JMCADRTS();
		try {
			JMCADObject root = Models.block(open(rts, Models.example()), "Sqrt");
			// edit shows a modal dialog, so invokeAndWait would block here; the test finds the
			// dialog by its checkbox instead.
			SwingUtilities.invokeLater(root::edit);
			JDialog properties = Models.dialog(JCheckBox.class);
			SwingUtilities.invokeAndWait(Models.find(properties, JCheckBox.class)::doClick);
			Models.press(properties, "Ok");
			Models.waitFor("the visual flag", () -> root.isVisual);
		} finally {
			rts.dispose();
		}
	}

	@Test
	public void aMissingModelIsReportedAndNotMade() throws Exception {
		// The file is deleted first, so the later check shows that opening did not create it.
		File missing = new File("missing.jmcad");
		missing.delete();
		JMCADRTS rts = new JMCADRTS();
		try {
			SwingUtilities.invokeLater(() -> rts.Open_Document(missing.getPath()));
			Models.press(Models.dialog(JOptionPane.class), "OK");
			assertFalse(missing.exists());
		} finally {
			rts.dispose();
		}
	}

	@Test
	public void eachChosenModelOpensInAWindowOfItsOwn() throws Exception {
		File first = new File(Models.write("first.jmcad", "name = First\n\n[K = _const]\n"));
		File second = new File(Models.write("second.jmcad", "name = Second\n\n[K = _const]\n"));
		// main blocks in the modal file chooser, so it runs on its own thread while the test makes
		// the selection.
		new Thread(() -> JMCADRTS.main(new String[0])).start();
		JFileChooser chooser = Models.find(Models.dialog(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFiles(new File[] { first.getAbsoluteFile(), second.getAbsoluteFile() });
			chooser.approveSelection();
		});
		try {
			Models.waitFor("both models shown", () -> shown(" - First") && shown(" - Second"));
		} finally {
			// main made these windows, so they are found through Frame.getFrames and disposed
			// here.
			for (Frame f : Frame.getFrames()) if (f instanceof JMCADRTS) f.dispose();
		}
	}

	static boolean shown(String title) {
		for (Frame f : Frame.getFrames()) if (f instanceof JMCADRTS && f.isShowing() && f.getTitle().endsWith(title)) return true;
		return false;
	}

	/**
	 * A socat pty pair stands in for each device; the blocks open one end, the test reads the other.
	 * The names are short: RXTX overflows a buffer on a long port name.
	 */
	@Test
	public void deviceBlocksWriteTheirInputToThePort() throws Exception {
		String com = "/tmp/ttyS90", lpt = "/tmp/lp90";
		// These properties tell RXTX which paths it may list as ports, and they are set before any
		// block opens one.
		System.setProperty("gnu.io.rxtx.SerialPorts", com);
		System.setProperty("gnu.io.rxtx.ParallelPorts", lpt);
		// The pty links must exist before the streams below open their other ends.
		Process[] pairs = { socat(com, "/tmp/ttyS91"), socat(lpt, "/tmp/lp91") };
		JMCADRTS rts = new JMCADRTS();
		try (FileInputStream comEnd = new FileInputStream("/tmp/ttyS91"); FileInputStream lptEnd = new FileInputStream("/tmp/lp91")) {
			// K sends 65 to the serial block's TxD and K2 sends 66 to the parallel block's IN, so
			// each end should receive one byte with that value.
			JMCADRTSDocument doc = open(rts, Models.write("devices.jmcad", "time_sleep = 20\n\n"
					+ "[K = _const]\nvalue = 65\nout[0]{OUT} = Com TxD\n"
					+ "[Com = _dev_RS232]\nin[0]{TxD}\nout[0]{RxD}\nPortName = " + com + "\nBaudRate = 9600\nDataBits = 8\nStopBits = 1\nParity = NONE\n"
					+ "[K2 = _const]\nvalue = 66\nout[0]{OUT} = Lpt IN\n"
					+ "[Lpt = _dev_LPT]\nin[0]{IN}\nout[0]{OUT}\nPortName = " + lpt + "\n"
					+ "[Run = _control_calc]\n"));
			// calc_post runs block by block: Run's button is released after the ports are closed
			_control_calc run = Models.block(doc, "Run");
			doc.Document_Calc();
			try {
				Models.waitFor("bytes at the other ends", () -> {
					try {
						return comEnd.available() > 0 && lptEnd.available() > 0;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
			} finally {
				doc.Document_Calc_Stop();
				Models.waitFor("the ports to close", () -> !run.bt.isSelected());
			}
			// Reading after the stop works because the bytes are already buffered at the pty ends.
			assertEquals(65, comEnd.read());
			assertEquals(66, lptEnd.read());

			// settings the port refuses: each error is shown, and the port is free after the run
			JMCADRTSDocument bad = open(rts, Models.write("bad.jmcad", "[Com = _dev_RS232]\nPortName = " + com + "\nDataBits = 9\n[Run = _control_calc]\n"));
			_control_calc badRun = Models.block(bad, "Run");
			bad.Document_Calc();
			dismissError();
			bad.Document_Calc_Stop();
			dismissError();
			Models.waitFor("the end of the run", () -> !badRun.bt.isSelected());
			// Opening the port again with a 500 ms timeout shows that the failed run released it.
			CommPortIdentifier.getPortIdentifier(com).open("test", 500).close();
		} finally {
			rts.dispose();
			for (Process p : pairs) p.destroy();
		}
	}

	static void dismissError() throws Exception {
		JDialog error = Models.dialog(JOptionPane.class);
		Models.press(error, "OK");
		// Waiting until the dialog is gone keeps the next Models.dialog from finding the same one
		// again.
		Models.waitFor("the error to close", () -> !error.isShowing());
	}

	/** Starts a socat pty pair linked at the two paths and waits until it passes data. */
	static Process socat(String end, String other) throws Exception {
		// "-d -d" makes socat log its progress, and merging stderr lets the loop below read that
		// log.
		Process p = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + other).redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// The loop starts from an empty line, reads until socat reports its transfer loop, and
		// fails if the log ends first.
		for (String line = ""; !line.contains("starting data transfer loop"); line = log.readLine())
			if (line == null) throw new AssertionError("socat did not start");
		return p;
	}
}
