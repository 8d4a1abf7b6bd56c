package dac.data;

import java.nio.ByteBuffer;

/**
 * The data of a Pds record. Every stored Data class has a public no-argument constructor, because
 * Pds creates data by reflection.
 */
public interface Data
{
   int getVersion();

   void setVersion(int version);

   /**
    * @return the number of bytes toBytes writes
    */
   int length();

   /**
    * Writes the data's bytes at the buffer's position.
    *
    * @return the buffer
    */
   ByteBuffer toBytes(ByteBuffer buf);

   /**
    * Reads the data's bytes from the buffer's position.
    */
   void fromBytes(ByteBuffer buf);

   void copyFrom(Data data);

   Data copy();
}
