/*
 * Reads /proc/mounts line by line and collects, as a set, the mount point of each removable volume
 * it finds there.
 */
package com.telbetia.android.helper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

/**
 * Finds removable storage in the system's mount table.
 */
public final class SDCardPathFinderHelper {

    private SDCardPathFinderHelper() {
    }

    /**
     * Mount points of the volumes that vold mounted from removable devices (device under
     * /dev/block/vold, app containers left out). Empty when /proc/mounts cannot be read.
     */
    public static HashSet<String> getExternalMounts() {
        HashSet<String> mounts = new HashSet<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields are split on runs of whitespace, so field 0 is the device and field 1 the
                // mount point. The length check skips blank lines, which split into one empty
                // field and would otherwise throw on fields[1].
                String[] fields = line.split("\\s+");
                if (fields.length > 1 && fields[0].startsWith("/dev/block/vold/") && !fields[1].contains("asec")) {
                    // A mount point listed twice is kept once, since the result is a set.
                    mounts.add(fields[1]);
                }
            }
        } catch (IOException e) {
            // no mount table, no removable storage
        }
        return mounts;
    }
}
