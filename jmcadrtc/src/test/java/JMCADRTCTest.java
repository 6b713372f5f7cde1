/*
 * Opens models through JMCADRTCDocument.Document_Open, either the bundled example or text written
 * by Models.write, and checks block outputs after a calculation run. A model's text holds header
 * keys such as time_sleep, then one "[Id = _type]" section per block with its settings and
 * "out[i]{PORT} = Target INPUT" links. The run helper starts the calculation, polls block outputs
 * through Models.waitFor until a condition holds, and then stops it again. Models.block looks
 * blocks up by id.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/** JMCADRTC's own open and run code: JMCADRTCDocument.Document_Open and Document_Calc. */
public class JMCADRTCTest {

	/**
	 * Document_Calc_Stop sits in the finally block, so a wait that fails still stops the
	 * calculation before the next test opens its own document.
	 */
	static void run(JMCADRTCDocument doc, String what, java.util.function.BooleanSupplier done) throws Exception {
		doc.Document_Calc();
		try {
			Models.waitFor(what, done);
		} finally {
			doc.Document_Calc_Stop();
		}
	}

	@Test
	public void exampleDeliversTheRootToTheOscillograph() throws Exception {
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.example());
		assertFalse(Models.isOpen(Models.example()));
		assertEquals(4, doc.getComponentCount());
		assertEquals("Example", doc.doc_name);
		_oscillograph scope = Models.block(doc, "Scope");
		run(doc, "4 on the oscillograph", () -> scope.out[0] == 4);
	}

	@Test
	public void computeBlocksThroughAModelFile() throws Exception {
		StringBuilder bits = new StringBuilder();
		// These eight links are appended directly after "bit = 8" in the Bits section, so they are
		// Bits links: Bits out[i] feeds Word INi.
		for (int i = 0; i < 8; i++) bits.append("out[" + i + "]{OUT" + i + "} = Word IN" + i + "\n");
		// The first chain runs hypot(3,4)=5, cbrt(-8)=-2, the sign branch, exp or invert, then
		// square, root, cube and pow with D=2 to get 8^2=64. That value is split into bits and
		// rebuilt, and Crane's 0.5 gives 32. The second chain is K=5 through Var into Sq2, which
		// gives 25.
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.write("compute.jmcad", "time_sleep = 5\n\n"
				+ "[A = _const]\nvalue = 3\nout[0]{OUT} = Hyp X\n[B = _const]\nvalue = 4\nout[0]{OUT} = Hyp Y\n[Hyp = _hypot]\n"
				+ "[C = _const]\nvalue = -8\nout[0]{OUT} = Cbrt X\n[Cbrt = _cbrt]\nout[0]{OUT} = Sign IN\n"
				+ "[Sign = _branching_sign]\nout[0]{OUT1} = Exp IN\nout[1]{OUT2} = Inv IN\n[Exp = _exp]\n"
				+ "[Inv = _invert]\nout[0]{OUT} = Sqr X\n[Sqr = _sqr]\nout[0]{OUT} = Sqrt X\n[Sqrt = _sqrt]\nout[0]{OUT} = Cube X\n"
				+ "[Cube = _sqr3]\nout[0]{OUT} = Pow X\n[D = _const]\nvalue = 2\nout[0]{OUT} = Pow Y\n[Pow = _pow]\nout[0]{OUT} = Bits IN\n"
				+ "[Bits = _bit_from]\nbit = 8\n" + bits + "[Word = _bit_to]\nbit = 8\nout[0]{OUT} = Crane IN\n"
				+ "[Crane = _control_scale_crane]\nvalue = 0.5\n"
				+ "[K = _const]\nvalue = 5\nout[0]{OUT} = Var IN\n[Var = _var]\nout[0]{OUT} = Sq2 X\n[Sq2 = _sqr]\n"));
		JMCADObject crane = Models.block(doc, "Crane"), sq2 = Models.block(doc, "Sq2");
		// Only the last block of each chain is polled, because the blocks before it already hold
		// their values once it does.
		run(doc, "the ends of both chains", () -> crane.out[0] == 32 && sq2.out[0] == 25);
		String[] ids = { "Hyp", "Cbrt", "Exp", "Inv", "Sqr", "Sqrt", "Cube", "Pow", "Word", "Var" };
		double[] expected = { 5, -2, 1, 2, 4, 2, 8, 64, 64, 5 };
		// A tolerance of 1e-9 absorbs rounding in results such as cbrt(-8) and hypot.
		for (int i = 0; i < ids.length; i++) assertEquals(expected[i], ((JMCADObject) Models.block(doc, ids[i])).out[0], 1e-9, ids[i]);
		// A negative input goes to Sign's second output and leaves 0 on the first. Exp therefore
		// gets e^0=1, and Inv turns -2 into 2.
		assertArrayEquals(new double[] { 0, -2 }, ((JMCADObject) Models.block(doc, "Sign")).out);
		// 64 is 2^6, so only index 6 is set; bit 0 is the first element.
		assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0, 1, 0 }, ((JMCADObject) Models.block(doc, "Bits")).out);
	}

	@Test
	public void aLoopWaitsForItsNextInput() throws Exception {
		// Word's output comes back to its IN0 through V; IN1 comes from K on the next tick
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.write("loop.jmcad", "time_sleep = 5\n\n"
				+ "[K = _const]\nvalue = 1\nout[0]{OUT} = Word IN1\n[V = _var]\nout[0]{OUT} = Word IN0\n"
				+ "[Word = _bit_to]\nbit = 2\nout[0]{OUT} = V IN\n[Run = _control_calc]\n"));
		JMCADObject v = Models.block(doc, "V");
		_control_calc run = Models.block(doc, "Run");
		// The K link to IN1 carries weight 2, as index 6 carried 64 above, so with K=1 the first
		// word that reaches V through IN1 is 2.
		run(doc, "the word back in V", () -> v.out[0] == 2);
		// the run ends through calc_post
		Models.waitFor("the end of the run", () -> !run.bt.isSelected());
	}

	@Test
	public void visualModeShowsEachBlocksSavedFlag() throws Exception {
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.write("visual.jmcad",
				"[Root = _sqrt]\nvisual = true\nposition_visual = 5,6\nsize_visual = 36,36\n[Scope = _oscillograph]\nvisual = false\n"));
		doc.Document_setVisual(true);
		JMCADObject root = Models.block(doc, "Root"), scope = Models.block(doc, "Scope");
		assertTrue(root.isVisible());
		assertEquals(new Point(5, 6), root.getLocation());
		assertFalse(scope.isVisible());
	}
}
