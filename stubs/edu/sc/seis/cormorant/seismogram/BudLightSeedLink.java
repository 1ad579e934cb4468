// Stand-in written for this project from its callers: the SeedLink feed, which here reaches no server and only waits.
package edu.sc.seis.cormorant.seismogram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BudLightSeedLink implements Runnable {

    public BudLightSeedLink(DataRecordQueue queue) {
        this.queue = queue;
    }

    public static String loadCommands(String filename) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filename)));
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public void setLocIdFilter(String[] locIdFilter) {
        this.locIdFilter = locIdFilter;
    }

    /** Waits until stop is called. */
    public synchronized void run() {
        while(!stopped) {
            try {
                wait();
            } catch(InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    DataRecordQueue queue;

    String commands;

    int maxRecords;

    String[] locIdFilter;

    boolean stopped = false;
}
