// Stand-in for the web services that iPAVGeoGrabber (four geo sources) and iPAddressViewer (update listing) call by fixed URL.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A small HTTP proxy on 127.0.0.1. The plug-ins keep their URLs; their JVM is pointed at this proxy
 * (see {@link #jvmOptions()}), and it answers each URL itself, computed from the data files
 * geo.tsv and uploads.tsv, read anew on every request. It never contacts another host.
 * <p>
 * Plain http requests come with the absolute URL in the request line. For https the client sends
 * CONNECT host:443; the stand-in answers 200 and then speaks TLS on that socket with its own
 * certificate, made once with the JDK's keytool into {@link #KEY_DIR} (outside the repo), where
 * the trust store for the client JVM lies too.
 */
public class WebStandIn {
	/** Password of the key store and of the trust store. */
	public static final String PASSWORD = "standin";
	/** Where the key store (standin.p12), its certificate (standin.pem) and truststore.p12 go. */
	public static final File KEY_DIR = new File(System.getProperty("java.io.tmpdir"), "web-standin-" + System.getProperty("user.name"));
	/** The names a source can be made to fail by: the four geo sources' yamlKeys and the update listing. */
	public static final List<String> SOURCES = Arrays.asList("ipTracker", "whatismyipaddress", "ipinfo", "hackertarget", "updates");

	private final ServerSocket serverSocket;
	private final File dataDir;
	private final Set<String> failing = ConcurrentHashMap.newKeySet();
	private final Thread acceptThread;
	private SSLContext sslContext;
	/** Where one line per request goes; null for none. */
	public volatile PrintStream log;

	private WebStandIn(int port, File dataDir) throws IOException {
		makeKeys();
		this.dataDir = dataDir != null ? dataDir : findDataDir();
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::acceptLoop, "web stand-in");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port); dataDir null = the default data folder. */
	public static WebStandIn start(int port, File dataDir) throws IOException {
		return new WebStandIn(port, dataDir);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	/** From now on the named source (see {@link #SOURCES}) answers HTTP 500. */
	public void failSource(String name) {
		failing.add(sourceName(name));
	}

	public void restoreSource(String name) {
		failing.remove(sourceName(name));
	}

	/** The trust store (PKCS12, password {@link #PASSWORD}) that holds the stand-in's certificate. */
	public File trustStore() {
		return new File(KEY_DIR, "truststore.p12");
	}

	/** The certificate in PEM form, e.g. for curl --cacert. */
	public File certificate() {
		return new File(KEY_DIR, "standin.pem");
	}

	public String jvmOptions() {
		return "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + getPort() + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + getPort()
				+ " -Djavax.net.ssl.trustStore=" + trustStore().getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD;
	}

	/**
	 * Sets the system properties of {@link #jvmOptions()} in this JVM. Call it before anything in
	 * the JVM uses SSL: the default SSL context reads the trust store once.
	 */
	public void pointThisJvmAtIt() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(getPort()));
		System.setProperty("javax.net.ssl.trustStore", trustStore().getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	/** Arguments: [PORT] [DATA_DIR] [--fail SOURCE]... ; runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = 0;
		File dataDir = null;
		List<String> fail = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--fail") && i + 1 < args.length) {
				fail.add(args[++i]);
			} else if (port == 0 && dataDir == null && args[i].matches("\\d+")) {
				port = Integer.parseInt(args[i]);
			} else {
				dataDir = new File(args[i]);
			}
		}
		WebStandIn standIn = start(port, dataDir);
		for (String name : fail) {
			standIn.failSource(name);
		}
		standIn.log = System.out;
		System.out.println("Web stand-in on 127.0.0.1:" + standIn.getPort());
		System.out.println("Data files: " + standIn.getDataDir().getAbsolutePath() + " (geo.tsv, uploads.tsv, read on every request)"
				+ (standIn.getDataDir().isDirectory() ? "" : ": MISSING, so every address is unknown and every listing empty"));
		System.out.println("Failing: " + (fail.isEmpty() ? "none (or as the data files say)" : String.join(", ", standIn.failing)));
		System.out.println("Certificate (PEM): " + standIn.certificate().getAbsolutePath());
		System.out.println("Trust store: " + standIn.trustStore().getAbsolutePath() + " (password " + PASSWORD + ")");
		System.out.println("JVM options: " + standIn.jvmOptions());
		standIn.acceptThread.join();
	}

	private static String sourceName(String name) {
		for (String source : SOURCES) {
			if (source.equalsIgnoreCase(name)) {
				return source;
			}
		}
		throw new IllegalArgumentException("No source " + name + "; the sources are " + SOURCES);
	}

	/** stubs/web under the working folder or the nearest folder above it that has one. */
	static File findDataDir() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File web = new File(dir, "stubs/web");
			if (web.isDirectory()) {
				return web;
			}
		}
		return new File("stubs/web");
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "web stand-in connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			String[] request = readRequest(s.getInputStream());
			if (request == null) {
				return;
			}
			if (request[0].equalsIgnoreCase("CONNECT")) {
				String host = request[1].replaceFirst(":\\d+$", "").toLowerCase();
				if (!host.equals("api.curseforge.com") && !host.equals("localhost")) {
					log("CONNECT " + request[1], 502);
					respond(s.getOutputStream(), 502, "text/plain", "The web stand-in does not serve https for " + host + "\n");
					return;
				}
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				try (SSLSocket tls = (SSLSocket) sslContext().getSocketFactory().createSocket(s, host, s.getPort(), true)) {
					tls.setUseClientMode(false);
					String[] inner = readRequest(tls.getInputStream());
					if (inner != null) {
						answer("https", host, inner[1], tls.getOutputStream());
					}
				}
			} else if (request[1].startsWith("http://")) {
				String rest = request[1].substring("http://".length());
				int slash = rest.indexOf('/');
				String host = (slash < 0 ? rest : rest.substring(0, slash)).replaceFirst(":\\d+$", "").toLowerCase();
				answer("http", host, slash < 0 ? "/" : rest.substring(slash), s.getOutputStream());
			} else {
				respond(s.getOutputStream(), 400, "text/plain", "The web stand-in is a proxy: send it absolute URLs\n");
			}
		} catch (Exception e) {
			if (log != null) {
				log.println("web stand-in: " + e);
			}
		}
	}

	/** Reads the request line and the headers (byte by byte, so nothing past them is consumed); gives {method, target}. */
	private static String[] readRequest(InputStream in) throws IOException {
		String requestLine = readLine(in);
		if (requestLine == null || requestLine.isEmpty()) {
			return null;
		}
		String line = readLine(in);
		while (line != null && !line.isEmpty()) {
			line = readLine(in);
		}
		String[] parts = requestLine.split(" ");
		return parts.length < 2 ? null : new String[] { parts[0], parts[1] };
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c = in.read();
		if (c == -1) {
			return null;
		}
		while (c != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
			c = in.read();
		}
		return line.toString();
	}

	/** Answers one request to host for target (path and query), in the format of the source it names. */
	private void answer(String scheme, String host, String target, OutputStream out) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		String source = null;
		String key = null;
		if (host.equals("www.ip-tracker.org") && path.equals("/locator/ip-lookup.php")) {
			source = "ipTracker";
			key = param(query, "ip");
		} else if (host.equals("whatismyipaddress.com") && path.startsWith("/ip/")) {
			source = "whatismyipaddress";
			key = path.substring("/ip/".length()).replace("/", "");
		} else if (host.equals("ipinfo.io") && path.endsWith("/geo")) {
			source = "ipinfo";
			key = path.substring(1, path.length() - "/geo".length());
		} else if (host.equals("api.hackertarget.com") && path.startsWith("/geoip")) {
			source = "hackertarget";
			key = param(query, "q");
		} else if (host.equals("api.curseforge.com") && path.equals("/servermods/files")) {
			source = "updates";
			key = param(query, "projectIds");
		}
		String url = scheme + "://" + host + target;
		if (source == null) {
			log("GET " + url, 404);
			respond(out, 404, "text/plain", "The web stand-in does not serve " + url + "\n");
			return;
		}
		List<String[]> rows = rows(source.equals("updates") ? "uploads.tsv" : "geo.tsv");
		boolean fail = failing.contains(source);
		for (String[] row : rows) {
			fail |= row[0].equals("fail") && row.length > 1 && row[1].equalsIgnoreCase(source);
		}
		if (fail) {
			log("GET " + url, 500);
			respond(out, 500, "text/plain", "The web stand-in was told to fail " + source + "\n");
			return;
		}
		log("GET " + url, 200);
		if (source.equals("updates")) {
			respond(out, 200, "application/json; charset=utf-8", uploads(rows, key == null ? "" : key));
		} else {
			respond(out, 200, source.equals("hackertarget") ? "text/plain; charset=utf-8" : source.equals("ipinfo") ? "application/json; charset=utf-8" : "text/html; charset=utf-8", geo(source, rows, key == null ? "" : key));
		}
	}

	/** One source's answer for the address: the row of the longest matching prefix, or that source's not-found answer. */
	private static String geo(String source, List<String[]> rows, String address) {
		String[] found = null;
		for (String[] row : rows) {
			if (!row[0].equals("fail") && !row[0].isEmpty() && address.startsWith(row[0]) && (found == null || row[0].length() > found[0].length())) {
				found = row;
			}
		}
		String city = found == null ? null : column(found, 1);
		String region = found == null ? null : column(found, 2);
		String country = found == null ? null : column(found, 3);
		// Each not-found answer has no country in it: the parser then takes the address as unknown,
		// counts one failure of the source and ends the search without a location.
		switch (source) {
		case "ipTracker":
			// The parser reads only the line with <th>Country:</th>, so the whole table is on it.
			return "<html>\n<head><title>IP Tracker: IP Address Lookup</title></head>\n<body>\n"
					+ (found == null ? "<p>No record was found for " + html(address) + ".</p>\n"
							: "<table class=\"lookup\"><tr><th>IP Address:</th><td>" + html(address) + "</td></tr><tr><th>Country:</th><td>" + html(country) + "&nbsp;</td></tr><tr><th>State:</th><td>" + html(region) + "</td></tr><tr><th>City Location:</th><td>" + html(city) + "</td></tr></table>\n")
					+ "</body>\n</html>\n";
		case "whatismyipaddress":
			return "<html>\n<head><title>IP Address Lookup</title></head>\n<body>\n"
					+ (found == null ? "<p>No details were found for " + html(address) + ".</p>\n"
							: "<table>\n<tr><th>IP:</th><td>" + html(address) + "</td></tr>\n<tr><th>Country:</th><td>" + html(country) + "</td></tr>\n<tr><th>State/Region:</th><td>" + html(region) + "</td></tr>\n<tr><th>City:</th><td>" + html(city) + "</td></tr>\n</table>\n")
					+ "</body>\n</html>\n";
		case "ipinfo":
			// The parser takes the country as valid only on a line ending in a comma, so a field follows it.
			return "{\n  \"ip\": \"" + json(address) + "\",\n"
					+ (found == null ? "" : "  \"city\": \"" + json(city) + "\",\n  \"region\": \"" + json(region) + "\",\n  \"country\": \"" + json(country) + "\",\n")
					+ "  \"readme\": \"answered by the web stand-in\"\n}\n";
		default:
			return found == null ? "No location was found for " + address + "\n"
					: "IP Address: " + address + "\nCountry: " + country + "\nState: " + region + "\nCity: " + city + "\n";
		}
	}

	/** The uploads of one project id, oldest first, as a JSON array on one line. */
	private static String uploads(List<String[]> rows, String projectId) {
		StringBuilder json = new StringBuilder("[");
		int id = 0;
		for (String[] row : rows) {
			if (row[0].equals("fail")) {
				continue;
			}
			id++;
			if (row[0].equals(projectId)) {
				if (json.length() > 1) {
					json.append(',');
				}
				json.append("{\"id\":").append(id).append(",\"name\":\"").append(json(column(row, 1)))
						.append("\",\"fileUrl\":\"").append(json(column(row, 4)))
						.append("\",\"gameVersion\":\"").append(json(column(row, 3)))
						.append("\",\"projectId\":").append(row[0].matches("\\d+") ? row[0] : "\"" + json(row[0]) + "\"")
						.append(",\"releaseType\":\"").append(json(column(row, 2))).append("\"}");
			}
		}
		return json.append(']').toString();
	}

	/** The rows of a data file, split at tabs and trimmed; blank lines and # comments left out. */
	private List<String[]> rows(String fileName) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File file = new File(dataDir, fileName);
		if (!file.isFile()) {
			return rows;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			String[] row = line.split("\t", -1);
			for (int i = 0; i < row.length; i++) {
				row[i] = row[i].trim();
			}
			rows.add(row);
		}
		return rows;
	}

	private static String column(String[] row, int i) {
		return i < row.length ? row[i] : "";
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private void log(String what, int status) {
		if (log != null) {
			log.println(what + " -> " + status);
		}
	}

	private static void respond(OutputStream out, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String reason = status == 200 ? "OK" : status == 500 ? "Internal Server Error" : status == 404 ? "Not Found" : status == 502 ? "Bad Gateway" : "Bad Request";
		String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	private synchronized SSLContext sslContext() throws Exception {
		if (sslContext == null) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(KEY_DIR, "standin.p12"))) {
				keyStore.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			sslContext = context;
		}
		return sslContext;
	}

	/**
	 * Makes KEY_DIR once with the JDK's keytool: the key pair (its certificate names
	 * api.curseforge.com, localhost and 127.0.0.1), the certificate as PEM and a trust store
	 * holding it. Made in a fresh folder and then renamed, so two JVMs starting at once are safe.
	 */
	private static synchronized void makeKeys() throws IOException {
		if (new File(KEY_DIR, "truststore.p12").isFile()) {
			return;
		}
		File dir = Files.createTempDirectory(KEY_DIR.getParentFile().toPath(), KEY_DIR.getName() + ".").toFile();
		keytool(dir, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=web stand-in", "-ext", "SAN=dns:api.curseforge.com,dns:localhost,ip:127.0.0.1",
				"-keystore", "standin.p12", "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool(dir, "-exportcert", "-rfc", "-alias", "standin", "-keystore", "standin.p12", "-storepass", PASSWORD, "-file", "standin.pem");
		keytool(dir, "-importcert", "-noprompt", "-alias", "standin", "-file", "standin.pem",
				"-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
		try {
			Files.move(dir.toPath(), KEY_DIR.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			// Another JVM made it first (or a broken one is there): use what is there.
			for (File file : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
			if (!new File(KEY_DIR, "truststore.p12").isFile()) {
				throw new IOException("Cannot make " + KEY_DIR + "; remove it and try again", e);
			}
		}
	}

	private static void keytool(File dir, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (process.waitFor() != 0) {
				throw new IOException("keytool " + args[0] + " failed: " + output);
			}
		} catch (InterruptedException e) {
			throw new IOException("keytool " + args[0] + " interrupted", e);
		}
	}
}
