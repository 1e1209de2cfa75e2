/*
 * Writes an events file, starts the HTTPS server once for the class, then calls each program's
 * main by reflection with System.out captured and checks the printed text. The event lines fix
 * what each search should and should not find: three failure lines in index main, one of them 72
 * hours old, a success line, a line in index security, and twelve lines dated 2015 in another
 * index for the pagination run. A normal job lasts 35 s, so the simple search is expected to print
 * isDone=false.
 */
package com.dev.sdk.splunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SplunkServer;

/** Runs each program's main against the Splunk server stand-in on localhost:8089, where a normal job runs 35 s. */
class SearchProgramsTest {

  /**
   * The raw texts the searches must find; OLD gets a time 72 hours back, so only searches without
   * a 48 hour window show it.
   */
  static final String BOB = "login FAILED for user bob", DISK = "disk check FAILURE", OLD = "service FAILED to start";
  @BeforeAll
  static void startServer(@TempDir Path folder) throws Exception {
    // An empty time field makes the server stamp the line with the moment it read the file, so BOB
    // is newest, DISK one hour old and OLD 72 hours old.
    String events = "main\t\t" + BOB + "\nmain\t" + Instant.now().minusSeconds(3600) + "\t" + DISK + "\nmain\t"
        + Instant.now().minusSeconds(72 * 3600) + "\t" + OLD + "\nmain\t\tlogin succeeded for alice\nsecurity\t\tFAILED by root\n";
    // Seconds 10 to 21 give twelve results, so pagination must print RESULT 0 to RESULT 11 and no
    // RESULT 12.
    for (int i = 0; i < 12; i++)
      events += "lm_es_raw_2015_03_23_vix\t2015-03-23T10:00:" + (10 + i) + "Z\trequest " + i + "\n";
    Files.writeString(folder.resolve("events.tsv"), events);
    // Arguments are port, events file, password and how many seconds a normal job runs.
    SplunkServer.main(new String[] {"8089", folder.resolve("events.tsv").toString(), "<password>", "35"});
  }

  /** Runs main with the word, or none, and returns what it printed. */
  static String run(Class<?> program, String... word) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      // The cast passes the array as the one String[] argument instead of spreading it as varargs;
      // with no word main gets an empty array.
      program.getMethod("main", String[].class).invoke(null, (Object) word);
    }
    catch (InvocationTargetException e) {
      // A failure inside main arrives wrapped; printing its cause lets
      // previewStreamRunsUntilInterrupted find the InterruptedException in the output.
      System.out.println("Stopped by " + e.getCause());
    }
    finally {
      // System.out is restored even when main fails, so later tests print normally.
      System.setOut(out);
    }
    return printed.toString();
  }

  /** The matching events of index main show, the events older than 48 hours only if showsOld. */
  static void assertShows(String output, boolean showsOld, String... printed) {
    assertTrue(output.contains("Connected to Splunk Host:localhost Port:8089") && output.contains(BOB) && output.contains(DISK), output);
    // alice has no failure word, root is in index security and the request lines are in another
    // index, so none may match.
    assertFalse(output.contains("alice") || output.contains("root") || output.contains("request"), output);
    assertEquals(showsOld, output.contains(OLD), output);
    for (String text : printed)
      assertTrue(output.contains(text), output);
  }

  @Test
  void simpleSearchShowsResultsOfTheRunningJob() throws Exception {
    assertShows(run(SimpleSearchJob.class), true, "End : Job current status : isDone=false", "as XML\n\nEvent no : 0 ", "Event no : 2 ");
  }

  @Test
  void simpleSearchShowsResultsThroughTheJsonReader() throws Exception {
    assertShows(run(SimpleSearchJob.class, "JSON"), true, "as JSON\n\nEvent no : 0 ", "Event no : 2 ");
  }

  @Test
  void simpleSearchStreamsRawResultsAndCounts() throws Exception {
    assertShows(run(SimpleSearchJob.class, "stream"), true, "</results>\n\nEventCount=3 EventAvailableCount=3");
  }

  @Test
  void paginationNumbersResultsAcrossPages() throws Exception {
    String output = run(SimpleSearchJob.class, "pagination");
    assertTrue(output.contains("RESULT 0 *") && output.contains("RESULT 11 *") && output.contains("request 0"), output);
    assertFalse(output.contains("RESULT 12") || output.contains(BOB), output);
  }

  @Test
  void realtimeSearchShowsEventsOfTheLast48Hours() throws Exception {
    assertShows(run(RealtimeSearch.class), false, "as XML\n\nEvent no : 0 ", "Event no : 1 ");
  }

  @Test
  void realtimeSearchShowsEventsThroughTheJsonReader() throws Exception {
    assertShows(run(RealtimeSearch.class, "JSON"), false, "as JSON\n\nEvent no : 0 ", "Event no : 1 ");
  }

  @Test
  void previewMakesTenPassesAndTheTenthShowsOneEvent() throws Exception {
    String output = run(RealtimeSearch.class, "preview");
    assertShows(output, false, "Itrno9  Event no : 1 ", "Itrno10  Event no : 0 ");
    // Ten occurrences of the heading split the output into eleven pieces, one for each of ten
    // passes.
    assertEquals(11, output.split("Formatted results").length, output);
    assertFalse(output.contains("Itrno10  Event no : 1 "), output);
  }

  @Test
  void previewStreamRunsUntilInterrupted() throws Exception {
    // previewstream does not end by itself; interrupting this thread after 3 s should make main
    // throw InterruptedException.
    Executors.newSingleThreadScheduledExecutor().schedule(Thread.currentThread()::interrupt, 3, TimeUnit.SECONDS);
    String output = run(RealtimeSearch.class, "previewstream");
    assertShows(output, false, "Stopped by java.lang.InterruptedException");
    // BOB appearing after the first closing results tag shows that a further pass printed results.
    assertTrue(output.indexOf("</results>") < output.lastIndexOf(BOB), output);
  }
}
