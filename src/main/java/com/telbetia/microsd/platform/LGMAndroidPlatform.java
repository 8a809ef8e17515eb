/*
 * Finds the external card, prepares this app's working files on it and serves the Platform calls
 * that read, write and sleep. A static initializer loads the native library and caches the card
 * root, which is the first directory found by three probes that contains LGMSYS. The constructor
 * then creates the Android/data/<package> folder and its files, round-trips a byte pattern to
 * choose native or Java reads, and loads the configuration file. Writes go to the app folder, but
 * readFile reads from LGMSYS. The chosen read mode lives in the global
 * LGMConstants.IS_NATIVE_READ_SUCCESFULL, and the app folder path is a static that the constructor
 * sets, so construct before calling writeFile.
 */
package com.telbetia.microsd.platform;

import android.content.Context;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telbetia.android.helper.SDCardPathFinderHelper;
import com.telbetia.android.util.io.LGMMediaFileUpdated;
import com.telbetia.microsd.LGMConfiguration;
import com.telbetia.microsd.LGMLogger;
import com.telbetia.microsd.LGMUtils;
import com.telbetia.microsd.constants.LGMConstants;
import com.telbetia.microsd.exceptions.LGMNativeNFCException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * Android Platform backed by the native saveFile/loadFile pair, with plain Java streams as the
 * fallback reader.
 */
public class LGMAndroidPlatform implements Platform {

    private static final LGMLogger LOG = new LGMLogger(LGMAndroidPlatform.class.getName());

    private static final boolean NATIVE_READ = true;

    /**
     * Pattern written to both test files and compared after reading back; its length (27 bytes) is
     * also how many bytes readFileTest asks for.
     */
    static final byte[] WRITE_TEST_DATA = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0x00,
            (byte) 0x01, (byte) 0x25, (byte) 0x39, (byte) 0x42, (byte) 0x78, (byte) 0x12, (byte) 0x65, (byte) 0x9A,
            (byte) 0x8F, (byte) 0x4E, (byte) 0x6C, (byte) 0x5A, (byte) 0x9F, (byte) 0xEF, (byte) 0xCB, (byte) 0xAD,
            (byte) 0xD3, (byte) 0xB7, (byte) 0xFC, (byte) 0xC9, (byte) 0x5D};

    /**
     * The native and Java probes use separate files so each read checks its own copy.
     */
    private static final String FILE_NAME_TEST_C = "testReadC.bin";

    private static final String FILE_NAME_TEST_J = "testReadJ.bin";

    /**
     * Name passed to System.loadLibrary; the native methods below resolve against this library.
     */
    private static final String LGM_ANDROID_PLATFORM = "LGMAndroidPlatform";

    /**
     * Looked up in the card root itself, not under LGMSYS or the app folder.
     */
    private static final String FILE_SLC_CONFIGURATION = "slcConfiguration.txt";

    /**
     * LGMSYS path in SD card root.
     */
    private static final String LGMSYS = "LGMSYS";

    private static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";

    private static final String SDCARD = "/sdcard/";

    /**
     * Asm register key value in SlcConfiguration.
     */
    private static final String SLC_CONFIGURATION_ASM_REGISTER = "ASM_REGISTER";

    /**
     * A response header is read first with this size; the two bytes at offsets 18 and 19 give the
     * length of the rest, measured from offset 20.
     */
    private static final int BASIC_HEADER_SIZE_LENGTH = 22;

    private static final int MAX_RESPONSE_LENGTH = 512;

    private static boolean embeddedNfcEnabled;

    /**
     * Static but set by each instance's init(), so the last constructed instance decides it for
     * every caller; it is a path relative to the card root.
     */
    private static String comLogomotionDir;

    private LGMConfiguration configurationFile;

    /**
     * Once non-null, getExternalSDPath returns it without probing again; while no card is found it
     * stays null and every call probes anew.
     */
    private static File externalSDFile = null;

    static {
        // Must run before any native saveFile or loadFile call; a missing library fails class
        // initialization.
        System.loadLibrary(LGM_ANDROID_PLATFORM);
        externalSDFile = getExternalSDPath();
    }

    /**
     * Writes data to an absolute path; the returned status is not examined by writeFile.
     */
    static native int saveFile(String filename, byte[] data);

    static native byte[] loadFile(String filename, int length);

    private Context context = null;

    /**
     * All setup happens here on the calling thread, including file creation, the read-mode test
     * and the configuration load.
     */
    public LGMAndroidPlatform(Context appContext) {
        context = appContext;
        init();
    }

    private void init() {

        comLogomotionDir = "Android/data/" + context.getApplicationContext().getPackageName();
        File sdcard = getExternalSDPath();
        File appDir = new File(sdcard, comLogomotionDir);
        final File requestFile = new File(appDir, LGMConstants.FILE_NAME_REQUEST);
        final File keepaliveFile = new File(appDir, LGMConstants.FILE_NAME_KEEPALIV);

        final File testReadCFile = new File(appDir, FILE_NAME_TEST_C);
        final File testReadJFile = new File(appDir, FILE_NAME_TEST_J);

        // Up to three creation methods run in turn, each only if the folder still does not exist
        // after the previous one.
        if (!appDir.exists()) {
            LOG.info("Creating directory " + appDir.getAbsolutePath());
            try {
                // The result of mkdirs() is not used; success is judged by exists() right after.
                appDir.mkdirs();
                if (appDir.exists()) {
                    LOG.info("Directory created.");
                } else {
                    LOG.info("Creation fialed!");
                }
            } catch (Exception e) {
                LOG.info("Failed to create directory with native mkdir(). Reason: " + e.getMessage());
            }
            // Android API
            if (!appDir.exists()) {
                LOG.info("Creating directory " + appDir.getAbsolutePath() + " with getExternalFilesDir(null).");
                try {
                    // getExternalFilesDir can return null when storage is unavailable, and the
                    // resulting NullPointerException lands in the catch below; success is still
                    // measured on appDir, so a folder made at another location counts as a
                    // failure.
                    File appRootMediaFolder = context.getExternalFilesDir(null);
                    appRootMediaFolder.mkdirs();
                    if (appDir.exists()) {
                        LOG.info("Directory created.");
                    } else {
                        LOG.info("Creation fialed!");
                    }
                } catch (Exception e) {
                    LOG.info("Failed to create directory with native getExternalFilesDir(null). Reason: "
                            + e.getMessage());
                }
            }
            // MediaFile
            if (!appDir.exists()) {
                LOG.info("Creating directory " + appDir.getAbsolutePath() + " with MediaFile workaround");
                // Last resort via the helper class; its mkdir() result and then appDir.exists()
                // decide what is logged.
                LGMMediaFileUpdated mf = new LGMMediaFileUpdated(context, appDir);
                try {
                    if (mf.mkdir()) {
                        if (appDir.exists()) {
                            LOG.info("Directory created.");
                        } else {
                            LOG.info("Creation fialed!");
                        }
                    } else {
                        LOG.warning("Directory COULD NOT be created!!!");
                    }

                } catch (Exception ex) {
                    // When the helper throws, the outcome is judged by whether appDir is now a
                    // directory.
                    if (appDir.isDirectory()) {
                        LOG.info("Directory created ");
                    } else {
                        LOG.warning("Directory COULD NOT be created!!!");
                    }
                }
            }
        } else {
            LOG.warning("AppDir already exists");
        }

        try {
            // createNewFile returns false for an existing file, so restarts keep old content; an
            // IOException, such as when the folder is missing, is logged and setup goes on.
            boolean created = requestFile.createNewFile();
            if (created) {
                LOG.info(requestFile.getAbsolutePath() + " file created");
            } else {
                LOG.warning(requestFile.getAbsolutePath() + " file already exists");
            }
        } catch (IOException e) {
            LOG.warning(requestFile.getAbsolutePath() + " file could not be created!");
            LOG.warning("Exception reason:" + LGMLogger.getStackTraceAsString(e));
        }

        try {
            boolean created = keepaliveFile.createNewFile();
            if (created) {
                LOG.info(keepaliveFile.getAbsolutePath() + " file created");
            } else {
                LOG.warning(keepaliveFile.getAbsolutePath() + " file already exists");
            }
        } catch (IOException e) {
            LOG.warning(keepaliveFile.getAbsolutePath() + " file could not be created");
        }

        try {
            boolean created = testReadCFile.createNewFile();
            if (created) {
                LOG.info(testReadCFile.getAbsolutePath() + " file created");
            } else {
                LOG.warning(testReadCFile.getAbsolutePath() + " file already exists");
            }
        } catch (IOException e) {
            LOG.warning(testReadCFile.getAbsolutePath() + " file could not be created");
        }

        try {
            boolean created = testReadJFile.createNewFile();
            if (created) {
                LOG.info(testReadJFile.getAbsolutePath() + " file created");
            } else {
                LOG.warning(testReadJFile.getAbsolutePath() + " file already exists");
            }
        } catch (IOException e) {
            LOG.warning(testReadJFile.getAbsolutePath() + " file could not be created");
        }

        // The read mode must be chosen before readFile is used, and the test relies on the files
        // created above.
        testForReadSwitcher();
        initConfiguration();
    }

    /**
     * nativeRead true reads natively, false reads with Java. Always requests exactly
     * WRITE_TEST_DATA.length bytes from the app directory.
     */
    private synchronized byte[] readFileTest(boolean nativeRead, String fileName) throws Exception {
        byte[] testData = null;
        // Same path shape as writeFile, so the probe reads back exactly what testForReadSwitcher
        // wrote.
        String fileAbsolutePath = getExternalSDPath() + "/" + comLogomotionDir + "/" + fileName;
        if (nativeRead) {
            testData = loadFile(fileAbsolutePath, WRITE_TEST_DATA.length);
        } else {
            testData = javaReadFile(fileAbsolutePath, WRITE_TEST_DATA.length);
        }
        return testData;
    }

    @Override
    public byte[] readFile(String fileName) throws Exception {
        // This array is only a placeholder; every branch replaces it with the result of a read.
        byte[] fileData = new byte[BASIC_HEADER_SIZE_LENGTH];
        // Reads come from LGMSYS in the card root, not from the app folder that writeFile uses.
        String fileAbsolutePath = getExternalSDPath() + "/" + LGMSYS + "/" + fileName;
        // Set by testForReadSwitcher during construction; true unless only the Java read passed
        // the test.
        if (LGMConstants.IS_NATIVE_READ_SUCCESFULL) {
            fileData = loadFile(fileAbsolutePath, BASIC_HEADER_SIZE_LENGTH);
            // A file that cannot be opened reads as null.
            if (fileData == null) return null;
            // read header field length and set correct response length
            int length = (int) LGMUtils.ba2integer(fileData, 18, 2) + 20;
            // Example: if bytes 18 and 19 give 300, length is 320 and the whole file is read again
            // from the start for 320 bytes. If they give 2 or less, length is at most 22 and the
            // 22-byte header read is returned as is.
            if (length > BASIC_HEADER_SIZE_LENGTH) {
                fileData = loadFile(fileAbsolutePath, length);
            }
        } else {
            fileData = javaReadFile(fileAbsolutePath, BASIC_HEADER_SIZE_LENGTH);
            if (fileData == null) return null;
            // read header field length and set correct response length
            int length = (int) LGMUtils.ba2integer(fileData, 18, 2) + 20;
            // Same two-stage read as the native branch, with the Java reader.
            if (length > BASIC_HEADER_SIZE_LENGTH) {
                fileData = javaReadFile(fileAbsolutePath, length);
            }
        }
        return fileData;
    }

    /**
     * Returns null only when the file cannot be opened; after that a buffer of the requested
     * length is always returned.
     */
    private byte[] javaReadFile(String fileAbsolutePath, int length) {
        byte[] fileData = new byte[length];
        InputStream input = null;
        try {
            input = new FileInputStream(fileAbsolutePath);
        } catch (FileNotFoundException e) {
            LOG.warning("Could not read file", e);
            return null;
        }
        try {
            // One read() call may fill fewer than length bytes; the count is not checked and
            // unfilled bytes stay zero, and a read error still returns the buffer.
            input.read(fileData, 0, length);
        } catch (IOException e) {
            LOG.warning("Could not read file", e);
        }

        try {
            input.close();
        } catch (IOException e) {
            LOG.warning("Could not close input stream", e);
        }
        return fileData;
    }

    private String formatDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(date.getTime());
    }

    @Override
    public void writeFile(String fileName, byte[] data) throws Exception {
        // Dumps every write as hex to standard output, separately from the logger.
        System.out.println("Write data: " + LGMUtils.ba2hexstring(data));

        // Writes land in the app folder under the card root, so the constructor must have set
        // comLogomotionDir first.
        String fileAbsolutePath = getExternalSDPath() + "/" + comLogomotionDir + "/" + fileName;
        saveFile(fileAbsolutePath, data);

    }

    @Override
    public void sleepThread(int milliseconds) {
        // SystemClock.sleep does not throw InterruptedException; it keeps sleeping and restores
        // the interrupt flag afterwards.
        SystemClock.sleep(milliseconds);
    }

    /**
     * Three probes run in order, and a candidate is accepted only if it is a directory holding an
     * LGMSYS entry; the first hit is cached.
     */
    public static File getExternalSDPath() {
        if (externalSDFile != null) {
            return externalSDFile;
        }
        // The variable may list several mount points separated by ':'.
        String value = System.getenv(SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(value)) {
            String[] possibleSDCardsPath = value.split(":");
            for (String path : possibleSDCardsPath) {
                // Trailing slash removed so appending "/LGMSYS" does not produce a double slash.
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                File f = new File(path);
                if (f.isDirectory() && new File(path + "/" + LGMSYS).exists()) {
                    LOG.info("1.method found SDcard path " + path);
                    externalSDFile = f;
                    return f;
                }
            }
        }
        // Fallback on devices that list mounts in this file; a missing file is logged and the
        // probe just finds nothing.
        File file = new File("/system/etc/vold.fstab");
        FileReader voldFstab = null;
        BufferedReader voldFstabReader = null;
        String sdCardPath = null;
        try {
            voldFstab = new FileReader(file);
        } catch (FileNotFoundException e) {
            LOG.warning("Could not read file", e);
        }
        try {
            if (voldFstab != null) {
                voldFstabReader = new BufferedReader(voldFstab);
                String sline = voldFstabReader.readLine();
                while (sline != null) {
                    if (sline.startsWith("dev_mount")) {
                        // Example: "dev_mount sdcard /mnt/sdcard auto" splits on whitespace to
                        // give "/mnt/sdcard" as spl[2].
                        String[] spl = sline.split("\\s+");
                        // A line with fewer than three tokens names no mount point and is skipped.
                        if (spl.length > 2) {
                            sdCardPath = spl[2];
                            // stop at the first mount point that is not the primary external storage
                            if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(sdCardPath)) {
                                // If every dev_mount line names the primary storage, the loop ends
                                // with sdCardPath holding the last one seen, and the LGMSYS check
                                // below decides.
                                break;
                            }
                        }
                    }
                    sline = voldFstabReader.readLine();
                }
            }
        } catch (IOException e) {
            LOG.warning("Could not read file", e);
        } finally {
            // Each reader is closed in its own try so that a failure closing one still lets the
            // other close.
            try {
                if (voldFstab != null) {
                    voldFstab.close();
                }
            } catch (IOException e) {
                LOG.info("Could not close file reader", e);
            }
            try {
                if (voldFstabReader != null) {
                    voldFstabReader.close();
                }
            } catch (IOException e) {
                LOG.info("Could not close buffered reader", e);
            }
        }

        // vold exists
        if (sdCardPath != null) {
            if (sdCardPath.endsWith("/")) {
                sdCardPath = sdCardPath.substring(0, sdCardPath.length() - 1);
            }
            file = new File(sdCardPath);
            // The vold candidate is accepted under the same LGMSYS rule as the first probe.
            if (file.isDirectory() && new File(sdCardPath + "/" + LGMSYS).exists()) {
                LOG.info("2.method found SDcard path " + sdCardPath);
                externalSDFile = file;
                return file;
            }
        }

        // use sdcardhelper to get all sd card path and check which has our directory
        HashSet<String> externalMounts = SDCardPathFinderHelper.getExternalMounts();

        // Only the last segment of each mount is kept and re-rooted under /storage, e.g.
        // "/mnt/media_rw/ABCD-1234" becomes "/storage/ABCD-1234".
        for (String path : externalMounts) {
            String[] mntSpl = path.split("/");
            // String.split never returns null; a mount of "/" gives an empty array and is skipped.
            if (mntSpl != null && mntSpl.length > 0) {
                sdCardPath = "/storage/" + mntSpl[mntSpl.length - 1];
                file = new File(sdCardPath);
                if (file.isDirectory() && new File(sdCardPath + "/" + LGMSYS).exists()) {
                    LOG.info("3.method found SDcard path " + sdCardPath);
                    externalSDFile = file;
                    return file;
                }
            }
        }

        // all the other attemt is failed so this is not an sd card
        return null;
    }

    /**
     * Reflection calls NfcAdapter.getDefaultAdapter(Context) and then isEnabled(); any failure,
     * such as no NFC hardware or a null service, is caught and logged and counts as disabled.
     */
    public static void checkNFCStatus(Context context) throws LGMNativeNFCException {
        // This local hides the static field of the same name, which this method leaves unchanged.
        boolean embeddedNfcEnabled = false;
        try {
            Class<?> cNfc = Class.forName("android.nfc.NfcAdapter");
            LOG.info("cNfc:" + cNfc);
            NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            manager.getDefaultAdapter();
            Method staticConstr = cNfc.getDeclaredMethod("getDefaultAdapter", Context.class);

            Object oNfc = staticConstr.invoke(null, context);
            Method isEn = cNfc.getMethod("isEnabled");
            LOG.info("isEn:" + isEn);
            // The Boolean from invoke is unboxed here; a null adapter makes invoke throw, which
            // the catch treats as disabled.
            embeddedNfcEnabled = (Boolean) isEn.invoke(oNfc);
            LOG.info("Is embeddedNfcEnabled?: " + isEn.invoke(oNfc));
        } catch (Exception ex) {
            LOG.info(ex.getMessage());
            LOG.info("NFC Exception reason: " + LGMLogger.getStackTraceAsString(ex));
        }
        // An enabled adapter is reported by throwing, not by a return value.
        if (embeddedNfcEnabled) {
            throw new LGMNativeNFCException("Your native NFC is enabled. Please disable your NFC.");
        }

    }

    @Override
    public String getFileSeparator() {
        return "/";
    }

    @Override
    public String getOsVersion() {
        // The numeric API level as a decimal string, e.g. "23".
        return Build.VERSION.SDK_INT + "";
    }

    @Override
    public LGMConfiguration getConfiguration() {
        // Set by the constructor, so it is never null after construction, though its ASM register
        // may be null.
        return configurationFile;
    }

    private void testForReadSwitcher() {
        byte[] cRead = null;

        byte[] javaRead = null;
        //save data
        try {
            // Both files are written with the native saveFile, so only the read path differs
            // between the two probes.
            writeFile(FILE_NAME_TEST_C, WRITE_TEST_DATA);
            writeFile(FILE_NAME_TEST_J, WRITE_TEST_DATA);
        } catch (Exception e) {
            LOG.severe("Cannot write data to file");
            e.printStackTrace();
        }

        // get data
        try {
            cRead = readFileTest(true, FILE_NAME_TEST_C);
        } catch (Exception e1) {
            LOG.severe("Cannot read data from file");
            e1.printStackTrace();
        }
        try {
            javaRead = readFileTest(false, FILE_NAME_TEST_J);
        } catch (Exception e1) {
            LOG.severe("Cannot read data from file");
            e1.printStackTrace();
        }

        // The native read is checked first and wins when both match; if neither matches, the flag
        // keeps its previous value, true by default.
        if (LGMUtils.ba2hexstring(cRead).equals(LGMUtils.ba2hexstring(WRITE_TEST_DATA))) {
            LGMConstants.IS_NATIVE_READ_SUCCESFULL = true;
            LOG.info("C read is chosen");
        } else if (LGMUtils.ba2hexstring(javaRead).equals(LGMUtils.ba2hexstring(WRITE_TEST_DATA))) {
            LGMConstants.IS_NATIVE_READ_SUCCESFULL = false;
            LOG.info("Java read is chosen");
        }
    }

    /**
     * Init SlcConfiguration instance from file if file exists.
     */
    private void initConfiguration() {
        // The configuration is rebuilt on every construction from this file in the card root.
        File configurationFile = new File(getExternalSDPath() + "/" + FILE_SLC_CONFIGURATION);
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        this.configurationFile = new LGMConfiguration();
        // A missing or unreadable file leaves the ASM register null; the FileReader below then
        // fails and nothing more is read.
        if (!(configurationFile.exists() && configurationFile.isFile() && configurationFile.canRead())) {
            this.configurationFile.setAsmRegister(null);
        }

        try {
            fileReader = new FileReader(configurationFile);
        } catch (FileNotFoundException e) {
            // file cannot readed ok go on
        }
        try {
            if (fileReader != null) {
                bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                while (line != null) {
                    // Lines are "KEY:value"; only ASM_REGISTER is used, and a later matching line
                    // overwrites an earlier one.
                    String[] configuration = line.split(":");
                    if (configuration[0].equals(SLC_CONFIGURATION_ASM_REGISTER)) {
                        try {
                            // A matching line with no ':' has no configuration[1]; the resulting
                            // exception is caught here and logged, and reading continues.
                            this.configurationFile.setAsmRegister(LGMUtils.encodeHexString(configuration[1]));
                        } catch (Exception e) {
                            LOG.warning("Could not set Asm register", e);
                        }
                    }
                    line = bufferedReader.readLine();
                }
            }
        } catch (IOException e) {
            // file cannot readed ok go on
        } finally {
            try {
                // The FileReader is closed before the BufferedReader; if its close throws, the
                // BufferedReader is not closed.
                if (fileReader != null) {
                    fileReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // cannot close stream ok go on
            }

        }
    }

    @Override
    public boolean isNativeNfcEnabled() {
        try {
            // Turns checkNFCStatus's exception into a boolean: normal return means disabled, the
            // exception means enabled.
            checkNFCStatus(context);
            return false;
        } catch (LGMNativeNFCException e) {
            LOG.fine("Native NFC enabled", e);
            return true;
        }
    }
}
