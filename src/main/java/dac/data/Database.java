package dac.data;

/**
 * A keyed record store.
 */
public interface Database
{
   /**
    * @return the record position, or -1 if not found or on failure
    */
   long delete(Key key);

   boolean first(Key key, Data data);

   /**
    * Reads the record after the key, or the one where the key would be.
    *
    * @return the record position, or -1 if there is none
    */
   long getNext(Key key, Data data);

   String getVersion();

   /**
    * @return the record position, or -1 for a duplicate key or on failure
    */
   long insert(Key key, Data data);

   boolean isOpen();

   long next(Key key, Data data);

   boolean next(Key key, Data data, long n);

   boolean open();

   /**
    * Updates the record, or adds it when missing.
    *
    * @return the record position, or -1 on failure
    */
   long write(Key key, Data data);
}
