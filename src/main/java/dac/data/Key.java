package dac.data;

import java.nio.ByteBuffer;

/**
 * The key of a Pds record. Every Key class has a public no-argument constructor, because Pds
 * creates keys by reflection.
 */
public interface Key
{
   int getVersion();

   void setVersion(int version);

   /**
    * @return the number of bytes toBytes writes
    */
   int length();

   boolean isGreaterThan(Key key);

   boolean isLessThan(Key key);

   /**
    * Writes the key's bytes at the buffer's position.
    */
   void toBytes(ByteBuffer buf);

   /**
    * Reads the key's bytes from the buffer's position.
    */
   void fromBytes(ByteBuffer buf);

   void copyFrom(Key key);
}
