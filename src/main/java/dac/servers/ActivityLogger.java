/*
 * Turns each tag change into one line of local time, client, blender id and the change, and
 * appends it to activity.log in the given folder. The log method is synchronized, so lines from
 * concurrent callers never interleave. A failed write is only printed to the server's error
 * stream, so the caller's change never fails because of the log.
 */
package dac.servers;

import dac.remote.RemoteClientId;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one line per tag change to activity.log in the data folder.
 */
public class ActivityLogger {
    private final File file;

    public ActivityLogger(File dataDir) {
        file = new File(dataDir, "activity.log");
    }

    public void logRecipeChange(RemoteClientId clientId, short tagType, short id, String recipe, int number, String comment) {
        // The recipe must be non-null because it is trimmed; the comment is appended as given, so
        // a null comment prints as "null".
        log(clientId, id, "recipe " + recipe.trim() + " #" + number + " " + comment);
    }

    public void logOperatorChange(RemoteClientId clientId, short id, String operator) {
        log(clientId, id, "operator " + operator);
    }

    public void logWorkOrderChange(RemoteClientId clientId, short id, String workOrder) {
        log(clientId, id, "work order " + workOrder);
    }

    private synchronized void log(RemoteClientId clientId, short id, String change) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Opening FileWriter with append true for each line, and closing it through
        // try-with-resources, leaves every line written and closed before the lock is released.
        try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
            w.println(time + " " + clientId + " blender " + id + " " + change);
        } catch (IOException e) {
            G2Server.err.println("(ActivityLogger): " + e);
        }
    }
}
