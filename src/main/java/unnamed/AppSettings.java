/*
 * Holds user and connection settings as public fields with no accessors. The no-argument
 * constructor applies the defaults listed on it. The long constructor writes those same defaults
 * and then assigns every parameter. The RosterItem constructor assigns nothing. The no-argument
 * constructor leaves out fields such as chatFontSize, blocked and away, so they start at 0 or
 * false. No constructor sets showPictures, noticeShown or busy.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public class AppSettings {

  /**
   * Defaults: fontSize 70, maxBytes 1600, alert volumes 70 with vibrations 200 (chat) and 800
   * (message), empty strings, version "0.0.0", transport 4, menuFontSize 1, and the notify, sound,
   * vibrate and confirm-exit flags on.
   */
  public AppSettings() {
	this.fontSize=70;
	this.maxBytes=1600;
	this.chatAlertVolume=70;
	this.chatAlertVibration=200;
	this.messageAlertVolume=70;
	this.messageAlertVibration=800;
	this.jid="";
	this.nickname="";
	this.notify=true;
	this.email="";
	this.sound=true;
	this.status="";
	this.transport=4;
	this.menuFontSize=1;
	this.version="0.0.0";
	this.vibrate=true;
	this.snapshotEncoding="";
	this.confirmExit=true;
	this.groupName="";
  }
  public int fontSize;
  public int maxBytes;
  public int chatAlertVolume;
  public int chatAlertVibration;
  public int messageAlertVolume;
  public int messageAlertVibration;
  public String jid;
  public String nickname;
  public boolean notify;
  public boolean blocked;
  public String email;
  public boolean pending;
  public boolean sound;

  public String status;
  public int transport;
  public int menuFontSize;
  /**
   * The no-argument constructor does not set this, so it stays 0 there, while menuFontSize
   * defaults to 1.
   */
  public int chatFontSize;
  public boolean away;
  public boolean dnd;
  public String version;

  public boolean showOffline;
  public boolean saveHistory;
  public boolean autoAway;

  public String snapshotEncoding;

  public boolean showAvatars;
  public boolean showEmoticons;
  public boolean keepAlive;
  public boolean vibrate;
  public boolean hidden;
  public boolean confirmExit;
  public boolean online;
  public boolean visible;
  public boolean autoLogin;
  public boolean fullScreen;
  public String groupName;
  /** Show the contacts' display pictures. */
  public boolean showPictures;
  /** The notice for this version was shown (version holds the version). */
  public boolean noticeShown;
  public boolean busy;
  /**
   * Takes every field except showPictures, noticeShown and busy, which stay false. The parameter
   * list starts with visible and online, which is not the field order.
   */
  public AppSettings(
              boolean visible,
              boolean online,
              int fontSize,
              int maxBytes,
              int chatAlertVolume,
              int chatAlertVibration,
              int messageAlertVolume,
              int messageAlertVibration,
              String jid,
              String nickname,
              boolean notify,
              boolean blocked,
              String email,
              boolean pending,
              boolean sound,
              String status,
              int transport,
              int menuFontSize,
              int chatFontSize,
              boolean away,
              boolean dnd,
              String version,

              boolean showOffline,
              boolean saveHistory,
              boolean autoAway,

              String snapshotEncoding,

              boolean showAvatars,
              boolean showEmoticons,
              boolean keepAlive,
              boolean vibrate,
              boolean hidden,
              boolean confirmExit,

			  String groupName) {
	  // Every field given a default here is also a parameter and is overwritten below, so the
	  // result depends only on the arguments. Passing null for jid, for example, leaves jid null
	  // rather than the empty default.
	  this.fontSize=70;
	 this.maxBytes=1600;
	 this.chatAlertVolume=70;
	 this.chatAlertVibration=200;
	 this.messageAlertVolume=70;
	 this.messageAlertVibration=800;
	 this.jid="";
	 this.nickname="";
	 this.notify=true;
	 this.email="";
	 this.sound=true;
	 this.status="";
	 this.transport=4;
	 this.menuFontSize=1;
	 this.version="0.0.0";
	 this.vibrate=true;
	 this.snapshotEncoding="";
	 this.confirmExit=true;
	 this.groupName="";

    this.visible = visible;
    this.online = online;
    this.fontSize = fontSize;
    this.maxBytes = maxBytes;
    this.chatAlertVolume = chatAlertVolume;
    this.chatAlertVibration = chatAlertVibration;
    this.messageAlertVolume = messageAlertVolume;
    this.messageAlertVibration = messageAlertVibration;
    this.jid = jid;
    this.nickname = nickname;
    this.notify = notify;
    this.blocked = blocked;
    this.email = email;
    this.pending = pending;
    this.sound = sound;
    this.status = status;
    this.transport = transport;
    this.menuFontSize = menuFontSize;
    this.chatFontSize = chatFontSize;
    this.away = away;
    this.dnd = dnd;
    this.version = version;
    this.showOffline = showOffline;
    this.saveHistory = saveHistory;
    this.autoAway = autoAway;
    this.snapshotEncoding = snapshotEncoding;
    this.showAvatars = showAvatars;
    this.showEmoticons = showEmoticons;
    this.keepAlive = keepAlive;
    this.vibrate = vibrate;
    this.hidden = hidden;
    this.confirmExit = confirmExit;
    this.groupName = groupName;
  }
  
 
  /**
   * The body is empty, so the item is never read and no default is applied. Every int is 0, every
   * boolean false and every String null, e.g. fontSize 0 and version null instead of 70 and
   * "0.0.0".
   */
  public AppSettings(RosterItem item) {
  }


 
}
