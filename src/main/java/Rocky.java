import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Rocky extends MIDlet implements PlayerListener {

    /** Creates a runnable object for the Player Listener to throw to the main thread */
    final class PlayerThrower implements Runnable {

        private final Player player;
        private final String event;
        private final Object eventData;

        PlayerThrower (Player player, String event, Object eventData) {
            this.player = player;
            this.event = event;
            this.eventData = eventData;
        }

        public final void run () {
            onPlayerEvent(player, event, eventData);
        }
    }



    // ===========================================================================
    // Sound Management Variables
    // ===========================================================================
    public static byte soundEnabled = 1;

    // ===========================================================================
    // Sound Management Variables
    // ===========================================================================
    private static Player player;

    private static String[] soundNames;
    private static String[] soundMimeTypes;
    private static byte[][] soundCache;

    /**
     * soundPlaying stays true from a successful start until the player's closed event arrives, not
     * until stopSound is called.
     */
    private static boolean soundPlaying = false;
    private static boolean soundLooping = false;

    /**
     * Only the newest request is queued: a second request while a stop is pending overwrites
     * pendingSound and pendingLoop.
     */
    private static boolean stopPending = false;
    private static boolean playPending = false;
    private static int pendingSound = 0;
    private static int pendingLoop  = 1;

    private static long currentTime = 0;
    private static long lastPlayTime = 0;


    // ===========================================================================
    // MIDLet Management Variables
    // ===========================================================================
    public static Display display;
    public static GameCanvas canvas;
    public static Rocky app;
    public static Random random;

    // ===========================================================================
    // System Internal Variables
    // ===========================================================================
    private static byte[] resourceData;
    private static int resourceCount;
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceLengths;

    private static boolean crcReady = false;
    private static int[] crcTable = new int[256];
    
    // ===========================================================================
    // Game Management Variables
    // ===========================================================================
    public static Game game;
    public static WordGame renderer;
    public static int sceneIndex;
    public static int returnScreen;
    public static String playerName;
    public static String resultText;
    public static boolean musicPlaying;
    public static String leaderText;
    public static boolean paintPending;

    public static int character;
    public static int gameMode;
    public static int stageIndex;
    public static int stageStep;
    public static int cutscene;
    public static int flowState;

    public static Panel stringTable;
    public static FrontEndScreen frontEnd;

    public static int scoreA;
    public static int scoreB;
    public static int levelCounter;

    public static int lifeCounter;
    public static byte difficulty;

    public static boolean gameStarted = false;

    public static boolean profileLoaded;

    public static boolean soundOn;

    public static boolean soundSaved;

    public static boolean vibrateOption;

    public static boolean autoSaveOption;

    /** set when a saved game exists */
    public static boolean saveDirty;

    public static int[] statsA = new int[3];
    public static int[] statsB = new int[3];
    public static int[] statsC = new int[3];
    public static int[] statsD = new int[3];

    public static byte maxHealth;
    public static byte maxPower;
    public static byte maxSpeed;
    public static byte health;
    public static byte power;
    public static byte speed;

    public static byte charHealth;
    public static byte charPower;
    public static byte charSpeed;
    public static byte rankN;

    public static int elapsedTime;
    public static int bestTimeP;

    /** Saved Game Information */
    public static byte trainingStage;
    public static byte bonusLevel;
    public static int bonusPoints;
    public static byte hintT;
    public static byte hintU;
    public static int knockouts;
    public static int recordW;

    /** font character widths */
    private static byte[] smallFontWidths = { 1, 4, 6, 5, 6, 5, 2, 5, 5, 2, 2, 2, 3, 1, 3, 4, 2, 4, 4, 5,
                                         4, 4, 4, 4, 4, 1, 2, 4, 4, 4, 4, 8, 7, 4, 5, 5, 4, 4, 5, 5,
                                         1, 4, 5, 4, 7, 5, 5, 5, 5, 5, 4, 5, 5, 7, 9, 6, 5, 4, 4, 4,
                                         3, 4, 4, 4, 4, 4, 1, 2, 4, 1, 5, 4, 4, 4, 4, 3, 3, 3, 4, 5,
                                         5, 5, 5, 4, 7, 5, 1, 5, 7, 4, 4, 5, 4, 4, 4, 4, 4, 4, 1, 4,
                                         4, 4, 3 };

    private static byte[] largeFontWidths = { 4, 7, 9, 8, 10, 0, 5, 8, 6, 5, 5, 5, 6, 4, 6, 8, 6, 8, 8, 8,
                                          8, 8, 8, 8, 8, 4, 5, 8, 8, 8, 8, 12, 10, 8, 8, 9, 8, 7, 9, 8,
                                          4, 7, 9, 8, 10, 8, 9, 9, 9, 8, 8, 8, 8, 10, 12, 10, 10, 7, 8, 8,
                                          7, 8, 8, 5, 8, 8, 4, 5, 7, 4, 10, 8, 8, 8, 8, 5, 7, 5, 8, 8,
                                          10, 7, 7, 7, 10, 9, 4, 8 };

    private static final String[] soundFiles = { "/intro.mid", "/bell.amr", "/jab.amr" };
    private static final String[] soundTypes = { "audio/midi", "audio/AMR", "audio/AMR" };

    public static void setSoundEnabled (boolean value)
    {
        // The player is closed before the flag is cleared, so a sound already running stops too,
        // not just later requests.
        if (false == value)
        {
            // Stop any sound immediately, to free the audio hardware
            stopSound();
            soundEnabled = 0;
        }
        else
        {
            soundEnabled = 1;
        }
    }

    private static void setSoundResources (int count, String[] names, String[] mimeTypes)
    {
        soundNames = names;
        soundMimeTypes = mimeTypes;
        soundCache = new byte[count][];
    }

    /**
     * Closing is asynchronous here: player is set to null and soundPlaying cleared only when the
     * closed event reaches onPlayerState.
     */
    public static void stopSound () 
    {
        if (null != player)
        {
            player.close();
        }
    }

    /** Stops and releases the player, if any */
    private static void releasePlayer ()
    {
        // Nulls the field at once, for failure paths where no closed event can be relied on to
        // clear it.
        if (null != player)
        {
            player.close();
            player = null;
        }
    }

    /**
     * Sound bytes are read once and kept in soundCache for the life of the application.
     */
    private static void loadSound (int index)
    {
        if (null == soundCache[index])
        {
            soundCache[index] = Panel.readResource(soundNames[index]);
        }
    }

    public static void playSound (int index, int loopCount)
    {
        if (0 != soundEnabled)
        {
            startPlayer(index, loopCount);
        }
    }

    private static void startPlayer (int index, int loopCount)
    {
        currentTime = System.currentTimeMillis();
        // Requests less than 3000 ms after the last accepted one are dropped. The queued replay
        // started from the closed event was accepted when it was made; onPlayerState clears the
        // last time before it, so it passes this check.
        if (3000 > (currentTime - lastPlayTime))
        {
            // Just ignore this request, even if that means "losing" the sound
            return;
        }
        lastPlayTime = currentTime;

        // The current player is closed once, and the request is replayed when its closed event
        // arrives.
        if (soundPlaying)
        {
            // Player still busy playing the last file. Enqueue this request, and
            // try again later, when we're notified that the player is done
            if (!stopPending)
            {
                stopPending = true;
                stopSound();
            }
            playPending = true;
            pendingSound = index;
            pendingLoop = loopCount;
        }
        else
        {
            // Play sound inmediately
            // only load sound if not just loaded (lazy loading)
            try
            {
                loadSound(index);
                ByteArrayInputStream bais = new ByteArrayInputStream(soundCache[index]);
                DataInputStream dis = new DataInputStream(bais);
                player = Manager.createPlayer(dis, soundMimeTypes[index]);
                // Events go to the MIDlet instance, so app must be set in startApp before any
                // sound is played.
                player.addPlayerListener(app);
                player.realize();
                // A loop count of -1 means endless looping in MMAPI. soundLooping keeps endOfMedia
                // from closing a looping player.
                if (-1 == loopCount)
                {
                    soundLooping = true;
                    player.setLoopCount(-1);
                }
                else
                {
                    soundLooping = false;
                    player.setLoopCount(loopCount);
                }
                player.start();
                soundPlaying = true;
            }
            catch (Exception e)
            {
                // On any failure the player is dropped and soundPlaying stays false, so the next
                // request can try again.
                releasePlayer();
            }
        }
    }

    // Implementation of the PlayerListener interface
    public void playerUpdate (Player player, String event, Object eventData)
    {
        // Enqueue the update data as a runnable object pushed into the main thread's queue
        Display.getDisplay(this).callSerially(new PlayerThrower(player, event, eventData));
    }

    private static void onPlayerState (Player player, String event)
    {
        // A non-looping sound that ends is closed here, and the resulting closed event does the
        // cleanup below.
        if ((event == "endOfMedia") && !soundLooping)
        {
            player.close();
        }
        else if (event == "closed")
        {
            // Release the player resource, freeing the audio hardware
            Rocky.player = null;

            soundPlaying = false;

            if (stopPending)
            {
                stopPending = false;
            }

            // start the queued sound, if any
            if (playPending)
            {
                playPending = false;
                // Starting the queued sound from the closed event is what drains the one-slot
                // queue.
                lastPlayTime = 0;
                startPlayer(pendingSound, pendingLoop);
            }
        }
    }

    public void startApp() throws MIDletStateChangeException
    {
        // startApp runs again on resume after pauseApp; a set display means setup is already done,
        // so only sound is resumed.
        if (null != display)
        {
            GameCanvas.resumeSound();
            return;
        }

        // keep application for static reference
        app = this;

        // initialize display
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);

        // initialize random generator
        random = new Random();

        // setup display
        display.setCurrent(canvas);

        // initialize Panel Engine
        Panel.backColor = 0x00C6FFFF;

        // initialize game while app is reset
        initGame();
    }

    public void destroyApp (boolean unconditional)
    {
        collectGarbage();
    }

    public void pauseApp ()
    {
    }

    /** Destroys and exits the application */
    public final void exitApp ()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Loads an image resource, returning null on failure
     * @param fileName File image to load
     */
    public static Image loadImage (String fileName)
    {
        try
        {
            return Image.createImage("/" + fileName);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Retrieves a random value within a range.
     * @param value1 Low or high limit
     * @param value2 Opposite limit
     * @return Number between value1 and value2 (inclusive)
     */
    public static int randomRange (int value1, int value2)
    {
        // Masking off the sign bit keeps the remainder non-negative. The limits may come in
        // either order, e.g. (3, 6) or (6, 3): span 4, remainder 0..3, result 3..6.
        return (random.nextInt() & 0x7FFFFFFF) % (1 + Math.abs(value2 - value1)) + Math.min(value1, value2);
    }

    /**
     * Loads an embedded partial palette file
     * @param fileName Name of the resource file
     * @param palette Array = {0, R1, G1, B1, 1, R2, G2, B2 ...
     */
    public static void loadPalette (String fileName, byte[] palette)
    {
        // Each palette entry takes 4 bytes: index, then R, G, B. Entry 5 fills bytes 20..23.
        int pos = 0;

        try
        {
            DataInputStream paletteFile = openResource(fileName);
            for (; pos < 256; ++pos)
            {
                palette[(pos << 2)] = (byte)pos;
                paletteFile.read(palette, (pos << 2) + 1, 3);
            }
        }
        catch (IOException e)
        {
            // clear the entries that could not be read
            for (; pos < 256; ++pos)
            {
                // Entries from the one that failed onward keep their index but get black, so every
                // index 0..255 stays present.
                palette[(pos << 2)] = (byte)pos;
                palette[(pos << 2) + 1] = 0;
                palette[(pos << 2) + 2] = 0;
                palette[(pos << 2) + 3] = 0;
            }
        }
    }

    /**
     * Loads a paletted PNG image, possibly replacing the palette with the given partial one
     * @param fileName File image to load
     */
    public static Image loadSprite (String fileName, String paletteFileName)
    {
        try
        {
            // 256 entries of 4 bytes each, the layout loadPalette fills.
            byte[] palette = new byte[4 * 256];
            loadPalette("/" + paletteFileName, palette);
            return loadImageWithPalette("/" + fileName, palette, 256);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns a stream which represents a file inside the .muk file. If the .muk file is not yet
     * opened, it is opened and the index at its start is read.
     * The index is searched for the needed file. If the file is not found, null is returned.
     * Otherwise, the corresponding stream is returned
     * @param fileName Name of the file to locate
     */
    public static DataInputStream openResource (String fileName)
    {
        // The archive is read and indexed on first use and then kept in memory for all later
        // lookups.
        if (null == resourceData)
        {
            resourceData = Panel.readResource("/rockpal.muk");

            // extract first integer in the .muk file - the number of resources
            resourceCount = readIntLE(resourceData, 0);

            // extract the resource list, generating three parallel arrays
            resourceNames = new String[resourceCount];
            resourceOffsets = new int[resourceCount];
            resourceLengths = new int[resourceCount];

            int fileIndex;
            int entryPos;

            // Layout: a 4-byte little-endian count, then one 24-byte entry per resource, each a
            // 16-byte zero-padded name, a little-endian offset and a little-endian length. Entry 2
            // starts at 4 + 2 * 24 = 52.
            for (fileIndex = 0, entryPos = 4; fileIndex < resourceCount; ++fileIndex, entryPos += 24)
            {
                resourceNames[fileIndex] = readString(resourceData, entryPos, 16);
                resourceOffsets[fileIndex] = readIntLE(resourceData, entryPos + 16);
                resourceLengths[fileIndex] = readIntLE(resourceData, entryPos + 20);
            }
        }

        // Return the resource if found
        if (null != resourceData)
        {
            // First, locate the file in the index
            fileName = fileName.substring(1);

            // Index names have no leading slash, so callers must pass a name that starts with one;
            // it is stripped just above.
            for (int fileIndex = 0; fileIndex < resourceCount; ++fileIndex)
            {
                if (0 == resourceNames[fileIndex].compareTo(fileName))
                {
                    // The stream covers only this resource's bytes, so reading past its length
                    // hits end of stream.
                    ByteArrayInputStream input = new ByteArrayInputStream(resourceData, resourceOffsets[fileIndex], resourceLengths[fileIndex]);
                    return new DataInputStream(input);
                }
            }
        }

        return null;
    }

    /**
     * Extract a C string from the given position, and convert it to a regular Java string
     * @param position Start the scan from here
     */
    public static String readString (byte[] buffer, int position, int maxSize)
    {
        int s;
        // Stops at the first zero byte or at maxSize, so a 16-byte name with no terminator is
        // taken whole.
        for (s = 0; s < maxSize && buffer[position + s] != 0; s++);
        return new String(buffer, position, s);
    }

    public static int readIntLE (byte[] buffer, int position)
    {
        // Masking each shifted byte removes Java's sign extension. Bytes 0x10, 0x00, 0x00, 0x00
        // give 16.
        return 
        (buffer[position + 3] << 24) & 0xFF000000 |
        (buffer[position + 2] << 16) & 0x00FF0000 |
        (buffer[position + 1]  << 8) & 0x0000FF00 |
        (buffer[position + 0]      ) & 0x000000FF;
    }

    /**
     * Loads a PNG image, possibly replacing the palette with the given partial one
     * @param fileName File image to load
     */
    public static Image loadImageWithPalette (String fileName, byte[] palette, int palSize)
    {
        byte[] imgBuf = null;

        // Optimized PNG loading hacks
        int size = 0;
        // Stays 0 when the image has no palette chunk, and then the image is passed through
        // unchanged.
        int plteStart = 0;
        int plteSize  = 0;

        try
        {
            // open file stream as an input file
            InputStream is = fileName.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);

            int i;
            int chunkType;

            // skip PNG Signature
            size = 8;
            // size counts file bytes so far, starting with the 8-byte signature, so the buffer can
            // be sized before the second read.
            is.skip(8);

            do
            {
                i = dis.readInt();
                
                chunkType = dis.readInt();
                
                // plteStart points past the 4-byte length and 4-byte type, at the palette data
                // itself.
                if (1347179589 == chunkType)
                {
                    // PLTE chunk found - save location
                    plteStart = size + 8;
                    plteSize = i;
                }
                // Each chunk is its length plus 12 bytes: length, type and CRC fields of 4 bytes
                // each.
                size += (i + 12);
                // Skips the data and the CRC, leaving the stream at the next chunk's length field.
                is.skip(i + 4);
            }
            while (1229278788 != chunkType); // lets check for the end

            dis.close();

            // allocate buffer for image
            imgBuf = new byte[size];

            // reopen the resource and read the whole image
            is = fileName.getClass().getResourceAsStream(fileName);
            dis = new DataInputStream(is);
            // The resource is opened a second time because the first pass only measured it.
            // readFully reads until all size bytes are in, however few one read returns.
            dis.readFully(imgBuf, 0, size);

            dis.close();
        }
        catch (Exception e)
        {
        }


        // plteStart - 4 is the chunk type, and plteSize + 4 spans type and data, the range PNG
        // checks with its CRC. The new CRC is written big-endian right after the data. It is
        // recomputed even when no override was applied.
        if (0 != plteStart)
        {
            if (null != palette)
            {
                // if palette override, update entries
                for (int i2 = 0; i2 < palSize; ++i2)
                {
                    // The index byte of each partial entry selects the image palette slot; index 5
                    // writes bytes 15..17 of the palette data.
                    int offset = i2 << 2;

                    int i = (palette[offset] & 0xFF) * 3;

                    // Stops at the first entry beyond the image's palette. loadSprite supplies
                    // indices in ascending order, so every later one would be out of range too.
                    if ((i + 3) > plteSize)
                    {
                        break;
                    }

                    // copy palette entry from partial palette to image palette
                    i += plteStart;
                    imgBuf[i + 0] = palette[offset + 1];
                    imgBuf[i + 1] = palette[offset + 2];
                    imgBuf[i + 2] = palette[offset + 3];
                }
            }

            // fix CRC
            // calculate CRC over the chunk type and data of the PLTE chunk
            int crcData = crc32(imgBuf, plteStart - 4, plteSize + 4);

            // save fresh (recalculated) CRC after the PLTE data
            imgBuf[plteStart + plteSize + 0] = (byte) ((crcData >> 24) & 0x000000FF);
            imgBuf[plteStart + plteSize + 1] = (byte) ((crcData >> 16) & 0x000000FF);
            imgBuf[plteStart + plteSize + 2] = (byte) ((crcData >>  8) & 0x000000FF);
            imgBuf[plteStart + plteSize + 3] = (byte) ((crcData      ) & 0x000000FF);
        }

        return Image.createImage(imgBuf, 0, size);
    }

    /**
     * Table for the reflected CRC-32 polynomial 0xEDB88320 used by PNG, built lazily on the first
     * crc32 call.
     */
    private static void initCrcTable ()
    {
        for (int i = 0; i < 256; i++)
        {
            int cr = i;

            for (int j = 0; j < 8; j++)
            {
                if (1 == (cr & 1))
                {
                    cr = 0xEDB88320 ^ (cr >>> 1);
                }
                else
                {
                    cr >>>= 1;
                }
            }

            crcTable[i] = cr;
        }
        crcReady = true;
    }

    private static int crc32 (byte[] b, int offset, int size)
    {
        if (!crcReady)
        {
            initCrcTable();
        }

        // Start at all ones and invert at the end, as PNG's CRC requires. An empty range returns
        // 0.
        int cr = 0xFFFFFFFF;
        size += offset;

        while (offset < size)
        {
            // Sign extension of b[offset] only affects high bits, which the 0xFF mask drops.
            cr = crcTable[(cr ^ b[offset]) & 0xFF] ^ (cr >>> 8);
            offset++;
        }

        return ~cr;
    }


    /**
     * Game init handler: loads fonts, sounds, strings and the profile,
     * then shows the front-end screen
     */
    private void initGame ()
    {
        // Load fonts
        Panel.initFonts("/smlFont.png", 9, 10, 1, smallFontWidths, "/lrgFont.png", 12, 13, 0, largeFontWidths);

        // initialize sounds
        setSoundResources(3, soundFiles, soundTypes);

        // intialize Panel setup, if needed
        Panel.backColor = 0x00C6FFFF;

        // load the game string tables
        stringTable = new Panel("/Rocky.rsg", "RockyStrings");

        // Attempt profile load, initializing a profile if no profile is found, and then show
        // the front-end screen
        if (!loadProfile())
        {
            // Reached only when even creating a default profile could not be saved.
            frontEnd = new FrontEndScreen(5);
        }
        else
        {
            // The saved game is loaded only if the profile says one exists. A missing or short
            // record falls back to a fresh state.
            if (!saveDirty || !loadGame())
            {
                // Starting anew, or no saved game exists
                resetGameState();
            }

            sceneIndex = -1;
            maxSpeed = 10;
            maxPower = 10;
            maxHealth = 10;
            returnScreen = 4;
            frontEnd = new FrontEndScreen(0);
        }
    }

    /** Cleans up in response to low memory signals */
    private static void collectGarbage ()
    {
        System.gc();
    }

    /**
     * Initialize the profile to a "brand new" setting
     */
    public static boolean initProfile ()
    {
        // Defaults are set first, so fields not yet read keep them if loading stops partway.
        profileLoaded = true;

        // sound options
        soundOn = true;
        soundSaved = false;

        vibrateOption = false;
        autoSaveOption = true;

        // saved game flag
        saveDirty = false;

        for (int i = 0; i < 3; ++i)
        {
            statsA[i] = 0;
            statsB[i] = 0;
            statsC[i] = 0;
            statsD[i] = 0;
        }

        speed = 0;
        power = 0;
        health = 0;

        return true;
    }

    /**
     * Resets the saved game state to a new game
     */
    public static void resetGameState ()
    {
        saveDirty = false;

        // Set up level progression
        trainingStage = 0;

        rankN = 0;

        bonusPoints = 0;
        elapsedTime = 0;
        bestTimeP = 0;

        hintU = 0;
        knockouts = 0;
    }

    /**
     * Saves the profile to the "profile" record store
     */
    public static boolean saveSettings ()
    {
        // Record layout: five booleans, twelve ints, one boolean, then a UTF name, 56 bytes plus
        // the name. loadProfile must read in the same order. The 97 is only an initial buffer
        // size.
        try
        {
            // create a byte buffer for the data
            ByteArrayOutputStream baos = new ByteArrayOutputStream(97);

            // create output
            DataOutputStream dos = new DataOutputStream(baos);

            // save sound options
            dos.writeBoolean(soundOn);
            dos.writeBoolean(soundSaved);

            // save other options
            dos.writeBoolean(vibrateOption);
            dos.writeBoolean(autoSaveOption);

            // was the game ever saved?
            dos.writeBoolean(saveDirty);

            // save statistics
            for (int i = 0; i < 3; ++i)
            {
                dos.writeInt(statsA[i]);
                dos.writeInt(statsB[i]);
                dos.writeInt(statsC[i]);
                dos.writeInt(statsD[i]);
            }

            // saved game flag
            dos.writeBoolean(saveDirty);

            // player name
            if (null != playerName)
            {
                dos.writeUTF(playerName);
            }
            else
            {
                dos.writeUTF("");
            }

            // open the record store bytes for editing
            RecordStore rsdata = RecordStore.openRecordStore("profile", true);

            // The first record added to a new store gets id 1, which is the id setRecord and
            // getRecord use afterwards.
            if (0 == rsdata.getNumRecords())
            {
                rsdata.addRecord(baos.toByteArray(), 0, baos.size());
            }
            else
            {
                rsdata.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            // Close the record store, as we are finished with it
            rsdata.closeRecordStore();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /** Loads the profile, creating it if it can't be read */
    public final boolean loadProfile ()
    {
        int i;

        try
        {
            // Create default profile
            initProfile();
            // Opening without create throws when the store does not exist. The catch then writes
            // the current values and returns whether that write worked. A read error in a short
            // record goes the same way, and fields read before it are kept.
            RecordStore rsdata = RecordStore.openRecordStore("profile", false);
            if (0 != rsdata.getNumRecords())
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(rsdata.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // sound options
                profileLoaded = (soundOn = dis.readBoolean());
                soundSaved = dis.readBoolean();

                // vibrate and auto save
                vibrateOption = dis.readBoolean();
                autoSaveOption = dis.readBoolean();

                // was the game ever saved?
                saveDirty = dis.readBoolean();

                // load statistics
                for (i = 0; i < 3; ++i)
                {
                    statsA[i] = dis.readInt();
                    statsB[i] = dis.readInt();
                    statsC[i] = dis.readInt();
                    statsD[i] = dis.readInt();
                }

                // read saved game flag
                saveDirty = dis.readBoolean();

                // read player name
                playerName = dis.readUTF();

                // An empty name is how saveSettings stores a null name, so it is turned back into
                // null.
                if (playerName.compareTo("") == 0)
                {
                    playerName = null;
                }

                dis.close();
            }
            rsdata.closeRecordStore();
        }
        catch (Exception e)
        {
            // Assume this exception is a RecordStoreNotFoundException
            return saveSettings();
        }

        return true;
    }

    /** Saves the current game */
    public static boolean saveProgress ()
    {
        try
        {
            // Record layout: six bytes, three ints, one byte, one int, 23 bytes in all. loadGame
            // must read the same order.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(27);
            DataOutputStream dos = new DataOutputStream(baos);

            // Write level information
            dos.writeByte(trainingStage);
            dos.writeByte(speed);
            dos.writeByte(power);
            dos.writeByte(health);

            dos.writeByte(rankN);

            dos.writeByte(hintU);
            dos.writeInt(knockouts);
            dos.writeInt(elapsedTime);
            dos.writeInt(bestTimeP);

            dos.writeByte(bonusLevel);

            dos.writeInt(bonusPoints);

            RecordStore rsdata = RecordStore.openRecordStore("save", true);

            if (0 == rsdata.getNumRecords())
            {
                rsdata.addRecord(baos.toByteArray(), 0, baos.size());
            }
            else
            {
                rsdata.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            // Close the record store, as we are finished with it
            rsdata.closeRecordStore();

            // Only the in-memory flag changes here; it reaches storage the next time saveSettings
            // runs.
            saveDirty = true;
        }
        catch (Exception e)
        {
            saveDirty = false;
            return false;
        }

        return true;
    }

    /** Loads the saved game, if one exists */
    public static boolean loadGame ()
    {
        boolean result = false;

        try
        {
            // Throws when no save store exists, which makes the result false.
            RecordStore rsdata = RecordStore.openRecordStore("save", false);

            if (0 != rsdata.getNumRecords())
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(rsdata.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // Read level information
                trainingStage = dis.readByte();

                speed = dis.readByte();
                power = dis.readByte();
                health = dis.readByte();

                rankN = dis.readByte();

                hintU = dis.readByte();

                knockouts = dis.readInt();
                elapsedTime = dis.readInt();
                bestTimeP = dis.readInt();

                bonusLevel = dis.readByte();

                bonusPoints = dis.readInt();

                result = true;

                dis.close();
            }

            rsdata.closeRecordStore();
        }
        catch (Exception e)
        {
            // A missing store or a record shorter than the layout leaves result false. Fields read
            // before the failure keep their new values.
            result = false;
        }
        return result;
    }

    /**
     * Draw callbacks for GUI widgets; we use it here to draw frames for widgets that
     * have the 0x2000 flag set
     */
    public static boolean drawWidget (Graphics g, Panel p)
    {
        // special screen drawing mode
        FrontEndScreen fes;

        // Every panel drawn here must be owned by a FrontEndScreen. Screen 4 draws its panels
        // entirely by itself.
        if (4 == (fes = (FrontEndScreen)p.owner).screenId)
        {
            return fes.paintFocus(g, p);
        }

        g.setColor (0x845800);
        g.fillRect(p.x, p.y, p.width, p.height);

        // The frame is drawn only for panels with the 0x2000 flag set, over the filled background.
        if (0x2000 == (p.flags & 0x2000))
        {
            FrontEndScreen.drawFrame(g, p.x, p.y, p.width, p.height, 0xFFFFFF);
        }

        return false;
    }

    public static void onPlayerEvent (Player player, String event, Object eventData)
    {
        onPlayerState(player, event);
    }
}
// class Rocky
