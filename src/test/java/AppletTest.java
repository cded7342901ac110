/*
 * Runs ImageZoom as an applet inside a plain frame. Its hand-made stub gives the folder two levels
 * above the working directory as both document base and code base. The test checks that pictures 0
 * and 4 load from there, and that the last picture button draws a picture with pure blue and pure
 * magenta pixels.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

import org.junit.Test;

@SuppressWarnings("removal")
public class AppletTest extends GuiDriver {

	@Test public void appletReadsPicturesFromItsDocumentBaseAndDrawsThePattern() throws Exception {
		// getCanonicalFile resolves the two parent steps, so the URL carries no dots.
		URL root= new File("../..").getCanonicalFile().toURI().toURL();
		ImageZoom.appletMode= 1;
		ImageZoom z= new ImageZoom();
		edt(() -> {
			z.setStub(new AppletStub() {
				public boolean isActive() { return true; }
				public URL getDocumentBase() { return root; }
				public URL getCodeBase() { return root; }
				public String getParameter(String name) { return null; }
				public AppletContext getAppletContext() { return null; }
				public void appletResize(int width, int height) { }
			});
			z.init();
			JFrame frame= new JFrame();
			frame.add(z);
			frame.setSize(700, 450);
			frame.setVisible(true);
		});
		waitUntil(() -> z.startFlag == 1);
		assertNotNull(z.imgS[0]);
		assertNotNull(z.imgS[4]);
		edt(z.rb1[z.NIMG-1]::doClick);
		int[] p= pixels(z.img);
		assertTrue(has(p, 0x0000ff) && has(p, 0xff00ff));
	}
}
