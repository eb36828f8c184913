// Stand-in for the logist platform: reads the timeouts from a settings file such as
// <settings><set timeout-setup="5000"/><set timeout-bid="1000"/><set timeout-plan="5000"/></settings>
package logist.config;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import logist.LogistSettings;
import logist.LogistSettings.TimeoutKey;

public class Parsers {

    // throws when the file can't be read or a timeout is missing
    public static LogistSettings parseSettings(String path) throws Exception {
        NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(path)).getElementsByTagName("set");
        Map<TimeoutKey, Long> timeouts = new EnumMap<>(TimeoutKey.class);
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            for (TimeoutKey key: TimeoutKey.values()) {
                String value = set.getAttribute("timeout-" + key.name().toLowerCase());
                if (!value.isEmpty()) {
                    timeouts.put(key, Long.parseLong(value));
                }
            }
        }
        if (timeouts.size() != TimeoutKey.values().length) {
            throw new Exception(path + " lacks a timeout: " + timeouts.keySet() + " found");
        }
        return new LogistSettings(timeouts);
    }
}
