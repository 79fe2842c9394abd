/*
 * Class loader that starts with no URLs and gains jars through addJars. fetch copies each jar into
 * a local cache directory, and the copy is what gets loaded. The copy is refreshed only when the
 * server reports a newer one.
 */
package ixsarex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Tridy z jar souboru serveru; jary se stahuji (pres proxy) do adresare cache a obnovuji, je-li na serveru novejsi
*/
public class XClassLoader extends URLClassLoader {
	URL base;
	Proxy proxy;

	/** @param base adresa, vuci ktere se berou jmena jaru
	@param parent null: zavadec tohoto programu
	*/
	public XClassLoader(String base, ClassLoader parent, String proxyHost, int proxyPort) {
		super(new URL[0], parent != null ? parent : XClassLoader.class.getClassLoader());
		this.base = IxsaRex.getURL(base);
		proxy = IxsaRex.proxy(proxyHost, proxyPort);
	}

	/** @param context null: adresa z konstruktoru
	@param jars jmena jaru oddelena carkou
	*/
	public void addJars(URL context, String jars) {
		String[] names = Utils.strTokenize(jars, ",");
		for (int i = 0; names != null && i < names.length; i++) {
			URL u = null;
			try {
				// Names resolve against context or base. A malformed name leaves u null, so
				// nothing is added.
				u = new URL(context != null ? context : base, names[i].trim());
				addURL(fetch(u, proxy).toURI().toURL());
			} catch (IOException e) {
				System.out.println("XClassLoader: " + e);
				// A failed download falls back to loading from the remote URL itself.
				if (u != null) addURL(u);
			}
		}
	}

	/** Obnovi cache/jcl.jar ze serveru; chybejici soubor na serveru nevadi
	*/
	public static void checkJCLUpdate(String jarUrl) {
		try {
			fetch(new URL(jarUrl), IxsaRex.proxy(IxsaRex.useProxy, IxsaRex.useProxyPort));
		} catch (IOException e) {
			System.out.println("JCL: " + e);
		}
	}

	static File fetch(URL u, Proxy proxy) throws IOException {
		// Cached under "cache" in the working directory, named by the last path segment.
		File f = new File("cache", new File(u.getPath()).getName());
		URLConnection c = u.openConnection(proxy);
		if (f.exists()) c.setIfModifiedSince(f.lastModified());
		try (InputStream in = c.getInputStream()) {
			// Copies when the cache lacks the file or the server time is newer, then stamps the
			// server time on the copy. With no server time (0), an existing copy is kept.
			if (!f.exists() || c.getLastModified() > f.lastModified()) {
				f.getParentFile().mkdirs();
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (c.getLastModified() > 0) f.setLastModified(c.getLastModified());
			}
		}
		return f;
	}
}
