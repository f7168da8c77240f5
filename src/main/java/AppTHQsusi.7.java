import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle callbacks and the static entry points all synchronise on one shared lock, so
 * initialisation, pausing and syncBarrier never run at the same time.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static AppTHQsusi instance;
    private static Display display;
    private static GameCanvas canvas;
    private static Image[] images;
    private static Font[] fonts;
    private static short[] fontWidths;

    private static byte[] byteInputBuf2;
    private static byte[][] byteRows;
    private static byte[][] animations;
    private static byte[][] slotBits;
    private static byte[] frameTypes;
    private static short[] frameFlags;

    private static int indexedImageCount;
    private static int mID;

    private static String[] labels;

    private static boolean paused;
    private static int[] colOffsets = {0, 3, 0};
    private static boolean paused2;

    private static String resourcePath;
    private static volatile int frameCounter2;

    private static boolean loaded = false;
    private static Object lock = new Object();
    private static boolean initialized;
    protected static int screenWidth;

    private static int bestScore;

    public void startApp() {
        synchronized (lock) {
            // Setting frameCounter2 to a non-zero value first means the setup below runs only
            // once; later startApp calls, such as a resume after pauseApp, skip it.
            if (frameCounter2 == 0) {
                frameCounter2 = 2;
                instance = this;
                display = Display.getDisplay(instance);
                canvas = new GameCanvas();
                // Each label holds one variant per language, separated by commas, so a variant
                // must never contain a comma itself.
                labels[3] = "Resume,Weiter,Seguir,Retour,Riprendi";
                labels[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
                labels[2] = "Exit,Been.,Salir,Quit.,Esci";
                labels[1] = "Select,Wählen,Selec.,Sélect.,Selez.";
                labels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non è possibile usare il gioco in questa modalità. Ruota lo schermo per continuare.";
                loadDatabase("/dbmeta");
            // header bytes 3 and 4 hold the two table sizes; the entries follow them
            int idx = 3;
            indexedImageCount = byteInputBuf2[idx++] & 0xFF;
            mID = byteInputBuf2[idx++] & 0xFF;
            animations = new byte[mID + indexedImageCount][];
            fontWidths = new short[mID + indexedImageCount];
            // Each entry is a length byte, that many bytes, then a two-byte value stored high byte
            // first. For example, 0x01 0x2C gives 300. The short cast makes values of 0x8000 and
            // above negative.
            for (int i = 0; i < mID + indexedImageCount; i++) {
                int len = byteInputBuf2[idx++] & 0xFF;
                byte[] buf = new byte[len];
                for (int j = 0; j < len; j++) {
                    buf[j] = byteInputBuf2[idx++];
                }
                animations[i] = buf;
                int idx2 = idx++;
                short sh = (short) (byteInputBuf2[idx2] & 0xFF);
                sh = (short) (sh << 8 | byteInputBuf2[idx++] & 0xFF);
                fontWidths[i] = sh;
            }
            // Only the first indexedImageCount rows are filled here. The remaining mID rows stay
            // null.
            byteRows = new byte[indexedImageCount + mID][];
            boolean dbLoaded = false;
            String path = "/db";
            // The records in "/db" start after a 4-byte header. Each record is a two-byte length
            // followed by that many data bytes.
            idx = 4;
            for (int j = 0; j < indexedImageCount; j++) {
                // "/db" is loaded only when a row is still empty, so nothing is read if every row
                // is already set.
                if (byteRows[j] == null) {
                    if (!dbLoaded) {
                        loadDatabase(path);
                        dbLoaded = true;

                        // skip the length-prefixed records before this one
                        for (int k = 0; k < j; k++) {
                            // For example, with earlier records of length 10 and 5, idx moves from
                            // 4 to 16 and then to 23.
                            idx += readUnsignedShort2(byteInputBuf2, idx) + 2;
                        }
                    }

                    byte[] data = new byte[readUnsignedShort2(byteInputBuf2, idx)];
                    System.arraycopy(byteInputBuf2, idx + 2, data, 0, data.length);
                    byteRows[j] = data;
                }

                // idx moves forward only once "/db" is in the buffer. Before that it stays on the
                // first record's length.
                if (dbLoaded) {
                    idx += readUnsignedShort2(byteInputBuf2, idx) + 2;
                }
            }

            // This runs before the canvas becomes current, so the first paint already sees the
            // paused state.
            pauseGame(true);
            display.setCurrent(canvas);
            images = new Image[3];

            for (int m = 0; m < images.length; m++) {
                // The files are named /splash1.png to /splash3.png, one per array slot.
                images[m] = loadImage("/splash" + (m + 1) + ".png");
            }

            // This clears every slot first. Rows not set below therefore keep their cleared bytes.
            clearAllSlots();
            byte[] row = slotBits[2];
            row[0] = 24;
            row = slotBits[4];
            row[0] = 64;
            row[2] = 8;
            row[5] = 9;
            row[6] = 96;
            row[7] = 7;
            row = slotBits[12];
            row[1] = 8;
            row = slotBits[13];
            row[0] = 24;
            row = slotBits[14];
            row[0] = 24;
            row = slotBits[15];
            row[1] = 1;
            row = slotBits[16];
            row[1] = 1;
            row[2] = 16;
            row[3] = -128;
            row = slotBits[17];
            row[1] = 1;
            row[2] = 64;
            row = slotBits[19];
            row[0] = 24;
            row = slotBits[20];
            // Index 7 is written here, so each row used in this table must hold at least 8 bytes.
            row[7] = 96;
            row = slotBits[21];
            row[1] = -96;
            row[3] = 4;
            row = slotBits[22];
            row[0] = 1;
            row = slotBits[24];
            row[0] = 24;
            row = slotBits[25];
            row[0] = 1;
            row = slotBits[26];
            row[0] = 1;
            row = slotBits[27];
            row[0] = 1;
            row = slotBits[28];
            row[0] = 24;
            row = slotBits[29];
            row[0] = 64;
            row[1] = 4;
            row[4] = -28;
            row[5] = 24;
            row[6] = 7;
            row = slotBits[30];
            row[0] = 64;
            row[1] = 1;
            row[4] = 24;
            row = slotBits[31];
            row[0] = -64;
            row[6] = -8;
            row[7] = 1;
            row = slotBits[32];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[33];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[35];
            row[0] = 24;
            row = slotBits[36];
            row[0] = 24;
            row = slotBits[38];
            row[1] = 1;
            row = slotBits[39];
            row[0] = 64;
            row[1] = 1;
            row[5] = -31;
            row = slotBits[40];
            row[1] = 1;
            row[3] = 1;
            row[5] = 1;
            row = slotBits[42];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[43];
            row[1] = 1;
            row = slotBits[44];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[45];
            row[1] = 1;
            row = slotBits[46];
            row[1] = 1;
            row = slotBits[69];
            row[1] = 1;
            row[2] = 6;
            row = slotBits[70];
            row[1] = 1;
            row[2] = 6;
            row = slotBits[71];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[72];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[73];
            row[1] = 8;
            row[2] = 6;
            row = slotBits[74];
            row[0] = 24;
            row = slotBits[76];
            row[0] = 1;
            row = slotBits[77];
            row[0] = 24;
            row = slotBits[80];
            row[0] = -128;
            row[4] = 1;
            row = slotBits[81];
            row[0] = -128;
            row[4] = 2;
            row = slotBits[82];
            row[0] = 1;
            row = slotBits[83];
            row[0] = 24;
            row = slotBits[84];
            row[0] = 1;
            row = slotBits[86];
            row[1] = 1;
            row[2] = 16;
            row = slotBits[87];
            row[1] = 1;
            row[2] = 32;
            row[3] = -128;
            row = slotBits[88];
            row[0] = 1;
            row = slotBits[89];
            row[0] = 1;
            row = slotBits[90];
            row[0] = 24;
            row = slotBits[91];
            row[0] = 24;
            row = slotBits[92];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[93];
            row[0] = 64;
            row[1] = 1;
            row[7] = 24;
            row = slotBits[94];
            row[0] = 64;
            row[1] = 1;
            row = slotBits[97];
            row[1] = 8;
            row = slotBits[98];
            row[0] = 1;
            row = slotBits[99];
            row[1] = 32;
            row[3] = 112;
            row = slotBits[100];
            row[0] = 1;
            row = slotBits[101];
            row[0] = 1;
            row = slotBits[102];
            row[0] = 24;
            row = slotBits[103];
            row[0] = 1;
            row = slotBits[105];
            row[0] = 1;
            row[1] = 8;
            row = slotBits[106];
            row[1] = 1;
            row[3] = 8;
            row = slotBits[108];
            row[0] = 1;
            row = slotBits[109];
            row[0] = 1;
            row = slotBits[112];
            row[0] = 1;
            row[1] = 8;
            row = slotBits[113];
            row[0] = 1;
            row[1] = 32;
            row[3] = 2;
            row = slotBits[114];
            row[0] = 24;
            row = slotBits[116];
            row[0] = 1;
            // This runs last, after the slot flags are in place, so the opened page sees the final
            // table.
            openPage(68, false);
            }
        }
    }

    /**
     * This takes the same lock as startApp, so it cannot interleave with the one-time setup.
     */
    protected void pauseApp() {
        synchronized (lock) {
            resumeGame();
        }
    }

    // waits until no other thread holds the lock
    /*package*/ static final void syncBarrier() {
        synchronized (lock) {
        }
    }

    /**
     * This is the same as pauseApp, but static so code without the MIDlet instance can call it.
     */
    static final void pauseFromSystem() {
        synchronized (lock) {
            resumeGame();
        }
    }
}
