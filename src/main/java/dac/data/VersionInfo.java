package dac.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A blender's firmware version string, such as "2.10 2016-05-05", which carries the build date.
 */
public class VersionInfo {
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");

    public String version;

    public VersionInfo(String version) {
        this.version = version;
    }

    /**
     * @return the build date written yyyy-mm-dd in the version as yyyymmdd, such as 20160505, or 0
     * when there is none
     */
    public static int getDateYYYYMMDD(String version) {
        Matcher m = version == null ? null : DATE.matcher(version);
        if (m == null || !m.find()) {
            return 0;
        }
        return Integer.parseInt(m.group(1) + m.group(2) + m.group(3));
    }
}
