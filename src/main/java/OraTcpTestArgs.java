/*
 * Holds the command-line options for a TCP throughput and latency test that runs as either a
 * server or a client, and turns them into typed fields. parseArgs splits each "key=value"
 * argument, uses parseBytes and parseTime to convert values with unit suffixes, and exits the
 * process on -help or on any argument it cannot accept. isValidArgs then re-reads the same
 * arguments and checks them against the parsed fields, so parseArgs must run first on the same
 * array. adjustArgs forces the settings RTT mode needs, and displayClient, displayBytes and
 * displayTime render the parameters for the user.
 */
import java.util.StringTokenizer;

/*
** Class holding the arguments specified by the user.
*/
class OraTcpTestArgs
{
  // command-line options.
  static final String ARG_HELP   = "-help";
  
  // server-specific
  static final String ARG_SERVER = "-server";
  static final String ARG_PORT   = "-port";
  static final String ARG_SOCKBUF= "-sockbuf";  
  
  // client-only
  static final String ARG_MODE   = "-mode";
  
  /**
   * Mode values are matched case-insensitively in parseArgs, so "-mode=async" also selects ASYNC.
   */
  static final String ARG_MODE_SYNC = "SYNC";
  static final String ARG_MODE_ASYNC= "ASYNC";  
  static final String ARG_RTT    = "-rtt";  

  static final String ARG_LENGTH = "-length";
  static final String ARG_DELAY  = "-delay";  
    
  static final String ARG_RANDOM_LEN = "-random_length";
  static final String ARG_RANDOM_DELAY = "-random_delay";
  
  static final String ARG_TIMEOUT= "-timeout"; 
  static final String ARG_WRITE  = "-write";  

  static final String ARG_INTERVAL  = "-interval";
  /**
   * Seconds, because -interval is converted by parseTime.
   */
  final static int ARG_INTERVAL_DEF = 10;  

  static final String ARG_DURATION  = "-duration";
  static final String ARG_FREQ   = "-freq";    
  static final String ARG_OUTPUT = "-output";  

  static final String ARG_FILE   = "-file";
  /**
   * Default name of the file the server writes to when -file is absent.
   */
  final static String ARG_FILE_DEFAULT   = "oratcp.tmp";

  static final String ARG_PAYLOAD = "-payload";
  /**
   * Only RANDOM and ZERO are matched as keywords; any other -payload value is taken as a file
   * name, and FILE appears only as a label in displayClient.
   */
  final static String ARG_PAYLOAD_RANDOM = "RANDOM";
  final static String ARG_PAYLOAD_ZERO = "ZERO";
  final static String ARG_PAYLOAD_FILE = "FILE";

  static final String ARG_NUMCONN = "-num_conn";
  
  //----------------- Argument value for server and client-------
  boolean diskWrite  = false;
  /**
   * Set to true by "-mode=ASYNC" and cleared by "-mode=SYNC" or by adjustArgs when -rtt is given.
   */
  boolean modeASYNC = false;
  boolean modeRTT   = false;
  boolean modeRandom;
  boolean randomDelay = false;
  boolean randomLen = false;
  /**
   * Set only by a bare -server argument; it decides which of the two rule sets isValidArgs
   * applies.
   */
  boolean serverMode = false;

  /**
   * Socket buffer size in bytes from -sockbuf; the help text gives zero as meaning the system
   * default.
   */
  int bufSize  = 0;
  int delay  = 0;
  /**
   * Payload length in bytes, 1048576 by default; -payload with a file name resets it to 0, and so
   * does adjustArgs in RTT mode.
   */
  int length = 1024 * 1024;
  int numConn    = 1;
  /**
   * Lower bound for random payload lengths, set to 512 by -random_length.
   */
  int minLength;
  int resetStatInterval = ARG_INTERVAL_DEF;  // Default
  /**
   * Stays 0 until -port is parsed, and isValidArgs treats 0 as "not specified".
   */
  int serverPort;
  /**
   * Declared before the PAYLOAD_* constants it uses, which Java allows for static final constants.
   */
  int payloadType = PAYLOAD_RANDOM;
  
  static final int PAYLOAD_RANDOM = 0;
  static final int PAYLOAD_ZERO = 1;
  static final int PAYLOAD_FILE = 2;

  /**
   * A -duration value with a time suffix (or none) fills durationSec, and one with a k or g byte
   * suffix fills durationBytes.
   */
  long durationBytes = 0;
  long durationSec = 0;
  /**
   * Both in seconds: run every freq seconds until freqUntil seconds have passed, from
   * "-freq=1h/24h" giving 3600 and 86400.
   */
  long freq = 0;
  long freqUntil = 0;
  /**
   * Network timeout in seconds from parseTime; 0 means no timeout.
   */
  long netTimeout = 0;

  /**
   * Remain null unless -output or a file-name -payload value supplies them.
   */
  String outputFile = null;
  String payloadFile = null;
  String serverHostName = null;
  /**
   * Only the server may set this; isValidArgs rejects -file in client mode.
   */
  String serverFile  = ARG_FILE_DEFAULT;

  //----------------- Internal use only -----------------

  static final String ARG_TEST = "-test";
  
  static final String ARG_TEST_EVENT_TIMEOUT = "timeout";
  final static long ARG_TEST_EVENT_TIMEOUT_MSEC = 120000;

  /**
   * Holds the text after "-test="; a bare -test leaves it null but is still accepted.
   */
  String testEvent;   // Internal use only
  
  //------------------------------------------------------------------
  
  //
  // Common Conversions
  //
  static String displayBytes(long l)
  {
    String str;
    // Shows the largest unit that divides the value exactly, so the output never has a fraction.
    // 1536 is not a multiple of 1024, so it prints "1536 bytes". 2097152 divides to 2048 kbytes;
    // 2048 is a multiple of 1024, so it divides again and prints "2 Mbytes". Zero and negative
    // values stay in bytes because they are below 1024.
    if (l < 1024 || (l % 1024) != 0)
    {                               // bytes
      if (l == 1)
        str = String.format ("%d byte", l);
      else
        str = String.format ("%d bytes", l);
    }    
    else if ((l = l/1024) < 1024 || (l % 1024) != 0)
    {                                // Kbytes
      if (l == 1)
        str = String.format ("%d kbyte", l);
      else
        str = String.format ("%d kbytes", l);      
    }
    else if ((l = l/1024) < 1024 || (l % 1024) != 0)
    {                                 // Mbytes
      if (l == 1)
        str = String.format ("%d Mbyte", l);
      else        
        str = String.format ("%d Mbytes", l);
    }
    else
    {
      // Gbytes is the top unit and has no divisibility test, so 1024 Gbytes prints as "1024
      // Gbytes".
      l = l/1024;
      if (l == 1)
        str = String.format ("%d Gbyte", l);
      else
        str = String.format ("%d Gbytes", l);        
    }
    
    return str;
  }
  
  static String displayTime(long l)
  {
    String str;
    // Uses the same scheme as displayBytes with a base of 60. For example, 90 gives "90 seconds"
    // because 90 % 60 is 30, and 7200 gives 120 minutes, which divides evenly into "2 hours".
    // Exactly 3600 gives 60 minutes; 60 is not below 60, so it prints "1 hour".
    if (l < 60 || (l % 60) != 0)
    {                               // seconds
      if (l == 1)
        str = String.format ("%d second", l);
      else
        str = String.format ("%d seconds", l);
    }
    else if ((l = l/60) < 60 || (l % 60) != 0)
    {                                // minutes
      if (l == 1)
        str = String.format ("%d minute", l);
      else
        str = String.format ("%d minutes", l);        
    }
    else
    {
      // Hours is the largest unit, so 86400 prints as "24 hours".
      l = l/60;
      if (l == 1)
        str = String.format ("%d hour", l);
      else
        str = String.format ("%d hours", l);        
    }
    
    return str;    
  }
  
  //------------------------------------------------------------------
  //------------------- Argument Check and Adjust------------------
  
  String displayHelp()
  {
    // Builds the whole usage text for both the server and client modes as one string; parseArgs
    // prints it when it meets a bare -help.
    String programName  = "OraTcpTest";
    String str;
    
    // Every option name comes from the ARG_* constants, so the help text changes with them.
    str = String.format("[%s server]\n", programName);
    str += String.format("Usage:\n");
    str += String.format("\tjava %s %s [server_address] [OPTION]\n"
      , programName, ARG_SERVER);
    str += String.format("Options:\n");        
    str += String.format("\t%s=<number>\n", ARG_PORT);
    str += String.format("\t\tlistening TCP port number. Must be specified.\n");
    str += String.format("\t%s=<name>\n", ARG_FILE);
    str += String.format("\t\tfile name for disk-write test. Default value is %s.\n", ARG_FILE_DEFAULT);
    str += String.format("\t%s=<bytes>\n", ARG_SOCKBUF);
    str += String.format("\t\tserver socket receive buffer size. Default value is" +
          " zero,\n\t\twhich means system default receive buffer size.\n");
    str += String.format("\t%s\n", ARG_HELP);
    str += String.format("\t\tdisplay help.\n");
        
    str += String.format("Server examples:\n");    
    str += String.format("\tjava %s %s %s=5555\n",
      programName, ARG_SERVER, ARG_PORT);
    str += String.format(
      "\tjava %s %s my.server.com %s=5555 %s=test.out %s=64k\n",
        programName, ARG_SERVER, ARG_PORT, ARG_FILE, ARG_SOCKBUF);    
    str += String.format("\n");    
    //
    // Client
    //
    str += String.format("[%s client]\n", programName);            
    str += String.format("Usage:\n");
    str += String.format("\tjava %s <server_address> [OPTION]\n", programName);
    str += String.format("Options:\n");            
    str += String.format("\t%s=<number>\n", ARG_PORT);
    str += String.format("\t\tlistening TCP port number at server. Must be specified.\n");        
    str += String.format("\t%s\n", ARG_WRITE);
    str += String.format("\t\tserver writes network message to disk before server replies\n"+
                         "\t\twith ACK.\n");        
    str += String.format("\t%s=[%s|%s]\n", ARG_MODE, ARG_MODE_SYNC, ARG_MODE_ASYNC);
    str += String.format("\t\tIn %s mode, client waits for server's ACK before it sends\n"+
                         "\t\tnext message. In %s mode, it doesn't wait. Default value is\n"+
                         "\t\t%s\n", 
                    ARG_MODE_SYNC, ARG_MODE_ASYNC, ARG_MODE_SYNC);                    
    str += String.format("\t%s=<number>\n", ARG_NUMCONN);
    str += String.format("\t\tnumber of TCP connections. Default value is 1.\n");        
    str += String.format("\t%s=<bytes>\n", ARG_SOCKBUF);
    str += String.format("\t\tclient socket send buffer size. Default value is zero, which\n"+
                         "\t\tmeans system default send buffer size.\n");
    str += String.format("\t%s=<bytes>\n", ARG_LENGTH);
    str += String.format("\t\tmessage payload length. Default value is 1 Mbyte.\n");            
    str += String.format("\t%s=<milliseconds>\n", ARG_DELAY);
    str += String.format("\t\tdelay in milliseconds between network messages. Default value \n"+ 
                         "\t\tis zero, which means no delay between messages.\n");            
    str += String.format("\t%s\n", ARG_RTT);
    str += String.format("\t\tround-trip-time measurement mode. Equivalent to %s=%s and\n"+
                         "\t\t%s=0.\n", ARG_MODE, ARG_MODE_SYNC, ARG_LENGTH);            
    str += String.format("\t%s\n", ARG_RANDOM_LEN);
    str += String.format("\t\trandom payload length uniformly distributed between 512 bytes\n"+
                         "\t\tand %s option value.\n", ARG_LENGTH);
    str += String.format("\t%s\n", ARG_RANDOM_DELAY);
    str += String.format("\t\trandom delay uniformly distributed between zero and %s \n"+
                         "\t\toption value.\n", ARG_DELAY);            
    // The option names and keywords are filled in from the same constants that parseArgs compares
    // against.
    str += String.format("\t%s=[%s|%s|<filename>]\n", ARG_PAYLOAD, ARG_PAYLOAD_RANDOM, ARG_PAYLOAD_ZERO);
    str += String.format("\t\tpayload content type among random data, all zeroes, or the\n" +
                         "\t\tcontents of a user-specified file. Default value is %s.\n", ARG_PAYLOAD_RANDOM);            
    str += String.format("\t%s=<time>\n", ARG_INTERVAL);    
    str += String.format("\t\tstatistics reporting interval. Default value is 10 seconds.\n");        
    str += String.format("\t%s=<time> or <bytes>\n", ARG_DURATION);    
    str += String.format("\t\ttest duration in time or bytes. If not specified, test does not\n" +
                         "\t\tterminate.\n");
    str += String.format("\t%s=<time>/<time>\n", ARG_FREQ);
    str += String.format("\t\ttest repeat frequency. For example, %s=1h/24h means the\n"+ 
                         "\t\ttest will repeat every 1 hour for 24 hours.\n", ARG_FREQ);
    str += String.format("\t%s=<time>\n", ARG_TIMEOUT);    
    str += String.format("\t\tnetwork timeout. Default value is zero, which means no timeout.\n");
    str += String.format("\t%s=<name>\n", ARG_OUTPUT);    
    str += String.format("\t\toutput file name where client stores test result statistics.\n");    
    str += String.format("\t%s\n", ARG_HELP);    
    str += String.format("\t\tdisplay help\n");        
    str += String.format("Client examples:\n");
    str += String.format("\tjava %s my.server.com %s=5555\n", 
      programName, ARG_PORT);
    str += String.format("\tjava %s my.server.com %s=5555 %s\n",
      programName, ARG_PORT, ARG_RTT);    
    str += String.format("\tjava %s my.server.com %s=5555 %s ", 
      programName, ARG_PORT, ARG_WRITE);    
    str += String.format("%s=%s ", ARG_MODE, ARG_MODE_SYNC);    
    str += String.format("%s=2 ", ARG_NUMCONN);        
    str += String.format("%s=2M ", ARG_LENGTH);    
    str += String.format("%s=15 ", ARG_DELAY);            
    str += String.format("%s=64k ", ARG_SOCKBUF);
    str += String.format("%s=5s ", ARG_INTERVAL);            
    str += String.format("%s=2m ", ARG_DURATION);    
    str += String.format("%s=1h/24h ", ARG_FREQ);    

    str += String.format("%s=60s ", ARG_TIMEOUT);        
    str += String.format("%s ", ARG_RANDOM_LEN);
    str += String.format("%s ", ARG_RANDOM_DELAY);
    str += String.format("%s=ZERO ", ARG_PAYLOAD);
    str += String.format("%s=test.out ", ARG_OUTPUT);
    str += String.format("\n");    
    
    return str;
  }

  /**
   * Walks the arguments in order, so when an option repeats, the later value replaces the earlier
   * one. Any argument that is unknown, has a value it should not have, lacks one it needs, or
   * fails to parse prints an error and ends the process with status 1.
   */
  void parseArgs(String args[])
  {    
    int i;
    StringTokenizer toker;
    OraTcpTestParseNumber num;
    boolean validArg;
    String valueStr;
    String key;  
    
    for (i = 0; i< args.length; i++)
    {    
      validArg = false;
      // With "=" as the delimiter, "-port=5555" yields key "-port" and value "5555". Only the
      // token after the first "=" is kept, so "a=b=c" gives the value "b".
      toker = new StringTokenizer(args[i], "=");
      num = null;
      valueStr = null;
      // get key
      key = toker.nextToken();
      
      // get value, if any
      if (toker.hasMoreTokens())
        valueStr = toker.nextToken();
        
      try
      {	
        // A -help that carries a value leaves validArg false and is reported as an error.
        if (key.equalsIgnoreCase(ARG_HELP))
        {
          if (valueStr == null)
          {
            System.out.print(displayHelp());
            System.exit(0);
          }
        }      
        else if (key.equalsIgnoreCase(ARG_SERVER))
        {
          if (valueStr == null)
          {
            serverMode = true;
            validArg = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_PORT))
        {
          // A non-numeric port makes Integer.parseInt throw NumberFormatException, which the catch
          // below turns into the error exit.
          if (valueStr != null)
          {          
            serverPort = Integer.parseInt(valueStr);
            validArg = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_SOCKBUF))
        {
          if (valueStr != null)
          {          
            // A suffix is allowed, so "-sockbuf=64k" gives 65536.
            num = new OraTcpTestParseNumber(valueStr);
            if (parseBytes(num))
            {
              bufSize = (int) num.valueLong[0];
              validArg = true;
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_NUMCONN))
        {
          if (valueStr != null)
          {          
            numConn = Integer.parseInt(valueStr);
            validArg = true;
          }
        }  
        else if (key.equalsIgnoreCase(ARG_MODE))
        {
          if (valueStr != null)
          {
            if (valueStr.equalsIgnoreCase(ARG_MODE_SYNC))
            {
              modeASYNC = false;              
              validArg = true;
            }
            else if (valueStr.equalsIgnoreCase(ARG_MODE_ASYNC))
            {
              modeASYNC = true;              
              validArg = true;              
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_RTT))
        {
          if (valueStr == null)
          {        
            modeRTT = true;
            validArg = true;
          }
        }                
        else if (key.equalsIgnoreCase(ARG_LENGTH))
        {
          if (valueStr != null)
          {          
            num = new OraTcpTestParseNumber(valueStr);
            if (parseBytes(num))
            {              
              // The cap is 2147483643; a larger value prints this message and still falls through
              // to the generic error exit, because validArg stays false.
              int maxLength = Integer.MAX_VALUE - 4;
              if (num.valueLong[0] > maxLength)
                System.out.println(
                  "Error: Max value of -length is " + maxLength + ".");
              else
              {
                length = (int) num.valueLong[0];
                validArg = true;
              } 
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_TIMEOUT))
        {
          if (valueStr != null)
          {          
            num = new OraTcpTestParseNumber(valueStr);
            if (parseTime(num))
            {
              netTimeout = num.valueLong[0];
              validArg = true;
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_WRITE))
        {
          if (valueStr == null)
          {        
            diskWrite = true;
            validArg = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_INTERVAL))
        {
          if (valueStr != null)
          {          
            num = new OraTcpTestParseNumber(valueStr);
            if (parseTime(num))
            {
              // The interval is narrowed to int seconds after parseTime.
              resetStatInterval = (int) num.valueLong[0];
              validArg = true;
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_DURATION))
        {
          if (valueStr != null)
          {          
            // Time is tried first, so a bare number or an m/M suffix means seconds or minutes,
            // never bytes. "2m" is 120 seconds, and only values like "10k" or "1g" fail parseTime
            // and then reach parseBytes.
            num = new OraTcpTestParseNumber(valueStr);         
            if (parseTime(num))
            {
              durationSec = num.valueLong[0];
              validArg = true;
            }              
            else if (parseBytes(num))
            {
              durationBytes = num.valueLong[0];
              validArg = true;
            }              
          }
        }
        else if (key.equalsIgnoreCase(ARG_OUTPUT))
        {
          if (valueStr != null)
          {          
            outputFile = valueStr;
            validArg = true;
          }
        }      
        else if (key.equalsIgnoreCase(ARG_FILE))
        {
          if (valueStr != null)
          {          
            serverFile  = valueStr;
            validArg = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_FREQ))
        {
          if (valueStr != null)
          {          
            // The "/" delimiter gives the two parts of "1h/24h"; both must be present before
            // parseTime converts them together.
            num = new OraTcpTestParseNumber(valueStr, "/");
            if (num.valueStr[0] != null && num.valueStr[1] != null)
            {
              if (parseTime(num))
              {
                freq = num.valueLong[0];
                freqUntil = num.valueLong[1];
                validArg = true;
              }
            }
          }
        }
        else if (key.equalsIgnoreCase(ARG_DELAY))
        {
          if (valueStr != null)
          {          
            // Milliseconds as a plain integer; no unit suffix is accepted here.
            delay = Integer.parseInt(valueStr);
            validArg = true;
          }        
        }        
        else if (key.equalsIgnoreCase(ARG_RANDOM_LEN))
        {
          if (valueStr == null)
          {
            // Fixes the lower bound of random lengths; the upper bound is length.
            minLength = 512;
            randomLen = true;
            validArg  = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_RANDOM_DELAY))
        {
          if (valueStr == null)
          {
            randomDelay = true;
            validArg  = true;
          }
        }
        else if (key.equalsIgnoreCase(ARG_PAYLOAD))
        {
          if (valueStr != null)
          {
            if (valueStr.equalsIgnoreCase(ARG_PAYLOAD_RANDOM))
              payloadType = PAYLOAD_RANDOM;
            else if (valueStr.equalsIgnoreCase(ARG_PAYLOAD_ZERO))
              payloadType = PAYLOAD_ZERO;
            else // FILE
            {
              // Clearing length here interacts with isValidArgs. If -length comes after the
              // file-name -payload, length is nonzero again and the -payload check rejects it. If
              // -length comes before, it is overwritten with 0 and passes.
              payloadType = PAYLOAD_FILE;
              payloadFile = valueStr;
              length = 0;
            }
            validArg = true;            
          }
        }
        else if (key.equalsIgnoreCase(ARG_TEST))
        {
          // The -test option is accepted with or without a value.
          testEvent = valueStr;
          validArg = true;
        }
        else if (key.charAt(0) != '-')
        {        	
          // Any argument not starting with '-' is taken as the server host name; an unknown dash
          // option matches no branch and becomes an error.
          serverHostName  = key;
          validArg = true;
        }
      }
      catch (NumberFormatException e)
      {
        // Covers numeric failures from Integer.parseInt; parseBytes and parseTime catch their own
        // errors and return false.
        validArg = false;
      }
      
      // Exits right away, so later arguments are not examined once one is invalid.
      if (validArg == false)
      {
        System.out.println("Error: incorrect argument [" + args[i] + "]");
        System.out.println("Use -help for help.");
        System.exit(1);
      }
    }
  }
  
  // Cross-check argument validity
  boolean isValidArgs(String args[])
  {
    StringTokenizer toker;
    String value;
    String key;

    // Checked before the loop, so a missing -port is reported even when no other argument exists.
    if (serverPort == 0)
    {
      System.out.println("Error: -port is required.");        
      return false;
    }

    for (int i = 0; i< args.length; i++)
    {
      // Splits each argument the same way parseArgs does; the checks use the parsed fields, and
      // the raw value is kept only for error text and the -payload test.
      toker = new StringTokenizer(args[i], "=");
      key = toker.nextToken();
      value = null;
      if (toker.hasMoreTokens())
        value = toker.nextToken();

      // A -server run rejects every client-only option, naming the first one found in argument
      // order.
      if (serverMode)
      {
        if (key.equalsIgnoreCase(ARG_MODE) ||
            key.equalsIgnoreCase(ARG_RTT) ||
    		    key.equalsIgnoreCase(ARG_LENGTH) ||
  		      key.equalsIgnoreCase(ARG_DELAY) ||
    		    key.equalsIgnoreCase(ARG_TIMEOUT) ||        
  		      key.equalsIgnoreCase(ARG_WRITE) ||        
  		      key.equalsIgnoreCase(ARG_INTERVAL) ||                
  		      key.equalsIgnoreCase(ARG_DURATION) ||
  		      key.equalsIgnoreCase(ARG_FREQ) ||
  		      key.equalsIgnoreCase(ARG_RANDOM_LEN) ||
    		    key.equalsIgnoreCase(ARG_RANDOM_DELAY) ||
  		      key.equalsIgnoreCase(ARG_PAYLOAD) ||
            key.equalsIgnoreCase(ARG_NUMCONN) ||
            key.equalsIgnoreCase(ARG_OUTPUT))
        {
          System.out.println("Error: server mode does not support " + key 
            + " option.");
          return false;
        }
      }
      else
      {
        // client mode
        if (serverHostName == null)
        {
          System.out.println("Error: server address is required.");          
          return false;
        }
        if (key.equalsIgnoreCase(ARG_FILE))
        {
          System.out.println("Error: client mode does not support " + key 
            + " option.");
          return false;
        }
        else if (key.equalsIgnoreCase(ARG_LENGTH))
        {
          // parseBytes accepts a leading minus sign, so "-length=-5" parses and is rejected only
          // here.
          if (length < 0)
          {
            System.out.println("Error: invalid -length value.");
            return false;
          }
        }
        else if (key.equalsIgnoreCase(ARG_DELAY))
        {
          // When -delay is given, it must lie between 1 and 1000 inclusive; an explicit 0 is
          // rejected, and the default 0 is kept only by omitting the option.
          if (delay <= 0 || delay > 1000)
          {
            System.out.println("Error: -delay is out of valid range (0 ~ 1000).");
            return false;
          }
        }
        else if (key.equalsIgnoreCase(ARG_RANDOM_LEN))
        {
          // The upper bound must exceed the fixed 512-byte minimum, so the default 1048576 passes
          // while "-length=512" fails.
          if (length <= 512)
          {
            System.out.println(String.format(
              "Error: %s requires %s option with bigger than 512 bytes."
                , key, ARG_LENGTH));
            return false;
          }
        }        
        else if (key.equalsIgnoreCase(ARG_RANDOM_DELAY))
        {
          // Fails only when -delay is absent, since any -delay that was given has already been
          // forced to be positive.
          if (delay == 0)
          {
            System.out.println(String.format(
              "Error: %s requires %s option with non-zero value."
                , key, ARG_DELAY));
            return false;
          }        
        }          
        else if (key.equalsIgnoreCase(ARG_INTERVAL))
        {            
          // A zero interval is allowed only when a -duration limit exists.
          if (resetStatInterval < 0)
          {
            System.out.println("Error: invalid -interval value.");
            return false;
          }                
          else if (resetStatInterval == 0 && 
                   durationBytes == 0 && durationSec == 0)
          {
            System.out.println("Error: -interval can't be zero without -duration option.");
            return false;
          }
        }
        else if (key.equalsIgnoreCase(ARG_DURATION))
        {
          // Rejects a -duration that parsed to 0, such as "0s", or to a negative value.
          if ((durationBytes == 0 && durationSec == 0) ||
              (durationBytes < 0) || (durationSec < 0) )
          {
            System.out.println("Error: invalid -duration value.");
            return false;
          }
        }
        else if (key.equalsIgnoreCase(ARG_FREQ))
        {
          // With "-freq=1h/24h -duration=2m", 3600 <= 86400, both are positive, and 3600 >= 120,
          // so this passes; "-freq=1m -duration=2m" fails the second test.
          if (freq > freqUntil || freq <= 0 || freqUntil <= 0)
          {
            System.out.println("Error: invalid -freq value.");
            return false;
          }
          else if (freq < durationSec)
          {
            System.out.println("Error: -freq should be bigger than -duration");
            return false;
          }
          else if (durationSec == 0 && durationBytes == 0)
          {
            System.out.println("Error: -freq requires -duration option.");
            return false;
          }
        }
        else if (key.equalsIgnoreCase(ARG_PAYLOAD))
        {
          // The value != null test lets -payload=RANDOM or ZERO skip this, because those do not
          // set PAYLOAD_FILE.
          if (payloadType == PAYLOAD_FILE && value != null && length != 0)
          {
            System.out.println(String.format(
              "Error: %s=%s conflicts with %s."
                , key, value, ARG_LENGTH));
            return false;
          }
        }         
        else if (key.equalsIgnoreCase(ARG_NUMCONN))
        {
          // -num_conn has no upper limit here; it only has to be positive.
          if (numConn <= 0)
          {
            System.out.println(String.format(
              "Error: %s=%s is not allowed."
                , key, value ));
            return false;
          }
        }
      }
            
      // Runs in both modes for each argument, so RTT mode rejects -mode, -payload, -length and
      // -random_length wherever they appear.
      if (modeRTT && 
        (key.equalsIgnoreCase(ARG_MODE) || key.equalsIgnoreCase(ARG_PAYLOAD) ||            
        key.equalsIgnoreCase(ARG_LENGTH) || key.equalsIgnoreCase(ARG_RANDOM_LEN)))
      {
        System.out.println("Error: RTT mode does not support " + key + " option.");
        return false;
      }
    }        
    
    return true;
  }  
  
  /*
  ** Adjust the values if necessary.
  ** - turn off ASYNC if RTT mode
  ** - set payload length to zero if RTT mode.
  */  
  void adjustArgs()
  {
    // RTT mode always runs synchronously with an empty payload, whatever the other options set.
    if (modeRTT)
    {
      modeASYNC = false;        
      length = 0;
    }
  }

  /*
  ** Display the test parameters
  */    
  String displayClient(int sendBuf)
  {
    // The send buffer size comes from the caller's sendBuf argument rather than bufSize, so the
    // caller decides which value is shown.
    String str;    
    

    str = String.format("[Requesting a test]\n");

    String LABEL_MSG_PAYLOAD = "Message payload";
    // With -random_length, "512 bytes ~ 1 Mbytes" is shown for the default length.
    if (randomLen)
      str += String.format("\t%-22s = %s ~ %s\n", LABEL_MSG_PAYLOAD, 
        displayBytes(minLength), displayBytes(length));
    else
      str += String.format("\t%-22s = %s\n", LABEL_MSG_PAYLOAD, displayBytes(length));

    String payloadType_str;
    if (payloadType == PAYLOAD_RANDOM)
      payloadType_str = ARG_PAYLOAD_RANDOM;
    else if (payloadType == PAYLOAD_ZERO)
      payloadType_str = ARG_PAYLOAD_ZERO;
    else
      payloadType_str = String.format("%s (%s)", ARG_PAYLOAD_FILE, payloadFile);

    str += String.format("\t%-22s = %s\n", "Payload content type", payloadType_str);

    String LABEL_DELAY    = "Delay between messages";
    // A zero delay prints NO, even when randomDelay is set.
    if (delay == 0)
      str += String.format("\t%-22s = NO\n", LABEL_DELAY);
    else if (randomDelay)
      str += String.format("\t%-22s = 0 ~ %d ms\n", LABEL_DELAY, delay);
    else
      str += String.format("\t%-22s = %d ms\n", LABEL_DELAY, delay);
    
    str += String.format("\t%-22s = %d\n", "Number of connections", numConn);
    
    String LABEL_SOCKET    = "Socket send buffer";    
    // Zero or negative counts as the system default.
    if (sendBuf > 0)
      str += String.format("\t%-22s = %s\n", LABEL_SOCKET, displayBytes(sendBuf));        
    else
      str += String.format("\t%-22s = (system default)\n", LABEL_SOCKET);
    
    String LABEL_MODE    = "Transport mode ";
    str += String.format("\t%-22s = %s\n", LABEL_MODE, (modeASYNC == true)? ARG_MODE_ASYNC:ARG_MODE_SYNC);             
    
    String LABEL_DISKWRITE = "Disk write";
    str += String.format("\t%-22s = %s\n", LABEL_DISKWRITE, (diskWrite == true)? "YES":"NO");        

    String LABEL_INTVAL    = "Statistics interval";
    str += String.format("\t%-22s = %s\n", LABEL_INTVAL, displayTime(resetStatInterval));    
    
    String LABEL_DURATION = "Test duration";
    // Only one kind of duration is shown, and time takes priority; with neither set, no duration
    // line is printed.
    if (durationSec > 0)
      str += String.format("\t%-22s = %s\n", LABEL_DURATION, displayTime(durationSec));
    else if (durationBytes > 0)
      str += String.format("\t%-22s = %s\n", LABEL_DURATION, displayBytes(durationBytes));

    String LABEL_FREQ    = "Test frequency";
    if (freq > 0)
      str += String.format("\t%-22s = runs every %s for %s\n", LABEL_FREQ
        , displayTime(freq), displayTime(freqUntil));
    else
      str += String.format("\t%-22s = NO\n", LABEL_FREQ);
    
    String LABEL_TIMEOUT    = "Network Timeout";
    if (netTimeout > 0)
      str += String.format("\t%-22s = %s\n", LABEL_TIMEOUT, displayTime(netTimeout));        
    else
      str += String.format("\t%-22s = NO\n", LABEL_TIMEOUT);
    
    // States that the units in the display are powers of 1024, matching displayBytes.
    str += String.format("\t(1 Mbyte = %dx%d bytes)\n", 1024, 1024);    
    
    str += String.format("\n");

    return str;
  }
  
  //------------------------------------------------------------------
  //-------------------- ARGUMENT FOR PARSING --------------------
  private boolean parseBytes(OraTcpTestParseNumber num)
  {
    // Converts up to two tokens of num in place. A final k, m or g (either case) multiplies by
    // 1024, 1048576 or 1073741824, so "64k" is 65536 and "2M" is 2097152. The result is the ok
    // flag of the last token tried; it is false if the first token is null.
    String str;
    boolean ok = false;

    // The second token exists only for values split with a delimiter; a single value stops at the
    // null in slot 1.
    for (int i=0; i<2; i++)
    {
      str = num.valueStr[i];
      if (str == null) // reaches a null token
        break;
      
      // The last character picks the unit, and the rest is parsed as the number.
      char lastChar = str.charAt(str.length()-1);
      String valStr = str.substring(0, str.length()-1);      

      try
      {
        switch (lastChar)
        {
          case 'k' :
          case 'K' :
            // The int shift is widened to long in the multiplication, so "3g" gives 3221225472
            // without overflow.
            num.valueLong[i] = Long.parseLong(valStr) * (1 << 10);
            ok = true;
            break;
          case 'm' :
          case 'M' :
            num.valueLong[i] = Long.parseLong(valStr) * (1 << 20);
            ok = true;
            break;
          case 'g' :
          case 'G' :
            num.valueLong[i] = Long.parseLong(valStr) * (1 << 30);
            ok = true;
            break;
          // Any other final character means no suffix, so the whole string is parsed; a bad suffix
          // like "5x" throws and gives false.
          default :
            num.valueLong[i] = Long.parseLong(str);
            ok = true;
            break;
        }
      }
      catch (NumberFormatException e)
      {
        ok = false;
      }

      // Stops at the first bad token, so a failing first token leaves the second unconverted.
      if (ok == false)
        break;
    }
      
    return ok;
  }

  private boolean parseTime(OraTcpTestParseNumber num)
  {
    // Works like parseBytes but in seconds: s multiplies by 1, m by 60 and h by 3600, so "2m"
    // gives 120 and "1h" gives 3600.
    String str;
    boolean ok = false;

    for (int i=0; i<2; i++)
    {
      str = num.valueStr[i];
      if (str == null)
        break;

      char lastChar = str.charAt(str.length()-1);
      String valStr = str.substring(0, str.length()-1);
      
      try
      {
        switch (lastChar)
        {
          case 's' :
          case 'S' :
            num.valueLong[i] = Long.parseLong(valStr);
            ok = true;
            break;
          case 'm' :
          case 'M' :
            num.valueLong[i] = Long.parseLong(valStr) * 60;
            ok = true;
            break;
          case 'h' :
          case 'H' :
            num.valueLong[i] = Long.parseLong(valStr) * (60 * 60);
            ok = true;
            break;
          // A trailing digit means the whole string is a count of seconds, so "90" gives 90.
          default :
            // No unit is specified.  Assume 'sec'
            num.valueLong[i] = Long.parseLong(str);
            ok = true;
            break;
        }
      }
      catch (NumberFormatException e)
      {
        ok = false;
      }

      if (ok == false)
        break;
    }
    
    // For a "/"-split value, true means both parts converted; a single value needs only the first.
    return ok;
  }
};
