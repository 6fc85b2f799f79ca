/*
 * Writes timestamped log lines, filtered by level and group, to standard output and to an
 * appending log file, and rotates that file once it grows past a size limit. Static settings,
 * loaded by initializeSettings, and one shared stream are guarded by a single lock. The static
 * six-argument logMessage filters and formats a line, then prints and writes it under that lock,
 * while getOutput opens or rotates the file on demand. Instances only carry a default class name,
 * thread number and method name and forward to that static method. One thread at a time can be
 * excluded from logging.
 */
package org.pelrenor.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

public class Open3Error implements Open3LogLevels {

    /**
     * Marker for no thread number; when passed, the bracketed number is left out of the line.
     */
    public static final int NO_THREAD = -1;

    private static boolean _enableLogs = true;
    private static boolean _stdOutput = true;
    private static String _logLocation = "logs";
    private static String _fileExtension = ".opn";
    /**
     * Selects which table in the inherited LOG_TABLES decides the level and group pairs that are
     * logged.
     */
    private static int _logTable = 3;
    private static long _maxSize = 500000;
    private static int _maxFiles = 4;
    /**
     * Guards the shared stream, its file, rotation and console printing, so lines from different
     * threads are not interleaved.
     */
    private static Object _lock = new Object();
    private static Thread _ignoreThread = null;

    private static DataOutputStream _out = null;
    private static File _outFile = null;
    /**
     * Length the log file already had when opened for appending, added to the stream's own byte
     * count to get the real file size.
     */
    private static long _initSize = 0;
    /**
     * Streams opened by getThreadOutput, keyed by the sanitized thread name, so each name's file
     * is opened once.
     */
    private static Hashtable _threadOutputs = new Hashtable();
    private static NumberFormat _nf = NumberFormat.getInstance();

    private String _strClassName = null;
    private String _strMethodName = null;
    private int _nThread = NO_THREAD;


    static {
        // Pads date and time fields to two digits, so minute 5 prints as 05.
        _nf.setMinimumIntegerDigits(2);
    }

    public static void setIgnoreThread (Thread t) {
        synchronized (_lock) {
            // Only one thread can be ignored at a time; clearIgnoreThread must run before another
            // is set.
            if (_ignoreThread != null) throw new IllegalStateException("Ignore Thread is already set");
            _ignoreThread = t;
        }
    }
    public static void clearIgnoreThread () {
        synchronized (_lock) {
            _ignoreThread = null;
        }
    }

    public static void initializeSettings (Properties prop) {
        // Boolean.valueOf gives false for a missing key, so properties without enable-logs turn
        // logging off.
        _enableLogs = Boolean.valueOf(prop.getProperty("enable-logs")).booleanValue();
        _stdOutput = Boolean.valueOf(prop.getProperty("std-output")).booleanValue();
        // A missing log-location leaves this null, which makes getNewFile return null, so lines go
        // only to standard output if that is enabled.
        _logLocation = prop.getProperty("log-location");
        _fileExtension = prop.getProperty("file-extension");
        try {
            // A missing or non-numeric value makes valueOf throw; the exception is ignored and the
            // previous setting stays.
            _logTable = Integer.valueOf(prop.getProperty("log-table")).intValue();
        } catch (Exception e) {
        }
        try {
            _maxSize = Long.valueOf(prop.getProperty("log-size")).longValue();
        } catch (Exception e) {
        }
        try {
            _maxFiles = Integer.valueOf(prop.getProperty("log-limit")).intValue();
        } catch (Exception e) {
        }
        // Normalize the log location...
        if (_logLocation != null) {
            // Both slash kinds become the platform separator, so a location written as a/b\c
            // resolves the same way on any system.
            _logLocation = _logLocation.replace('/', File.separatorChar);
            _logLocation = _logLocation.replace('\\', File.separatorChar);
        }
        if (_fileExtension == null) _fileExtension = "";
        // A non-positive size falls back to the default, while a file limit of zero is kept and
        // means no rotated copies.
        if (_maxSize <= 0) _maxSize = 500000;
        if (_maxFiles < 0) _maxFiles = 4;
    }

    public static void logClassMessage (int level, int group, String class_name, String msg) {
        logMessage(level, group, class_name, NO_THREAD, null, msg);
    }

    public static void logClassMessage (int level, int group, String class_name, int thread_number, String msg) {
        logMessage(level, group, class_name, thread_number, null, msg);
    }

    public static void logMessage (int level, int group, String class_name, String method_name, String msg) {
        logMessage(level, group, class_name, NO_THREAD, method_name, msg);
    }

    public static void logMessage (int level, int group, String class_name, int thread_number, String method_name,
                                   String msg) {

        // Filter out log messages...
        if (!isLevelEnabled(level, group)) return;

        // Make sure that this thread is allowed to log...
        if (_ignoreThread == Thread.currentThread()) return;

        // For atomic operations...
        boolean[][] ids = (boolean[][]) LOG_TABLES[_logTable];
        // Opening the file here also lets the method stop before formatting when there is neither
        // a file nor standard output to write to.
        synchronized (_lock) {
            if (getOutput() == null && !_stdOutput) return;
        }

        StringBuffer buf = new StringBuffer((msg == null ? 0 : msg.length()) + 100);

        // Use the calendar to get the appropriate date...
        buf.append('[');
        // Builds the prefix [YYYY.MM.DD|HH:MM.SS], reading each field from a new Calendar
        // instance.
        buf.append(Calendar.getInstance().get(Calendar.YEAR));
        buf.append('.');
        // Calendar months start at 0, so one is added to print January as 01.
        buf.append(_nf.format(Calendar.getInstance().get(Calendar.MONTH) + 1));
        buf.append('.');
        buf.append(_nf.format(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        buf.append('|');
        buf.append(_nf.format(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        buf.append(':');
        buf.append(_nf.format(Calendar.getInstance().get(Calendar.MINUTE)));
        buf.append('.');
        buf.append(_nf.format(Calendar.getInstance().get(Calendar.SECOND)));

        buf.append(']');
        // Level and group names come from the inherited arrays; isLevelEnabled has already
        // rejected indices past their ends.
        buf.append(LV_STRINGS[level]);
        buf.append(':');
        buf.append(GP_STRINGS[group]);
        buf.append(':');
        // A finished line looks like [stamp]LEVEL:GROUP:Name[7].method: text, each part dropped
        // when its argument is null or NO_THREAD.
        if (class_name != null) buf.append(class_name);
        if (thread_number != NO_THREAD) {
            buf.append('[');
            buf.append(thread_number);
            buf.append(']');
        }
        if (method_name != null) {
            buf.append('.');
            buf.append(method_name);
        }
        if (msg != null) {
            buf.append(':');
            buf.append(' ');
            buf.append(msg);
        }
        buf.append('\n');

        if (_stdOutput) {
            synchronized (_lock) {
                System.out.print(buf.toString());
            }
        }

        synchronized (_lock) {
            try {
                // Any exception from this write is swallowed, including the one raised when no
                // file stream exists and only standard output is in use.
                getOutput().writeBytes(buf.toString());
            } catch (Exception e) {
            }
        }
    }

    public Open3Error () {
    }

    public Open3Error (String class_name) {
        this();
        _strClassName = class_name;
    }

    public Open3Error (String class_name, int thread_number) {
        this(class_name);
        _nThread = thread_number;
    }

    public Open3Error (String class_name, int thread_number, String method_name) {
        this(class_name, thread_number);
        _strMethodName = method_name;
    }

    public static boolean isLevelEnabled (int level, int group) {
        if (!_enableLogs) return false;
        if (level >= LV_STRINGS.length) return false;
        if (group >= GP_STRINGS.length) return false;
        // The table chosen by _logTable is indexed by group first, then level.
        if (!(((boolean[][]) LOG_TABLES[_logTable])[group][level])) return false;
        return true;
    }

    /**
     * Clears the method from the stored message.
     */
    public final void clearMethodName () {
        _strMethodName = null;
    }

    public final int getThread () {
        return _nThread;
    }

    public final String getClassName () {
        return _strClassName;
    }

    public final String getMethodName () {
        return _strMethodName;
    }

    public final void setMethodName (String method_name) {
        _strMethodName = method_name;
    }

    public final void setClassName (String class_name) {
        _strClassName = class_name;
    }

    public final void setThread (int thread) {
        _nThread = thread;
    }

    public final void logMessage () {
        // Logs at level 0 and group 0 with no message, so the line ends after the class, thread
        // and method part.
        logMessage(0, 0, null);
    }

    public final void logMessage (int level, int group, String msg) {
        logMessage(level, group, _strClassName, _nThread, _strMethodName, msg);
    }

    public final void logMessage (String msg) {
        logMessage(0, 0, msg);
    }

    /**
     * The given method name replaces the stored one for this call only; the stored value is
     * unchanged.
     */
    public final void logMessage (int level, int group, String method_name, String msg) {
        logMessage(level, group, _strClassName, _nThread, method_name, msg);
    }

    public final void logMessage (String method_name, String msg) {
        logMessage(0, 0, _strClassName, _nThread, method_name, msg);
    }

    // Get the current log stream, rotating the log files once the size limit is exceeded.
    private static final DataOutputStream getOutput () {
        // Opens the file lazily on first use; if getNewFile returns null, no rotation is tried.
        if (_out == null) _out = getNewFile();
        // The real size is the preexisting length plus the bytes written through this stream;
        // going past _maxSize triggers rotation.
        if (_out != null && (_out.size() + _initSize) > _maxSize) {
            try {
                _out.flush();
            } catch (Exception e) {
            }
            try {
                _out.close();
            } catch (Exception e) {
            }
            _out = null;
            File next = null;
            // Shifts copies up by one, from the highest number down so none is overwritten: with a
            // limit of 4, open3log_4 is deleted, _3 becomes _4, and so on until _1 becomes _2.
            for (int i = _maxFiles; i > 0; i--) {
                next = new File(_logLocation + File.separator + "open3log" + "_" + (new Integer(i)).toString() +
                                _fileExtension);
                if (next.exists()) {
                    if (i == _maxFiles)
                        next.delete();
                    else
                        next.renameTo(new File(_logLocation + File.separator + "open3log" + "_" +
                                               (new Integer(i + 1)).toString() + _fileExtension));
                }
            }
            // The current file then becomes copy 1; with a limit of 0 it is deleted instead, so no
            // copy is kept.
            if (_maxFiles > 0)
                _outFile.renameTo(new File(_logLocation + File.separator + "open3log" + "_" + (new Integer(1)).toString() +
                                           _fileExtension));
            else
                _outFile.delete();
            // Clearing _outFile is required, since getNewFile returns null while a file is still
            // recorded.
            _outFile = null;
            _out = getNewFile();
        }
        return _out;
    }

    private static final DataOutputStream getNewFile () {
        if (_out == null) {
            if (_logLocation == null) return null;
            // A file recorded without a stream, as after a failed open or an unwritable file,
            // makes later calls return null without retrying.
            if (_outFile != null) return null;
            _outFile = new File(_logLocation + File.separator + "open3log" + _fileExtension);
            if (_outFile.exists()) {
                if (!_outFile.canWrite()) return null;
                // Existing content counts toward the size limit because the stream appends rather
                // than truncates.
                _initSize = _outFile.length();
            } else
                _initSize = 0;
            try {
                _out = new DataOutputStream(new FileOutputStream(_logLocation + File.separator + "open3log" +
                                                                 _fileExtension, true));
            } catch (Exception e) {
                _out = null;
            }
        }
        return _out;
    }

    /**
     * Gets the output for a particular thread.
     */
    private static final DataOutputStream getThreadOutput () {
        String name = constructFileName();

        if (_threadOutputs.containsKey(name)) return (DataOutputStream) _threadOutputs.get(name);

        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new StringBuffer().append(_logLocation).append(File.separator).append(name).append(_fileExtension).
                                                        toString(), true));
            _threadOutputs.put(name, out);
            return out;
        } catch (Exception e) {
            // An open failure returns null and caches nothing, so the next call for that thread
            // tries again.
            return null;
        }
    }

    private static final String constructFileName () {
        StringBuffer bld = new StringBuffer(30);
        bld.append(Thread.currentThread().getName());
        String name = bld.toString();
        // Characters awkward in file names become underscores, so a thread named Thread-3 [a:b]
        // gives Thread-3__a_b_.
        name = name.replace(' ', '_').replace('[', '_').replace(']', '_').replace(':', '_').replace('/', '_').replace('\\',
                                                                                                                      '_');
        return name;
    }
}
