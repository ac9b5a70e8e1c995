/*
 * Device stand-in: the phone's microphone, the player Manager.createPlayer("capture://audio")
 * gives. Its RecordControl records for as long as it is between startRecord and stopRecord (the
 * player started), and commit writes what was "heard" to the record stream: a WAV file (8 kHz,
 * 8-bit mono) of that length holding a 440 Hz tone.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

class MicrophonePlayer extends StandInPlayer implements RecordControl {
    static final int RATE = 8000;
    private OutputStream stream;
    private long recordingSince = -1;
    private long recorded;

    MicrophonePlayer(String locator) {
        super("audio/x-wav", TIME_UNKNOWN);
    }

    public Control getControl(String name) {
        return name.endsWith("RecordControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public void setRecordStream(OutputStream stream) {
        this.stream = stream;
        recorded = 0;
    }

    public synchronized void startRecord() {
        if (recordingSince < 0) {
            recordingSince = System.currentTimeMillis();
        }
    }

    public synchronized void stopRecord() {
        if (recordingSince >= 0) {
            recorded += System.currentTimeMillis() - recordingSince;
            recordingSince = -1;
        }
    }

    public void commit() throws IOException {
        stopRecord();
        int samples = (int) (recorded * RATE / 1000);
        byte[] wav = new byte[44 + samples];
        header(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        stream.write(wav);
        stream.flush();
    }

    public String getContentType() {
        return "audio/x-wav";
    }

    private static void header(byte[] b, int samples) {
        put(b, 0, "RIFF");
        int32(b, 4, 36 + samples);
        put(b, 8, "WAVEfmt ");
        int32(b, 16, 16);
        b[20] = 1; // PCM
        b[22] = 1; // mono
        int32(b, 24, RATE);
        int32(b, 28, RATE);
        b[32] = 1; // block align
        b[34] = 8; // bits
        put(b, 36, "data");
        int32(b, 40, samples);
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void int32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }
}
