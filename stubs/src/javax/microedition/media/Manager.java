/*
 * Device stand-in: JSR-135's Manager, ahead of MicroEmulator's on the emulator's class path (the
 * devices jar; target/classes in the tests). MicroEmulator's gives no capture players; this one
 * gives the camera (capture://image, capture://video: CameraPlayer) and the microphone
 * (capture://audio: MicrophonePlayer), and keeps MicroEmulator's playback: createPlayer(stream,
 * type) hands WAV, AU and MP3 to MicroEmulator's SampledAudioPlayer and MIDI to its
 * MidiAudioPlayer. The microphone records WAV, so a recording labelled audio/amr (the app's voice
 * messages) plays as the WAV it holds. Where the machine has no sound device, a sampled sound
 * plays quietly for its length (a StandInPlayer), so the app still sees it start and end.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] PLAYBACK = {"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/amr"};
    private static final String[] CAPTURE = {"audio/amr", "image/png", "image/jpeg", "video/raw"};

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol == null) {
            String[] all = new String[PLAYBACK.length + CAPTURE.length - 1];
            System.arraycopy(PLAYBACK, 0, all, 0, PLAYBACK.length);
            System.arraycopy(CAPTURE, 1, all, PLAYBACK.length, CAPTURE.length - 1);
            return all;
        }
        if (protocol.equals("capture")) {
            return (String[]) CAPTURE.clone();
        }
        return protocol.equals("file") || protocol.equals("http") ? (String[]) PLAYBACK.clone() : new String[0];
    }

    public static String[] getSupportedProtocols(String type) {
        if (type == null || type.equals("audio/amr")) {
            return new String[] {"capture", "file", "http"};
        }
        for (int i = 0; i < PLAYBACK.length; i++) {
            if (PLAYBACK[i].equals(type)) {
                return new String[] {"file", "http"};
            }
        }
        for (int i = 1; i < CAPTURE.length; i++) {
            if (CAPTURE[i].equals(type)) {
                return new String[] {"capture"};
            }
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        if (locator.startsWith("capture://image") || locator.startsWith("capture://video")) {
            return new CameraPlayer(locator);
        }
        if (locator.startsWith("capture://audio")) {
            return new MicrophonePlayer(locator);
        }
        throw new MediaException("cannot play " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type == null) {
            throw new MediaException("no content type");
        }
        if (type.equals("audio/midi") || type.equals("audio/x-midi")) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            MIDletBridge.addMediaPlayer(midi);
            return midi;
        }
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")
                || type.equals("audio/amr") || type.equals("audio/wav")) {
            byte[] data = read(stream);
            if (type.equals("audio/amr")) {
                type = "audio/x-wav";
            }
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            if (soundDevice() && sampled.open(new ByteArrayInputStream(data), type)) {
                MIDletBridge.addMediaPlayer(sampled);
                return sampled;
            }
            return new StandInPlayer(type, length(data));
        }
        throw new MediaException("unsupported type " + type);
    }

    private static org.microemu.midp.media.audio.PCTone tone;

    /** MicroEmulator's tone generator, as in its Manager. */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (tone == null) {
            tone = new org.microemu.midp.media.audio.PCTone();
        }
        tone.play(note, duration, volume);
    }

    private static boolean soundDevice() {
        try {
            AudioSystem.getClip().close();
            return true;
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    /** The length of a sampled sound in microseconds, or TIME_UNKNOWN when it cannot be read. */
    private static long length(byte[] data) throws MediaException {
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            return (long) (f.getFrameLength() * 1000000L / f.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new MediaException("not a sound: " + e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
