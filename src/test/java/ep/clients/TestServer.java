package ep.clients;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A local HTTP server for the tests: keeps each multipart POST, answers FILE:<name>; GETs get 404. */
class TestServer {
	static class Upload {
		Map<String, List<String>> fields = new HashMap<>();
		String fileName;
		byte[] file;
	}

	HttpServer server;
	LinkedBlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Upload nextUpload() throws InterruptedException {
		return uploads.poll(20, TimeUnit.SECONDS);
	}

	void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(ex.getRequestMethod()) || type == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		Upload upload = new Upload();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(boundary)) {
			int sep = part.indexOf("\r\n\r\n");
			if (sep < 0) continue;
			String headers = part.substring(0, sep);
			String content = part.substring(sep + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\"")) {
				upload.fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				upload.file = content.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				upload.fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		uploads.add(upload);
		byte[] answer = ("FILE:stored_" + uploads.size() + "_" + upload.fileName).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}
}
