package dac.data;

/**
 * Tells which controller commands a blender's firmware implements, by its build date.
 */
public class ChipVersion {
    /**
     * Command, then the first firmware date that has it. Command 68, the recipe download that
     * carries XT settings, is dated 2016-05-05: firmware from that date on is the one that reports
     * alarm codes unmapped (ShadowBlender.setStatus), the first generation taken to know XT
     * settings.
     */
    private static final int[][] FIRST_DATES = {
        {68, 20160505},
    };

    public static boolean isCommandImplemented(int command, String version) {
        for (int[] entry : FIRST_DATES) {
            if (entry[0] == command) {
                return VersionInfo.getDateYYYYMMDD(version) >= entry[1];
            }
        }
        return false;
    }
}
