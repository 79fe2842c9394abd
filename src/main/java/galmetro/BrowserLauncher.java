/*
 * Tries three launchers in order: a command from the "browser" property, then Desktop.browse when
 * it is supported, then xdg-open. A bad URI is wrapped in IOException, so callers handle a single
 * exception type.
 */
package galmetro;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Otevre adresu v prohlizeci systemu. Systemova vlastnost "browser" urci prikaz prohlizece;
 * bez ni java.awt.Desktop, kde to jde, jinak xdg-open.
 */
public class BrowserLauncher {
    public static void openURL(String url) throws IOException {
        String cmd = System.getProperty("browser");
        if (cmd == null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try { Desktop.getDesktop().browse(new URI(url)); } catch (URISyntaxException e) { throw new IOException(e); }
        } else new ProcessBuilder(cmd != null ? cmd : "xdg-open", url).start();
    }
}
