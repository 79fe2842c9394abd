/*
 * Extends HTTPS trust for the whole JVM. When server.cer exists, it loads the JRE's cacerts
 * keystore, adds each certificate from the file and installs a TLS context built from that
 * keystore as the default for SSLContext and HttpsURLConnection. Without the file the constructor
 * changes nothing.
 */
package freelance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** HTTPS: k certifikatum, kterym duveruje JRE, prida certifikat(y) serveru
ze souboru server.cer v pracovnim adresari (je-li tam)
*/
public class SSL {
	public SSL() throws Exception {
		File cer = new File("server.cer");
		if (!cer.exists()) {
			return;
		}
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
			// A null password loads the entries without checking the keystore's integrity.
			ks.load(in, null);
		}
		try (InputStream in = new FileInputStream(cer)) {
			int i = 0;
			// The file may hold several certificates; each gets its own alias: server0, server1
			// and so on.
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				ks.setCertificateEntry("server" + i++, c);
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// Both defaults are set because HttpsURLConnection keeps its own socket factory apart from
		// SSLContext's default.
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}
}
