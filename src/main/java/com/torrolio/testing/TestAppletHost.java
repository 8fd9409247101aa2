package com.torrolio.testing;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Does the applet host's part for TestApplet: a window holding the applet, then init() and
 * start(). Closing the window stops and destroys the applet and exits.
 */
public class TestAppletHost {

	public static void main(String[] args) {
		final TestApplet applet = new TestApplet();
		Frame frame = new Frame("TestApplet");
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.add(applet);
		applet.init();
		applet.start();
		frame.setSize(1200, 850);
		frame.setVisible(true);
	}
}
