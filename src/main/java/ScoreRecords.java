/*
 * Holds one saved record set: a header of player name, player id, score and note, followed by
 * entries of three strings each, every string stored as zero-terminated UTF-8. load splits such
 * bytes into the header fields and the entries vector while tracking the largest and smallest
 * entry id. toBytes writes the same layout back, so its output can be fed to load.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreRecords {
   public boolean loaded;
   public String playerName;
   public String playerId;
   public int score;
   public String note = "";
   public Vector entries;
   public long maxId;
   public long minId;
   /**
    * Entry count at which load drops the first entry.
    */
   public int maxEntries = 22;
   public int recordId;

   /**
    * Parses zero-terminated UTF-8 strings; bytes after the last zero are ignored. maxId and
    * minId start at 0, so minId only moves for negative ids.
    */
   public final boolean load(byte[] data, int recordId) throws Exception {
      this.recordId = recordId;
      this.entries = new Vector();
      int field = 0;
      int start = 0;
      String[] record = null;

      // zero-terminated strings: four header fields, then records of three fields each
      for(int pos = 0; pos < data.length; ++pos) {
         byte b;
         if ((b = data[pos]) == 0) {
            byte[] bytes = new byte[pos - start];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            String text = new String(bytes, "UTF-8");
            if (field >= 4) {
               if (field % 3 == 0) {
                  if (record != null) {
                     this.entries.addElement(record);
                  }

                  int fieldCount = 3;
                  record = new String[fieldCount];
               }

               record[field % 3] = text;
               if (field % 3 == 0) {
                  long id;
                  // Each entry's first string is parsed as a long id; a non-numeric one throws
                  // NumberFormatException out of load.
                  if ((id = Long.parseLong(record[0])) > this.maxId) {
                     this.maxId = id;
                  }

                  if (id < this.minId) {
                     this.minId = id;
                  }
               }
            } else if (field == 0) {
               this.playerName = text;
            } else if (field == 1) {
               this.playerId = text;
            } else if (field == 2) {
               this.score = Integer.parseInt(text);
            } else if (field == 3) {
               this.note = text;
               // Jumping to 5 makes the next string field 6, so entries start at a multiple of
               // three: fields 6, 7 and 8 fill slots 0, 1 and 2, and field 9 starts a new entry.
               field = 5;
            }

            start = pos + 1;
            ++field;
         }
      }

      // The last entry is added even if the data ended before its three strings, leaving null
      // slots.
      if (record != null) {
         this.entries.addElement(record);
      }

      // At 22 or more entries only the first one is dropped, once: 22 become 21, 25 become 24.
      if (this.entries.size() >= this.maxEntries) {
         this.entries.removeElementAt(0);
      }

      this.loaded = true;
      return true;
   }

   public final byte[] toBytes() {
      ByteArrayOutputStream stream = null;

      try {
         try {
            stream = new ByteArrayOutputStream();
            stream.write(this.playerName.getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.playerId.getBytes("UTF-8"));
            stream.write(0);
            stream.write(String.valueOf(this.score).getBytes("UTF-8"));
            stream.write(0);
            stream.write(this.note.getBytes("UTF-8"));
            stream.write(0);

            for(int i = 0; i < this.entries.size(); ++i) {
               String[] entry = (String[])this.entries.elementAt(i);

               for(int j = 0; j < entry.length; ++j) {
                  stream.write(entry[j].getBytes("UTF-8"));
                  stream.write(0);
               }
            }

            byte[] result = stream.toByteArray();
            return result;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }
   }
}
