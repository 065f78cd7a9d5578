// Stand-in for the Alibaba OSS object store: an HTTP server on 127.0.0.1 serving <root>/<bucket>/<key> to the real OSS client.
package stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves GetObject (whole or "Range: bytes=a-b"), HEAD object metadata and ListObjects (prefix, marker,
 * max-keys) for the objects under a local folder. Path-style addressing; any signature is accepted.
 * Give the client the endpoint {@link #endpoint()}.
 */
public class OssStandIn implements Closeable {

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter ISO_DATE = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final Path root;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** Starts serving {@code root} on an ephemeral port of 127.0.0.1. */
	public OssStandIn(Path root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** The endpoint to give the OSS client, e.g. {@code http://127.0.0.1:40123}. */
	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath().substring(1);
			int slash = path.indexOf('/');
			String bucket = slash < 0 ? path : path.substring(0, slash);
			String key = slash < 0 ? "" : path.substring(slash + 1);
			Path bucketDir = root.resolve(bucket);
			ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
			if (bucket.isEmpty() || !Files.isDirectory(bucketDir)) {
				error(ex, "NoSuchBucket", "The specified bucket does not exist.");
			} else if (key.isEmpty()) {
				list(ex, bucketDir);
			} else if (!Files.isRegularFile(bucketDir.resolve(key))) {
				error(ex, "NoSuchKey", "The specified key does not exist.");
			} else {
				object(ex, bucketDir.resolve(key));
			}
		}
	}

	private void object(HttpExchange ex, Path file) throws IOException {
		long size = Files.size(file);
		long modified = Files.getLastModifiedTime(file).toMillis();
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
		// OSS sends the content's MD5 as the ETag. Here the ETag is the modification time and the
		// size in hex, so a 1024-byte file ends in -400, and the tag changes on a touch even when
		// the content does not.
		ex.getResponseHeaders().set("ETag", "\"" + Long.toHexString(modified) + "-" + Long.toHexString(size) + "\"");
		// Always application/octet-stream, unlike OSS, which returns the Content-Type stored with
		// the object.
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(size));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		long start = 0, end = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", 2);
			start = Long.parseLong(ab[0]);
			end = ab[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(ab[1]), size - 1);
		}
		boolean partial = range != null && start <= end;	// like OSS: an unsatisfiable range gets the whole object
		if (!partial) {
			start = 0;
			end = size - 1;
		} else {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		long length = end - start + 1;
		ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			for (int n; length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= n)
				out.write(buf, 0, n);
		}
	}

	private void list(HttpExchange ex, Path bucketDir) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String prefix = q.getOrDefault("prefix", "");
		String marker = q.getOrDefault("marker", "");
		// A delimiter parameter is not read, so no CommonPrefixes are grouped as OSS does. Every
		// matching key under the bucket is listed flat.
		int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "100"));
		List<Path> files;
		try (Stream<Path> walk = Files.walk(bucketDir)) {
			files = walk.filter(Files::isRegularFile)
					.filter(p -> key(bucketDir, p).startsWith(prefix) && key(bucketDir, p).compareTo(marker) > 0)
					.sorted((a, b) -> key(bucketDir, a).compareTo(key(bucketDir, b))).collect(Collectors.toList());
		}
		boolean truncated = files.size() > maxKeys;
		files = files.subList(0, Math.min(maxKeys, files.size()));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
		xml.append("<Name>").append(esc(bucketDir.getFileName().toString())).append("</Name><Prefix>")
				.append(esc(prefix)).append("</Prefix><Marker>").append(esc(marker)).append("</Marker><MaxKeys>")
				.append(maxKeys).append("</MaxKeys><Delimiter></Delimiter><IsTruncated>").append(truncated)
				.append("</IsTruncated>");
		if (truncated)
			xml.append("<NextMarker>").append(esc(key(bucketDir, files.get(files.size() - 1)))).append("</NextMarker>");
		for (Path p : files) {
			xml.append("<Contents><Key>").append(esc(key(bucketDir, p))).append("</Key><LastModified>")
					.append(ISO_DATE.format(Files.getLastModifiedTime(p).toInstant())).append("</LastModified><ETag>\"")
					.append(Long.toHexString(Files.getLastModifiedTime(p).toMillis())).append('-')
					.append(Long.toHexString(Files.size(p))).append("\"</ETag><Type>Normal</Type><Size>")
					.append(Files.size(p)).append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
		}
		send(ex, 200, xml.append("</ListBucketResult>").toString());
	}

	private void error(HttpExchange ex, String code, String message) throws IOException {
		send(ex, 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><RequestId>" + ex.getResponseHeaders().getFirst("x-oss-request-id")
				+ "</RequestId><HostId>127.0.0.1</HostId></Error>");
	}

	private static void send(HttpExchange ex, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static String key(Path bucketDir, Path file) {
		return bucketDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		return q;
	}

	private static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
