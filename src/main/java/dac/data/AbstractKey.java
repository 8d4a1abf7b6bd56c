package dac.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the Key classes. Keys are ordered by their stored bytes, compared unsigned: numbers are
 * stored big-endian and are never negative, and strings are padded, so the byte order is the order
 * of the fields as they are written.
 */
public abstract class AbstractKey implements Key
{
   private int version;

   protected AbstractKey(int version)
   {
      this.version = version;
   }

   @Override
   public int getVersion()
   {
      return version;
   }

   @Override
   public void setVersion(int version)
   {
      this.version = version;
   }

   @Override
   public boolean isGreaterThan(Key key)
   {
      return compare(key) > 0;
   }

   @Override
   public boolean isLessThan(Key key)
   {
      return compare(key) < 0;
   }

   @Override
   public void copyFrom(Key key)
   {
      fromBytes(ByteBuffer.wrap(bytes(key)));
   }

   private int compare(Key key)
   {
      return Arrays.compareUnsigned(bytes(this), bytes(key));
   }

   private static byte[] bytes(Key key)
   {
      ByteBuffer buf = ByteBuffer.allocate(key.length());
      key.toBytes(buf);
      return buf.array();
   }
}
