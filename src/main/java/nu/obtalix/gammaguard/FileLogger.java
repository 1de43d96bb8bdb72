/*
 * Writes single text lines to files in a folder on external storage, creating the folder when it
 * is absent, and can delete such files. writeLogLine can prefix a timestamp, removes debug.txt
 * once it reaches a megabyte, and then appends or overwrites. I/O errors are printed as stack
 * traces rather than thrown, so callers never see a failure.
 */
package nu.obtalix.gammaguard;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger {

    private static String currentTimestamp()
    {
        Calendar calendar = Calendar.getInstance();
        // Uses a twelve-hour clock with an AM/PM marker. The pattern ends in a space and then "> "
        // is added, giving a time part like 02:05:07PM > .
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssa ");
        return sdf.format(calendar.getTime()) + "> ";
    }

    private static void deleteIfLarge(File fl, String filename) {
        if (fl.exists()) {
            //see if at least 1 MB
            long bytes = fl.length();
            // The integer division happens before the conversion to double, so it rounds down to
            // whole megabytes. For example, 1,500,000 bytes gives 1 and the file is deleted, while
            // 1,000,000 bytes gives 0 and the file is kept. Only a file named debug.txt is ever
            // removed here.
            double size = bytes / (1024 * 1024);
            if (filename.equals("debug.txt") && size >= 1)
                fl.delete();

        }

    }

    /**
     * Creates the folder if it is missing even though only a delete follows. The delete result is
     * ignored, and any exception is printed, not thrown.
     */
    public static void deleteLogFile(final String folder, final String filename) {
        try {

            File extStore = Environment.getExternalStorageDirectory();


            File myFile = new File(extStore.getAbsolutePath() + "/" + folder);
            if (!myFile.exists()) {
                // if folder not exists, create it
                myFile.mkdirs();
            }

            // remove saved file


            File logFile = new File(myFile, filename);
            logFile.delete();

        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * With append false, the file is replaced by this single line. With append true, the line is
     * added at the end, after any size-based deletion.
     */
    public static void writeLogLine(final String folder, final String filename, String line, final boolean append,
                                    final boolean useTimestamp) {


        if (useTimestamp)
            line = currentTimestamp() + line;

        try {

            File extStore = Environment.getExternalStorageDirectory();


            File myFile = new File(extStore.getAbsolutePath() + "/" + folder);
            if (!myFile.exists()) {
                // if folder not exists, create it
                myFile.mkdirs();
            }

            // file path


            File logFile = new File(myFile, filename);

            // remove the debug log once it has grown too large
            deleteIfLarge(logFile, filename);

            // The size check runs before the writer opens, so an oversized debug.txt is removed
            // first and this writer starts a new file.
            FileWriter fw = new FileWriter(logFile, append);


            BufferedWriter bw = new BufferedWriter
                    (fw);
            try {
                bw.write(line);
                bw.newLine();
                bw.flush();
            } finally {
                // Closing in finally releases the file even when a write fails; the IOException
                // still reaches the outer catch.
                bw.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
