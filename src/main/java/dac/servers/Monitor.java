package dac.servers;

import com.maguire.gg.common.DeviceState;
import com.maguire.gg.common.MaterialType;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A thread that wakes at each preset log time (the next retrieval time or the end of day), rolls
 * the tag totals of every blender, writes material usage and notifies listeners. It also reacts to
 * database changes made by other clients.
 */
public class Monitor extends Thread implements DatabaseActionListener {
    private final DataServer dataServer;
    private final RemoteClientId clientId;
    private final SBServer sbServer;
    private long endOfDayTime;
    private long nextRetrievalTime;
    private long nextLogTime;
    private long eod;
    private final ArrayList<RetrievalTimeListener> listeners;
    private final ArrayList<DBActionItem> dbActionQueue;
    /**
     * Blender ids whose work order or operator tag was last set from the blender itself. Setting
     * the tag through setTag removes the mark.
     */
    private final HashMap<Short,Boolean> workOrderTagFromBlender = new HashMap<>();
    private final HashMap<Short,Boolean> operatorTagFromBlender = new HashMap<>();
    
    /**
     * A tag change that waits for the response carrying its downloadId before it is applied.
     */
    private class DBActionItem {
        private final String downloadId;
        private final short id;
        private final short tagType;
        private final String tagValue;

        DBActionItem(String downloadId, short id, short tagType, String tagValue) {
            this.downloadId = downloadId;
            this.id = id;
            this.tagType = tagType;
            this.tagValue = tagValue;
        }
    }
    
    /**
     * Reads the end of day minute from setup record 5. If that fails, eod stays 0. The monitor
     * registers for database events only after this setup is done.
     */
    Monitor(DataServer dataServer, RemoteClientId clientId, SBServer sbServer) 
    {
        super("G2Monitor");
        
        this.dataServer = dataServer;
        this.clientId = clientId;
        this.sbServer = sbServer;
        listeners = new ArrayList<>();
        dbActionQueue = new ArrayList<>();
        
        SetupKey setupKey = new SetupKey((short)5);
        SetupData setupData = new SetupData();
        if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, setupKey, setupData, false) != 0) 
        {
            G2Server.err.println("(Monitor:Monitor) Error getting END OF DAY record");
        } 
        else 
        {
            eod = setupData.getL();
        }
        dataServer.addDatabaseActionListener(this);
    }

    void addRetrievalTimeListener(RetrievalTimeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void removeRetrievalTimeListener(RetrievalTimeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    
    /**
     * For an offline blender: moves tag 1's log time to logTime and relabels the monitor log and
     * end of day tags, without reading any totals.
     */
    private void adjustLogTagTime(short blenderId, long logTime) 
    {
        //First get this blender record
        BlenderData holdData = new BlenderData();
        BlenderKey key = new BlenderKey(blenderId);
        BlenderData data = new BlenderData();

        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) 
        {
            G2Server.err.println("(Monitor:adjustLogTagTime): error with GET BLENDER data");
            return;
        }
        
        holdData.copyFrom(data);
        data.setLogTagTime(logTime, 1);
        
        // At an end of day, tag 7 is relabelled with the weekday, month and day (first 10
        // characters of Date.toString) plus a space and the year (characters 23 to 28). Those
        // offsets assume a three-letter zone id. The totals are copied back from the snapshot so
        // the relabel keeps the accumulated amounts.
        if ((nextLogTime == endOfDayTime)) {
            String timeStr = new Date(logTime).toString();
            data.setChangeTag(7, timeStr.substring(0, 10) + timeStr.substring(23, 28), logTime);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(holdData.getChangeTagTotal(7, i), 7, i);
                data.setLogTagTotal(holdData.getLogTagTotal(7, i), 7, i);
            }
        }
        // Tag 6 is relabelled with HH:mm at every log time except an end of day that is not also a
        // retrieval time. When both fall on the same instant, both tags are relabelled.
        if ((nextLogTime != endOfDayTime) || (nextRetrievalTime == endOfDayTime)) {
            data.setChangeTag(6, new Date(logTime).toString().substring(11, 16), logTime);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(holdData.getChangeTagTotal(6, i), 6, i);
                data.setLogTagTotal(holdData.getLogTagTotal(6, i), 6, i);
            } //for
        } //if

        //Write the blender record.
        int result = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (result != 0)
        {
            G2Server.err.println("(Monitor:adjustLogTagTime): error with WRITE BLENDER data id=" + blenderId + " result=" + result);
            return;
        }

    } //adjustLogTagTime

    /**
     * This method checks to see if a tag needs logging
     */
    final void checkBlenderDailyTags(long now, int index) 
    {
        BlenderKey key = new BlenderKey((short) index);
        BlenderData data = new BlenderData();
        
        long[] currentTotals = new long[12];
        if (sbServer.getState(index) == DeviceState.ON_LINE) 
        {
            if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) 
            {
                G2Server.err.println("(Monitor:checkBlenderDailyTags): error with GET BLENDER data");
                return;
            } //if

            // Without an end of day tag value there is nothing to compare against, so the blender
            // is skipped.
            if (data.getTagValue(7) == null || data.getTagValue(7).trim().equals("")) 
            {
                return;
            }
            // If the end of day tag last changed more than 24 hours (86,400,000 ms) ago, all tags
            // are rolled now.
            if ((now - data.getChangeTagTime(7)) > G2Constants.ONE_DAY) 
            {
                if (!sbServer.getTotals((short)index, currentTotals)) 
                {
                        G2Server.err.println("(Monitor:setRecipeTag): Failed to get current totals for machine " + index + ", abort logging for this machine.");
                        return;
                } //if
                setAllTag((short)index, now, currentTotals);
            }
        }
    }

    private void checkTime() 
    {
        if (System.currentTimeMillis() >= nextLogTime) 
        {
            // The scheduled time is used, not the current time, so the records carry the preset
            // time even when the thread wakes late.
            long logTime = nextLogTime;
            
            String nextTime = new Date(logTime).toString();

            G2Server.out.println(getMsg("Logging totals for preset log time") + ": " + nextTime.substring(4, 16) + nextTime.substring(23, 28));
            
            //Ok roll the tags
            for (short index = 1; index < 256; index++) 
            {
                try {
                    DeviceState state = sbServer.getState(index);
                    if (state == DeviceState.ON_LINE) 
                    {
                        long[] currentTotals = new long[12];
                        if (!sbServer.getTotals(index, currentTotals)) 
                        {
                            G2Server.err.println("(Monitor:checkTime): Failed to get current totals for machine " + index + ", skipping.");
                        } 
                        else 
                        {
                            setAllTag(index, logTime, currentTotals);
                        }
                    } 
                    else if (state == DeviceState.OFF_LINE) 
                    {
                        adjustLogTagTime(index, logTime);
                    }
                } 
                catch (Exception e) 
                {
                    G2Server.err.println("(Monitor:checkTime): error logging blender " + index + ": " + e);
                    e.printStackTrace(G2Server.err);
                }
            } //for

            // This must come after the loop, because setAllTag and adjustLogTagTime compare
            // nextLogTime with endOfDayTime to tell whether the time being logged is an end of
            // day.
            nextLogTime = getNextLogTime();
            G2Server.out.println(getMsg("Next preset log time is at") + " " + new Date(nextLogTime));

            new Thread(MlanDac.get().getAIMSServer()).start();
        } //if
    } //checkTime
        
    @Override
    public void dbAction(DatabaseActionEvent event) {
        databaseActionPerformed(event.getDatabaseAction());
    } //dbAction

    private void databaseActionPerformed(DatabaseAction action) 
    {
        if (action == null) 
        {
            return;
        }

        // Changes made through this monitor's own client id are ignored, so its own blender and
        // setup writes do not trigger it again.
        if (action.getClientId().equals(clientId)) 
        {
            return;
        }

        int database = action.getDatabaseCode();
        if (database == 6) 
        {
            switch (action.getMethod()) 
            {
                case ADD:
                case DELETE:
                case UPDATE:
                case WRITE:
                    // Zeroing forces getNextLogTime to read the retrieval schedule again.
                    // Otherwise it only rereads it once now has passed nextRetrievalTime.
                    nextRetrievalTime = 0;
                    long newLogTime = getNextLogTime();
                    if (newLogTime != nextLogTime) 
                    {
                        nextLogTime = newLogTime;
                        G2Server.out.println(getMsg("Next preset log time has been changed to") + " " + new Date(nextLogTime));
                    } //if
            }
            // The interrupt wakes run() from its sleep so it sleeps again against the new
            // nextLogTime. Sleep's InterruptedException clears the interrupt flag, so the loop
            // keeps going, but that pass skips the listener notification.
            interrupt();
        } 
        else if (database == 7) 
        {
            if (((SetupKey) action.getKey()).getId() == (short)5) 
            {
                eod = ((SetupData) action.getData()).getL();

                // Zeroing forces getNextLogTime to recompute the end of day from the setup record
                // just changed.
                endOfDayTime = 0;
                long newLogTime = getNextLogTime();
                if (newLogTime != nextLogTime) 
                {
                    nextLogTime = newLogTime;
                    G2Server.out.println(getMsg("Next preset log time has been changed to") + " " + new Date(nextLogTime));
                } //if
                
            } //if
            interrupt();
        } 
        else if (database == DataServer.SHADOW_BLENDER) 
        {
            ShadowBlender data = (ShadowBlender) action.getData();
            int count = data.getUpdatedFieldCount();
            int field;
            for (int i = 0; i < count; ++i) {
                field = data.getUpdatedField(i);
                switch (field) 
                {
                    case 21:
                        autoDownloadRecipe(data);
                        break;
                    case 16:
                        syncOperatorFromBlender(data);
                        break;
                    case 17:
                        syncWorkOrderFromBlender(data);
                        break;
                } //switch
            } //for
        } // SHADOW_BLENDER
        else if (database == 380)
        {
        	ResponseKey key = (ResponseKey)action.getKey();
        	ResponseData data = (ResponseData)action.getData();
        	synchronized(dbActionQueue)
        	{	
        		// i advances only when nothing was removed, because remove(i) shifts the next item
        		// into slot i. Every item with the matching download id is handled: applied on
        		// result 0, otherwise dropped without setting the tag.
        		for(int i = 0; i < dbActionQueue.size();)
	        	{
        			DBActionItem item = dbActionQueue.get(i);
	        		if(key.getId().equals(item.downloadId))
	        		{
	        			if(data.getResult() == 0)
	        				setTag(item.id, item.tagType, item.tagValue, System.currentTimeMillis());
	        			dbActionQueue.remove(i);
	        		}
	        		else
	        			i++;
	        	} //for
        	} //synchronized
        } //RESPONSE

    } //databaseActionPerformed

    /**
     * Answers a blender's request for a recipe by number. Numbers outside 100 to 65535 are dropped
     * with no reply.
     */
    private void autoDownloadRecipe(ShadowBlender blender) 
    {
        // Get the requested recipe number from the shadow blender byte
        int num = blender.getRequestedRecipeNumber();
        
        
        // Discard the message if num isn't within range.
        if (num < 100 || num > 65535) 
        {
            return;
        } 
        
        short id = blender.getId();
        VersionInfo version = sbServer.getVersion(id);
        G2Server.out.println("[Monitor] ID #" + id + ": requesting recipe " + num);

        boolean recipeSent = false;        
        
        // Open a session to iterate over only the WSB_RECIPEs
        SessionId sessionId = dataServer.openSession(clientId, 8);

        WSBRecipeKey key = new WSBRecipeKey();
        WSBRecipeData data = new WSBRecipeData();

        int result = dataServer.processRequest(sessionId, 8, DatabaseMethod.FIRST, key, data, false);
        MaterialType[] materialTypes;
        short[] materialSettings;
        int[] xtSettings;
        while (result == 0) 
        {
            if (num != data.getNum()) 
            {
                result = dataServer.processRequest(sessionId, 8, DatabaseMethod.NEXT, key, data, false);
            } 
            else 
            {

                // Hoppers with a blank material code are sent as OFF with zero settings.
                materialTypes = new MaterialType[12];
                materialSettings = new short[12];
                xtSettings = new int[12];
                Arrays.fill(materialTypes, MaterialType.OFF);
                for (int i = 0; i < 12; ++i) 
                {
                    if (data.getMatCode(i).trim().length() > 0) 
                    {
                        materialTypes[i] = data.getMatType(i);
                        materialSettings[i] = data.getMatSet(i);
                        xtSettings[i] = data.getXTSet(i);
                    }
                }

                boolean success;
                // Blenders that support command 68 get sendRecipeEx, which also carries the xt
                // settings.
                if (!ChipVersion.isCommandImplemented(68, version.version)) 
                {
                    success = sbServer.sendRecipe(clientId, id, materialTypes, materialSettings, num, "");
                } 
                else 
                {
                    success = sbServer.sendRecipeEx(clientId, id, materialTypes, materialSettings, xtSettings, num, "");
                } 
            
                if (success) 
                {
                    String msg = String.format("[Monitor] Sending recipe '%s' (#%d) to ID #%d.", key.getName().trim(), data.getNum(), id);
                    G2Server.out.println(msg);
                    setRecipeTag(id, key.getName(), System.currentTimeMillis());
                    recipeSent = true;
                } 
                    
                // The scan stops at the first match whether or not the send succeeded.
                break;
            } //else
        } //while

        dataServer.closeSession(sessionId);
        
        // If the recipe was not found or could not be sent, then
        // send the recipe already on the blender back to it.

        if (!recipeSent) 
        {
            String msg = String.format("[Monitor] Recipe #%d not found!", num);
            G2Server.out.println(msg);

            // Resend the recipe already on the blender
            materialTypes = new MaterialType[12];
            materialSettings = new short[12];
            xtSettings = new int[12];
            for (int i = 0; i < 12; ++i) 
            {
                materialTypes[i] = blender.getHopperType(i);
                materialSettings[i] = blender.getHopperSetting(i);
                xtSettings[i] = blender.getXtSetting(i+1);
            }

            int recipeNum = blender.getRecipeNum();
            if (!ChipVersion.isCommandImplemented(68, version.version)) 
            {
                sbServer.sendRecipe(clientId, id, materialTypes, materialSettings, recipeNum, "");
            } 
            else 
            {
                sbServer.sendRecipeEx(clientId, id, materialTypes, materialSettings, xtSettings, recipeNum, "");
                } //if
            } // if
        } //autoDownloadRecipe

        /**
         * Returns the earlier of the next retrieval time and the end of day. On a tie it returns
         * the shared time, which is how callers see that both tags roll. Each half is recomputed
         * only once now has passed it or after it was zeroed.
         */
        private long getNextLogTime() {
            Calendar cal = Calendar.getInstance();
            int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            long now = cal.getTimeInMillis();
            // Midnight today
            long logTime = now - (cal.get(Calendar.HOUR_OF_DAY) * G2Constants.ONE_HOUR + cal.get(Calendar.MINUTE) * 60 * 1000 + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND));
            // Midnight tomorrow
            long tomorrowMillis = logTime + G2Constants.ONE_DAY;

            if (now >= endOfDayTime) {
                SetupKey key = new SetupKey((short)5);
                SetupData data = new SetupData();
                if (dataServer.processRequest(clientId, 7, DatabaseMethod.GET, key, data, false) != 0) {
                    // If the setup record can't be read, the end of day falls at tomorrowMillis.
                    endOfDayTime = tomorrowMillis;
                } else {
                    // End of day is stored in minutes from midnight
                    long endOfDayOffset = data.getL() * 60L * 1000L;

                    // With an offset of 1050 minutes (17:30), a call before 17:30 gets today's
                    // 17:30 and any later call gets tomorrow's.
                    if (now < logTime + endOfDayOffset) {
                        endOfDayTime = logTime + endOfDayOffset;
                    } else {
                        endOfDayTime = tomorrowMillis + endOfDayOffset;
                    } //if
                } //if
            } //if

            if (now >= nextRetrievalTime) {
                if ((currentMinutes < 0) || (currentMinutes > 1439)) {
                    nextRetrievalTime = tomorrowMillis;
                } else {
                    RetrievalTimeKey rKey = new RetrievalTimeKey((short)currentMinutes);
                    RetrievalTimeData rData = new RetrievalTimeData();
                    int result = dataServer.processRequest(clientId, 6, DatabaseMethod.GET_NEXT, rKey, rData, false);
                    // Result 1 from GET_NEXT is taken as "no later entry", so the search wraps to
                    // the first entry. At 23:50 with a single entry of 360 (06:00), FIRST finds
                    // 360, which is already past today, so the next retrieval is tomorrow at
                    // 06:00.
                    if (result == 1) {
                        result = dataServer.processRequest(clientId, 6, DatabaseMethod.FIRST, rKey, rData, false);
                    }
                    // With no retrieval entries at all, the next retrieval is at tomorrowMillis.
                    if (result != 0) {
                        nextRetrievalTime = tomorrowMillis;
                    } else {
                        if (now >= logTime + rKey.getTime() * 60 * 1000) {
                            nextRetrievalTime = tomorrowMillis + rKey.getTime() * 60 * 1000;
                        } else {
                            nextRetrievalTime = logTime + rKey.getTime() * 60 * 1000;
                        }
                    } //if
                } //if
            } //if

            if (nextRetrievalTime <= endOfDayTime) {
                return nextRetrievalTime;
            }

            return endOfDayTime;
        } //getNextLogTime
    
    /**
     * Sets a tag for a remote client. Returns false and changes nothing when the blender is not
     * online or the client lacks privilege 8. A true result means the tag was applied or queued,
     * not that the blender write succeeded.
     */
    synchronized boolean setTag(RemoteClientId clientId, short id, short tagType, String tagValue, String downloadId) 
    {
    	if(sbServer.getState(id) != DeviceState.ON_LINE)
    		return false;
    	
    	if (!MlanDac.get().getSecurityServer().hasPrivilege(clientId, 8L))
    		return false;
    	
        if ((tagType == 3) || (tagType == 2)) 
        {
            tagValue = Util.normalizeLogTagValue(tagValue);
        }
        
        // With a download id the tag is held until the response with that id arrives through
        // database 380. Without one it is set at once with the current time.
        if(downloadId != null)
        	synchronized(dbActionQueue)
        	{
        		dbActionQueue.add(new DBActionItem(downloadId, id, tagType, tagValue));
        	}
        else
        	setTag(id, tagType, tagValue, System.currentTimeMillis());
        return true;
    } //setTag

    private void logInventory(long logTime) {
        SessionId materialSessionID = null;
        SessionId inventorySessionId = null;
        try {
            long lastLevelTime = 0;

            // Find the time of the last inventory level record (type 1).
            // If there is none, or it is at least 10 days old,
            // write a level record with the quantity on hand for each material.
            InventoryKey inventoryKey = new InventoryKey();
            InventoryData inventoryData = new InventoryData();

            inventorySessionId = dataServer.openSession(clientId, 16);
            int result = dataServer.processRequest(inventorySessionId, 16, DatabaseMethod.FIRST, inventoryKey, inventoryData, false);
            // The whole inventory database is scanned. lastLevelTime ends as the last type 1
            // record met in key order.
            while (result == 0) {
                if (inventoryData.getType() == 1) {
                    lastLevelTime = inventoryKey.getTime();
                }
                result = dataServer.processRequest(inventorySessionId, 16, DatabaseMethod.NEXT, inventoryKey, inventoryData, false);
            } //while

            // If there is no level record yet, or the last one is at least 10 days (864,000,000
            // ms) older than logTime, one level record per material is written with its quantity
            // on hand.
            if ((lastLevelTime == 0) || (logTime - lastLevelTime >= 10 * G2Constants.ONE_DAY)) {
                // Look at each material
                GeneralMaterialKey materialKey = new GeneralMaterialKey();
                GeneralMaterialData materialData = new GeneralMaterialData();
                materialSessionID = dataServer.openSession(clientId, 2);
                result = dataServer.processRequest(materialSessionID, 2, DatabaseMethod.FIRST, materialKey, materialData, false);
                while (result == 0) {
                    // Write a inventory record
                    inventoryKey.setMatCode(materialKey.getCode());
                    inventoryKey.setTime(logTime);
                    inventoryData.setInventoryLevel(materialData.getQoh());
                    inventoryData.setType((short) 1);
                    dataServer.processRequest(clientId, 16, DatabaseMethod.WRITE, inventoryKey, inventoryData, false);
                    result = dataServer.processRequest(materialSessionID, 2, DatabaseMethod.GET_NEXT, materialKey, materialData, false);
                } //while
            } //if
        } 
        finally 
        {
            dataServer.closeSession(materialSessionID);
            dataServer.closeSession(inventorySessionId);
        }
    } //logInventory

    
    @Override
    public void run() 
    {
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Start.");
        ThreadMonitor tm = MlanDac.getThreadMonitor();

        tm.addThread(new ThreadInfo(1001));
        Calendar cal = Calendar.getInstance();
        nextLogTime = getNextLogTime();
        RetrievalTimeEvent e;
        G2Server.out.println(getMsg("Next preset log time is at") + " " + new Date(nextLogTime));
        while (!currentThread().isInterrupted()) 
        {
            try {
                tm.checkIn();
                checkTime();
                long now = System.currentTimeMillis();
                // Sleeps until 5 s past the next log time, so on the next pass checkTime sees now
                // >= nextLogTime. For example, a log time 60 s away gives a 65 s sleep. The 1 s
                // minimum keeps an overdue time from making the loop spin.
                long difference = nextLogTime - now + 5000;
                if (difference < 1000) {
                    difference = 1000;
                }
                sleep(difference);

                //LOG ANY REMAINING NOT PRESET TIME
                e = new RetrievalTimeEvent(this, nextLogTime);
                cal.setTimeInMillis(nextLogTime);
                // eod is in minutes after midnight, so a log time of 17:30 matches eod 1050. If
                // the setup record could not be read, eod stays 0 and matches midnight.
                if (((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) == eod) {
                    e.setFlag(true);
                    logInventory(nextLogTime);
                } //if

                synchronized (listeners) {
                    for (RetrievalTimeListener listener : listeners) {
                        listener.retrieved(e);
                    } //for
                }
            } 
            catch (InterruptedException ie) 
            {
            }
            catch( Exception ex) 
            {	
                G2Server.err.println("(Monitor): unexpected error in retrieval log loop: " + ex);
                ex.printStackTrace(G2Server.err);
                try 
                {
                    sleep(5000L);
                } 
                catch (InterruptedException ejk) 
                {
                }
            }
        }

        tm.remThread();
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Stop.");
    } //run

    /**
     * Tag 1 goes through setRecipeTag. Every other tag goes through setOtherTag with activity
     * logging.
     */
    private void setTag(short index, short tagOrder, String tagValue, long now) 
    {
        if (tagOrder == 3) 
        {
            tagValue = Util.normalizeLogTagValue(tagValue);
            workOrderTagFromBlender.remove(index);
        } 
        else if (tagOrder == 2) 
        {
            tagValue = Util.normalizeLogTagValue(tagValue);
            operatorTagFromBlender.remove(index);
        }
        
        if (tagOrder == 1) 
        {
            setRecipeTag(index, tagValue, now);
        } 
        else 
        {
            setOtherTag(index, tagOrder, tagValue, now);
        }
    } //setTag

    /**
     * Returns the normalized value of a blender's log tag,
     * or an empty string if the blender record can't be read.
     * @param blenderId
     * @param tagType
     * @return 
     */
    private String getLogTagValue(short blenderId, short tagType) 
    {
        BlenderKey key = new BlenderKey(blenderId);
        BlenderData data = new BlenderData();

        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) 
        {
            return "";
        }
        return Util.normalizeLogTagValue(data.getTagValue(tagType)); 
    } //getLogTagValue
    
    
    /**
     * Mirrors the blender's work order number into tag 3. A nonzero number is written only when it
     * differs from the stored normalized value, and the blender is marked as its source. A zero
     * clears the tag only if the blender set it, so a value set by a client stays.
     */
    private void syncWorkOrderFromBlender(ShadowBlender data) {
        short blenderId = data.getId();
        
        int workOrderNum = data.getWorkOrdNum();
        String storedValue = getLogTagValue(blenderId, (short) 3);
        if (workOrderNum == 0) {
            if (Boolean.TRUE.equals(workOrderTagFromBlender.get(blenderId))) {
                setOtherTag(blenderId, (short) 3, "", System.currentTimeMillis(),false);
                workOrderTagFromBlender.remove(blenderId);
            } //if
        } else {
            String newValue = Integer.toString(workOrderNum);
            if (newValue.equals(storedValue)) {
                return;     // No need to change
            } //if
            setOtherTag(blenderId, (short) 3, newValue, System.currentTimeMillis(),false);
            workOrderTagFromBlender.put(blenderId, Boolean.TRUE);
        } //if
    } //syncWorkOrderFromBlender

    /**
     * Mirrors the blender's operator number into tag 2, with the same rules as
     * syncWorkOrderFromBlender.
     */
    private void syncOperatorFromBlender(ShadowBlender data) {
        short blenderId = data.getId();
        
        int operatorNum = data.getOperatorNum();
        String storedValue = getLogTagValue(blenderId, (short) 2);
        if (operatorNum == 0) {
            if (Boolean.TRUE.equals(operatorTagFromBlender.get(blenderId))) {
                setOtherTag(blenderId, (short) 2, "", System.currentTimeMillis(),false);
                operatorTagFromBlender.remove(blenderId);
            } //if
        } else {
            String newValue = Integer.toString(operatorNum);
            if (newValue.equals(storedValue)) {
                return;     // No need to change
            } //if
            setOtherTag(blenderId, (short) 2, newValue, System.currentTimeMillis(),false);
            operatorTagFromBlender.put(blenderId, Boolean.TRUE);
        } //if
    } //syncOperatorFromBlender

    /**
     * Rolls tags 1 to 5 of an online blender to currentTotals at now, relabels tags 6 and 7 as
     * adjustLogTagTime does, adds to the change totals and writes MATERIAL_USAGE records for each
     * active tag. holdData keeps the record as read and is the base for every delta.
     */
    private void setAllTag(short id, long now, long[] currentTotals) {
        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();

        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) {
            G2Server.err.println("(Monitor:setAllTag): error with GET BLENDER data");
            return;
        }
        
        BlenderData holdData = new BlenderData();
        
        holdData.copyFrom(data);


        
        // Set the log totals and log time of tags 1 to 5
        for (int tagType = 1; tagType <= 5; tagType++) {
            data.setLogTagTotals(currentTotals, tagType);
            data.setLogTagTime(now, tagType);
        }
        
        // The end of day and monitor log tags start over: change totals at zero and log totals at
        // the current totals.
        if ((nextLogTime == endOfDayTime)) {
            String timeStr = new Date(now).toString();
            data.setChangeTag(7, timeStr.substring(0, 10) + timeStr.substring(23, 28), now);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(0, 7, i);
            }
            data.setLogTagTotals(currentTotals, 7);
        }
        if ((nextLogTime != endOfDayTime) || (nextRetrievalTime == endOfDayTime)) {
            data.setChangeTag(6, new Date(now).toString().substring(11, 16), now);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(0, 6, i);
            }
            data.setLogTagTotals(currentTotals, 6);
        }

        long t1;
        long t2;
        
        for (int tag = 1; tag <= 5; ++tag) 
        {
            if (holdData.getTagValue(tag).trim().equals("")) 
            {
                continue;
            }
            for (int j = 0; j < 12; ++j) 
            {
                if (!holdData.hasMatCode(j)) 
                {
                    continue;
                }
                t1 = data.getLogTagTotal(tag, j);
                t2 = holdData.getLogTagTotal(tag, j);
                // Only active tags and hoppers with a material code count. A rise adds the
                // difference. A fall counts the current total in full, so 1000 down to 40 adds 40.
                // There is no wrap check here.
                if (t1 != t2) 
                {
                    if (t1 > t2) 
                    {
                        data.setChangeTagTotal(holdData.getChangeTagTotal(tag, j) + t1 - t2, tag, j);
                    } 
                    else 
                    {
                        data.setChangeTagTotal(holdData.getChangeTagTotal(tag, j) + t1, tag, j);
                        G2Server.err.println("(Monitor.setAllTag) " + id + ": Cleared total: t1=" + t2 + ", t2=" + t1);
                    } //if
                } //if
            } //for
        } //for
        
        //Write the blender record.
        int result = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (result != 0) {
            G2Server.err.println("(Monitor:setAllTag): error with WRITE BLENDER data id=" + id + " result=" + result);
            return;
        }

        //WE ARE OK SO FAR 

        //
        // Make a MATERIAL_USAGE record for each material
        //
        MaterialUsageKey muKey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();
        
        MaterialUsageKey muTmpKey = new MaterialUsageKey();
        MaterialUsageData muTmpData = new MaterialUsageData();

        
        for (int tag = 1; tag <= 5; tag++) 
        {
            // If the tag is not set then we dont write any info
            String recipeTag = holdData.getTagValue(tag);
            if (recipeTag.trim().equals("")) 
            {
                continue;
            } //if

            // Initialize the usage key
            muKey.setStartTime(holdData.getLogTagTime(tag));
            muKey.setId(id);
            muKey.setTagType((short)tag);

            // Initialize the usage data
            muData.setStopTime(data.getLogTagTime(tag));
            muData.setTagValue(recipeTag);

            //Generate a record for each material for this tag
            for (int i = 0; i < 12; ++i) {
                t1 = data.getLogTagTotal(tag, i);
                t2 = holdData.getLogTagTotal(tag, i);

                if (t1 != t2) {
                    if (t1 > t2) {
                        muData.setMatUsage(t1 - t2);
                    } else {
                        muData.setMatUsage(t1);
                    }

                    String matCode = holdData.resolveMatCodeForUsage(i);
                    if (matCode == null) {
                        continue; // there is no material code associated with this index in the blender
                    }
                    muKey.setMatCode(matCode);
                    
                    // check for any currently running material usage
                    muTmpKey.copyFrom(muKey);
                    // Usage already stored under the same key is added in, so the written record
                    // carries the sum of both.
                    int muResult = dataServer.processRequest(clientId, 5, DatabaseMethod.GET, muTmpKey, muTmpData, false);
                    if (muResult == 0) 
                    { 
                          //Yes. Add usage to the existing record with the same key
                          muData.setMatUsage(muData.getMatUsage() + muTmpData.getMatUsage());
                    } 
                    
                    //Write the MATERIAL_USAGE record
                    result = dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, muKey, muData, true);
                    // A failed usage write stops the remaining usage records. The blender record
                    // has already been written by then.
                    if (result != 0) {
                        G2Server.err.println("(Monitor:setAllTag): error with WRITE MATERIAL_USAGE data");
                        return;
                    }
                    
                } //if
            } //for
        } //for

        return;
    } //setAllTag

    /**
     * Works like setAllTag, except that change totals and usage are measured from mTotals while
     * the log totals are set to currentTotals.
     */
    final void logAllTag(short id, long now, long[] mTotals, long[] currentTotals) {
        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();

        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) {
            G2Server.err.println("(Monitor:logAllTag): error with GET BLENDER data");
            return;
        }

        //WE ARE OK SO FAR
        // 
        //Fix up the blender data
        //1=Recipe
        //6=Current Monitor log
        //7=End of day
        BlenderData holdData = new BlenderData();
        holdData.copyFrom(data);


        
        // Set the log totals and log time of tags 1 to 5
        for (int tagType = 1; tagType <= 5; tagType++) {
            data.setLogTagTotals(currentTotals, tagType);
            data.setLogTagTime(now, tagType);
        }
        
        if ((nextLogTime == endOfDayTime)) {
            String timeStr = new Date(now).toString();
            data.setChangeTag(7, timeStr.substring(0, 10) + timeStr.substring(23, 28), now);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(0, 7, i);
            }
            data.setLogTagTotals(currentTotals, 7);
        }
        if ((nextLogTime != endOfDayTime) || (nextRetrievalTime == endOfDayTime)) {
            data.setChangeTag(6, new Date(now).toString().substring(11, 16), now);
            for (int i = 0; i < 12; ++i) {
                data.setChangeTagTotal(0, 6, i);
            }
            data.setLogTagTotals(currentTotals, 6);
        } //if
        
            long mt;
            long t2;
        
        for (int tag = 1; tag <= 5; ++tag) {
            // Only update changeTagTotals if there is an
            // active tag in holdData
            if (holdData.getTagValue(tag).trim().equals("")) {
                continue;
            } //if
            for (int j = 0; j < 12; ++j) {
                // Only record usage for materials with a material code.
                if (!holdData.hasMatCode(j)) {
                    continue;
                }
                mt = mTotals[j];
                t2 = holdData.getLogTagTotal(tag, j);
                if (mt != t2) {
                    if (mt > t2) {
                        data.setChangeTagTotal(holdData.getChangeTagTotal(tag, j) + mt - t2, tag, j);
                    } else {
                        data.setChangeTagTotal(holdData.getChangeTagTotal(tag, j) + mt, tag, j);
                        G2Server.err.println("(Monitor.logAllTag) " + id + ": Cleared total: t1=" + t2 + ", t2=" + mt);
                    } //if
                } //if
            } //for
        } //for
        
        //Write the blender record.
        int result = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (result != 0) {
            G2Server.err.println("(Monitor:logAllTag): error with WRITE BLENDER data");
            return;
        }

        //
        // Make a usage record for each material
        //
        MaterialUsageKey muKey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();
        
        MaterialUsageKey muTmpKey = new MaterialUsageKey();
        MaterialUsageData muTmpData = new MaterialUsageData();
        
        String mStr;

        
        for (int tag = 1; tag <= 5; tag++) {
            // If the tag is not set then we dont write any info
            mStr = holdData.getTagValue(tag);
            if (mStr.trim().equals("")) {
                continue;
            } //if

            // Initialize the usage key
            muKey.setStartTime(holdData.getLogTagTime(tag));
            muKey.setId(id);
            muKey.setTagType((short) tag);

            // Initialize the usage data
            muData.setStopTime(data.getLogTagTime(tag));
            muData.setTagValue(mStr);

            //Generate a record for each material for this tag
            for (int i = 0; i < 12; ++i) {
                mt = mTotals[i];
                t2 = holdData.getLogTagTotal(tag, i);
                if (mt > t2) {
                    muData.setMatUsage(mt - t2);
                } else if (mt < t2) {
                    muData.setMatUsage(mt);
                } else // there is no usage for this material and this tag
                {
                    continue;
                }

                mStr = holdData.resolveMatCodeForUsage(i);
                if (mStr == null) 
                {
                    continue; // there is no material code associated with this index in the blender
                }
                muKey.setMatCode(mStr);

                // check for any currently running material usage
                muTmpKey.copyFrom(muKey);
                int muResult = dataServer.processRequest(clientId, 5, DatabaseMethod.GET, muTmpKey, muTmpData, false);
                if (muResult == 0) 
                { 
                    //Yes. Add usage to the existing record with the same key
                    muData.setMatUsage(muData.getMatUsage() + muTmpData.getMatUsage());
                } //if
              
                //Write the MATERIAL_USAGE record
                result = dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, muKey, muData, true);
                if (result != 0) {
                    G2Server.err.println("(Monitor:logAllTag): error with WRITE MATERIAL_USAGE data");
                    return;
                }
            } //for
        } //for

        return;
    } //logAllTag

    /**
     * Rolls the log totals of the given tag to the blender's current totals
     * and writes a MATERIAL_USAGE record for each material used under the tag.
     */
    final void setATag(short id, long now, short tagOrder) 
    {
        //
        // Get each material's current total and the total at the time the tag was set
        //
        long[] totals = new long[12];
        
        //try to get totals from the remote machine
        if (!sbServer.getTotals(id, totals)) 
        {
            //failed to get totals then you can't complete the setATag
            G2Server.err.println("(Monitor:setATag): Failed to get current totals for machine " + id + ", abort logging for this machine.");
            return;
        }

        //Get the blender db entry
        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();

        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) {
            G2Server.err.println("(Monitor:setATag): error with GET BLENDER data");
            return;
        }

        // we have the blender db entry contents in data

        //create another data set

        BlenderData holdData = new BlenderData();
        
        holdData.copyFrom(data);

        // copied the blender data in memory in the hold data buffer

        // Make the updated totals

        long t1;
        long t2;
        for (int i = 0; i < 12; ++i) {
            
            // Only record usage for materials with a material code.
            if (!data.hasMatCode(i)) {
                continue;
            }

            t1 = data.getLogTagTotal(tagOrder, i);
            data.setChangeTagTotal(
                    data.getChangeTagTotal(tagOrder, i) + totals[i] - t1, tagOrder, i);
            data.setLogTagTotal(totals[i], tagOrder, i);
        } //for
        // Fix up the log and change lines
        data.setLogTagTime(now, tagOrder);

        //Write the blender record.
        int result = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (result != 0) {
            G2Server.err.println("(Monitor:setATag): error writing BLENDER record to db.");
            return;
        }

        // We have now basically just adjusted the change totals

        // write a material usage for each material recorded in the adjusted totals.    

        // GET THE TAG NAME 
        // If there is no tag name do not write material usage
        String mStr = holdData.getTagValue(tagOrder);

        if (mStr.trim().equals("")) 
        {
            return;
        }

        //
        // Make a MATERIAL_USAGE record for each material
        //
        MaterialUsageKey muKey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();

        // Initialize the usage key
        muKey.setStartTime(holdData.getLogTagTime(tagOrder));
        muKey.setId(id);
        muKey.setTagType(tagOrder);

        // Initialize the usage data
        
        muData.setStopTime(data.getLogTagTime(tagOrder));
        muData.setTagValue(mStr);
        MaterialUsageKey muTmpKey = new MaterialUsageKey();
        MaterialUsageData muTmpData = new MaterialUsageData();

        //Generate a record for each material for this tag
        for (int i = 0; i < 12; ++i) {
            t1 = data.getLogTagTotal(tagOrder, i);
            t2 = holdData.getLogTagTotal(tagOrder, i);
            if (t1 > t2) {
                muData.setMatUsage(t1 - t2);
            } 
            else if (t1 < t2) 
            {
                /**
                 * check for rollover
                 */
                if (2 * (t2 - t1) >= 0xFFFFFFFFL) 
                { // think about this code closer for changes to 32 bits.
                    muData.setMatUsage(0xFFFFFFFFL - t2 + t1);
                } else {
                    muData.setMatUsage(t1); //this should be the real usage
                }
            } else // there is no usage for this material and this tag
            {
                continue;
            }
            
            mStr = holdData.resolveMatCodeForUsage(i);
            if(mStr == null) // there is no material code associated with this index in the blender
            	continue;
            muKey.setMatCode(mStr);

            // check for any currently running material usage
            muTmpKey.copyFrom(muKey);
            int muResult = dataServer.processRequest(clientId, 5, DatabaseMethod.GET, muTmpKey, muTmpData, false);
            if (muResult == 0) 
            { 
                //Yes. Add usage to the existing record with the same key
                muData.setMatUsage(muData.getMatUsage() + muTmpData.getMatUsage());
            }
            //Write the MATERIAL_USAGE record
            result = dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, muKey, muData, true);
            // A failed usage write is logged, and the remaining materials are still written.
            if (result != 0) {
                G2Server.err.println("(Monitor:setATag): error with WRITE MATERIAL_USAGE data");
            } //if
        } //for

        return;
    } 

    /**
     * Sets a non-recipe tag and writes MATERIAL_USAGE records for the previous tag value.
     */
    private void setOtherTag(short id, short tagType, String newTagValue, long now) 
    {
        setOtherTag(id, tagType, newTagValue, now, true);
    } //setOtherTag
    
    /**
     * Sets a tag other than the recipe tag. sync is false for values mirrored from the blender, so
     * those changes make no activity log entry. Tags 6 and 7 only get their change line restarted;
     * their log totals and time stay, and they produce no usage.
     */
    private void setOtherTag(short id, short tagType, String newTagValue, long now, boolean sync) 
    {
        //
        // Get each material's current total and the total at the time the tag was set
        //
        long[] totals = new long[12];
        if (!sbServer.getTotals(id, totals)) {
            G2Server.err.println("(Monitor:setOtherTag): Failed to get totals for machine " + id + ".");
            return;
        }

        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();
        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) {
            G2Server.err.println("(Monitor:setOtherTag): error with GET BLENDER data");
            return;
        }

        BlenderData holdData = new BlenderData();
        holdData.copyFrom(data);

        long t1;
        long t2;
        for (int i = 0; i < 12; ++i) {
            // The change totals restart at zero for the new value.
            data.setChangeTagTotal(0, tagType, i);
            if ((tagType != 6) && (tagType != 7)) {
                data.setLogTagTotal(totals[i], tagType, i);
            }
        }
        // Fix up the log and change lines
        data.setChangeTag(tagType, newTagValue, now);
        if ((tagType != 6) && (tagType != 7)) {
            data.setLogTagTime(now, tagType);
        }

        //Write the blender record.
        int result = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (result != 0) {
            G2Server.err.println("(Monitor:setOtherTag): error with WRITE BLENDER data id=" + id + " tag=" + tagType + " result=" + result);
            return;
        }
        
        // An activity entry is logged only when the normalized value actually changed.
        if(sync && (tagType == 3)) {
            String oldWo = Util.normalizeLogTagValue(holdData.getTagValue(tagType));
            String newWo = Util.normalizeLogTagValue(newTagValue);
            
            if(!oldWo.equals(newWo))
                MlanDac.getActivityLogger().logWorkOrderChange(clientId, id, newWo);
        }
        else if(sync && (tagType == 2)) {
            String oldOp = Util.normalizeLogTagValue(holdData.getTagValue(tagType));
            String newOp = Util.normalizeLogTagValue(newTagValue);
            
            if(!oldOp.equals(newOp))
                MlanDac.getActivityLogger().logOperatorChange(clientId, id, newOp);
        }

        // No material usage for the monitor log and end of day tags
        if ((tagType == 6) || (tagType == 7)) {
            return;
        }

        //
        //Time for writing a MATERIAL_USAGE record
        //

        String mStr = holdData.getTagValue(tagType);

        if (mStr.trim().equals("")) 
        {
            return;
        }
        
        //
        // Make a MATERIAL_USAGE record for each material
        //
        MaterialUsageKey muKey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();

        // Initialize the usage key
        muKey.setStartTime(holdData.getLogTagTime(tagType));
        muKey.setId(id);
        muKey.setTagType(tagType);

        // Initialize the usage data
        muData.setStopTime(data.getLogTagTime(tagType));
        muData.setTagValue(mStr);
        
         MaterialUsageKey muTmpKey = new MaterialUsageKey();
        MaterialUsageData muTmpData = new MaterialUsageData();

        //Generate a record for each material for this tag
        for (int i = 0; i < 12; ++i) {
            t1 = data.getLogTagTotal(tagType, i);
            t2 = holdData.getLogTagTotal(tagType, i);
            if (t1 > t2) {
                muData.setMatUsage(t1 - t2);
            } else if (t1 < t2) 
            {
                /**
                 * check for rollover
                 */
                if (2 * (t2 - t1) >= 0xFFFFFFFFL) { // think about this code closer for changes to 32 bits.
                    muData.setMatUsage(0xFFFFFFFFL - t2 + t1);
                } else {
                    muData.setMatUsage(t1); //this should be the real usage
                }
            } else // there is no usage for this material and this tag
            {
                continue;
            }

            mStr = holdData.resolveMatCodeForUsage(i);
            if (mStr == null) 
            {
                continue; // there is no material code associated with this index in the blender
            }
            
            muKey.setMatCode(mStr);
           
            // check for any currently running material usage
            muTmpKey.copyFrom(muKey);
            int muResult = dataServer.processRequest(clientId, 5, DatabaseMethod.GET, muTmpKey, muTmpData, false);
            if (muResult == 0) 
            { 
                //Yes. Add usage to the existing record with the same key
                muData.setMatUsage(muData.getMatUsage() + muTmpData.getMatUsage());
            }
            
            //Write the MATERIAL_USAGE record
            result = dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, muKey, muData, true);
            if (result != 0) {
                G2Server.err.println("(Monitor:setOtherTag): error with WRITE MATERIAL_USAGE data");
                return;
            }
        }
    } 

    /**
     * Sets the recipe tag and the hopper material codes of the blender,
     * rolls the other active tags if a material changed and
     * writes MATERIAL_USAGE records for the previous recipe.
     */
    private void setRecipeTag(short id, String newTagValue, long now) {
        String tagVal = newTagValue.trim();

        long[] currentTotals = new long[12];
        if (!sbServer.getTotals(id, currentTotals)) {
            G2Server.err.println("(Monitor:setRecipeTag): Failed to get totals for machine " + id + ".  Aborting download of recipe: " + tagVal);
            return;
        }

        BlenderKey blenderKey = new BlenderKey(id);
        BlenderData blenderData = new BlenderData();
        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, blenderKey, blenderData, false) != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with GET BLENDER data");
            return;
        }

        WSBRecipeKey recipeKey = new WSBRecipeKey(tagVal);
        WSBRecipeData recipeData = new WSBRecipeData();
        // The recipe may not exist
        int result = dataServer.processRequest(clientId, 8, DatabaseMethod.GET, recipeKey, recipeData, false);
        String mat;
        boolean recipeChange = false;
        boolean[] matChange = new boolean[12];

        for (int i = 0; i < 12; ++i) {
            if (result == 0) {
                mat = recipeData.getMatCode(i);
            } else {
                // For an unknown recipe name, hoppers get the codes "Hopper 1" to "Hopper 12",
                // padded to 20 characters, and are compared against the stored codes the same way.
                mat = Util.pad("Hopper " + (i + 1), 20);
            }

            if (!mat.equals(blenderData.getMatCode(i))) //something changed with this material
            {
                matChange[i] = true;
                if (!recipeChange) {
                    recipeChange = true;
                    // At the first hopper whose material differs, every other active tag (2 to 5)
                    // is set again to its current value. This closes its usage period on the old
                    // materials and opens a new one. The recipeChange flag limits this to once per
                    // call.
                    for (short j = 1; j <= 5; j++) {
                        String tagValue = blenderData.getTagValue(j);
                        if (!"".equals(tagValue.trim())) {
                            if (j != 1) {
                                setOtherTag(id, j, tagValue, now);
                            }
                        }
                    } //for
                } //if
            } else {
                matChange[i] = false;
            }
        } //for

        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();
        // The blender record is read again because the setOtherTag calls above write it, and
        // building on blenderData would overwrite what they stored. blenderData stays the snapshot
        // of the old recipe, which the usage records below are measured against.
        if (dataServer.clientRequest(clientId, 0, DatabaseMethod.GET, key, data, false) != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with GET BLENDER data");
            return;
        }
        
        for (int i = 0; i < 12; ++i) {
            data.setChangeTagTotal(0, 1, i);
            data.setLogTagTotal(currentTotals[i], 1, i);
            if (result == 0) {
                mat = recipeData.getMatCode(i);
            } else {
                mat = Util.pad("Hopper " + (i + 1), 20);
            }

            data.setMatCode(mat, i);

        }
        // Fix up the log and change lines
        data.setChangeTag(1, tagVal, now);
        String oldRecipe = blenderData.getTagValue(1).trim();
        // Tag 1's log time, which is the start key of its usage records, moves only when a
        // material or the recipe name changed. Otherwise the start time stays while the log totals
        // still move to the current totals, so the usage written below is added onto the record
        // that already has that start time.
        for (int i = 0; i < 12; ++i) {
            if (matChange[i] || !tagVal.equals(oldRecipe)) //something changed with this material
            {
                data.setLogTagTime(now, 1);
                break;
            }
        }
        
        //Write the blender record.
        int writeResult = dataServer.clientRequest(clientId, 0, DatabaseMethod.WRITE, key, data, true);
        if (writeResult != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with WRITE BLENDER data id=" + id + " result=" + writeResult);
            return;
        } //if
        
        String comment = Short.toString((short) 2);
        String operator = Util.normalizeLogTagValue(data.getTagValue(2));
        
        if(!operator.isEmpty())
            comment += " " + operator;
        
        //activity log
        MlanDac.getActivityLogger().logRecipeChange(clientId, (short) 1, id, tagVal, (result == 0)?recipeData.getNum():0, comment);
        
        //
        //Time for writing MATERIAL_USAGE records
        //
        long t1, t2;

        //
        // Make MATERIAL_USAGE records for each material
        //
        MaterialUsageKey muKey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();

        // If the RECIPE tag is not set then we don't write any info
        MaterialUsageKey muTmpKey = new MaterialUsageKey();
        MaterialUsageData muTmpData = new MaterialUsageData();

        
        String matCode;
        for (int i = 0; i < 12; ++i) {
            // Usage is written for the old recipe tag from its old log time to now, and only if
            // tag 1 was set.
            mat = blenderData.getTagValue(1);
            if ("".equals(mat.trim())) {
                continue;
            } //if

            t1 = blenderData.getLogTagTotal(1, i);
            t2 = data.getLogTagTotal(1, i);
            if (t1 == t2) {
                continue;
            } //if

            // Here t1 is the old total and t2 the new one, the reverse of setATag, but the
            // wrap-or-restart rule is the same.
            if (t2 > t1) {
                muData.setMatUsage(t2 - t1);
            } else if (2 * (t1 - t2) >= 0xFFFFFFFFL) {
                /**
                 * check for rollover
                 */
                muData.setMatUsage(0xFFFFFFFFL - t1 + t2);
            } else {
                muData.setMatUsage(t2); //this should be the real usage
            }

            muKey.setStartTime(blenderData.getLogTagTime(1));
            muKey.setTagType((short) 1);
            muKey.setId(id);
            matCode = blenderData.resolveMatCodeForUsage(i);
            
            if (matCode == null) 
            {
                continue; // there is no material code associated with this index in the blender
            } //if

            muKey.setMatCode(matCode);
            muData.setStopTime(now);
            muData.setTagValue(mat);

            // check for any currently running material usage
            muTmpKey.copyFrom(muKey);
            int muResult = dataServer.processRequest(clientId, 5, DatabaseMethod.GET, muTmpKey, muTmpData, false);
            if (muResult == 0) 
            { 
                //Yes. Add usage to the existing record with the same key
                muData.setMatUsage(muData.getMatUsage() + muTmpData.getMatUsage());
            }
            
            //Write the MATERIAL_USAGE record
            result = dataServer.processRequest(clientId, 5, DatabaseMethod.WRITE, muKey, muData, true);
            if (result != 0) {
                G2Server.err.println("(Monitor:setRecipeTag): error with WRITE MATERIAL_USAGE data");
                return;
            } //if
        } //for
    } //setRecipeTag

    private static String getMsg(String key) {
        return G2Server.getText((short) 22, key);
    } //getMsg
}
