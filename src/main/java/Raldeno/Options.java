/*
 * Language, the effects flag and 18 best times live in static fields and are stored as record 1 in
 * two record stores, "settings" and "records". Each loader first resets its fields to defaults. A
 * missing store then leaves the defaults, and a failed read keeps the values read before the
 * failure. save writes both stores and drops any error.
 */
package Raldeno;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Settings and best race times, kept in the phone's record stores
final class Options {
  public static int language = -1;
  public static boolean effectsEnabled = true;
  // Best finishing time in ms for each course, 0 while there is none
  public static int[] bestTimes = new int[18];

  public static void loadSettings() {
    language = -1;
    effectsEnabled = true;
    DataInputStream in = read("settings");
    if (in != null) {
      try {
        language = in.readInt();
        effectsEnabled = in.readBoolean();
      } catch (IOException e) {
      }
    }
  }

  public static void loadRecords() {
    bestTimes = new int[18];
    DataInputStream in = read("records");
    if (in != null) {
      try {
        // A store holding fewer than 18 ints stops at the end of its data, leaving the remaining
        // courses at 0, meaning no time.
        for (int i = 0; i < bestTimes.length; i++) {
          bestTimes[i] = in.readInt();
        }
      } catch (IOException e) {
      }
    }
  }

  public static void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(language);
      out.writeBoolean(effectsEnabled);
      write("settings", bytes.toByteArray());
      // The buffer is emptied so that "records" holds only the times. The DataOutputStream keeps
      // writing into that same buffer.
      bytes.reset();
      for (int i = 0; i < bestTimes.length; i++) {
        out.writeInt(bestTimes[i]);
      }
      write("records", bytes.toByteArray());
    } catch (IOException e) {
    }
  }

  private static DataInputStream read(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      // Record 1 is the one that write adds when the store is empty.
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
    } catch (RecordStoreException e) {
      return null;
    }
  }

  private static void write(String name, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // The first save adds the record, which becomes id 1, and later saves overwrite it.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }
}
