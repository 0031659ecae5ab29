/*
 * Shows a splash image on a full-screen MIDP canvas for a fixed number of frames, then starts the
 * game, and also serves as the static loader for packed game resources. The constructor decrypts
 * the embedded byte table with RC4 under a key derived with SHA-1 and checks its SHA-1 tag. It
 * then turns the first 80 bytes into twenty numeric strings and the rest into the splash image.
 * run paints frames until the elapsed counter reaches the total, increments activation and hands
 * off to the MIDlet. getResource, now and currentDisplayable return null or zero until activation
 * is at least 1, so every resource loader fails before the splash loop ends. loadIni reads text
 * and stat tables from /ini.lib in one fixed order, and loadImages reads images and frame
 * reference tables from an image archive, decoding only images that the requested frame groups
 * reference.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable {

   /**
    * Two ints per entry; loadImages reads the top 8 bits of the first int of pair n, at index n <<
    * 1, as a slot in images.
    */
   static int[] indexTable;
   /**
    * Reference lists that frame group entries with the sign bit set point to, using the entry's
    * low 31 bits as the index.
    */
   static int[][] sharedIndices;
   /**
    * Per frame group, int arrays whose entries are direct references or shared-list indices; read
    * from the archive only on the first forced loadImages call.
    */
   static int[][][] frameGroups;
   /**
    * Decoded images by slot, allocated to the archive's count on the first forced load; a null
    * slot is either not yet loaded or released.
    */
   static Image[] images;
   static byte[][][] animData;
   /**
    * String array that loadIni reads straight after the texts block.
    */
   static String[] labels;
   /**
    * Rows of length-prefixed byte records read by loadIni.
    */
   static byte[][][] frameData;
   /**
    * Reset to 0 at the end of every loadIni call, whatever its outcome.
    */
   static int pendingCount;
   static int cursor;
   static boolean loading;
   /**
    * Last name passed to loadIni.
    */
   static String currentName;
   static int npcFramesA;
   static int npcFramesB;
   /**
    * Three-level string tables from /ini.lib; findIndex packs a position in them into one int.
    */
   public static String[][][] texts;
   /**
    * Points at texts[0][1] itself, so the two share one array.
    */
   public static String[] menuLabels;
   public static int[][][] intTables;
   public static int[] panelColors;
   /**
    * Twenty entries, first set by init to the decimal text of ints from the decrypted payload,
    * then rewritten in place one per paint by decodeString; the checkSeed methods hash entries 3
    * and 5.
    */
   private static String[] strings;
   /**
    * Holds the encrypted payload until init replaces it with the decrypted bytes, then init sets
    * it to null.
    */
   private static byte[] data;
   /**
    * How many strings entries paint has passed through decodeString; it stops rising at
    * strings.length.
    */
   private int decodedCount = 0;
   /**
    * Length of one splash frame; it is added to elapsedMillis once for each shown frame.
    */
   private int frameMillis;
   private long totalMillis;
   /**
    * Static, so it is shared by all instances and read by the checkSeed methods after the splash
    * ends.
    */
   private static long elapsedMillis;
   private static MIDlet midlet;
   private Image splash;
   /**
    * The value the first payload byte must have for decryptPayload to accept it.
    */
   private byte formatTag = 2;
   /**
    * RC4 permutation, rebuilt by initRc4 and shuffled further by each rc4Crypt call.
    */
   private final byte[] sbox = new byte[256];
   /**
    * RC4 indices kept between rc4Crypt calls so that consecutive calls continue one keystream.
    */
   private int streamI;
   private int streamJ;
   /**
    * The five SHA-1 state words, set by resetSha1 and updated by processBlock.
    */
   private int hashA;
   private int hashB;
   private int hashC;
   private int hashD;
   private int hashE;
   /**
    * Despite its name, grows by 512 per block, so it holds the hashed length in bits.
    */
   private long byteCount;
   /**
    * Count of bytes waiting in block for a full 64-byte block.
    */
   private int bufferLen;
   private byte[] block;
   private int[] schedule;
   /**
    * Zero until run finishes the splash loop; the resource and time gates compare it with 1.
    */
   private static int activation;
   /**
    * Constants set in the static block; checkSeedB compares against checkSeed3, and checkSeedA and
    * checkSeedC compare against checkSeed5.
    */
   private static int checkSeed0;
   private static long checkSeed1;
   private static int checkSeed2;
   private static long checkSeed3;
   private static int checkSeed4;
   private static long checkSeed5;
   private static int checkSeed6;
   private static long checkSeed7;
   private static int checkSeed8;
   private static long checkSeed9;
   private static int checkSeed10;
   private static long checkSeed11;
   private static int checkSeed12;
   private static long checkSeed13;
   private static int checkSeed14;
   private static long checkSeed15;
   private static int checkSeed16;
   private static long checkSeed17;
   private static int checkSeed18;
   private static long checkSeed19;
   
   public GameCanvas2() {
   }
   
   /**
    * Reads one archive entry fully into a new array sized from the size openResource reports. Any
    * failure returns null, including a missing key or a null stream, since closing a null stream
    * throws NullPointerException.
    */
   private static byte[] readResource(String key, String path) {
      // A one-element array lets openResource report the entry size along with the stream; it
      // stays 0 when the key is not found or parsing fails.
      int[] sizes = new int[1];
      InputStream stream = openResource(path, key, sizes);
      byte[] bytes = new byte[sizes[0]];

      try {
         new DataInputStream(stream).readFully(bytes);
         stream.close();
         return bytes;
      } catch (Exception e) {
         return null;
      }
   }

   // The archive starts with a header listing " key offset size" entries; the stream is positioned at the entry's data.
   public static InputStream openResource(String path, String key, int[] sizes) {
      Class cls = GameCanvas2.class;
      InputStream stream = getResource(cls, path);

      try {
         DataInputStream in = new DataInputStream(stream);
         in.readShort();
         String header = in.readUTF();
         String marker = (new StringBuffer(" ")).append(key).append(" ").toString();
         int index;
         if((index = header.indexOf(marker)) == -1) {
            in.close();
            return null;
         }

         String rest;
         // Field 0 after the marker is the offset and field 1 is the size, both decimal integers;
         // a non-numeric field throws NumberFormatException, which the catch absorbs, leaving
         // sizes[0] unchanged.
         int offset = Integer.parseInt(TextLine.getField(rest = header.substring(index + marker.length()), 0, 1));
         sizes[0] = Integer.parseInt(TextLine.getField(rest, 1, 1));
         stream.skip((long)offset);
      } catch (Exception e) {
         ;
      }

      return stream;
   }

   /**
    * Entries come from /native.lib. A missing key, or a call before activation, makes readResource
    * return null, and bytes.length then throws NullPointerException.
    */
   public static Image loadImage(String key) {
      byte[] bytes = readResource(key, "/native.lib");
      return Image.createImage(bytes, 0, bytes.length);
   }

   /**
    * The read order below is the file format: every block must be read, even discarded ones, or
    * all later tables go out of step. Any exception stops loading silently and leaves the tables
    * read so far in place. The method still returns true, so the return value does not report
    * success.
    */
   public static boolean loadIni(String name) {
      // The notice is shown and the screen refreshed before the read starts.
      GameScreen.notice = "进入三国....";
      GameScreen.instance.refresh();
      currentName = name;
      DataInputStream stream = null;

      try {
         // Map objects from the previous load are dropped before the new data is read.
         GameScreen.instance.mapObjects.removeAllElements();
         Class cls = GameCanvas2.class;
         stream = new DataInputStream(getResource(cls, "/ini.lib"));
         // A leading UTF string is read only to skip it.
         stream.readUTF();
         texts = new String[stream.readShort()][][];

         int row;
         int col;
         for(row = 0; row < texts.length; ++row) {
            texts[row] = new String[stream.readShort()][];

            for(col = 0; col < texts[row].length; ++col) {
               texts[row][col] = (String[])readArray(stream, 0, 0);
            }
         }

         // These assign inner arrays, not copies, so later changes through texts show through both
         // names.
         menuLabels = texts[0][1];
         SkillAction.levels = texts[1];
         labels = (String[])readArray(stream, 0, 0);
         short nameCount;
         // Names are read one UTF each under a short count rather than through readArray, so a
         // zero count gives an empty array instead of null.
         BattleUnit.unitNames = new String[nameCount = stream.readShort()];

         for(row = 0; row < nameCount; ++row) {
            BattleUnit.unitNames[row] = stream.readUTF();
         }

         BattleUnit.attrLabels = (String[])readArray(stream, 0, 0);
         short tableCount;
         int[][] tables = new int[tableCount = stream.readShort()][];

         for(row = 0; row < tableCount; ++row) {
            tables[row] = (int[])readArray(stream, 0, 1);
         }

         BattleUnit.unitItems = tables;
         intTables = new int[stream.readShort()][][];

         for(row = 0; row < intTables.length; ++row) {
            intTables[row] = new int[stream.readShort()][];

            for(col = 0; col < intTables[row].length; ++col) {
               intTables[row][col] = (int[])readArray(stream, 0, 1);
            }
         }

         BattleUnit.levelThresholds = (int[])readArray(stream, 0, 1);
         short statCount = stream.readShort();
         row = 0;
         BattleUnit.unitStats = new short[statCount][];

         int i;
         for(i = 0; i < statCount; ++i) {
            BattleUnit.unitStats[i] = (short[])readArray(stream, 0, 2);
         }

         short levelRows = stream.readShort();
         // One fixed width shared by every unitLevels record, which therefore carries no length
         // prefix of its own.
         short levelWidth = stream.readShort();
         BattleUnit.unitLevels = new byte[levelRows][][];

         for(i = 0; i < levelRows; ++i) {
            short levelCols = stream.readShort();
            BattleUnit.unitLevels[i] = new byte[levelCols][];

            for(col = 0; col < levelCols; ++col) {
               BattleUnit.unitLevels[i][col] = (byte[])readArray(stream, levelWidth, 3);
            }
         }

         short ruleRows;
         BattleUnit.unitSkillRules = new byte[ruleRows = stream.readShort()][][];

         for(i = 0; i < ruleRows; ++i) {
            short ruleCount = stream.readShort();
            // The preallocated two-byte rows are replaced by readArray's arrays; each record is
            // exactly two bytes with no prefix.
            BattleUnit.unitSkillRules[i] = new byte[ruleCount][2];

            for(col = 0; col < ruleCount; ++col) {
               BattleUnit.unitSkillRules[i][col] = (byte[])readArray(stream, 2, 3);
            }
         }

         npcFramesA = stream.readShort();
         npcFramesB = stream.readShort();
         // Three short arrays are read only to move the stream past them.
         readArray(stream, 0, 2);
         readArray(stream, 0, 2);
         readArray(stream, 0, 2);
         panelColors = (int[])readArray(stream, 0, 1);
         frameData = new byte[stream.readShort()][][];

         for(i = 0; i < frameData.length; ++i) {
            frameData[i] = new byte[stream.readShort()][];

            for(col = 0; col < frameData[i].length; ++col) {
               frameData[i][col] = (byte[])readArray(stream, 0, 3);
            }
         }

         // One short is read and dropped before the animation table.
         stream.readShort();
         animData = new byte[stream.readShort()][][];

         for(i = 0; i < animData.length; ++i) {
            animData[i] = new byte[stream.readShort()][];

            for(col = 0; col < animData[i].length; ++col) {
               // Animation records are two bytes each with no length prefix.
               animData[i][col] = (byte[])readArray(stream, 2, 3);
            }
         }
      } catch (Exception e) {
         ;
      }

      try {
         // Closing is attempted even after a failed load; if the stream wraps a null resource, the
         // resulting exception is ignored.
         stream.close();
      } catch (Exception e) {
         ;
      }

      // The flags are reset whatever the load outcome.
      pendingCount = 0;
      loading = false;
      return true;
   }

   // type: 0 = String[], 1 = int[], 2 = short[], 3 = byte[]; a non-positive count is read from the stream
   private static Object readArray(DataInputStream in, int count, int type) {
      // Prefix and element reads can throw IOException; sneakyThrow rethrows it unchanged without
      // a throws clause, so callers such as loadIni meet it in their own catch. Example: count 0
      // and type 1 over the bytes 00 02 followed by two ints give a two-element int[]. A read
      // prefix of 0 or less gives null.
      try {
         if(count <= 0) {
            count = in.readShort();
         }

         if(count <= 0) {
            return null;
         } else {
            int i;
            switch(type) {
            case 0:
               String[] strings = new String[count];

               for(i = 0; i < count; ++i) {
                  strings[i] = in.readUTF();
               }

               return strings;
            case 1:
               int[] ints = new int[count];

               for(i = 0; i < count; ++i) {
                  ints[i] = in.readInt();
               }

               return ints;
            case 2:
               short[] shorts = new short[count];

               for(i = 0; i < count; ++i) {
                  shorts[i] = in.readShort();
               }

               return shorts;
            case 3:
               byte[] bytes = new byte[count];
               // readFully waits for all count bytes or throws EOFException, so a short resource
               // cannot yield a partly filled array.
               in.readFully(bytes);
               return bytes;
            default:
               return null;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Returns the position packed as (group << 16 | list << 8 | entry), or -1.
   public static int findIndex(String s) {
      // The first field of s is the search key. It gets a trailing space so that a key such as 12
      // matches entries starting "12 " but not "123 ". The value 无 is kept without the space and
      // matches any entry starting with it. The search runs in group, list, entry order, and the
      // first match wins.
      String prefix = "";
      if((prefix = TextLine.getField(s, 0, 1)).equals("无")) {
         prefix = "无";
      } else {
         prefix = (new StringBuffer(String.valueOf(prefix))).append(" ").toString();
      }

      for(int i = 0; i < texts.length; ++i) {
         for(int j = 0; j < texts[i].length; ++j) {
            for(int k = 0; k < texts[i][j].length; ++k) {
               if(texts[i][j][k].startsWith(prefix)) {
                  // List and entry get 8 bits each, so lookupName recovers them only while both
                  // stay below 256.
                  return i << 16 | j << 8 | k;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Returns the whole text entry that starts with the key found by findIndex, or s unchanged when
    * there is no match.
    */
   public static String lookupName(String s) {
      int code;
      return (code = findIndex(s)) != -1?texts[code >> 16 & 255][code >> 8 & 255][code & 255]:s;
   }

   /**
    * With force, reads the archive and decodes images for the slots collected from ids, and on the
    * first call also loads indexTable, sharedIndices and frameGroups. Without force, it only
    * releases the collected slots by setting them to null. A non-null ids needs images and
    * frameGroups from an earlier forced call, because collection sizes its buffer by images.length
    * and walks frameGroups. With null ids nothing is decoded, so a forced call with null loads
    * just the tables.
    */
   public static synchronized void loadImages(String path, int[] ids, boolean force) {
      // A collection is hinted before decoding, so memory from released images can be reclaimed
      // first.
      System.gc();
      int[] found = null;
      int i;
      int j;
      if (ids != null) {
         // -1 marks unused buffer slots and cannot clash with image slot 0.
         int[] temp = new int[images.length];

         for (i = 0; i < temp.length; ++i) {
            temp[i] = -1;
         }

         i = 0;

         for (j = 0; j < ids.length; ++j) {
            for (int part = 0; part < frameGroups[ids[j]].length; ++part) {
               int[] group = frameGroups[ids[j]][part];

               for (int entry = 0; entry < group.length; ++entry) {
                  // a set sign bit marks an index into the shared table
                  int[] refs = group[entry] >> 31 != 0 ? sharedIndices[group[entry] & 2147483647] : new int[]{group[entry]};

                  for (int r = 0; r < refs.length; ++r) {
                     // Bits 20 to 30 of a reference pick a pair in indexTable, and the pair's
                     // first int carries the image slot in its top 8 bits. Example: reference
                     // 0x00300000 gives (ref >> 20) & 2047 = 3, so the slot is indexTable[6] >>>
                     // 24.
                     int imageId = refs[r] >> 20 & 2047;
                     imageId = indexTable[imageId << 1] >>> 24;
                     // A linear scan keeps each slot once; -1 never matches a real slot, because
                     // >>> 24 yields 0 to 255.
                     boolean seen = false;

                     for (int t = 0; t < temp.length; ++t) {
                        if (temp[t] == imageId) {
                           seen = true;
                        }
                     }

                     if (!seen) {
                        temp[i++] = imageId;
                     }
                  }
               }
            }
         }

         found = new int[i];
         System.arraycopy(temp, 0, found, 0, i);
      }

      // The release branch only sets slots to null and does not open the archive.
      if (!force) {
         if (found != null) {
            for (i = 0; i < found.length; ++i) {
               images[found[i]] = null;
            }
         }

      } else {
         DataInputStream in = null;

         try {
            Class cls = GameCanvas2.class;
            in = new DataInputStream(getResource(cls, path));
            // An int and a short of archive header are skipped before the image count.
            in.readInt();
            in.readShort();
            short count = in.readShort();
            // The array is sized from the archive only once; later calls reuse it and assume the
            // same count.
            if (images == null) {
               images = new Image[count];
            }

            for (i = 0; i < images.length; ++i) {
               j = 0;
               byte[] src = null;
               // Every image block is read, decoded or not, so the stream stays in step with the
               // next block and with the tables after the images.
               src = (byte[])readTyped(in, 0, 3);
               // Only empty slots listed in found are decoded, so an image already in memory is
               // never created twice.
               if (images[i] == null && found != null) {
                  for (; j < found.length; ++j) {
                     if (i == found[j] && images[i] == null) {
                        images[i] = Image.createImage(src, 0, src.length);
                     }
                  }
               }
            }

            // The tables are read only on the first forced call; later calls stop after the
            // images.
            if (frameGroups == null) {
               // A short is read here only to skip it.
               j = in.readShort();
               indexTable = (int[])readTyped(in, 0, 1);
               sharedIndices = new int[in.readShort()][];

               for (j = 0; j < sharedIndices.length; ++j) {
                  sharedIndices[j] = (int[])readTyped(in, 0, 1);
               }

               frameGroups = new int[in.readShort()][][];

               for (j = 0; j < frameGroups.length; ++j) {
                  frameGroups[j] = new int[in.readShort()][];

                  for (int k = 0; k < frameGroups[j].length; ++k) {
                     frameGroups[j][k] = (int[])readTyped(in, 0, 1);
                  }
               }
            }
         } catch (Exception e) {
            // Failures are printed and swallowed; images decoded before the failure stay in place.
            e.printStackTrace();
         } finally {
            // The close runs in finally; before activation in wraps a null stream, and the
            // exception from closing it is ignored.
            try {
               in.close();
            } catch (Exception e) {
			}

         }

      }
   }

   /**
    * Works like readArray, except the short length prefix is always read and count is ignored, so
    * every block must carry its own length; a length of 0 or less returns null.
    */
   private static Object readTyped(DataInputStream in, int count, int type) {
      try {
         short size;
         if((size = in.readShort()) <= 0) {
            return null;
         } else {
            int i;
            switch(type) {
            case 0:
               String[] strings = new String[size];

               for(i = 0; i < size; ++i) {
                  strings[i] = in.readUTF();
               }

               return strings;
            case 1:
               int[] ints = new int[size];

               for(i = 0; i < size; ++i) {
                  ints[i] = in.readInt();
               }

               return ints;
            case 2:
               short[] shorts = new short[size];

               for(i = 0; i < size; ++i) {
                  shorts[i] = in.readShort();
               }

               return shorts;
            case 3:
               byte[] bytes = new byte[size];
               in.readFully(bytes);
               return bytes;
            default:
               return null;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * RC4 key schedule that cycles the key with j % key.length; here the key is a 20-byte SHA-1
    * digest. The sbox holds signed bytes, but masking each sum with 255 keeps indices in 0 to 255:
    * an entry of -1 adds the same as 255 modulo 256. Resetting streamI and streamJ makes the next
    * rc4Crypt start at the beginning of the keystream.
    */
   private void initRc4(byte[] key) {
      int j;
      int x;
      for(x = 0; x < 256; ++x) {
         this.sbox[x] = (byte)x;
      }

      int index = 0;

      for(j = 0; j < 256; ++j) {
         index = index + this.sbox[j] + key[j % key.length] & 255;
         byte tmp = this.sbox[j];
         this.sbox[j] = this.sbox[index];
         this.sbox[index] = tmp;
      }

      this.streamI = 0;
      this.streamJ = 0;
   }

   // Multiplicative hash over the string's bytes, processed from last to first.
   private static final int hashString(String s) {
      // getBytes uses the platform default encoding, so non-ASCII text can hash differently on
      // different devices; a null s throws here, outside the try.
      byte[] arr = s.getBytes();
      int result = 147;

      try {
         // i is decremented before each update, so the loop covers arr[length-1] down to arr[0],
         // and an empty string returns 147. Example: "A" (65) gives 147*147 ^ 65 = 21609 ^ 65 =
         // 21544. Products overflow int without error.
         for(int i = arr.length; i > 0; result = result * 147 ^ arr[i]) {
            --i;
         }
      } catch (Exception e) {
         ;
      }

      return result;
   }

   /**
    * Returns 0 instead of the clock until activation.
    */
   public static long now() {
      return activation >= 1?System.currentTimeMillis():0L;
   }

   /**
    * Before activation it returns null, which makes every loader in the class fail. With a null
    * class, the name is made absolute and loaded through String's class, because a name without a
    * leading slash would be resolved inside that class's package.
    */
   public static InputStream getResource(Class cls, String name) {
      if(activation >= 1) {
         if(cls != null) {
            return cls.getResourceAsStream(name);
         } else {
            if(!name.startsWith("/")) {
               name = (new StringBuffer()).append("/").append(name).toString();
            }

            return "".getClass().getResourceAsStream(name);
         }
      } else {
         return null;
      }
   }

   // Each char is decremented and xored with its position.
   private String decodeString(String s) {
      // Subtraction binds tighter than xor, so the char c at position i becomes (c - 1) ^ i.
      // Example: 'C' (67) at position 2 gives 66 ^ 2 = 64, which is '@'.
      char[] chars = new char[s.length()];
      s.getChars(0, s.length(), chars, 0);
      int mask = 0;

      for(int i = 0; i < chars.length; ++i) {
         chars[i] = (char)(chars[i] - 1 ^ mask++);
      }

      return new String(chars);
   }

   /**
    * Xors src with the RC4 keystream, so encrypting and decrypting are the same call. The indices
    * go to locals and are stored back afterwards, so successive calls continue one keystream. src
    * and dst may be one array at equal offsets, because each byte is read before it is written.
    */
   private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
      int i = this.streamI;
      int j = this.streamJ;

      for(int pos = 0; pos < len; ++pos) {
         i = i + 1 & 255;
         j = j + this.sbox[i] & 255;
         byte tmp = this.sbox[i];
         this.sbox[i] = this.sbox[j];
         this.sbox[j] = tmp;
         dst[dstOff + pos] = (byte)(src[srcOff + pos] ^ this.sbox[this.sbox[i] + this.sbox[j] & 255]);
      }

      this.streamI = i;
      this.streamJ = j;
   }

   /**
    * Loads the standard SHA-1 initial state and allocates a fresh 64-byte block and 80-word
    * schedule. It must run before update after every digest, because finishDigest sets both arrays
    * to null and update would then fail.
    */
   private final void resetSha1() {
      this.hashA = 1732584193;
      this.hashB = -271733879;
      this.hashC = -1732584194;
      this.hashD = 271733878;
      this.hashE = 0;
      this.byteCount = 0L;
      this.bufferLen = 0;
      // hashE ends at the fifth standard initial word; the earlier zero is overwritten.
      this.hashE = -1009589776;
      this.block = new byte[64];
      this.schedule = new int[80];
   }

   /**
    * Writes value big-endian; example: 0x01020304 becomes the bytes 01 02 03 04.
    */
   private static void writeInt(byte[] dst, int off, int value) {
      dst[off] = (byte)(value >>> 24);
      dst[off + 1] = (byte)(value >>> 16);
      dst[off + 2] = (byte)(value >>> 8);
      dst[off + 3] = (byte)value;
   }

   /**
    * One SHA-1 compression of the 64 bytes at offset into the five state words. The first loop
    * loads 16 big-endian words, and the second expands them to 80 with a one-bit left rotation. t
    * plays the role of the working variable a, and each stage of 20 rounds uses its own function
    * and constant.
    */
   private void processBlock(byte[] block, int offset) {
      int[] w = this.schedule;
      int i = 0;

      int t;
      int a;
      for(t = 16; i < t; offset += 4) {
         // The first byte needs no mask: its sign-extension bits are shifted out by << 24, leaving
         // exactly that byte on top.
         a = block[offset] << 24;
         a |= (block[offset + 1] & 255) << 16;
         a |= (block[offset + 2] & 255) << 8;
         w[i++] = a | block[offset + 3] & 255;
      }

      while(i < 80) {
         a = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
         w[i++] = a << 1 | a >>> 31;
      }

      t = this.hashA;
      int b = this.hashB;
      int c = this.hashC;
      int d = this.hashD;
      int e = this.hashE;

      for(i = 0; i < 20; ++i) {
         a = (t << 5 | t >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = t;
         t = a;
      }

      while(i < 40) {
         a = (t << 5 | t >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = t;
         t = a;
         ++i;
      }

      while(i < 60) {
         // Majority function of b, c and d; the constant appears negative because its unsigned
         // value exceeds Integer.MAX_VALUE.
         a = (t << 5 | t >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = t;
         t = a;
         ++i;
      }

      while(i < 80) {
         a = (t << 5 | t >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = t;
         t = a;
         ++i;
      }

      this.hashA += t;
      this.hashB += b;
      this.hashC += c;
      this.hashD += d;
      this.hashE += e;
      // Adds 512 bits per block, matching the << 3 byte-to-bit conversion in finishDigest.
      this.byteCount += 512L;
   }

   /**
    * Pads the buffered tail with 0x80, zeros and the 64-bit big-endian bit length, processes the
    * last one or two blocks, and writes the 20-byte state at off. Example: 23 buffered bytes give
    * bits 184; the marker goes at 23, zeros fill 24 to 55 and the length fills 56 to 63, so one
    * block is enough. With 60 bytes buffered, pos becomes 61 and an extra block is needed. After
    * the first call the buffers are null, so later calls only rewrite the same state.
    */
   private final void finishDigest(byte[] out, int off) {
      byte[] buf = this.block;
      if(buf != null) {
         int pos = this.bufferLen;
         long bits = this.byteCount + (long)(pos << 3);
         buf[pos++] = -128;
         if(pos > 56) {
            while(pos < 64) {
               buf[pos++] = 0;
            }

            this.processBlock(buf, 0);
            pos = 0;
         }

         while(pos < 56) {
            buf[pos++] = 0;
         }

         writeInt(buf, 56, (int)(bits >> 32));
         writeInt(buf, 60, (int)bits);
         this.processBlock(buf, 0);
         this.block = null;
         this.schedule = null;
      }

      writeInt(out, off, this.hashA);
      writeInt(out, off + 4, this.hashB);
      writeInt(out, off + 8, this.hashC);
      writeInt(out, off + 12, this.hashD);
      writeInt(out, off + 16, this.hashE);
   }

   /**
    * Returns a new 20-byte array holding the five state words.
    */
   private final byte[] digest() {
      byte[] digest = new byte[20];
      this.finishDigest(digest, 0);
      return digest;
   }

   /**
    * Completes a partly filled block first, then compresses whole 64-byte blocks straight from in,
    * then buffers the rest. Example: with 60 bytes buffered and len 10, 4 bytes complete the
    * block, it is processed, and the remaining 6 become the new buffer. If len is smaller than the
    * free space, the bytes are just appended.
    */
   private final void update(byte[] in, int off, int len) {
      if(this.bufferLen > 0) {
         int size = 64 - this.bufferLen;
         if(len >= size) {
            System.arraycopy(in, off, this.block, this.bufferLen, size);
            this.processBlock(this.block, 0);
            this.bufferLen = 0;
            off += size;
            len -= size;
         }
      }

      while(len >= 64) {
         this.processBlock(in, off);
         off += 64;
         len -= 64;
      }

      System.arraycopy(in, off, this.block, this.bufferLen, len);
      this.bufferLen += len;
   }

   /**
    * Returns null when nothing is current or before activation, otherwise the Displayable
    * currently shown.
    */
   public static Displayable currentDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null?null:(activation < 1?null:Display.getDisplay(midlet).getCurrent());
   }

   /**
    * Called from run once the splash loop ends; it opens the activation gates.
    */
   private void activate() {
      ++activation;
   }

   /**
    * Big-endian int from four bytes; each byte is masked so that negative bytes do not spill into
    * the higher bits.
    */
   private static int readInt2(byte[] src, int offset) {
      return (src[offset] & 255) << 24 | (src[offset + 1] & 255) << 16 | (src[offset + 2] & 255) << 8 | src[offset + 3] & 255;
   }

   // Layout: tag byte, 7 salt bytes, then RC4 (keyed by the hash of salt and key) over
   // size, flag, body and a trailing 20-byte hash that is checked before returning.
   private byte[] decryptPayload(byte[] key, byte[] payload) {
      // Example for the embedded 1083 bytes: plain holds 1075 decrypted bytes, the hash covers
      // header bytes 0 to 7 plus plain[0..1055), the stored tag is plain[1055..1075), and 1047
      // body bytes are copied. The minimum of 36 covers the 8 header bytes, the 8 bytes of size
      // and flag, and the 20-byte tag around an empty body.
      int total = payload.length;
      if(total >= 36 && payload[0] == this.formatTag) {
         this.resetSha1();
         // The 7 bytes after the tag are hashed together with the key, so the RC4 key is the
         // 20-byte digest of those bytes plus the key.
         this.update(payload, 1, 7);
         this.update(key, 0, key.length);
         this.initRc4(this.digest());
         byte[] plain = new byte[total - 8];
         this.rc4Crypt(payload, 8, plain, 0, total - 8);
         // The hash restarts for the tag check; it covers the header bytes 0 to 7 as stored and
         // the decrypted bytes before the tag.
         this.resetSha1();
         this.update(payload, 0, 8);
         this.update(plain, 0, total - 28);
         byte[] mac = this.digest();

         // Any byte mismatch throws, and loadPayload turns that into null.
         for(int i = 0; i < 20; ++i) {
            if(mac[i] != plain[total - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         int size = readInt2(plain, 0);
         int flag = readInt2(plain, 4);
         // The length comes from the stored size, while total - 36 body bytes are copied: a larger
         // size leaves trailing zeros, and a smaller one makes arraycopy throw.
         byte[] result = new byte[size];
         // A flag other than -1 is rejected like a failed tag.
         if(flag == -1) {
            System.arraycopy(plain, 8, result, 0, total - 36);
            return result;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Builds a 16-byte key from the first 8 bytes of each of two decoded literals and decrypts the
    * static data. Any exception gives null, including a failed tag check or a literal shorter than
    * 8 bytes.
    */
   private byte[] loadPayload() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("b3ha1>3d").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("7hd114ab").getBytes(), 0, key, 8, 8);
         return this.decryptPayload(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   // The first 80 bytes of the payload hold 20 ints, the rest is the splash image.
   private void init() {
      try {
         // A null payload makes the first data[offset] read throw; the catch then clears data and
         // ends the MIDlet.
         data = this.loadPayload();
         int offset = 0;

         for(int i = 0; i < strings.length; ++i) {
            // Each entry becomes the decimal text of a big-endian int. Example: bytes 00 00 01 02
            // give "258", and FF FF FF FF gives "-1".
            strings[i] = (new StringBuffer()).append("").append(((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255)).toString();
            offset += 4;
         }

         // Image.createImage throws IllegalArgumentException on bytes it cannot decode, so a bad
         // image also reaches the catch.
         this.splash = Image.createImage(data, 80, data.length - 80);
         // The decrypted bytes are dropped once they have been parsed.
         data = null;
         if(this.splash == null) {
            midlet.notifyDestroyed();
         }

      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

      
   }
   
   /**
    * Draws s in white with a black one-pixel outline: four black copies shifted up, left, right
    * and down, then the white pass on top. It leaves the colour set to white.
    */
   private final static void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0x0);
        g.drawString(s, x, y-1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x-1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x+1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y+1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
  
   /**
    * midlet must be set before init, because init calls notifyDestroyed on it when the payload
    * fails. 64 ms per frame and 2048 ms in total give 32 splash frames. The canvas becomes current
    * only after init, so the first paint already has the splash image.
    */
   public GameCanvas2(MIDlet dlet) {
      frameMillis = 64;
      totalMillis = 2048L;
      elapsedMillis = 0L;
      midlet = dlet;
      init();
      setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }
   
   /**
    * The MIDlet given to the constructor must be a GameMIDlet, or the cast throws
    * ClassCastException, which run swallows.
    */
   public void runGame() throws Exception {
	   ((GameMIDlet)midlet).onStart();
       ((GameMIDlet)midlet).showMainScreen();
   }
   
   private void tick() {
   }
   
   /**
    * Time is counted in whole frames, not wall time: each shown frame adds frameMillis however
    * long it took, so with the defaults the loop lasts 32 shown frames. Frames while the canvas is
    * hidden add nothing.
    */
   public void run() {
      while(elapsedMillis < totalMillis) {
         if(this.isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int spent = (int)(System.currentTimeMillis() - start);
            // A fast frame sleeps off the rest of its time to hold the rate; a slow frame is not
            // made up for later.
            if(spent < frameMillis) {
               try {
                  Thread.sleep((long)(frameMillis - spent));
               } catch (Exception e) {
                  ;
               }

               elapsedMillis += (long)frameMillis;
            } else {
               elapsedMillis += (long)frameMillis;
            }
         } else {
            // Until setCurrent takes effect, wait a frame instead of spinning, so the shown state
            // is read afresh.
            try {
               Thread.sleep((long)frameMillis);
            } catch (Exception e) {
               ;
            }
         }
      }

      // activation rises only after the splash, so the resource gates open just before runGame; an
      // exception from runGame is ignored and the thread then ends.
      this.activate();

      try {
         this.runGame();
      } catch (Exception e) {
         ;
      }

   }
   
   /**
    * Runs the splash loop on its own thread so the caller is not blocked; it relies on the
    * constructor having run init.
    */
   public void start2() {
      (new Thread(this)).start();
   }
   
   /**
    * Draws only while activation is below 1; after that the canvas paints nothing. Each call
    * converts one strings entry with decodeString, so the 20 entries need 20 paints. run asks for
    * 32 repaints before activation, so all entries are converted as long as each request leads to
    * a paint.
    */
   public void paint(Graphics g) {
      if(activation < 1) {
         if (this.decodedCount < strings.length) {
			 strings[this.decodedCount] = this.decodeString(strings[this.decodedCount]);
			 ++this.decodedCount;
		 }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(16777215);
         if(this.splash != null) {
            // Anchor 3 is HCENTER | VCENTER, which centres the splash on the midpoint of the
            // screen.
            g.drawImage(this.splash, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

      }
   }

   /**
    * True when checkSeed5 differs from the hash of strings[5] minus elapsedMillis. The result
    * depends on strings[5] having been filled by init and converted by paint, and on
    * elapsedMillis, which stops at totalMillis after the splash. A null entry makes hashString
    * throw.
    */
   public static boolean checkSeedA() {
      return checkSeed5 != (long)hashString(strings[5]) - elapsedMillis;
   }

   /**
    * The same comparison as checkSeedA, using strings[3] and checkSeed3.
    */
   public static boolean checkSeedB() {
      return checkSeed3 != (long)hashString(strings[3]) - elapsedMillis;
   }

   /**
    * Uses the same inputs and comparison as checkSeedA.
    */
   public static boolean checkSeedC() {
      return checkSeed5 != (long)hashString(strings[5]) - elapsedMillis;
   }

   /**
    * The cast to T is erased at run time, so the original Throwable, checked or not, leaves
    * unchanged without a throws clause at the callers. The RuntimeException return type lets
    * callers write throw sneakyThrow(e), which marks that path as ending there.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
   
   static
   {
      // Twenty slots, matching the 80-byte int area that init parses before the image bytes.
      strings = new String[20];
      // Embedded encrypted payload; its first byte equals formatTag, which decryptPayload
      // requires.
      data = new byte[1083];
      activation = 0;
      Object placeholder = null;
      byte[] scratch = new byte[1083];
      data[0] = 2;
      data[1] = 52;
      data[2] = 109;
      data[3] = 124;
      data[4] = 61;
      data[5] = 120;
      data[6] = -108;
      data[7] = 14;
      data[8] = -120;
      data[9] = -127;
      data[10] = -116;
      data[11] = 103;
      data[12] = 48;
      data[13] = 15;
      data[14] = 110;
      data[15] = 61;
      data[16] = 8;
      data[17] = 36;
      data[18] = 113;
      data[19] = -21;
      data[20] = 88;
      data[21] = -113;
      data[22] = 11;
      data[23] = -117;
      data[24] = 47;
      data[25] = -67;
      data[26] = -7;
      data[27] = -116;
      data[28] = 22;
      data[29] = 92;
      data[30] = 22;
      data[31] = -75;
      data[32] = -75;
      data[33] = 38;
      data[34] = -46;
      data[35] = 73;
      data[36] = -36;
      data[37] = 63;
      data[38] = 115;
      data[39] = 7;
      data[40] = -78;
      data[41] = -61;
      data[42] = -106;
      data[43] = 116;
      data[44] = -23;
      data[45] = -103;
      data[46] = -53;
      data[47] = 23;
      data[48] = 12;
      data[49] = 95;
      data[50] = -103;
      data[51] = -1;
      data[52] = 75;
      data[53] = -90;
      data[54] = 57;
      data[55] = 41;
      data[56] = -67;
      data[57] = -79;
      data[58] = -11;
      data[59] = 79;
      data[60] = 114;
      data[61] = -63;
      data[62] = 36;
      data[63] = -4;
      data[64] = 11;
      data[65] = 31;
      data[66] = -69;
      data[67] = 2;
      data[68] = 43;
      data[69] = -30;
      data[70] = -74;
      data[71] = 14;
      data[72] = -24;
      data[73] = -126;
      data[74] = -118;
      data[75] = 103;
      data[76] = 91;
      data[77] = 14;
      data[78] = -76;
      data[79] = -16;
      data[80] = 76;
      data[81] = -78;
      data[82] = 27;
      data[83] = -25;
      data[84] = 34;
      data[85] = -67;
      data[86] = -97;
      data[87] = -37;
      data[88] = 55;
      data[89] = -35;
      data[90] = -3;
      data[91] = 111;
      data[92] = 102;
      data[93] = 23;
      data[94] = 126;
      data[95] = -50;
      data[96] = 38;
      data[97] = 30;
      data[98] = 32;
      data[99] = 127;
      data[100] = 65;
      data[101] = 4;
      data[102] = 110;
      data[103] = -25;
      data[104] = -107;
      data[105] = 52;
      data[106] = 5;
      data[107] = 55;
      data[108] = 69;
      data[109] = -43;
      data[110] = 99;
      data[111] = -56;
      data[112] = 30;
      data[113] = 93;
      data[114] = 31;
      data[115] = 73;
      data[116] = 51;
      data[117] = -64;
      data[118] = -7;
      data[119] = 55;
      data[120] = 96;
      data[121] = -111;
      data[122] = -31;
      data[123] = -15;
      data[124] = -75;
      data[125] = 22;
      data[126] = 51;
      data[127] = -126;
      data[128] = -55;
      data[129] = -41;
      data[130] = 22;
      data[131] = 115;
      data[132] = -60;
      data[133] = 48;
      data[134] = -101;
      data[135] = 58;
      data[136] = -33;
      data[137] = 5;
      data[138] = -43;
      data[139] = -41;
      data[140] = -113;
      data[141] = 1;
      data[142] = -102;
      data[143] = 66;
      data[144] = -28;
      data[145] = 41;
      data[146] = 22;
      data[147] = -94;
      data[148] = 7;
      data[149] = -62;
      data[150] = 115;
      data[151] = 50;
      data[152] = 52;
      data[153] = -36;
      data[154] = 38;
      data[155] = -35;
      data[156] = 92;
      data[157] = -81;
      data[158] = 125;
      data[159] = 106;
      data[160] = -108;
      data[161] = 34;
      data[162] = -76;
      data[163] = -86;
      data[164] = 89;
      data[165] = -87;
      data[166] = 25;
      data[167] = -88;
      data[168] = -31;
      data[169] = -122;
      data[170] = -5;
      data[171] = 72;
      data[172] = 89;
      data[173] = -39;
      data[174] = 30;
      data[175] = -86;
      data[176] = 11;
      data[177] = -48;
      data[178] = -37;
      data[179] = -123;
      data[180] = -96;
      data[181] = -62;
      data[182] = -81;
      data[183] = 103;
      data[184] = -99;
      data[185] = 68;
      data[186] = -67;
      data[187] = -33;
      data[188] = 113;
      data[189] = 56;
      data[190] = 23;
      data[191] = -45;
      data[192] = 8;
      data[193] = -77;
      data[194] = 88;
      data[195] = -126;
      data[196] = 16;
      data[197] = 33;
      data[198] = 91;
      data[199] = 86;
      data[200] = 97;
      data[201] = -60;
      data[202] = -69;
      data[203] = 4;
      data[204] = -33;
      data[205] = -25;
      data[206] = 68;
      data[207] = 39;
      data[208] = 39;
      data[209] = 94;
      data[210] = 13;
      data[211] = -25;
      data[212] = 77;
      data[213] = 112;
      data[214] = 63;
      data[215] = 107;
      data[216] = -51;
      data[217] = 4;
      data[218] = 11;
      data[219] = -18;
      data[220] = 28;
      data[221] = 93;
      data[222] = 118;
      data[223] = -88;
      data[224] = -73;
      data[225] = -16;
      data[226] = -74;
      data[227] = 45;
      data[228] = 74;
      data[229] = -124;
      data[230] = -80;
      data[231] = -107;
      data[232] = 0;
      data[233] = 24;
      data[234] = -68;
      data[235] = -55;
      data[236] = -92;
      data[237] = 89;
      data[238] = -33;
      data[239] = 70;
      data[240] = -99;
      data[241] = -68;
      data[242] = -82;
      data[243] = -115;
      data[244] = -86;
      data[245] = 111;
      data[246] = 2;
      data[247] = 112;
      data[248] = -1;
      data[249] = -44;
      data[250] = -6;
      data[251] = -112;
      data[252] = -89;
      data[253] = 75;
      data[254] = 51;
      data[255] = -45;
      data[256] = -115;
      data[257] = 8;
      data[258] = -116;
      data[259] = -113;
      data[260] = 120;
      data[261] = 55;
      data[262] = 53;
      data[263] = 111;
      data[264] = -111;
      data[265] = -8;
      data[266] = -21;
      data[267] = 101;
      data[268] = -99;
      data[269] = 62;
      data[270] = -108;
      data[271] = -63;
      data[272] = -44;
      data[273] = -126;
      data[274] = -15;
      data[275] = -123;
      data[276] = -96;
      data[277] = -66;
      data[278] = 29;
      data[279] = 56;
      data[280] = 121;
      data[281] = -106;
      data[282] = 10;
      data[283] = -116;
      data[284] = -120;
      data[285] = -101;
      data[286] = 81;
      data[287] = -32;
      data[288] = -92;
      data[289] = 47;
      data[290] = 82;
      data[291] = -115;
      data[292] = 23;
      data[293] = 21;
      data[294] = -85;
      data[295] = 3;
      data[296] = -108;
      data[297] = 127;
      data[298] = 64;
      data[299] = -50;
      data[300] = -126;
      data[301] = 15;
      data[302] = 74;
      data[303] = -66;
      data[304] = -96;
      data[305] = -11;
      data[306] = 117;
      data[307] = -33;
      data[308] = 126;
      data[309] = -15;
      data[310] = -78;
      data[311] = -44;
      data[312] = 95;
      data[313] = 81;
      data[314] = 101;
      data[315] = -123;
      data[316] = -98;
      data[317] = -95;
      data[318] = 108;
      data[319] = -87;
      data[320] = -45;
      data[321] = -67;
      data[322] = -114;
      data[323] = -17;
      data[324] = -37;
      data[325] = 39;
      data[326] = -15;
      data[327] = -47;
      data[328] = 8;
      data[329] = 14;
      data[330] = 21;
      data[331] = 95;
      data[332] = 6;
      data[333] = 0;
      data[334] = -101;
      data[335] = 76;
      data[336] = -47;
      data[337] = -31;
      data[338] = 21;
      data[339] = 113;
      data[340] = -112;
      data[341] = 86;
      data[342] = -35;
      data[343] = -12;
      data[344] = 83;
      data[345] = -118;
      data[346] = 25;
      data[347] = 83;
      data[348] = -80;
      data[349] = 108;
      data[350] = 27;
      data[351] = -61;
      data[352] = -95;
      data[353] = -108;
      data[354] = -72;
      data[355] = -8;
      data[356] = -118;
      data[357] = 65;
      data[358] = -64;
      data[359] = 94;
      data[360] = 34;
      data[361] = -18;
      data[362] = 2;
      data[363] = -30;
      data[364] = 81;
      data[365] = 7;
      data[366] = -113;
      data[367] = -42;
      data[368] = -40;
      data[369] = 50;
      data[370] = -59;
      data[371] = -8;
      data[372] = 90;
      data[373] = 33;
      data[374] = 27;
      data[375] = 3;
      data[376] = -40;
      data[377] = 20;
      data[378] = 9;
      data[379] = 68;
      data[380] = -67;
      data[381] = 120;
      data[382] = -73;
      data[383] = -86;
      data[384] = -112;
      data[385] = 110;
      data[386] = 32;
      data[387] = 23;
      data[388] = -87;
      data[389] = 75;
      data[390] = -31;
      data[391] = -11;
      data[392] = -58;
      data[393] = -125;
      data[394] = -79;
      data[395] = 91;
      data[396] = 30;
      data[397] = -53;
      data[398] = 83;
      data[399] = 49;
      data[400] = -62;
      data[401] = 120;
      data[402] = -71;
      data[403] = 52;
      data[404] = -31;
      data[405] = -81;
      data[406] = -71;
      data[407] = 96;
      data[408] = 33;
      data[409] = 12;
      data[410] = -108;
      data[411] = 3;
      data[412] = 50;
      data[413] = -36;
      data[414] = 103;
      data[415] = -76;
      data[416] = 9;
      data[417] = -90;
      data[418] = -96;
      data[419] = -90;
      data[420] = 72;
      data[421] = -33;
      data[422] = -48;
      data[423] = -74;
      data[424] = -124;
      data[425] = 105;
      data[426] = 118;
      data[427] = -46;
      data[428] = -106;
      data[429] = -21;
      data[430] = -126;
      data[431] = 39;
      data[432] = 64;
      data[433] = 5;
      data[434] = -3;
      data[435] = 103;
      data[436] = -61;
      data[437] = 31;
      data[438] = 114;
      data[439] = 54;
      data[440] = 27;
      data[441] = -99;
      data[442] = -124;
      data[443] = 99;
      data[444] = -86;
      data[445] = 123;
      data[446] = -41;
      data[447] = 59;
      data[448] = 23;
      data[449] = -24;
      data[450] = 118;
      data[451] = -50;
      data[452] = -81;
      data[453] = -61;
      data[454] = -71;
      data[455] = -1;
      data[456] = -111;
      data[457] = -76;
      data[458] = -35;
      data[459] = 30;
      data[460] = -70;
      data[461] = 44;
      data[462] = -126;
      data[463] = 28;
      data[464] = -48;
      data[465] = 31;
      data[466] = -109;
      data[467] = -61;
      data[468] = -55;
      data[469] = -111;
      data[470] = -64;
      data[471] = -110;
      data[472] = -72;
      data[473] = 89;
      data[474] = -7;
      data[475] = -39;
      data[476] = -100;
      data[477] = -63;
      data[478] = 64;
      data[479] = -48;
      data[480] = -81;
      data[481] = -104;
      data[482] = 99;
      data[483] = -112;
      data[484] = 94;
      data[485] = 1;
      data[486] = -96;
      data[487] = -83;
      data[488] = 27;
      data[489] = -22;
      data[490] = 63;
      data[491] = 54;
      data[492] = 12;
      data[493] = 1;
      data[494] = 53;
      data[495] = 63;
      data[496] = 19;
      data[497] = 45;
      data[498] = -28;
      data[499] = -69;
      data[500] = 22;
      data[501] = 83;
      data[502] = -122;
      data[503] = -49;
      data[504] = 7;
      data[505] = 93;
      data[506] = 72;
      data[507] = -83;
      data[508] = -91;
      data[509] = 57;
      data[510] = -106;
      data[511] = -54;
      data[512] = -80;
      data[513] = -7;
      data[514] = -61;
      data[515] = 46;
      data[516] = 111;
      data[517] = 37;
      data[518] = -122;
      data[519] = 78;
      data[520] = -57;
      data[521] = -63;
      data[522] = -62;
      data[523] = 39;
      data[524] = -82;
      data[525] = 27;
      data[526] = 18;
      data[527] = -93;
      data[528] = -20;
      data[529] = -84;
      data[530] = 34;
      data[531] = -87;
      data[532] = -85;
      data[533] = 9;
      data[534] = 79;
      data[535] = 98;
      data[536] = -19;
      data[537] = -105;
      data[538] = -47;
      data[539] = 114;
      data[540] = -101;
      data[541] = 69;
      data[542] = -82;
      data[543] = -5;
      data[544] = 66;
      data[545] = 119;
      data[546] = -46;
      data[547] = -74;
      data[548] = -21;
      data[549] = -66;
      data[550] = 117;
      data[551] = -9;
      data[552] = -97;
      data[553] = 118;
      data[554] = 78;
      data[555] = 55;
      data[556] = -80;
      data[557] = 36;
      data[558] = 52;
      data[559] = -53;
      data[560] = -78;
      data[561] = -115;
      data[562] = 72;
      data[563] = 112;
      data[564] = -16;
      data[565] = 79;
      data[566] = 64;
      data[567] = -104;
      data[568] = 112;
      data[569] = -4;
      data[570] = -36;
      data[571] = 50;
      data[572] = 59;
      data[573] = -29;
      data[574] = -55;
      data[575] = 54;
      data[576] = -67;
      data[577] = -27;
      data[578] = -90;
      data[579] = -43;
      data[580] = 33;
      data[581] = 103;
      data[582] = -82;
      data[583] = 62;
      data[584] = -45;
      data[585] = 57;
      data[586] = -83;
      data[587] = -121;
      data[588] = 80;
      data[589] = -104;
      data[590] = 30;
      data[591] = -10;
      data[592] = -79;
      data[593] = 33;
      data[594] = 101;
      data[595] = -107;
      data[596] = 93;
      data[597] = -92;
      data[598] = -7;
      data[599] = 48;
      data[600] = 90;
      data[601] = 46;
      data[602] = 0;
      data[603] = -128;
      data[604] = 65;
      data[605] = 5;
      data[606] = 74;
      data[607] = 117;
      data[608] = 28;
      data[609] = -44;
      data[610] = 39;
      data[611] = -14;
      data[612] = 80;
      data[613] = 110;
      data[614] = -76;
      data[615] = -79;
      data[616] = 11;
      data[617] = 125;
      data[618] = 46;
      data[619] = 24;
      data[620] = -31;
      data[621] = -52;
      data[622] = 15;
      data[623] = 126;
      data[624] = -99;
      data[625] = -40;
      data[626] = -35;
      data[627] = 52;
      data[628] = -13;
      data[629] = -17;
      data[630] = -54;
      data[631] = 100;
      data[632] = -57;
      data[633] = 15;
      data[634] = -49;
      data[635] = 95;
      data[636] = -126;
      data[637] = -57;
      data[638] = -27;
      data[639] = -84;
      data[640] = -58;
      data[641] = -83;
      data[642] = -112;
      data[643] = -107;
      data[644] = -71;
      data[645] = -4;
      data[646] = 35;
      data[647] = -66;
      data[648] = -86;
      data[649] = -92;
      data[650] = 85;
      data[651] = 117;
      data[652] = 107;
      data[653] = -57;
      data[654] = 95;
      data[655] = -111;
      data[656] = 36;
      data[657] = 50;
      data[658] = 11;
      data[659] = -86;
      data[660] = 116;
      data[661] = -62;
      data[662] = -98;
      data[663] = -41;
      data[664] = 37;
      data[665] = 105;
      data[666] = -18;
      data[667] = -61;
      data[668] = 11;
      data[669] = 26;
      data[670] = 26;
      data[671] = -64;
      data[672] = 40;
      data[673] = -123;
      data[674] = -95;
      data[675] = 111;
      data[676] = -107;
      data[677] = 108;
      data[678] = 78;
      data[679] = 26;
      data[680] = -127;
      data[681] = -120;
      data[682] = -84;
      data[683] = -11;
      data[684] = -38;
      data[685] = -31;
      data[686] = -47;
      data[687] = -120;
      data[688] = 64;
      data[689] = 79;
      data[690] = 71;
      data[691] = -121;
      data[692] = 15;
      data[693] = -68;
      data[694] = -37;
      data[695] = -2;
      data[696] = 9;
      data[697] = -108;
      data[698] = 4;
      data[699] = 23;
      data[700] = -112;
      data[701] = 78;
      data[702] = 0;
      data[703] = -91;
      data[704] = -70;
      data[705] = -53;
      data[706] = 27;
      data[707] = -52;
      data[708] = -12;
      data[709] = -99;
      data[710] = -110;
      data[711] = 25;
      data[712] = -76;
      data[713] = -95;
      data[714] = -22;
      data[715] = 31;
      data[716] = -39;
      data[717] = -30;
      data[718] = 102;
      data[719] = -110;
      data[720] = 66;
      data[721] = 66;
      data[722] = -81;
      data[723] = -125;
      data[724] = -47;
      data[725] = 119;
      data[726] = 114;
      data[727] = -8;
      data[728] = -54;
      data[729] = -101;
      data[730] = 40;
      data[731] = -97;
      data[732] = -97;
      data[733] = 38;
      data[734] = 89;
      data[735] = 5;
      data[736] = -112;
      data[737] = -114;
      data[738] = 106;
      data[739] = -72;
      data[740] = 111;
      data[741] = -85;
      data[742] = -122;
      data[743] = -32;
      data[744] = 108;
      data[745] = 93;
      data[746] = -37;
      data[747] = -88;
      data[748] = 48;
      data[749] = 43;
      data[750] = 39;
      data[751] = 114;
      data[752] = 19;
      data[753] = -84;
      data[754] = -4;
      data[755] = 60;
      data[756] = 99;
      data[757] = -6;
      data[758] = 67;
      data[759] = -51;
      data[760] = -92;
      data[761] = 108;
      data[762] = -8;
      data[763] = -76;
      data[764] = 78;
      data[765] = -28;
      data[766] = 41;
      data[767] = 76;
      data[768] = 45;
      data[769] = 29;
      data[770] = 24;
      data[771] = -31;
      data[772] = -71;
      data[773] = 96;
      data[774] = 127;
      data[775] = -13;
      data[776] = 13;
      data[777] = 27;
      data[778] = 79;
      data[779] = 34;
      data[780] = -27;
      data[781] = -87;
      data[782] = -47;
      data[783] = 105;
      data[784] = -109;
      data[785] = 61;
      data[786] = -45;
      data[787] = -21;
      data[788] = -83;
      data[789] = -106;
      data[790] = -80;
      data[791] = 119;
      data[792] = -40;
      data[793] = 121;
      data[794] = -60;
      data[795] = 45;
      data[796] = -72;
      data[797] = -21;
      data[798] = 70;
      data[799] = 23;
      data[800] = 83;
      data[801] = 121;
      data[802] = 3;
      data[803] = -100;
      data[804] = 105;
      data[805] = 62;
      data[806] = 100;
      data[807] = 123;
      data[808] = 81;
      data[809] = 44;
      data[810] = -12;
      data[811] = -30;
      data[812] = -60;
      data[813] = -51;
      data[814] = 117;
      data[815] = 92;
      data[816] = -15;
      data[817] = -21;
      data[818] = -72;
      data[819] = -51;
      data[820] = 81;
      data[821] = -101;
      data[822] = -35;
      data[823] = 33;
      data[824] = 18;
      data[825] = -76;
      data[826] = -100;
      data[827] = 88;
      data[828] = 56;
      data[829] = -88;
      data[830] = 118;
      data[831] = -32;
      data[832] = 45;
      data[833] = -23;
      data[834] = -55;
      data[835] = 3;
      data[836] = 123;
      data[837] = 73;
      data[838] = -113;
      data[839] = -61;
      data[840] = 87;
      data[841] = -34;
      data[842] = 105;
      data[843] = -73;
      data[844] = -93;
      data[845] = 90;
      data[846] = 57;
      data[847] = -104;
      data[848] = 81;
      data[849] = -95;
      data[850] = 52;
      data[851] = 47;
      data[852] = 20;
      data[853] = -39;
      data[854] = 72;
      data[855] = 2;
      data[856] = 127;
      data[857] = 49;
      data[858] = -98;
      data[859] = -98;
      data[860] = -93;
      data[861] = -126;
      data[862] = -112;
      data[863] = 99;
      data[864] = -65;
      data[865] = 72;
      data[866] = 118;
      data[867] = -61;
      data[868] = -93;
      data[869] = 63;
      data[870] = -45;
      data[871] = -77;
      data[872] = 123;
      data[873] = -32;
      data[874] = -61;
      data[875] = 79;
      data[876] = -37;
      data[877] = -7;
      data[878] = 43;
      data[879] = -105;
      data[880] = 104;
      data[881] = -118;
      data[882] = -90;
      data[883] = -124;
      data[884] = 118;
      data[885] = -26;
      data[886] = 93;
      data[887] = 1;
      data[888] = -25;
      data[889] = -21;
      data[890] = 53;
      data[891] = 68;
      data[892] = 27;
      data[893] = 68;
      data[894] = 94;
      data[895] = 65;
      data[896] = 7;
      data[897] = 33;
      data[898] = 53;
      data[899] = -85;
      data[900] = -89;
      data[901] = -37;
      data[902] = 68;
      data[903] = -47;
      data[904] = -19;
      data[905] = -35;
      data[906] = 74;
      data[907] = -9;
      data[908] = 63;
      data[909] = -96;
      data[910] = -124;
      data[911] = -15;
      data[912] = -5;
      data[913] = -88;
      data[914] = -81;
      data[915] = 73;
      data[916] = -105;
      data[917] = -56;
      data[918] = -72;
      data[919] = -55;
      data[920] = -37;
      data[921] = -97;
      data[922] = 42;
      data[923] = -8;
      data[924] = -62;
      data[925] = -54;
      data[926] = -68;
      data[927] = -40;
      data[928] = -120;
      data[929] = -112;
      data[930] = -72;
      data[931] = 21;
      data[932] = -94;
      data[933] = 113;
      data[934] = 31;
      data[935] = 110;
      data[936] = 49;
      data[937] = 8;
      data[938] = -67;
      data[939] = 79;
      data[940] = -73;
      data[941] = 15;
      data[942] = -11;
      data[943] = 76;
      data[944] = -95;
      data[945] = 16;
      data[946] = -37;
      data[947] = -106;
      data[948] = -38;
      data[949] = -90;
      data[950] = -127;
      data[951] = -54;
      data[952] = -64;
      data[953] = -100;
      data[954] = 120;
      data[955] = 94;
      data[956] = 124;
      data[957] = -63;
      data[958] = 0;
      data[959] = 37;
      data[960] = -85;
      data[961] = -15;
      data[962] = -78;
      data[963] = -61;
      data[964] = -101;
      data[965] = -102;
      data[966] = 56;
      data[967] = -76;
      data[968] = 57;
      data[969] = -14;
      data[970] = 87;
      data[971] = 15;
      data[972] = -96;
      data[973] = -17;
      data[974] = -86;
      data[975] = 107;
      data[976] = -2;
      data[977] = -103;
      data[978] = 2;
      data[979] = -87;
      data[980] = -115;
      data[981] = -69;
      data[982] = -56;
      data[983] = 78;
      data[984] = 28;
      data[985] = 41;
      data[986] = -105;
      data[987] = -50;
      data[988] = -113;
      data[989] = -46;
      data[990] = -36;
      data[991] = 4;
      data[992] = -84;
      data[993] = -128;
      data[994] = -21;
      data[995] = -95;
      data[996] = 124;
      data[997] = 117;
      data[998] = 41;
      data[999] = 80;
      data[1000] = -113;
      data[1001] = -31;
      data[1002] = 1;
      data[1003] = -40;
      data[1004] = -81;
      data[1005] = 7;
      data[1006] = 12;
      data[1007] = -118;
      data[1008] = -20;
      data[1009] = 0;
      data[1010] = 9;
      data[1011] = -77;
      data[1012] = 117;
      data[1013] = 90;
      data[1014] = -96;
      data[1015] = -23;
      data[1016] = -71;
      data[1017] = 76;
      data[1018] = 75;
      data[1019] = 35;
      data[1020] = 94;
      data[1021] = -74;
      data[1022] = 96;
      data[1023] = -47;
      data[1024] = -50;
      data[1025] = -64;
      data[1026] = 121;
      data[1027] = 6;
      data[1028] = 57;
      data[1029] = -33;
      data[1030] = -64;
      data[1031] = -6;
      data[1032] = -1;
      data[1033] = 55;
      data[1034] = 38;
      data[1035] = 33;
      data[1036] = -19;
      data[1037] = -90;
      data[1038] = 40;
      data[1039] = 39;
      data[1040] = 48;
      data[1041] = 92;
      data[1042] = 61;
      data[1043] = -29;
      data[1044] = 99;
      data[1045] = -33;
      data[1046] = 4;
      data[1047] = -16;
      data[1048] = -30;
      data[1049] = 31;
      data[1050] = -10;
      data[1051] = 103;
      data[1052] = -13;
      data[1053] = -20;
      data[1054] = -116;
      data[1055] = -102;
      data[1056] = 119;
      data[1057] = -82;
      data[1058] = -7;
      data[1059] = 123;
      data[1060] = -77;
      data[1061] = -46;
      data[1062] = 61;
      data[1063] = -49;
      data[1064] = -25;
      data[1065] = -3;
      data[1066] = 121;
      data[1067] = -74;
      data[1068] = 36;
      data[1069] = 32;
      data[1070] = -48;
      data[1071] = -19;
      data[1072] = -101;
      data[1073] = 91;
      data[1074] = -124;
      data[1075] = 116;
      data[1076] = -89;
      data[1077] = 21;
      data[1078] = -23;
      data[1079] = -83;
      data[1080] = -32;
      data[1081] = -29;
      data[1082] = 85;

      // Constants that the checkSeed methods compare against string hashes.
      checkSeed0 = 1402502940;
      checkSeed1 = 19526;
      checkSeed2 = -270746416;
      checkSeed3 = -1620181059;
      checkSeed4 = -136150828;
      checkSeed5 = -1757983097;
      checkSeed6 = 2041162680;
      checkSeed7 = -779149751;
      checkSeed8 = 163930757;
      checkSeed9 = 318171201;
      checkSeed10 = 3172581;
      checkSeed11 = -956485776;
      checkSeed12 = -270746416;
      checkSeed13 = 19526;
      checkSeed14 = -531976851;
      checkSeed15 = -282501177;
      checkSeed16 = 1181748058;
      checkSeed17 = 3172581;
      checkSeed18 = -1597112596;
      checkSeed19 = -1484669029;
   }
}
