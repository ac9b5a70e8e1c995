/*
 * Device stand-in: the JSR-135 RecordControl interface, which MicroEmulator does not ship. Only the
 * members the app calls; the microphone stand-in (MicrophonePlayer) implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    String getContentType();
}
