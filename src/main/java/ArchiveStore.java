/*
 * Keeps fixed-size slots in one MIDP record store, and packs values into an in-memory byte buffer.
 * The store name must be set first. setArchiveAmount then creates or checks the slot records, each
 * starting as the one-byte placeholder 0xFF. The read, write, empty and copy methods open the
 * store by that name without creating it, act on one record id and close it again. Failures are
 * printed and reported as false, null or no effect. The buffer methods share a static array and
 * write position; writeShort and writeInt fill it little-endian, and bytesToShort and bytesToInt
 * decode it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ArchiveStore {
   /**
    * Name used by every store operation; it is null until setArchiveName runs.
    */
   private static String archiveName = null;
   /**
    * Slot count last requested; it is set even when the store could not be made to match it.
    */
   private static byte archiveAmount = 0;
   private static byte[] buffer = null;
   private static short bufferPos = 0;

   public static void setArchiveName(String name) {
      archiveName = name;
   }

   /**
    * Makes the store hold amount records. An empty store gets amount placeholders added, which in
    * a new store take consecutive ids from 1. A store of another size is deleted and refilled only
    * when recreate is true; otherwise it is left as is and a message is printed. Example: amount 3
    * over 5 existing records with recreate false leaves 5 records, while getArchiveAmount reports
    * 3.
    */
   public static void setArchiveAmount(byte amount, boolean recreate) {
      archiveAmount = amount;

      try {
         byte[] data = new byte[]{(byte)0xFF};
         RecordStore record = RecordStore.openRecordStore(archiveName, true);
         if(record.getNumRecords() == 0) {
            for(int index = 0; index < amount; ++index) {
               record.addRecord(data, 0, data.length);
            }

            record.closeRecordStore();
         } else if(record.getNumRecords() != amount) {
            if(recreate) {
               record.closeRecordStore();
               // Deleting drops the old records, so the refill starts from an empty store instead
               // of adding to the mismatched one.
               RecordStore.deleteRecordStore(archiveName);
               record = RecordStore.openRecordStore(archiveName, true);

               for(int index = 0; index < amount; ++index) {
                  record.addRecord(data, 0, data.length);
               }

               record.closeRecordStore();
            } else {
               System.out.println(new StringBuffer().append("SetArchiveAmount Error: RecordStore.getNumRecords() != ").append(amount).toString());
               record.closeRecordStore();
            }
         } else {
            record.closeRecordStore();
         }

      } catch (Exception error) {
         System.out.println(new StringBuffer().append("SetArchiveAmount Error:").append(error.toString()).toString());
      }
   }

   public static void deleteArchive() {
      try {
         RecordStore.deleteRecordStore(archiveName);

      } catch (Exception error) {
         System.out.println(new StringBuffer().append("DeleteArchive Error:").append(error.toString()).toString());
      }
   }

   public static byte getArchiveAmount() {
      return archiveAmount;
   }

   public static String getArchiveName() {
      return archiveName;
   }

   /**
    * Replaces the whole content of record id record with a byte-for-byte copy of data. The store
    * must already exist and hold that id. If it does not, or data is null, the exception is
    * printed and false is returned.
    */
   public static boolean writeArchiveRecord(byte[] data, byte record) {
      try {
         Object _out = null;
         ByteArrayOutputStream _out_ = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(_out_);

         for(int i = 0; i < data.length; ++i) {
            out.writeByte(data[i]);
         }

         byte[] bytes = _out_.toByteArray();

         out.close();
         _out_.close();
         RecordStore _record = RecordStore.openRecordStore(archiveName, false);
         _record.setRecord(record, bytes, 0, bytes.length);
         _record.closeRecordStore();
         return true;
      } catch (Exception error) {
         System.out.println(new StringBuffer().append("SetArchiveRecordByte Error:").append(error.toString()).append(" Index:").append(record).toString());
         return false;
      }
   }

   /**
    * Returns the first len bytes of the record. If the record is shorter than len, readByte hits
    * the end of the data, and the method prints the error and returns null, closing the store in
    * the catch path as well.
    */
   public static byte[] readArchiveRecord(byte record, int len) {
      RecordStore _record = null;
      try {
         _record = RecordStore.openRecordStore(archiveName, false);
         byte[] bytes = _record.getRecord(record);
         ByteArrayInputStream _in = new ByteArrayInputStream(bytes);
         DataInputStream in = new DataInputStream(_in);
         byte[] ret = new byte[len];

         for(int i = 0; i < ret.length; ++i) {
            ret[i] = in.readByte();
         }

         _in.close();
         in.close();
         _record.closeRecordStore();
         return ret;
      } catch (Exception error) {
         System.out.println(new StringBuffer().append("GetArchiveRecordByte Error:").append(error.toString()).append(" Index:").append(record).append(" Length:").append(len).toString());
         try {
            if(_record != null) {
               _record.closeRecordStore();
            }
         } catch (Exception e) {
         }
         return null;
      }
   }

   /**
    * Restores the record to the same one-byte 0xFF placeholder that setArchiveAmount writes.
    */
   public static void emptyArchiveRecord(byte record) {
      try {
         byte[] data = new byte[]{(byte)0xFF};
         RecordStore _record = RecordStore.openRecordStore(archiveName, false);
         _record.setRecord(record, data, 0, data.length);
         _record.closeRecordStore();

      } catch (Exception error) {
         System.out.println(new StringBuffer().append("EmptyArchiveRecord Error:").append(error.toString()).toString());
      }
   }

// Copies the first length bytes of one record into another record; false if either fails.
   public static boolean setArchiveRecordShort(byte record, short length, byte target) {
      return ArchiveStore.writeArchiveRecord(ArchiveStore.readArchiveRecord(record, length), target);
   }

   /**
    * Starts a fresh buffer of size bytes with the write position back at 0; earlier contents are
    * dropped.
    */
   public static void allocateBuffer(int size) {
      ArchiveStore.resetBuffer();
      buffer = new byte[size];
   }

   /**
    * After this, getBuffer returns null until allocateBuffer runs again.
    */
   public static void resetBuffer() {
      if(buffer != null) {
         buffer = null;
      }

      bufferPos = 0;
   }

   public static byte[] getBuffer() {
      return buffer;
   }

   /**
    * The writers advance the shared position with no bounds check, so writing past the allocated
    * size throws ArrayIndexOutOfBoundsException.
    */
   public static void writeByte(byte data) {
      buffer[bufferPos++] = data;
   }

// Little-endian
   public static void writeShort(short data) {
      // Example: 0x1234 stores 0x34, then 0x12.
      buffer[bufferPos++] = (byte)(data & 255);
      buffer[bufferPos++] = (byte)(data >> 8 & 255);
   }

// Little-endian
   public static void writeInt(int data) {
      buffer[bufferPos++] = (byte)(data & 255);
      buffer[bufferPos++] = (byte)(data >> 8 & 255);
      buffer[bufferPos++] = (byte)(data >> 16 & 255);
      buffer[bufferPos++] = (byte)(data >> 24 & 255);
   }

   /**
    * Reverses writeShort. Masking low with 255 stops its sign extension from setting the high
    * bits. Example: low 0x34 and high 0x12 give 0x1234, and high 0xFF gives a negative short.
    */
   public static short bytesToShort(byte low, byte high) {
      return (short)(low & 255 | high << 8 & '\uff00');
   }

   public static int bytesToInt(byte low, byte midLow, byte midHigh, byte high) {
      // Reverses writeInt. Example: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
      return low & 255 | midLow << 8 & 0xff00 | midHigh << 16 & 0xff0000 | high << 24 & 0xff000000;
   }
}
