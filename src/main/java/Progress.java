/*
 * Keeps the best and last score, points to submit, unlocked levels and a score table, stored in
 * one record of the record store "Rat". The constructor fills in defaults, then tries to read the
 * first record. If there is none, it writes the defaults as a new record. save updates the fields
 * and overwrites record 1. Both write the same layout: four ints, a UTF string for table[1][1],
 * then five pairs of UTF strings for rows 2 to 6.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Progress
{

  /**
   * unlockedLevels starts at 2 when nothing has been saved.
   */
  public int pointsToSubmit,  unlockedLevels = 2;
  /**
   * scores[0] is the best score so far and scores[1] is the last score saved.
   */
  public int scores[] =
  {
    0, 0
  };
  /**
   * Row 1 pairs the last score with a name, and rows 2 to 6 hold five name and score pairs. Row 0
   * is not written by this class.
   */
  public String table[][] = new String[7][2];

    public Progress() {
        this.table[1][0] = "0";
        this.table[1][1] = "0";

        for(int i = 0; i < 5; ++i) {
            this.table[2 + i][0] = "-";
            this.table[2 + i][1] = "0";
        }

        RecordStore store = null;
        RecordEnumeration records = null;
        int i = 0;

        try {
            store = RecordStore.openRecordStore("Rat", true);
            records = store.enumerateRecords(null, null, true);
            // In a new or empty store, nextRecordId throws, so control goes to the catch, which
            // writes the defaults.
            byte[] record = store.getRecord(records.nextRecordId());
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteStream);
            this.scores[0] = input.readInt();
            this.scores[1] = input.readInt();
            this.pointsToSubmit = input.readInt();
            this.unlockedLevels = input.readInt();
            // table[1][0] is not stored; it is rebuilt from the last score each time.
            this.table[1][0] = "" + this.scores[1];
            this.table[1][1] = input.readUTF();

            for(i = 0; i < 5; ++i) {
                this.table[2 + i][0] = input.readUTF();
                this.table[2 + i][1] = input.readUTF();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // no saved record yet: store the defaults
            try {
                // If the store could not be opened at all, store is null and addRecord throws,
                // which the inner catch ignores.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(byteStream);
                output.writeInt(this.scores[0]);
                output.writeInt(this.scores[1]);
                output.writeInt(this.pointsToSubmit);
                output.writeInt(this.unlockedLevels);
                output.writeUTF(this.table[1][1]);

                for(i = 0; i < 5; ++i) {
                    output.writeUTF(this.table[2 + i][0]);
                    output.writeUTF(this.table[2 + i][1]);
                }

                output.flush();
                output.close();
                byte[] data = byteStream.toByteArray();
                store.addRecord(data, 0, data.length);
            } catch (Exception e1) {
            }
        } finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

        }

    }

    public final void save(int newScore, int newLevel, String[][] newTable) {
        int i = 0;
        // The table is replaced by the caller's array, not copied, so later changes the caller
        // makes to it also show here.
        this.table = newTable;

        // The best score only rises, while the last score always takes the new value, even when it
        // is lower.
        if (newScore > this.scores[0]) {
            this.scores[0] = newScore;
        }

        this.scores[1] = newScore;
        this.unlockedLevels = newLevel;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("Rat", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(this.scores[0]);
            output.writeInt(this.scores[1]);
            output.writeInt(this.pointsToSubmit);
            output.writeInt(this.unlockedLevels);
            // newTable needs at least 7 rows of 2. A shorter table throws inside the try, and the
            // record is left unchanged.
            output.writeUTF(newTable[1][1]);

            for(i = 0; i < 5; ++i) {
                output.writeUTF(newTable[2 + i][0]);
                output.writeUTF(newTable[2 + i][1]);
            }

            output.flush();
            output.close();
            byte[] data = byteStream.toByteArray();
            // Record 1 is the id that the first addRecord in a new store receives, the one the
            // constructor writes.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e)
                {
                }
            }
        }
    }
}
