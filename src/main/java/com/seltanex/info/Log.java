/*
 * Keeps a ring buffer of recent log entries for each severity level. Each accepted entry is also
 * echoed as a timestamped line to standard output, and to a remote transport once one is set.
 * getLogs exports the buffered entries as one time-ordered, deflate-compressed text block. init
 * must run first: it records the real System.err, swaps in a PrintStream that turns standard-error
 * text into ERROR entries tagged SYS, and reloads buffers that Saver wrote to a fixed file.
 * Per-tag minimum levels, set directly or read from a config file, decide whether TRACE, DEBUG and
 * INFO entries pass, while WARN and ERROR always pass. The buffer arrays, the tag map and the
 * level counts are shared statics guarded by logLock.
 */
package com.seltanex.info;

import com.seltanex.util.FileUtils;
import com.seltanex.util.RemoteLogTransport;
import com.seltanex.util.Saveable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public final class Log
{
  public static final int LEVEL_ANY = -1; // Used only by filters to say all levels
  public static final int LEVEL_TRACE = 0;
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARN = 3;
  public static final int LEVEL_ERROR = 4;
  public static final int LEVEL_COUNT = 5;
  public static final int LEVEL_DEFAULT = LEVEL_INFO;
  /**
   * Number of leading levels a saved file may lack. init accepts a file holding LEVEL_COUNT - 2 =
   * 3 levels and loads it into slots 2..4 (INFO, WARN, ERROR).
   */
  public static final int TRACE_UPGRADE_DELTA = 2;
  public static String defaultConfigFilePath = "log_levels.txt";
  /**
   * Indexed by the level constants and padded to seven characters, so the bracketed level column
   * lines up in every output line.
   */
  public static final String[] LEVEL_NAMES =
    { "TRACE  ",
      "DEBUG  ",
      "INFO   ",
      "WARNING",
      "ERROR  "
    };
  /**
   * Built from the trimmed names, so "WARNING" maps to 3 and "INFO" to 2. HashMap lookups are
   * case-sensitive, so config files must use these exact uppercase names.
   */
  public static final Map<String, Integer> LEVELS_BY_NAME = new HashMap<String, Integer>()
  {
    {
      for(int i = 0; i < LEVEL_COUNT; i++)
        put(LEVEL_NAMES[i].trim(), i);
    }
  };


  /**
   * Must stay a power of two, because LOG_MASK (1023) wraps slot numbers with &. For example,
   * (1023 + 1) & 1023 = 0.
   */
  private static final int LOG_SIZE = 1024;
  private static final int LOG_MASK = LOG_SIZE - 1;

  private static final Object logLock = new Object(); // Guards the log buffers and the per-tag level map
  /**
   * Holds only tags whose level differs from INFO. setLogLevel removes a tag as soon as it is set
   * back to INFO.
   */
  private static Map<String,Integer> logLevelsByTag = new HashMap<>();
  /**
   * Number of tags currently at each level. It lets setLogLevel recompute currentMinLogLevel
   * without scanning the map.
   */
  private static int[] logLevelCounts = new int[LEVEL_COUNT];
  /**
   * The lowest level any tag asks for, or INFO when none asks lower. It is volatile so trace and
   * debug can test it without taking logLock.
   */
  private static volatile int currentMinLogLevel = LEVEL_INFO;

  /**
   * Next slot to write for each level. Once a level has wrapped, the same slot also holds that
   * level's oldest entry.
   */
  private static int[] indices = new int[LEVEL_COUNT];
  /**
   * times, threadNames, entries, tags and throwers are parallel arrays indexed [level][slot].
   * Slots never written keep a time of 0 and null strings.
   */
  private static long[][] times = new long[LEVEL_COUNT][LOG_SIZE];
  private static String[][] threadNames = new String[LEVEL_COUNT][LOG_SIZE]; // name of thread
  private static String[][] entries = new String[LEVEL_COUNT][LOG_SIZE];
  private static String[][] tags = new String[LEVEL_COUNT][LOG_SIZE];
  private static Object[][] throwers = new Object[LEVEL_COUNT][LOG_SIZE]; // Object that carries an identifier that represents the throwing body

  private static final File SAVED_DATA = new File("/var/log/system_log.data");

  private static final StandardError standardError = new StandardError();

  /**
   * The stream that was System.err before init replaced it. Failures inside the logger print here
   * so they cannot loop back into the capture stream. Both error(...) Throwable overloads fall
   * back to System.out while it is still null.
   */
  private static PrintStream realStandardError;

  /**
   * Stays null until setRemoteLog. log forwards each formatted line only while this is set.
   */
  private static RemoteLogTransport remoteLogTransport = null;



  /**
   * Captures System.err before replacing it. Reversing the order would make realStandardError
   * point at the capture stream itself. Afterwards it restores buffered entries from SAVED_DATA
   * when that file is readable; otherwise the buffers start empty.
   */
  public static void init()
  {
    realStandardError = System.err;
    if (realStandardError == null) {
      System.out.println("!!!!! Real standard Error does not exist!!!");
    }
    System.setErr(standardError);
    if(SAVED_DATA.canRead())
    {
      // Reads the layout Saver writes: level count, slot count, indices, then all times, tags and
      // entries. Thread names and throwers are not stored, so reloaded entries have null for both.
      // Any Exception or Error is only printed, so init never fails, but arrays read before a
      // failure stay filled.
      try (InputStream in = new BufferedInputStream(new FileInputStream(SAVED_DATA), 65536))
        {
          int compatabilityDelta = 0;
          int maxIndex = LEVEL_COUNT;

          int index_count = FileUtils.readInt(in);
          // Accepts either the current count (5) or the shorter count (3). Anything else aborts
          // the load.
          if(indices.length != index_count && indices.length - TRACE_UPGRADE_DELTA != index_count)
            throw new IOException("Saved index count is wrong! (" + index_count + ")");

          // A three-level file gives compatabilityDelta 2 and maxIndex 3, so saved level j lands
          // in slot j + 2. TRACE and DEBUG then stay empty.
          if(indices.length == index_count + TRACE_UPGRADE_DELTA)
          {
            compatabilityDelta = TRACE_UPGRADE_DELTA;
            maxIndex = LEVEL_COUNT - compatabilityDelta;
          }

          int log_size = FileUtils.readInt(in);
          // The slot count must equal LOG_SIZE, because every per-level array has exactly that
          // fixed length.
          if(log_size != LOG_SIZE)
            throw new IOException("Saved log size is wrong! (" + log_size + ")");

          for(int i = 0; i < maxIndex; i++) indices[i + compatabilityDelta] = FileUtils.readInt(in);
          for(int j = 0; j < maxIndex; j++)
          {
            long[] la = times[j + compatabilityDelta];
            for(int i = 0; i < la.length; i++) la[i] = FileUtils.readLong(in);
          }
          for(int j = 0; j < maxIndex; j++)
          {
            String[] sa = tags[j + compatabilityDelta];
            // A zero-length saved string is left as null in the array rather than stored as an
            // empty string.
            for(int i = 0; i < sa.length; i++) { String s = FileUtils.readUTF(in); if(s.length() > 0) sa[i] = s; }
          }
          for(int j = 0; j < maxIndex; j++)
          {
            String[] sa = entries[j + compatabilityDelta];
            for(int i = 0; i < sa.length; i++)
            {
              try
              {
                String s = FileUtils.readUTF(in);
                if(s.length() > 0) sa[i] = s;
              }
              catch(Exception ex)
              {
                // Prints which slot failed to decode, then rethrows so the outer catch ends the
                // load.
                System.out.println("exception on i == " + i);
                throw ex;
              }
            }
          }
        }
      catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
    }
  }

  public static Saveable getSaveable()
  {
    // Returns a new Saver on every call. Saver holds no state, so any instance writes the same
    // shared buffers.
    return  new Saver();
  }

  /**
   * Writes fields in exactly the order init reads them; changing either side breaks reloading. The
   * first int is always indices.length, so files written here always carry all levels.
   */
  private static final class Saver implements Saveable
  {
    @Override
    public void saveData()
    {
      OutputStream out = null;
      FileOutputStream fout = null;

      try
      {
        // Opening the FileOutputStream truncates any earlier save before the new data is written.
        fout = new FileOutputStream(SAVED_DATA);
        out = new BufferedOutputStream(fout, 65536);
        FileUtils.writeInt(out, indices.length);
        FileUtils.writeInt(out, LOG_SIZE);

        for(int i: indices) FileUtils.writeInt(out, i);
        for(long[] la: times) for(long l: la) FileUtils.writeLong(out, l);
        for(String[] sa: tags) for(String s: sa) FileUtils.writeUTF(out, s);
        for(String[] sa: entries) for(String s: sa) FileUtils.writeUTF(out, s);
      }
      catch(Exception ex) { ex.printStackTrace(realStandardError); }
      finally
      {
        // When the file was opened, flushes the buffer, syncs the file descriptor, closes, then
        // syncs the directory. This pushes both the data and the directory entry to disk. Errors
        // are printed, not thrown.
        if(fout != null)
        {
          try
          {
            out.flush();
            fout.getFD().sync();
            out.close();

            FileUtils.fsyncDirectory(SAVED_DATA);
          }
          catch(Exception ex) { ex.printStackTrace(realStandardError); }
        }
      }
    }
  }

  /**
   * Replacement for System.err. It collects characters in line until a newline or flush, then
   * records the text as one ERROR entry tagged SYS. The print, println, append, format and write
   * overrides all feed line instead of the underlying stream.
   */
  private static final class StandardError extends PrintStream
  {
    public StandardError()
    {
      // The underlying stream should never be reached; report where it was written from.
      super(new OutputStream()
      {
        // close and flush on the inner stream do nothing, so PrintStream plumbing can call them
        // freely.
        @Override public void close() {}
        @Override public void flush() {}
        @Override public void write(byte[] b)
        {
          try
          {
            // If bytes ever reach the inner stream, it logs an ERROR and the formatted trace of a
            // new exception, which shows the calling code. The outer catch swallows everything so
            // the write never throws.
            Log.error("LOG", "standard error capture stream written to.");
            try { throw new Exception(); }
            catch(Exception ex) { Log.error("LOG", ex); ex.printStackTrace(Log.realStandardError); }
          }
          catch(Exception ex) {}
        }
        @Override public void write(byte[] b, int offset, int len)
        {
          try
          {
            Log.error("LOG", "standard error capture stream written to.");
            try { throw new Exception(); }
            catch(Exception ex) { Log.error("LOG", ex); ex.printStackTrace(Log.realStandardError); }
          }
          catch(Exception ex) {}
        }
        @Override public void write(int b)
        {
          try
          {
            Log.error("LOG", "standard error capture stream written to.");
            try { throw new Exception(); }
            catch(Exception ex) { Log.error("LOG", ex); ex.printStackTrace(Log.realStandardError); }
          }
          catch(Exception ex) {}
        }
      });
    }

    /**
     * Pending text of the current line; the newline that ends it is never stored.
     */
    StringBuilder line = new StringBuilder(120);

    @Override
    public synchronized void flush()
    {
      // An empty buffer produces no entry, so println() with nothing pending logs nothing.
      int len = line.length();
      if(len > 0)
      {
        Log.error("SYS",line.toString());
        line.delete(0, len);
      }
    }



    @Override
    public synchronized PrintStream append(char c)
    {
      // A newline ends the entry without being appended; any other character is buffered.
      if(c == '\n') flush();
      else line.append(c);
      return this;
    }



    @Override
    public PrintStream append(CharSequence seq)
    {
      // Delegates to the range version, so newlines split entries the same way in both.
      append(seq, 0, seq.length());
      return this;
    }


    @Override
    public synchronized PrintStream append(CharSequence seq, int start, int end)
    {
      // Each newline in the range emits an entry. For example, "a\nb\nc" logs "a" and "b" and
      // leaves "c" pending.
      for(int i = start; i < end; i++)
      {
        char c = seq.charAt(i);
        if(c == '\n') flush();
        else line.append(c);
      }
      return this;
    }



    @Override
    public boolean checkError()
    {
      // Flushes pending text and always reports false, so callers never see this stream in an
      // error state.
      flush();
      return false;
    }



    @Override
    public void close()
    {
      // Refuses close so that code closing System.err cannot shut off the capture.
      throw new UnsupportedOperationException();
    }



    @Override
    public PrintStream format(Locale l, String format, Object... args)
    {
      String s = String.format(l, format, args);
      // Only a trailing newline triggers a flush. Inner newlines stay in the text, so "x\ny\n"
      // becomes the single entry "x\ny".
      if(s.endsWith("\n"))
      {
        line.append(s.substring(0, s.length() - 1));
        flush();
      }
      else
        line.append(s);
      return this;
    }



    @Override
    public PrintStream format(String format, Object... args)
    {
      String s = String.format(format, args);
      if(s.endsWith("\n"))
      {
        line.append(s.substring(0, s.length() - 1));
        flush();
      }
      else
        line.append(s);
      return this;
    }



    @Override
    public void print(boolean b)
    {
      // Numbers and booleans from print are appended without flushing; they join the entry ended
      // by the next newline or println.
      line.append(b);
    }



    @Override
    public void print(char c)
    {
      if(c == '\n') flush();
      else line.append(c);
    }



    @Override
    public void print(char[] ca)
    {
      // Writes a marker line to standard output each time this overload is used, then splits on
      // newlines like append.
      System.out.println("Log.StandardError.print(char[] s)");
      for(char c: ca)
      {
        if(c == '\n') flush();
        else line.append(c);
      }
    }



    @Override
    public void print(double d)
    {
      line.append(d);
    }



    @Override
    public void print(float f)
    {
      line.append(f);
    }



    @Override
    public void print(int i)
    {
      line.append(i);
    }



    @Override
    public void print(long l)
    {
      line.append(l);
    }



    @Override
    public void print(String s)
    {
      // Same trailing-newline rule as format: only the final newline is stripped and ends the
      // entry.
      if(s.endsWith("\n"))
      {
        line.append(s.substring(0, s.length() - 1));
        flush();
      }
      else
        line.append(s);
    }



    @Override
    public PrintStream printf(Locale l, String format, Object... args)
    {
      String s = String.format(l, format, args);
      if(s.endsWith("\n"))
      {
        line.append(s.substring(0, s.length() - 1));
        flush();
      }
      else
        line.append(s);
      return this;
    }



    @Override
    public PrintStream printf(String format, Object... args)
    {
      String s = String.format(format, args);
      if(s.endsWith("\n"))
      {
        line.append(s.substring(0, s.length() - 1));
        flush();
      }
      else
        line.append(s);
      return this;
    }



    @Override
    public void println()
    {
      // Ends the current line. If nothing is pending, no entry is logged.
      flush();
    }



    @Override
    public void println(boolean b)
    {
      line.append(b);
      flush();
    }



    @Override
    public void println(char c)
    {
      line.append(c);
      flush();
    }



    @Override
    public void println(double d)
    {
      line.append(d);
      flush();
    }



    @Override
    public void println(float f)
    {
      line.append(f);
      flush();
    }



    @Override
    public void println(int i)
    {
      line.append(i);
      flush();
    }



    @Override
    public void println(long l)
    {
      line.append(l);
      flush();
    }



    @Override
    public void println(Object o)
    {
      // Appends the object's String.valueOf form, then emits the entry.
      line.append(o);
      flush();
    }



    @Override
    public void println(String s)
    {
      line.append(s);
      flush();
    }



    @Override
    protected void setError()
    {
      // Empty by design (so that this cannot turn itself off).
    }



    @Override
    public void write(byte[] buffer)
    {
      try
      {
        // Decodes the bytes with the platform default charset, then applies the trailing-newline
        // rule. Decoding failures are logged instead of thrown.
        String s = new String(buffer);
        if(s.endsWith("\n"))
        {
          line.append(s.substring(0, s.length() - 1));
          flush();
        }
        else
          line.append(s);
      }
      catch(Exception ex) { Log.error("LOG", ex); }
    }



    @Override
    public void write(byte[] buffer, int offset, int length)
    {
      try
      {
        String s = new String(buffer, offset, length);
        if(s.endsWith("\n"))
        {
          line.append(s.substring(0, s.length() - 1));
          flush();
        }
        else
          line.append(s);
      }
      catch(Exception ex) { Log.error("LOG", ex); }
    }



    @Override
    public void write(int b)
    {
      // Casts the byte value to a char, so only single-byte characters pass through unchanged.
      if(b == '\n') flush();
      else line.append((char) b);
    }
  }

  /**
   * Logs trace information
   * @param tag
   * @param message
   * @param args
   */
  public static void trace(String tag, String message, Object ... args)
  {
    try
    {
      // The volatile minimum is checked before formatting, so String.format runs only when some
      // tag enables TRACE. log still applies the per-tag check. message is always used as a format
      // string here, even with no args.
      if (currentMinLogLevel <= LEVEL_TRACE) {
        log(LEVEL_TRACE, tag, String.format(message, args),null);
      }
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  /**
   * Logs debug information
   * @param tag
   * @param message
   * @param args
   */
  public static void debug(String tag, String message, Object ... args)
  {
    try
    {
      // Same early check as trace, but against DEBUG.
      if (currentMinLogLevel <= LEVEL_DEBUG) {
        log(LEVEL_DEBUG, tag, String.format(message, args),null);
      }
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }



  /**
   * Logs an informational message.
   * @param tag
   * @param message
   * @param args
   */
  public static void info(String tag, String message, Object ... args)
  {
    try
    {
      // Formats only when args are given, so a message containing % with no args is logged
      // literally. warn and the message form of error follow the same rule.
      if(args.length > 0) log(LEVEL_INFO, tag, String.format(message, args),null);
      else log(LEVEL_INFO, tag, message,null);
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  public static void warn(String tag, String message, Object... args)
  {
    try
    {
      if(args.length > 0) log(LEVEL_WARN, tag, String.format(message, args),null);
      else log(LEVEL_WARN, tag, message,null);
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  public static void warn(String tag, String prefix, Throwable exception)
  {
    try
    {
      // The prefix is concatenated directly, so the caller supplies any separator.
      log(LEVEL_WARN, tag, prefix + formatException(exception),null);
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  public static void warn(String tag, Throwable exception)
  {
    try
    {
      log(LEVEL_WARN, tag, formatException(exception),null);
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  public static void error(String tag, Throwable exception)
  {
    // Lets the catch below print even when init has not run. A null exception logs a fixed message
    // under tag LOG instead of throwing.
    if (realStandardError == null) {
      realStandardError = System.out;
    }
    if(exception == null)
      log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception." );
    else
      try
      {
        log(LEVEL_ERROR, tag, formatException(exception),null);
      }
      catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  public static void error(String tag, String prefix, Throwable exception)
  {
    if (realStandardError == null) {
      realStandardError = System.out;
    }
    if(exception == null)
      log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception." );
    else
      try
      {
        log(LEVEL_ERROR, tag, prefix + formatException(exception),null);
      }
      catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  /**
   * Builds the class name and message (message becomes "null" when absent), then one tab-indented
   * "file:line (method)" line per frame. It then recurses into the cause chain, adding a "Caused
   * by:" section for each level.
   */
  private static final String formatException(Throwable exception)
  {
    StringBuilder s = new StringBuilder();

    s.append(exception.getClass().getName());
    s.append(": ");
    s.append(exception.getMessage());
    s.append('\n');
    for(StackTraceElement e: exception.getStackTrace())
    {
      s.append("\t");
      s.append(e.getFileName());
      s.append(':');
      s.append(e.getLineNumber());
      s.append(" (");
      s.append(e.getMethodName());
      s.append(")");
      s.append('\n');
    }

    Throwable cause = exception.getCause();

    if(cause != null)
    {
      s.append("\n\tCaused by: ");
      s.append(formatException(cause));
    }

    return  s.toString();
  }

  /**
   * Unlike formatException, lists only file and line for each frame, then ends with the frame
   * count, e.g. "(3 elements)".
   */
  public static final String formatStackTrace(StackTraceElement[] trace){
    StringBuilder s = new StringBuilder();

    for(StackTraceElement e: trace)
    {
      s.append("\t");
      s.append(e.getFileName());
      s.append(':');
      s.append(e.getLineNumber());
      s.append('\n');
    }

    s.append("(");
    s.append(trace.length);
    s.append(" elements)");

    return  s.toString();
  }



  public static void error(String tag, String message, Object ... args)
  {
    try
    {
      if(args.length > 0) log(LEVEL_ERROR, tag, String.format(message, args),null);
      else log(LEVEL_ERROR, tag, message,null);
    }
    catch(Exception | Error ex) { ex.printStackTrace(realStandardError); }
  }

  /**
   * Convenience form with no thrower object; failures are printed rather than thrown.
   */
  public static void log(int level, String tag, String message) {
    try {
      log(level, tag, message, null);
    } catch (Exception | Error ex) {
      ex.printStackTrace(realStandardError);
    }
  }

  public static void log(int level, String tag, String message, Object object)
  {
    try {
      // The level filter runs before taking the lock. LEVEL_ANY (-1) fails both tests in
      // shouldLogAtLevel and is dropped. A level of 5 or more passes as ">= WARN", but indexing
      // times then throws, and the catch below prints it.
      if (!shouldLogAtLevel(level, tag)) {
        return;
      }
      // Captured outside the lock so the same name goes into the buffer and the console line.
      String currentThreadName = Thread.currentThread().getName();
      synchronized (logLock) {
        // Writes all five parallel arrays under logLock, then advances the slot. Slot 1023 wraps
        // to 0, so a full level overwrites its oldest entry.
        times[level][indices[level]] = System.currentTimeMillis();
        threadNames[level][indices[level]] = currentThreadName;
        tags[level][indices[level]] = tag;
        throwers[level][indices[level]] = object;
        entries[level][indices[level]] = message;

        indices[level] = (indices[level] + 1) & LOG_MASK;
      }

      // The console timestamp reads the clock again, so it can differ by a few milliseconds from
      // the time stored in the buffer.
      Calendar cal = Calendar.getInstance();

      //Format our own timestamp so we don't have to use a format
      StringBuilder b = new StringBuilder();

    /* Date & time */
      cal.setTimeInMillis(System.currentTimeMillis());
      b.append(cal.get(Calendar.YEAR));
      b.append("-");
      // Calendar months start at 0, hence the +1. Single-digit fields get a leading zero, so March
      // becomes "03".
      int val = cal.get(Calendar.MONTH) + 1;
      if (val > 9) {
        b.append(val);
      } else {
        b.append("0").append(val);
      }
      b.append("-");

      val = cal.get(Calendar.DAY_OF_MONTH);
      if (val > 9) {
        b.append(val);
      } else {
        b.append("0").append(val);
      }
      b.append(" ");

      val = cal.get(Calendar.HOUR_OF_DAY);
      if (val > 9) {
        b.append(val);
      } else {
        b.append("0").append(val);
      }
      b.append(":");

      val = cal.get(Calendar.MINUTE);
      if (val > 9) {
        b.append(val);
      } else {
        b.append("0").append(val);
      }
      b.append(":");

      val = cal.get(Calendar.SECOND);
      if (val > 9) {
        b.append(val);
      } else {
        b.append("0").append(val);
      }
      b.append(".");
      // Shows hundredths of a second: 457 ms gives 45 and ".45", and 7 ms gives 0 and ".00".
      val = cal.get(Calendar.MILLISECOND) / 10;

      if (val < 10) {
        b.append("0");
      }
      b.append(val);

      b.append(" [");
      b.append(LEVEL_NAMES[level]);
      b.append("] ");

      b.append("<");
      b.append(tag);
      b.append("> ");

      //Thread name
      b.append("{");
      b.append(currentThreadName);
      b.append("} ");

      b.append(message);
      String bs = b.toString();


      synchronized (System.out) // To ensure that the message appears all at once with no interleaving.
      {
        System.out.println(bs);
      }

      // Forwards the same formatted line that went to standard output.
      if (remoteLogTransport != null) {
        sendRemoteLog(bs);
      }

    }
    catch(Exception | Error ex)
    {
      ex.printStackTrace(realStandardError);
    }
  }

  /**
   * Returns deflate-compressed UTF-8 text of every buffered entry whose time is at or after
   * startDate. Entries come from filterLevel upward (LEVEL_ANY means all levels) and, unless
   * filterTags is null, only with tags in that set. Levels are merged in time order. Returns null
   * if building the output throws.
   */
  public static byte[] getLogs(long startDate, HashSet<String> filterTags, int filterLevel)
  {
    long start_time = System.currentTimeMillis(); // Stopwatches temporary measuring stuff.
    int start_level = filterLevel == -1 ? 0 : filterLevel;
    // -1 marks a level with no entry at or after startDate. Both arrays hold exactly LEVEL_COUNT
    // (5) values.
    int[] start_indices = new int[] {-1, -1, -1, -1, -1}; // -1 is not an index into the log so it's safely different
    int[] stop_indices = new int[] {-1, -1, -1, -1, -1}; // -1 is not an index into the log so it's safely different

    for (int level = start_level; level < LEVEL_COUNT; level++)
    {
      // Walks each ring from the slot after indices[level] until it comes back to indices[level],
      // keeping the first slot whose time >= startDate. With entries in slots 0..2 (indices 3),
      // the walk passes empty slots 4..1023 (time 0), then stops at slot 0. That is why callers
      // pass startDate 1.
      final int stop_index = indices[level] & LOG_MASK;
      final long[] t = times[level];
      stop_indices[level] = indices[level]; // Stop when the index catches back up to where we start
      for(int index = (indices[level] + 1) & LOG_MASK; index != stop_index; index = (index + 1) & LOG_MASK)
      {
        if(t[index] >= startDate)
        {
          start_indices[level] = index;
          break;
        }
      }
    }

    long level_time = System.currentTimeMillis(); // Stopwatches temporary measuring stuff.
    long assembly_time = 0; // Stopwatches temporary measuring stuff.
    long printing_time = 0;

    try
    {
      Calendar cal = Calendar.getInstance();
      int count = 0;

      // Counts entries per level for sizing only; for example, start 0 and stop 3 gives 3. It
      // feeds just the initial array capacity, so an imprecise value cannot change the output.
      for(int l = start_level; l < LEVEL_COUNT; l++) count += (stop_indices[l] - start_indices[l] + LOG_SIZE) & LOG_MASK;

      ByteArrayOutputStream array_out = new ByteArrayOutputStream(32 + count * 20); // 20 is guess at the lower bound of the average length
      // Chain: UTF-8 text, then a 64 KB buffer, then the deflater, then the byte array. The flush
      // and finish calls below must both run before toByteArray, or buffered or still-pending
      // compressed bytes would be missing.
      DeflaterOutputStream compress_out = new DeflaterOutputStream(array_out);
      BufferedOutputStream buffer_out = new BufferedOutputStream(compress_out, 65536);
      PrintStream out = new PrintStream(buffer_out, false, "UTF-8");

      // One read cursor per level, starting at that level's first matching slot.
      final int[] idx = new int[LEVEL_COUNT];
      for (int i = start_level; i < LEVEL_COUNT; i++) {
        idx[i] = start_indices[i];
      }

      //Reuse a single builder to reduce the amount of reallocations and string copies
      StringBuilder sb = new StringBuilder(1024);

      NumberFormat two_digits = java.text.NumberFormat.getInstance();
      two_digits.setMinimumIntegerDigits(2);
      two_digits.setMinimumFractionDigits(0);
      two_digits.setMaximumFractionDigits(2);

      while (true)
      {
        // Loop through log levels and times - may want to make this more efficient
        //Does it matter that we check it all every time?
        // Trying to find the earliest one and print it
        // start_indices, stop_indices, times, and indices are all full length (5), although unused elements will always be unset
        sb.delete(0, sb.length());
        long time = -1;
        int lvl = -1;
        long string_start_time = System.currentTimeMillis(); // Stopwatches temporary measuring stuff.
        // Inner merge loop. Each pass picks the level whose cursor holds the earliest time.
        // Entries with unwanted tags are skipped by advancing that cursor and picking again.
        // Control leaves through the return once every cursor is exhausted.
        while (true) {
          //Stop once every level has been read through
          boolean finished = true;
          // A level counts as finished when it had no starting slot or its cursor has reached its
          // stop slot.
          for (int i = start_level; i < LEVEL_COUNT; i++) {
            if (start_indices[i] != -1 && idx[i] != stop_indices[i]) {
              finished = false;
            }
          }

          if (finished) {
            long assembled_time = System.currentTimeMillis();
            out.flush();
            compress_out.finish();
            long compressed_time = System.currentTimeMillis();
            byte[] results = array_out.toByteArray();
            long array_time = System.currentTimeMillis();
            // Prints the timing of each phase to standard output on every export.
            System.out.printf("Log.getLogs: level loop took %dms, assembly took %dms, compression took %dms, array time took %dms. assembly time: %dms print time: %dms\n",
                    level_time-start_time, assembled_time-level_time, compressed_time-assembled_time, array_time-compressed_time, assembly_time, printing_time);
            return results;
          }

          time = -1;
          lvl = -1;
          for (int i = start_level; i < LEVEL_COUNT; i++) {
            if (start_indices[i] != -1 && idx[i] != stop_indices[i]) {
              // The strict < means that on equal timestamps the lower level is emitted first.
              if (time == -1 || times[i][idx[i]] < time) {
                time = times[i][idx[i]];
                lvl = i;
              }
            }
          }
          //lvl is the level of the log entry with the earliest time.
          //time is the time value of this log.

          if ( filterTags == null || filterTags.contains(tags[lvl][idx[lvl]]) ) {
            //Match, it's our log
            break;
          } else {
            //No match, filter this one out
            if(idx[lvl] != stop_indices[lvl]) {
              idx[lvl] = (idx[lvl] + 1) & LOG_MASK; // Advance this thing
              //Fall through
            }
          }
        }

        try
        {
          // Export lines differ from console lines. They use "<tag>" only when the tag is
          // non-null, "|thread|", and "{thrower}" only when one was given. Continuation lines of
          // multi-line entries are indented by 16 spaces.
          int i = idx[lvl];

          cal.setTimeInMillis(times[lvl][i]);

          sb.append(cal.get(Calendar.YEAR));
          sb.append("-");

          int val = cal.get(Calendar.MONTH) + 1;
          if (val > 9) {
            sb.append(val);
          } else {
            sb.append("0").append(val);
          }
          sb.append("-");

          val = cal.get(Calendar.DAY_OF_MONTH);
          if (val > 9) {
            sb.append(val);
          } else {
            sb.append("0").append(val);
          }
          sb.append(" ");

          val = cal.get(Calendar.HOUR_OF_DAY);
          if (val > 9) {
            sb.append(val);
          } else {
            sb.append("0").append(val);
          }
          sb.append(":");

          val = cal.get(Calendar.MINUTE);
          if (val > 9) {
            sb.append(val);
          } else {
            sb.append("0").append(val);
          }
          sb.append(":");

          val = cal.get(Calendar.SECOND);
          if (val > 9) {
            sb.append(val);
          } else {
            sb.append("0").append(val);
          }
          sb.append(".");

          val = cal.get(Calendar.MILLISECOND) / 10;
          if (val < 10) {
            sb.append("0");
          }
          sb.append(val);

          sb.append(" [");
          sb.append(LEVEL_NAMES[lvl]);
          sb.append("]");

          if (tags[lvl][i] != null) {
            sb.append(" <");
            sb.append(tags[lvl][i]);
            sb.append(">");
          }
          sb.append(" |");
          sb.append(threadNames[lvl][i]);
          sb.append("|");

          if (throwers[lvl][i] != null) {
            sb.append(" {");
            sb.append(throwers[lvl][i]);
            sb.append("}");
          }

          sb.append("  "); // double space before the entry

          String entry = entries[lvl][i];

          if (entry != null) {
            sb.append(entry.indexOf('\n') == -1 ? entry : entry.replaceAll("\n", "\n                ")); // Replace newlines with a bit of padding and their own line
          }
          sb.append("\n");

          String main_string = sb.toString(); // Retrieve the string

          long print_start_time = System.currentTimeMillis(); // Stopwatches temporary measuring stuff.
          assembly_time += print_start_time - string_start_time; // Count assembly time

          out.print(main_string);

          printing_time += System.currentTimeMillis() - print_start_time; // Count printing time
        }
        catch(Exception ex) { ex.printStackTrace(System.out); }

        // The cursor advances even when formatting threw, so one bad entry cannot stall the merge.
        idx[lvl] = (idx[lvl] + 1) & LOG_MASK; // Advance this thing
      }

    }
    catch(Exception ex) { ex.printStackTrace(realStandardError); }

    // Reached only when stream setup or finishing throws.
    return null;
  }


  public static void main(String[] args)
  {
    try
    {
      // Demonstration: initialises, resets tag levels, logs fourteen messages 10 ms apart, then
      // exports and inflates them to standard output.
      init();
      resetAllToDefault();
      info("TEST", "message 1");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 2");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 3");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 4");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST2", "message 5");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 6");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST2", "message 7");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 8");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 9");
      try { Thread.sleep(10); } catch(Exception ex) {}
      warn("TEST2", "message 10");
      try { Thread.sleep(10); } catch(Exception ex) {}
      warn("TEST", "message 11");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST2", "message 12");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST", "message 13");
      try { Thread.sleep(10); } catch(Exception ex) {}
      info("TEST2", "message 14");
      try { Thread.sleep(10); } catch(Exception ex) {}

      byte[] compressed = getLogs(1, null, LEVEL_ANY);
      System.out.println("Got "+compressed.length+" bytes of compressed data, which, uncompressed, are:");
      Inflater inflater = new Inflater();
      inflater.setInput(compressed);
      if(inflater.needsDictionary())
        throw new DataFormatException("The zipped data required a dictionary; pre-defined dictionaries are not supported in the log packet.");
      byte[] buffer = new byte[65536];
      // Inflates until the inflater asks for more input, which means the single compressed block
      // has been fully consumed.
      while(!inflater.needsInput())
      {
        int count = inflater.inflate(buffer);
        if(count > 0) System.out.write(buffer, 0, count);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace(realStandardError);
    }
  }

  /**
   * Rejects null. It installs the transport first, then sends the whole existing buffer as one
   * decompressed string, so the remote side receives the history alongside live lines.
   */
  public static void setRemoteLog(RemoteLogTransport transport)
  {
    if(transport == null) throw new IllegalArgumentException("The carrier control protocol may not be null.");

    remoteLogTransport = transport;

    try
    {
      // Get the existing logs, decompress, and send them as one log line.
      byte[] data = getLogs(1, null, LEVEL_ANY);
      Inflater inflater = new Inflater();
      inflater.setInput(data);
      byte[] buffer = new byte[65536];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      while(!inflater.needsInput())
      {
        int count = inflater.inflate(buffer);
        if(count > 0) out.write(buffer, 0, count);
      }
      sendRemoteLog(new String(out.toByteArray(), "UTF-8"));
    }
    catch(Exception ex)
    {
      ex.printStackTrace(realStandardError);
    }
  }

  private static void sendRemoteLog(String string)
  {
    if(remoteLogTransport == null) return;

    // Locking on the transport makes concurrent log calls send one line at a time. Transport
    // failures are printed, not propagated to the logging caller.
    synchronized(remoteLogTransport)
    {
      try
      {
        remoteLogTransport.sendRemoteLog(string);
      }
      catch( Exception ex )
      {
        ex.printStackTrace(realStandardError);
      }
    }
  }


  /**
   * Example: a tag "X" is set to DEBUG, so currentMinLogLevel is 1. A DEBUG entry for "X" passes
   * because 1 >= 1. The same entry for an unset tag fails, because getLogLevel returns INFO (2).
   */
  private static boolean shouldLogAtLevel(int level, String tag) {
    boolean shouldLog = false;
    if(level >= Log.LEVEL_WARN) {
      // warnings and errors can and will be logged no matter what
      shouldLog = true;
    }

    else if(level >= currentMinLogLevel) {
      // at or above the global minimum, so the tag's own level decides
      shouldLog = level >= getLogLevel(tag);  // Have to lock the logLock.
    }
    return shouldLog;
  }

  /**
   * Sets the minimum level logged for the given tag; levels above WARN are ignored.
   * @param level
   * @param tag
   */
  public static void setLogLevel(int level, String tag) {
    // ERROR is ignored here. WARN is accepted, which hides that tag's INFO entries, because only
    // levels >= WARN bypass the tag check.
    if (level > LEVEL_WARN) {
      return; // ERRORS and WARNINGS cannot be disabled
    }

    synchronized (logLock) {
      // Uncounts the tag's previous level before recording the new one, so each non-INFO tag is
      // counted exactly once.
      Integer prevLevel = logLevelsByTag.get(tag);
      if (prevLevel != null) {
        logLevelCounts[prevLevel]--;
      }

      // INFO is the default, so the tag is dropped and not counted. That keeps the map and counts
      // limited to non-INFO tags.
      if (level == LEVEL_INFO) {
        logLevelsByTag.remove(tag);
      } else {
        logLevelsByTag.put(tag, level);
        logLevelCounts[level]++;
      }

      // The minimum becomes the lowest of TRACE and DEBUG held by any tag, else INFO. Tags at WARN
      // never lower it. For example, one TRACE tag gives 0.
      currentMinLogLevel = LEVEL_INFO;
      for (int iLevel = LEVEL_TRACE; iLevel < LEVEL_INFO; iLevel++) {
        if (logLevelCounts[iLevel] > 0) {
          currentMinLogLevel = iLevel;
          break;
        }
      }
    }
    // Runs after the lock is released. When reached from resetAllToDefault, the lock is still
    // held, but Java monitors are reentrant, so the nested getLogLevel does not block.
    info("LOG", "Log Level of %s set to %s", tag, LEVEL_NAMES[getLogLevel(tag)]);
  }

  public static int getLogLevel(String tag) {
    // Tags that were never set, or were set back to INFO, report INFO.
    int logLevel = LEVEL_INFO;
    synchronized (logLock) {
      Integer level = logLevelsByTag.get(tag);
      if (level != null) {
        logLevel = level;
      }
    }
    return logLevel;
  }

  public static Map<String,Integer> getLogLevelsByTag() {
    Map<String,Integer> returnVal;
    synchronized (logLock) {
      // Returns a copy taken under the lock, so callers can read or change it without affecting
      // the live map.
      returnVal = new HashMap<>(logLevelsByTag);
    }
    return returnVal;
  }

  public static void resetAllToDefault() {
    synchronized (logLock) {
      // Don't want to just call clear, we'd rather call clear each apropos setting
      String[] setTags = logLevelsByTag.keySet().toArray(new String[0]); //const array slightly more efficient
      for (String logId : setTags) {
        Log.setLogLevel(LEVEL_INFO, logId);
      }
    }
  }

  public static void resetLogLevelFromFile() {
    resetLogLevelFromFile(defaultConfigFilePath);
  }

  public static void resetLogLevelFromFile(String configFilePath) {
    java.io.File configFile = new java.io.File(configFilePath);
    // A missing file changes nothing. Otherwise every tag is first reset to INFO, so tags absent
    // from the file return to the default.
    if (configFile.exists()) {
      info("LOG", "%s exists, loading log levels", configFilePath);
      resetAllToDefault();
      synchronized (logLock) {
        try {
          java.util.Scanner configReader = new java.util.Scanner(configFile);
          while (configReader.hasNextLine()) {
            // Each line has the form "TAG: LEVEL", and anything from '#' on is ignored. "net:
            // DEBUG" sets net to DEBUG. Blank lines and lines like "a:b:c" do not split into
            // exactly two parts and are skipped.
            String nextLine = configReader.nextLine();
            // Strip everything from a # on
            int comIndex = nextLine.indexOf('#');
            if (comIndex >= 0) {
              nextLine = nextLine.substring(0, comIndex);
            }
            // Split up LOG_TAG: LOG_LEVEL
            String[] splitLine = nextLine.split(":");
            if (splitLine.length == 2) {
              String logId = splitLine[0].trim();
              String logLevel = splitLine[1].trim();
              if (LEVELS_BY_NAME.containsKey(logLevel)) {
                setLogLevel(LEVELS_BY_NAME.get(logLevel), logId);
              } else {
                // An unknown level name only logs a warning; parsing continues with the next line.
                warn("LOG", "trouble parsing log level %s", logLevel);
              }
            }
          }
        } catch (Exception ex) {
          // Read errors are reported as a warning; levels already applied from earlier lines stay
          // in effect.
          warn("LOG", "exception reading log config %s", ex.getMessage());
        }
      }
    }
  }

  public static void clearLogs() {
    synchronized (logLock) {
    // Replaces every buffer with a fresh array under logLock, so a concurrent log call writes
    // either entirely into the old arrays or entirely into the new ones.
    indices = new int[LEVEL_COUNT];
    times = new long[LEVEL_COUNT][LOG_SIZE];
    threadNames = new String[LEVEL_COUNT][LOG_SIZE]; // name of thread
    entries = new String[LEVEL_COUNT][LOG_SIZE];
    tags = new String[LEVEL_COUNT][LOG_SIZE];
    throwers = new Object[LEVEL_COUNT][LOG_SIZE]; // Object that carries an identifier that represents the throwing body
    }
    // Logged after clearing, so when INFO passes for tag LOG, this line becomes the first entry in
    // the new buffers.
    info("LOG","Cleared logs");
  }

}
