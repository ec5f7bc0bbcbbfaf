/*
 * Stand-in for TortaVia's PC companion program. It registers a btspp service on BlueCove's
 * emulated Bluetooth, accepts the phone's connection (again after each disconnect), prints what it
 * receives and writes, and keeps its files in the folder named on its command line:
 *   <name>.qif, .csv, .tab  files that the phone exported, and that Import QIF sends back;
 *   data                    the last Export Data, byte for byte as the phone sent it.
 * Start it first, with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true: it then starts
 * the emulator's registry that the phone joins.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PcCompanion {
    // What the phone sends: a '|', a code, then the code's payload.
    static final int CONNECTED = 1, TEXT = 3, DATA_START = 5, FINISH = 6, FILE_NAME = 7,
            SEPARATOR = 8, RECORD = 9, NUMBER = 10, REQUEST_QIF = 11, REQUEST_DATA = 20;
    // What the phone reads: phone codes 5,3,10,9,8,6 of kept data go back as 18,12,17,15,16,19.
    static final int[] REPLY_CODE = new int[21];
    static {
        REPLY_CODE[DATA_START] = 18;
        REPLY_CODE[TEXT] = 12;
        REPLY_CODE[NUMBER] = 17;
        REPLY_CODE[RECORD] = 15;
        REPLY_CODE[SEPARATOR] = 16;
        REPLY_CODE[FINISH] = 19;
    }
    static final int QIF_START = 13, QIF_TEXT = 12, QIF_FINISH = 14;

    final File folder;
    DataInputStream in;
    OutputStream out;

    PcCompanion(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "pc");
        folder.mkdirs();
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        System.out.println("PC device " + local.getFriendlyName() + ", folder " + folder.getAbsolutePath());
        StreamConnectionNotifier server = (StreamConnectionNotifier) Connector
                .open("btspp://localhost:" + new UUID(0x1101) + ";name=TortaVia PC");
        PcCompanion pc = new PcCompanion(folder);
        while (true) {
            System.out.println("Waiting for the phone");
            StreamConnection conn = server.acceptAndOpen();
            try {
                pc.serve(conn.openDataInputStream(), conn.openOutputStream());
            } catch (EOFException e) {
                System.out.println("Connection closed");
            } catch (IOException e) {
                System.out.println("Connection lost: " + e);
            }
            conn.close();
        }
    }

    /**
     * Reads the phone's frames until it disconnects, which it tells with the bytes 2,2.
     */
    void serve(DataInputStream in, OutputStream out) throws IOException {
        this.in = in;
        this.out = out;
        PrintWriter file = null;
        ByteArrayOutputStream data = null;
        while (true) {
            int b = in.readUnsignedByte();
            if (b == 2 && in.readUnsignedByte() == 2) {
                System.out.println("Disconnected");
                return;
            }
            if (b != '|') continue;
            int code = in.readUnsignedByte();
            byte[] payload = readPayload(code);
            if (data != null) {
                data.write('|');
                data.write(code);
                data.write(raw(code, payload));
                if (code == FINISH) {
                    Files.write(new File(folder, "data").toPath(), data.toByteArray());
                    System.out.println("Kept data, " + data.size() + " bytes");
                    data = null;
                }
                continue;
            }
            if (code == CONNECTED) {
                System.out.println("Connected");
            } else if (code == FILE_NAME) {
                String name = utf(payload);
                System.out.println("Writing " + name);
                file = new PrintWriter(new File(folder, name), "UTF-8");
            } else if (code == TEXT && file != null) {
                System.out.println("  " + utf(payload));
                file.println(utf(payload));
            } else if (code == FINISH && file != null) {
                file.close();
                file = null;
                System.out.println("File written");
            } else if (code == DATA_START) {
                System.out.println("Receiving data");
                data = new ByteArrayOutputStream();
                data.write('|');
                data.write(code);
            } else if (code == REQUEST_QIF) {
                if (in.readUnsignedByte() != '|' || in.readUnsignedByte() != TEXT) continue;
                sendQif(utf(readPayload(TEXT)));
            } else if (code == REQUEST_DATA) {
                sendData();
            } else {
                System.out.println("Code " + code);
            }
        }
    }

    byte[] readPayload(int code) throws IOException {
        int len = 0;
        if (code == TEXT || code == FILE_NAME || code == RECORD) len = in.readUnsignedShort();
        if (code == NUMBER) len = 2;
        byte[] payload = new byte[len];
        in.readFully(payload);
        return payload;
    }

    void sendQif(String name) throws IOException {
        File f = new File(folder, name);
        System.out.println("Sending " + f);
        frame(QIF_START, new byte[0]);
        if (f.exists()) {
            List lines = Files.readAllLines(f.toPath());
            for (int i = 0; i < lines.size(); i++) frame(QIF_TEXT, raw(TEXT, utfBytes((String) lines.get(i))));
        } else {
            System.out.println("No such file");
        }
        frame(QIF_FINISH, new byte[0]);
    }

    /**
     * Sends back the kept data frame by frame, each under the code that the phone reads.
     */
    void sendData() throws IOException {
        File f = new File(folder, "data");
        if (!f.exists()) {
            System.out.println("No data kept");
            return;
        }
        System.out.println("Sending data");
        DataInputStream saved = new DataInputStream(new FileInputStream(f));
        DataInputStream phone = in;
        in = saved;
        try {
            while (saved.available() > 0) {
                saved.readUnsignedByte();
                int code = saved.readUnsignedByte();
                byte[] payload = readPayload(code);
                frame(REPLY_CODE[code], raw(code, payload));
            }
        } finally {
            in = phone;
            saved.close();
        }
        System.out.println("Data sent");
    }

    /** The payload as it stands in a frame: texts and records behind their length. */
    static byte[] raw(int code, byte[] payload) {
        return code == TEXT || code == FILE_NAME || code == RECORD ? withLength(payload) : payload;
    }

    void frame(int code, byte[] payload) throws IOException {
        out.write('|');
        out.write(code);
        out.write(payload);
        out.flush();
    }

    static byte[] withLength(byte[] b) {
        byte[] r = new byte[b.length + 2];
        r[0] = (byte) (b.length >> 8);
        r[1] = (byte) b.length;
        System.arraycopy(b, 0, r, 2, b.length);
        return r;
    }

    static byte[] utfBytes(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    static String utf(byte[] b) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
    }
}
