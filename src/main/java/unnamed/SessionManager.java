/*
 * Runs the client side of an XMPP session: each outgoing stanza is built by an AppController2
 * factory method and passed through sendPacket, which writes it to the socket stream (transport 1)
 * or the BOSH client (transport 2), or parks it in pendingQueue until flushPendingQueue runs.
 * Incoming elements enter through processElement and handlePacket. handleLogin sees each one first
 * and consumes the steps of the login sequence. The remaining elements are dispatched by kind: iq
 * stanzas by type code, messages by message type, presence to AppController, and anything else is
 * checked for stream features. Nearly all state is static, so every instance shares the
 * connections, listeners, the paused, connecting and pendingAuth flags, and loginStep. The
 * constructor must run before any send, because it creates pendingQueue and the reconnector and
 * stores the controller and listener.
 */
package unnamed;

import com.quabedor.Quabedor;
import com.quabedor.controller.datatypes.RosterItem;

import java.util.Vector;

public class SessionManager {

    /**
     * Built once when the class loads from the bound 10000 and the current time, so every ping of
     * one run carries the same id (sendPing passes it).
     */
    public static final String clientId  = new StringBuffer(32)
                                                .append("Messenger_MIDP")
                                                .append(TextUtil.randomSuffix(10000,
                                                                          System.currentTimeMillis()))
                                                .toString();

    /**
     * Stanzas that could not be written; created by the constructor, so sendPacket needs a
     * constructed session. flushPendingQueue drains it from the front.
     */
    private static Vector pendingQueue;
    /**
     * The controller that receives dispatched iq results, messages and room events; set by the
     * constructor and shared by all instances.
     */
    private static AppController2 chatController;
    /**
     * Socket stream for transport 1; connectSession halts and replaces it. sendPacket queues
     * stanzas while it is null.
     */
    private static XmppStream xmppConnection;
    /**
     * Started by retryConnection to make a new attempt; sendIdleTimer clears its delay.
     */
    private static Bookmark reconnector;
    /**
     * BOSH client for transport 2, created and started by connectSession; sendPacket,
     * requestRefresh and shutdown use it only when transport is 2.
     */
    private static AccountInfo boshConnection;
    private static SessionEventListener sessionEventListener;
    /**
     * The single screen-level listener for stanzas that no branch of handlePacket takes;
     * onLoggedIn clears it, and each of the set methods replaces it.
     */
    private static StanzaListener packetListener;
    private static ConnectionCallback connectionListener;
    /**
     * Despite the name, true means the stream is ready: onStreamReady sets it, while shutdown, a
     * failed send and onConnectionError clear it. isReady returns it, and connectSession and
     * retryConnection do nothing more while it is set.
     */
    private static boolean paused;
    /**
     * Stanza counter read by nextId; it starts at 1 and can be reset by setIdCounter.
     */
    private static int idCounter = 1;
    /**
     * True while connectSession is running an attempt; onConnectionError uses it to choose between
     * retrying and reporting a lost connection.
     */
    private static boolean connecting;
    /**
     * Gate for the BOSH path of sendPacket: until it is set, only pre-session stanzas go out. SASL
     * success, a session-established element and onLoggedIn set it; connectSession clears it.
     */
    private static boolean pendingAuth;

    /**
     * serverDomain is used for room JIDs, component checks, digest auth and BOSH; serverHost is
     * the socket target, reached on port 5222; boshUrl is used only for transport 2.
     */
    private static String serverDomain = AppController2.XMPP_DOMAIN;
    private static String serverHost = "o.chat.example";
    private static String boshUrl = "http://bosh.chat.example:80/http-bind/";

    /**
     * When true, stream features alone make the stream ready, and onConnectionError reports the
     * connection as up whatever error it is given; shutdown resets it.
     */
    public static boolean forceTls = false;

    public static String voiceFeature = "voice-v1";
    public static String wapFeature = "quabedor-wap";
    public static String windowsFeature = "quabedor-windows";
    public static String midpFeature = "quabedor-midp";
    public static String groupChatFeature = "groupchat-v1";
    public static String voiceRelayFeature = "voice-rp-v1";
    public static String webFeature = "quabedor-web";
    public static String pcFeature = "quabedor-pc";
    public static String mobileFeature = "quabedor-mobile";
    public static String gpsFeature = "gps-v1";

    public static String midpCapabilities = "quabedor-midp groupchat-v1";

    /**
     * Unlike the rest of the state this field belongs to the instance: 1 selects the socket and 2
     * selects BOSH. sendPacket, shutdown and requestRefresh choose their path by it, and connect()
     * resets it to 1.
     */
    private int transport = 1;

    /**
     * Post-increment, so it returns the current value and then advances: with a fresh counter the
     * first call returns 1 and the next returns 2.
     */
    static int nextId() {
        return idCounter++;
    }

    /**
     * Like every send method here, this relies on sendPacket, which drops a null stanza silently
     * and otherwise writes or queues it according to transport and connection state.
     */
    public void sendAddContact(String contactJid, String nickname) {
        XmlElement stanza = AppController2.addContact(contactJid, nickname);
        sendPacket(stanza);
    }

    public void sendRemoveContact(String contactJid, String groupName) {
        sendPacket(AppController2.removeContact(contactJid, groupName));
    }

    public void sendRenameContact(String contactJid, String newName) {
        sendPacket(AppController2.renameContact(contactJid, newName));
    }

    public void sendAuthRequest(String contactJid, String accountJid) {
        sendPacket(AppController2.authRequest(contactJid, accountJid));
    }

    public void sendSubscriptionReply(String contactJid, String accountJid) {
        sendPacket(AppController2.subscriptionReply(contactJid, accountJid));
    }

    public void linkContacts(RosterItem[] items, RosterItem target) {
        sendPacket(AppController2.rosterUpdate(items, target));
    }

    public void forwardFiles(RosterItem[] items, String name) {
        sendPacket(AppController2.fileForward(items, name));
    }

    public void sendBlockContact(String contactJid, String accountJid) {
        sendPacket(AppController2.blockContact(contactJid, accountJid));
    }

    public void sendUnblockContact(String contactJid, String accountJid) {
        sendPacket(AppController2.unblockContact(contactJid, accountJid));
    }

    /**
     * Sends one invite per member, in array order, and each target is lower-cased by
     * sendGroupInvite; an empty array sends nothing.
     */
    public void addToGroup(String groupId, String[] members) {
        for (int i = 0; i < members.length; i++)
            sendGroupInvite(members[i], groupId);
    }

    /**
     * The sender is the current account JID, read at call time, so sends made before an account is
     * active get whatever AppController returns then.
     */
    public void sendPresenceTo(String status, String toJid) {
        String accountJid = AppController.getAccountJid();
        XmlElement stanza = AppController2.presenceTo(accountJid, toJid, status);
        sendPacket(stanza);
    }

    public void sendReceivedReceipt(String messageId, String toJid) {
        String accountJid = AppController.getAccountJid();
        XmlElement stanza = AppController2.receivedReceipt(messageId, accountJid, toJid);
        sendPacket(stanza);
    }

    public void sendChatState(String messageId, String toJid) {
        String accountJid = AppController.getAccountJid();
        XmlElement stanza = AppController2.chatState(messageId, accountJid, toJid);
        sendPacket(stanza);
    }

    public void sendContactQuery(ContactDetails contact, int queryType) {
        String accountJid = AppController.getAccountJid();
        sendPacket(AppController2.contactQuery(accountJid, contact, queryType));
    }

    /** Acknowledges a pushed transfer iq by its id: result, or error. */
    public void sendTransferAck(String id, boolean error) {
        sendPacket(AppController2.transferAck(id, error));
    }

    /**
     * Nothing is sent when the controller reports an avatar height of 0 or less; for example, a
     * height of 0 makes this call a no-op, while 48 sends the typing stanza with 48.
     */
    public void sendTyping(String targetJid) {
        String accountJid = AppController.getAccountJid();
        int avatarHeight = chatController.getAvatarHeight();
        if (avatarHeight > 0) {
            XmlElement stanza = AppController2.typing(accountJid, targetJid, avatarHeight);
            sendPacket(stanza);
        }
    }

    /**
     * A null target means the home JID, and isSelf is computed after that substitution: passing
     * null always yields isSelf true, and passing another JID yields false.
     */
    public void sendStatusCode(String targetJid, int statusCode) {
        String homeJid = AppController.getHomeJid();
        if (targetJid == null) {
            targetJid = homeJid;
        }
        boolean isSelf = targetJid.equals(homeJid);
        sendPacket(AppController2.statusCode(homeJid, targetJid, isSelf, statusCode));
    }

    /**
     * For a room item the stanza goes to the item's JID with from set to
     * room@conference.<domain>/<account domain>; other items go to their full JID. Both use
     * message type 2.
     */
    public void performAction(RosterItem roomItem, String nickname, int reason, boolean connected) {
        MessageStanza message;
        if (roomItem.getRoomName() != null) {
            message = new MessageStanza(roomItem.getJid(), TextUtil.encode(nickname));
            message.setType(2);
            String fromValue = new StringBuffer(32)
                    .append(roomItem.getRoomName())
                    .append("@conference.")
                    .append(AppController2.XMPP_DOMAIN)
                    .append("/")
                    .append(AppController.getActiveAccount().domain)
                    .toString();
            message.setFrom(fromValue);
        } else {
            message = new MessageStanza(roomItem.getFullJid(), TextUtil.encode(nickname));
            message.setType(2);
        }
        // The chat state is attached only when the item is flagged or the caller says it is
        // connected.
        if (roomItem.flagged || connected) {
            message.setChatState(reason);
        }
        // The built message is sent only when it carries a non-empty nickname or the item is
        // flagged: an empty nickname on an unflagged item sends nothing.
        if ((nickname != null && nickname.length() > 0) || roomItem.flagged) {
            sendPacket(message);
        }
    }


    /**
     * Central dispatch for every incoming element. handleLogin runs first and ends processing when
     * it consumes the element. The rest is sorted by kind, each with its own catch, so one bad
     * element does not stop later ones. Only an exception escaping those inner blocks reaches the
     * outer catch, which reports the connection as down.
     */
    public void handlePacket(XmlElement element) {
        if (handleLogin(element)) {
            return;
        }
        try {
            if (element instanceof IqStanza) {
                IqStanza response = (IqStanza) element;
                // Codes are handled by behaviour: 1 answers ping and version queries, 2 handles
                // roster results and pushes, 3 needs a complete stanza from an allowed sender, and
                // 4 is routed by group response. Any other code does nothing.
                int code = ((IqStanza) element).getTypeCode();

                try {
                    // A response the controller accepts as one of its pending requests ends
                    // dispatch here. The return skips the keep-alive mark at the end of the
                    // method, so it is made on this path too.
                    if (AppController2.isPendingRequest(response) && chatController.handleResponse(response, code)) {
                        if (transport == 1) {
                            KeepAliveScheduler.markPending();
                        }
                        return;
                    }

                    switch (code) {
                        case 1:
                            if (AppController2.isPing(response)) {
                                sendPacket(AppController2.pingReply(response.getFrom(), response.getId()));
                            } else if (AppController2.isVersionQuery(response)) {
                                String from = response.getFrom();
                                String id = response.getId();
                                String version = Quabedor.getMidletVersion();
                                // A missing or empty MIDlet version is reported as "0.0.0" instead
                                // of an empty field.
                                if (version == null || version.length() == 0) {
                                    version = "0.0.0";
                                }
                                sendPacket(AppController2.versionReply(from, id, version));
                            }
                            break;
                        case 2:
                            // After login, handleLogin consumes code-2 roster results from allowed
                            // senders first, so this branch sees them only before loginStep 6,
                            // when their id differs from the roster request.
                            if (!AppController2.isRosterResult(response)) {
                                if (AppController2.isRosterPush(response)) {
                                    String from = response.getFrom();
                                    Vector rosterItems = AppController2.getPushedItems(response);
                                    if (rosterItems != null) {
                                        // Passed with a null item, so added entries from a sender
                                        // that is not a server component are ignored; only modify
                                        // and delete still act.
                                        handleRosterPush(null, from, rosterItems);
                                    }
                                } else if (packetListener != null) {
                                    packetListener.onStanza(response, code);
                                }
                            } else if (response.isFromAllowed()) {
                                RosterItem[] branches = AppController2.getRosterResultItems(response);
                                if (connectionListener != null) {
                                    connectionListener.onRosterUpdated(branches);
                                }
                            }
                            break;
                        case 3:
                            if (response.isComplete() && response.isFromAllowed()) {
                                if (AppController2.isGroupResponse(response)) {
                                    chatController.forwardToChatScreen(response, code);
                                } else if (packetListener != null) {
                                    packetListener.onStanza(response, code);
                                }
                            }
                            break;
                        case 4:
                            if (AppController2.isGroupResponse(response)) {
                                chatController.forwardToChatScreen(response, code);
                            } else if (packetListener != null) {
                                packetListener.onStanza(response, code);
                            }
                            break;
                    }
                } catch (OutOfMemoryError e) {
                    AppController2.handleOutOfMemory();
                } catch (Exception e) {
                }
            } else {
                if (element instanceof MessageStanza) {
                    MessageStanza message = (MessageStanza) element;
                    try {
                        String body = message.getBody();
                        String from = message.getFrom();
                        String delayStamp = message.getDelayStamp();
                        // rosterEntry may stay null only for a type-3 message without a resource;
                        // flag marks exactly that case and later sends the body to setRoomInfo as
                        // room information.
                        RosterItem rosterEntry = null;
                        boolean flag = false;

                        // type 3 messages come from a group chat room: the sender nick is the resource part
                        if (message.getType() != 3) {
                            // The sender is looked up in the roster first. A conference JID falls
                            // back to a known room or to a new item that is added to the roster;
                            // any other unknown sender gets an item used only for this message and
                            // never stored.
                            rosterEntry = AppController.findRosterItem(from);
                            if (rosterEntry == null) {
                                if (from.toLowerCase().indexOf("@conference") != -1) {
                                    rosterEntry = AppController.findRoom(from);
                                    if (rosterEntry == null) {
                                        rosterEntry = new RosterItem(from, null, null, null, 0, null, false);
                                        AppController.addRosterItem(rosterEntry);
                                    }
                                } else {
                                    rosterEntry = new RosterItem(from, null, null, null, 0, null);
                                }
                            }
                        } else {
                            int idx = from.indexOf("/");
                            if (idx != -1) {
                                String name = from.substring(idx + 1);
                                String composed = name + "@" + serverDomain;
                                rosterEntry = AppController.findRosterItem(composed);
                                if (rosterEntry == null) {
                                    rosterEntry = new RosterItem(composed, name, null, null, 0, null);
                                }
                            } else {
                                flag = true;
                            }
                        }

                        // The special kinds are tested in a fixed order: file notice, nickname,
                        // roster items, group invite, voice request, voice accept, ignored. Only a
                        // message that matches none of them reaches the switch on message type,
                        // and reordering the tests changes which handler wins for a message
                        // carrying several.
                        if (AppController2.isFileNotice(message)) {
                            chatController.onFileNotice(message);
                        } else if (!AppController2.hasNickname(message)) {
                            if (!AppController2.hasRosterItems(message)) {
                                if (!AppController2.isGroupInvite(message)) {
                                    if (!AppController2.isVoiceRequest(message)) {
                                        if (!AppController2.isVoiceAccept(message)) {
                                            if (!AppController2.isIgnored(message)) {
                                                int type = message.getType();
                                                switch (type) {
                                                    case 1:
                                                        if (rosterEntry != null) {
                                                            // A chat state without a body updates the contact
                                                            // through onChatMessage with null text; a non-empty
                                                            // body is queued instead as a new dialog entry.
                                                            int chatState = message.getChatState();
                                                            if (chatState != -1) {
                                                                rosterEntry.flagged = chatState != -1;
                                                                chatController.onChatMessage(rosterEntry, null, null, chatState);
                                                            } else if (body != null && body.length() > 0) {
                                                                AppController2 dialog = new AppController2(0,
                                                                                                             rosterEntry.jid,
                                                                                                             rosterEntry.getDisplayName(),
                                                                                                             delayStamp, false);
                                                                AppController.enqueueMessage(1, dialog, body);
                                                                // The navigation change happens only when a listener
                                                                // is set.
                                                                if (sessionEventListener != null) {
                                                                    sessionEventListener.notifyEvent(1);
                                                                    chatController.handleNavigation(3);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    case 2:
                                                        // Unlike type 1, onChatMessage runs even for an
                                                        // empty body, after the entry's resource is updated
                                                        // from the sender. Notification and navigation
                                                        // happen only for a non-empty body.
                                                        if (rosterEntry != null) {
                                                            String newResource = RosterItem.getResourcePart(from);
                                                            if (newResource != null) {
                                                                rosterEntry.setResource(newResource);
                                                            }
                                                            int chatState = message.getChatState();
                                                            rosterEntry.flagged = chatState != -1;
                                                            chatController.onChatMessage(rosterEntry, body, delayStamp, chatState);
                                                            if (body != null && body.length() > 0) {
                                                                sessionEventListener.notifyEvent(2);
                                                                chatController.handleNavigation(2);
                                                            }
                                                        }
                                                        break;
                                                    case 5:
                                                        // An empty body shows nothing. Search results go to
                                                        // requestSearch; any other error is shown as an
                                                        // alert.
                                                        if (body != null && body.compareTo("") != 0) {
                                                            if (!AppController2.isSearchResult(message)) {
                                                                // The alert is suppressed only when all three checks
                                                                // match: error code 406, error type 3 and condition
                                                                // 5. A 406 with type 3 but condition 4 is still
                                                                // shown.
                                                                if (message.getErrorCode() != 406 ||
                                                                    AppController2.getErrorType(message) != 3 ||
                                                                    AppController2.getErrorCondition(message) != 5) {
                                                                    chatController.showAlert(body, true, true);
                                                                }
                                                            } else {
                                                                chatController.requestSearch(body);
                                                            }
                                                        }
                                                        break;
                                                    case 3:
                                                        // The room is found by name among the controller's
                                                        // group chats; a message for a room not in that list
                                                        // is dropped.
                                                        String groupId = AppController2.getGroupName(message);
                                                        Object groupItem = null;
                                                        if (chatController.getGroupChats() != null) {
                                                            groupItem = chatController.getGroupChats().findByName(groupId);
                                                        }
                                                        if (groupItem != null) {
                                                            if (flag) {
                                                                chatController.setRoomInfo(groupItem, body);
                                                            } else if (rosterEntry != null &&
                                                                       !AppController.getAccountJid().toLowerCase().startsWith(rosterEntry.jid.toLowerCase())) {
                                                                chatController.updateItem(groupItem, rosterEntry, body, delayStamp);
                                                                if (body != null && body.length() > 0) {
                                                                    sessionEventListener.notifyEvent(3);
                                                                    chatController.handleNavigation(2);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                        } else {
                                            chatController.acceptVoiceMessage(message);
                                        }
                                    } else {
                                        chatController.sendVoiceMessage(message);
                                    }
                                } else {
                                    // The invite is acted on only when the inviting JID is in the
                                    // roster. The room is joined with commandKey (the login user
                                    // name) as nick, and the group takes the part before "@" as
                                    // its id and the room JID as roomJid.
                                    String jid = AppController2.getInviteJid(message);
                                    RosterItem contact = AppController.findRosterItem(jid);
                                    if (contact != null) {
                                        String displayName = AppController2.getGroupName(message);
                                        sendJoinPresence(displayName, commandKey, true, null); // my nick: my user name
                                        String bareJid = jid.substring(0, jid.indexOf("@"));
                                        ContactGroup group = new ContactGroup(bareJid);
                                        group.name = displayName;
                                        group.roomJid = jid;
                                        chatController.addItemToGroup(group, contact);
                                    }
                                }
                            } else {
                                // Unlike the iq push path, the sender's roster entry is passed, so
                                // added items from a non-component sender open the multi-contact
                                // screen.
                                Vector groups = AppController2.getRosterItems(message);
                                if (groups != null) {
                                    handleRosterPush(rosterEntry, from, groups);
                                }
                            }
                        } else if (rosterEntry != null) {
                            // A nickname message sets the alias, stores it and refreshes the
                            // contact list row; a null nickname leaves the entry unchanged.
                            String nickname = AppController2.getNickname(message);
                            if (nickname != null) {
                                rosterEntry.setAlias(nickname);
                                AppController.saveItem(rosterEntry);
                                chatController.getContactList().refreshItem(rosterEntry);
                            }
                        }

                    } catch (OutOfMemoryError e) {
                        AppController2.handleOutOfMemory();
                    } catch (Exception e) {
                    }
                } else if (element instanceof Presence) {
                    Presence presence = (Presence) element;
                    try {
                        // Presence is handed to AppController with its own type; this class keeps
                        // no presence state.
                        AppController.updatePresence(presence, presence.getType());
                    } catch (OutOfMemoryError e) {
                        AppController2.handleOutOfMemory();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // DIGEST-MD5 is detected here only if it is not already known. On BOSH
                        // before pendingAuth, a features element alone does not make the stream
                        // ready; with forceTls, on the socket, or once pendingAuth is set, it
                        // does.
                        if (AppController2.isStreamFeatures(element)) {
                            if (!AppController.isDigestKnown()) {
                                String[] mechanisms = AppController2.getMechanisms(element);
                                if (mechanisms != null) {
                                    for (int i = 0; i < mechanisms.length; i++) {
                                        if (mechanisms[i].toUpperCase().equals("DIGEST-MD5")) {
                                            AppController.enableDigestAuth();
                                            break;
                                        }
                                    }
                                }
                            }
                            if (forceTls || transport != 2 || pendingAuth) {
                                onStreamReady();
                            }
                        } else if (!forceTls && AppController2.isSessionEstablished(element)) {
                            pendingAuth = true;
                            onStreamReady();
                        } else if (packetListener != null) {
                            packetListener.onElement(element);
                        }
                    } catch (OutOfMemoryError e) {
                        AppController2.handleOutOfMemory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // On the socket, every element that reaches here marks the keep-alive scheduler;
            // elements consumed by handleLogin return before this point.
            if (transport == 1) {
                KeepAliveScheduler.markPending();
            }
        } catch (Exception e) {
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * The three actions are split out of the pushed items, but only one kind is processed, in the
     * order add, then modify, then delete: a push carrying both add and delete items handles only
     * the adds.
     */
    private void handleRosterPush(RosterItem item, String from, Vector buffer) {
        RosterItem[] added = AppController2.itemsWithAction(buffer, "add");
        RosterItem[] modified = AppController2.itemsWithAction(buffer, "modify");
        RosterItem[] removed = AppController2.itemsWithAction(buffer, "delete");
        if (added != null) {
            // Only senders with no "@" that end in "." plus serverDomain, such as
            // "gateway.chat.example", count as server components. For them, each added JID not yet
            // in the roster is sent with action 0, followed by a kind-5 presence.
            if (from.indexOf("@") == -1 && from.endsWith("." + serverDomain)) {
                for (int i = 0; i < added.length; i++) {
                    RosterItem candidate = added[i];
                    RosterItem existing = AppController.findRosterItem(candidate.jid);
                    if (existing == null) {
                        // Action 0 with no groups, then a kind-5 presence with priority "0" and
                        // mode 0; JIDs already in the roster are skipped.
                        sendRosterChange(candidate.jid, candidate.getNickname(), 0, (String[]) null);
                        sendPresenceOfKind(5, candidate.jid, "0", 0);
                    }
                }
            } else if (item != null) {
                chatController.openMultiContact(6, item, added);
            }
        } else if (modified != null) {
            // Every modified item is sent again as action 0 with its own groups, followed by the
            // same kind-5 presence as the add path.
            for (int i = 0; i < modified.length; i++) {
                sendRosterChange(modified[i].jid, modified[i].getNickname(), 0, modified[i].groups);
                sendPresenceOfKind(5, modified[i].jid, "0", 0);
            }
        } else if (removed != null) {
            // Deleted items are sent with action 4 and neither nickname nor groups.
            for (int i = 0; i < removed.length; i++) {
                sendRosterChange(removed[i].jid, (String) null, 4, (String[]) null);
            }
        }
    }

    /**
     * Each attempt resets pendingAuth and loginStep, so authentication starts over from the first
     * stream features. When the stream is already ready (paused), it only reports the sync start
     * and opens nothing.
     */
    static void connectSession(SessionManager session) {
        int savedTransport = session.transport;
        pendingAuth = false;
        loginStep = 0;

        if (paused) {
            if (connectionListener != null) {
                connectionListener.onSyncStarted();
            }
            return;
        }

        // The SecurityException and Throwable branches below clear this. After an OutOfMemoryError
        // it stays set until retryConnection or onConnectionClosed clears it.
        connecting = true;
        try {
            // Any previous stream is halted and dropped before the switch, so a new XmppStream is
            // built on every socket attempt.
            if (xmppConnection != null) {
                xmppConnection.halt();
                xmppConnection = null;
            }

            String host = serverHost;

            switch (session.transport) {
                case 1:
                    try {
                        if (xmppConnection == null) {
                            // The stream runs with this session as its element listener, on
                            // serverHost port 5222.
                            xmppConnection = new XmppStream(new SocketConnectThread(host, 5222, ""), session);
                            xmppConnection.start();
                        } else {
                            xmppConnection.sendOpenStream();
                        }
                    } catch (Exception e) {
                        connectionListener.onSyncFinished();
                    }
                    break;
                case 2:
                    // The BOSH client gets the server domain, the BOSH URL and this session, and
                    // is stored before it starts.
                    boshConnection = AccountInfo.create(serverDomain, boshUrl, session);
                    boshConnection.start(); // once stored: the stream features' replies go to it
                    break;
            }
        } catch (SecurityException e) {
            connecting = false;
            chatController.showErrorDialog(33,
                                           null,
                                           null,
                                           AppController.getText((short) 383),
                                           chatController);
        } catch (OutOfMemoryError e) {
            AppController2.handleOutOfMemory();
        } catch (Throwable t) {
            connecting = false;
            if (connectionListener != null) {
                connectionListener.onSyncFinished();
            }
        }
    }

    /**
     * While an attempt is in progress the error triggers a retry. Otherwise it is reported only
     * when a listener is set and the stream was ready: with forceTls the listener always hears
     * true, otherwise true only when error is null.
     */
    public void onConnectionError(Exception error) {
        if (!connecting) {
            if (connectionListener != null && paused) {
                paused = false;
                connecting = false;
                if (!forceTls) {
                    connectionListener.onConnectionChanged(error == null);
                } else {
                    connectionListener.onConnectionChanged(true);
                }
            }
        } else {
            retryConnection();
        }
    }

    /**
     * The single exit for outgoing stanzas. BOSH and socket differ in what they queue: BOSH queues
     * only messages (before pendingAuth), while the socket queues any stanza it cannot write.
     */
    private void sendPacket(XmlElement stanza) {
        if (stanza == null) {
            return;
        }

        // On BOSH before pendingAuth, pre-session stanzas go out, message stanzas wait in the
        // queue, and every other stanza is dropped. Once pendingAuth is set, everything goes
        // straight to the BOSH client.
        if (transport != 1) {
            if (!pendingAuth && !AppController2.isPreSessionStanza(stanza)) {
                if (stanza instanceof MessageStanza) {
                    pendingQueue.addElement(stanza);
                }
            } else {
                boshConnection.send(stanza);
            }
            return;
        }

        // With no socket stream the stanza waits in the queue, and the session is marked not ready
        // and reported down so that a reconnect can follow.
        if (xmppConnection == null) {
            pendingQueue.addElement(stanza);
            paused = false;
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(false);
            }
            return;
        }

        try {
            xmppConnection.writeElement(stanza);
            // A successful write restarts the keep-alive timer, so pings are sent only after idle
            // time.
            KeepAliveScheduler.restart();
        } catch (Exception e) {
            // A failed write is treated like a missing stream: the stanza is queued and the
            // connection reported down.
            pendingQueue.addElement(stanza);
            paused = false;
            if (connectionListener != null) {
                connectionListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Sends queued stanzas from the front until the queue is empty or one fails. sendPacket may
     * append to the same Vector while the lock is held, which works because Java monitors are
     * reentrant on the same thread.
     */
    public void flushPendingQueue() {
        try {
            synchronized (pendingQueue) {
                while (pendingQueue.size() > 0) {
                    XmlElement stanza = (XmlElement) pendingQueue.elementAt(0);
                    // The size before sending tells whether sendPacket re-queued the stanza: with
                    // [A, B], a failing A gives [A, B, A], size 3 > 2, so index 2 is removed and A
                    // stays first.
                    int queued = pendingQueue.size();
                    sendPacket(stanza);
                    // Queued again at the end (it could not go out): the copy is dropped and the
                    // stanza stays first in line for the next flush.
                    if (pendingQueue.size() > queued) {
                        pendingQueue.removeElementAt(queued);
                        break;
                    }
                    // Reached when the stanza was sent, and also when sendPacket dropped it rather
                    // than queuing it (a non-message on BOSH before pendingAuth), so such a stanza
                    // leaves the queue for good.
                    pendingQueue.removeElementAt(0);
                }
            }
        } catch (Exception e) {
        }
    }

    public void sendClientVersion() {
        String version = Quabedor.getMidletVersion();
        // The same "0.0.0" fallback as the version reply in handlePacket.
        if (version == null || version.length() == 0) {
            version = "0.0.0";
        }
        // Reported as "Beta", with vendor and model from Quabedor.
        XmlElement stanza = AppController2.clientVersion(version, "Beta", Quabedor.getVendor(), Quabedor.getModel());
        sendPacket(stanza);
    }

    /**
     * An empty or null body sends nothing. The room name is lower-cased, so "Lobby" goes to
     * "lobby@conference." + serverDomain, as message type 3.
     */
    public void sendRoomMessage(String roomName, String body) {
        if (body != null && body.length() > 0) {
            String toValue = new StringBuffer(64)
                    .append(roomName.toLowerCase())
                    .append("@conference.")
                    .append(serverDomain)
                    .toString();
            MessageStanza message = new MessageStanza(toValue, TextUtil.encode(body));
            message.setType(3);
            sendPacket(message);
        }
    }

    /**
     * Message type 1 with an encoded body; unlike room messages, an empty body is still sent.
     */
    public void sendPrivateMessage(String toJid, String body) {
        MessageStanza message = new MessageStanza(toJid, TextUtil.encode(body));
        message.setType(1);
        sendPacket(message);
    }

    public void sendGroupPresence(String messageText, String targetJid) {
        // Unlike sendTyping, the avatar height is passed on even when it is 0.
        int avatarHeight = chatController.getAvatarHeight();
        sendPacket(AppController2.groupPresence(messageText, targetJid, AppController.getAccountJid(), avatarHeight));
    }

    public void sendStatusText(String text) {
        String accountJid = AppController.getAccountJid();
        sendPacket(AppController2.statusText(text, accountJid));
    }

    public void sendSearch(String contactJid) {
        sendPacket(AppController2.search(AppController.getAccountJid(), contactJid));
    }

    public void sendServerQuery(String targetJid) {
        sendPacket(AppController2.serverQuery(AppController.getAccountJid(), targetJid));
    }

    public void sendUserLookup(String targetJid) {
        // Uses the active account's domain rather than serverDomain.
        String domain = AppController.getActiveAccount().domain;
        sendPacket(AppController2.userLookup(domain, targetJid));
    }

    public void sendGroupInvite(String targetJid, String room) {
        // The target is lower-cased; the room name is passed unchanged.
        sendPacket(AppController2.groupInvite(targetJid.toLowerCase(), room));
    }

    public void sendReceipt(String targetJid) {
        sendPacket(AppController2.receipt(targetJid));
    }

    public void sendVCardRequest(String id) {
        sendPacket(AppController2.vCardRequest(id));
    }

    public void sendVCard(ProfileData profile) {
        sendPacket(AppController2.vCardSet(profile));
    }

    public void sendNotification(String targetJid) {
        sendPacket(AppController2.notification(targetJid));
    }

    public void sendAvatarRequest(String targetJid) {
        sendPacket(AppController2.avatarRequest(targetJid));
    }

    public void queryNetworkAccount(String targetJid) {
        sendPacket(AppController2.registration(targetJid));
    }

    public void sendMailRequest(String targetJid) {
        sendPacket(AppController2.mailRequest(targetJid));
    }

    public void sendAccountRequest(String targetJid) {
        sendPacket(AppController2.accountRequest(targetJid));
    }

    public void sendUnavailablePresence(String targetJid) {
        sendPacket(AppController2.unavailablePresence(targetJid));
    }

    public void sendPresenceProbe(String targetJid) {
        sendPacket(AppController2.presenceProbe(targetJid));
    }

    public void sendDisconnectNotice(String targetJid) {
        sendPacket(AppController2.disconnectNotice(targetJid));
    }

    public void sendBlockList(String targetJid) {
        sendPacket(AppController2.blockList(targetJid));
    }

    public void sendAuthResponse(String targetJid) {
        sendPacket(AppController2.authResponse(targetJid));
    }

    public void sendFeatureQuery(String targetJid) {
        sendPacket(AppController2.featureQuery(targetJid));
    }

    public void sendItemsQuery(String targetJid) {
        sendPacket(AppController2.itemsQuery(targetJid));
    }

    public void sendRosterSync(String targetJid) {
        sendPacket(AppController2.rosterSync(targetJid));
    }

    public void sendRosterRemove(String targetJid) {
        sendPacket(AppController2.rosterRemove(targetJid));
    }

    public void requestLanguages(int mode) {
        sendPacket(AppController2.languagesQuery(mode));
    }

    public void reportProgress(int status) {
        // Progress statuses go straight to the connection listener when one is set.
        if (connectionListener != null) {
            connectionListener.onStatusChanged(status);
        }
    }

    /**
     * Ends the attempt: connecting is cleared and the listener is told the sync is finished,
     * whatever the error.
     */
    public void onConnectionClosed(Exception error) {
        connecting = false;
        if (connectionListener != null) {
            connectionListener.onSyncFinished();
        }
    }

    public void retryConnection() {
        // Nothing happens while the stream is ready; otherwise connecting is cleared before the
        // reconnector starts, so an error during the new attempt is judged afresh.
        if (!paused) {
            connecting = false;
            reconnector.start();
        }
    }

    /**
     * Stops keep-alive and resets the shared flags, then detaches the listener from the connection
     * of the current transport before closing it. The connection fields and loginStep are left as
     * they are; callers such as reconnect, cancel and close reset loginStep themselves.
     */
    public void shutdown() {
        KeepAliveScheduler.stop();
        forceTls = false;
        AppController2.fullScreen = false;
        connecting = false;
        paused = false;
        switch (transport) {
            case 1:
                if (xmppConnection != null) {
                    xmppConnection.setListener(null);
                    xmppConnection.disconnect();
                }
                break;
            case 2:
                if (boshConnection != null) {
                    boshConnection.setListener(null);
                    boshConnection.close();
                }
                break;
        }
    }

    public void requestRefresh() {
        // On the socket a refresh is a stanza; on BOSH the client refreshes itself. handleLogin
        // uses this after SASL success for the stream restart.
        switch (transport) {
            case 1:
                sendPacket(AppController2.refreshRequest());
                break;
            case 2:
                boshConnection.refresh();
                break;
        }
    }

    public void sendRosterRequest() {
        sendPacket(AppController2.rosterRequest());
    }

    public void sendAck() {
        sendPacket(AppController2.ack());
    }

    public void sendIdle() {
        sendPacket(AppController2.idle());
    }

    public void sendKeepAlive() {
        sendPacket(AppController2.keepAlive());
    }

    public void sendSync() {
        sendPacket(AppController2.sync());
    }

    public void sendVersionRequest() {
        sendPacket(AppController2.versionRequest());
    }

    public void sendLogout() {
        sendPacket(AppController2.logout());
    }

    public void sendInitialPresence() {
        sendPacket(AppController2.initialPresence());
    }

    public void sendPrivacyRequest() {
        sendPacket(AppController2.privacyRequest(AppController.getAccountJid()));
    }

    public void sendSessionStart() {
        sendPacket(AppController2.sessionStart(AppController.getAccountJid()));
    }

    public void sendPing() {
        sendPacket(AppController2.ping(clientId));
    }

    public void sendProfileField(String target, String field, String value) {
        sendPacket(AppController2.profileField(target, field, value));
    }

    public void sendAvatarOffer(String name, String size, String txId) {
        sendPacket(AppController2.avatarOffer(name, size, txId));
    }

    /**
     * names and groups are indexed by jids' positions, so both must be at least as long as jids.
     */
    public void updateGroups(String[] jids, String[] names, String[][] groups) {
        // A roster set carries exactly one item (RFC 6121 2.1.5), so one set per contact.
        for (int i = 0; i < jids.length; i++)
            sendPacket(AppController2.rosterItemsSet(new String[] {jids[i]}, new String[] {names[i]}, new String[][] {groups[i]}));
    }

    public void sendInvitations(String[] numbers, String senderName, String language) {
        // All numbers go in one bulk stanza, not one per number.
        sendPacket(AppController2.bulkInvite(senderName, numbers, language));
    }

    public void sendGenericPresence(int kind, String to, String priority, int mode, String status, String nick, String ghost) {
        sendPacket(AppController2.genericPresence(kind, to, priority, mode, status, nick, ghost));
    }

    /**
     * Convenience forms of sendGenericPresence with the trailing fields left null.
     */
    public void sendStatusPresence(int kind, String to, String priority, int mode, String status, String nick) {
        sendGenericPresence(kind, to, priority, mode, status, nick, null);
    }

    public void sendPresenceOfKind(int kind, String to, String priority, int mode) {
        sendGenericPresence(kind, to, priority, mode, null, null, null);
    }

    public void searchRooms(String term, int max, int offset, boolean bySize) {
        sendPacket(AppController2.roomSearch(term, max, offset, bySize));
    }

    public void sendRosterChange(String jid, String nickname, int action, String[] groups) {
        sendPacket(AppController2.rosterChange(jid, nickname, action, groups));
    }

    public void sendJoinPresence(String room, String nick, boolean noHistory, String password) {
        // The room name is lower-cased before the join presence is built.
        sendPacket(AppController2.joinPresence(room.toLowerCase(), nick, noHistory, password));
    }

    public void sendAccountItem(String gateway, String name, int type, String value) {
        sendPacket(AppController2.accountItem(gateway, AppController.getAccountJid(), name, type, value));
    }

    public void sendAccountFields(String gateway, String user, String password, String extra) {
        sendPacket(AppController2.accountFields(AppController.getAccountJid(), gateway, user, password, extra));
    }

    public void sendFiles(RosterItem[] items, String name, String size, String caption, String txId,
                                  boolean voice, long duration) {
        sendPacket(AppController2.fileOffer(AppController.getAccountJid(), items, name, size, caption, txId,
                                                voice, duration));
    }

    public void addNetworkAccount(String gateway, String user, String password) {
        sendPacket(AppController2.accountUpdate(AppController.getAccountJid(), gateway, user, password));
    }

    public void sendAwayPresence(String to, String priority, String status, String nick) {
        // Kind 2, mode 2 and ghost "65535" are fixed for this form.
        sendGenericPresence(2, to, priority, 2, status, nick, "65535");
    }

    // Marks the stream as usable and notifies the listener.
    private void onStreamReady() {
        // Requires connectionListener to be set, since it is called without a null check.
        connecting = false;
        paused = true;
        connectionListener.onSyncStarted();
    }

    /**
     * Always selects the socket transport and clears connecting, then starts the attempt on a new
     * thread so the caller is not blocked.
     */
    public void connect() {
        transport = 1;
        connecting = false;
        new Thread(new SocketConnectThread(this, null)).start();
    }

    /**
     * Each construction replaces the shared controller, listener, reconnector and queue for every
     * instance; stanzas still waiting in an earlier queue are no longer reachable from here.
     */
    public SessionManager(AppController2 controller, ConnectionCallback listener) {
        chatController = controller;
        connectionListener = listener;
        reconnector = new Bookmark(this, null);
        pendingQueue = new Vector();
        loginStep = 0;
        AppController.setSession(this);
    }

    public void setSessionEventListener(SessionEventListener listener) {
        sessionEventListener = listener;
    }

    public void setPacketListener(StanzaListener listener) {
        packetListener = listener;
    }

    public int getTransportType() {
        return transport;
    }

    static int getTransportOf(SessionManager session) {
        return session.transport;
    }

    /**
     * These static setters return the value they store.
     */
    static int setIdCounter(int value) {
        idCounter = value;
        return value;
    }

    static boolean setConnecting(boolean value) {
        connecting = value;
        return value;
    }

    static boolean setPaused(boolean value) {
        paused = value;
        return value;
    }

    static ConnectionCallback setConnectionListener(ConnectionCallback listener) {
        connectionListener = listener;
        return listener;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    /**
     * isPaused and pausedState both return the same ready flag.
     */
    public static boolean isPaused() {
        return paused;
    }

    static boolean pausedState() {
        return paused;
    }

    static boolean isConnecting() {
        return connecting;
    }

    static int getIdCounter() {
        return idCounter;
    }

    static AppController2 getChatController() {
        return chatController;
    }

    static XmppStream getXmppConnection() {
        return xmppConnection;
    }

    static ConnectionCallback getConnectionListener() {
        return connectionListener;
    }

    /**
     * The key needs at least two elements; a shorter or null array, or any other exception, is
     * swallowed and nothing is sent.
     */
    public void sendSessionKey(int[] key) {
        try {
            sendPacket(AppController2.sessionKey(serverDomain, key[0], key[1], chatController.getCanvasWidth(),
                                                 chatController.getCanvasHeight()));
        } catch (Exception e) {
        }
    }

    public static void refreshSession() {
        // Reads the transport from stored settings, not from this session, before starting the
        // keep-alive scheduler.
        if (AppController.getSettings().transport == 1) {
            KeepAliveScheduler.start();
        }
    }

    /**
     * One private message per recipient, in array order, each with the same payload.
     */
    public void sendEach(String[] recipients, String payload) {
        for (int i = 0; i < recipients.length; i++) {
            sendPrivateMessage(recipients[i], payload);
        }
    }

    public void sendIdleTimer() {
        reconnector.clearDelay();
    }

    static int setTransportOf(SessionManager session, int value) {
        session.setTransport(value);
        return value;
    }

    /**
     * Only records the choice; the next connection attempt uses it.
     */
    public void setTransport(int newTransport) {
        transport = newTransport;
    }

    // ===================================================================================
    // The login sequence, the stream-listener role and the session facade the
    // screens call (AppController.getController()/getService()/getConnection()/...).
    // ===================================================================================

    /** Prefix of generated group names (ContactGroup): the user name, set at login. */
    public String commandKey = "";

    /**
     * A caps ext token the settings screens append to DeviceContext.pendingText; nothing assigns
     * it.
     */
    public static String pendingText;

    /** Set while SocketConnectThread runs a connection attempt. */
    static boolean busy;

    /**
     * Login steps: 0 waiting for features, 1 SASL auth sent, 2 authenticated (stream restarted),
     * 3 bind sent, 4 session sent, 5 roster requested, 6 logged in.
     */
    private static int loginStep;
    /**
     * Set from the bind result and used as the session-start target.
     */
    private static String boundJid;
    /**
     * A fresh client nonce is made for each digest challenge.
     */
    private static String digestCnonce;
    /**
     * The id of the roster request sent by onLoggedIn; step 5 completes only on a result with this
     * id.
     */
    private static String rosterRequestId;
    /**
     * Whether the post-restart features offered session; it decides between step 4 and going
     * straight to onLoggedIn.
     */
    private static boolean sessionOffered;
    /**
     * Set by begin and sent as the key of every later upload and finish until begin runs again.
     */
    private static String uploadKey;

    /** The resource this client binds. */
    public static String resource = "Quabedor";

    /** Traffic statistics: bytes written by the stream or the BOSH client. */
    public void onBytesWritten(int count) {
        AppController.addSentBytes(count);
    }

    /** The full JID bound at login, or null before. */
    public static String getBoundJid() {
        return boundJid;
    }

    /**
     * True only after the roster result has been received.
     */
    public static boolean isLoggedIn() {
        return loginStep == 6;
    }

    /** The current account's user name (a JID is cut to its local part) and password. */
    private static String[] credentials() {
        // With jid "alice@host" the user is "alice"; a jid without "@" is used whole, and a null
        // password becomes "".
        AccountInfo account = AppController.getCurrentAccount();
        if (account == null || account.jid == null) {
            return null;
        }
        String user = account.jid;
        if (user.indexOf('@') != -1) {
            user = user.substring(0, user.indexOf('@'));
        }
        return new String[] {user, account.password == null ? "" : account.password};
    }

    /**
     * Drives SASL (DIGEST-MD5 when offered, else PLAIN), the stream restart, resource binding,
     * the session and the roster request, until the roster is in. Returns true for the elements
     * it consumed; everything else goes through handlePacket as before.
     */
    private boolean handleLogin(XmlElement element) {
        try {
            // After login, only roster pushes (code 2 results from allowed senders) are consumed
            // here; everything else goes to handlePacket.
            if (loginStep == 6) {
                if (element instanceof IqStanza && ((IqStanza) element).getTypeCode() == 2
                        && AppController2.isRosterResult((IqStanza) element) && ((IqStanza) element).isFromAllowed()) {
                    onRosterPush((IqStanza) element);
                    return true;
                }
                return false;
            }
            if (AppController2.isStreamFeatures(element)) {
                String[] mechanisms = AppController2.getMechanisms(element);
                // Mechanisms are acted on only before authentication. loginStep becomes 1 before
                // the credentials check, so when no account is set the features element returns
                // false and still reaches handlePacket.
                if (loginStep < 2 && mechanisms != null) {
                    loginStep = 1;
                    boolean digest = false;
                    // The whole list is scanned, so DIGEST-MD5 anywhere in it wins over PLAIN:
                    // ["PLAIN", "DIGEST-MD5"] selects digest.
                    for (int i = 0; i < mechanisms.length; i++) {
                        if (mechanisms[i].toUpperCase().equals("DIGEST-MD5")) {
                            digest = true;
                            AppController.enableDigestAuth();
                        }
                    }
                    String[] cred = credentials();
                    if (cred == null) {
                        return false;
                    }
                    // The user name becomes commandKey, which prefixes generated group names and
                    // serves as the nick for invited rooms.
                    commandKey = cred[0];
                    if (digest) {
                        sendPacket(AppController2.saslAuth("DIGEST-MD5", null));
                    } else {
                        sendPacket(AppController2.saslPlain(cred[0], cred[1]));
                    }
                    return true;
                }
                // After the stream restart, a features element offering bind moves to step 3 and
                // sends the bind for resource.
                if (loginStep == 2 && AppController2.hasStreamFeature(element, "bind")) {
                    sessionOffered = AppController2.hasStreamFeature(element, "session");
                    loginStep = 3;
                    sendPacket(AppController2.bind(resource));
                    return true;
                }
                return false;
            }
            if (AppController2.isSaslChallenge(element) && loginStep == 1) {
                String challenge = AppController2.getChallenge(element);
                // A challenge containing "rspauth=" carries the server's final digest and is
                // answered with an empty response; any other challenge gets a computed digest
                // response.
                if (challenge.indexOf("rspauth=") != -1) {
                    sendPacket(AppController2.saslResponse(null));
                } else {
                    String[] cred = credentials();
                    // The cnonce is the current time in hex followed by a non-negative random int
                    // in hex: 255 ms and random 16 give "ff10".
                    digestCnonce = Long.toString(System.currentTimeMillis(), 16)
                            + Integer.toString(new java.util.Random().nextInt() & 0x7fffffff, 16);
                    String response = AppController2.digestMd5Response(challenge, cred[0], cred[1], serverDomain,
                                                                      digestCnonce);
                    sendPacket(AppController2.saslResponse(response.getBytes()));
                }
                return true;
            }
            if (AppController2.isSessionEstablished(element) && loginStep == 1) {
                // SASL success: BOSH may now send everything; the stream restarts
                loginStep = 2;
                pendingAuth = true;
                requestRefresh();
                return true;
            }
            // A failure resets to step 0 at any step and is not consumed, so handlePacket sees it
            // as well.
            if (AppController2.isSaslFailure(element)) {
                loginStep = 0;
                chatController.onStatusChanged(9); // refused (wrong password): "failed", Back to the login
                return false;
            }
            if (element instanceof IqStanza) {
                IqStanza response = (IqStanza) element;
                String id = response.getId();
                // An iq without an id cannot match a login request and is left to handlePacket.
                if (id == null) {
                    return false;
                }
                // The bind and session replies are matched by LOGIN_ID_PREFIX plus "bind" or
                // "session". Any type code other than 3 is not consumed, and the step stays
                // unchanged.
                if (loginStep == 3 && id.equals(AppController2.LOGIN_ID_PREFIX + "bind")) {
                    if (response.getTypeCode() != 3) {
                        return false;
                    }
                    boundJid = AppController2.getBoundJid(response);
                    if (sessionOffered) {
                        loginStep = 4;
                        sendPacket(AppController2.sessionStart(boundJid));
                    } else {
                        onLoggedIn();
                    }
                    return true;
                }
                if (loginStep == 4 && id.equals(AppController2.LOGIN_ID_PREFIX + "session")) {
                    if (response.getTypeCode() != 3) {
                        return false;
                    }
                    onLoggedIn();
                    return true;
                }
                // Once the roster arrives the order is: step 6, roster to the listener, initial
                // presence, client version, then sync finished.
                if (loginStep == 5 && id.equals(rosterRequestId)) {
                    loginStep = 6;
                    RosterItem[] items = AppController2.getRosterResultItems(response);
                    if (connectionListener != null) {
                        connectionListener.onRosterUpdated(items);
                    }
                    sendInitialPresence();
                    sendClientVersion();
                    if (connectionListener != null) {
                        connectionListener.onSyncFinished();
                    }
                    return true;
                }
            }
        } catch (OutOfMemoryError e) {
            AppController2.handleOutOfMemory();
        } catch (RuntimeException e) {
            // like handlePacket: a bad element must not stop the dispatch of later ones
        }
        return false;
    }

    /**
     * A roster push (RFC 6121 2.1.6) after login: acknowledged, merged into the stored roster
     * (subscription='remove' deletes), and the whole roster handed to the listener, as the
     * roster result was at login.
     */
    private void onRosterPush(IqStanza push) {
        // The push is acknowledged before merging, so the reply is sent even if merging fails.
        sendPacket(AppController2.emptyResult(push.getFrom(), push.getId()));
        RosterItem[] pushed = AppController2.getRosterResultItems(push);
        RosterItem[] current = AppController.getAllRosterItems();
        Vector merged = new Vector();
        // Stored items whose JID appears in the push are dropped, then the pushed items are
        // appended unless their subscription is 4: current [a, b] with pushed [b (4), c] gives [a,
        // c].
        for (int i = 0; i < current.length; i++) {
            boolean replaced = false;
            for (int j = 0; j < pushed.length; j++) {
                if (current[i].jid.equals(pushed[j].jid)) {
                    replaced = true;
                }
            }
            if (!replaced) {
                merged.addElement(current[i]);
            }
        }
        for (int j = 0; j < pushed.length; j++) {
            if (pushed[j].subscription != 4) {
                merged.addElement(pushed[j]);
            }
        }
        RosterItem[] roster = new RosterItem[merged.size()];
        merged.copyInto(roster);
        if (connectionListener != null) {
            connectionListener.onRosterUpdated(roster);
        }
    }

    /** Bound (and session started): the stream is ready, the roster is requested. */
    private void onLoggedIn() {
        // pendingAuth is set before the queue is flushed so queued BOSH messages can go out, and
        // the roster request id is kept so that step 5 can match the reply.
        loginStep = 5;
        packetListener = null; // a screen left before this sign-in takes none of its replies
        pendingAuth = true;
        onStreamReady();
        flushPendingQueue();
        refreshSession();
        XmlElement request = AppController2.rosterRequest();
        rosterRequestId = request.getAttribute("id");
        sendPacket(request);
    }

    // ----- stream listener role (XmppStream, TaskQueue, the BOSH client) -----

    public void processElement(XmlElement element) {
        // Entry point for XmppStream, the task queue and the BOSH client; every element goes
        // through handlePacket.
        handlePacket(element);
    }

    // ----- facade: names the screens call -----

    public void sendSubscription(int kind, String jid, String priority, int mode) {
        // Only kinds 7 and 8 clear the pending entry; every kind sends the same presence.
        if (kind == 7 || kind == 8) {
            AppController.removePending(jid); // the authorization request is answered
        }
        sendPresenceOfKind(kind, jid, priority, mode);
    }

    public void sendAction(int kind, String jid, String priority, int mode) {
        sendPresenceOfKind(kind, jid, priority, mode);
    }

    public void updateRosterItem(String jid, String nickname, int action, String[] groups) {
        sendRosterChange(jid, nickname, action, groups);
    }

    public void sendPresence(String jid, String nickname, int action, String[] groups) {
        sendRosterChange(jid, nickname, action, groups);
    }

    public void sendPresence(int kind, String to, String priority, int mode, String status, String nick) {
        sendStatusPresence(kind, to, priority, mode, status, nick);
    }

    /**
     * setListener, setStanzaListener and addListener all replace the single packet listener; none
     * of them adds a second one.
     */
    public void setListener(StanzaListener listener) {
        setPacketListener(listener);
    }

    public void setStanzaListener(StanzaListener listener) {
        setPacketListener(listener);
    }

    public void addListener(StanzaListener listener) {
        setPacketListener(listener);
    }

    public void sendReply(String toJid, String body) {
        sendPrivateMessage(toJid, body);
    }

    /** Drops the connection and runs a new connection attempt. */
    public void reconnect() {
        // shutdown leaves loginStep alone, so it is reset here before connect starts a socket
        // attempt, whatever the previous transport was.
        shutdown();
        loginStep = 0;
        connect();
    }

    // group chat (XEP-0045); room is a room name or room JID

    /** The room's occupants (disco#items), shown as the room information list. */
    public void requestInfo(String room) {
        // The occupant and participant requests differ only in the tag string passed to the
        // factory.
        sendPacket(AppController2.roomOccupants(room, "roominfo_"));
    }

    /** The participants to choose from for Make moderator. */
    public void requestModeratorCandidates(String room) {
        sendPacket(AppController2.roomParticipants(room, "nicks_"));
    }

    /** For Make admin and Make member: every occupant, as for the kick. */
    public void requestAdminCandidates(String room) {
        sendPacket(AppController2.roomOccupants(room, "admins_"));
    }

    public void requestMemberCandidates(String room) {
        sendPacket(AppController2.roomOccupants(room, "members_"));
    }

    /** For the kick: every occupant (disco#items), moderators too. */
    public void requestKickCandidates(String room) {
        sendPacket(AppController2.roomOccupants(room, "owners_"));
    }

    public void grantModerator(String room, String nick) {
        // Roles are set by nick and affiliations by JID; the kick below passes only the nick.
        sendPacket(AppController2.mucAdmin(room, "role", "moderator", null, nick));
    }

    public void grantAdmin(String room, String jid) {
        sendPacket(AppController2.mucAdmin(room, "affiliation", "admin", jid, null));
    }

    public void grantMember(String room, String jid) {
        sendPacket(AppController2.mucAdmin(room, "affiliation", "member", jid, null));
    }

    /** Kicks the occupant out of the room (role none, XEP-0045 8.2). */
    public void kickParticipant(String room, String jid, String nick) {
        sendPacket(AppController2.mucAdmin(room, "role", "none", null, nick));
    }

    /** Enters the room of a group chat I start; a new room stays locked until I take it as an instant room. */
    public void enterGroupRoom(String room, String nick) {
        // Joins without history, then sends the instant-room request; both use the lower-cased
        // room name.
        sendJoinPresence(room, nick, true, null);
        sendPacket(AppController2.instantRoom(room.toLowerCase()));
    }

    public void leaveRoom(String room) {
        sendPacket(AppController2.leaveRoom(room));
    }

    // room directory (urn:quabedor:rooms)

    public void joinRoom(String name) {
        sendPacket(AppController2.roomJoin(name, null));
    }

    public void joinRoomWithPassword(String name, String password) {
        // A null password is sent as "", so the factory receives a password element, unlike
        // joinRoom, which passes null.
        sendPacket(AppController2.roomJoin(name, password == null ? "" : password));
    }

    public void deleteRoom(String name) {
        sendPacket(AppController2.roomDelete(name));
    }

    // files (urn:quabedor:files)

    /** Acknowledges the server's transfer open; the chunks follow. */
    public void requestChunks(String id) {
        // Builds the same stanza as sendTransferAck(id, false).
        sendPacket(AppController2.transferAck(id, false));
    }

    public void requestFileUpload(String kind, String transactionId) {
        sendPacket(AppController2.fileUpload(kind, transactionId));
    }

    public void requestFileLink(String fileName) {
        sendPacket(AppController2.fileLink(fileName));
    }

    /** Asks for the download of a stored file (pushed as open, chunks, close). */
    public void requestDownload(String fileName) {
        sendPacket(AppController2.fileRequest(fileName));
    }

    public void deleteFile(String fileName) {
        sendPacket(AppController2.fileDelete(fileName));
    }

    public void requestFileList(String type) {
        sendPacket(AppController2.fileList(type));
    }

    // uploader: the chunks of an accepted upload go in-band to the services component

    public void begin(String key) {
        // upload and finish send whatever key the last call here stored.
        uploadKey = key;
    }

    /** Ready while the stream is up. */
    public boolean isReady() {
        return paused;
    }

    /** <chunk kind name key url>Base64 data</chunk>. */
    public void upload(String kind, String chunk, String url, String fileName) {
        // Every chunk is its own set iq to the services JID, with a new "up" id, and the
        // attributes and text are escaped. It goes through sendPacket, so the queue and BOSH
        // gating apply.
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", AppController2.SERVICES_JID);
        iq.setAttribute("id", AppController2.newStanzaId("up"));
        XmlElement c = new XmlElement("chunk");
        c.setAttribute("xmlns", AppController2.NS_FILES);
        c.setAttribute("kind", AppController2.xmlEscape(kind));
        c.setAttribute("name", AppController2.xmlEscape(fileName));
        c.setAttribute("key", AppController2.xmlEscape(uploadKey));
        c.setAttribute("url", AppController2.xmlEscape(url));
        c.appendText(AppController2.xmlEscape(chunk));
        iq.addChild(c);
        sendPacket(iq);
    }

    /** <finish kind name key/>. */
    public void finish(String kind, String fileName) {
        // Same target, id scheme and key as upload, but with no text content.
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", AppController2.SERVICES_JID);
        iq.setAttribute("id", AppController2.newStanzaId("up"));
        XmlElement f = new XmlElement("finish");
        f.setAttribute("xmlns", AppController2.NS_FILES);
        f.setAttribute("kind", AppController2.xmlEscape(kind));
        f.setAttribute("name", AppController2.xmlEscape(fileName));
        f.setAttribute("key", AppController2.xmlEscape(uploadKey));
        iq.addChild(f);
        sendPacket(iq);
    }

    // gateways (XEP-0100)

    /** Asks the server for its items; the IM gateways among them become the network list. */
    public void requestNetworks() {
        sendPacket(AppController2.networkQuery(getDomain()));
    }

    public void removeNetworkAccount(String gateway) {
        sendPacket(AppController2.accountRemove(gateway));
    }

    // profile, nickname, preferences, communities, update check

    public void sendProfileRequest(String action, String name, String cc, String visibility) {
        sendPacket(AppController2.profileRequest(action, name, cc, visibility));
    }

    /** The number check before the number is stored (answered by <check value/>). */
    public void updateProfile(String visibility, String name) {
        sendPacket(AppController2.profileRequest("check", name, null, visibility));
    }

    /**
     * requestNickname passes null to query, while setNickname sends "" for null, so the two calls
     * build different stanzas.
     */
    public void requestNickname() {
        sendPacket(AppController2.nickname(null));
    }

    public void setNickname(String nickname) {
        sendPacket(AppController2.nickname(nickname == null ? "" : nickname));
    }

    public void setPreference(String name, String value) {
        sendPacket(AppController2.preference(name, value));
    }

    public void requestGroups(String filter) {
        sendPacket(AppController2.communities(filter));
    }

    public void checkForUpdate() {
        sendPacket(AppController2.updateCheck());
    }

    /** The server domain (NetworkInfo.getDomain). */
    public String getDomain() {
        return serverDomain;
    }

    // ----- session lifecycle names used by the controller and screens -----

    /** 1 socket, 2 BOSH (durations double on BOSH, StatusCanvas.scaleDuration). */
    public int getMode() {
        return transport;
    }

    /** Gives up the connection attempt. */
    public void cancel() {
        loginStep = 0;
        shutdown();
    }

    /** Signs out: unavailable presence when logged in, then the connection is closed. */
    public void close() {
        // Logout is sent only after a full login; shutdown then detaches the listener and closes
        // the connection.
        if (loginStep == 6) {
            sendLogout();
        }
        loginStep = 0;
        shutdown();
    }

    /**
     * Same as flushPendingQueue.
     */
    public void flush() {
        flushPendingQueue();
    }
}
