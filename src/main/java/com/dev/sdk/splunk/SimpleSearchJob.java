/*
 * Connects to Splunk, runs a normal search job and prints its results in a mode picked by the
 * first command-line argument: pagination, stream, or a reader type such as XML or JSON. main
 * sends pagination to runSimpleSearchWithPagination, which waits for its job to finish and reads
 * the final results in pages of ten. Any other value goes to runSimpleSearch, which waits a fixed
 * 30 seconds and prints a preview snapshot of what the job has found. Each path creates and reads
 * its own job, with no shared state.
 */
package com.dev.sdk.splunk;

import com.splunk.CollectionArgs;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.JobResultsArgs;
import com.splunk.ResultsReader;
import com.splunk.ResultsReaderJson;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SimpleSearchJob {

  public static void main(String[] args) throws IOException, InterruptedException {
    // Create a map of arguments and add login parameters
    ServiceArgs loginArgs = new ServiceArgs();
    loginArgs.setUsername("admin");
    loginArgs.setPassword("<password>");
    loginArgs.setHost(System.getProperty("splunk.host", "203.0.113.10"));
    loginArgs.setPort(8089);

    // Create a Service instance and log in with the argument map
    Service service = Service.connect(loginArgs);
    System.out.println("Connected to Splunk Host:" + service.getHost() + " Port:" + service.getPort());
    // An optional first argument: XML or JSON (the reader), stream, or pagination
    if (args.length > 0 && "pagination".equalsIgnoreCase(args[0]))
      runSimpleSearchWithPagination(service);
    else
      runSimpleSearch(service, args.length > 0 ? args[0] : "XML");
  }

  private static void runSimpleSearch(Service service, String display) throws InterruptedException, IOException {
String mySearch = "search index=main FAIL*";

JobArgs jobArgs = new JobArgs();
jobArgs.setExecutionMode(JobArgs.ExecutionMode.NORMAL);

// In NORMAL execution mode create returns at once while the search runs on the server, which is
// why the code below has to wait before reading results.
Job job = service.getJobs().create(mySearch, jobArgs);
long startTime = System.currentTimeMillis();
System.out.println("job : isRealTimeSearch" + job.isRealTimeSearch() +
  " isRemoteTimeline=" + job.isRemoteTimeline() + " PreviewEnabled=" + job.isPreviewEnabled());
System.out.println("Start : Job current status : isDone=" + job.isDone());

// If the job has already finished by this check, nothing is displayed and the method goes straight
// to the end status and the cancel.
if (!job.isDone()) {
	// Give the job a fixed time to collect results instead of waiting for it to finish
	Thread.sleep(30000);
	// currentTime is taken right after the sleep and before any display, so the reported
	// difference is about 30 seconds and does not include the time spent printing.
	long currentTime = System.currentTimeMillis();
	if ("stream".equalsIgnoreCase(display))
		displayResultsWithJavaStream(job);
	else
		displayResultsWithResultReader(job, display);
	System.out.println("Time difference in seconds = " + (currentTime - startTime)/1000);
}

System.out.println("End : Job current status : isDone=" + job.isDone());

// Stop the search
job.cancel();
}

  /**
   * No output mode is set, so the preview arrives in the server's default format; closing br also
   * closes the underlying stream.
   */
  private static void displayResultsWithJavaStream(Job job) throws IOException {
    JobResultsArgs args = new JobResultsArgs();
    args.setCount(1000);
    InputStream results = job.getResultsPreview(args);
    String line = null;
    BufferedReader br = new BufferedReader(new InputStreamReader(results, "UTF-8"));
    while ((line = br.readLine()) != null) {
      System.out.println(line);
    }
    br.close();
    System.out.println("\nEventCount=" + job.getEventCount() + " EventAvailableCount=" + job.getEventAvailableCount());
  }

  /**
   * Parses at most 1000 preview results with the reader that matches the chosen output mode,
   * numbering events from 0.
   */
  private static void displayResultsWithResultReader(Job job, String readerType) throws IOException {
	  ResultsReader resultsReader = null;
	  JobResultsArgs resultsArgs =  new JobResultsArgs();
	  resultsArgs.setCount(1000);
	  InputStream stream = null;
	  // The output mode has to be set before the results are fetched
	  if ("XML".equalsIgnoreCase(readerType)) {
		  resultsArgs.setOutputMode(JobResultsArgs.OutputMode.XML);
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

private static void runSimpleSearchWithPagination(Service service) throws InterruptedException, IOException {
	  // head 100 limits the job to 100 results, so the page loop below runs at most ten times.
	  String mySearch = "search index=lm_es_raw_2015_03_23_vix | head 100";

	  Job job = service.getJobs().create(mySearch);
	System.out.println("job : isRealTimeSearch" + job.isRealTimeSearch() +
	  " isRealTimeSearch=" + job.isRealTimeSearch() + " PreviewEnabled=" + job.isPreviewEnabled());

	// Wait until the job is finished
	while (!job.isDone()) {
		System.out.println("Job current status : isDone=" + job.isDone()
				+ " isFailed=" + job.isFailed() + " isPaused=" + job.isPaused());
	    Thread.sleep(500);
	}

	// Read after the job is done, so this is the final count that bounds the paging.
	int resultCount = job.getResultCount();
	InputStream results = null;
	int itemsPerPage = 10, offset;
	int x = 0;
	// offset steps by itemsPerPage: with 25 results the loop fetches offsets 0, 10 and 20, the
	// last page holding 5 results; with 0 results it fetches nothing.
	for (offset = 0; offset < resultCount; offset += itemsPerPage) {
	    CollectionArgs outputArgs = new CollectionArgs();
	    outputArgs.setCount(itemsPerPage);
	    outputArgs.setOffset(offset);
	    // Display results using ResultsReaderXml
	    results = job.getResults(outputArgs);
	    ResultsReaderXml resultsReader = new ResultsReaderXml(results);
	    Event event = null;
	    while ((event = resultsReader.getNextEvent()) != null) {
	    	// x is not reset for each page, so results are numbered continuously across pages from
	    	// 0.
	    	System.out.println("\n***** RESULT " + x++ + " *****\n");
	    	for (String key: event.keySet()) {
	    		System.out.println("   " + key + ":  " + event.get(key));
	    	}
	    }
		resultsReader.close();
	}
}
}
