// Stand-in for the albums' track host, which cannot be had here: a small HTTP server on 127.0.0.1
// that serves the files under stubs/tracks/ with an audio content type, and 404 for what it lacks.
// Run from the project's root: java stubs/TrackServer.java [port] (8471, which the albums name,
// by default).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TrackServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8471;
		Path root = Paths.get("stubs", "tracks").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if(file.startsWith(root) && Files.isRegularFile(file))
			{
				byte[] body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + root + " on http://127.0.0.1:" + port + "/");
	}
}
