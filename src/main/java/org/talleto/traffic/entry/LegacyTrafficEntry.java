/*
 * Contract for a traffic record exposing time, action and duration, and ordered through
 * Comparable.
 */
package org.talleto.traffic.entry;

import org.talleto.traffic.TrafficEntry.TrafficAction;

public interface LegacyTrafficEntry extends Comparable<LegacyTrafficEntry> {

    long getTime();

    TrafficAction getAction();

    long getDuration();
}
