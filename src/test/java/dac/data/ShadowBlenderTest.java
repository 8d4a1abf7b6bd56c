/*
 * Drives a ShadowBlender through device updates, user sends and restores, recipe requests and
 * echoes, calculated thruput, XT lookups, thruput rounding and copying. Each step checks both the
 * values and the list of updated fields it records. Device updates record a field only when a
 * value changes. A user send keeps the value from before the first pending send, so a restore goes
 * back to it. TOTAL mirrors a private constant, so recorded total changes can be matched.
 */
package dac.data;

import static org.junit.Assert.*;

import org.junit.Test;

import com.maguire.gg.common.DeviceType;

public class ShadowBlenderTest {

    private static final int TOTAL = 10; // private in ShadowBlender

    private static ShadowBlender blender() {
        return new ShadowBlender((short) 1);
    }

    /**
     * Returns 12 hopper values with the given leading ones and zeros after them.
     */
    private static short[] settings(int... first) {
        short[] s = new short[12];
        for (int i = 0; i < first.length; i++) {
            s[i] = (short) first[i];
        }
        return s;
    }

    // --- device updates recorded as updated fields ---

    @Test
    public void setTotalsRecordsOnlyChangesAndShorterArrayKeepsTheRest() {
        ShadowBlender sb = blender();
        sb.setTotals(new long[] {1, 2, 3});
        assertEquals(1, sb.getUpdatedFieldCount());
        assertEquals(TOTAL, sb.getUpdatedField(0));

        sb.setTotals(new long[] {1, 2, 3});
        assertEquals(1, sb.getUpdatedFieldCount());

        // A shorter array overwrites only its leading entries: entry 0 goes from 1 to 5, while 2
        // and 3 stay. TOTAL is appended again as a second field, so the field list is not
        // deduplicated.
        sb.setTotals(new long[] {5});
        assertArrayEquals(new long[] {5, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sb.getTotals());
        assertEquals(2, sb.getUpdatedFieldCount());
        assertEquals(TOTAL, sb.getUpdatedField(1));

        // Only the first 12 entries are taken, so this array of zeros clears every total.
        long[] longer = new long[13];
        longer[12] = 8; // extra entry ignored
        sb.setTotals(longer);
        assertArrayEquals(new long[12], sb.getTotals());
    }

    @Test
    public void setHopperSettingsRecordsPackedMaskOfChangedHoppers() {
        ShadowBlender sb = blender();
        sb.setHopperSettings(settings(1, 0, 4));
        assertEquals(1, sb.getUpdatedFieldCount());
        // Hoppers 0 and 2 change from 0 while hopper 1 stays 0, which gives the mask 0b101 = 0x5,
        // placed above the field code's low 16 bits.
        assertEquals((0x5 << 16) | ShadowBlender.HOPPER_SETTINGS, sb.getUpdatedField(0));
        assertEquals(4, sb.getHopperSetting(2));

        sb.setHopperSettings(settings(1, 0, 4));
        assertEquals(1, sb.getUpdatedFieldCount());
    }

    @Test
    public void setStatusRemapsOldMgfAlarmsAndRecordsOnlyAlarmChanges() {
        ShadowBlender sb = blender();
        sb.setDeviceType(DeviceType.MGF);
        // The status array is read as outputs, alarm and inputs. For an MGF device with this
        // firmware text, alarm 0x85 is reported as 0x9A.
        sb.setStatus(new int[] {1, 0x85, 2}, "2.10 2016-05-04");
        assertEquals(0x9A, sb.getAlarm());
        assertEquals(1, sb.getOutputs());
        assertEquals(2, sb.getInputs());
        assertEquals(1, sb.getUpdatedFieldCount());
        assertEquals(ShadowBlender.STATUS, sb.getUpdatedField(0));

        sb.clearUpdatedFields();
        // Changing only the outputs, 1 to 3, records nothing, because only alarm changes are
        // recorded.
        sb.setStatus(new int[] {3, 0x85, 4}, "2.10 2016-05-04");
        assertEquals(0x9A, sb.getAlarm());
        assertEquals(3, sb.getOutputs());
        assertEquals(0, sb.getUpdatedFieldCount());

        // With the next day's date, 0x85 is kept as it is; the stored alarm changes, so STATUS is
        // recorded and the last alarm keeps 0x9A.
        sb.setStatus(new int[] {3, 0x85, 4}, "2.10 2016-05-05");
        assertEquals(0x85, sb.getAlarm());
        assertEquals(0x9A, sb.getLastAlarm());
        assertEquals(1, sb.getUpdatedFieldCount());
        assertEquals(ShadowBlender.STATUS, sb.getUpdatedField(0));

        ShadowBlender other = blender(); // no device type: never remapped
        other.setStatus(new int[] {0, 0x85, 0}, "2.10 2016-05-04");
        assertEquals(0x85, other.getAlarm());
    }

    // --- user sends with backup and restore ---

    @Test
    public void sendPValueNeedsTheNameRefusesWhilePendingAndRestores() {
        ShadowBlender sb = blender();
        // sendPValue fails for a name never added with addPName.
        assertFalse(sb.sendPValue("XYZ", 5));

        sb.addPName("XYZ");
        assertTrue(sb.setPValue("XYZ", 7));
        assertTrue(sb.sendPValue("XYZ", 9));
        assertEquals(9, sb.getPValue("XYZ"));
        assertTrue(sb.getPNameFlag("XYZ"));
        assertTrue(sb.getChangeFlag(ShadowBlender.PARAMETER));

        // While the send is pending, further sends and device sets both fail, so 9 holds.
        assertFalse(sb.sendPValue("XYZ", 11));
        assertFalse(sb.setPValue("XYZ", 12));
        assertEquals(9, sb.getPValue("XYZ"));

        sb.restorePValue("XYZ");
        assertEquals(7, sb.getPValue("XYZ"));
        assertFalse(sb.getPNameFlag("XYZ"));
    }

    @Test
    public void sendThruputKeepsFirstBackupAndRestores() {
        ShadowBlender sb = blender();
        sb.setThruput(1000);
        sb.sendThruput(1000); // same value: nothing to send
        assertFalse(sb.getChangeFlag(ShadowBlender.THRUPUT));

        sb.sendThruput(3000);
        assertEquals(3000, sb.getThruput());
        assertTrue(sb.getChangeFlag(ShadowBlender.THRUPUT));
        // A second send while the first is pending is ignored, so 3000 stays, and restore returns
        // to 1000, the value from before the first send.
        sb.sendThruput(4000);
        assertEquals(3000, sb.getThruput());

        sb.restoreThruput();
        assertEquals(1000, sb.getThruput());
        assertFalse(sb.getChangeFlag(ShadowBlender.THRUPUT));
    }

    @Test
    public void setHopperSettingKeepsBackupFromBeforeFirstChangeAndRestores() {
        ShadowBlender sb = blender();
        sb.setHopperSettings(settings(0, 20, 30));
        // Passing false sets the value without a change flag; sending that same value with true
        // then returns false because nothing differs.
        assertTrue(sb.setHopperSetting(0, (short) 3, false));
        assertFalse(sb.getChangeFlag(ShadowBlender.HOPPER_SETTINGS));
        assertFalse(sb.setHopperSetting(0, (short) 3, true));

        assertTrue(sb.setHopperSetting(0, (short) 5, true));
        assertTrue(sb.getChangeFlag(ShadowBlender.HOPPER_SETTINGS));
        // The backup stays 3, the value from before the first user change, not 5.
        assertTrue(sb.setHopperSetting(0, (short) 7, true));
        assertEquals(7, sb.getHopperSetting(0));
        assertEquals(3, sb.getHopperSettingBackUp(0));
        assertTrue(sb.setHopperSetting(1, (short) 9, true));

        sb.restoreHopperSettings();
        assertEquals(3, sb.getHopperSetting(0));
        assertEquals(20, sb.getHopperSetting(1)); // a second hopper changed while the first is pending
        assertEquals(30, sb.getHopperSetting(2)); // hoppers the user left alone keep their values
        assertFalse(sb.getChangeFlag(ShadowBlender.HOPPER_SETTINGS));
    }

    @Test
    public void sendRecipeNumberKeepsFirstBackupAndRestores() {
        ShadowBlender sb = blender();
        sb.initRecipeNum(3);
        // A send sets both SENDRECIPE and the ignore-diff flag, and restore clears both.
        sb.sendRecipeNumber(7);
        assertEquals(7, sb.getRecipeNum());
        assertTrue(sb.getChangeFlag(ShadowBlender.SENDRECIPE));
        assertTrue(sb.getIgnoreDiffFlag());
        sb.sendRecipeNumber(8);
        assertEquals(3, sb.getRecipeNumBackup());

        sb.restoreRecipeNum();
        assertEquals(3, sb.getRecipeNum());
        assertFalse(sb.getChangeFlag(ShadowBlender.SENDRECIPE));
        assertFalse(sb.getIgnoreDiffFlag());
    }

    // --- recipe request and echo ---

    @Test
    public void requestRecipeNumberRefusedWhilePendingOrForCurrentRecipe() {
        ShadowBlender sb = blender();
        sb.initRecipeNum(3);
        // Requesting the current recipe, 3, is refused and sets no flag.
        assertFalse(sb.requestRecipeNumber(3));
        assertFalse(sb.getChangeFlag(ShadowBlender.REQUESTRECIPE));

        assertTrue(sb.requestRecipeNumber(5));
        assertEquals(5, sb.getRequestedRecipeNumber());
        assertTrue(sb.getChangeFlag(ShadowBlender.REQUESTRECIPE));
        assertTrue(sb.getIgnoreDiffFlag());
        // A request is refused while REQUESTRECIPE is pending, and at 914 while SENDRECIPE is
        // pending; it is accepted once both are cleared.
        assertFalse(sb.requestRecipeNumber(6));
        assertEquals(5, sb.getRequestedRecipeNumber());

        sb.clearFlag(ShadowBlender.REQUESTRECIPE);
        sb.sendRecipeNumber(3); // SENDRECIPE pending
        assertFalse(sb.requestRecipeNumber(6));

        sb.clearFlag(ShadowBlender.SENDRECIPE);
        assertTrue(sb.requestRecipeNumber(6));
        assertEquals(6, sb.getRequestedRecipeNumber());
    }

    @Test
    public void recipeEchoConfirmsOnlyHoppersChangedToPendingValue() {
        ShadowBlender sb = blender();
        sb.requestRecipeNumber(5);
        short[] pending = settings(1, 2, 3);
        sb.setPendingRecipeEcho(pending, null);
        pending[1] = 9; // the echo keeps its own copy

        sb.setHopperSettings(settings(1, 9, 3)); // hopper 3 stays 0 = pending, unchanged
        // Trace: pending is {1, 2, 3}. Hopper 0 changes 0 to 1 and matches, so it is confirmed.
        // Hopper 1 changes 0 to 9, but the echo's own copy still holds 2, so it is not. Hopper 2
        // changes 0 to 3 and matches. Hopper 3 does not change.
        assertTrue(sb.isHopperSettingConfirm(0));
        assertFalse(sb.isHopperSettingConfirm(1));
        assertTrue(sb.isHopperSettingConfirm(2));
        assertFalse(sb.isHopperSettingConfirm(3));
        assertTrue(sb.getRecipeConfirmPending());

        sb.setHopperSettings(settings(1, 9, 3)); // no change: mask rebuilt empty
        assertFalse(sb.isHopperSettingConfirm(0));
        assertTrue(sb.getRecipeConfirmPending());
    }

    @Test
    public void recipeEchoMarksNothingWithoutPendingRecipe() {
        ShadowBlender sb = blender();
        // Without a requested recipe, an echo confirms nothing and leaves no confirmation pending.
        sb.setPendingRecipeEcho(settings(1, 2, 3), null);
        sb.setHopperSettings(settings(1, 2, 3));
        assertFalse(sb.isHopperSettingConfirm(0));
        assertFalse(sb.getRecipeConfirmPending());
    }

    // --- calculated thruput ---

    @Test
    public void calculatedThruputAveragesRisingPairsOfShiftedHistory() {
        ShadowBlender sb = blender();
        sb.shiftThruputArray(); // before setTotals: ignored
        sb.setTotals(new long[] {50, 50});
        // The history slots hold the sum of the totals, here 100, then 110 and 120 below.
        sb.shiftThruputArray();
        assertEquals(0, sb.getCalculatedThruput()); // one slot only

        sb.setTotals(new long[] {50, 60});
        sb.shiftThruputArray();
        sb.setTotals(new long[] {60, 60});
        sb.shiftThruputArray();
        assertEquals(600, sb.getCalculatedThruput()); // (10 + 10) / 2 * 60

        sb.shiftThruputArray(); // 120 again: non-rising pair left out
        sb.setTotals(new long[] {75, 75});
        sb.shiftThruputArray();
        // The integer division is done before the multiply: 50 / 3 is 16, and 16 * 60 gives 960.
        assertEquals(960, sb.getCalculatedThruput()); // (10 + 10 + 30) / 3 * 60
    }

    // --- XT settings ---

    private static ShadowBlender withXtParams(String... names) {
        ShadowBlender sb = blender();
        for (String n : names) {
            sb.addPName(n);
            // Each name gets 10 times its leading hex digit, so "AXT" is 100 and "CXT" is 120.
            sb.setPValue(n, 10 * Integer.parseInt(n.substring(0, 1), 16));
        }
        return sb;
    }

    @Test
    public void xtSettingsReadHexNamedParamsAndMissingNamesGiveZero() {
        ShadowBlender sb = withXtParams("1XT", "2XT", "3XT", "4XT", "6XT", "7XT", "8XT", "9XT",
                "AXT", "BXT", "CXT"); // no 5XT
        // Slot i holds the value of the name whose hex digit is i + 1; getXtSetting counts from 1.
        assertArrayEquals(new int[] {10, 20, 30, 40, 0, 60, 70, 80, 90, 100, 110, 120},
                sb.getXtSettings());
        assertEquals(10, sb.getXtSetting(1));
        assertEquals(0, sb.getXtSetting(5));
        assertEquals(120, sb.getXtSetting(12));

        sb.setDeviceType(DeviceType.MGF);
        // For an MGF device, the last slot reads 10, the value of 1XT, in place of CXT's 120.
        assertEquals(10, sb.getXtSettings()[11]);
    }

    @Test
    public void xtSettingsForSoftwareType4UseOnlyCxtAndAxt() {
        ShadowBlender sb = withXtParams("1XT", "3XT", "4XT", "AXT", "CXT");
        sb.setSoftwareType(4);
        // With software type 4, slot 2 takes CXT and slot 3 takes AXT; every other slot is 0, even
        // though 1XT, 3XT and 4XT are set.
        assertArrayEquals(new int[] {0, 0, 120, 100, 0, 0, 0, 0, 0, 0, 0, 0}, sb.getXtSettings());
        assertEquals(120, sb.getXtSetting(3));
        assertEquals(100, sb.getXtSetting(4));
        assertEquals(0, sb.getXtSetting(1));
    }

    // --- thruput rounding ---

    @Test
    public void setThruputComparesByWeightUnitsAndHoldsWhileSendPending() {
        ShadowBlender sb = blender();
        sb.setWeightUnits((short) 2); // GRAMS
        sb.setThruput(1400);
        sb.clearUpdatedFields();

        sb.setThruput(1499); // both round to 1
        assertEquals(1400, sb.getThruput());
        assertEquals(0, sb.getCompareThroughput());
        assertEquals(0, sb.getUpdatedFieldCount());

        sb.setThruput(2600);
        assertEquals(2600, sb.getThruput());
        assertEquals(1, sb.getCompareThroughput());
        assertEquals(1, sb.getUpdatedFieldCount());
        assertEquals(ShadowBlender.THRUPUT, sb.getUpdatedField(0));

        sb.sendThruput(5000);
        sb.clearUpdatedFields();
        sb.setThruput(1000);
        assertEquals(5000, sb.getThruput());
        // The comparison is still made while a send is pending: 1000 against 5000 gives -1, yet
        // thruput stays 5000 and no field is recorded.
        assertEquals(-1, sb.getCompareThroughput());
        assertEquals(0, sb.getUpdatedFieldCount());
    }

    // --- copy ---

    @Test
    public void copyCarriesFieldsAndIsIndependent() {
        ShadowBlender sb = blender();
        sb.setTotals(new long[] {4, 5});
        sb.addPName("XYZ");
        sb.setPValue("XYZ", 7);
        sb.initRecipeNum(3);
        sb.requestRecipeNumber(5);
        sb.setPendingRecipeEcho(settings(1), null);

        ShadowBlender c = sb.copy();
        assertArrayEquals(sb.getTotals(), c.getTotals());
        assertEquals(7, c.getPValue("XYZ"));
        assertEquals(3, c.getRecipeNum());
        assertEquals(5, c.getRequestedRecipeNumber());
        // The copy carries the single TOTAL field recorded by setTotals.
        assertEquals(1, c.getUpdatedFieldCount());
        assertEquals(TOTAL, c.getUpdatedField(0));

        // Changing the copy leaves the original's totals and field list as they were, so neither
        // is shared.
        c.setTotals(new long[] {9});
        assertEquals(4, sb.getTotal(0));
        assertEquals(1, sb.getUpdatedFieldCount());

        sb.clearPendingRecipeEcho();
        // The original's echo was cleared, yet the copy still confirms hopper 0, so the copy holds
        // its own echo and the original's hoppers stay 0.
        c.setHopperSettings(settings(1));
        assertTrue(c.isHopperSettingConfirm(0));
        assertFalse(sb.getRecipeConfirmPending());
        assertEquals(0, sb.getHopperSetting(0));

        assertTrue(sb.sendPValue("XYZ", 9));
        c = sb.copy();
        assertTrue(c.getPNameFlag("XYZ"));
        // The pending flag and the backup 7 carry into the copy, so restoring the copy returns 7.
        c.restorePValue("XYZ");
        assertEquals(7, c.getPValue("XYZ"));
    }
}
