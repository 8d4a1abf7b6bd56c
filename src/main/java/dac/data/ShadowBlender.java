package dac.data;

import com.maguire.gg.common.DeviceType;
import com.maguire.gg.common.MaterialType;
import com.maguire.gg.common.XCMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShadowBlender extends AbstractData {

    private static final long serialVersionUID = 5234060547651255634L;

    private static final int VERSION = 3;

    /**
     * Weight unit codes.
     */
    private static final short POUNDS = 0;
    private static final short OUNCES = 1;
    private static final short GRAMS = 2;
    private static final short KILOS = 4;

    /*
     * Temp value.
     */
    private int compareSteadyRate;
    private int compareThroughput;
    private int compareVoltage;

    /**
     * static constants denoting the length in bytes of corresponding events
     * received from the EC.
     */
    private static final int PNAME_LEN = 3;
    private static final int PVALUE_LEN = 4;
    @SuppressWarnings("unused")
    private static final int LEN_ID = 2;
    private static final int LEN_EC_STATUS = 1;
    private static final int LEN_HOPPER_SETTS = 24;
    private static final int LEN_HOPPER_TYPES = 12;
    private static final int LEN_SOFTW_TYPE = 1;
    private static final int LEN_STATUS = 12;
    private static final int LEN_STEADY_RATE = 8;
    private static final int LEN_SYS_TYPE0 = 1;
    private static final int LEN_THRUPUT = 8;
    private static final int LEN_TOTAL = 96;

    private static final int LEN_VOLTAGE = 4;
    private static final int LEN_WEIGHT_UNITS = 2;
    private static final int LEN_CYCLES = 4;
    private static final int LEN_CYCLE_TIME = 8;
    private static final int LEN_RECIPE_NUM = 4;
    private static final int LEN_OPERATOR_NUM = 4;
    private static final int LEN_WORKORDER_NUM = 4;

    public static final int length = 1945;

    /** Index positions for change flags array. */
    public static final int EC_STATUS = 0;
    public static final int HOPPER_SETTINGS = 1;
    public static final int HOPPER_TYPES = 2;
    public static final int ID = 3;
    public static final int PARAMETER_VAL = 4;
    public static final int SOFTWARE_TYPE = 5;
    public static final int STATUS = 6;
    public static final int STEADY_RATE = 7;
    public static final int SYS_TYPE0 = 8;
    public static final int THRUPUT = 9;
    private static final int TOTAL = 10;

    public static final int XCV_F = 11;
    public static final int WEIGHT_UNITS = 12;
    public static final int XT_SETTINGS = 13;

    // host use flags
    public static final int PARAMETER = 14;
    public static final int SENDRECIPE = 15;
    public static final int OPERATORNUM = 16;
    public static final int WORKORDNUM = 17;
    private static final int EXTR_MODE_F = 18;
    private static final int DS_CTRL_F = 19;
    private static final int TCV_F = 20;
    public static final int REQUESTRECIPE = 21;
    public static final int YIELD = 22;
    private static final int LTP_F = 23;
    private static final int XOF_F = 24;

    // size of the change flags array
    private static final int CHANGE_FLAG_SIZE = XOF_F + 1;
    /**
     * Change-flag indexes run 0 to 24, giving CHANGE_FLAG_SIZE = 25. YIELD_EXTENDED lies outside
     * that array, so it is valid only as an updated-field code, never as a change-flag index.
     */
    public static final int YIELD_EXTENDED = 26;

    private short id;
    private byte sysType0;
    private byte softType;

    private DeviceType devType;

    // alarm info
    private byte ecStatus;
    private int outputs;
    private int alarmCode;
    private int inputs;

    private short[] hopperSettings;
    private MaterialType[] hopperTypes;
    private long[] totals;

    private ArrayList<String> pName;
    private ArrayList<Integer> pValue;

    private long steadyRate;
    private long thruput;
    private int voltage;
    private short weightUnits;

    private int batchWeight;
    private int currPortion;
    private int accumTotal;
    private int batchCount;

    private final transient boolean[] changeFlags;

    /**
     * boolean array, true if corresponding pName indicated value has been
     * changed
     */
    private transient ArrayList<Boolean> pNameFlag;

    private transient int paramValue;
    private final transient ArrayList<Integer> updatedFields;

    // backup value only valid with corresponding change flag set
    private transient long thruputBackUp;
    private transient ArrayList<Integer> pValueBackUp;

    private transient short[] hopperSettingsBackUp;
    private transient MaterialType[] hopperTypesBackUp;
    /* sometimes we need to rollback for recipe number */
    private transient int recipeNumBackUp = 0;
    private transient int backupPTR;
    private transient double yieldBackup;
    private int targetPTR;
    private int ptrAccTime;
    private long ptrAccError;
    private double yieldTarget;
    private long cycleTime = 0;
    private int cycles = 0;
    /** Set while a recipe change sent to or requested from the device is pending. */
    private boolean ignoreDiffFlag = false;
    private boolean recipeConfirmPending = false;
    private short[] pendingRecipeSettings;
    private MaterialType[] pendingRecipeTypes;
    private short hopperSettingConfirmMask;
    private short hopperTypeConfirmMask;

    private int operatorNum = 0;
    private int recipeNum = 0;
    private int requestedRecipeNumber = 0;
    private int workOrdNum = 0;

    /** Actual takeoff point. */
    private int actualPTR;
    private int cpl;
    private XCMode xcMode;
    private int tcv;
    private long yield;
    private long[] thruputsForPastHour = new long[60]; // 60 slots, one per minute
    private int thruputSlotMarker = -1; // index of the last filled slot
    private boolean totalsInitialized;
    private long targetThruput;
    private double yieldExtended;
    private int lastAlarm = 0;
    /**
     * Initialize ShadowBlender.
     *
     * @param id of blender
     */
    public ShadowBlender(short id) {
        super(VERSION);
        this.id = id;
        updatedFields = new ArrayList<Integer>();
        // One flag per index 0 to 24; clearFlag and getChangeFlag throw for indexes outside that
        // range.
        changeFlags = new boolean[CHANGE_FLAG_SIZE];
        Arrays.fill(changeFlags, false);

        // Every per-hopper array has 12 entries. The check, set and shift methods index up to 11
        // and rely on this.
        hopperSettings = new short[12];
        hopperSettingsBackUp = new short[12];
        Arrays.fill(hopperSettings, (short) 0);
        Arrays.fill(hopperSettingsBackUp, (short) 0);

        hopperTypes = new MaterialType[12];
        hopperTypesBackUp = new MaterialType[12];
        Arrays.fill(hopperTypes, MaterialType.OFF);
        Arrays.fill(hopperTypesBackUp, MaterialType.OFF);

        totals = new long[12];
        Arrays.fill(totals, 0L);

        pNameFlag = new ArrayList<Boolean>();
        pName = new ArrayList<String>();
        pValue = new ArrayList<Integer>();
        pValueBackUp = new ArrayList<Integer>();
    }

    public void addUpdatedField(int field) {
        // Negative codes are dropped; packed hopper codes stay positive because only mask bits 0
        // to 11 are used.
        if (field < 0) {
            return;
        }
        updatedFields.add(field);
    }

    /**
     * Returns a bitmask with bit ii set when hopper ii differs from the argument. The argument
     * needs at least 12 entries, and 12 bits fit in the short result.
     */
    public short checkHopperSettings(short[] hopperSettings) {
        int retVal = 0;
        for (int ii = 0; ii < this.hopperSettings.length; ii++) {
            if (softType == 4 && ii == 1) {
                continue; // ingredient 2 is not compared for software type 4
            }
            if (this.hopperSettings[ii] != hopperSettings[ii]) {
                retVal = retVal | (1 << ii);
            }
        }
        return (short) retVal;
    }

    /**
     * Bitmask of differing hoppers, as in checkHopperSettings but with no software-type exception.
     */
    public short checkHopperTypes(MaterialType[] hopperTypes) {
        int retVal = 0;
        for (int ii = 0; ii < this.hopperTypes.length; ii++) {
            if (this.hopperTypes[ii] != hopperTypes[ii]) {
                retVal = retVal | (1 << ii);
            }
        }
        return (short) retVal;
    }

    /**
     * xtSettings must have at least 12 entries, matching getXtSettings.
     */
    public short checkXtSettings(int[] xtSettings) {
        int[] storedSettings = getXtSettings();
        int retVal = 0;
        for (int ii = 0; ii < storedSettings.length; ii++) {
            if (xtSettings[ii] != storedSettings[ii]) {
                retVal = retVal | (1 << ii);
            }
        }
        return (short) retVal;
    }

    /**
     * Ends any pending recipe send or request without restoring the recipe number.
     * recipeConfirmPending and the confirm masks are left as they are.
     */
    public synchronized void clearIgnoreDiffFlag() {
        ignoreDiffFlag = false;
        clearPendingRecipeEcho();

        if (changeFlags[REQUESTRECIPE] == true) {
            changeFlags[REQUESTRECIPE] = false;
        }
        if (changeFlags[SENDRECIPE] == true) {
            changeFlags[SENDRECIPE] = false;
        }
    }

    /**
     * Stores copies of the arrays, so later changes by the caller do not alter the pending echo. A
     * null argument clears only its own half.
     */
    public synchronized void setPendingRecipeEcho(short[] pendingHopperSettings,
            MaterialType[] pendingHopperTypes) {
        if (pendingHopperSettings != null) {
            pendingRecipeSettings = new short[pendingHopperSettings.length];
            System.arraycopy(pendingHopperSettings, 0, pendingRecipeSettings, 0,
                    pendingHopperSettings.length);
        } else {
            pendingRecipeSettings = null;
        }
        if (pendingHopperTypes != null) {
            pendingRecipeTypes = new MaterialType[pendingHopperTypes.length];
            System.arraycopy(pendingHopperTypes, 0, pendingRecipeTypes, 0,
                    pendingHopperTypes.length);
        } else {
            pendingRecipeTypes = null;
        }
    }

    public synchronized void clearPendingRecipeEcho() {
        pendingRecipeSettings = null;
        pendingRecipeTypes = null;
    }

    public synchronized void clearFlag(int flag) {
        // use synchronized here cuz this flag set or clear can be run in different environments.
        changeFlags[flag] = false;
    }

    public synchronized void clearUpdatedFields() {
        updatedFields.clear();
        compareThroughput = 0;
        compareVoltage = 0;
        compareSteadyRate = 0;
    }

    /**
     * Compare a new recipe number with the recipe number of the existing
     * shadowBlender.
     *
     * @param receivedRecipeNumber received recipe number
     * @return true if the receivedRecipeNumber is the same as blender.
     */
    public boolean compareRequestRecipeNumber(int receivedRecipeNumber) {
        boolean retVal = true;

        if (receivedRecipeNumber != recipeNum) {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void copyFrom(Data data) {
        // data must be a ShadowBlender, or the cast throws ClassCastException.
        ShadowBlender sb = (ShadowBlender) data;

        this.version = sb.version;

        this.ecStatus = sb.ecStatus;
        this.id = sb.id;
        this.paramValue = sb.paramValue;
        this.softType = sb.softType;
        this.devType = sb.devType;
        this.steadyRate = sb.steadyRate;
        this.sysType0 = sb.sysType0;
        this.thruput = sb.thruput;
        this.voltage = sb.voltage;
        this.weightUnits = sb.weightUnits;

        this.cycles = sb.cycles;
        this.cycleTime = sb.cycleTime;

        // copy change flags (System.arraycopy!)
        // used to store operations that wrote data but echo event is pending
        System.arraycopy(sb.changeFlags, 0, changeFlags, 0, sb.changeFlags.length);

        // copy hopperSettings, hopperTypes & totals (System.arraycopy!)
        System.arraycopy(sb.hopperSettings, 0, this.hopperSettings, 0, sb.hopperSettings.length);
        // Arrays are copied into this object's existing arrays, so references already handed out
        // by getHopperSettings, getHopperTypes and getTotals see the new values.
        System.arraycopy(sb.hopperTypes, 0, this.hopperTypes, 0, sb.hopperTypes.length);
        System.arraycopy(sb.totals, 0, this.totals, 0, sb.totals.length);

        this.pName.clear();
        this.pName.addAll(sb.pName);

        this.pValue.clear();
        this.pValue.addAll(sb.pValue);

        this.pValueBackUp.clear();
        this.pValueBackUp.addAll(sb.pValueBackUp);

        this.pNameFlag.clear();
        this.pNameFlag.addAll(sb.pNameFlag);

        this.outputs = sb.outputs;
        this.alarmCode = sb.alarmCode;
        this.inputs = sb.inputs;

        this.compareSteadyRate = sb.compareSteadyRate;
        this.compareThroughput = sb.compareThroughput;
        this.compareVoltage = sb.compareVoltage;

        // Appends rather than replaces. copy() starts from an empty list, so there the result
        // matches the source.
        this.updatedFields.addAll(sb.updatedFields);

        this.recipeNum = sb.recipeNum;
        this.operatorNum = sb.operatorNum;
        this.workOrdNum = sb.workOrdNum;
        this.requestedRecipeNumber = sb.requestedRecipeNumber;
        this.ignoreDiffFlag = sb.ignoreDiffFlag;
        this.recipeConfirmPending = sb.recipeConfirmPending;
        this.hopperSettingConfirmMask = sb.hopperSettingConfirmMask;
        this.hopperTypeConfirmMask = sb.hopperTypeConfirmMask;

        // The pending echo arrays get fresh copies, so the two objects never share them.
        if (sb.pendingRecipeSettings != null) {
            this.pendingRecipeSettings = new short[sb.pendingRecipeSettings.length];
            System.arraycopy(sb.pendingRecipeSettings, 0, this.pendingRecipeSettings, 0,
                    sb.pendingRecipeSettings.length);
        } else {
            this.pendingRecipeSettings = null;
        }
        if (sb.pendingRecipeTypes != null) {
            this.pendingRecipeTypes = new MaterialType[sb.pendingRecipeTypes.length];
            System.arraycopy(sb.pendingRecipeTypes, 0, this.pendingRecipeTypes, 0,
                    sb.pendingRecipeTypes.length);
        } else {
            this.pendingRecipeTypes = null;
        }

        /* takeoff point data */
        this.cpl = sb.cpl;
        this.actualPTR = sb.actualPTR;
        this.targetPTR = sb.targetPTR;
        this.ptrAccTime = sb.ptrAccTime;
        this.ptrAccError = sb.ptrAccError;

        this.xcMode = sb.xcMode;
        this.yield = sb.yield;
        this.yieldTarget = sb.yieldTarget;
        this.yieldExtended = sb.yieldExtended;

        /* thruput history */
        System.arraycopy(sb.thruputsForPastHour, 0, this.thruputsForPastHour, 0,
                sb.thruputsForPastHour.length);
        this.thruputSlotMarker = sb.thruputSlotMarker;
        this.targetThruput = sb.targetThruput;

        this.lastAlarm = sb.lastAlarm;
    }

    public int getCurrentPortion() {
        return currPortion;
    }

    public int getAccumulatedTotal() {
        return accumTotal;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public int getBatchWeight() {
        return batchWeight;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        throw new UnsupportedOperationException("Saving to storage not supported!");
    }

    @Override
    public final ShadowBlender copy() {
        ShadowBlender copy = new ShadowBlender(id);
        copy.copyFrom(this);
        return copy;
    }

    public int getCompareSteadyRate() {
        return compareSteadyRate;
    }

    public int getCompareVoltage() {
        return compareVoltage;
    }

    public int getCompareThroughput() {
        return compareThroughput;
    }

    public int getCycles() {
        return cycles;
    }

    public long getCycleTime() {
        return cycleTime;
    }

    public ECStatus getECStatus() {
        return new ECStatus(ecStatus);
    }

    public boolean getChangeFlag(int flag) {
        // use synchronized here cuz this flag set or clear can be run in different environments.
        synchronized (this) {
            return changeFlags[flag];
        }
    }

    /**
     * Get hopper settings for this shadow blender.
     *
     * @return array of hopper settings, always the full array.
     */
    public short[] getHopperSettings() {
        // Returns the live array; writes through it bypass the change flags and updated fields.
        return hopperSettings;
    }

    public short getHopperSetting(int hopper) {
        return hopperSettings[hopper];
    }

    public short getHopperSettingBackUp(int hopper) {
        return hopperSettingsBackUp[hopper];
    }

    public MaterialType getHopperType(int hopper) {
        return hopperTypes[hopper];
    }

    public MaterialType getHopperTypeBackUp(int hopper) {
        return hopperTypesBackUp[hopper];
    }

    /**
     * Get hopper types for this shadow blender.
     *
     * @return array of hopper types, always the full array.
     */
    public MaterialType[] getHopperTypes() {
        // Returns the live array, with the same effect as getHopperSettings.
        return hopperTypes;
    }

    public short getId() {
        return id;
    }

    public boolean getIgnoreDiffFlag() {
        return ignoreDiffFlag;
    }

    public boolean getRecipeConfirmPending() {
        return recipeConfirmPending;
    }

    public synchronized void setRecipeConfirmPending(boolean pending) {
        recipeConfirmPending = pending;
    }

    public synchronized void clearRecipeConfirmPending() {
        recipeConfirmPending = false;
        hopperSettingConfirmMask = 0;
        hopperTypeConfirmMask = 0;
    }

    public boolean isHopperSettingConfirm(int index) {
        // Indexes outside 0 to 15 return false rather than shifting past the width of the short
        // mask.
        return index >= 0 && index < 16 && (hopperSettingConfirmMask & (1 << index)) != 0;
    }

    public boolean isHopperTypeConfirm(int index) {
        return index >= 0 && index < 16 && (hopperTypeConfirmMask & (1 << index)) != 0;
    }

    /**
     * Get List of Parameter Name strings.
     *
     * @return the parameter name list.
     */
    public List<String> getPNames() {
        return Collections.unmodifiableList(pName);
    }

    public boolean getPNameFlag(String name) {
        int i = pName.indexOf(name);
        if (i == -1) {
            return false;
        } else {
            return pNameFlag.get(i);
        }
    }

    /**
     * check for the device having the parameter or not.
     * @param name as pName
     * @return true if the device has the parameter. Otherwise, false.
     */
    public boolean hasParameter(String name) {
        return pName.contains(name);
    }

    /**
     * Get the actual PTR.
     *
     * @return the actual takeoff point.
     */
    public int getPTR() {
        return actualPTR;
    }

    /**
     * Get the PTR backup value.
     *
     * @return the actual takeoff point backup value.
     */
    public int getPTRBackup() {
        return backupPTR;
    }

    /**
     * Get the target actual takeoff point.
     *
     * @return The target actual takeoff point.
     */
    public int getTargetPTR() {
        return targetPTR;
    }

    private int getPTRAccTime() {
        return ptrAccTime;
    }

    private long getPTRAccError() {
        return ptrAccError;
    }

    public void setPTRAccTime(int accTime) {
        ptrAccTime = accTime;
    }

    /**
     * Set the accumulated PTR error.
     *
     * @param accError the error value to be set.
     */
    public void setPTRAccError(long accError) {
        ptrAccError = accError;
    }

    /**
     * Calculate and return the accumulated PTR over accumulated time.
     *
     * @return average PTR calculated.
     */
    public int getAvgPTR() {
        // When no time has accumulated, the accumulated error itself is returned: an error of 250
        // with a time of 0 returns 250. Otherwise the cast truncates toward zero, so 250 over 4
        // gives 62 and -250 over 4 gives -62.
        if (getPTRAccTime() == 0 && getPTRAccError() == 0) {
            return getPTR(); // avoid doing a 0/0 return input PTR instead
        }
        if (getPTRAccTime() == 0) {
            return (int) (getPTRAccError() / 1.0); // avoid dividing by zero
        }
        return (int) (((double) getPTRAccError()) / getPTRAccTime());
    }

    /**
     * Get the backup yield value.
     *
     * @return the yield backup value.
     */
    public double getYieldBackup() {
        return yieldBackup;
    }

    /**
     * Get the CPL.
     *
     * @return the CPL value.
     */
    public int getCPL() {
        return cpl;
    }

    public long getCalculatedThruput() {
        // Slots hold the sum of all totals, with slot 0 the newest. At least two filled slots, so
        // a marker of 1 or more, are needed to form one difference.
        if (thruputSlotMarker < 1) // atleast two slots of data needed
        {
            return 0;
        }
        long thruputsum = 0;

        int outlierCount = 0;
        // A pair counts only when the newer slot is larger than the older one. Equal or falling
        // pairs add to outlierCount and are left out of both the sum and the divisor.
        for (int ii = 1; ii <= thruputSlotMarker; ii++) {
            if (thruputsForPastHour[ii] >= thruputsForPastHour[ii - 1]) // non-decreasing slots are not counted
            {
                outlierCount++;
            } else {
                thruputsum += thruputsForPastHour[ii - 1] - thruputsForPastHour[ii];
            }
        }

        int factorToNormalizeThruputK = 60; // just to scale to hour

        if ((thruputSlotMarker - outlierCount) <= 0) {
            return 0;
        } else {
            // The division is integer and happens before scaling. With slots [120, 110, 100] and a
            // marker of 2, the sum is 20 over 2 pairs, giving 10, and times 60 gives 600. A sum of
            // 25 over 2 gives 720, not 750.
            return (thruputsum / (thruputSlotMarker - outlierCount))
                    * factorToNormalizeThruputK;
        }
    }

    public ThruputValues getCalculatedThruputValues() {
        int anchor = 0;
        // The length is the marker value itself, clamped to 0 while no slot has been filled.
        int length = thruputSlotMarker < 0 ? 0 : thruputSlotMarker;
        return new ThruputValues(anchor, length, thruputsForPastHour);
    }

    /**
     * Get the TCV.
     *
     * @return the TCV value.
     */
    public int getTCV() {
        return tcv;
    }

    /**
     * Get the XC mode.
     *
     * @return the x/c mode with low range of yield mode mapped to YIELD_X.
     */
    public XCMode getXCMode() {
        XCMode xcMode = getXCModeRaw();
        // YIELD_XM is reported as YIELD_X; getXCModeRaw keeps the distinction.
        if (xcMode == XCMode.YIELD_XM) {
            xcMode = XCMode.YIELD_X;
        }
        return xcMode;
    }

    /**
     * Get the raw XC mode.
     *
     * @return the raw x/c mode.
     */
    public XCMode getXCModeRaw() {
        return xcMode;
    }

    /**
     * Get the specified parameter value.
     *
     * @param name The parameter name to get.
     * @return the selected parameter value or -1 if the parameter is unknown,
     * NOTE the units depend upon the selected parameter
     */
    public int getPValue(String name) {
        int retVal = -1;

        int inx = pName.indexOf(name);
        if (inx >= 0) {
            retVal = pValue.get(inx);
        }

        return retVal;
    }

    public int getParamValue() {
        return paramValue;
    }

    public byte getSoftwareType() {
        return softType;
    }

    public int getOperatorNum() {
        return operatorNum;
    }

    public int getRecipeNum() {
        return recipeNum;
    }

    public int getRecipeNumBackup() {
        return recipeNumBackUp;
    }

    public int getRequestedRecipeNumber() {
        return requestedRecipeNumber;
    }

    public int getWorkOrdNum() {
        return workOrdNum;
    }

    public int getOutputs() {
        return outputs;
    }

    private void setOutputs(int outputs) {
        this.outputs = outputs;
    }

    public int getAlarm() {
        return alarmCode;
    }

    private void setAlarm(int alarmCode) {
        this.alarmCode = alarmCode;
    }

    public int getLastAlarm() {
        return lastAlarm;
    }

    public int getInputs() {
        return inputs;
    }

    private void setInputs(int inputs) {
        this.inputs = inputs;
    }

    public long getSteadyRate() {
        return steadyRate;
    }

    public byte getSysType() {
        return sysType0;
    }

    public long getThruput() {
        return thruput;
    }

    public long getTargetThruput() {
        return targetThruput;
    }

    /**
     * Returns the live array.
     */
    public long[] getTotals() {
        return totals;
    }

    public long getTotal(int i) {
        return totals[i];
    }

    /**
     * Get the field change at the index.
     *
     * @param index the parameter index to retrieve
     * @return the field change or -1 if no field has been changed
     */
    public int getUpdatedField(int index) {
        if (index >= 0 && index < updatedFields.size()) {
            return updatedFields.get(index);
        }
        return -1;
    }

    /**
     * Get the count of fields that have changed.
     *
     * @return the number of fields that have been changed.
     */
    public int getUpdatedFieldCount() {
        return updatedFields.size();
    }

    /**
     * Read the value of the XCV parameter.
     *
     * @return the XCV parameter value.
     */
    public int getVoltage() {
        return getPValue("XCV");
    }

    public short getWeightUnits() {
        return weightUnits;
    }

    public long getYield() {
        return yield;
    }

    public double getYieldExtended() {
        return yieldExtended;
    }

    public int[] getXtSettings() {
        // Entries are 0-based: entry i reads the parameter named by hex(i + 1) plus "XT", so entry
        // 0 reads "1XT", entry 9 reads "AXT" and entry 11 reads "CXT". For software type 4, only
        // entries 2 and 3 are filled; the rest stay 0.
        int[] xtSettings = new int[12];
        String param;
        if (getSoftwareType() == 4) {
            xtSettings[2] = getPValue("CXT");
            xtSettings[3] = getPValue("AXT");
        } else {
            for (int i = 0; i < xtSettings.length; i++) {
                param = Integer.toHexString(i + 1).toUpperCase() + "XT";
                xtSettings[i] = getPValue(param);
            }
            // For MGF devices, entry 11 is overridden whatever the parameter held.
            if (devType == DeviceType.MGF) {
                xtSettings[11] = 10;
            }
        }
        // Names the device lacks return -1 from getPValue and end up as 0 here.
        for (int i = 0; i < xtSettings.length; i++) {
            if (xtSettings[i] < 0) {
                xtSettings[i] = 0;
            }
        }
        return xtSettings;
    }

    /**
     * Get the XT setting for index.
     *
     * @param index - the parameter to be returned.
     *
     * @return the XT setting, 0 if the parameter is not available
     */
    public int getXtSetting(int index) {
        String param;
        int val = 0;
        // index is 1-based, unlike getXtSettings: getXtSetting(n) reads the same parameter as
        // entry n - 1 of getXtSettings. For software type 4, index 3 reads CXT and index 4 reads
        // AXT.
        if (getSoftwareType() == 4) {
            if (index == 3) {
                val = getPValue("CXT");
            } else if (index == 4) {
                val = getPValue("AXT");
            }
        } else {
            param = Integer.toHexString(index).toUpperCase() + "XT";
            val = getPValue(param);
        }
        if (val < 0) {
            val = 0;
        }
        return val;
    }

    @Override
    public int length() {
        return length;
    }

    /**
     * Copies the whole backup array back over the types and drops the pending flag.
     */
    public synchronized void restoreHopperTypes() {
        System.arraycopy(hopperTypesBackUp, 0, hopperTypes, 0, hopperTypes.length);
        changeFlags[HOPPER_TYPES] = false;
    }

    public synchronized void restoreHopperSettings() {
        System.arraycopy(hopperSettingsBackUp, 0, hopperSettings, 0, hopperSettings.length);
        changeFlags[HOPPER_SETTINGS] = false;
    }

    /**
     * Restore the pValue from the backup if a change for it is pending.
     *
     * @param name Parameter name
     */
    public synchronized void restorePValue(String name) {

        int ii = pName.indexOf(name);
        if (ii == -1) {
            return; // combination not found
        }

        // Restores only when this name's send is pending. The PARAMETER change flag is left for
        // restoreParameterFlag.
        if (pNameFlag.get(ii) == true) {
            pNameFlag.set(ii, false);
            pValue.set(ii, pValueBackUp.get(ii));
        }
    }

    /**
     * Undoes sendRecipeNumber. This ends the pending state, and the stored echo arrays are dropped
     * so later device updates no longer set confirm bits.
     */
    public synchronized void restoreRecipeNum() {
        recipeNum = recipeNumBackUp;
        changeFlags[SENDRECIPE] = false;
        ignoreDiffFlag = false;
        clearPendingRecipeEcho();
    }

    /**
     * Reset the PName Flag for the given keyString.
     *
     * @param name The key string (Name).
     */
    public synchronized void resetPNameFlag(String name) {
        int ii = pName.indexOf(name);
        if (ii == -1) {
            return; // combination not found
        }

        if (Boolean.TRUE.equals(pNameFlag.get(ii))) {
            pNameFlag.set(ii, false);
        }
    }

    /**
     * Clears only the shared PARAMETER flag; the per-name pending flags stay set until
     * restorePValue or resetPNameFlag.
     */
    public synchronized void restoreParameterFlag() {
        changeFlags[PARAMETER] = false;
    }

    /**
     * Restores the thruput value from the backup taken when it was sent.
     */
    public synchronized void restoreThruput() {
        thruput = thruputBackUp;
        changeFlags[THRUPUT] = false;
    }

    public synchronized void restorePTR() {
        changeFlags[DS_CTRL_F] = false;
    }

    public synchronized void restoreTCV() {
        changeFlags[TCV_F] = false;
    }

    public synchronized void restoreYield() {
        changeFlags[YIELD] = false;
    }

    public synchronized void setAccumulatedTotal(int weightTotal) {
        accumTotal = weightTotal;
    }

    public synchronized void setBatchCount(int count) {
        batchCount = count;
    }

    public synchronized void setBatchWeight(int weight) {
        batchWeight = weight;
    }

    @Override
    public void fromBytes(ByteBuffer buffer) {
        throw new UnsupportedOperationException("Loading from storage not supported!");
    }

    public void setCurrentPortion(int weight) {
        currPortion = weight;
    }

    /**
     * Returns true only when the count changed; no updated field is recorded.
     */
    public synchronized boolean setCycles(int cycs) {
        if (cycles == cycs) {
            return false;
        }
        cycles = cycs;
        return true;
    }

    public synchronized boolean setCycleTime(long cycTime) {
        if (cycleTime == cycTime) {
            return false;
        }
        cycleTime = cycTime;
        return true;
    }

    /**
     * Store takeoff speed params from EC response.
     *
     * @param actualPTR The new Actual PTR.
     * @param newCpl The new CPL.
     */
    public synchronized void setTakeoffSpeed(int actualPTR, int newCpl) {
        boolean modified = false;
        if (cpl != newCpl) {
            cpl = newCpl;
            modified = true;
        }

        // YIELD_XM counts as YIELD_X here because getXCMode folds it. The device's PTR is taken
        // only in yield modes and only while no PTR send is pending, so the sent value is not
        // overwritten by the device's report. CPL is taken in every mode.
        XCMode mode = getXCMode();
        if ((mode == XCMode.YIELD_D || mode == XCMode.YIELD_X || mode == XCMode.YIELD_T)
                && changeFlags[DS_CTRL_F] == false && this.actualPTR != actualPTR) {
            this.actualPTR = actualPTR;
            modified = true;
        }

        if (modified) {
            addUpdatedField(DS_CTRL_F);
        }
    }

    /**
     * Save the new PTR value as a backup and flag the PTR change.
     *
     * @param newPTR new PTR value not validated for feasible limits.
     * @return always true.
     */
    public boolean sendPTR(int newPTR) {

        // The new PTR goes to the backup, not to actualPTR. actualPTR changes only when the device
        // reports it through setTakeoffSpeed, and restorePTR only drops the flag.
        backupPTR = newPTR;
        changeFlags[DS_CTRL_F] = true;

        return true;
    }

    /**
     * Store the target takeoff PTR.
     *
     * @param targetPTR new PTR value not validated for feasible limits.
     */
    public void setTargetPTR(int targetPTR) {
        this.targetPTR = targetPTR;
    }

    /**
     * Save the new yield as a backup and flag the yield change.
     *
     * @param newYield new target yield.
     * @return always true.
     */
    public synchronized boolean sendYield(long newYield) {
        yieldBackup = newYield;
        changeFlags[YIELD] = true;
        return true;
    }

    /**
     * Store the target yield.
     *
     * @param newYieldTarget - the new target yield.
     */
    public void setYieldTarget(double newYieldTarget) {
        yieldTarget = newYieldTarget;
    }

    /**
     * Store the new TCV and flag the TCV change.
     *
     * @param newTCV unverified TCV value.
     *
     * @return always true.
     */
    public synchronized boolean sendTCV(int newTCV) {
        tcv = newTCV;
        changeFlags[TCV_F] = true;

        return true;
    }

    /**
     * Set the XC mode and record the field change if it differs.
     *
     * @param xcMode the extruder takeoff mode.
     */
    public synchronized void setXCMode(XCMode xcMode) {
        if (this.xcMode != xcMode) {
            this.xcMode = xcMode;

            addUpdatedField(EXTR_MODE_F);
        }
    }

    /**
     * Set the unique operator number for this shadow blender.
     *
     * @param operatorNum the new operator number.
     */
    public synchronized void putOperatorNum(int operatorNum) {
        this.operatorNum = operatorNum;
    }

    /**
     * Set the unique operator number for this shadow blender and record the
     * field change if it differs.
     *
     * @param operatorNum the new operator number.
     */
    public synchronized void setOperatorNum(int operatorNum) {
        if (operatorNum != this.operatorNum) {
            putOperatorNum(operatorNum);

            addUpdatedField(OPERATORNUM);
        }
    }

    /**
     * Initialize the recipe number.
     *
     * @param recipeNum the new combination recipe number to store.
     */
    public void initRecipeNum(int recipeNum) {
        this.recipeNum = recipeNum;
    }

    /**
     * Set the echo recipe number (ignoreDiff)
     *
     * @param newRecipeNum new combination recipe number
     */
    public synchronized void sendRecipeNumber(int newRecipeNum) {
        // The backup is taken only when no send is already pending. Repeated sends therefore keep
        // the number from before the first send, and restoreRecipeNum returns to it.
        if (this.recipeNum != newRecipeNum) {
            if (changeFlags[SENDRECIPE] == false) {
                recipeNumBackUp = this.recipeNum;
            }
            this.recipeNum = newRecipeNum;
        }
        // The flag and ignoreDiffFlag are set even when the number did not change, so the echo is
        // still awaited.
        changeFlags[SENDRECIPE] = true;
        ignoreDiffFlag = true;
    }

    /**
     * Request a change in the recipe number.
     *
     * @param newRecipeNum the recipe number the device is asked to load.
     * @return false if a recipe change is already pending or the number is the
     * current recipe number.
     */
    public synchronized boolean requestRecipeNumber(int newRecipeNum) {

        // A request is rejected while any recipe request or send is pending, and also when it asks
        // for the current recipe. Nothing changes on rejection.
        if ((changeFlags[REQUESTRECIPE] == false)
                && (newRecipeNum != recipeNum)
                && (changeFlags[SENDRECIPE] == false)) {
            this.requestedRecipeNumber = newRecipeNum;
            changeFlags[REQUESTRECIPE] = true;
            ignoreDiffFlag = true;

            return true;
        }

        return false;// Didn't request (rejected), ..ignoring this change.
    }

    /**
     * Store unique work order number.
     * @param workOrdNum the new work order number.
     */
    public synchronized void putWorkOrdNum(int workOrdNum) {
        this.workOrdNum = workOrdNum;
    }

    /**
     * Set the work order number.
     *
     * @param workOrdNum the number of the workOrder.
     */
    public synchronized void setWorkOrdNum(int workOrdNum) {
        if (workOrdNum != this.workOrdNum) {
            putWorkOrdNum(workOrdNum);

            addUpdatedField(WORKORDNUM);
        }
    }

    /**
     * set the new ec status as needed.
     *
     * @param ecStatus the current ec status
     */
    public synchronized void setECStatus(byte ecStatus) {
        // A device status is ignored while an EC_STATUS change is pending.
        if (changeFlags[EC_STATUS] || this.ecStatus == ecStatus) {
            // no change, or a change is pending
        } else {
            this.ecStatus = ecStatus;
            addUpdatedField(EC_STATUS);
        }
    }

    /**
     * Store all the ingredient settings.
     *
     * @param settings the new ingredient settings.
     */
    public synchronized void setHopperSettings(short[] settings) {
        // settings must have at least 12 entries, one per hopper; any extra entries are ignored.
        short changes = 0;
        for (int ii = 0; ii < hopperSettings.length; ii++) {
            if (hopperSettings[ii] != settings[ii]) {
                changes = (short) (changes | (1 << ii));
                hopperSettings[ii] = settings[ii];
            }
        }

        // The confirm mask is rebuilt on every call and is nonzero only when this update changed a
        // hopper to the value of a pending recipe echo. recipeConfirmPending is only ever set
        // here, never cleared; clearRecipeConfirmPending does that.
        hopperSettingConfirmMask = 0;
        if (changes > 0) {
            // Matching against the pending echo happens only while a recipe send or request is
            // pending, that is, while ignoreDiffFlag is set. The array is also compared only up to
            // its own length.
            if (ignoreDiffFlag && pendingRecipeSettings != null) {
                for (int ii = 0; ii < hopperSettings.length; ii++) {
                    if ((changes & (1 << ii)) != 0
                            && ii < pendingRecipeSettings.length
                            && settings[ii] == pendingRecipeSettings[ii]) {
                        hopperSettingConfirmMask = (short) (hopperSettingConfirmMask | (1 << ii));
                    }
                }
                if (hopperSettingConfirmMask != 0) {
                    recipeConfirmPending = true;
                }
            }
            // The changed-hopper mask goes in the high 16 bits and the field index in the low
            // bits. If hoppers 0 and 2 changed, the mask is 0x5 and the recorded value is 0x50001.
            // Twelve hoppers only use mask bits 0 to 11, so the value stays positive and
            // addUpdatedField keeps it.
            addUpdatedField((changes << 16) | HOPPER_SETTINGS);
        }
    }

    /**
     * Called when the user changes a Hopper Setting.
     *
     * @param index Which hopper to write to
     * @param newSetting the value to write to this hopper
     * @param sendValue true if the value change should be sent to the device
     * @return true if successfully changed.
     */
    public synchronized boolean setHopperSetting(int index, short newSetting,
            boolean sendValue) {
        // A call with sendValue false changes the stored value without setting a change flag or
        // recording an updated field.
        if (hopperSettings[index] == newSetting) {
            return false; // no change
        }

        if (sendValue) {
            // update change flag and backup
            if (changeFlags[HOPPER_SETTINGS] == false) {
                // The backup is taken only when no send is already pending. A second change to the
                // same hopper therefore keeps the value from before the first change, and
                // restoreHopperSettings returns to that value.
                changeFlags[HOPPER_SETTINGS] = true;

                System.arraycopy(hopperSettings, 0, hopperSettingsBackUp, 0, hopperSettings.length);
            }
        }
        hopperSettings[index] = newSetting;

        return true;
    }

    /**
     * Store all the ingredient types.
     *
     * @param newHopperTypes the new ingredient types.
     */
    public synchronized void setHopperTypes(MaterialType[] newHopperTypes) {
        short changes = 0;
        for (int ii = 0; ii < hopperTypes.length; ii++) {

            if (hopperTypes[ii] != newHopperTypes[ii]) {
                changes = (short) (changes | (1 << ii));
                hopperTypes[ii] = newHopperTypes[ii];
            }
        }

        // Same rules as for hopper settings: the mask is reset on every call and only changed
        // hoppers that match the pending echo are marked.
        hopperTypeConfirmMask = 0;
        if (changes > 0) {
            if (ignoreDiffFlag && pendingRecipeTypes != null) {
                for (int ii = 0; ii < hopperTypes.length; ii++) {
                    if ((changes & (1 << ii)) != 0
                            && ii < pendingRecipeTypes.length
                            && newHopperTypes[ii] == pendingRecipeTypes[ii]) {
                        hopperTypeConfirmMask = (short) (hopperTypeConfirmMask | (1 << ii));
                    }
                }
                if (hopperTypeConfirmMask != 0) {
                    recipeConfirmPending = true;
                }
            }
            // The mask is packed the same way as for settings, with HOPPER_TYPES in the low bits.
            addUpdatedField((changes << 16) | HOPPER_TYPES);
        }
    }

    /**
     * Clear the parameters and the associated lists.
     */
    public synchronized void clearParameters() {
        pName.clear();
        pValue.clear();
        pValueBackUp.clear();
        pNameFlag.clear();
    }

    /**
     * Add the pname to the list of supported parameters.
     *
     * @param pname the pname from the list of supported parameters.
     */
    public synchronized void addPName(String pname) {

        // pName, pValue, pValueBackUp and pNameFlag are kept the same length and aligned by index.
        // New names start at 0 and not pending. Null and duplicate names are ignored.
        if (pname != null) {
            if (!pName.contains(pname)) {
                pName.add(pname);
                pValue.add(0);
                pValueBackUp.add(0);
                pNameFlag.add(false);
            }
        }
    }

    /**
     * Update the field for the parameter name.
     *
     * @param pname the pname from the list of supported parameters.
     */
    public synchronized void updatePValue(String pname) {

        // Only these four names map to updated-field codes; any other name records nothing. pname
        // must not be null, because a switch on a null String throws NullPointerException.
        switch (pname) {
            case "XCV":
                addUpdatedField(XCV_F);
                break;
            case "TCV":
                addUpdatedField(TCV_F);
                break;
            case "LTP":
                addUpdatedField(LTP_F);
                break;
            case "XOF":
                addUpdatedField(XOF_F);
                break;
            default:
                break;
        }
    }

    /**
     * Store the value for an existing parameter without flagging a change.
     * Ignored while a change for the parameter is pending.
     *
     * @param pname the parameter to be set.
     * @param value for the parameter identified by pname
     * @return true if the pvalue changed
     */
    public synchronized boolean setPValue(String pname, int value) {
        // Device updates are ignored while a send for this parameter is pending. No updated field
        // is recorded here; updatePValue does that for the names it knows.
        int index = pName.indexOf(pname);
        if (index == -1 || pNameFlag.get(index) != false) {
            return false; // not found or change in progress, ignore update
        }

        if (getPValue(pname) != value) {
            pValue.set(index, value);
            return true;
        }

        return false;
    }

    /**
     * Send a change to a parameter. Keep a backup of the parameter if it exists
     * and then update that parameter.
     *
     * @param pname parameter name
     * @param value the parameter value
     * @return true if the value was stored and the parameter flag set.
     */
    public synchronized boolean sendPValue(String pname, int value) {
        int index = pName.indexOf(pname);
        if (index == -1 || pNameFlag.get(index) != false) {
            return false; // not found or change in progress, ignore update
        }

        // Saves the value from before the send so restorePValue can put it back. A parameter
        // already pending cannot be sent again until its flag is reset.
        pValueBackUp.set(index, pValue.get(index));
        pNameFlag.set(index, true);
        pValue.set(index, value);
        changeFlags[PARAMETER] = true;

        return true;
    }

    /**
     * Set the software type for this blender.
     *
     * @param softType the new software type.
     */
    public synchronized void setSoftwareType(int softType) {
        // The value is cast to byte, so 260 is stored as 4.
        if (this.softType != softType) {
            this.softType = (byte) softType;
        }
    }

    /**
     * Set the device type for this blender.
     *
     * @param devType the new device type.
     */
    public synchronized void setDeviceType(DeviceType devType) {
        if (this.devType != devType) {
            this.devType = devType;
        }
    }

    /**
     * Get the Device Type of this machine.
     *
     * @return the device type.
     */
    public DeviceType getDeviceType() {
        return devType;
    }

    /**
     * Set the OutputID, AlarmCode and InputID for this blender.
     *
     * @param status the group of three codes
     * @param version the device version string
     */
    public synchronized void setStatus(int[] status, String version) {
        // The previous alarm is taken before the new status overwrites it, so the STATUS field
        // below is recorded only when the alarm code changes. Output and input changes alone
        // record nothing.
        lastAlarm = getAlarm();

        // status must hold at least three entries: outputs, alarm code, inputs.
        setOutputs(status[0]);
        setAlarm(status[1]);
        setInputs(status[2]);

        // For MGF devices whose version date is older than the cutoff, the low seven bits are
        // shifted by 21 and bit 7 is kept. For example, 0x85 has low bits 5 and bit 7 set, giving
        // 0x80 + 26 = 0x9A. A low part of 0, or 0x30 and above, is left unchanged.
        if ((getDeviceType() == DeviceType.MGF)
                && (VersionInfo.getDateYYYYMMDD(version) < 20160505)) {
            // remap alarm codes of MGF versions dated before 2016-05-05,
            // keeping bit 7
            int nakedAlarm = getAlarm() & 0x7f;
            int b7bit = getAlarm() & 0x80;

            if (nakedAlarm > 0 && nakedAlarm < 0x30) {
                nakedAlarm += 21;
                setAlarm(b7bit + nakedAlarm);
            }
        }

        if (getLastAlarm() != getAlarm()) {
            addUpdatedField(STATUS);
        }
    }

    /**
     * Compares two rates only after scaling both by a factor chosen from the weight unit code, and
     * returns -1, 0 or 1 as Long.compare does. Unit codes with no case here use a factor of 1.0.
     * With GRAMS, 1400 and 1499 both scale and round to 1, so they compare equal and the change is
     * treated as no change.
     */
    private int compareRate(long oldVal, long newVal) {
        // compare a rate value scaled by the current weight units
        double doubleFactor = 1.0; // by default no conversion
        switch (getWeightUnits()) {
            case POUNDS:
            case OUNCES:
                doubleFactor = 0.00220462262;
                break;
            case GRAMS:
            case KILOS:
                doubleFactor = 0.001;
                break;
            default:
                break;
        }
        // Both values are rounded after scaling, so differences smaller than one scaled unit
        // vanish. With POUNDS, 900 (1.98) and 1000 (2.20) both round to 2 and compare equal, while
        // 1200 (2.65) rounds to 3.
        return Long.compare(Math.round(newVal * doubleFactor),
                Math.round(oldVal * doubleFactor));
    }

    /**
     * Set the steady rate for this blender.
     *
     * @param steadyRate the rate
     */
    public synchronized void setSteadyRate(long steadyRate) {
        // Changes that round away in compareRate leave the stored rate unchanged. No updated field
        // is recorded; the result is read through getCompareSteadyRate until clearUpdatedFields
        // resets it.
        compareSteadyRate = compareRate(this.steadyRate, steadyRate);
        if (compareSteadyRate != 0) {
            this.steadyRate = steadyRate;
        }
    }

    /**
     * Set the system type for this blender.
     *
     * @param newSysType0 the new system type.
     */
    public synchronized void setSysType(int newSysType0) {
        if (newSysType0 == this.sysType0) {
            return; // no change
        }
        this.sysType0 = (byte) newSysType0;
    }

    /**
     * Set the throughput for this blender.
     *
     * @param thruput the new throughput
     * @return always true
     */
    public synchronized boolean setThruput(long thruput) {
        compareThroughput = compareRate(this.thruput, thruput);
        
        // The comparison result is kept even while a send is pending. The value itself is taken
        // only when no send is pending and the change survives rounding in compareRate.
        if (changeFlags[THRUPUT] == false && compareThroughput != 0) {
            this.thruput = thruput;
            addUpdatedField(THRUPUT);
        }

        return true;
    }

    /**
     * Back up the current throughput, store the new one and flag the change.
     *
     * @param newThruput new throughput value to be stored.
     */
    public synchronized void sendThruput(long newThruput) {
        // A second send while one is pending is dropped, so the backup keeps the value from before
        // the first send.
        if ((changeFlags[THRUPUT] == false) && (this.thruput != newThruput)) {
            thruputBackUp = this.thruput;
            this.thruput = newThruput;
            changeFlags[THRUPUT] = true; // send.
        }
    }

    /**
     * Set a new Target throughput for this shadow blender.
     *
     * @param newTarget the new Target Throughput.
     * @return true if the target throughput changed.
     */
    public synchronized boolean setTargetThruput(long newTarget) {
        if (targetThruput == newTarget) {
            return false;
        }
        targetThruput = newTarget;
        return true;
    }

    /**
     * Set the totals. The array lengths may differ.
     *
     * @param totals the total values for each ingredient
     */
    public synchronized void setTotals(long[] totals) {
        // Only the shorter length is compared, so a shorter array leaves the remaining totals
        // unchanged and a longer one has its extra entries ignored.
        int iterMax = Math.min(this.totals.length, totals.length);
        boolean modified = false;
        for (int ii = 0; ii < iterMax; ii++) {
            if (this.totals[ii] != totals[ii]) {
                this.totals[ii] = totals[ii];
                modified = true;
            }
        }
        // The totals are marked initialized even when nothing changed, which is what lets
        // shiftThruputArray start recording.
        if (modified) {
            addUpdatedField(TOTAL);
        }

        // in case its not done before
        totalsInitialized();
    }

    public synchronized boolean setTotal(int index, long newTotal) {
        // Unlike setTotals, this records no updated field and does not mark the totals
        // initialized. index must be in 0 to 11.
        if (totals[index] == newTotal) {
            return false;
        }
        totals[index] = newTotal;
        return true;
    }

    /**
     * Set the weight units for this blender.
     *
     * @param weightUnits the weight units
     */
    public synchronized void setWeightUnits(short weightUnits) {
        // Device values are ignored while a WEIGHT_UNITS change is pending. The unit code also
        // changes how compareRate scales the rates.
        if (changeFlags[WEIGHT_UNITS] == false
                && this.weightUnits != weightUnits) {
            this.weightUnits = weightUnits;
            addUpdatedField(WEIGHT_UNITS);
        }
    }

    /**
     * Set the yield for this blender.
     *
     * @param newYield - the new yield amount.
     * @return true if the yield changed.
     */
    public synchronized boolean setYield(long newYield) {
        if (newYield != this.yield) {
            this.yield = newYield;
            addUpdatedField(YIELD);
            return true;
        }
        return false;
    }

    /**
     * Records YIELD_EXTENDED on every call, even when the value is unchanged.
     */
    public synchronized boolean setYieldExtended(double newYield) {
        this.yieldExtended = newYield;
        addUpdatedField(YIELD_EXTENDED);
        return true;
    }

    /**
     * Shift the thruput history one slot and store the current sum of the
     * totals in slot 0.
     */
    public void shiftThruputArray() {
        // Nothing is recorded until setTotals has run at least once. setTotal alone does not
        // enable this.
        if (!totalsInitialized) {
            // do nothing till totals have been initialized
            return;
        }
        // The marker is raised before the shift, so after the first call it is 0 and slot 0 holds
        // the first sum.
        if (thruputSlotMarker < 59) // 60 slots, the marker stays at 59 once all are filled
        {
            thruputSlotMarker++;
        }

        // shift the values to the right to make room for new data in slot 0
        System.arraycopy(thruputsForPastHour, 0, thruputsForPastHour, 1, 59);

        // store the sum of the current totals in slot 0
        thruputsForPastHour[0] = 0;
        // Sums all 12 totals, so totals must keep at least 12 entries. This method is not
        // synchronized, unlike the setters that write totals.
        for (int ii = 0; ii < 12; ii++) {
            thruputsForPastHour[0] += totals[ii];
        }

    }

    private void totalsInitialized() {
        totalsInitialized = true; // totals have been initialized
    }
}
