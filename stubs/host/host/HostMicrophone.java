/*
 * Stand-in for the device's microphone (part of the host, used by the start and the tests through
 * robolectric.properties): Robolectric's MediaRecorder records nothing, so when a recording stops this shadow
 * writes a silent clip, as long as the recording, to the output file the app gave, in the output format and
 * encoder it asked for. The app asks for MPEG-4 with AAC: an MP4 file with one AAC-LC track, mono, 8 kHz
 * (the recorder's default rate).
 */
package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {
    private static final int RATE = 8000;
    private static final int FRAME = 1024; // samples in one AAC frame
    /** One AAC-LC frame of silence: a single channel element with no spectral data, then the end element. */
    private static final byte[] SILENT_FRAME = { 0x00, (byte) 0xC8, 0x00, 0x07 };

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = new java.util.Date().getTime(); // the clock the app times its recordings by
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputFormat() != MediaRecorder.OutputFormat.MPEG_4 || getAudioEncoder() != MediaRecorder.AudioEncoder.AAC) {
            throw new UnsupportedOperationException("the host's microphone records MPEG-4 with AAC only");
        }
        int frames = (int) Math.max(1, (new java.util.Date().getTime() - started) * RATE / 1000 / FRAME);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(mp4(frames));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An MP4 file (ftyp, moov, mdat) holding the given number of silent frames. */
    private static byte[] mp4(int frames) {
        byte[] ftyp = box("ftyp", ascii("M4A "), ints(0), ascii("M4A mp42isom"));
        int millis = frames * FRAME * 1000 / RATE;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] esds = box("esds", ints(0), bytes(
                3, 25, 0, 0, 0,                                  // ES descriptor, ES_ID 0
                4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // decoder config: MPEG-4 audio, audio stream
                5, 2, 0x15, 0x88,                                // AudioSpecificConfig: AAC-LC, 8000 Hz, mono
                6, 1, 2));                                       // SL config
        byte[] mp4a = box("mp4a", bytes(0, 0, 0, 0, 0, 0, 0, 1), ints(0, 0, 0x00010010, 0, RATE << 16), esds);
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) { // the chunk offset counts the moov box itself
            int offset = (moov == null) ? 0 : ftyp.length + moov.length + 8;
            byte[] stbl = box("stbl",
                    box("stsd", ints(0, 1), mp4a),
                    box("stts", ints(0, 1, frames, FRAME)),
                    box("stsc", ints(0, 1, 1, frames, 1)),
                    box("stsz", ints(0, SILENT_FRAME.length, frames)),
                    box("stco", ints(0, 1, offset)));
            byte[] minf = box("minf", box("smhd", ints(0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, RATE, frames * FRAME, 0x55C40000)),
                    box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), ascii("SoundHandler\0")), minf);
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, millis, 0, 0, 0, 0x01000000), matrix, ints(0, 0));
            byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, millis, 0x10000, 0x01000000, 0, 0), matrix,
                    ints(0, 0, 0, 0, 0, 0, 2));
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
        }
        byte[][] data = new byte[frames][];
        java.util.Arrays.fill(data, SILENT_FRAME);
        return join(ftyp, moov, box("mdat", data));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = join(parts);
        return join(ints(8 + body.length), ascii(type), body);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
