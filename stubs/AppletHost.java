// Stand-in for the browser's applet host, which no longer runs on current Java; not part of the program.
// It does only the host's part: document base and code base are the current folder, then init() and start().
// Run from the project's root after the build:  java -cp target/classes stubs/AppletHost.java
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class AppletHost {
	@SuppressWarnings("removal")
	public static void main(String[] arg) throws Exception {
		URL base= new File(".").getCanonicalFile().toURI().toURL();
		ImageZoom applet= new ImageZoom();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		JFrame frame= new JFrame("ImageZoom (applet)");
		frame.getContentPane().add(applet);
		frame.setSize(700, 450);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
