/*
 * Stand-in for the drone, a device: a small program that plays its camera and flight controller
 * on this machine, listening on loopback only. It is not the drone's firmware.
 *
 * Run from the project root after a build:
 *   java -cp target/classes stubs/DroneStandIn.java [card folder [capacity in GB]]
 *
 * To each app that connects to DeviceUtils.STREAM_PORT it streams a moving 640x360 I420 test
 * picture (colour bars over a black floor, upside down while rev is on) and a short 440 Hz beep
 * each second as 8000 Hz mono 16-bit PCM, and prints every command it gets as
 * "cmd=<number> data=<payload in hex>". On DeviceUtils.CMD_PORT it answers the SD card commands:
 * the card folder is the card (no folder: no card; a file in its place: a card of the wrong type),
 * its files' sizes give the used share of the capacity, and formatting empties it.
 */

import com.example.yeelens.network.DeviceUtils;
import com.runtop.utils.RtDeviceCmdUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DroneStandIn {
    static final int WIDTH = 640, HEIGHT = 360, FPS = 20, RATE = 8000;
    static final double GB = 1024.0 * 1024 * 1024;
    /** Y, U, V of white, yellow, cyan, green, magenta, red, blue, black. */
    static final int[][] BARS = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};
    static volatile boolean rev;
    static File card;
    static long capacity;

    interface Client {
        void serve(Socket socket) throws IOException;
    }

    public static void main(String[] args) throws IOException {
        card = args.length > 0 ? new File(args[0]) : null;
        capacity = (long) (Double.parseDouble(args.length > 1 ? args[1] : "8") * GB);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket stream = new ServerSocket(DeviceUtils.STREAM_PORT, 8, loopback);
        ServerSocket commands = new ServerSocket(DeviceUtils.CMD_PORT, 8, loopback);
        System.out.println("drone stand-in on " + loopback.getHostAddress() + ", ports "
                + DeviceUtils.STREAM_PORT + " and " + DeviceUtils.CMD_PORT + ", card " + card);
        new Thread(() -> accept(commands, DroneStandIn::answer)).start();
        accept(stream, DroneStandIn::stream);
    }

    static void accept(ServerSocket server, Client client) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (socket) {
                        client.serve(socket);
                    } catch (IOException e) {
                        System.out.println("client gone: " + e.getMessage());
                    }
                }).start();
            } catch (IOException e) {
                System.out.println("accept failed: " + e.getMessage());
                return;
            }
        }
    }

    /** Prints one command and gives its payload. */
    static byte[] readCommand(DataInputStream in, int[] cmd) throws IOException {
        cmd[0] = in.readInt();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        StringBuilder line = new StringBuilder("cmd=" + cmd[0] + " data=");
        for (byte b : data) {
            line.append(String.format("%02x ", b));
        }
        System.out.println(line.toString().trim());
        return data;
    }

    static void stream(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        new Thread(() -> {
            try {
                int[] cmd = new int[1];
                while (true) {
                    byte[] data = readCommand(in, cmd);
                    if (cmd[0] == DeviceUtils.UCMD_REV_REQ && data.length > 0) {
                        rev = data[0] == 1;
                    }
                }
            } catch (IOException e) {
                System.out.println("commands ended: " + e.getMessage());
            }
        }).start();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        byte[] sound = new byte[RATE / FPS * 2];
        for (long tick = 0; ; tick++) {
            picture(frame, (int) tick);
            out.writeInt(DeviceUtils.MSG_VIDEO);
            out.writeInt(8 + frame.length);
            out.writeInt(WIDTH);
            out.writeInt(HEIGHT);
            out.write(frame);
            beep(sound, tick * sound.length / 2);
            out.writeInt(DeviceUtils.MSG_AUDIO);
            out.writeInt(sound.length);
            out.write(sound);
            out.flush();
            try {
                Thread.sleep(1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Colour bars moving right by 4 pixels a frame over a black bottom quarter. */
    static void picture(byte[] frame, int tick) {
        int uStart = WIDTH * HEIGHT, vStart = uStart + uStart / 4;
        for (int row = 0; row < HEIGHT; row++) {
            int shown = rev ? HEIGHT - 1 - row : row;
            for (int col = 0; col < WIDTH; col++) {
                int[] c = shown >= HEIGHT * 3 / 4 ? BARS[7] : BARS[((col + WIDTH - tick * 4 % WIDTH) % WIDTH) * 8 / WIDTH];
                frame[row * WIDTH + col] = (byte) c[0];
                if (row % 2 == 0 && col % 2 == 0) {
                    int chroma = row / 2 * (WIDTH / 2) + col / 2;
                    frame[uStart + chroma] = (byte) c[1];
                    frame[vStart + chroma] = (byte) c[2];
                }
            }
        }
    }

    /** 440 Hz for the first fifth of each second, silence for the rest. */
    static void beep(byte[] sound, long firstSample) {
        ByteBuffer samples = ByteBuffer.wrap(sound).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sound.length / 2; i++) {
            long n = firstSample + i;
            double value = n % RATE < RATE / 5 ? Math.sin(2 * Math.PI * 440 * n / RATE) * 8000 : 0;
            samples.putShort((short) value);
        }
    }

    static void answer(Socket socket) throws IOException {
        int[] cmd = new int[1];
        readCommand(new DataInputStream(socket.getInputStream()), cmd);
        ByteBuffer reply = ByteBuffer.allocate(20);
        int error = card == null || !card.exists() ? RtDeviceCmdUtils.SD_NO_CARD
                : card.isDirectory() ? 0 : RtDeviceCmdUtils.SD_WRONG_TYPE;
        if (cmd[0] == RtDeviceCmdUtils.UCMD_SD_SPACE_REQ) {
            reply.putInt(error).putLong(error == 0 ? used(card) : 0).putLong(error == 0 ? capacity : 0);
        } else if (cmd[0] == RtDeviceCmdUtils.UCMD_SD_FORMAT_REQ) {
            if (error == 0) {
                empty(card);
            }
            reply.putInt(error);
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(cmd[0]);
        out.writeInt(reply.position());
        out.write(reply.array(), 0, reply.position());
        out.flush();
    }

    static long used(File folder) {
        long sum = 0;
        for (File f : folder.listFiles()) {
            sum += f.isDirectory() ? used(f) : f.length();
        }
        return sum;
    }

    static void empty(File folder) {
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                empty(f);
            }
            f.delete();
        }
    }
}
