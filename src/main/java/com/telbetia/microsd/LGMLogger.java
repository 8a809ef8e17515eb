package com.telbetia.microsd;

/**
 * A lighweight logger class to log information
 * NOTE: Full recording can lead to memory outage
 * unless the LOG is cleared.
 */
public final  class LGMLogger {

    private static String LOG_PREFIX = "LGMGSI log: ";
    private String name;

    /**
     * Every enabled call appends a line here and nothing trims it, so memory use grows until
     * emptyLOG is called.
     */
    public static String LOG = "";
    public static boolean LOGGING_ENABLED = true;
    public static boolean LOG_PRINT_STACK_TRACE = true;

    public LGMLogger(String name) {
        this.name = name;
    }

    public static synchronized void emptyLOG() {
        LOG = "";
    }

    // Severe level logging
    public void severe(String msg) {
        if(LOGGING_ENABLED) {

            // The console line has no time; only the stored copy gets the millisecond time in
            // front.
            String line = "(SEVERE)" + name + " " + LOG_PREFIX + msg;

            longLog(line);
            store(line);
        }
    }

    /**
     * The stack trace depends only on LOG_PRINT_STACK_TRACE, so it still prints when
     * LOGGING_ENABLED is false.
     */
    public void severe(String msg, Throwable e) {
        severe(msg);
        if (LOG_PRINT_STACK_TRACE) {
            e.printStackTrace();
        }
    }

    // Info level logging
    public void info(String msg) {
        if(LOGGING_ENABLED) {

            String line = "(INFO)" + name + LOG_PREFIX + msg;

            longLog(line);
            store(line);
        }
    }

    public void info(String msg, Throwable e) {
        info(msg);
        if (LOG_PRINT_STACK_TRACE) {
            e.printStackTrace();
        }
    }

    // Warning level logging
    public void warning(String msg) {
        if(LOGGING_ENABLED) {

            String line = "(WARNING)" + name + LOG_PREFIX + msg;

            longLog(line);

            store(line);
        }
    }

    public void warning(String msg, Throwable e) {
        warning(msg);
        if (LOG_PRINT_STACK_TRACE) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a marker line plus throwable.toString(), not the frames; null gives a fixed message.
     */
    static public String getStackTraceAsString(Throwable throwable) {
        if (throwable==null) return "No excepttion found!!";

        String result = "@@@Unimplemented print stack trace\n";
        result += throwable.toString();
        return result;
    }

    // Fine level logging
    public void fine(String msg) {
        if(LOGGING_ENABLED) {

            String line = "(FINE)" + name + LOG_PREFIX + msg;

            longLog(line);

            store(line);
        }
    }

    public void fine(String msg, Throwable e) {
        fine(msg);
        if (LOG_PRINT_STACK_TRACE) {
            e.printStackTrace();
        }
    }

    // Appends and emptyLOG share the class lock, so lines logged by several threads all stay.
    private static synchronized void store(String line) {
        LOG += System.currentTimeMillis() + " " + line + "\n";
    }

    /**
     * Prints the message in chunks of at most 4000 characters.
     */
    private static void longLog(String message) {
        // A 9000 character message prints as lines of 4000, 4000 and 1000 characters, one
        // recursive call per chunk.
        int MAXLEN = 4000;

        if(message.length() > MAXLEN) {
            System.out.println(message.substring(0, MAXLEN));
            longLog(message.substring(MAXLEN));
        }

        else {
            System.out.println(message);
        }
    }
}
