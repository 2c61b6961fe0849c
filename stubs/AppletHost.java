// Stands in for the browser with the Java plug-in: hosts the applet Squidoku in a window.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * java --limit-modules java.desktop -cp target/classes AppletHost [name=value ...]
 * Applet parameters come from the command line; the code base (and document base) is
 * -Dcodebase=URL, by default the folder target/www/.
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
	final Map<String, String> params = new HashMap<>();
	final URL codeBase;
	volatile boolean active;

	AppletHost(String[] args) throws Exception {
		for (String a : args) {
			String[] kv = a.split("=", 2);
			params.put(kv[0].toLowerCase(), kv.length > 1 ? kv[1] : "");
		}
		String base = System.getProperty("codebase", new File("target/www").getAbsoluteFile().toURI().toString());
		codeBase = new URL(base.endsWith("/") ? base : base + "/");
	}

	public static void main(String[] args) throws Exception {
		Applet applet = open(args);
		((Frame) applet.getParent()).addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(applet);
				System.exit(0);
			}
		});
	}

	/**
	 * Shows the applet in its window, then calls init() and start().
	 */
	static Applet open(String[] args) throws Exception {
		AppletHost host = new AppletHost(args);
		Applet applet = (Applet) Class.forName("Squidoku").getDeclaredConstructor().newInstance();
		applet.setStub(host);
		Frame frame = new Frame("Squidoku");
		applet.setSize(512, 384);
		applet.setPreferredSize(new Dimension(512, 384));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		host.active = true;
		applet.start();
		return applet;
	}

	/**
	 * What closing the window does: stop() and destroy(), then the window goes.
	 */
	static void close(Applet applet) {
		((AppletHost) applet.getAppletContext()).active = false;
		applet.stop();
		applet.destroy();
		((Frame) applet.getParent()).dispose();
	}

	// AppletStub
	public boolean isActive() { return active; }
	/**
	 * Here the document base is the code base; a browser gives the address of the page holding the
	 * applet.
	 */
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// AppletContext: only audio clips are used
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	/**
	 * This stub gives null, where a browser returns an image for the URL.
	 */
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
