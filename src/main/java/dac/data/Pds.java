package dac.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Sorted key/data store kept in a ".key" file (header plus sorted key nodes)
 * and a ".data" file (data nodes in insertion order).
 */
public class Pds implements Database
{
   /**
    * verifyDatabase accepts headers whose version starts with this string.
    */
   public final static String VERSION = "PDS 1.0.0";
   /**
    * This is the buffer size used when shifting key nodes within the key file.
    */
   private final static int DATA_CHUNK = 256*1024;

   // search operations
   private final static int INSERT_REC = 1;
   private final static int DELETE_REC = 2;
   private final static int FIND_REC = 3;
   private final static int UPDATE_REC = 4;
   private final static int WRITE_REC = 5;
   private final static int GET_NEXT_KEY = 6;

   private RandomAccessFile keyFile, dataFile;
   private File keyFilename, dataFilename;
   private int keyNodeLength, dataNodeLength;
   private PdsHeader header;
   private KeyNode keyNode;
   private DataNode dataNode;
   /**
    * These are scratch keys reused by search and deleteRecord; the public methods are synchronized
    * around them.
    */
   private Key midKey, swapKey;
   private String dbName;

   public Pds(String dir, String db, Class<? extends Key> keyClass, Class<? extends Data> dataClass)
   {
      init(dir, db, keyClass, dataClass);
   }


   public Pds(String dir, String db, Class<? extends Key> keyClass, Class<? extends Data> dataClass, int kv, int dv)
   {
      init(dir, db, keyClass, dataClass, kv, dv);
   }


   private Pds(String dir, String db, Key key, Data data)
   {
      init(dir, db, key.getClass(), data.getClass(), key.getVersion(), data.getVersion());
   }


   private void init(String dir, String db, Class<? extends Key> keyClass, Class<? extends Data> dataClass)
   {
      try
      {
         Key key = keyClass.getDeclaredConstructor().newInstance();
         Data data = dataClass.getDeclaredConstructor().newInstance();
         init(dir, db, keyClass, dataClass, key.getVersion(), data.getVersion());
      }
      catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(e);
      }
   }


   private void init(String dir, String db, Class<? extends Key> keyClass, Class<? extends Data> dataClass, int kv, int dv)
   {
      try
      {
         Key key = keyClass.getDeclaredConstructor().newInstance();
         Data data = dataClass.getDeclaredConstructor().newInstance();
         key.setVersion(kv);
         data.setVersion(dv);
         dbName = db;
         keyFilename = new File(dir, db + ".key");
         dataFilename = new File(dir, db + ".data");
         header = new PdsHeader(VERSION, key.length(), data.length(), kv, dv);
         keyNode = new KeyNode(key);
         dataNode = new DataNode(data, key);
         keyNodeLength = header.getKeyNodeSize();
         dataNodeLength = header.getDataNodeSize();
         midKey = keyClass.getDeclaredConstructor().newInstance();
         swapKey = keyClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(e);
      }

      // The files are created only when one or both are missing; an existing store is left
      // untouched.
      if (!exists() && create(true))
         close();
   }


   /**
    * @param slipLoc the key slot the new record takes; the key nodes from it onward move up one
    *
    * @return TRUE on success
    */
   private boolean addRecord(Key key, Data data, long slipLoc)
   {
      try
      {
         long count = header.getRecordCount();
         // New data always goes after the last record. Example: 3 records with dataNodeLength 100
         // are written at offset 300.
         long location = count*dataNodeLength;
         keyNode.setKey(key);
         keyNode.setDataLocation(location);
         dataNode.setKey(key);
         dataNode.setData(data);
         dataFile.seek(location);
         dataFile.write(dataNode.getBytes().array());
         // Key nodes from slipLoc onward move up one slot. None move when appending at the end.
         if (slipLoc != count && !slipDown(slipLoc))
         {
            System.out.println("Slip failure");
            return false;
         }
         // Key nodes start after the 512-byte header and are kept in key order.
         location = PdsHeader.SIZE + slipLoc*keyNodeLength;
         keyFile.seek(location);
         keyFile.write(keyNode.getBytes().array());
         // The count is raised and the header rewritten only after both nodes are on disk.
         header.setRecordCount(++count);
         keyFile.seek(0);
         keyFile.write(header.getBytes());
         return true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }


   /**
    * Closes the database
    */
   public synchronized void close()
   {
      // The fields are cleared first, so isOpen is false even if a close throws.
      RandomAccessFile kf = keyFile, df = dataFile;
      dataFile = null;
      keyFile = null;
      if (kf != null)
      {
         try
         {
            kf.close();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      if (df != null)
      {
         try
         {
            df.close();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }


   /**
    * Create an empty PDS database
    *
    * @return TRUE on success, FALSE on failure
    */
   public synchronized boolean create(boolean overwrite)
   {
      if (keyFile != null || dataFile != null)
         return false;
      if (exists() && !overwrite)
         return false;

      try
      {
         // The files are left open, so the caller must close them. The constructor does this for a
         // new store.
         keyFile = new RandomAccessFile(keyFilename, "rw");
         dataFile = new RandomAccessFile(dataFilename, "rw");
         header.init();
         keyFile.seek(0);
         keyFile.write(header.getBytes());
         return true;
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      return false;
   }


   @Override
   public synchronized long delete(Key key)
   {
      try
      {
         // Every public operation opens the files, rereads the header and closes them in finally.
         // open throws IllegalStateException, which these catches do not handle, when the files
         // are missing or already open.
         if (!open("rw"))
            return -1;

         return search(key, null, DELETE_REC);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }

   /**
    * Deletes a record at the index specified (caller must know it exists before calling)
    *
    * @param index position of the record in the key file
    *
    * @return TRUE on success
    */
   private boolean deleteRecord(long index) throws IOException
   {
      // get last record count
      long count = header.getRecordCount();
      ByteBuffer kn = ByteBuffer.allocate(keyNodeLength);
      ByteBuffer dn = ByteBuffer.allocate(dataNodeLength);
      keyFile.seek(PdsHeader.SIZE + index*keyNodeLength);
      keyFile.read(kn.array());
      kn.rewind();
      keyNode.setBytes(kn);
      // The data location must be read before slipUp overwrites this key node.
      long dataLocation = keyNode.getDataLocation();
      if (index < count - 1 && !slipUp(index))
         return false;

      // slip tail entry into place
      if (dataLocation < dataNodeLength*(count - 1)) // middle of file
      {
         // The last data node is moved into the freed slot so that data nodes stay packed in slots
         // 0..count-2. Its key node must then be updated.
         dataFile.seek(dataNodeLength*(count - 1));

         dn.clear();
         dataFile.read(dn.array());
         dataNode.setBytes(dn);
         dataNode.readKey(swapKey);

         dataFile.seek(dataLocation);
         dataFile.write(dn.array());

         // point the moved record's key node at its new data location
         long keyLoc = PdsHeader.SIZE + search(swapKey, null, FIND_REC)*keyNodeLength;
         // The search runs after slipUp, so it returns the moved key's shifted index. It also
         // overwrites keyNode, which is why the node is re-read here.
         keyFile.seek(keyLoc);
         kn.clear();
         keyFile.read(kn.array());
         keyNode.setBytes(kn);
         keyNode.setDataLocation(dataLocation);
         keyFile.seek(keyLoc);
         keyFile.write(keyNode.getBytes().array());
      }

      // blank out tail entry
      dataFile.seek(dataNodeLength*(count - 1));
      // The data file is not shortened. The tail slot is zeroed, and the next addRecord writes
      // into it because new data goes at recordCount*dataNodeLength.
      dataFile.write(new byte[dataNodeLength]);

      // The header is written last, so the on-disk count only drops after both files have been
      // rewritten.
      header.setRecordCount(--count);
      keyFile.seek(0);
      keyFile.write(header.getBytes());

      return true;
   }


   /**
    * Checks if this pds exists
    *
    * @return TRUE if it does, FALSE if 1 or both of the files are missing
    */
   public boolean exists()
   {
      return keyFilename.exists() && dataFilename.exists();
   }


   public static boolean exists(String dir, String fnam)
   {
      return new File(dir, fnam + ".key").exists() && new File(dir, fnam + ".data").exists();
   }


   /**
    * Searches database for a match
    *
    * @param key   the key to use during the search
    * @param data  the data that will receive the located data, or the data to write when write is TRUE
    * @param write TRUE if the calling application wishes to update the data of an existing record, otherwise only read will be performed
    *
    * @return the record index, or -1 if not found or on failure
    */
   public synchronized long find(Key key, Data data, boolean write)
   {
      try
      {
         if (!open(write ? "rw" : "r"))
            return -1;

         return search(key, data, write ? UPDATE_REC : FIND_REC);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }


   @Override
   public synchronized boolean first(Key key, Data data)
   {
      return next(key, data, 0);
   }


   private void readRecordKey(long index, Key key) throws IOException
   {
      // An out-of-range index returns without touching key, so the caller sees its previous
      // contents.
      if (header.getRecordCount() < 1 || !(index >= 0) || !(index < header.getRecordCount()))
         return;

      // read the key node at index
      ByteBuffer buf = ByteBuffer.allocate(keyNodeLength);
      keyFile.seek(PdsHeader.SIZE + index*keyNodeLength);
      buf.clear();
      keyFile.read(buf.array());
      // unpack keyNode data
      keyNode.setBytes(buf);
      // read out just the key
      keyNode.readKey(key);
   }


   @Override
   public synchronized long getNext(Key key, Data data)
   {
      try
      {
         if (!open("r"))
            return -1;

         return search(key, data, GET_NEXT_KEY);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }


   /**
    * Gets the number of records in the database
    *
    * @return return the # of records
    */
   public synchronized long getRecordCount()
   {
      try
      {
         if (!open("r"))
            return -1;

         return header.getRecordCount();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }


   @Override
   public synchronized String getVersion()
   {
      try
      {
         if (!open("r"))
            return "";

         return header.getVersion();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return "";
   }


   @Override
   public synchronized long insert(Key key, Data data)
   {
      try
      {
         if (!open("rw"))
            return -1;

         return search(key, data, INSERT_REC);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }


   @Override
   public synchronized boolean isOpen()
   {
      return keyFile != null && dataFile != null;
   }


   /**
    * Deprecated, always throws UnsupportedOperationException
    */
   @Override
   public long next(Key k, Data d)
   {
      throw new UnsupportedOperationException("next(Key k, Data d) has been deprecated");
   }


   /**
    * Gets the Key/Data pair at the given position from file
    *
    * @param k receives the key
    * @param d receives the data, may be null
    * @param n position of the record
    *
    * @return TRUE if found
    */
   @Override
   public synchronized boolean next(Key k, Data d, long n)
   {
      try
      {
         if (!open("r"))
            return false;

         return internalNext(k, d, n);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return false;
   }


   private boolean internalNext(Key k, Data d, long n) throws IOException
   {
      // n is a 0-based position in key order. Out of range, including an empty store, gives false.
      if (header.getRecordCount() < 1 || !(n >= 0) || !(n < header.getRecordCount()))
         return false;

      // read the key node at n
      ByteBuffer buf = ByteBuffer.allocate(keyNodeLength);
      keyFile.seek(PdsHeader.SIZE + n*keyNodeLength);
      buf.clear();
      keyFile.read(buf.array());
      // unpack keyNode data
      keyNode.setBytes(buf);
      // read out just the key
      keyNode.readKey(k);
      // check if caller requested key AND data
      if (d != null)
      {
         // copy bytes from data file into data node
         ByteBuffer dataBuf = ByteBuffer.allocate(dataNodeLength);
         dataFile.seek(keyNode.getDataLocation());
         dataBuf.clear();
         dataFile.read(dataBuf.array());
         dataNode.setBytes(dataBuf);
         // read out just the data
         dataNode.readData(d);
      }
      return true;
   }


   /**
    * OPERATION: OPEN
    *
    * @param mode RandomAccessFile access mode
    *
    * @return TRUE on success
    */
   private boolean open(String mode) throws IOException
   {
      // Files are only held open for the length of one call. A second open without close is
      // rejected.
      if (isOpen())
         throw new IllegalStateException("Pds.open.File already open " + dbName);
      if (!exists())
         throw new IllegalStateException("Pds.open.File doesn't exist " + dbName);

      RandomAccessFile kf = new RandomAccessFile(keyFilename, mode);
      RandomAccessFile df;
      try
      {
         df = new RandomAccessFile(dataFilename, mode);
      }
      catch (IOException e)
      {
         kf.close();
         throw e;
      }
      try
      {
         // Only the first 512 bytes of the key file hold the header. The header is reloaded on
         // every open, so the record count reflects what is on disk.
         byte[] buf = new byte[PdsHeader.SIZE];
         kf.seek(0);
         kf.read(buf);
         header.setBytes(buf);
         keyFile = kf;
         dataFile = df;
         return true;
      }
      catch (IOException | RuntimeException e)
      {
         try
         {
            kf.close();
         }
         catch (IOException e1)
         {
         }
         try
         {
            df.close();
         }
         catch (IOException e1)
         {
         }
         throw e;
      }
   }


   /**
    * @return throws UnsupportedOperationException
    */
   @Override
   public boolean open()
   {
      throw new UnsupportedOperationException("Direct opening isn't supported!");
   }


   /**
    * Overwrites the data node of the record at position n.
    * The keyNode doesn't change but the data node does.
    *
    * @return TRUE on success
    */
   private boolean overWriteDataNode(Key k, Data d, long n) throws IOException
   {
      // move file pointer
      ByteBuffer buf = ByteBuffer.allocate(keyNodeLength);
      keyFile.seek(PdsHeader.SIZE + n*keyNodeLength);
      buf.clear();
      keyFile.read(buf.array());
      // unpack keyNode data
      keyNode.setBytes(buf);
      // overwrite old data
      dataNode.setData(d);
      // Only the data node is rewritten; the key node and its data location stay as they were.
      dataNode.setKey(k); // in case key changed with an equal compare result
      dataFile.seek(keyNode.getDataLocation());
      dataFile.write(dataNode.getBytes().array());
      return true;
   }


   /**
    * SEARCH (+ INSERT, DELETE, UPDATE, WRITE, FIND, GET_NEXT_KEY)
    * <p/>
    * PRECONDITION: key is set, data is set, operation is initialized
    * POSTCONDITION: key, data is written to store if found
    *
    * @return the record position, or -1 on failure
    */
   private long search(Key k, Data d, int operation) throws IOException
   {
      long mid = 0, high, low = 0;
      boolean found = false;

      high = header.getRecordCount();
      if (high > 0)
      {
         high--;
         /* 1. find closest matching key
          * 2. find operation
          */
         while (high >= low)
         {
            mid = (low + high)/2;
            readRecordKey(mid, midKey);
            if (k.isGreaterThan(midKey)) // key is greater than current mid key
               low = mid + 1;
            else if (k.isLessThan(midKey)) // key is less than current mid key
               high = mid - 1;
            else // key must be equal to current key
            {
               found = true;
               break; // no need to looping anymore
            }
         }

         // at this point MID will contain the location of the record or the location to the left of the desired record
         if (!found && mid == high)
            ++mid; // add one to continue search....
      }

      // When the key is not found, mid is turned into the insertion point. The loop ends with low
      // == high + 1. If its last step raised low, then high == mid and the slot is mid + 1; if its
      // last step lowered high, mid is already the slot. Example with keys 10,20,30: searching 25
      // ends at mid 2, high 1, so it stays 2; searching 35 ends at mid 2, high 2, so it becomes 3.
      // On an empty store mid stays 0.
      switch (operation)
      {
         case UPDATE_REC:
            // only an existing record can be updated
            if (!found)
               return -1;

         // UPDATE_REC falls through on purpose. A found record is overwritten here and breaks out;
         // an unfound one has already returned -1 above, so UPDATE never reaches the insert.
         case WRITE_REC:
            // overwrite an existing record, otherwise fall through and add it
            if (found)
            {
               if (!overWriteDataNode(k, d, mid))
                  return -1;
               break;
            }

         // WRITE_REC arrives here only when the key was not found, so it becomes an insert at mid.
         // The case order must stay UPDATE, WRITE, INSERT for these fall-throughs to work.
         case INSERT_REC:
            // return a failure code if the user is trying to overwrite an existing record
            if (found)
               return -1;

            if (!addRecord(k, d, mid))
               return -1;

            break;
         case DELETE_REC:
            if (!found)
               return -1;
            if (!deleteRecord(mid))
               return -1;
            break;
         case FIND_REC:
            // if we don't find a record this search is a failure
            if (!found)
               return -1;
            if (!internalNext(k, d, mid))
               return -1;
            break;
         case GET_NEXT_KEY:
            // read the record following the key, or the one where the key would be
            if (found)
               ++mid;
            // At the last key, mid + 1 equals the record count, so internalNext fails and this
            // returns -1.
            if (!internalNext(k, d, mid))
               return -1;
            break;
         default:
            mid = -1;
            break;
      }
      return mid;
   }


   /**
    * PRE---
    * n - records to slip down
    *
    * @return TRUE on success
    */
   private boolean slipDown(long n) throws IOException
   {
      long bytes, count = header.getRecordCount();
      // Moves key nodes n..count-1 up one slot to open a gap at n. Example: keyNodeLength 40,
      // count 5, n 2 gives 120 bytes, taken from bytes 592..711 and written at 632.
      bytes = keyNodeLength*(count - n); // down length
      long src = PdsHeader.SIZE + keyNodeLength*count; // up point
      byte buf[] = new byte[DATA_CHUNK]; // buffer
      int size;
      while (bytes > 0)
      {
         size = (int) Math.min(buf.length, bytes);
         // The copy walks backward from the tail in chunks of at most DATA_CHUNK. Each chunk is
         // read before the overlapping destination overwrites it.
         keyFile.seek(src - size);
         keyFile.read(buf, 0, size);
         keyFile.seek(src - size + keyNodeLength);
         keyFile.write(buf, 0, size);
         bytes -= size;
         src -= size;
      }
      return true;
   }


   /**
    * PRE---
    * n - record to slip the following records up over
    *
    * @return TRUE on success
    */
   private boolean slipUp(long n) throws IOException
   {
      long bytes, count = header.getRecordCount();
      // Shifts key nodes n+1..count-1 down one slot over n. Example: keyNodeLength 40, count 5, n
      // 1 gives 120 bytes read from 592 and written at 552. Copying forward is correct because the
      // destination is always below the source.
      bytes = keyNodeLength*(count - (n + 1)); // up length
      long src = PdsHeader.SIZE + keyNodeLength*(n + 1); // down point
      byte buf[] = new byte[DATA_CHUNK]; // buffer
      int size;
      while (bytes > 0)
      {
         size = (int) Math.min(buf.length, bytes);
         keyFile.seek(src);
         keyFile.read(buf, 0, size);
         keyFile.seek(src - keyNodeLength);
         keyFile.write(buf, 0, size);
         bytes -= size;
         src += size;
      }
      return true;
   }


   /**
    * Overwrites the existing record by key-data pair, or adds it if missing
    *
    * @param key  key to overwrite with
    * @param data new data
    *
    * @return the record position, or -1 on failure
    */
   @Override
   public synchronized long write(Key key, Data data)
   {
      try
      {
         if (!open("rw"))
            return -1;

         return search(key, data, WRITE_REC);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         close();
      }
      return -1;
   }


   /**
    * Renames the database files to a timestamped backup and rebuilds the
    * database from the valid records found in the backup data file.
    *
    * @return [0] = record count, [1] = saved record count
    */
   public static long[] recoverDatabase(String dir, String pdsName, String backupName) throws IOException
   {
      long[] returnVal = new long[]{0, 0};
      File keyFile, dataFile, bkupKeyFile, bkupDataFile;
      keyFile = new File(dir, backupName + ".key");
      dataFile = new File(dir, backupName + ".data");
      if (keyFile.exists() && dataFile.exists())
      {
         // move the files aside under a timestamped name
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
         String bkup = backupName + "_" + sdf.format(new Date());
         bkupKeyFile = new File(dir, bkup + ".key");
         bkupDataFile = new File(dir, bkup + ".data");
         // The current files are moved aside first, so the corrected Pds below finds none and
         // creates an empty store under backupName.
         if (!keyFile.renameTo(bkupKeyFile))
            return returnVal;
         if (!dataFile.renameTo(bkupDataFile))
            return returnVal;
         RandomAccessFile ptr = null;
         try
         {
            long saved = 0;
            byte[] buf = new byte[PdsHeader.SIZE];

            Class<? extends Key> keyClass = Class.forName("dac.data." + pdsName + "Key").asSubclass(Key.class);
            Class<? extends Data> dataClass = Class.forName("dac.data." + pdsName + "Data").asSubclass(Data.class);
            Key key = keyClass.getDeclaredConstructor().newInstance();
            Data data = dataClass.getDeclaredConstructor().newInstance();
            Key newKey = keyClass.getDeclaredConstructor().newInstance();
            Data newData = dataClass.getDeclaredConstructor().newInstance();
            newKey.setVersion(key.getVersion());
            newData.setVersion(data.getVersion());

            // read the header of the backup key file
            ptr = new RandomAccessFile(bkupKeyFile, "r");
            ptr.seek(0);
            ptr.read(buf);
            ptr.close();

            // The old store is opened under the timestamped name. Its record count, as found in
            // its header, is reported as returnVal[0].
            Pds old = new Pds(dir, bkup, key, data);
            Pds corrected = new Pds(dir, backupName, newKey, newData);

            DataNode dn = new DataNode(data, key);
            long count = old.getRecordCount(), i = 0, max, j;
            ptr = new RandomAccessFile(bkupDataFile, "r");
            max = bkupDataFile.length();
            int size = (int) max;
            byte[] markerBuf = new byte[DataNode.RECORDMRK.length];
            ByteBuffer dataBuf = ByteBuffer.allocate(dn.nodeLength()), keyBuffer = ByteBuffer.allocate(dn.keyLength());
            // The backup data file is scanned byte by byte rather than through its key file, so
            // records reachable only through a damaged key file are still found.
            while (i < ptr.length())
            {
               j = 0;
               dataBuf.clear();

               // read until the next record marker is found
               while (j < size && i != ptr.length())
               {
                  ptr.seek(i);
                  // markerBuf holds the last 9 bytes read and is compared against DataNode.RECORDMRK
                  // after every byte.
                  System.arraycopy(markerBuf, 1, markerBuf, 0, markerBuf.length - 1);
                  markerBuf[markerBuf.length - 1] = ptr.readByte();
                  // Only the first nodeLength bytes of a segment are kept for decoding.
                  if (j < dataBuf.limit())
                     dataBuf.put(markerBuf[markerBuf.length - 1]);
                  ++i;
                  ++j;
                  if (j > markerBuf.length && Arrays.equals(markerBuf, DataNode.RECORDMRK))
                  {
                     // ensure that the correct # of bytes were read
                     if (j == dn.nodeLength() && dn.keyLength() == key.length())
                     {
                        // A segment is decoded only when its marker ends exactly at nodeLength
                        // bytes. Anything shorter or longer is skipped.
                        dataBuf.flip();
                        dn.setBytes(dataBuf);
                        dataBuf.clear();
                        dn.readKey(newKey);
                        dn.readData(newData);
                        // verify
                        newKey.toBytes(keyBuffer);
                        keyBuffer.flip();
                        int k = 0;
                        while (k < keyBuffer.limit() && keyBuffer.get(k) == 0)
                           ++k;
                        if (k != keyBuffer.limit()) // not an empty key node
                        {
                           // Records are re-inserted by key, so the rebuilt key file is sorted
                           // again. insert fails with -1 on a duplicate key, and only the records
                           // it saved are counted.
                           if (corrected.insert(newKey, newData) >= 0)
                              ++saved;
                        }
                     }
                     break;
                  }
               }
            }
            ptr.close();
            returnVal[0] = count;
            returnVal[1] = saved;
         }
         catch (ReflectiveOperationException e)
         {
            throw new RuntimeException("Key/Data creation failure!", e);
         }
         finally
         {
            if (ptr != null)
               ptr.close();
         }
      }
      return returnVal;
   }


   /**
    * @return -1 files didn't exist, -2 the key file header is invalid, otherwise the # of incorrect records
    */
   public static int verifyDatabase(String keyClass, File keyFile, String dataClass, File dataFile)
       throws IOException
   {
      int incorrect = 0;
      if (dataFile.exists() && keyFile.exists())
      {
         try
         {
            RandomAccessFile ptr = new RandomAccessFile(keyFile, "r");
            long j, i = 0;
            // A key file too short to hold the 512-byte header counts as an invalid header.
            if (ptr.length() < PdsHeader.SIZE)
            {
               ptr.close();
               return -2;
            }
            byte[] buf = new byte[PdsHeader.SIZE], markerBuf;
            ptr.read(buf);
            ptr.close();
            PdsHeader ph = PdsHeader.create(buf);
            // Any header version that begins with VERSION is accepted.
            if (!ph.getVersion().startsWith(Pds.VERSION))
               return -2;

            Key key = Class.forName(keyClass).asSubclass(Key.class).getDeclaredConstructor().newInstance();
            key.setVersion(ph.getKeyVersion());
            Data data = Class.forName(dataClass).asSubclass(Data.class).getDeclaredConstructor().newInstance();
            data.setVersion(ph.getDataVersion());
            DataNode dn = new DataNode(data, key);
            buf = new byte[dn.nodeLength()];
            ptr = new RandomAccessFile(dataFile, "r");
            markerBuf = new byte[DataNode.RECORDMRK.length];
            while (i < ptr.length())
            {
               j = 0;

               // read until the next record marker is found
               while (j < ptr.length() && i != ptr.length())
               {
                  ptr.seek(i);
                  byte b = ptr.readByte();
                  System.arraycopy(markerBuf, 1, markerBuf, 0, markerBuf.length - 1);
                  markerBuf[markerBuf.length - 1] = b;
                  if (j < buf.length)
                  {
                     buf[(int) j] = b;
                  }
                  ++i;
                  ++j;
                  // A segment counts as incorrect when the distance to its marker differs from the
                  // node length. Bytes after the last marker are never counted.
                  if (j > markerBuf.length && Arrays.equals(markerBuf, DataNode.RECORDMRK))
                  {
                     // ensure that the correct # of bytes were read
                     if (dn.nodeLength() != j || dn.keyLength() != key.length())
                        ++incorrect;
                     break;
                  }
               }
            }
            ptr.close();
         }
         catch (ReflectiveOperationException e)
         {
            throw new RuntimeException("Key/Data creation failure!", e);
         }
      }
      else
         return -1;
      return incorrect;
   }
}
