/*
 * Runs the game's MIDlet lifecycle and keeps small settings in the record store named "rms". The
 * first startApp builds and starts a GameCanvas2, and later calls show a GameScreen that is
 * created once and reused. saveRecord and loadRecord write and read one record by id.
 * loadSettings, reached through onStart, sets the static instance, reads the sound flag from
 * record 1 and writes the default when that record is absent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet
{
    static GameMIDlet instance;

    public static int launchCount;

    private GameScreen screen;

    static
    {
        String[] songs = { "/logo.mid",
                           "/city.mid",
                           "/outer.mid",
                           "/fight.mid" };
    }

    private static boolean soundEnabled = true;

    public void startApp()
    {
        if (launchCount == 0)
        {
            GameCanvas2 canvas = new GameCanvas2(this);
            canvas.start2();

            ++launchCount;
        }
        else
            showScreen();
    }

    public void pauseApp()
    {}

    public void destroyApp(boolean unconditional)
    {
        // instance is set only in loadSettings, so this relies on onStart having run first.
        instance.notifyDestroyed();
        instance = null;
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        // Record 1 holds a single byte: 1 when sound is on, 0 when off.
        saveRecord(1, new byte [] { (byte)(enabled ? 1 : 0) });
    }

    public static boolean saveRecord(int recordId, byte[] data)
    {
        RecordStore recordStore = null;
        boolean saved = false;

        try
        {
            recordStore = RecordStore.openRecordStore("rms", true);

            // pad the store with empty records until the requested id exists
            while (recordStore.getNumRecords() < recordId)
            {
                byte [] empty = new byte[0];
                recordStore.addRecord(empty, 0, 0);
            }
            // Ids begin at 1, so for an empty store and id 1 the loop adds one empty record, which
            // this call then overwrites.
            recordStore.setRecord(recordId, data, 0, data.length);
            saved = true;
        }
        catch (Exception exception)
        {
        }
        finally
        {
            try
            {
                // If opening failed, recordStore is still null and this throws; the empty catch
                // swallows it and the result stays false.
                recordStore.closeRecordStore();
            }
            catch (Exception exception1)
            {}
        }

        return saved;
    }

    public static byte[] loadRecord(int recordId)
    {
        RecordStore recordStore = null;
        byte[] data = null;

        try
        {
            recordStore = RecordStore.openRecordStore("rms", false);
            // Zero-length records, such as the padding saveRecord adds, read back as null, as does
            // a missing store or id.
            if ((data = recordStore.getRecord(recordId)).length <= 0)
                data = null;
        }
        catch (Exception exception)
        {
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception exception1)
            {}
        }

        return data;
    }

    public void loadSettings()
    {
        instance = this;

        byte[] data;

        if ((data = loadRecord(1)) != null)
        {
            // Any nonzero first byte means sound on.
            soundEnabled = data[0] != 0;
        }
        else
            setSoundEnabled(true);
    }

    public void showScreen()
    {
        Display display = Display.getDisplay(this);

        if (screen == null)
            screen = new GameScreen();

        display.setCurrent(screen);
    }

    public void onStart()
    {
        loadSettings();
    }

    public void showMainScreen()
    {
        showScreen();
    }
}
