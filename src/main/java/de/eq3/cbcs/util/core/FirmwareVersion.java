/*
 * Parses a dotted version into int parts and orders versions numerically part by part, so "2.10"
 * sorts after "2.9".
 */
package de.eq3.cbcs.util.core;

import java.util.Arrays;

/**
 * A firmware version such as "2.1.0", compared part by part as numbers.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

    private final String version;
    private final int[] parts;

    public FirmwareVersion(String version) {
        this.version = version.trim();
        // Each part must be a decimal integer; "2.1-beta" throws NumberFormatException here.
        this.parts = Arrays.stream(this.version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            // A missing part counts as 0, so "2.1" equals "2.1.0".
            int difference = Integer.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FirmwareVersion && compareTo((FirmwareVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        // Pads to at least three parts with zeros, so "2.1" and "2.1.0" hash alike, as equals
        // needs.
        return Arrays.hashCode(Arrays.copyOf(parts, Math.max(3, parts.length)));
    }

    @Override
    public String toString() {
        return version;
    }
}
