/*
 * Stand-in for the secure-element microSD card, a device that no machine here has. It serves the
 * card's file interface on a folder: it answers each new request.bin that an app writes under
 * <root>/Android/data/<package>/ by writing the reply into every LGMSYS/respXXXX.bin file. It uses
 * none of the library's classes.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MicroSdCardStandIn {

    private static final int RESPONSE_FILES = 320;
    private static final byte[] DESFIRE_AID = {(byte) 0xA0, 0, 0, 0, 0, 0x11, 0x22, 0x01};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final File root;
    private final File lgmsys;
    private final byte[] cid;
    private final byte[][] applicationIds;
    private final boolean[] appletSelected = new boolean[3];
    private final Set<String> answered = new HashSet<>();

    private volatile boolean antennaOn;
    private volatile int iccType = -1;
    private volatile boolean readerInField;
    private volatile byte[] asmRegisters;
    private volatile long busyMillis;
    private volatile boolean running;
    private Thread thread;

    /**
     * @param root the card root
     * @param cid the CID register it reports
     * @param applicationIds the 3-byte ids that its DESFire applet lists
     */
    public MicroSdCardStandIn(File root, byte[] cid, byte[]... applicationIds) {
        this.root = root;
        this.lgmsys = new File(root, "LGMSYS");
        this.cid = cid;
        this.applicationIds = applicationIds;
    }

    /**
     * Lays out LGMSYS with an empty request.bin and empty response files, and starts answering.
     * Requests already on the card when it starts are not answered.
     */
    public void start() throws IOException {
        lgmsys.mkdirs();
        Files.write(new File(lgmsys, "request.bin").toPath(), new byte[0]);
        for (int i = 1; i <= RESPONSE_FILES; i++)
            Files.write(responseFile(i).toPath(), new byte[0]);
        for (File request : requestFiles()) {
            byte[] data = readRequest(request);
            if (data != null)
                answered.add(Arrays.toString(Arrays.copyOfRange(data, 27, 43)));
        }
        running = true;
        thread = new Thread(this::serve, "microSD card stand-in");
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        if (thread != null)
            thread.join();
    }

    /**
     * Writes slcConfiguration.txt at the card root with the given ASM_REGISTER line.
     */
    public void writeConfiguration(String asmRegisterHex) throws IOException {
        Files.write(new File(root, "slcConfiguration.txt").toPath(),
                ("ASM_REGISTER:" + asmRegisterHex + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Puts a reader in (true) or out of (false) the field. */
    public void setReaderInField(boolean inField) {
        readerInField = inField;
    }

    /** The next function request is answered "busy" (64 00) for this long before its reply. */
    public void setBusy(long millis) {
        busyMillis = millis;
    }

    public boolean isAntennaOn() {
        return antennaOn;
    }

    /** The ICC type the antenna was last switched on with, -1 before that. */
    public int getIccType() {
        return iccType;
    }

    /** The last ASM register APDU received, null before one. */
    public byte[] getAsmRegisters() {
        return asmRegisters;
    }

    private void serve() {
        while (running) {
            try {
                for (File request : requestFiles()) {
                    byte[] data = readRequest(request);
                    if (data != null && answered.add(Arrays.toString(Arrays.copyOfRange(data, 27, 43))))
                        answer(data);
                }
                Thread.sleep(2);
            } catch (IOException e) {
                // a request being written or a response file in use: the next pass tries again
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private File[] requestFiles() {
        File[] apps = new File(root, "Android/data").listFiles(File::isDirectory);
        if (apps == null)
            return new File[0];
        File[] requests = new File[apps.length];
        for (int i = 0; i < apps.length; i++)
            requests[i] = new File(apps[i], "request.bin");
        return requests;
    }

    /**
     * A whole request: header size 45, tag, type, two reset flags, 16-byte random number, two-byte
     * APDU length, APDU. Null while there is none or it is not yet whole.
     */
    private static byte[] readRequest(File request) throws IOException {
        if (!request.isFile())
            return null;
        byte[] data = Files.readAllBytes(request.toPath());
        if (data.length < 45 || data[0] != 45)
            return null;
        return data.length < 45 + length(data, 43) ? null : data;
    }

    private void answer(byte[] request) throws IOException, InterruptedException {
        int type = request[24];
        if (request[25] == 1)
            appletSelected[1] = false;
        if (request[26] == 1)
            appletSelected[2] = false;
        byte[] random = Arrays.copyOfRange(request, 27, 43);
        byte[] apdu = Arrays.copyOfRange(request, 45, 45 + length(request, 43));
        if (type == 0 && busyMillis > 0) {
            writeResponse(0x80, random, new byte[] {0x64, 0x00});
            Thread.sleep(busyMillis);
            busyMillis = 0;
        }
        writeResponse(0x80 | type, random, type == 0 ? function(apdu) : icc(type, apdu));
    }

    /** The card's own functions, told apart by INS. */
    private byte[] function(byte[] apdu) {
        switch (apdu.length > 1 ? apdu[1] : -1) {
            case 0x10: // set switch: P1 01 switches the antenna on with the ICC type in the data
                antennaOn = apdu[2] == 1;
                if (antennaOn)
                    iccType = apdu[5];
                return SW_OK;
            case 0x12: // get switch
                return new byte[] {0, 0, 0, 0, (byte) (antennaOn && readerInField ? 1 : 0), (byte) 0x90, 0x00};
            case 0x14: // ASM registers
                asmRegisters = apdu;
                return SW_OK;
            case 0x16: // CID register
                return concat(cid, SW_OK);
            default:
                return new byte[] {0x6D, 0x00};
        }
    }

    /** An ICC holding one applet, the DESFire one, that answers wrapped native commands. */
    private byte[] icc(int type, byte[] apdu) {
        if (startsWith(apdu, 0x00, 0xA4, 0x04, 0x00)) {
            appletSelected[type] = Arrays.equals(Arrays.copyOfRange(apdu, 5, apdu.length), DESFIRE_AID);
            return appletSelected[type] ? SW_OK : new byte[] {0x6A, (byte) 0x82};
        }
        if (!appletSelected[type])
            return new byte[] {0x69, (byte) 0x85};
        if (!startsWith(apdu, 0x00, 0x03, 0x00, 0x00) || apdu.length < 6)
            return new byte[] {0x6D, 0x00};
        if (apdu[5] != 0x6A)
            return new byte[] {(byte) 0x91, 0x1C};
        byte[] ids = new byte[0];
        for (byte[] id : applicationIds)
            ids = concat(ids, id);
        return concat(ids, new byte[] {(byte) 0x91, 0x00});
    }

    /**
     * Header size 20, type, random number, two-byte APDU length, APDU; into every response file,
     * each replaced whole so that no reader sees half a reply.
     */
    private void writeResponse(int type, byte[] random, byte[] apdu) throws IOException {
        byte[] header = new byte[20];
        header[0] = 20;
        header[1] = (byte) type;
        System.arraycopy(random, 0, header, 2, 16);
        header[18] = (byte) (apdu.length >> 8);
        header[19] = (byte) apdu.length;
        byte[] response = concat(header, apdu);
        File temp = new File(lgmsys, "response.tmp");
        for (int i = 1; i <= RESPONSE_FILES; i++) {
            Files.write(temp.toPath(), response);
            Files.move(temp.toPath(), responseFile(i).toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private File responseFile(int index) {
        return new File(lgmsys, String.format("resp%04x.bin", index));
    }

    private static int length(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static boolean startsWith(byte[] apdu, int... prefix) {
        if (apdu.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if ((apdu[i] & 0xFF) != prefix[i])
                return false;
        return true;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
