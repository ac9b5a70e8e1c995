/*
 * Runs one screen whose integer state picks the mode: browsing device folders (0) and confirming a
 * chosen file (2, 3), a stored-file list (20, 21), an opened file (10 to 12) or voice message (13
 * to 15), camera preview (30) and captured image (31), reviewing a recording (40), playback (41,
 * 42), recipient selection (50) and a media-type filter (51). Key handlers change the state and
 * then call updateCommands and super.reset(); populateItems fills the screen for the current
 * state. Server replies reach onStanza by port: port 2 carries a chunked voice-message download,
 * port 3 upload negotiation and file results, port 4 errors. Downloaded Base64 chunks are appended
 * to dataBuffer and turned into the data bytes by resetDownloadState. Outgoing data is passed
 * through beginUpload, queueChunk and endUpload to an UploadThread, and some of the state these
 * share is static.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Several listener callbacks are implemented as empty bodies or as one-line forwards to other
 * methods of this class, so one event can arrive under two names.
 */
public class AttachmentScreen extends BaseScreen implements StanzaListener, PlayerListener, FilterListener, MenuListener, PhoneWorkerListener, CommandListener {
   /**
    * Static, so every instance shares one player slot, used for both the camera preview and AMR
    * playback; releasePlayer and stopPlayer close it and set it back to null.
    */
   private static Player player;
   /**
    * Static flag set only when a voice-message download starts; resetDownloadState clears it, and
    * the port 2 chunk handler checks it before waking sendThread.
    */
   private static boolean sendWaiting;
   private RosterItem[] recipients;
   private UploadThread sendThread;
   private Vector fileItems;
   private TextInputItem captionField;
   private StringBuffer dataBuffer;
   private char lastChunkIndex;
   private ChoiceList itemList;
   /**
    * Holds the captured image, the recorded voice message or a downloaded voice message; null
    * means nothing is loaded, which is also what picks the label of the voice play button.
    */
   private byte[] data;
   private PhoneWorker worker;
   private FileTransferEvent sourceList;
   private Image[] icons;
   private VideoControl videoControl;
   /**
    * Set to the current time in milliseconds by startSend and to "0" by cancelSend, so port 3
    * replies that carry an older id no longer match and are ignored.
    */
   private String transactionId;
   private AccountInfo currentItem;
   /**
    * Length of the recording, used for the playback dialog timeout and for the duration text of
    * the sent notice.
    */
   private long recordingLength;
   private CheckItem downloadButton;
   private ProgressTimer progressTimer;
   private Image image;
   private TextInputItem nameField;
   private Vector savedItems;
   private ChoiceList rosterList;
   private CheckItem voiceDownloadButton;
   /**
    * Remembered when an item is opened, so the rebuilt list can select the same file again by
    * name.
    */
   private AccountInfo lastOpenedItem;
   /**
    * Chunk size taken from the server's OK reply; 0 until then and after each reset.
    */
   private long chunkSize;
   private CheckItem deleteButton;
   private ChoiceList typeList;
   /**
    * Id of the most recent port 2 reply, kept so a cancel from the progress dialog can be
    * acknowledged against it.
    */
   private String transferId;
   private CheckItem voiceDeleteButton;
   private CheckItem forwardButton;
   private CheckItem playButton;
   private CheckItem recordAgainButton;
   /**
    * When false, the folder list starts with a ".." row, so row n maps to fileItems element n - 1.
    */
   private boolean topLevel = false;
   /**
    * Set by the constructors for the entry states 1 and 32; leaving the screen then goes home
    * instead of going back.
    */
   private boolean rootScreen;
   private boolean playing;
   private boolean cancelled;
   private int state;
   /**
    * Voice-message state (13 to 15) most recently built by populateItems; restorePreviousState
    * returns to it after playback in state 42.
    */
   private int returnState;
   /**
    * List state (20 or 21) that an opened file or voice message returns to.
    */
   private int previousState;
   private int openedIndex;
   /**
    * Row in sourceList for returning from states 11 and 14; -1 means no source list was given.
    */
   private int sourceIndex;
   private int sentChunks;
   private int playbackSeconds;
   /**
    * State to go back to when recipient selection (50) is left or used.
    */
   private int pendingState;
   /**
    * 1 makes the left soft key go to screen 2 instead of going back; -1 unless the five-argument
    * constructor sets it.
    */
   private int returnMode;

   /**
    * Returns false for every key; no key is handled here.
    */
   public boolean onKeyPressed(int keyCode, int gameCode) {
      return false;
   }

   /**
    * Dispatches on the port the reply came in on; any port other than 2, 3 and 4 is ignored.
    */
   public void onStanza(IqStanza response, int port) {
      switch(port) {
      case 2:
         // The id is stored before the cancelled check so that a later cancel from dialog 67
         // acknowledges the latest reply.
         this.transferId = response.getAttribute("id");
         // After a cancel, late replies on this port still update transferId but are otherwise ignored.
         if (this.cancelled) {
            break;
         }

         if (FileTransferEvent.isOk(response)) {
            this.chunkSize = FileTransferEvent.getChunkSize(response);
            // The upload thread is started only after the server's OK has supplied the chunk size
            // in chunkSize.
            this.sendThread.start();
            // The listener is registered again before each request sent from here.
            AppController.getService().setStanzaListener(this);
            AppController.getService().requestChunks(response.getAttribute("id"));
         } else if (FileTransferEvent.isError(response)) {
            AppController.getService().setStanzaListener(this);
            AppController.getService().sendTransferAck(response.getAttribute("id"), false);
         } else if (FileTransferEvent.isChunk(response)) {
            // The index is read before the memory test so that the ordering check below sees this
            // reply's position.
            char chunkIndex = FileTransferEvent.getChunkIndex(response);
            // A collection is requested first so that freeMemory reflects garbage that could have
            // been reclaimed.
            Runtime.getRuntime().gc();
            // Continues only if free heap exceeds twice chunkSize (the chunk size from the OK
            // reply); both sides are scaled by 100, so the test is freeMemory > 2 * chunkSize. With
            // chunkSize 4096, at least 8193 free bytes are needed, otherwise the transfer is
            // cancelled and screen 69 is shown.
            if (!(Runtime.getRuntime().freeMemory() * 100 > 2 * 100 * this.chunkSize)) {
               // cancelled is set before resetDownloadState so that the partial data is dropped to
               // null instead of being kept.
               this.cancelled = true;
               this.resetDownloadState();
               super.manager.setScreen(69, this);
               AppController.getService().sendTransferAck(response.getAttribute("id"), true);
               break;
            }

            AppController.getService().setStanzaListener(this);
            // the char cast wraps the initial '\uffff' to 0 for the first chunk
            if (chunkIndex == (char)(this.lastChunkIndex + 1)) {
               this.lastChunkIndex = chunkIndex;
               // The buffer is created lazily on the first accepted chunk; resetDownloadState sets it
               // back to null so each transfer starts empty.
               if (this.dataBuffer == null) {
                  // Decoded bytes are kept one char per byte (latin1) and later turned back the
                  // same way, so the round trip preserves the payload whatever the platform
                  // charset.
                  this.dataBuffer = new StringBuffer(latin1(Base64Codec.decode(FileTransferEvent.getChunkData(response))));
               } else {
                  this.dataBuffer.append(latin1(Base64Codec.decode(FileTransferEvent.getChunkData(response))));
               }
            } else {
               // Any index other than last + 1 ends the transfer: after chunk 3, a chunk numbered
               // 5 or a repeated 3 both cancel, drop the buffer and show screen 68.
               this.cancelled = true;
               this.resetDownloadState();
               super.manager.setScreen(68, this);
               AppController.getService().sendTransferAck(response.getAttribute("id"), true);
            }

            // sendWaiting is static and set before requestDownload, so the upload thread is only
            // woken once the transfer was started from this screen.
            if (sendWaiting) {
               // notify needs the monitor of sendThread. After the out-of-order branch above,
               // resetDownloadState has already cleared sendWaiting and sendThread, so this block
               // is skipped.
               synchronized(this.sendThread) {
                  this.sendThread.notify();
                  AppController.getService().sendTransferAck(response.getAttribute("id"), false);
               }
            }
         } else if (FileTransferEvent.isCancelled(response)) {
            // resetDownloadState keeps the buffered data when not cancelled, so playVoiceMessage below
            // can play the received bytes.
            this.resetDownloadState();
            this.playVoiceMessage();
            AppController.getService().setStanzaListener(this);
            AppController.getService().sendTransferAck(response.getAttribute("id"), false);
         }
         break;
      // Upload replies are matched to the send in progress by comparing their stanza id with
      // transactionId.
      case 3:
         // A mismatching id, such as the "0" left by cancelSend, makes this reply a no-op; on a
         // match the upload is requested with the avatar target in avatar mode and the default
         // target string otherwise.
         if (FileTransferEvent.isUploadAccepted(response)) {
            String stanzaId = FileTransferEvent.getStanzaId(response);
            if (this.transactionId.equals(stanzaId)) {
               AppController.getService().setStanzaListener(this);
               String target = "saf";
               if (super.manager.avatarMode) {
                  target = "avatar";
               }

               AppController.getService().requestFileUpload(target, this.transactionId);
            }
         } else if (FileTransferEvent.isUploadDenied(response)) {
            // On a match the manager opens its playback view, and a worker, created on demand, is
            // fed by state: file sends (2, 3) call showPreview, while the captured image (31) and
            // the voice recording (40) pass the bytes held in data.
            String stanzaId = FileTransferEvent.getStanzaId(response);
            if (this.transactionId.equals(stanzaId)) {
               super.manager.openPlayback(this.transactionId, this.recipients);
               if (this.worker == null) {
                  this.worker = new PhoneWorker(this);
               }

               this.worker.setManager(super.manager);
               if (this.state == 2 || this.state == 3) {
                  this.worker.showPreview();
               }

               if (this.state == 31) {
                  this.worker.showData(this.data);
               }

               if (this.state == 40) {
                  this.worker.showData(this.data);
               }
            }
         } else if (FileTransferEvent.isUploadCancelled(response)) {
            super.manager.clearStatus();
         } else if (FileTransferEvent.isUploadComplete(response)) {
            if (this.rootScreen) {
               super.manager.showHome();
            } else {
               super.manager.goBack();
            }

            super.manager.refreshDisplay();
            if (!super.manager.avatarMode) {
               String name = "group";
               String label;
               // One recipient gives its jid as the name and its display name as the label;
               // several keep the name "group" and get a generic label.
               if (this.recipients.length <= 1) {
                  name = this.recipients[0].jid;
                  label = this.recipients[0].getDisplayName();
               } else {
                  label = AppController.getString((short)263);
               }

               FileTransferEvent notice = new FileTransferEvent(0, name, label, null, true);
               // Files and captured images get a notice with the file name, followed by a blank
               // line and the trimmed caption when one was typed; a voice recording (40) gets a
               // notice with its formatted duration instead.
               if (this.state != 40) {
                  String attachment = AppController.getString((short)514, this.currentItem.fileName);
                  if (this.captionField != null && this.captionField.getText() != null && this.captionField.getText().trim().length() > 0) {
                     String caption = this.captionField.getText().trim();
                     attachment = attachment + "\n\n" + AppController.getString((short)515, caption);
                  }

                  AppController.showAlert(2, notice, attachment);
                  super.manager.showMessage(AppController.getString((short)311), false, false);
               } else {
                  AppController.showAlert(2, notice, AppController.getString((short)516, TextUtil.formatDuration(this.recordingLength)));
                  super.manager.showMessage(AppController.getString((short)720), false, false);
               }
            } else {
               // After an avatar upload the mode is switched off and the roster is notified
               // instead of a notice being posted.
               super.manager.avatarMode = false;
               AppController.notifyRoster();
            }
         } else if (FileTransferEvent.isFileAvailable(response)) {
            // The URL is stored on the manager before dialog 53 opens, with the manager as its
            // listener.
            super.manager.fileUrl = FileTransferEvent.getFileUrl(response);
            super.manager.showDialog(53, null, AppController.getString((short)352), super.manager);
         } else if (FileTransferEvent.isUploadTimeout(response)) {
            super.manager.showMessage(AppController.getString((short)359), false, false);
         } else if (FileTransferEvent.isFileRequest(response)) {
            // An opened file view is left before the message is shown.
            if (this.isOpenedFileState()) {
               this.restoreState();
            }

            super.manager.showMessage(AppController.getString((short)363), false, false);
         }
         break;
      case 4:
         // Avatar mode is cleared for every reply on this port, whether or not it is handled
         // below.
         super.manager.avatarMode = false;
         if (FileTransferEvent.isErrorStanza(response)) {
            String errorMessage = FileTransferEvent.getErrorText(response);
            // A failed send leaves the confirm views (2, 3) by going home or back and leaves
            // recording review (40) by going back; a null error text falls back to string 296.
            if (this.state == 2 || this.state == 3) {
               if (this.rootScreen) {
                  super.manager.showHome();
               } else {
                  super.manager.goBack();
               }
            }

            if (this.state == 40) {
               super.manager.goBack();
            }

            if (errorMessage == null) {
               errorMessage = AppController.getString((short)296);
            }

            super.manager.showMessage(errorMessage, true, false);
            super.manager.stopSpinner();
         } else if (FileTransferEvent.getErrorCode(response) == 10 || FileTransferEvent.getErrorCode(response) == 1) {
            this.resetDownloadState();
            this.restoreState();
            String errorMessage = FileTransferEvent.getErrorText(response);
            if (errorMessage == null) {
               errorMessage = AppController.getString((short)296);
            }

            super.manager.showMessage(errorMessage, true, false);
         }
         break;
      default:
         break;
      }

   }

   public void onFireKey() {
      // The loading dialog 38 is shown before the selection is handled and stays up until the
      // worker reports a listing or an item.
      if (this.state == 0) {
         super.manager.showDialog(38, null, AppController.getString((short)390), super.manager);
         int index = super.selectedIndex;
         // With a ".." row present, row 0 moves up one folder instead of opening an entry.
         if (!this.topLevel && index == 0) {
            this.navigateFolder();
            return;
         }

         String path;
         // Below the top level the ".." row shifts indexes: row 3 opens fileItems element 2 with
         // path folderPath + fileName. At the top level the row maps straight to an element and
         // only its folderPath is opened.
         if (!this.topLevel) {
            AccountInfo item = (AccountInfo)this.fileItems.elementAt(index - 1);
            path = item.folderPath + item.fileName;
         } else {
            AccountInfo item = (AccountInfo)this.fileItems.elementAt(index);
            path = item.folderPath;
         }

         if (this.worker == null) {
            this.worker = new PhoneWorker(this);
         }

         this.worker.openPath(path);
         this.worker.load();
         return;
      }

      if (this.state == 20 || this.state == 21) {
         // An empty list or no selection (-1) leaves the state unchanged.
         if (this.itemList != null && this.fileItems != null && this.fileItems.size() > 0) {
            this.openedIndex = this.itemList.getSelected();
            if (this.openedIndex != -1) {
               this.currentItem = (AccountInfo)this.fileItems.elementAt(this.openedIndex);
               AppController.showNotice(6, this.currentItem.title, true);
               // previousState and savedItems are what restoreState later uses to return to this
               // list; the media type "voicemessage" opens state 13 and any other type opens state
               // 10.
               this.previousState = this.state;
               this.savedItems = this.fileItems;
               this.lastOpenedItem = this.currentItem;
               if (this.currentItem.mediaType != null && this.currentItem.mediaType.equals("voicemessage")) {
                  this.state = 13;
               } else {
                  this.state = 10;
               }

               this.updateCommands();
               super.reset();
            }
         }
         return;
      }

      // The shutter works only while hintVisible is set; a camera set-up failure in populateItems
      // clears it.
      if (this.state == 30 && super.hintVisible) {
         this.takePicture();
         return;
      }

      if (this.state == 40) {
         // Plays the recording with the dialog timeout set to recordingLength, addressed to the
         // recipients merged into one contact.
         if (this.playButton != null && this.playButton.isSelected()) {
            this.startPlayback();
            RosterItem contact = RosterItem.merge(this.recipients);
            super.manager.setTimeout(this.recordingLength);
            super.manager.showDialog(60, contact, null, this);
            return;
         }

         // The record-again button opens the manager's menu.
         if (this.recordAgainButton != null && this.recordAgainButton.isSelected()) {
            super.manager.openMenu();
         }
         return;
      }

      if (this.state == 41) {
         if (this.playButton != null && this.playButton.isSelected()) {
            this.startTimedPlayback();
         }
         return;
      }

      if (this.state == 51) {
         if (this.typeList != null) {
            // Row order matches populateItems for state 51: 0 all, 1 voice message, 2 audio, 3
            // video, 4 image; any other value sets nothing.
            switch(this.typeList.getSelected()) {
            case 0:
               super.manager.filterType = "all";
               super.manager.applyFilter(this);
               break;
            case 1:
               super.manager.filterType = "voicemessage";
               super.manager.applyFilter(this);
               break;
            case 2:
               super.manager.filterType = "audio";
               super.manager.applyFilter(this);
               break;
            case 3:
               super.manager.filterType = "video";
               super.manager.applyFilter(this);
               break;
            case 4:
               super.manager.filterType = "image";
               super.manager.applyFilter(this);
               break;
            default:
               break;
            }
         }
         return;
      }

      // In states 10 to 12 the three buttons are download, delete and forward; all are rendered
      // selected, so the first one tested wins.
      if (this.isOpenedFileState()) {
         // The view is left first, then a link for the file is requested by name with this screen
         // registered for the reply.
         if (this.downloadButton != null && this.downloadButton.isSelected()) {
            this.restoreState();
            super.manager.showDialog(1, null, AppController.getString((short)361), this);
            AppController.getService().setStanzaListener(this);
            AppController.getService().requestFileLink(this.currentItem.fileName);
            return;
         }

         if (this.deleteButton != null && this.deleteButton.isSelected()) {
            // Only asks for confirmation; the delete itself is sent from onScrollChanged.
            super.manager.showDialog(7, null, AppController.getString((short)350, this.currentItem.fileName), this);
            return;
         }

         if (this.forwardButton != null && this.forwardButton.isSelected()) {
            // The full roster replaces recipients, and pendingState keeps the opened view for
            // onLeftSoftKey or sendToSelected to return to.
            this.recipients = AppController.getRosterItems();
            this.pendingState = this.state;
            this.state = 50;
            this.updateCommands();
            super.reset();
         }
      } else if (this.isVoiceMessageState()) {
         if (this.voiceDownloadButton != null && this.voiceDownloadButton.isSelected()) {
            // A voice message that is already downloaded is played again without a new transfer.
            if (this.data != null) {
               this.playVoiceMessage();
               return;
            }

            // Clears any buffer and counters left by an earlier transfer, then opens progress
            // screen 67. The new UploadThread is not started until the server's OK reply arrives
            // on port 2.
            this.resetDownloadState();
            super.manager.setScreen(67, this);
            sendWaiting = true;
            this.cancelled = false;
            this.sendThread = new UploadThread(this);
            AppController.getService().setStanzaListener(this);
            AppController.getService().requestDownload(this.currentItem.fileName);
            return;
         }

         if (this.voiceDeleteButton != null && this.voiceDeleteButton.isSelected()) {
            // The confirmation text is built from two values, the display name and the address.
            String[] names = new String[]{this.currentItem.displayName, this.currentItem.address};
            super.manager.showDialog(7, null, AppController.getString((short)707, names), this);
         }
      }

   }

   public void onRightSoftKey() {
      // The right soft key runs the main action of the current state; states without a case do
      // nothing.
      switch(this.state) {
      case 0:
         if (!this.topLevel) {
            this.navigateFolder();
         }
         break;
      case 2:
      case 3:
         this.startSend();
         break;
      case 20:
      case 21:
         if (this.itemList != null) {
            int index = this.itemList.getSelected();
            // An empty list or no selection does nothing; voice messages and other files get
            // differently worded delete prompts, and the delete runs from onScrollChanged.
            if (this.fileItems != null && this.fileItems.size() > 0 && index != -1) {
               AccountInfo item = (AccountInfo)this.fileItems.elementAt(index);
               if (item.mediaType.equals("voicemessage")) {
                  String[] names = new String[]{item.displayName, item.address};
                  super.manager.showDialog(7, null, AppController.getString((short)707, names), this);
               } else {
                  super.manager.showDialog(7, null, AppController.getString((short)350, item.fileName), this);
               }
            }
         }
         break;
      case 30:
         // A null right hint, left by a failed camera set-up, disables the shutter here.
         if (super.rightHint != null) {
            this.takePicture();
         }
         break;
      case 31: {
         String caption = null;
         String baseName = "NIM" + System.currentTimeMillis();
         // Outside avatar mode the typed name must be non-blank and a valid file name, and each
         // failure shows a message and stays in state 31; avatar mode keeps the time-based default
         // name and no caption.
         if (!super.manager.avatarMode) {
            if (TextUtil.isBlank(this.nameField.getText())) {
               super.manager.showMessage(AppController.getString((short)308), true, false);
               break;
            }

            if (!TextUtil.isValidFileName(this.nameField.getText())) {
               super.manager.showMessage(AppController.getString((short)309), true, false);
               break;
            }

            baseName = this.nameField.getText();
            caption = this.captionField.getText();
         }

         // An empty or null snapshot encoding setting falls back to the current encoding, and the
         // extension follows from whichever is used: a name "beach" becomes "beach." followed by
         // that extension.
         String encoding = AppController.getSettings().snapshotEncoding;
         if (encoding == null || encoding.equals("")) {
            encoding = MediaHelper.currentEncoding();
         }

         String extension = MediaHelper.getImageExtension(encoding);
         String fileName = baseName + "." + extension;
         // The size is passed as the decimal string of the byte count, so 20480 captured bytes
         // give "20480".
         this.currentItem = new AccountInfo(fileName, false, null, "" + this.data.length, caption);
         this.startSend();
         break;
      }
      case 40: {
         // The name is built from the clock, so a clock reading of 1000 gives "VM1000J.amr".
         String fileName = "VM" + System.currentTimeMillis() + "J.amr";
         this.currentItem = new AccountInfo(fileName, false, null, "" + this.data.length, null);
         this.startSend();
         break;
      }
      case 41:
         this.startTimedPlayback();
         break;
      case 50:
         if (this.rosterList != null) {
            int selectedCount = this.rosterList.countChecked();
            // With nothing checked a message is shown and the state stays 50.
            if (selectedCount == 0) {
               super.manager.showMessage(AppController.getString((short)266), true, false);
               break;
            }

            // Forwarding from an opened file sends currentItem; otherwise the item selected in the
            // list is sent.
            if (this.pendingState == 10 || this.pendingState == 11 || this.pendingState == 12) {
               this.sendToSelected(selectedCount, this.currentItem);
               break;
            }

            if (this.itemList != null) {
               int index = this.itemList.getSelected();
               if (this.fileItems != null && this.fileItems.size() > 0 && index != -1) {
                  this.sendToSelected(selectedCount, (AccountInfo)this.fileItems.elementAt(index));
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * The first switch sets the hint texts for the state; the second builds the screen's items.
    */
   public void populateItems() {
      switch(this.state) {
      case 0:
         if (!this.topLevel) {
            super.setRightHint(AppController.getString((short)6));
         } else {
            super.setRightHint(null);
         }

         super.setLeftHint(AppController.getString((short)14));
         break;
      case 2:
         super.setRightHint(AppController.getString((short)74));
         super.setLeftHint(AppController.getString((short)14));
         break;
      case 3:
         super.setRightHint(AppController.getString((short)58));
         super.setLeftHint(AppController.getString((short)14));
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
         super.setRightHint(null);
         super.setLeftHint(AppController.getString((short)6));
         break;
      case 20:
      case 21:
         // The right hint appears only when the list has entries, which matches the checks
         // onRightSoftKey makes before offering a delete.
         if (this.fileItems != null && this.fileItems.size() > 0) {
            super.setRightHint(AppController.getString((short)28));
         }

         super.setLeftHint(AppController.getString((short)6));
         break;
      case 30:
         super.setRightHint(AppController.getString((short)89));
         super.setLeftHint(AppController.getString((short)6));
         break;
      case 31:
         if (super.manager.avatarMode) {
            super.setRightHint(AppController.getString((short)58));
         } else {
            super.setRightHint(AppController.getString((short)74));
         }

         super.setLeftHint(AppController.getString((short)14));
         break;
      case 40:
         super.setRightHint(AppController.getString((short)74));
         super.setLeftHint(AppController.getString((short)14));
         break;
      case 41:
         super.setRightHint(AppController.getString((short)53));
         super.setLeftHint(AppController.getString((short)14));
         break;
      case 50:
         super.setRightHint(AppController.getString((short)74));
         super.setLeftHint(AppController.getString((short)6));
         break;
      case 51:
         super.setRightHint(null);
         super.setLeftHint(AppController.getString((short)6));
         break;
      default:
         break;
      }

      switch(this.state) {
      case 0:
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)449)));
         if (!this.topLevel) {
            // The ".." row is added first, which is why onFireKey subtracts one from the row
            // index.
            super.addItem(new CheckItem(0, 20, 1, 0, 2, 2, this, super.mainFont, null, null, null, ".."));
         }

         if (this.fileItems != null) {
            for(int i = 0; i < this.fileItems.size(); ++i) {
               AccountInfo item = (AccountInfo)this.fileItems.elementAt(i);
               super.addItem(new CheckItem(0, 20, 1, 0, 2, 2, this, super.mainFont, null, null, null, item.fileName));
            }
         }
         break;
      case 2: {
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)753)));
         super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, AppController.getString((short)306, this.currentItem.fileName), super.mainFont));
         // Size is shown in whole kilobytes by integer division, so 2500 bytes show as "2".
         String sizeText = Long.toString(this.currentItem.sizeBytes / 1024L);
         super.addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)310, sizeText), super.mainFont));
         super.addItem(new LabelItem(0, 20, 8, 0, 2, 2, this, AppController.getString((short)299), super.mainFont));
         this.captionField = new TextInputItem(0, 20, 4, 0, 2, 2, this, super.mainFont, TextField.NON_PREDICTIVE, 200, AppController.getString((short)298), super.boldFont);
         super.addItem(this.captionField);
         super.addItem(new LabelItem(0, 20, 8, 2, 2, 2, this, AppController.getString((short)327), super.mainFont));
         break;
      }
      case 3: {
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)788)));
         super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, AppController.getString((short)306, this.currentItem.fileName), super.mainFont));
         String sizeText = Long.toString(this.currentItem.sizeBytes / 1024L);
         super.addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)310, sizeText), super.mainFont));
         break;
      }
      case 10:
      case 11:
      case 12: {
         String sender = "";
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)747)));
         // The sender is the jid only when the display name is not blank; a null jid is turned
         // into "" so the equals calls below are safe.
         if (!TextUtil.isBlank(this.currentItem.displayName)) {
            sender = this.currentItem.getJid();
         }

         if (sender != null) {
            if (sender.equals("")) {
               sender = "";
            }
         } else {
            sender = "";
         }

         // When there is no sender line, the file-name line takes the top spacing of 6 instead;
         // states 11 and 12 always show a sender line, worded with string 304.
         int offset = 0;
         if (this.state != 11 && this.state != 12) {
            if (!sender.equals("")) {
               super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, AppController.getString((short)314) + " " + sender, super.mainFont));
            } else {
               offset = 6;
            }
         } else {
            String senderText = AppController.getString((short)304, sender);
            super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, senderText, super.mainFont));
         }

         super.addItem(new LabelItem(0, 20, offset, 0, 2, 2, this, AppController.getString((short)306, this.currentItem.fileName), super.mainFont));
         String sizeText = Long.toString(this.currentItem.sizeBytes / 1024L);
         super.addItem(new LabelItem(0, 20, 0, 0, 2, 2, this, AppController.getString((short)310, sizeText), super.mainFont));
         if (this.currentItem.caption != null && !this.currentItem.caption.equals("")) {
            super.addItem(new LabelItem(0, 20, 0, 0, 2, 2, this, AppController.getString((short)298) + ": " + this.currentItem.caption, super.mainFont));
         }

         // The buttons are built again on every rebuild, each in an underlined font of the main
         // face and size, and are all marked selected.
         this.downloadButton = new CheckItem(0, 20, 4, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)446));
         this.downloadButton.setSelected(true);
         super.addItem(this.downloadButton);
         this.forwardButton = new CheckItem(0, 20, 0, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)450));
         this.forwardButton.setSelected(true);
         super.addItem(this.forwardButton);
         this.deleteButton = new CheckItem(0, 20, 0, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)439));
         this.deleteButton.setSelected(true);
         super.addItem(this.deleteButton);
         super.addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)326), super.mainFont));
         break;
      }
      case 13:
      case 14:
      case 15: {
         // Saved on every rebuild, so playback from state 42 returns to whichever voice state was
         // built last.
         this.returnState = this.state;
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)748)));
         String sender = "";
         if (!TextUtil.isBlank(this.currentItem.displayName)) {
            sender = this.currentItem.getJid();
         }

         if (sender != null) {
            if (sender.equals("")) {
               sender = "";
            }
         } else {
            sender = "";
         }

         int offset = 0;
         if (!sender.equals("")) {
            super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, AppController.getString((short)314) + " " + sender, super.mainFont));
         } else {
            offset = 6;
         }

         String duration = String.valueOf(this.currentItem.durationSec);
         super.addItem(new LabelItem(0, 20, offset, 0, 2, 2, this, AppController.getString((short)303, duration), super.mainFont));
         super.addItem(new LabelItem(0, 20, 0, 0, 2, 2, this, AppController.getString((short)301, this.currentItem.address), super.mainFont));
         if (this.currentItem.caption != null && !this.currentItem.caption.equals("")) {
            super.addItem(new LabelItem(0, 20, 0, 0, 2, 2, this, AppController.getString((short)298) + ": " + this.currentItem.caption, super.mainFont));
         }

         // The label changes once data holds a download, matching onFireKey, which then plays the
         // bytes without downloading again.
         String playLabel = AppController.getString((short)445);
         if (this.data != null) {
            playLabel = AppController.getString((short)472);
         }

         this.voiceDownloadButton = new CheckItem(0, 20, 4, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, playLabel);
         this.voiceDownloadButton.setSelected(true);
         super.addItem(this.voiceDownloadButton);
         this.voiceDeleteButton = new CheckItem(0, 20, 0, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)439));
         this.voiceDeleteButton.setSelected(true);
         super.addItem(this.voiceDeleteButton);
         super.addItem(new LabelItem(0, 20, 4, 0, 2, 2, this, AppController.getString((short)326), super.mainFont));
         break;
      }
      case 20:
      case 21:
         // data is cleared whenever the list is shown, so opening another voice message cannot
         // play bytes downloaded for an earlier one.
         this.data = null;
         if (this.fileItems != null) {
            super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)751)));
            if (this.icons == null) {
               this.loadIcons();
            }

            String[] labels = new String[this.fileItems.size()];
            String[] hints = new String[this.fileItems.size()];
            int selectedIndex = -1;
            int[] imgIndexes = new int[this.fileItems.size()];

            for(int j = 0; j < this.fileItems.size(); ++j) {
               AccountInfo item = (AccountInfo)this.fileItems.elementAt(j);
               if (item != null) {
                  labels[j] = item.getLabel();
                  if (item.caption != null) {
                     hints[j] = AppController.getString((short)298) + ": " + item.caption;
                  }

                  String mediaType = item.mediaType;
                  // Unknown media types keep -1; the other values index the icons in loadIcons
                  // order (0 image, 1 sound, 2 video, 3 voice).
                  int imgIndex = -1;
                  if (mediaType.equals("audio")) {
                     imgIndex = 1;
                  } else if (mediaType.equals("image")) {
                     imgIndex = 0;
                  } else if (mediaType.equals("video")) {
                     imgIndex = 2;
                  } else if (mediaType.equals("voicemessage")) {
                     imgIndex = 3;
                  }

                  imgIndexes[j] = imgIndex;
                  // Reselects the last opened file by name; when several entries share that name,
                  // the loop leaves the last of them selected.
                  if (this.lastOpenedItem != null && item.fileName.compareTo(this.lastOpenedItem.fileName) == 0) {
                     selectedIndex = j;
                  }
               }
            }

            this.itemList = new ChoiceList(BaseScreen.screenWidth, super.listHeight, 2, this, MediaHelper.loadIcon("file"), this.icons, imgIndexes, super.mainFont);
            this.itemList.setHints(hints);
            this.itemList.setItems(labels);
            super.addItem(this.itemList);
            if (selectedIndex != -1) {
               this.itemList.setSelected(selectedIndex);
               this.itemList.scrollToSelected();
            }
         }
         break;
      case 30:
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)754)));

         try {
            try {
               // The image capture locator is tried first and the video locator is the fallback
               // when creating that player throws.
               player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
               player = Manager.createPlayer("capture://video");
            }

            player.realize();
            this.videoControl = (VideoControl)player.getControl("VideoControl");
            if (this.videoControl != null) {
               super.manager.prepareCamera();
               this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, super.manager.getCanvas());
               int sourceWidth = this.videoControl.getSourceWidth();
               int sourceHeight = this.videoControl.getSourceHeight();

               // scale factors are in thousandths, leaving an 8 pixel margin on each side
               try {
                  // Example with screenWidth 240, listHeight 280 and a 320x240 source: scaleX =
                  // 224*1000/320 = 700 and scaleY = 264*1000/240 = 1100; since 700 < 1000 and 700
                  // < 1100, the display becomes 224x168. The image is only ever shrunk; when both
                  // factors are at least 1000 the source size is kept.
                  int scaleX = (BaseScreen.screenWidth - 16) * 1000 / sourceWidth;
                  int scaleY = (super.listHeight - 16) * 1000 / sourceHeight;
                  if (scaleX < 1000 || scaleY < 1000) {
                     if (scaleX < scaleY) {
                        this.videoControl.setDisplaySize(sourceWidth * scaleX / 1000, sourceHeight * scaleX / 1000);
                     } else {
                        this.videoControl.setDisplaySize(sourceWidth * scaleY / 1000, sourceHeight * scaleY / 1000);
                     }
                  }
               } catch (MediaException e) {
                  // keep the default display size
               }

               int displayWidth = this.videoControl.getDisplayWidth();
               int displayHeight = this.videoControl.getDisplayHeight();
               // Continuing the example, startX = (240-224)/2 = 8 and startY = listTop +
               // (280-168)/2 = listTop + 56, which centres the preview in the list area.
               int startX = (BaseScreen.screenWidth - displayWidth) / 2;
               int startY = super.listTop + (super.listHeight - displayHeight) / 2;
               this.videoControl.setDisplayLocation(startX, startY);
               if (player != null) {
                  player.start();
               }

               this.videoControl.setVisible(true);
               return;
            }

            // Without a VideoControl, dialog 40 is shown; onScrollChanged then leaves the screen
            // for that dialog in state 30.
            super.manager.showDialog(40, null, AppController.getString((short)318), this);
            return;
         } catch (OutOfMemoryError e) {
            FileTransferEvent.handleOutOfMemory();
            return;
         } catch (Exception e) {
            // Any other failure hides the hint and clears the right hint, which disables both
            // shutter paths (onFireKey and onRightSoftKey), and shows an error label instead of
            // the preview.
            super.hintVisible = false;
            super.addItem(new LabelItem(1, 20, 4, 0, 2, 2, this, AppController.getString((short)318), super.mainFont));
            super.setRightHint(null);
            return;
         }
      case 31:
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)752)));
         // Nothing but the title is added while image is null; in avatar mode the name and caption
         // fields are left out and the hint is hidden.
         if (this.image != null) {
            int centerX = BaseScreen.screenWidth / 2;
            super.addItem(new ImageLabelItem(centerX, 17, 6, 4, 2, 0, this, this.image));
            String sizeText = Long.toString(this.data.length / 1024);
            super.addItem(new LabelItem(0, 20, 6, 0, 2, 2, this, AppController.getString((short)310, sizeText), super.mainFont));
            if (!super.manager.avatarMode) {
               String defaultName = "NIM" + System.currentTimeMillis();
               this.nameField = new TextInputItem(0, 20, 6, 0, 2, 2, this, super.mainFont, TextField.NON_PREDICTIVE, 200, AppController.getString((short)307), super.boldFont);
               this.nameField.setText(defaultName);
               super.addItem(this.nameField);
               super.addItem(new LabelItem(0, 20, 8, 0, 2, 2, this, AppController.getString((short)299), super.mainFont));
               this.captionField = new TextInputItem(0, 20, 4, 0, 2, 2, this, super.mainFont, TextField.NON_PREDICTIVE, 200, AppController.getString((short)298), super.boldFont);
               super.addItem(this.captionField);
               super.addItem(new LabelItem(0, 20, 8, 2, 2, 2, this, AppController.getString((short)327), super.mainFont));
            } else {
               super.hintVisible = false;
            }
         }
         break;
      case 40: {
         // Exactly one recipient shows its display name; any other count shows the generic group
         // label.
         String recipientName = AppController.getString((short)263);
         if (this.recipients.length == 1) {
            recipientName = this.recipients[0].getDisplayName();
         }

         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)727, recipientName)));
         String sizeText = TextUtil.formatSize(TextUtil.toKilobytes(this.data.length));
         String durationText = TextUtil.formatDuration(this.recordingLength);
         String[] details = new String[]{recipientName, durationText, sizeText};
         super.addItem(new LabelItem(0, 20, 10, 0, 2, 2, this, AppController.getString((short)717, details), super.mainFont));
         this.playButton = new CheckItem(0, 20, 0, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)459));
         this.playButton.setSelected(true);
         super.addItem(this.playButton);
         this.recordAgainButton = new CheckItem(0, 20, 0, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, AppController.getString((short)473));
         this.recordAgainButton.setSelected(true);
         super.addItem(this.recordAgainButton);
         break;
      }
      case 41: {
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)724)));
         String playLabel = AppController.getString((short)53);
         super.addItem(new LabelItem(0, 20, 10, 0, 2, 2, this, AppController.getString((short)691, playLabel), super.mainFont));
         this.playButton = new CheckItem(0, 20, 6, 0, 4, 2, this, Font.getFont(super.mainFont.getFace(), Font.STYLE_UNDERLINED, AppController.fontSizeOf(super.mainFont)), null, null, null, playLabel);
         this.playButton.setSelected(true);
         super.addItem(this.playButton);
         break;
      }
      case 50:
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)749)));
         if (this.recipients != null) {
            this.rosterList = new ChoiceList(BaseScreen.screenWidth, super.listHeight, 4, this, 1, super.mainFont);
            super.addItem(this.rosterList);
            this.rosterList.setHeader(AppController.getString((short)313), super.mainFont);
            int recipientCount = this.recipients.length;
            String[] recipientNames = new String[recipientCount];

            for(int i = 0; i < recipientCount; ++i) {
               RosterItem item = this.recipients[i];
               recipientNames[i] = item.getDisplayName();
               // Entries whose protocol differs from the compared string get the protocol name
               // appended in parentheses, as "Ann (Name)".
               if (!item.protocol.equals("quabedor")) {
                  recipientNames[i] = recipientNames[i] + " (" + item.protocolName + ")";
               }
            }

            this.rosterList.setItems(recipientNames);
         }
         break;
      case 51: {
         super.setMessage(TextUtil.formatTitle(super.boldFont, BaseScreen.screenWidth, AppController.getString((short)751)));
         this.loadIcons();
         // The icon indexes follow the row order of typeNames: no icon for "all", then voice,
         // sound, video and image.
         int[] imgIndexes = new int[]{-1, 3, 1, 2, 0};
         this.typeList = new ChoiceList(BaseScreen.screenWidth, super.listHeight, 2, this, MediaHelper.loadIcon("file"), this.icons, imgIndexes, super.mainFont);
         super.addItem(this.typeList);
         String[] typeNames = new String[]{AppController.getString((short)328), AppController.getString((short)94), AppController.getString((short)322), AppController.getString((short)324), AppController.getString((short)323)};
         this.typeList.setItems(typeNames);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Starts a send: picks a progress screen and registers for replies, then sends either a file
    * offer to the recipients or an avatar offer, using a new transaction id.
    */
   private void startSend() {
      boolean voiceMessage = false;
      super.manager.fileSize = this.currentItem.sizeBytes;
      long duration = 0L;
      // Screen 52 is used for a voice recording (40), 77 for the avatar confirm state (3) and 51
      // for every other state, including 31.
      if (this.state != 40) {
         if (this.state != 3) {
            super.manager.setScreen(51, this);
         } else {
            super.manager.setScreen(77, this);
         }
      } else {
         duration = this.recordingLength;
         voiceMessage = true;
         super.manager.setScreen(52, this);
      }

      String caption = null;
      // A fresh id per send lets onStanza ignore replies that belong to an earlier, cancelled
      // send.
      this.transactionId = "" + System.currentTimeMillis();
      AppController.getService().setStanzaListener(this);
      if (this.captionField != null) {
         caption = this.captionField.getText();
      }

      if (!super.manager.avatarMode) {
         // The size is sent as a decimal string and the duration is 0 unless this is a voice
         // recording.
         AppController.getService().sendFiles(this.recipients, this.currentItem.fileName, "" + this.currentItem.sizeBytes, caption, this.transactionId, voiceMessage, duration);
         return;
      }

      // Avatar offers carry no recipients and no caption.
      AppController.getService().sendAvatarOffer(this.currentItem.fileName, "" + this.currentItem.sizeBytes, this.transactionId);
   }

   public void onScrollChanged(int dialogId) {
      // Dialog 1 is ignored.
      if (dialogId != 1) {
         // In opened views every dialog other than 1 leads to the delete; the entry is removed
         // from savedItems only in states 10 and 13, which are the states opened from the list.
         if (this.isOpenedFileState() || this.isVoiceMessageState()) {
            if ((this.state == 10 || this.state == 13) && this.savedItems != null) {
               this.savedItems.removeElementAt(this.openedIndex);
            }

            // The item is captured before restoreState because restoreState sets currentItem to
            // null when the list is left empty: deleting the only entry empties savedItems, so the
            // screen goes back and currentItem becomes null.
            AccountInfo deletedItem = this.currentItem;
            this.restoreState();
            super.manager.showDialog(1, null, AppController.getString((short)360), this);
            AppController.getService().setStanzaListener(this);
            AppController.getService().deleteFile(deletedItem.fileName);
            return;
         }

         if ((this.state == 20 || this.state == 21) && dialogId == 7) {
            if (this.itemList != null) {
               int index = this.itemList.getSelected();
               if (this.fileItems != null && index != -1) {
                  // The entry is removed locally before the delete request is sent, and reset
                  // rebuilds the list without it.
                  AccountInfo item = (AccountInfo)this.fileItems.elementAt(index);
                  this.fileItems.removeElementAt(index);
                  super.manager.showDialog(1, null, AppController.getString((short)360), this);
                  AppController.getService().setStanzaListener(this);
                  AppController.getService().deleteFile(item.fileName);
                  super.reset();
               }
            }
         } else if (this.state == 30 && dialogId == 40) {
            if (this.rootScreen) {
               super.manager.showHome();
               return;
            }

            super.manager.goBack();
         } else if (this.state == 41 && dialogId == 7) {
            // Confirming dialog 7 after timed playback (41) sets the manager's pending flag, and
            // startPlayback checks that flag.
            super.manager.setPending(true, true);
         }
      }

   }

   /** A dialog's dismiss result (BaseScreen routes it to onKeyReleased). */
   public void onKeyReleased(int dialogId) {
      this.onDialogCancel(dialogId);
   }

   public void onDialogCancel(int dialogId) {
      // Dialog 67 is the download progress screen; cancelling it marks the transfer cancelled
      // before resetDownloadState so the partial data is dropped, and it acknowledges the cancel
      // against the last transferId.
      if (dialogId != 67) {
         int current = this.state;
         // The confirm states stop the spinner and, by setting transactionId to "0", make later
         // upload replies mismatch.
         if (current == 2 || current == 3) {
            super.manager.stopSpinner();
            this.transactionId = "0";
            if (this.worker != null) {
               this.worker.setActive(false);
            }
         } else if (current == 10 || current == 13) {
            // Cancelling from states 10 or 13 goes straight back to the list state without
            // restoring savedItems.
            this.state = this.previousState;
            this.updateCommands();
            super.reset();
         } else if (current == 11 || current == 12 || current == 14 || current == 15) {
            this.restoreState();
         } else if (dialogId == 52 || current == 31) {
            this.cancelSend();
         } else if (current == 42 && dialogId == 66 || current == 40 && dialogId == 60 || current == 41 && dialogId == 64) {
            if (player != null && player.getState() == Player.STARTED) {
               this.stopPlayer();
            }

            // stopPlayer does not change state, so this.state still equals current here.
            if (this.state == 42 && dialogId == 66) {
               this.restorePreviousState();
            } else if (this.state == 41 && dialogId == 64) {
               super.manager.showDialog(7, null, AppController.getString((short)694), this);
               return;
            }
         } else if (current == 41 && dialogId == 7) {
            super.manager.dismissDialog();
            return;
         }
      } else {
         this.cancelled = true;
         AppController.getService().sendTransferAck(this.transferId, true);
         this.resetDownloadState();
      }

      // Once dialog 1 is gone the listener is cleared, so late replies no longer reach this
      // screen.
      if (dialogId == 1) {
         AppController.getService().setStanzaListener(null);
      }

      super.manager.refreshDisplay();
   }

   public void onIndexChanged(int dialogId) {
      // States 2, 3, 31 and 40 cancel the send in progress; in state 41 with dialog 64, playback
      // is stopped (or was already released) and dialog 7 is shown.
      if (this.state == 2 || this.state == 3) {
         this.cancelSend();
      }

      if (this.state == 31) {
         this.cancelSend();
      }

      if (this.state != 40) {
         if (this.state == 41 && dialogId == 64) {
            if (this.playing && player != null) {
               this.stopPlayer();
               super.manager.showDialog(7, null, AppController.getString((short)694), this);
               return;
            }

            if (this.playing && player == null) {
               super.manager.showDialog(7, null, AppController.getString((short)694), this);
               return;
            }
         }
      } else {
         this.cancelSend();
      }

      super.manager.refreshDisplay();
   }

   public void playerUpdate(Player source, String event, Object eventData) {
      // Only endOfMedia is handled; the shared player is closed and cleared before the
      // state-specific follow-up.
      if (event.equals("endOfMedia")) {
         if (player != null) {
            player.close();
            player = null;
         }

         this.playing = false;
         // Timed playback asks with dialog 7, voice-message playback returns to its voice state,
         // and recording review only redraws.
         if (this.state == 41) {
            super.manager.showDialog(7, null, AppController.getString((short)694), this);
         } else if (this.state == 42) {
            this.restorePreviousState();
            super.manager.refreshDisplay();
         } else if (this.state == 40) {
            super.manager.refreshDisplay();
         }
      }

   }

   public void showImage(byte[] data) {
      // Turns a captured frame into the review state: the preview is hidden, the state becomes 31
      // and the bytes are decoded into image.
      this.videoControl.setVisible(false);
      // The preview is stopped before the image is shown.
      if (player.getState() == Player.STARTED) {
         try {
            player.stop();
         } catch (MediaException e) {
            // the player is released below anyway
         }
      }

      this.state = 31;
      this.updateCommands();
      this.data = data;
      if (this.data != null) {
         // createImage is called on the caller's thread; the loader thread is then joined, so this
         // method returns only after the loader has finished.
         this.image = Image.createImage(this.data, 0, this.data.length);
         Thread loader = new ImageLoaderThread(this);
         loader.start();

         try {
            loader.join();
         } catch (InterruptedException e) {
         }
      } else {
         // Null data leaves state 31 set but with nothing captured, so populateItems adds only the
         // title.
         super.reset();
         super.manager.refreshDisplay();
      }

      // The camera player is released last, after the frame has been handled.
      this.releasePlayer();
   }

   /**
    * Synchronized because the player slot is static and is also touched from media callbacks; the
    * VideoControl reference is dropped with it.
    */
   public synchronized void releasePlayer() {
      if (player != null) {
         if (player.getState() == Player.STARTED) {
            try {
               player.stop();
            } catch (MediaException e) {
            }
         }

         player.close();
         player = null;
      }

      this.videoControl = null;
   }

   /**
    * Stops and closes the shared player; playing is cleared only when a player existed.
    */
   public void stopPlayer() {
      try {
         if (player != null) {
            player.stop();
            player.close();
            player = null;
            this.playing = false;
         }
      } catch (MediaException e) {
      }

   }

   private void startPlayback() {
      // Playback is skipped while the manager is busy (its pending flag, setPending).
      if (!super.manager.busy) {
         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(this.data);
            // A player left from an earlier playback is closed before the shared one is replaced.
            this.stopPlayer();
            this.playing = true;
            // The recording is decoded as AMR from the in-memory bytes; the listener registration
            // is how playerUpdate receives endOfMedia.
            player = Manager.createPlayer(stream, "audio/amr");
            player.realize();
            player.addPlayerListener(this);
            player.start();
         } catch (IOException e) {
            this.stopPlayer();
            this.playing = false;
            this.handlePlayerException(e);
         } catch (MediaException e) {
            this.stopPlayer();
            this.playing = false;
            this.handlePlayerException(e);
         }

      }
   }

   public void onLeftSoftKey() {
      // Avatar mode is switched off for every state, so leaving this screen never keeps it.
      super.manager.avatarMode = false;
      switch(this.state) {
      case 0:
      case 2:
      case 3:
         // Folder views stop any worker playback before leaving, then go home, to screen 2 for
         // returnMode 1, or back.
         if (this.worker != null) {
            this.worker.stopPlayback();
         }

         if (!this.rootScreen) {
            switch(this.returnMode) {
            case 1:
               super.manager.goToScreen(2);
               break;
            default:
               super.manager.goBack();
            }
         } else {
            super.manager.showHome();
         }
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
         this.restoreState();
         break;
      case 20:
      case 21:
         // From a list, a non-root screen returns to the type filter (51) instead of leaving.
         if (!this.rootScreen) {
            this.state = 51;
            this.updateCommands();
            super.reset();
         } else {
            super.manager.showHome();
         }
         break;
      case 30:
      case 31:
         // The camera player is released before leaving so that the shared slot is free.
         this.releasePlayer();
         if (this.rootScreen) {
            super.manager.showHome();
         } else {
            switch(this.returnMode) {
            case 1:
               super.manager.goToScreen(2);
               break;
            default:
               super.manager.goBack();
            }
         }
         break;
      case 40:
      case 41:
         switch(this.returnMode) {
         case 1:
            super.manager.goToScreen(2);
            break;
         default:
            super.manager.goBack();
         }
         break;
      case 50:
         // Leaving recipient selection returns to the view that opened it.
         this.state = this.pendingState;
         this.updateCommands();
         super.reset();
         break;
      case 51:
         super.manager.goBack();
         break;
      default:
         break;
      }

   }

   public void onError(Exception e) {
      // A SecurityException in camera state leaves the screen and then explains with dialog 40 and
      // string 317; outside camera state it only shows a message.
      if (e instanceof SecurityException && this.state == 30) {
         this.releasePlayer();
         if (!this.rootScreen) {
            super.manager.goBack();
         } else {
            super.manager.showHome();
         }

         super.manager.showDialog(40, null, AppController.getString((short)317), this);
      } else if (e instanceof SecurityException) {
         super.manager.showMessage(AppController.getString((short)320), false, false);
      } else if (this.state == 2 || this.state == 3) {
         super.manager.stopSpinner();
         if (this.worker != null) {
            this.worker.stopPlayback();
         }

         super.manager.refreshDisplay();
      } else if (this.state == 30) {
         this.releasePlayer();
         super.manager.showDialog(40, null, AppController.getString((short)300), this);
      } else {
         super.manager.showMessage(AppController.getString((short)296), true, false);
      }

   }

   /**
    * Recording review and voice-message playback report IO and media failures with different
    * messages; timed playback shows dialog 7; other states show nothing.
    */
   private void handlePlayerException(Exception e) {
      switch(this.state) {
      case 40:
      case 42:
         if (e instanceof IOException) {
            super.manager.showMessage(AppController.getString((short)710), true, false);
         } else if (e instanceof MediaException) {
            super.manager.showMessage(AppController.getString((short)708), true, false);
         }
         break;
      case 41:
         if (this.state == 41) {
            super.manager.showDialog(7, null, AppController.getString((short)694), this);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Compacts the checked rows into a contact array: flags {true, false, true} with a count of 2
    * give recipients[0] and recipients[2]. The count must equal the number of true flags, and rows
    * must line up with recipients, as populateItems builds them for state 50.
    */
   private void sendToSelected(int checkedCount, AccountInfo item) {
      boolean[] checkedItems = this.rosterList.getChecked();
      RosterItem[] contacts = new RosterItem[checkedCount];
      int j = 0;

      for(int i = 0; i < checkedItems.length; ++i) {
         if (checkedItems[i]) {
            contacts[j] = this.recipients[i];
            ++j;
         }
      }

      // With a null item nothing is sent and the state stays 50.
      if (item != null) {
         this.state = this.pendingState;
         this.updateCommands();
         super.reset();
         super.manager.showDialog(1, null, AppController.getString((short)362), this);
         AppController.getService().setStanzaListener(this);
         AppController.getService().forwardFiles(contacts, item.fileName);
      }

   }

   /**
    * Leaves an opened view the way it was entered: back to the saved list (10, 13), back to the
    * source list at sourceIndex (11, 14), or back to the previous screen (12, 15).
    */
   private void restoreState() {
      int current = this.state;
      if (current == 10 || current == 13) {
         this.fileItems = this.savedItems;
         // An empty or missing list clears the item and the list and goes back instead of showing
         // an empty list.
         if (this.fileItems == null || this.fileItems.size() <= 0) {
            this.currentItem = null;
            this.fileItems = null;
            super.manager.goBack();
            return;
         }

         this.state = this.previousState;
         this.updateCommands();
         super.reset();
      } else if (current == 11 || current == 14) {
         // sourceIndex stays -1 unless the four-argument constructor set it, which reports error
         // 8.
         if (this.sourceIndex == -1) {
            super.manager.showErrorCode(8);
            return;
         }

         super.manager.selectItem(this.sourceIndex, this.sourceList);
      } else if (current == 12 || current == 15) {
         super.manager.goBack();
      }

   }

   /**
    * States 32 and 1 are entry forms of camera (30) and folder browsing (0) that also set
    * rootScreen.
    */
   public AttachmentScreen(int initialState, AccountInfo fileItem) {
      this.lastOpenedItem = null;
      this.sourceList = null;
      this.sourceIndex = -1;
      this.rootScreen = false;
      this.recordingLength = 0L;
      this.lastChunkIndex = '\uffff';
      this.dataBuffer = null;
      this.chunkSize = 0L;
      this.sentChunks = 0;
      this.sendThread = null;
      this.playing = false;
      this.cancelled = false;
      this.transferId = "NFTGIBBF";
      this.playbackSeconds = 0;
      this.progressTimer = null;
      this.returnMode = -1;
      this.state = initialState;
      this.currentItem = fileItem;
      if (this.state == 32) {
         this.state = 30;
         this.rootScreen = true;
      }

      if (this.state == 1) {
         this.state = 0;
         this.rootScreen = true;
      }

      this.updateCommands();
      super.hintVisible = true;
   }

   /**
    * Same start-up as the two-argument form, but with a list, a top-level flag and recipients
    * instead of a current item.
    */
   public AttachmentScreen(int initialState, Vector items, boolean topLevel, RosterItem[] recipients) {
      this.lastOpenedItem = null;
      this.sourceList = null;
      this.sourceIndex = -1;
      this.rootScreen = false;
      this.recordingLength = 0L;
      this.lastChunkIndex = '\uffff';
      this.dataBuffer = null;
      this.chunkSize = 0L;
      this.sentChunks = 0;
      this.sendThread = null;
      this.playing = false;
      this.cancelled = false;
      this.transferId = "NFTGIBBF";
      this.playbackSeconds = 0;
      this.progressTimer = null;
      this.returnMode = -1;
      this.state = initialState;
      this.fileItems = items;
      this.topLevel = topLevel;
      this.recipients = recipients;
      if (this.state == 32) {
         this.state = 30;
         this.rootScreen = true;
      }

      if (this.state == 1) {
         this.state = 0;
         this.rootScreen = true;
      }

      this.updateCommands();
      super.hintVisible = true;
   }

   /**
    * Unlike the other constructors, this one does not map states 1 and 32, so rootScreen stays
    * false; it is the only one that sets returnMode.
    */
   public AttachmentScreen(int initialState, Vector items, boolean topLevel, RosterItem[] recipients, int returnMode) {
      this.lastOpenedItem = null;
      this.sourceList = null;
      this.sourceIndex = -1;
      this.rootScreen = false;
      this.recordingLength = 0L;
      this.lastChunkIndex = '\uffff';
      this.dataBuffer = null;
      this.chunkSize = 0L;
      this.sentChunks = 0;
      this.sendThread = null;
      this.playing = false;
      this.cancelled = false;
      this.transferId = "NFTGIBBF";
      this.playbackSeconds = 0;
      this.progressTimer = null;
      this.returnMode = -1;
      this.state = initialState;
      this.fileItems = items;
      this.recipients = recipients;
      this.returnMode = returnMode;
      this.topLevel = topLevel;
      this.updateCommands();
      super.hintVisible = true;
   }

   /**
    * Builds a screen from a list without recipients; the entry states 1 and 32 are mapped as in
    * the first constructor.
    */
   public AttachmentScreen(int initialState, Vector items, boolean topLevel) {
      this.lastOpenedItem = null;
      this.sourceList = null;
      this.sourceIndex = -1;
      this.rootScreen = false;
      this.recordingLength = 0L;
      this.lastChunkIndex = '\uffff';
      this.dataBuffer = null;
      this.chunkSize = 0L;
      this.sentChunks = 0;
      this.sendThread = null;
      this.playing = false;
      this.cancelled = false;
      this.transferId = "NFTGIBBF";
      this.playbackSeconds = 0;
      this.progressTimer = null;
      this.returnMode = -1;
      this.state = initialState;
      this.fileItems = items;
      this.topLevel = topLevel;
      this.updateCommands();
      super.hintVisible = true;
   }

   /**
    * Ends a download: a transfer that was not cancelled and has both a started thread and a buffer
    * becomes data, while a cancelled one leaves data null. All counters and sendWaiting are then
    * cleared, ready for the next transfer.
    */
   private void resetDownloadState() {
      try {
         if (!this.cancelled) {
            if (this.sendThread != null && this.dataBuffer != null) {
               // The buffer holds one char per byte, so latin1 turns it back into the original
               // bytes.
               this.data = latin1(this.dataBuffer.toString());
            }
         } else {
            this.data = null;
         }

         this.lastChunkIndex = '\uffff';
         sendWaiting = false;
         this.dataBuffer = null;
         this.chunkSize = 0L;
         this.sentChunks = 0;
         this.sendThread = null;
         this.playing = false;
      } catch (OutOfMemoryError e) {
         FileTransferEvent.handleOutOfMemory();
      }

   }

   private void playVoiceMessage() {
      // Does nothing while playing. State 42 is set before the data check, so without data
      // restorePreviousState returns to the voice state at once.
      if (!this.playing) {
         this.state = 42;
         if (this.data != null) {
            this.startPlayback();
            RosterItem contact = new RosterItem(this.currentItem.getJid(), null, null, null, 0, null);
            super.manager.showDialog(66, contact, null, this);
            // The duration in seconds is copied for ProgressTimer before the timer thread starts.
            this.playbackSeconds = this.currentItem.durationSec;
            this.progressTimer = new ProgressTimer(this);
            this.progressTimer.start();
            return;
         }

         this.restorePreviousState();
         super.manager.refreshDisplay();
      }

   }

   public void showList(int listType, Vector itemVector) {
      boolean isTopLevel = false;
      // List type 3 marks the top level; any other type shows a ".." row.
      if (listType == 3) {
         isTopLevel = true;
      }

      this.state = 0;
      this.updateCommands();
      this.fileItems = itemVector;
      if (!isTopLevel) {
         this.topLevel = false;
      } else {
         this.topLevel = true;
      }

      super.reset();
      super.manager.refreshDisplay();
   }

   /**
    * Shows the chosen file for confirmation: state 3 in avatar mode, state 2 otherwise.
    */
   public void openItem(int listType, AccountInfo fileItem) {
      this.currentItem = fileItem;
      if (super.manager.avatarMode) {
         this.state = 3;
      } else {
         this.state = 2;
      }

      this.updateCommands();
      super.reset();
      super.manager.refreshDisplay();
   }

   private void restorePreviousState() {
      // Only valid after a voice state has been built, since returnState is set in populateItems.
      this.state = this.returnState;
      this.updateCommands();
      super.reset();
   }

   public void onPause() {
      // The manager is put into loading mode and any worker playback is stopped.
      super.manager.setLoading(true);
      if (this.worker != null) {
         this.worker.stopPlayback();
      }

   }

   /**
    * Stops the spinner, invalidates replies for the current transaction by setting its id to "0",
    * and deactivates the worker.
    */
   private void cancelSend() {
      super.manager.stopSpinner();
      this.transactionId = "0";
      if (this.worker != null) {
         this.worker.setActive(false);
      }

   }

   public synchronized void onClose() {
      // onClose and onBack change listHeight by the same scroll offset in opposite directions:
      // with height 200 and offset 40, onBack gives 160 and onClose brings it back to 200.
      super.listHeight += super.scrollBar.getScrollOffset();
      if (this.rosterList != null) {
         this.rosterList.setViewHeight(super.listHeight);
         this.rosterList.setScrollY(0);
         this.rosterList.scrollToSelected();
      }

   }

   public synchronized void onBack() {
      super.listHeight -= super.scrollBar.getScrollOffset();
      if (this.rosterList != null) {
         this.rosterList.setViewHeight(super.listHeight);
      }

   }

   private void loadIcons() {
      // Loaded once; the order fixes the icon indexes used by populateItems.
      if (this.icons == null) {
         this.icons = new Image[4];
         this.icons[0] = MediaHelper.loadIcon("filesimage");
         this.icons[1] = MediaHelper.loadIcon("filessound");
         this.icons[2] = MediaHelper.loadIcon("filesvideo");
         this.icons[3] = MediaHelper.loadIcon("filesvoice");
      }

   }

   private void navigateFolder() {
      // Below the root the parent folder is listed through the worker; at the root the worker's
      // goUp is used instead.
      if (!this.worker.isRoot()) {
         this.worker.openPath("..");
         this.worker.load();
         return;
      }

      this.worker.goUp();
   }

   private void updateCommands() {
      // Only recipient selection (50) shows the bar, created on first use; every other state hides
      // it if it exists.
      switch(this.state) {
      case 50:
         if (super.scrollBar == null) {
            super.scrollBar = new AppController(1, super.mainFont, super.bottomBarHeight, this);
         }

         super.scrollBar.setVisible(true);
         break;
      default:
         if (super.scrollBar != null) {
            super.scrollBar.setVisible(false);
         }
      }

   }

   protected int getScrollOffset() {
      // The list states report their own list's offset, or 0 when that list was never built; other
      // states use the base screen's value.
      switch(this.state) {
      case 20:
      case 21:
         if (this.itemList != null) {
            return this.itemList.getScrollOffset();
         }
         break;
      case 51:
         if (this.typeList != null) {
            return this.typeList.getScrollOffset();
         }
         break;
      case 50:
         if (this.rosterList != null) {
            return this.rosterList.getScrollOffset();
         }
         break;
      default:
         return super.getScrollOffset();
      }

      return 0;
   }

   protected int getContentHeight() {
      // Mirrors getScrollOffset for the content height.
      switch(this.state) {
      case 20:
      case 21:
         if (this.itemList != null) {
            return this.itemList.getContentHeight();
         }
         break;
      case 51:
         if (this.typeList != null) {
            return this.typeList.getContentHeight();
         }
         break;
      case 50:
         if (this.rosterList != null) {
            return this.rosterList.getContentHeight();
         }
         break;
      default:
         return super.getContentHeight();
      }

      return 0;
   }

   private boolean isVoiceMessageState() {
      return this.state == 13 || this.state == 14 || this.state == 15;
   }

   private boolean isOpenedFileState() {
      return this.state == 10 || this.state == 11 || this.state == 12;
   }

   public boolean isCameraState() {
      return this.state == 30;
   }

   public boolean isActive() {
      // False only while a captured image is under review (31).
      return this.state != 31;
   }

   public boolean isDismissable() {
      // True for the opened, list, recipient and filter states; false for folder, confirm, camera
      // and recording states.
      switch(this.state) {
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 20:
      case 21:
      case 50:
      case 51:
         return true;
      default:
         return false;
      }
   }

   public boolean isNotCameraState() {
      switch(this.state) {
      case 30:
         return false;
      default:
         return true;
      }
   }

   public synchronized void onCommand(String command) {
      // Finds the command text among the numbered roster entries and moves the selection there;
      // text that matches none is ignored.
      if (this.rosterList != null) {
         String[] items = this.rosterList.getNumberedItems();
         if (items != null) {
            int hit = TextUtil.indexOfString(items, command);
            if (hit != -1) {
               this.rosterList.setSelected(hit);
               this.rosterList.scrollToSelected();
               super.manager.refreshList();
            }
         }
      }

   }

   private void takePicture() {
      // A fresh worker is bound to the current VideoControl each time, after the progress dialog
      // 79 is shown.
      super.manager.showDialog(79, null, AppController.getString((short)319), this);
      this.worker = new PhoneWorker(this);
      this.worker.setManager(super.manager);
      this.worker.setPlayer(this.videoControl);
   }

   private void startTimedPlayback() {
      // The timed playback dialog 64 closes after 5000 ms.
      this.startPlayback();
      super.manager.setTimeout(5000L);
      super.manager.showDialog(64, null, null, this);
   }

   public void onShow() {
   }

   public void onData(byte[] bytes, long length) {
   }

   public void paintContent(Graphics g) {
   }

   public void onConnectionsLoaded(Bookmark[] items) {
   }

   public void onDialogClosed(MenuItem dialog) {
   }

   public void onElement(XmlElement element) {
   }

   public void onErrorFlag(Exception e, boolean last) {
   }

   /**
    * Adds the source list and row used by restoreState for states 11 and 14.
    */
   public AttachmentScreen(int initialState, AccountInfo fileItem, FileTransferEvent list, int selectedIndex) {
      this(initialState, fileItem);
      this.sourceList = list;
      this.sourceIndex = selectedIndex;
   }

   public void setRecordingLength(long length) {
      this.recordingLength = length;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public boolean isPlaying() {
      return this.playing;
   }

   /*
    * Upload job. PhoneWorker reads the file (or takes the captured data) once the server has
    * accepted the upload, and queues it here as Base64 chunks of 4096 bytes; UploadThread sends
    * the queue through the uploader and calls finishUpload after the last chunk.
    */
   /** The progress screen of the running transfer or playback; set by RosterActionScreen. */
   static RosterActionScreen progressScreen;
   /** True while an accepted upload may send its chunks. */
   static boolean ready;
   /**
    * Static copy of the transaction id taken when an upload begins, so it is shared by all
    * instances.
    */
   private static String sessionKey;
   /**
    * Total byte count given to beginUpload; chunkCount is set back to 0 at the same point.
    */
   long totalSize;
   int chunkCount;
   /**
    * Chunks waiting to be sent; its monitor is used for both adding and waking.
    */
   private Vector uploadQueue;
   private UploadThread uploadThread;
   /**
    * Set by endUpload once all data has been queued.
    */
   private boolean transferDone;

   /** Starts a new upload of total bytes for the current file and transaction. */
   synchronized void beginUpload(long total) {
      // Any upload still running is stopped and its queue emptied before the new one's fields are
      // set.
      this.stopUpload();
      this.totalSize = total;
      this.chunkCount = 0;
      this.sentChunks = 0;
      this.transferDone = false;
      this.uploadQueue = new Vector();
      // The session key is fixed from transactionId here, so it must already hold the current
      // send's id.
      sessionKey = this.transactionId;
      ready = true;
      this.uploadThread = new UploadThread(this);
      this.uploadThread.start();
   }

   /** Queues one chunk, once the previous one has been sent, and wakes the upload thread. */
   void queueChunk(String chunk) {
      // Polls every 100 ms until the queue is empty, so at most one chunk waits at a time; the
      // wait ends early once uploadThread is cleared by stopUpload or finishUpload.
      Vector queue = this.uploadQueue;
      while (queue != null && queue.size() > 0 && this.uploadThread != null) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      // Adding and notifying happen under the queue's monitor, which the waiting thread needs;
      // with no queue the chunk is dropped.
      if (queue != null) {
         synchronized(queue) {
            queue.addElement(chunk);
            queue.notify();
         }
      }
   }

   /** Marks the data complete; the upload thread finishes once the queue is empty. */
   void endUpload() {
      // Waits the same way as queueChunk, so that the last chunk has been taken before
      // transferDone is set.
      Vector queue = this.uploadQueue;
      while (queue != null && queue.size() > 0 && this.uploadThread != null) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      this.transferDone = true;
      if (queue != null) {
         synchronized(queue) {
            queue.notify();
         }
      }
   }

   /** Stops a running upload without finishing it. */
   synchronized void stopUpload() {
      // ready is cleared first; the queue is then emptied and notified so a thread waiting on it
      // wakes and can see that it should stop.
      ready = false;
      if (this.uploadThread != null) {
         this.uploadThread.stopRunning();
         this.uploadThread = null;
      }

      Vector queue = this.uploadQueue;
      if (queue != null) {
         synchronized(queue) {
            queue.removeAllElements();
            queue.notify();
         }
      }
   }

   /** Called by UploadThread after the uploader was told the file is complete. */
   public void finishUpload() {
      // Unlike stopUpload, the queue is left as it is.
      ready = false;
      if (this.uploadThread != null) {
         this.uploadThread.stopRunning();
         this.uploadThread = null;
      }
   }

   /**
    * Static accessors that give helper classes the screen's private upload and item state.
    */
   static Vector getPendingQueue(AttachmentScreen screen) {
      return screen.uploadQueue;
   }

   /**
    * Replaces the screen's queue with the one given.
    */
   static void setPendingQueue(AttachmentScreen screen, Vector queue) {
      screen.uploadQueue = queue;
   }

   /**
    * Returns the item being sent or viewed.
    */
   static AccountInfo getCurrentItem(AttachmentScreen screen) {
      return screen.currentItem;
   }

   /**
    * Assumes currentItem is set.
    */
   static String getFileName(AttachmentScreen screen) {
      return screen.currentItem.fileName;
   }

   /** The transfer is addressed by its transaction id. */
   static String getTransactionId(AttachmentScreen screen) {
      return screen.transactionId;
   }

   /**
    * Returns the key captured by the most recent beginUpload, whichever instance made it.
    */
   static String getSessionKey() {
      return sessionKey;
   }

   /** Counts a sent chunk. */
   static void countSentChunk(AttachmentScreen screen) {
      // Adds one to the sent count that beginUpload and resetDownloadState set to 0.
      ++screen.sentChunks;
   }

   /**
    * True only after endUpload; beginUpload sets it back to false.
    */
   static boolean isTransferDone(AttachmentScreen screen) {
      return screen.transferDone;
   }

   // Accessors used by ImageLoaderThread and ProgressTimer.
   static void setHintVisible(AttachmentScreen screen, boolean visible) {
      // Lets another thread show or hide the screen's hint.
      screen.hintVisible = visible;
   }

   /**
    * Returns the shared screen width.
    */
   static int getDisplayWidth() {
      return BaseScreen.screenWidth;
   }

   /**
    * Returns the captured image.
    */
   static Image getImage(AttachmentScreen screen) {
      return screen.image;
   }

   /**
    * Replaces the captured image shown in state 31.
    */
   static void setImage(AttachmentScreen screen, Image img) {
      screen.image = img;
   }

   /**
    * Returns the worker, which may be null until one is created.
    */
   static PhoneWorker getWorker(AttachmentScreen screen) {
      return screen.worker;
   }

   /**
    * Returns whether playback is running.
    */
   static boolean isPlayingStatic(AttachmentScreen screen) {
      return screen.playing;
   }

   /** The playback length in seconds that ProgressTimer counts up to. */
   static int getPlaybackSeconds(AttachmentScreen screen) {
      return screen.playbackSeconds;
   }

   /** The progress bar of the playback dialog. */
   RosterActionScreen getGauge() {
      return progressScreen;
   }

   // PhoneWorkerListener under the names PhoneWorker calls: folder listings, the opened file and the
   // captured image. The "loading" dialog shown before openPath/load goes away with the result.
   public void onConnecting() {
      this.onShow();
   }

   /**
    * Forwards to onPause.
    */
   public void onDisconnected() {
      this.onPause();
   }

   /**
    * Forwards to onData, whose body is empty.
    */
   public void onDataReceived(byte[] bytes, long length) {
      this.onData(bytes, length);
   }

   /**
    * The dialog shown before the load is closed, then the listing replaces the screen as state 0.
    */
   public void onListReceived(int listType, Vector items) {
      super.manager.dismissDialog();
      this.showList(listType, items);
   }

   /**
    * The dialog is closed, then the item opens in a confirm state.
    */
   public void onNodeReceived(int listType, AccountInfo item) {
      super.manager.dismissDialog();
      this.openItem(listType, item);
   }

   /**
    * Forwards to onErrorFlag, whose body is empty.
    */
   public void onErrorWithRetry(Exception e, boolean retry) {
      this.onErrorFlag(e, retry);
   }

   /**
    * Forwards to showImage.
    */
   public void onBytesSent(byte[] data) {
      this.showImage(data);
   }

   /** Bytes as chars one to one (ISO-8859-1), for the download buffer, and back. */
   static String latin1(byte[] bytes) {
      char[] chars = new char[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
         chars[i] = (char) (bytes[i] & 0xFF);
      }
      return new String(chars);
   }

   /**
    * The reverse of the byte form: (byte) of char 255 is -1 again, so every byte survives the
    * round trip.
    */
   static byte[] latin1(String text) {
      byte[] bytes = new byte[text.length()];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) text.charAt(i);
      }
      return bytes;
   }
}
