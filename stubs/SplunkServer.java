/*
 * A stand-in for the Splunk server, not the server: over HTTPS it answers the REST calls that the
 * Splunk SDK makes for SimpleSearchJob and RealtimeSearch, and runs their searches on a file of
 * events, one a line: index<TAB>ISO-8601 time, or empty for when it is read<TAB>raw text.
 * java stubs/SplunkServer.java PORT EVENTS_FILE PASSWORD [SECONDS A NORMAL JOB RUNS, 5 by default]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SplunkServer {

  record Event(String index, Instant time, String raw) {}

  class Job {
    final String sid = Long.toString(System.nanoTime());
    final Map<String, String> params;
    final boolean realtime;
    final Instant done = Instant.now().plusSeconds(runSeconds);

    Job(Map<String, String> params) {
      this.params = params;
      realtime = "realtime".equals(params.get("search_mode"));
    }

    boolean isDone() {
      return !realtime && Instant.now().isAfter(done);
    }

    /** Runs the search on each call: a real-time job's window ends now. */
    List<Event> results() {
      Instant now = Instant.now(), from = time(params.get("earliest_time"), now), to = time(params.get("latest_time"), now);
      String[] commands = params.getOrDefault("search", "").split("\\|");
      List<String> terms = new ArrayList<>(List.of(commands[0].trim().split("\\s+")));
      // Only bare terms and index=value are understood, and all must match; unlike Splunk, OR,
      // NOT, quoted phrases and fields other than index get no special meaning here.
      terms.remove("search");
      List<Event> found = events.stream()
          .filter(e -> (from == null || !e.time().isBefore(from)) && (to == null || !e.time().isAfter(to)))
          .filter(e -> terms.stream().allMatch(t -> t.isEmpty() || matches(t, e)))
          .sorted(Comparator.comparing(Event::time).reversed()).collect(Collectors.toList());
      for (int i = 1; i < commands.length; i++) {
        String[] words = commands[i].trim().split("\\s+");
        // Only head may follow a pipe; Splunk's other search commands are refused with status 400
        // by this stub.
        if (!words[0].equals("head"))
          throw new IllegalArgumentException("Unknown search command '" + words[0] + "'.");
        found = found.subList(0, Math.min(found.size(), words.length > 1 ? Integer.parseInt(words[1]) : 10));
      }
      return found;
    }
  }

  final Map<String, Job> jobs = new ConcurrentHashMap<>();
  final String sessionKey = UUID.randomUUID().toString();
  final List<Event> events = new ArrayList<>();
  final String password;
  final int runSeconds;
  final HttpsServer server;

  public static void main(String[] args) throws Exception {
    new SplunkServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args.length > 3 ? Integer.parseInt(args[3]) : 5).server.start();
    System.out.println("Splunk server stand-in on https://localhost:" + args[0]);
  }

  /** Serves with the key in stubs/localhost.p12, relative to the working folder. */
  public SplunkServer(int port, Path eventsFile, String password, int runSeconds) throws Exception {
    this.password = password;
    this.runSeconds = runSeconds;
    Instant read = Instant.ofEpochMilli(System.currentTimeMillis());
    for (String line : Files.readAllLines(eventsFile)) {
      String[] parts = line.split("\t", 3);
      if (parts.length == 3)
        events.add(new Event(parts[0], parts[1].isEmpty() ? read : OffsetDateTime.parse(parts[1]).toInstant(), parts[2]));
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File("stubs/localhost.p12"), "changeit".toCharArray()), "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
  }

  /** rt, rt-48h or -48h (s, m or h) as an instant before now; null for no time or another form. */
  static Instant time(String value, Instant now) {
    // Unlike Splunk, which also takes days, weeks, snapping with @ and absolute times, any other
    // form gives null here and that bound is dropped.
    if (value == null || !value.matches("(rt)?(-\\d+[smh])?"))
      return null;
    String ago = value.replaceFirst("^(rt)?-?", "");
    return ago.isEmpty() ? now : now.minus(Duration.parse("PT" + ago.toUpperCase()));
  }

  /** index=value, or a bare term matched against the words of the raw text; * stands for any characters. */
  static boolean matches(String term, Event event) {
    int equals = term.indexOf('=');
    Pattern pattern = Pattern.compile(("\\Q" + term.substring(equals + 1) + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
    if (equals < 0)
      return Pattern.compile("\\W+").splitAsStream(event.raw()).anyMatch(w -> pattern.matcher(w).matches());
    return term.substring(0, equals).equals("index") && pattern.matcher(event.index()).matches();
  }

  void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2)
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    String path = exchange.getRequestURI().getPath().replaceFirst("^/services/", "");
    String[] parts = path.split("/");
    Job job = parts.length > 2 && path.startsWith("search/jobs/") ? jobs.get(parts[2]) : null;
    try {
      // Only the user admin logs in, with the password given at start; Splunk checks any of its
      // user accounts.
      if (path.equals("auth/login") && "admin".equals(params.get("username")) && password.equals(params.get("password")))
        reply(exchange, 200, "<response>\n<sessionKey>" + sessionKey + "</sessionKey>\n</response>\n");
      else if (path.equals("auth/login"))
        reply(exchange, 401, message("WARN", "Login failed"));
      else if (!("Splunk " + sessionKey).equals(exchange.getRequestHeaders().getFirst("Authorization")))
        reply(exchange, 401, message("WARN", "call not properly authenticated"));
      // Version 9.0.0 keeps the SDK on search/jobs rather than search/v2/jobs
      else if (path.equals("server/info"))
        reply(exchange, 200, "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n" + entry("version", "9.0.0") + "</feed>\n");
      else if (path.equals("search/jobs") && exchange.getRequestMethod().equals("POST")) {
        job = new Job(params);
        // A search that cannot run is refused here, before the job is made
        job.results();
        jobs.put(job.sid, job);
        reply(exchange, 201, "<response>\n<sid>" + job.sid + "</sid>\n</response>\n");
      }
      else if (job == null)
        reply(exchange, 404, message("FATAL", "Unknown sid or endpoint " + path));
      else if (parts.length == 3) {
        int count = job.results().size();
        boolean done = job.isDone();
        reply(exchange, 200, entry("dispatchState", done ? "DONE" : "RUNNING",
            "isDone", done ? 1 : 0, "isFailed", 0, "isPaused", 0, "isRealTimeSearch", job.realtime ? 1 : 0,
            "isRemoteTimeline", 0, "isPreviewEnabled", job.realtime ? 1 : 0,
            "eventCount", count, "eventAvailableCount", count, "resultCount", count));
      }
      else if (parts[3].equals("control")) {
        // Every control call removes the job whatever its action, where Splunk also pauses,
        // unpauses and finalizes jobs.
        jobs.remove(parts[2]);
        reply(exchange, 200, message("INFO", "Search job cancelled."));
      }
      // The finished results are there only once the job is done
      else if (parts[3].equals("results") && !job.isDone()) {
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
      }
      else {
        List<Event> found = job.results();
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "100"));
        found = found.subList(Math.min(offset, found.size()), count == 0 ? found.size() : Math.min(found.size(), offset + count));
        boolean preview = parts[3].equals("results_preview") && !job.isDone();
        reply(exchange, 200, "json".equals(params.get("output_mode")) ? json(found, preview) : xml(found, offset, preview));
      }
    }
    catch (RuntimeException e) {
      reply(exchange, 400, message("FATAL", e.getMessage()));
    }
  }

  static String entry(Object... keysAndValues) {
    StringBuilder out = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:s=\"http://dev.splunk.com/ns/rest\">\n"
        + "<updated>" + Instant.now() + "</updated>\n<content type=\"text/xml\">\n<s:dict>\n");
    for (int i = 0; i < keysAndValues.length; i += 2)
      out.append("<s:key name=\"" + keysAndValues[i] + "\">" + keysAndValues[i + 1] + "</s:key>\n");
    return out.append("</s:dict>\n</content>\n</entry>\n").toString();
  }

  static String message(String type, String text) {
    return "<response>\n<messages>\n<msg type=\"" + type + "\">" + escape(text) + "</msg>\n</messages>\n</response>\n";
  }

  static String xml(List<Event> found, int offset, boolean preview) {
    StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<results preview='" + (preview ? 1 : 0)
        + "'>\n<meta><fieldOrder><field>_raw</field><field>_time</field><field>index</field></fieldOrder></meta>\n");
    for (Event e : found)
      out.append("<result offset='" + offset++ + "'>\n<field k='_raw'><v xml:space='preserve'>" + escape(e.raw()) + "</v></field>\n"
          + "<field k='_time'><value><text>" + e.time() + "</text></value></field>\n"
          + "<field k='index'><value><text>" + escape(e.index()) + "</text></value></field>\n</result>\n");
    return out.append("</results>\n").toString();
  }

  static String json(List<Event> found, boolean preview) {
    return "{\"preview\":" + preview + ",\"results\":[" + found.stream().map(e -> "{\"_raw\":" + quote(e.raw())
        + ",\"_time\":\"" + e.time() + "\",\"index\":" + quote(e.index()) + "}").collect(Collectors.joining(",")) + "]}";
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t") + "\"";
  }

  static void reply(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
