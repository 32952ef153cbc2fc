package lt.vu.mif.av.stub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the LED lamp, a device that is not rebuilt here. Registered as the Robolectric
 * shadow of the Bluetooth socket that the app opens ({@code @Config(shadows = ...)}), it answers
 * protocol v2D over the socket's piped streams: a {@code :0103 0N} query gets LED N's own X, Y and
 * Z (five digits each, in thousandths), {@code :0104 r g b a} sets the four intensities and
 * {@code :0109} stores them. It keeps what it was sent, so that a run can read it.
 */
@Implements(BluetoothSocket.class)
public class ShadowLampSocket extends ShadowBluetoothSocket {

    /**
     * The lamp's own LEDs as X, Y, Z, by channel: 1 red, 2 green, 3 blue, 4 amber.
     */
    public static final double[][] LEDS = {
            {28.966, 12, 0.414},
            {10, 40, 5.556},
            {11.2, 4, 64.8},
            {25.463, 18, 0.439}};

    private static volatile ShadowLampSocket lastConnected;

    private volatile int[] intensities;
    private volatile int saves;
    private volatile boolean closed;

    /**
     * The lamp that the app connected to last, or null.
     */
    public static ShadowLampSocket lamp() {
        return lastConnected;
    }

    @Resetter
    public static void reset() {
        lastConnected = null;
    }

    /**
     * The intensities last set, in the order they arrive: red, green, blue, amber; null before the
     * first.
     */
    public int[] intensities() {
        return intensities;
    }

    /**
     * How many times the intensities were stored.
     */
    public int saves() {
        return saves;
    }

    /**
     * The lamp goes away: the app reads the end of its stream.
     */
    public void powerOff() throws IOException {
        closed = true;
        getInputStreamFeeder().close();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        lastConnected = this;
        Thread lamp = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "lamp");
        lamp.setDaemon(true);
        lamp.start();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        super.close();
        // Robolectric's device hands out one socket for good; the lamp takes a new connection
        ShadowBluetoothDevice.reset();
    }

    private void serve() {
        OutputStream out = getInputStreamFeeder();
        try {
            String line;
            while ((line = readLine(getOutputStreamSink())) != null) {
                if (line.startsWith(":0103 0")) {
                    double[] led = LEDS[Integer.parseInt(line.substring(7, 8)) - 1];
                    out.write(String.format(Locale.US, "%s X=%05d Y=%05d Z=%05d\r\n", line,
                            Math.round(led[0] * 1000), Math.round(led[1] * 1000),
                            Math.round(led[2] * 1000)).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } else if (line.startsWith(":0104 ")) {
                    String[] values = line.substring(6).split(" ");
                    int[] received = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        received[i] = Integer.parseInt(values[i]);
                    }
                    intensities = received;
                } else if (line.equals(":0109")) {
                    saves++;
                }
            }
            out.close();
        } catch (IOException e) {
            // the app closed the link
        }
    }

    /**
     * One line without its CR LF, or null at the end of the stream or once the socket is closed.
     * The app writes without flushing, which a pipe's reader would only notice after a second:
     * the lamp looks for input every few milliseconds instead. A pipe whose last writing thread
     * has ended reports an error until the next write: the lamp waits that out too.
     */
    private String readLine(InputStream in) {
        StringBuilder line = new StringBuilder();
        while (!closed) {
            int c;
            try {
                if (in.available() == 0) {
                    sleep();
                    continue;
                }
                c = in.read();
            } catch (IOException e) {
                sleep();
                continue;
            }
            if (c == '\n') {
                return line.toString().trim();
            }
            line.append((char) c);
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
