// Replaces the AccuWeather widget server (http://lgelc2.accu-weather.com/widget/lgelc2/weather-data.asp)
// that ForecastUpdater asks for weather; answers from a small city data file instead.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * HTTP server on 127.0.0.1 (free port) serving PATH. Point http.proxyHost/http.proxyPort at it
 * (see useAsProxy) and the app's requests to the real URL arrive here. location=cityId:N answers
 * that city, location=LAT,LON the nearest city, anything else the failure document.
 */
public class WeatherServerStub {

	public static final String PATH = "/widget/lgelc2/weather-data.asp";
	private static final int FIELDS = 19; // 12 city fields + 7 day groups

	private final List<String[]> cities = new ArrayList<String[]>();
	private HttpServer server;

	/** Uses the default data file stubs/weather-cities.txt from the class path. */
	public WeatherServerStub() throws IOException {
		this(defaultLines());
	}

	/** Uses the given lines, in the format of weather-cities.txt ('#' lines and blank lines skipped). */
	public WeatherServerStub(List<String> lines) {
		for (String line : lines) {
			if (line.trim().isEmpty() || line.trim().startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f.length != FIELDS)
				throw new IllegalArgumentException("Expected " + FIELDS + " fields: " + line);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
				if (i >= 12 && f[i].split(",").length != 6)
					throw new IllegalArgumentException("Expected 6 day values in: " + f[i]);
			}
			cities.add(f);
		}
	}

	private static List<String> defaultLines() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				WeatherServerStub.class.getResourceAsStream("weather-cities.txt"), StandardCharsets.UTF_8))) {
			return r.lines().collect(Collectors.toList());
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets http.proxyHost/http.proxyPort so HttpURLConnection sends plain http requests here. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(getPort()));
	}

	public static void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String location = "";
			String query = ex.getRequestURI().getRawQuery();
			for (String p : query == null ? new String[0] : query.split("&")) {
				if (p.startsWith("location="))
					location = URLDecoder.decode(p.substring(9), StandardCharsets.UTF_8).trim();
			}
			String[] city = find(location);
			byte[] body = (city == null ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database><failure>Invalid location: "
					+ esc(location) + "</failure></adc_database>\n" : xml(city)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}

	/** The city asked for by "cityId:N" or the nearest to "LAT,LON"; null for anything else. */
	private String[] find(String location) {
		if (location.matches("cityId:\\d+")) {
			for (String[] c : cities) {
				if (c[0].equals(location.substring(7)))
					return c;
			}
		}
		else if (location.matches("-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?")) {
			String[] ll = location.split(",");
			double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
			String[] best = null;
			double bestDist = Double.MAX_VALUE;
			for (String[] c : cities) {
				double dLat = Double.parseDouble(c[3]) - lat, dLon = Double.parseDouble(c[4]) - lon;
				if (dLat * dLat + dLon * dLon < bestDist) {
					bestDist = dLat * dLat + dLon * dLon;
					best = c;
				}
			}
			return best;
		}
		return null;
	}

	private static String xml(String[] c) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n");
		sb.append("<local><city>").append(esc(c[1])).append("</city><state>").append(esc(c[2]))
				.append("</state><lat>").append(esc(c[3])).append("</lat><lon>").append(esc(c[4]))
				.append("</lon><timeZone>").append(esc(c[5])).append("</timeZone><obsDaylight>0")
				.append(esc(c[6])).append("</obsDaylight></local>\n");
		sb.append("<currentconditions><temperature>").append(esc(c[7])).append("</temperature><realfeel>")
				.append(esc(c[8])).append("</realfeel><weathericon>").append(esc(c[9]))
				.append("</weathericon><url>http://lgelc2.accu-weather.com/widget/lgelc2/forecast.asp?cityId=")
				.append(esc(c[0])).append("</url></currentconditions>\n<forecast>\n");
		for (int d = 0; d < 7; d++) {
			String[] v = c[12 + d].split(",");
			sb.append("<day number=\"").append(d + 1).append("\"><sunrise>").append(esc(c[10]))
					.append("</sunrise><sunset>").append(esc(c[11])).append("</sunset>\n");
			for (int t = 0; t < 2; t++) {
				String block = t == 0 ? "daytime" : "nighttime";
				sb.append(" <").append(block).append("><weathericon>").append(esc(v[3 * t].trim()))
						.append("</weathericon><hightemperature>").append(esc(v[3 * t + 1].trim()))
						.append("</hightemperature><lowtemperature>").append(esc(v[3 * t + 2].trim()))
						.append("</lowtemperature></").append(block).append(">\n");
			}
			sb.append("</day>\n");
		}
		return sb.append("</forecast>\n</adc_database>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		WeatherServerStub stub = new WeatherServerStub();
		stub.start();
		System.out.println(stub.getPort());
	}
}
