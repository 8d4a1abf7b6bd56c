package dac.data;

import java.nio.ByteBuffer;

/**
 * The 512-byte header at the start of a Pds key file: the version string (32 bytes), the key and
 * data lengths, the key and data versions and the record count, big-endian.
 */
public class PdsHeader
{
   static final int SIZE = 512;
   private static final int VERSION_LEN = 32;

   private String version;
   private int keyLength, dataLength, keyVersion, dataVersion;
   private long recordCount;

   public PdsHeader(String version, int keyLength, int dataLength, int keyVersion, int dataVersion)
   {
      this.version = version;
      this.keyLength = keyLength;
      this.dataLength = dataLength;
      this.keyVersion = keyVersion;
      this.dataVersion = dataVersion;
   }

   /**
    * Reads a header from the first bytes of a key file.
    */
   public static PdsHeader create(byte[] bytes)
   {
      PdsHeader header = new PdsHeader("", 0, 0, 0, 0);
      header.setBytes(bytes);
      return header;
   }

   /**
    * Sets the record count back to 0.
    */
   public void init()
   {
      recordCount = 0;
   }

   public byte[] getBytes()
   {
      ByteBuffer buf = ByteBuffer.allocate(SIZE);
      AbstractData.putText(buf, version, VERSION_LEN);
      buf.putInt(keyLength).putInt(dataLength).putInt(keyVersion).putInt(dataVersion).putLong(recordCount);
      return buf.array();
   }

   public void setBytes(byte[] bytes)
   {
      ByteBuffer buf = ByteBuffer.wrap(bytes);
      version = AbstractData.getText(buf, VERSION_LEN).trim();
      keyLength = buf.getInt();
      dataLength = buf.getInt();
      keyVersion = buf.getInt();
      dataVersion = buf.getInt();
      recordCount = buf.getLong();
   }

   public long getRecordCount()
   {
      return recordCount;
   }

   public void setRecordCount(long recordCount)
   {
      this.recordCount = recordCount;
   }

   public String getVersion()
   {
      return version;
   }

   public int getKeyVersion()
   {
      return keyVersion;
   }

   public int getDataVersion()
   {
      return dataVersion;
   }

   /**
    * @return the key's bytes plus the long offset of its data node
    */
   public int getKeyNodeSize()
   {
      return keyLength + 8;
   }

   /**
    * @return the key's bytes, the data's bytes and the record marker
    */
   public int getDataNodeSize()
   {
      return keyLength + dataLength + DataNode.RECORDMRK.length;
   }
}
