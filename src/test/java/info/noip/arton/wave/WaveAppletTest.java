/*
 * Tests the wave applet by building it in an unshown frame, finding its play toggle and drawing
 * canvas, and then driving them with synthetic mouse events, offscreen painting, direct calls to
 * reformat and real playback. Each test gets a fresh applet from open(), and close() disposes the
 * frame, so no test depends on state left by another.
 */
package info.noip.arton.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WaveAppletTest {
	WaveApplet applet;
	JFrame frame;
	JToggleButton playButton;
	Canvas canvas;

	@Before
	public void open() {
		applet = new WaveApplet();
		applet.init();
		frame = new JFrame("WaveApplet");
		frame.add(applet);
		frame.pack();
		// The toggle and canvas are found by type among the content pane's children, so tests keep
		// working if their order changes.
		for (Component c : applet.getContentPane().getComponents()) {
			if (c instanceof JToggleButton)
				playButton = (JToggleButton) c;
			else if (c instanceof Canvas)
				canvas = (Canvas) c;
		}
	}

	@After
	public void close() {
		frame.dispose();
	}

	@Test
	public void initBuildsPlayToggleCanvasAndSquareWave() {
		assertEquals("Play", playButton.getText());
		assertNotNull(canvas);
		// The array is all zeros except the two runs filled below.
		short[] expected = new short[WaveApplet.RES];
		for (int i = 1; i <= 38; i++)
			expected[i] = Short.MAX_VALUE;
		for (int i = 41; i <= 78; i++)
			expected[i] = Short.MIN_VALUE;
		assertArrayEquals(expected, applet.wave);
	}

	void mouse(int id, int x, int y) {
		canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Gives the x pixel at the centre of a sample's column. For example, with 8 pixels per sample,
	 * sample 10 gives (10.5 × 8) = 84.
	 */
	int middleOf(int sample) {
		return (int) ((sample + 0.5) * canvas.getWidth() / WaveApplet.RES);
	}

	@Test
	public void dragAfterPressSetsSampleUnderMouse() {
		// y 0 is the top of the canvas and maps to the maximum value, and the full height maps to
		// the minimum.
		mouse(MouseEvent.MOUSE_PRESSED, middleOf(10), 0);
		mouse(MouseEvent.MOUSE_DRAGGED, middleOf(10), canvas.getHeight());
		assertEquals(Short.MIN_VALUE, applet.wave[10]);
		// Points above or below the canvas are clamped to the extreme values, not rejected.
		mouse(MouseEvent.MOUSE_DRAGGED, middleOf(11), -20);
		mouse(MouseEvent.MOUSE_DRAGGED, middleOf(50), canvas.getHeight() + 20);
		assertEquals(Short.MAX_VALUE, applet.wave[11]);
		assertEquals(Short.MIN_VALUE, applet.wave[50]);
	}

	@Test
	public void dragWithoutPressAfterReleaseOrRightOfCanvasChangesNothing() {
		// The snapshot is taken first, so any change from the drags below fails the comparison.
		short[] before = applet.wave.clone();
		mouse(MouseEvent.MOUSE_DRAGGED, middleOf(10), canvas.getHeight());
		mouse(MouseEvent.MOUSE_PRESSED, middleOf(20), 0);
		mouse(MouseEvent.MOUSE_DRAGGED, canvas.getWidth() + 10, canvas.getHeight());
		mouse(MouseEvent.MOUSE_RELEASED, middleOf(20), 0);
		mouse(MouseEvent.MOUSE_DRAGGED, middleOf(30), canvas.getHeight());
		assertArrayEquals(before, applet.wave);
	}

	@Test
	public void paintDrawsWhiteCentreLineAndGreenWave() {
		int w = canvas.getWidth(), h = canvas.getHeight();
		// Painting into an image lets pixels be checked without showing a window.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		g.dispose();
		assertEquals(Color.WHITE.getRGB(), image.getRGB(middleOf(20), h / 2));
		assertEquals(Color.GREEN.getRGB(), image.getRGB(middleOf(20), 0));
		assertEquals(Color.GREEN.getRGB(), image.getRGB(middleOf(60), h - 1));
	}

	@Test
	public void reformatStretchesWaveIntoBigEndianBytes() {
		for (int i = 0; i < applet.wave.length; i++)
			applet.wave[i] = (short) (i * 300 - 12000);
		byte[] bytes = applet.reformat(1.5);
		assertEquals(240, bytes.length);
		for (int i = 0; i < 120; i++)
			assertEquals(applet.wave[(int) (i / 1.5)], (short) ((bytes[i * 2] << 8) | (bytes[i * 2 + 1] & 0xff)));
	}

	@Test
	public void playRecordsTheFourTones() throws Exception {
		File wav = new File("wave.wav");
		// Deleting the file first ensures the length read below comes from this run.
		wav.delete();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				playButton.doClick();
			}
		});
		assertTrue(playButton.isSelected());
		// The toggle clearing itself is the signal that playback ended, and the wait is capped at
		// about ten seconds.
		for (int i = 0; i < 100 && playButton.isSelected(); i++)
			Thread.sleep(100);
		assertFalse(playButton.isSelected());
		assertEquals(100 * 80 + 83 * 96 + 66 * 120 + 50 * 160, AudioSystem.getAudioInputStream(wav).getFrameLength());
	}

	@Test
	public void playFailureShowsErrorDialogAndResetsButton() throws Exception {
		// A format no line supports fails as a machine without a sound card does.
		applet.format = new AudioFormat(WaveApplet.RATE, 12, 1, true, true);
		// invokeLater keeps this thread free to find and close the dialog while the event thread
		// shows it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				playButton.doClick();
			}
		});
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					dialog = (JDialog) window;
		// If no dialog appeared, dialog is still null and this line fails the test with an
		// exception.
		assertEquals("error", dialog.getTitle());
		dialog.dispose();
		for (int i = 0; i < 100 && playButton.isSelected(); i++)
			Thread.sleep(100);
		assertFalse(playButton.isSelected());
	}
}
