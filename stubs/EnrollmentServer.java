// Stand-in for the enrollment server, a sign-in service of the platform. Run it with
// java stubs/EnrollmentServer.java [port] (default 8765): a POST to /enroll with a bearer token
// answers new client credentials, one without a token 401.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class EnrollmentServer {
	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/enroll", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			int status = !"POST".equals(exchange.getRequestMethod()) ? 405
				: (auth != null && auth.startsWith("Bearer ") && auth.length() > 7) ? 200 : 401;
			String body = (status == 200)
				? "{\"clientId\":\"device-" + UUID.randomUUID() + "\",\"clientSecret\":\"" + UUID.randomUUID() + "\"}"
				: "{\"error\":\"" + ((status == 401) ? "unauthorized" : "method not allowed") + "\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Enrollment stand-in on http://127.0.0.1:" + port + "/enroll");
	}
}
