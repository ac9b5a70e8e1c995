package unnamed;

/**
 * An event record like AppController2's (type, jid, name, stamp, read), used for the file-sent
 * alert, and the readers of the file-transfer replies (AttachmentScreen). handleOutOfMemory,
 * getErrorCode and getErrorText are inherited (AppController2, DeviceContext).
 *
 * Replies read here:
 * <pre>
 *  download push (XEP-0047 in-band bytestream, iq type set from the services component, acked
 *  with AppController2.transferAck):
 *    &lt;open xmlns='http://jabber.org/protocol/ibb' sid='S' block-size='4096'/&gt;
 *    &lt;data xmlns='http://jabber.org/protocol/ibb' sid='S' seq='0'&gt;BASE64&lt;/data&gt;  (seq 0..65535)
 *    &lt;close xmlns='http://jabber.org/protocol/ibb' sid='S'/&gt;
 *  upload (quabedor:file, id = the transaction id of the offer):
 *    &lt;accepted id/&gt; &lt;ready id/&gt; &lt;cancelled id/&gt; &lt;complete id/&gt; &lt;timeout id/&gt;
 *    (ready: the upload may start; the screen calls it "denied", as it then reads the file)
 *    &lt;available url='URL'/&gt;   a file sent to me can be fetched
 *    &lt;requested name='N'/&gt;    the recipient asked for the file
 *  errors: iq type error with &lt;error code='N'&gt;&lt;text&gt;MESSAGE&lt;/text&gt;&lt;/error&gt;
 * </pre>
 */
public class FileTransferEvent extends AppController2 {

    public FileTransferEvent(int type, String jid, String name, String stamp, boolean read) {
        super(type, jid, name, stamp, read);
    }

    /**
     * The element counts only when its xmlns is exactly the IBB namespace; a null response gives
     * null.
     */
    private static XmlElement ibb(IqStanza response, String name) {
        XmlElement e = response == null ? null : response.getChild(name);
        if (e != null && "http://jabber.org/protocol/ibb".equals(e.getAttribute("xmlns"))) {
            return e;
        }
        return null;
    }

    /** The service opened a download; getChunkSize gives its block size. */
    public static boolean isOk(IqStanza response) {
        // The response must not be null here, unlike in isErrorStanza. An error-typed iq never
        // counts as an opened download.
        return response.getTypeCode() != 4 && ibb(response, "open") != null;
    }

    public static int getChunkSize(IqStanza response) {
        XmlElement open = ibb(response, "open");
        if (open != null && open.getAttribute("block-size") != null) {
            try {
                return Integer.parseInt(open.getAttribute("block-size").trim());
            } catch (NumberFormatException e) {
            }
        }
        // Used when block-size is missing or not a number.
        return 4096;
    }

    public static boolean isError(IqStanza response) {
        return response.getTypeCode() == 4;
    }

    public static boolean isChunk(IqStanza response) {
        return response.getTypeCode() != 4 && ibb(response, "data") != null;
    }

    /** The chunk's 16-bit sequence number. */
    public static char getChunkIndex(IqStanza response) {
        XmlElement data = ibb(response, "data");
        if (data != null && data.getAttribute("seq") != null) {
            try {
                // The cast keeps the low 16 bits. Example: 65536 becomes 0 and 65537 becomes 1.
                return (char) Integer.parseInt(data.getAttribute("seq").trim());
            } catch (NumberFormatException e) {
            }
        }
        // A missing or non-numeric seq gives 0xFFFF.
        return (char) 0xFFFF;
    }

    public static String getChunkData(IqStanza response) {
        XmlElement data = ibb(response, "data");
        String text = data == null ? null : data.getText();
        // Whitespace around the base64 text is removed; no data element gives an empty string.
        return text == null ? "" : text.trim();
    }

    /** The service closed the download: all chunks were sent. */
    public static boolean isCancelled(IqStanza response) {
        // Only the close element is checked, not the iq type.
        return ibb(response, "close") != null;
    }

    private static XmlElement files(IqStanza response, String name) {
        XmlElement e = response == null ? null : response.getChild(name);
        // The element counts only with the NS_FILES namespace inherited from AppController2; a
        // null response gives null.
        if (e != null && NS_FILES.equals(e.getAttribute("xmlns"))) {
            return e;
        }
        return null;
    }

    public static boolean isUploadAccepted(IqStanza response) {
        return files(response, "accepted") != null;
    }

    public static boolean isUploadDenied(IqStanza response) {
        return files(response, "ready") != null;
    }

    public static boolean isUploadCancelled(IqStanza response) {
        return files(response, "cancelled") != null;
    }

    public static boolean isUploadComplete(IqStanza response) {
        return files(response, "complete") != null;
    }

    public static boolean isUploadTimeout(IqStanza response) {
        return files(response, "timeout") != null;
    }

    /** The transaction id an accepted or ready offer refers to. */
    public static String getStanzaId(IqStanza response) {
        // accepted is looked at before ready. The result is null when neither is present or the
        // element has no id.
        XmlElement e = files(response, "accepted");
        if (e == null) {
            e = files(response, "ready");
        }
        return e == null ? null : e.getAttribute("id");
    }

    public static boolean isFileAvailable(IqStanza response) {
        return files(response, "available") != null;
    }

    public static String getFileUrl(IqStanza response) {
        XmlElement e = files(response, "available");
        return e == null ? null : e.getAttribute("url");
    }

    public static boolean isFileRequest(IqStanza response) {
        return files(response, "requested") != null;
    }

    public static boolean isErrorStanza(IqStanza response) {
        // Unlike isError, a null response gives false.
        return response != null && response.getTypeCode() == 4;
    }
}
