/*
 * Lets the user draw one cycle of an 80-sample waveform with the mouse and plays it back as mono
 * 16-bit PCM at four pitches. init builds the Swing components on the event thread, then seeds the
 * wave and fixes the audio format that play and reformat rely on. Drags on the canvas write into
 * the shared wave array and repaint it. The toggle button starts a background thread in which play
 * stretches that same array by each ratio and streams it to a sound line.
 */
package info.noip.arton.wave;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

public class WaveApplet extends JApplet {
	static final int RES = 80;
	/**
	 * At 16000 samples per second, an 80-sample cycle at ratio 1 repeats 200 times a second,
	 * giving a 200 Hz tone.
	 */
	static final int RATE = 16000;
	static final int QUANT_BITS = 16;
	/**
	 * Bytes per sample; this must stay QUANT_BITS / 8, because reformat writes exactly two bytes
	 * per sample.
	 */
	static final int QUANT = 2;

	boolean mouseListening;
	short[] wave = new short[RES];
	AudioFormat format;

	@Override
	public void init() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					initComponents();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Indices 1..38 go to the top and 41..78 to the bottom, while 0, 39, 40 and 79 stay zero,
		// so the starting square wave begins, crosses and ends at zero.
		Arrays.fill(wave, 1, 39, Short.MAX_VALUE);
		Arrays.fill(wave, 41, wave.length - 1, Short.MIN_VALUE);
		format = new AudioFormat(RATE, QUANT_BITS, 1, true, true);
	}
	
	// Stretches the wave by the given ratio into big-endian 16-bit PCM bytes.
	byte[] reformat(double ratio) {
		// Ratio 1.5 gives 120 output samples (240 bytes); output sample i reads wave[i / 1.5], so
		// 119 reads index 79.
		int cnt = (int) (wave.length * ratio);
		byte buff[] = new byte[cnt * QUANT];
		for (int i = 0; i < cnt; i++) {
			int index = (int) (i / ratio);
			if (index >= wave.length)
				index = wave.length - 1;
			// The high byte comes first because the format is built big-endian.
			buff[i * QUANT] = (byte) (wave[index] >> 8);
			buff[i * QUANT + 1] = (byte) wave[index];
		}
		return buff;
	}
	

	/**
	 * Each ratio lengthens the cycle and lowers the pitch: 200, about 167, about 133 and 100 Hz.
	 */
	static final double RATIOS[] = new double[] {1, 1.2, 1.5, 2.0};
	private JToggleButton playButton;
	private WaveCanvas waveCanvas;

	void play() throws LineUnavailableException {
		byte[][] buff = new byte[RATIOS.length][];
		for (int i = 0; i < RATIOS.length; i++)
			buff[i] = reformat(RATIOS[i]);
		
		DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, format);
		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(lineInfo);
		line.open(format);
		try {
			line.start();
			// Repeating each buffer 100 / ratio times keeps every tone near half a second: 100 ×
			// 80 = 8000 samples at ratio 1, and 66 × 120 = 7920 at ratio 1.5.
			for (int i = 0; i < buff.length; i++)
				for (int j = 0; j < (int) (100.0 / RATIOS[i]); j++)
					line.write(buff[i], 0, buff[i].length);
			// drain blocks until the queued audio has played, so stop does not cut off the tail;
			// close in finally releases the line even when a write throws.
			line.drain();
			line.stop();
		} finally {
			line.close();
		}
	}

	class WaveCanvas extends Canvas {
		@Override
		public void paint(Graphics g) {
			g.setColor(Color.WHITE);
			int center_y = getHeight() / 2;
			g.drawLine(0, center_y, getWidth(), center_y);
			
			g.setColor(Color.GREEN);
			// Pixels per sample across the width, and pixels per sample unit, so the full short
			// range spans the canvas height with zero on the centre line.
			double xoff = (double) getWidth() / wave.length;
			double yoff = getHeight() / 65535.0;
			int oldy = center_y - (int) (wave[0] * yoff);
			for (int i = 1; i < wave.length; i++) {
				int y = center_y - (int) (wave[i] * yoff);
				g.drawLine((int) ((i - 1) * xoff), oldy, (int) (i * xoff), y);
				oldy = y;
			}
			
		}
		
		
		
		// Sets the sample under the mouse position from its vertical position.
		void repoint(int mousex, int mousey) {
			double xoff = (double) wave.length / getWidth();
			double yoff = 65535.0 / getHeight();

			// Maps the pixel back to a sample index, e.g. x 160 on a 321-pixel canvas gives 160 ×
			// 80 / 321 ≈ 39.9, which becomes 39.
			int mx = (int) (xoff * mousex);
			if (mx >= 0 && mx < wave.length) {
				// The inverse of paint: the top edge gives Short.MAX_VALUE. Heights above or below
				// the canvas are clamped to the short range.
				wave[mx] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Short.MAX_VALUE - (mousey * yoff)));
				repaint();
			}
		}

	}

	private void initComponents() {
		playButton = new JToggleButton();
		waveCanvas = new WaveCanvas();

		playButton.setText("Play");
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				playButtonActionPerformed(evt);
			}
		});

		waveCanvas.setBackground(new Color(0, 0, 0));
		waveCanvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				waveCanvasMousePressed(evt);
			}
			@Override
			public void mouseReleased(MouseEvent evt) {
				waveCanvasMouseReleased(evt);
			}
		});
		waveCanvas.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent evt) {
				waveCanvasMouseDragged(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(waveCanvas,
												GroupLayout.DEFAULT_SIZE, 321,
												Short.MAX_VALUE)
										.addComponent(playButton))
						.addContainerGap(22, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap().addComponent(playButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(waveCanvas, GroupLayout.PREFERRED_SIZE,
								129, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(130, Short.MAX_VALUE)));
	}

	// Plays off the event thread, so the window stays live and the button shows selected while
	// playing; a click that deselects the button starts nothing.
	private void playButtonActionPerformed(ActionEvent evt) {
		if (!playButton.isSelected())
			return;
		new Thread(new Runnable() {
			public void run() {
				try {
					play();
				} catch (final Exception e) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(WaveApplet.this, e, "error", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				// Runs after success or error alike, so the button is always released and can
				// start playback again.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						playButton.setSelected(false);
					}
				});
			}
		}).start();
	}

    private void waveCanvasMousePressed(MouseEvent evt) {
    	// Only drags that follow a press on the canvas edit the wave; a plain click sets no
    	// sample.
    	mouseListening = true;
    }

    private void waveCanvasMouseReleased(MouseEvent evt) {
    	mouseListening = false;
    }

    private void waveCanvasMouseDragged(MouseEvent evt) {
    	if (mouseListening)
    		waveCanvas.repoint(evt.getX(), evt.getY());
    }

}
