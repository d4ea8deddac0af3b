// The applet host's part, as a browser's Java plug-in or appletviewer does it, and no more:
// init() off the event thread, then the applet shown in a window and start() called.
// Run against the built classes: java -cp target/classes examples/AppletViewer.java
import java.awt.EventQueue;

import javax.swing.JFrame;

import info.noip.arton.wave.WaveApplet;

public class AppletViewer {
	public static void main(String[] args) {
		final WaveApplet applet = new WaveApplet();
		applet.init();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("WaveApplet");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setVisible(true);
				applet.start();
			}
		});
	}
}
