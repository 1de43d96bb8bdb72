/*
 * Appends debug lines to a log file through FileLogger and swallows any exception, so a failed
 * write never reaches the caller.
 */
package nu.obtalix.ct007.debugging;

import nu.obtalix.gammaguard.FileLogger;
import nu.obtalix.ct007.utilities.AppState;

public final class DebugLogger
{
    public static void log(String msg) { writeToFile(msg); }

    public static void logTerminated(String msg)
    {
        // The marker and the current app mode are joined straight onto msg with no separator, so
        // callers must end msg with their own spacing.
        msg += "TERMINATED! State is: " + AppState.instance.appMode;
        writeToFile(msg);
    }

    private static void writeToFile(String msg)
    {
        try
        {
            FileLogger.writeLogLine("GammaGuard", "debug.txt", msg, true, true);
        }
        catch(Exception e){}
    }// end writeToFile(String msg)

}
