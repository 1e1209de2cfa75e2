/*
 * Connects to a Splunk management port, starts a real-time search for events in the main index
 * matching FAIL*, and prints the job's preview results in one of three ways picked by the first
 * command-line argument. main builds the login arguments and passes the connected Service to
 * runRealtimeSearch. runRealtimeSearch creates the job, polls until it is ready, hands it to a
 * display method and cancels it in a finally block. The display methods share no state; each reads
 * the Job through getResultsPreview.
 */
package com.dev.sdk.splunk;

import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobResultsArgs;
import com.splunk.JobResultsPreviewArgs;
import com.splunk.ResultsReader;
import com.splunk.ResultsReaderJson;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RealtimeSearch {

  public static void main(String[] args) throws IOException, InterruptedException {
    // Create a map of arguments and add login parameters
    ServiceArgs loginArgs = new ServiceArgs();
    loginArgs.setUsername("admin");
    loginArgs.setPassword("<password>");
    // The host can be overridden with the splunk.host system property; 8089 is Splunk's management
    // port.
    loginArgs.setHost(System.getProperty("splunk.host", "203.0.113.10"));
    loginArgs.setPort(8089);

    // Create a Service instance and log in with the argument map
    Service service = Service.connect(loginArgs);
    System.out.println("Connected to Splunk Host:" + service.getHost() + " Port:" + service.getPort());
    // An optional first argument: XML or JSON (the reader), preview, or previewstream
    runRealtimeSearch(service, args.length > 0 ? args[0] : "XML");
  }

  /**
   * display is matched case-insensitively against preview and previewstream, and any other value
   * is passed on as the reader type.
   */
  private static void runRealtimeSearch(Service service, String display) throws InterruptedException, IOException {
    JobArgs jobArgs = new JobArgs();
    jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);
    jobArgs.setSearchMode(JobArgs.SearchMode.REALTIME);
    // With earliest rt-48h and latest rt, the real-time search covers a sliding window that ends
    // now and starts 48 hours back.
    jobArgs.setEarliestTime("rt-48h");
    jobArgs.setLatestTime("rt");
    jobArgs.setStatusBuckets(1000);

    String mySearch = "search index=main FAIL*";

    Job job = service.search(mySearch, jobArgs);
    // Polls every 5 seconds until the job is ready for result calls, with no upper bound on the
    // wait.
    while (!job.isReady()) {
      Thread.sleep(5000);
    }
    // Stop the search however the display ends
    try {
      if ("preview".equalsIgnoreCase(display))
        displayResultsPreviewWithResultReader(job);
      else if ("previewstream".equalsIgnoreCase(display))
        displayResultsPreviewWithJavaReader(job);
      else
        displayResultsWithResultReader(job, display);
    }
    finally {
      // A real-time search keeps running until it is stopped, so cancelling here stops the job
      // even when a display method throws.
      job.cancel();
    }
  }

  /**
   * Prints the raw preview text line by line, up to 1000 results per fetch, and fetches again
   * every half second; the loop has no exit, so the method returns only by an exception, after
   * which runRealtimeSearch cancels the job.
   */
  private static void displayResultsPreviewWithJavaReader(Job job) throws IOException, InterruptedException {
	  JobResultsPreviewArgs previewArgs = new JobResultsPreviewArgs();
	  previewArgs.setCount(1000);
	  while(true){
		  InputStream stream = job.getResultsPreview(previewArgs);
		  String line = null;
		  BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		  while ((line = reader.readLine()) != null) {
			  System.out.println(line);
		  }
		  reader.close();
		  stream.close();
		  Thread.sleep(500);
	  }
  }

  private static void displayResultsPreviewWithResultReader(Job job) throws IOException, InterruptedException {
	  InputStream stream = null;
	  ResultsReaderXml resultsReader = null;
	  Event event = null;
	  JobResultsPreviewArgs previewArgs = new JobResultsPreviewArgs();
	  previewArgs.setCount(1000);
	  previewArgs.setOutputMode(JobResultsPreviewArgs.OutputMode.XML);
	  // no numbers events within one pass and itrno counts passes; on pass 10 the inner break
	  // fires after the first event, so there are exactly 10 fetches and the last prints at most
	  // one event.
	  int no = 0, itrno = 0;
	  do {
		  stream = job.getResultsPreview(previewArgs);
		  resultsReader = new ResultsReaderXml(stream);
		  no = 0;
		  System.out.println("\nFormatted results from the search job " + "\n");
		  itrno += 1;
		  while ((event = resultsReader.getNextEvent()) != null) {
			  System.out.println("Itrno" + itrno + "  Event no : " + no++ + "    Keyset" + event.keySet());
			  for (String key: event.keySet()) {
				  System.out.println("   " + key + ":  " + event.get(key));
			  }
			  if (itrno >= 10)
				  break;
			  // The half-second pause falls between events within a pass, not between fetches.
			  Thread.sleep(500);
		  }
		  resultsReader.close();
	  } while (itrno < 10);
  }

  private static void displayResultsWithResultReader(Job job, String readerType) throws IOException {
	  ResultsReader resultsReader = null;
	  JobResultsArgs resultsArgs =  new JobResultsArgs();
	  resultsArgs.setCount(1000);
	  InputStream stream = null;
	  // The output mode has to be set before the results are fetched
	  if ("XML".equalsIgnoreCase(readerType)) {
		  resultsArgs.setOutputMode(JobResultsArgs.OutputMode.XML);
		  // Results come through getResultsPreview, so they reflect what the running search has
		  // gathered so far, capped at 1000.
		  stream = job.getResultsPreview(resultsArgs);
		  resultsReader = new ResultsReaderXml(stream);
	  }
	  else if ("JSON".equalsIgnoreCase(readerType)) {
		  resultsArgs.setOutputMode(JobResultsArgs.OutputMode.JSON);
		  stream = job.getResultsPreview(resultsArgs);
		  resultsReader = new ResultsReaderJson(stream);
	  }
	  int no = 0;
	  System.out.println("\nFormatted results from the search job as " + readerType + "\n");
	  Event event = null;
	  while ((event = resultsReader.getNextEvent()) != null) {
		  System.out.println("Event no : " + no++ + "    Keyset" + event.keySet());
		  for (String key: event.keySet()) {
			  System.out.println("   " + key + ":  " + event.get(key));
		  }
	  }
	  resultsReader.close();
  }
}
