package dac.data;

import java.nio.ByteBuffer;

/**
 * A node of the key file: the key's bytes, then the long offset of its data node.
 */
public class KeyNode
{
   private final ByteBuffer key;
   private long dataLocation;

   public KeyNode(Key key)
   {
      this.key = ByteBuffer.allocate(key.length());
   }

   public void setKey(Key k)
   {
      key.clear();
      k.toBytes(key);
   }

   public void setDataLocation(long dataLocation)
   {
      this.dataLocation = dataLocation;
   }

   public long getDataLocation()
   {
      return dataLocation;
   }

   public ByteBuffer getBytes()
   {
      ByteBuffer buf = ByteBuffer.allocate(key.capacity() + 8);
      buf.put(key.array()).putLong(dataLocation);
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
      dataLocation = buf.getLong();
   }

   public void readKey(Key k)
   {
      k.fromBytes(ByteBuffer.wrap(key.array()));
   }
}
