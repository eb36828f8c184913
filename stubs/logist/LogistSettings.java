// Stand-in for the logist platform: the timeouts read from the settings file.
package logist;

import java.util.Map;

public class LogistSettings {

    public enum TimeoutKey { SETUP, BID, PLAN }

    private final Map<TimeoutKey, Long> timeouts;

    public LogistSettings(Map<TimeoutKey, Long> timeouts) {
        this.timeouts = timeouts;
    }

    // timeout in milliseconds
    public long get(TimeoutKey key) {
        return timeouts.get(key);
    }
}
