/*
 * STAND-IN for the outside page transcoder that com.rennozo.init.VideoUrlResolver wraps page links
 * into (the real service can't be had here): a small working replacement written from what the
 * client calls. It listens on loopback only and answers one call, h2wdisplay.php?u=<url>: it
 * fetches that page (following redirects) and returns it simplified as UTF-8 HTML made with
 * htmlcleaner: scripts, styles, frames, plug-ins and comments dropped, style and on* attributes
 * removed, links and images made absolute against the page's address. A page that can't be
 * fetched, or isn't HTML, answers 502; a missing or non-http u answers 400.
 * The client finds it through the system property rennozo.h2w.url (its base URL).
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.rennozo.stub.TranscoderStub
 * [-Drennozo.stub.h2w.port=8091] (the default).
 */
package com.rennozo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

public class TranscoderStub implements HttpHandler {

	public static final int DEFAULT_PORT = 8091;

	private static final String DROPPED = "script,style,link,meta,noscript,iframe,frame,frameset,object,embed,applet";
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	private final HttpServer server;
	private final ExecutorService executor;

	private TranscoderStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the stand-in on a loopback port (0 picks a free one). */
	public static TranscoderStub start(int port) throws IOException {
		return new TranscoderStub(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("rennozo.stub.h2w.port",
				String.valueOf(DEFAULT_PORT)));
		System.out.println("Page transcoder stand-in listening on " + start(port).baseUrl());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!"/h2wdisplay.php".equals(ex.getRequestURI().getPath())) {
				answer(ex, 404, "no such page");
				return;
			}
			String u = param(ex.getRequestURI().getRawQuery(), "u");
			if (u == null || !(u.startsWith("http://") || u.startsWith("https://"))) {
				answer(ex, 400, "u must be an http address");
				return;
			}
			String page;
			try {
				page = transcode(u);
			} catch (IOException e) {
				page = null;
			}
			if (page == null) {
				answer(ex, 502, "can't load " + u);
			} else {
				answer(ex, 200, page);
			}
		} finally {
			ex.close();
		}
	}

	/** The simplified page, or null when u answers no HTML. */
	private static String transcode(String u) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		c.setInstanceFollowRedirects(true);
		int code = c.getResponseCode();
		String type = c.getContentType();
		if (code != 200 || (type != null && type.toLowerCase().indexOf("html") < 0
				&& type.toLowerCase().indexOf("xml") < 0)) {
			c.disconnect();
			return null;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		try {
			in.transferTo(body);
		} finally {
			in.close();
		}
		byte[] data = body.toByteArray();
		String html = new String(data, charset(type, data));

		HtmlCleaner cleaner = new HtmlCleaner();
		CleanerProperties props = cleaner.getProperties();
		props.setPruneTags(DROPPED);
		props.setOmitComments(true);
		props.setOmitDoctypeDeclaration(true);
		props.setOmitXmlDeclaration(true);
		TagNode root = cleaner.clean(html);
		URL base = c.getURL();
		TagNode baseTag = root.findElementByName("base", true);
		if (baseTag != null && baseTag.getAttributeByName("href") != null) {
			base = new URL(base, baseTag.getAttributeByName("href"));
			baseTag.removeFromTree();
		}
		for (TagNode n : root.getAllElements(true)) {
			for (String name : new ArrayList<String>(n.getAttributes().keySet())) {
				String value = n.getAttributeByName(name);
				if (name.equals("style") || name.startsWith("on")) {
					n.removeAttribute(name);
				} else if ((name.equals("href") || name.equals("src")) && !value.startsWith("#")) {
					try {
						n.setAttribute(name, new URL(base, value).toString());
					} catch (IOException e) {
						n.removeAttribute(name);
					}
				}
			}
		}
		TagNode head = root.findElementByName("head", false);
		if (head != null) {
			TagNode meta = new TagNode("meta");
			meta.setAttribute("http-equiv", "Content-Type");
			meta.setAttribute("content", "text/html; charset=utf-8");
			head.insertChild(0, meta);
		}
		return new SimpleHtmlSerializer(props).getAsString(root, "utf-8");
	}

	/** The page's charset: the header's, else a meta tag's near the top, else UTF-8. */
	private static Charset charset(String type, byte[] data) {
		String top = new String(data, 0, Math.min(data.length, 2048), StandardCharsets.ISO_8859_1);
		for (String s : new String[] { type, top }) {
			Matcher m = CHARSET.matcher(s == null ? "" : s);
			if (m.find()) {
				try {
					return Charset.forName(m.group(1));
				} catch (RuntimeException e) {
					// an unknown name: try the next source
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		if (status != 200) {
			text = "<html><head><title>" + status + "</title></head><body><p>" + text.replace("&", "&amp;")
					.replace("<", "&lt;") + "</p></body></html>";
		}
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
