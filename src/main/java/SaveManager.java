/*
 * Reads the two saved game summaries for the slot menu and formats their fields as text. loadSlots
 * must fill slots before any getter is called. Each Rect holds a stage index in x, a level in y
 * and play time in seconds in height.
 */
import javax.microedition.rms.RecordStore;

final class SaveManager {
   public static Rect[] slots;

   public static void loadSlots() {
      slots = new Rect[3];
      ByteReader reader = null;
      // Slot 0 has no file and always points at stage 0. Slots 1 and 2 start at -1, and stay so
      // when their store has no records.
      slots[0] = new Rect();
      slots[0].x = 0;
      for (int slot = 1; slot < 3; slot++) {
         slots[slot] = new Rect();
         slots[slot].x = -1;
         String name = new StringBuffer().append("/save").append(slot).append(".dat").toString();

         try {
            RecordStore store = RecordStoreUtil.openStore(name);
            System.out.println(new StringBuffer().append("rs.getNumRecords():").append(slot).append(" : ").append(store.getNumRecords()).toString());
            if (store.getNumRecords() > 0) {
               reader = new ByteReader(RecordStoreUtil.readRecord(store, 1));
               // The first int of record 1 is skipped; the next four fill x, y, width and height
               // in that order.
               reader.readInt();
               slots[slot].x = reader.readInt();
               slots[slot].y = reader.readInt();
               slots[slot].width = reader.readInt();
               slots[slot].height = reader.readInt();
            }

            store.closeRecordStore();
            if (reader != null) {
               reader.release();
               reader = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static String getLevelName(int slot) {
      return GameData.stageTitles[slots[slot].x];
   }

   public static String getLevelLabel(int slot) {
      return new StringBuffer().append("LV ").append(slots[slot].y).toString();
   }

   // Stored play time is in seconds; shown as hours:minutes
   public static String formatTime(int slot) {
      // Example: 3725 seconds gives 62 minutes, which is 1 hour with 2 minutes left, shown as
      // 1:02.
      int minutes = slots[slot].height / 60;
      int hours = minutes / 60;
      minutes -= hours * 60;
      return minutes < 10
         ? new StringBuffer().append(hours).append(":0").append(minutes).toString()
         : new StringBuffer().append(hours).append(":").append(minutes).toString();
   }
}
