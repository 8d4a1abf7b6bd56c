package dac.data;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import dac.util.Util;

/**
 * Base of the Data classes: the version, and copies made through the stored bytes. Strings are
 * stored fixed-width in ISO-8859-1, padded with spaces; putText and getText serve the Key classes
 * too.
 */
public abstract class AbstractData implements Data, Serializable
{
   private static final long serialVersionUID = 1L;

   protected int version;

   public AbstractData(int version)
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

   /**
    * Copies another record of the same class through its bytes.
    */
   @Override
   public void copyFrom(Data data)
   {
      ByteBuffer buf = data.toBytes(ByteBuffer.allocate(data.length()));
      buf.flip();
      fromBytes(buf);
   }

   @Override
   public Data copy()
   {
      try
      {
         Data copy = getClass().getDeclaredConstructor().newInstance();
         copy.copyFrom(this);
         return copy;
      }
      catch (ReflectiveOperationException e)
      {
         throw new RuntimeException(e);
      }
   }

   static void putText(ByteBuffer buf, String text, int width)
   {
      buf.put(Util.pad(text, width).getBytes(StandardCharsets.ISO_8859_1));
   }

   static String getText(ByteBuffer buf, int width)
   {
      byte[] b = new byte[width];
      buf.get(b);
      return new String(b, StandardCharsets.ISO_8859_1);
   }
}
