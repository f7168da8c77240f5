import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable  {
    private static boolean initialized = false;
    protected static Graphics screenGraphics;
    private static int[] colOffsets = {0, 3, 0};
    private static boolean dirty3;
    private static boolean debugMode;
    private static boolean debugMode2;
    private static byte[] activeFlags2;
    private static byte[] flagValues;
    private static int[] slotStartTime;
    static int[] cellType;
    private static boolean[] dirtyFlags;
    private static boolean[] dirtyCells;
    private static int drawAlpha;
    private static int[] itemIds;
    private static int[] buffer;
    private static int pendingAction;
    private static boolean needsRedraw2;
    private static GameTimer timer2;

    private static void reset()
    {
        drawAlpha = 0;
        needsRedraw2 = true;
        if(debugMode2) clearQueue();
        for(int i = 0; i < 75; i++) removeSlot(i);
    }

    static final void removeSlot(int item)
    {
        // Codes of 30 and up are counted in pendingAction, so each removal must drop the count
        // once. A slot already at -1 is not counted again.
        if(activeFlags2[item] >= 30) pendingAction--;
        if(debugMode && !(activeFlags2[item] == 3 || activeFlags2[item] == 31)) needsRedraw2 = true;
        activeFlags2[item] = -1;
	    if(debugMode2) {
            int addr = item;
	        for(int i = 0; i < 75; i++) {
	            // Only the first matching queue entry is cleared.
	            if (itemIds[i] == addr) {
	                itemIds[i] = -1;
                    buffer[i] = 999999;
	                break;
                }
	        }
	    }
    }
    private static void removeExpired(int t)
    {
        for(int i = 0; i < 75; i++) {
            // Code 2 marks a slot for removal on this pass.
            if (activeFlags2[i] == 2) removeSlot(i);
        }
    }
    private static void clearQueue()
    {
        for(int i = 0; i < 75; i++) {
            buffer[i] = 999999;
            itemIds[i] = -1;
        }
    }
    private static void paintSlots(byte flags)
    {
        Graphics g = screenGraphics;
        int t = timer2.getElapsed();
        for(int j = 0; j < 75; j++) {
            int k;
            if(debugMode2) {
                k = itemIds[j];
                // In debugMode2, itemIds is read in order and the first -1 ends the pass.
                if (k == -1) break;
            } else k = j;

            if (activeFlags2[k] == -1) continue;
            if (flagValues[k] != flags || debugMode && !dirtyFlags[k]) continue;
            // Only code 31 takes its length from cellType; codes without a length always draw
            // frame 0.
            int len = activeFlags2[k] >= 30 && activeFlags2[k] == 31 ? cellType[k] : -1;
            if(activeFlags2[k] >= 30) {
                switch (activeFlags2[k]) {
                    case 31:
                        // duration already taken from cellType above
                        break;
                    case 65:
                        len = 1400;
                        break;
                    case 66:
                        len = 2000;
                        break;
                    case 67:
                        len = 1400;
                        break;
                    case 68:
                        len = 400;
                        break;
                    case 69:
                        len = 1500;
                        break;
                    case 70:
                        len = 500;
                        break;
                }
            }
            switch(activeFlags2[k])
            {
                case 3:
                    len = 1600;
                    break;
            }


            if(len != -1)
            {
                int g2;
                // Progress is fixed point, 1024 meaning done: 700 ms into a 1400 ms slot gives
                // (700 << 10) / 1400 = 512. A slot past its length, or started after t, is removed
                // instead of drawn.
                if((g2 = ((t - slotStartTime[k]) << 10) / len) < 1024 && g2 >= 0)
                    drawSprite(g, k, g2);
                else removeSlot(k);
            } else drawSprite(g, k, 0);
        }
    }
}
