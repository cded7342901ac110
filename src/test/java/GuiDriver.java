import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// Drives the program's real windows for the tests: start, clicks, file choosers and message boxes.
// Every wait is bounded, so that a window that never comes fails the test.
public abstract class GuiDriver {
	static final long WAIT= 10000;
	@Rule public TemporaryFolder tmp= new TemporaryFolder();

	@After public void closeWindows() throws Exception {
		edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	/** Starts the program as a user does, java ImageZoom param, and waits for its first paint. */
	static ImageZoom start(int param) throws Exception {
		ImageZoom.main(new String[] { ""+param });
		ImageZoom z= find(ImageZoom.class);
		waitUntil(() -> z.startFlag == 1);
		return z;
	}

	static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	/** Runs r on the event thread without waiting for it: for a click that opens a modal window. */
	static CountDownLatch later(Runnable r) {
		CountDownLatch done= new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> { try { r.run(); } finally { done.countDown(); } });
		return done;
	}

	static void await(CountDownLatch done) throws Exception {
		assertTrue("a modal window is still open", done.await(WAIT, TimeUnit.MILLISECONDS));
	}

	static void waitUntil(BooleanSupplier c) throws Exception {
		boolean[] ok= new boolean[1];
		for (long end= System.currentTimeMillis() + WAIT; ; Thread.sleep(50)) {
			edt(() -> ok[0]= c.getAsBoolean());
			if (ok[0]) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** The first showing component of class c in any window, waited for. */
	static <T extends Component> T find(Class<T> c) throws Exception {
		Component[] found= new Component[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) { if ((found[0]= search(w, c)) != null) return true; }
			return false;
		});
		return c.cast(found[0]);
	}

	static Component search(Component p, Class<?> c) {
		if (!p.isShowing()) return null;
		if (c.isInstance(p)) return p;
		if (p instanceof Container) {
			for (Component k : ((Container) p).getComponents()) {
				Component f= search(k, c);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Answers the open file chooser with f, or cancels it when f is null. */
	static void choose(File f) throws Exception {
		JFileChooser ch= find(JFileChooser.class);
		edt(() -> {
			if (f == null) { ch.cancelSelection(); }
			else { ch.setSelectedFile(f);  ch.approveSelection(); }
		});
	}

	/** Answers the open message or input box with input, and returns its message. */
	static Object answer(Object input) throws Exception {
		JOptionPane p= find(JOptionPane.class);
		edt(() -> { p.setInputValue(input);  p.setValue(JOptionPane.OK_OPTION); });
		return p.getMessage();
	}

	static void mouse(Component c, int id, int x, int y, int button) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, button));
	}

	/** The pixels of a picture as 0xRRGGBB, row by row. */
	static int[] pixels(Image im) throws Exception {
		PixelGrabber pg= new PixelGrabber(im, 0, 0, -1, -1, true);
		pg.grabPixels();
		int[] p= (int[]) pg.getPixels();
		for (int i=0; i<p.length; i++) { p[i]&= 0xffffff; }
		return p;
	}

	static boolean has(int[] pixels, int rgb) {
		for (int p : pixels) { if (p == rgb) return true; }
		return false;
	}
}
