/*
 * Checks the plot, text, image and sub-model blocks of models written to files and opened with
 * JMCADRTCDocument.Document_Open. Plot tests run the model through JMCADRTCTest.run until a
 * condition holds, and curve judges a plot by painting the block into an off-screen image and
 * counting pixels of one exact colour. The last test only reads blocks back from the file, without
 * running.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The display blocks in a shown JMCADRTC document, under a display. */
public class DisplayBlocksTest {

	/** Pixels of the curve colour in the block's picture. */
	static int curve(JMCADObject block, Color color) {
		// The picture is the size of the block's panel_c and drawn by paint_info alone.
		BufferedImage im = new BufferedImage(block.panel_c.getWidth(), block.panel_c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		block.paint_info(g);
		g.dispose();
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++) if ((im.getRGB(x, y) & 0xFFFFFF) == color.getRGB() - 0xFF000000) n++;
		return n;
	}

	@Test
	public void plotsDrawWhileTheModelRuns() throws Exception {
		// Each plot's output feeds the next, so one constant drives a whole row of plots; the
		// second row does the same with a constant value.
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.write("plots.jmcad", "time_sleep = 20\n\n"
				+ "[C = _const]\nvalue = 1\nout[0]{OUT} = G1 IN\n"
				+ "[G1 = _graph1]\nposition = 0,0\nreal_time = true\nout[0]{OUT} = G2 IN\n"
				+ "[G2 = _graph1_gpu]\nposition = 200,0\nout[0]{OUT} = O1 IN\n"
				+ "[O1 = _oscillograph]\nposition = 0,120\nout[0]{OUT} = O2 IN\n"
				+ "[O2 = _oscillograph_gpu]\nposition = 200,120\nout[0]{OUT} = M IN0\n"
				+ "[C2 = _const]\nvalue = 0\nout[0]{OUT} = M IN1\n"
				+ "[M = _oscillograph_multi]\nposition = 0,240\ninputs = 2\n"
				// a constant signal has no range, and is drawn all the same
				+ "[K = _const]\nvalue = 3\nout[0]{OUT} = G3 IN\n"
				+ "[G3 = _graph1]\nposition = 400,0\nreal_time = true\nout[0]{OUT} = G4 IN\n"
				+ "[G4 = _graph1_gpu]\nposition = 600,0\nout[0]{OUT} = O3 IN\n"
				+ "[O3 = _oscillograph]\nposition = 400,120\nout[0]{OUT} = O4 IN\n"
				+ "[O4 = _oscillograph_gpu]\nposition = 600,120\nout[0]{OUT} = M2 IN0\n"
				+ "[K2 = _const]\nvalue = 3\nout[0]{OUT} = M2 IN1\n"
				+ "[M2 = _oscillograph_multi]\nposition = 400,240\ninputs = 2\n"));
		// Shown in a frame so the plots are laid out at real sizes.
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.getContentPane().add(doc);
			frame.setSize(820, 420);
			frame.setVisible(true);
		});
		_const c = Models.block(doc, "C");
		String[] ids = { "G1", "G2", "O1", "O2", "M", "G3", "G4", "O3", "O4", "M2" };
		// M2's two equal inputs share one line, drawn last in IN1's green
		Color[] colors = { Color.BLUE, Color.BLUE, Color.GREEN, Color.GREEN, Color.RED, Color.BLUE, Color.BLUE, Color.GREEN, Color.GREEN, Color.GREEN };
		try {
			JMCADRTCTest.run(doc, "curves in every plot", () -> {
				// the input steps up and down while the model runs
				c.sp.getModel().setValue(c.out[0] == 1 ? 2.0 : 1.0);
				// The condition stays false until every plot holds at least 20 pixels of its
				// colour.
				for (int i = 0; i < ids.length; i++) if (curve(Models.block(doc, ids[i]), colors[i]) < 20) return false;
				return true;
			});
		} finally {
			// The frame is disposed even when the run fails.
			frame.dispose();
		}
	}

	@Test
	public void tinyPlotsRun() throws Exception {
		// not shown, the plots take the size in the file: a grid step under one pixel
		JMCADRTCDocument doc = JMCADRTCDocument.Document_Open(Models.write("tiny.jmcad", "time_sleep = 5\n\n"
				+ "[K = _const]\nvalue = 2\nout[0]{OUT} = O IN\n[O = _oscillograph]\nwidth = 5\nheight = 5\nout[0]{OUT} = O2 IN\n"
				+ "[O2 = _oscillograph_gpu]\nwidth = 5\nheight = 5\n"));
		JMCADObject o2 = Models.block(doc, "O2");
		// The value 2 passes through both tiny plots to O2's output.
		JMCADRTCTest.run(doc, "2 through both plots", () -> o2.out[0] == 2);
	}

	@Test
	public void textImageAndSubModelFromAModelFile() throws Exception {
		// A 7 by 5 picture for the image block to read its size from.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File("pic.png"));
		String subModel = "[F = _docin]\nin[0]{Force}\n\n[W = _docin]\nin[0]{Mass}\n\n[S = _docout]\nout[0]{Speed}\n";
		Models.write("sub.jmcad", subModel);
		// a sub-model on the class path alone, outside the working folder
		File onClassPath = new File(Models.write("../classes/cp.jmcad", subModel));
		JMCADRTCDocument doc;
		try {
			doc = JMCADRTCDocument.Document_Open(Models.write("show.jmcad", "[T = _text]\ntext = Hello, model\nsize = 120\n"
					+ "[I = _image]\nimage = pic.png\n[D = _doc]\nmodel = sub.jmcad\n[D2 = _doc]\nmodel = cp.jmcad\n"));
		} finally {
			onClassPath.delete();
		}
		// Each block shows what its file lines set: the text, the picture's size, and the
		// sub-model's input and output names with one contact per input.
		assertEquals("Hello, model", ((_text) Models.block(doc, "T")).txt.getText());
		_image image = Models.block(doc, "I");
		assertEquals(7, image.w);
		assertEquals(5, image.h);
		_doc sub = Models.block(doc, "D");
		assertArrayEquals(new String[] { "Force", "Mass" }, sub.in_text);
		assertArrayEquals(new String[] { "Speed" }, sub.out_text);
		assertEquals(2, sub.panel_in.getComponentCount());
		// The sub-model found on the class path gives the same inputs.
		assertArrayEquals(new String[] { "Force", "Mass" }, ((_doc) Models.block(doc, "D2")).in_text);
	}
}
