/*
 * Accumulates the client's send statistics for one interval and formats them as time-stamped
 * report lines or a final summary. initStat starts an interval at the current nanoTime. addStat
 * records each message's timestamp, byte count, delay and disk-write time. Both display methods
 * call calculateStat, which turns the totals into throughput, latency and write-time strings
 * stored in the fields. numConn must be set and positive before the final summary, since it
 * divides the buffer size and scales the latency.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

class OraTcpTestStat {

    /**
     * The average latency above which the final summary adds its note.
     */
    static final double LATENCY_WARNING = 5.0; // 5 ms
    
    // Client stats
    String  avgBW;                  // Mbytes/second
    String  avgLatency;             // milliseconds
    String  avgWriteTime;           // milliseconds, aggregated disk write time
    /**
     * From System.nanoTime, so it is only meaningful as a difference with lastTimestamp.
     */
    long startTimestamp;            // nanosecond
    int numConn;                    // Number of Connections
    long numIteration;     
    long bytesSent;
    private long lastTimestamp;
    private long accumDelay;
    private long accumWriteTime; 
    private boolean hasStat;
    private boolean latencyWarning;
    private boolean writeTime;
    
    void initStat(boolean writeTime)
    {
	this.numIteration = 0;
	this.bytesSent = 0;
	avgBW = null;
	avgLatency = null;
	avgWriteTime = null;
	hasStat = false;
	
	this.startTimestamp =  System.nanoTime();
	this.lastTimestamp = 0;
	
	this.accumDelay = 0;
	this.accumWriteTime = 0;
	this.writeTime = writeTime;
    }
    
    // Reset only when there is new data.
    void resetStat(boolean writeTime) {
	// Restarting only after addStat keeps an idle interval from moving the start time, so the idle
	// time is counted into the next report.
	if (hasStat) {
	    initStat(writeTime);
	}
    }
    
    // Add new sending stat
    void addStat(long timestamp, long sentBytes, long delay, long writeDelay)
    {
	// Only the latest timestamp is kept; throughput and latency are measured from startTimestamp
	// up to it.
	lastTimestamp = timestamp;
	numIteration++;
	bytesSent += sentBytes;
	accumDelay += delay;
	accumWriteTime += writeDelay;
	hasStat = true;
    }
    
    //
    // Formats one line of the current statistics, prefixed with the time of day.
    //
    String displayStat(boolean showThroughput, boolean showLatency)
    {
        String  msg = "";

        SimpleDateFormat     sdf = new SimpleDateFormat("HH:mm:ss");
        Date timeNow = new Date();
	String time = sdf.format(timeNow);
	
        calculateStat();

        msg = String.format("(%s)", time);

        if (showThroughput) {
          msg += String.format("%24s", avgBW);
        }

        if (showLatency) {
          msg += String.format("%24s", avgLatency);
          if (writeTime) {
            msg += String.format("%24s", avgWriteTime);
          }
        }
        
	return(msg += String.format("\n"));
    }

//
// This method is called at the end to report the summary statistics.
//
    String displayFinalStat(boolean showThroughput, boolean showLatency, boolean showLatencyNote, long sockBufSize)
    {
	String   msg = "";

        calculateStat();

        String ln = numConn > 1 ? "Avg. socket send buffer" : "Socket send buffer";

          // The total buffer size is split across connections; for example, 196608 bytes over 3
          // connections shows 65536.
          msg += String.format("\t%25s = %s\n", ln, OraTcpTestArgs.displayBytes(sockBufSize/numConn));

        if (showThroughput) {
          ln = numConn > 1 ? "Avg. aggregate throughput" : "Avg. throughput";
          msg += String.format("\t%25s = %s\n", ln, avgBW);
        }

        if (showLatency) {
          msg += String.format("\t%25s = %s", "Avg. latency", avgLatency);
          if (writeTime) {
            msg += String.format(" %s", avgWriteTime);
          }
          msg += String.format("\n");

          if (showLatencyNote && latencyWarning) {
            msg += String.format("Note: The average network latency between the client and server is too high for acceptable SYNC redo transport performance in most environments. Please test again with a higher socket buffer size, or after performing OS-level network tuning, to see if the network latency can be reduced to less than 5 ms.\n");
          }
        }

        return (msg += "\n");
    }

    private void calculateStat()
    {
	// With no addStat since initStat, lastTimestamp is 0 and no elapsed time exists, so throughput
	// is Unknown.
	if (startTimestamp >= lastTimestamp) {
	    avgBW = "Unknown";
	} else {
	    // For example, 10485760 bytes over 2000000000 ns is 10 MB over 2 s, giving "5.000
	    // Mbytes/s".
	    double bw = (bytesSent / 1048576.0)/((lastTimestamp - startTimestamp) / 1000000000.0);
	    avgBW = String.format("%.3f Mbytes/s", bw);
	}
	
        latencyWarning = false;

	if (numIteration <= 0) {
	    avgLatency = "Unknown";
	    avgWriteTime = "Unknown";
	} else {
	    // Elapsed milliseconds times numConn, minus the accumulated delay, spread over the
	    // iterations; for example, 1000 ms with 2 connections, 500 ms of delay and 300 iterations
	    // gives (2000 - 500) / 300 = 5.000 ms, which does not exceed LATENCY_WARNING.
	    double totalLatencyMs = (lastTimestamp-startTimestamp) / 1000000.0 * numConn - accumDelay / 1000000.0;
	    double latencyMs = totalLatencyMs / numIteration;
	    avgLatency = String.format("%.3f ms", latencyMs);

	    if (writeTime) {
		// The mean nanosecond write time per iteration, converted to milliseconds.
		double writeTimeMs = ((double)accumWriteTime / numIteration) / 1000000.0;
		avgWriteTime = String.format("(disk-write %.3f ms)", writeTimeMs);
	    }
            if (latencyMs > LATENCY_WARNING) {
              latencyWarning = true;
            }
	}
    }
    
}
