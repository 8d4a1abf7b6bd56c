package dac.data;

import java.nio.ByteBuffer;

/**
 * A node of the data file: the key's bytes, the data's bytes, then RECORDMRK, by which a damaged
 * data file's nodes are found again.
 */
public class DataNode
{
   public static final byte[] RECORDMRK = {(byte) 0xFE, 'P', 'D', 'S', 'R', 'E', 'C', (byte) 0xEF, 0x0A};

   private final ByteBuffer key;
   private final ByteBuffer data;

   public DataNode(Data data, Key key)
   {
      this.key = ByteBuffer.allocate(key.length());
      this.data = ByteBuffer.allocate(data.length());
   }

   public void setKey(Key k)
   {
      key.clear();
      k.toBytes(key);
   }

   public void setData(Data d)
   {
      data.clear();
      d.toBytes(data);
   }

   public ByteBuffer getBytes()
   {
      ByteBuffer buf = ByteBuffer.allocate(nodeLength());
      buf.put(key.array()).put(data.array()).put(RECORDMRK);
      buf.flip();
      return buf;
   }

   /**
    * Reads the node from the start of the buffer.
    */
   public void setBytes(ByteBuffer buf)
   {
      buf.rewind();
      buf.get(key.array());
      buf.get(data.array());
   }

   public void readKey(Key k)
   {
      k.fromBytes(ByteBuffer.wrap(key.array()));
   }

   public void readData(Data d)
   {
      d.fromBytes(ByteBuffer.wrap(data.array()));
   }

   /**
    * @return the key's length, the data's length and the marker's
    */
   public int nodeLength()
   {
      return key.capacity() + data.capacity() + RECORDMRK.length;
   }

   public int keyLength()
   {
      return key.capacity();
   }
}
