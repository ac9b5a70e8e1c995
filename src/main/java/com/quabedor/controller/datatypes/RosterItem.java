/*
 * Holds one roster contact: its bare JID, subscription, presence and per-resource data, and
 * derives from them what the UI and call logic need. The constructor lower-cases the JID, splits
 * off any resource into the resources Vector, derives protocol and mappedAddress from the JID's
 * domain, and maps subscription strings to codes. updatePresence folds each incoming presence into
 * a per-resource AccountInfo and recomputes the item-wide type and presenceShow. getPresenceState
 * turns those two fields into the codes read by most visibility and reachability checks. Static
 * helpers split full JIDs and map codes back to protocol strings.
 */
package com.quabedor.controller.datatypes;

import java.util.Vector;

import unnamed.AccountInfo;
import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ControllerConstants;
import unnamed.MediaHelper;
import unnamed.TextUtil;

public class RosterItem
{
    public String jid = "";
    /**
     * Subscription code set by the constructor: 0 none, 1 to, 2 from, 3 both, 4 remove.
     * subscriptionName maps it back.
     */
    public int subscription;
    /**
     * Set only for JIDs routed through a subdomain of the server: the part before '@' with each
     * '%' turned into '@'. It stays "" otherwise.
     */
    public String mappedAddress = "";
    /**
     * 0 none, 1 subscribe, 2 unsubscribe, as mapped by the constructor and back by
     * subscriptionAction.
     */
    public int subscriptionRequest;
    public boolean flagged;
    /**
     * Presence type of the item as a whole. It defaults to 3 and is recomputed by updatePresence;
     * only 2, 3 and 7 change what getPresenceState returns.
     */
    public int type;
    /**
     * Resource appended by getFullJid and getResource. The constructor does not fill it; it splits
     * a JID's resource into resources instead.
     */
    public String resource;
    /**
     * Show code from parseShow: 0 none, 1 available, 2 away, 3 xa, 4 dnd.
     */
    public int presenceShow;
    public String alias;
    public String displayName;
    public String protocol;
    public String protocolName;
    private String statusText;
    private String nickname;
    /**
     * AccountInfo entries, one per resource seen. Entries are added by the constructor and
     * updatePresence and are never removed here.
     */
    private Vector resources;
    private boolean active;
    private AppSettings helper;
    /**
     * Item-level status used when no resource entry matches. hasFeature searches it as text when
     * resources is empty.
     */
    private String resourceStatus;
    public String[] groups;


    public void initHelper()
    {
        helper = new AppSettings(this);
    }

    public void setAlias(String _alias)
    {
        alias = _alias;
    }

    public void setResource(String _resource)
    {
        resource = _resource;
    }

    public void setActive(boolean _active)
    {
        active = _active;
    }

    public boolean isActive()
    {
        return active;
    }

    public String getNickname()
    {
        return nickname;
    }

    public String getJid()
    {
        return jid;
    }

    public String getStatusText()
    {
        return statusText;
    }

    /**
     * @return Returns the resources.
     */
    public Vector getResources()
    {
        return resources;
    }

    /**
     * @return Returns the helper.
     */
    public AppSettings getHelper()
    {
        return helper;
    }

    public void setResourceStatus(String res, String status)
    {
        // A bare JID has no resource part, so findResource gets null and matches nothing. The
        // status then lands on the item-level resourceStatus.
        AccountInfo info = findResource(getResourcePart(res));
        if (info == null)
        {
            resourceStatus = status;
        }
        else
        {
            info.resourceStatus = status;
        }
    }

    public void clearResourceStatus(String res)
    {
        // Mirrors setResourceStatus: an unmatched or absent resource clears the item-level status
        // instead.
        AccountInfo info = findResource(getResourcePart(res));
        if (info != null)
        {
            info.resourceStatus = "";
        }
        else
        {
            resourceStatus = "";
        }
    }

    public static RosterItem merge(RosterItem[] items)
    {
        // A single item is returned as it is. Two or more are replaced by a new group entry of
        // type 8 named by a string from AppController.getString, so none of their data carries
        // over.
        if (items.length <= 1)
        {
            return items[0];
        }
        else
        {
            RosterItem mergedItem = new RosterItem("group", AppController.getString((short) 263), null, null,
                    8, null);
            return mergedItem;
        }
    }

    public void setStatusText(String _statustext)
    {
        if (_statustext != null)
        {
            statusText = _statustext;
        }
    }

    public void setNickname(String _nickName)
    {
        nickname = _nickName;

        // The nickname field is stored even when empty, so getDisplayName then skips it and falls
        // back to alias.
        if (_nickName != null && _nickName.length() > 0)
        {
            displayName = _nickName;
        }
        else
        {
            // No nickname - fall back to the alias, else derive the "displayName" from the JID
            if (alias != null && alias.length() > 0)
            {
                displayName = alias;
            }
            else
            {
                updateDisplayName();
            }

        }
    }

    /**
     * Picks the first non-empty value of nickname, alias and displayName. It derives displayName
     * from the JID only when that field is empty at the time of the call.
     */
    public String getDisplayName()
    {
        if (TextUtil.isEmpty(nickname))
        {
            if (TextUtil.isEmpty(alias))
            {
                if (TextUtil.isEmpty(displayName))
                {

                    updateDisplayName();
                }
                return displayName;
            }
            else
            {
                return alias;
            }
        }
        else
        {
            return nickname;
        }

    }

    public String getFullJid()
    {
        if (resource != null && resource.length() > 0)
        {
            return (jid + "/" + resource);
        }
        return jid;
    }

    public String getRoomName()
    {
        int index = jid.indexOf("@conference");
        if (index != -1)
        {
            return (jid.substring(0, index));
        }
        else
        {
            return null;
        }
    }

    public static String getResourcePart(String _jid)
    {
        // Splits at the first '/', so "a@b/c/d" gives "c/d". Without a '/' the result is null,
        // which findResource never matches.
        int ridx = _jid.indexOf("/");
        if (ridx != -1)
        {
            return _jid.substring(ridx + 1);
        }
        else
        {
            return null;
        }
    }

    public static String getBareJid(String _jid)
    {
        int ridx = _jid.indexOf("/");
        if (ridx != -1)
        {
            return _jid.substring(0, ridx);
        }
        else
        {
            return _jid;
        }
    }

    // Identical when the bare JIDs match, ignoring case and resources
    public boolean isSameContact(RosterItem cmp)
    {
        // Only the other item's resource is stripped. This item's own jid is compared as stored,
        // and the constructor normally keeps it bare and lower-cased.
        String _jid = cmp.jid;
        int ridx = _jid.indexOf("/");
        if (ridx != -1)
        {
            _jid = _jid.substring(0, ridx);
        }
        return jid.toLowerCase().equals(_jid.toLowerCase());
    }

    public boolean matchesJid(String canon)
    {
        // strip the resource part
        int idx = canon.indexOf("/");
        if (idx != -1)
        {
            canon = canon.substring(0, idx);
        }
        return jid.toLowerCase().equals(canon.toLowerCase());
    }

    public boolean isVisible()
    {
        // Non-quabedor-network contacts are visible whenever a protocol is set. Quabedor-network
        // ones are visible only while getPresenceState() is 0.
        return (protocol != null && (!isQuabedorNetwork() || getPresenceState() == 0));
    }

    public boolean isDisplayable(boolean showSubscriptionRequests)
    {

        // True for available items (type 2), when requests are to be shown, for any known
        // protocol, or for a widget whose presence state is not 1.
        return (type == 2 || showSubscriptionRequests || isKnownProtocol()
                || (protocol.equals("widget") && getPresenceState() != 1));

    }

    public boolean isQuabedorMobile()
    {
        // check Quabedor
        return (protocol.equals("quabedor") && (subscription == 1 || subscription == 3)
                && (getPresenceState() == 5 || getPresenceState() == 2));
    }

    /**
     * @return 0 when nothing was received, 1 available, 2 away, 4 do not disturb, 5 mobile
     */
    public int getPresenceState()
    {
        // Stays 0 unless subscription is to or both, except for gtalk contacts, which skip that
        // check. Example: subscription 3, type 2, presenceShow 3 gives 2; type 3 gives 5; type 2
        // with show 0 or 1 gives 1.
        int presenceState = 0;
        if (subscription == 3 || subscription == 1 || "gtalk".equals(protocol))
        {

            if (type == 2 || type == 7)
            {
                if (presenceShow == 2 || presenceShow == 3)
                {
                    presenceState = 2;
                }
                else
                {
                    if (presenceShow == 4)
                    {
                        presenceState = 4;
                    }
                    else
                    {
                        presenceState = 1;
                    }
                }
            }
            else
            {
                if (type == 3)
                {
                    presenceState = 5;
                }
                else
                {
                    presenceState = 0;
                }
            }
        }
        return presenceState;
    }

    public boolean isKnownProtocol()
    {
        return (protocol.equals("aim") || protocol.equals("icq") || protocol.equals("live")
                || protocol.equals("yahoo") || protocol.equals("gtalk") || protocol.equals("google")
                 || protocol.equals("quabedor")
                 || protocol.equals("buzzaa") || protocol.equals("buzznim") || protocol.equals("skype"));
    }

    public boolean isQuabedorNetwork()
    {
        return (protocol.equals("quabedor") || protocol.equals("buzzaa") || protocol.equals("buzznim"));
    }

    public boolean canTakeCalls()
    {
        return (type == 2 && hasFeature(ControllerConstants.FEATURE_CALLCONTROL));
    }

    public boolean isExternalContact()
    {
        String bareJid = getBareJid(jid);

        // bareJid is never null here. A JID counts as external when it is outside the quabedor
        // network and does not end with the domain.
        return (bareJid != null && !isQuabedorNetwork() && !bareJid.endsWith(AppController.getDomain()));
    }

    public boolean isTransportContact()
    {
        // True for a non-quabedor-network protocol whose JID ends with the domain, i.e. a contact
        // routed through the server's gateway.
        return (protocol != null && !isQuabedorNetwork() && !isExternalContact());
    }

    public boolean isQuabedorOnline()
    {
        return (protocol.equals("quabedor") && getPresenceState() != 0);
    }

    public boolean isQuabedorAvailable()
    {
        return (protocol.equals("quabedor") && getPresenceState() != 0);
    }

    public boolean isReachable()
    {
        // Quabedor contacts need a presence state other than 0. Other protocols, widgets excluded,
        // need type 2 and a JID ending with the domain.
        return (protocol.equals("quabedor") && getPresenceState() != 0)
                || (!protocol.equals("quabedor") && !protocol.equals("widget") && type == 2 && !isExternalContact());
    }

    public AccountInfo findResource(String _resourceName)
    {
        int size;
        if (resources != null && (size = resources.size()) > 0)
        {
            for (int i = 0; i < size; i++)
            {
                AccountInfo resource = (AccountInfo) resources.elementAt(i);
                // Exact, case-sensitive match; the first entry with that name wins.
                if (resource.resource.equals(_resourceName))
                {
                    return resource;
                }
            }
        }
        return null;
    }

    // Maps the presence "show" value: 0 none, 1 available, 2 away, 3 xa, 4 dnd
    private int parseShow(String show)
    {
        if (show != null)
        {
            // Any non-null value other than away, xa or dnd, including "chat" or "", maps to 1.
            if (show.toLowerCase().equals("away"))
            {
                return 2;
            }
            else if (show.toLowerCase().equals("xa"))
            {
                return 3;
            }
            else if (show.toLowerCase().equals("dnd"))
            {
                return 4;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            return 0;
        }

    }

    public String getPresenceLabel(int presence)
    {
        // Codes follow getPresenceState. Other values, including 3, give an empty string.
        switch (presence)
        {
            case 0:
                return AppController.getString((short) 280);
            case 1:
                return AppController.getString((short) 469);
            case 2:
                return AppController.getString((short) 423);
            case 4:
                return AppController.getString((short) 444);
            case 5:
                return AppController.getString((short) 279);
            default:
                return "";
        }
    }

    public void updatePresence(String fromJid, int presenceType, String presenceShowString, int priority)
    {
        if (fromJid == null)
        {
            return;
        }

        // Presence from a full JID updates that resource's entry. Presence from a bare JID sets
        // the item fields directly and leaves resources untouched.
        int idx = fromJid.indexOf("/");

        if (idx != -1)
        {
            String fromResource = fromJid.substring(idx + 1);

            int size = resources.size();
            AccountInfo resource = null;
            // Looks for the entry matching the resource. resource is reset to null after each
            // miss, so it is null after the loop when none matched.
            for (int i = 0; i < size; i++)
            {
                resource = (AccountInfo) resources.elementAt(i);
                if (resource.matchesResource(fromResource))
                {
                    break;
                }
                else
                {
                    resource = null;
                }
            }
            if (resource == null)
            {
                // An unseen resource gets a new entry. The Vector is therefore never empty in the
                // loop below, and pResource always ends up set.
                resource = new AccountInfo(this, fromResource);
                resources.addElement(resource);

            }
            resource.type = presenceType;
            resource.presenceShow = parseShow(presenceShowString);
            AccountInfo pResource = null;
            int presPrio = Integer.MIN_VALUE;
            resource.priority = priority;

            size = resources.size();

            boolean available = false;
            boolean dnd = false;

            // One pass finds the highest-priority entry, with ties going to the later one because
            // of >=. It also notes whether any entry is available (type 2, show 0 or 1) or dnd.
            for (int i = 0; i < size; i++)
            {
                resource = (AccountInfo) resources.elementAt(i);
                if (resource.priority >= presPrio)
                {
                    presPrio = resource.priority;
                    pResource = resource;
                }
                if (resource.type == 2
                        && (resource.presenceShow == 1 || resource.presenceShow == 0))
                {
                    available = true;
                }
                if (resource.type == 2
                        && resource.presenceShow == 4)
                {
                    dnd = true;
                }
            }

            // Available beats dnd, which beats the highest-priority entry. Example: entries A
            // (priority 5, type 2, away) and B (priority 1, type 3); neither is available or dnd,
            // so the item takes A's type 2 and show 2.
            if (!available)
            {
                if (!dnd)
                {
                    // presence of the resource with the highest priority
                    type = pResource.type;
                    presenceShow = pResource.presenceShow;
                }
                else
                {
                    type = 2;
                    presenceShow = 4;
                }
            }
            else
            {
                type = 2;
                presenceShow = 1;
            }

        }
        else
        {
            type = presenceType;
            presenceShow = parseShow(presenceShowString);
        }
    }

    public boolean hasFeature(String _feature)
    {

        // With no resource entries the feature is found by a substring search in resourceStatus,
        // so "voice video" contains feature "video".
        if (resources == null || resources.size() <= 0)
        {
            if (resourceStatus == null || (resourceStatus.indexOf(_feature) == -1))
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        int size;
        if ((size = resources.size()) > 0)
        {
            AccountInfo accInfo;
            for (int i = 0; i < size; i++)
            {
                accInfo = (AccountInfo) resources.elementAt(i);
                // Entries of type 3 are skipped even when they advertise the feature.
                if (accInfo.type != 3 && accInfo.supportsFeature(_feature))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getCapableResource()
    {
        // Returns "/" plus the first call-capable entry not of type 3, ready to append to the bare
        // JID. It returns "" when no entry qualifies.
        if (resources == null || resources.size() <= 0)
        {
            return "";
        }

        int size;
        if ((size = resources.size()) > 0)
        {
            AccountInfo accInfo;
            for (int i = 0; i < size; i++)
            {
                accInfo = (AccountInfo) resources.elementAt(i);
                if (accInfo.type != 3 && accInfo.supportsFeature(ControllerConstants.FEATURE_CALLCONTROL))
                {
                    return "/" + accInfo.resource;
                }
            }
        }
        return "";
    }

    private void updateDisplayName()
    {
        int dIndex;
        if (this.jid.indexOf("@conference") == -1)
        {
            if (((dIndex = this.jid.indexOf("%")) != -1) && (this.jid.endsWith("." + AppController.getDomain())))
            {

                this.displayName = this.jid.substring(0, dIndex);
            }
            else
            {
                // extract the first part of the JID (left side of the
                // @)
                if ((dIndex = this.jid.indexOf("@")) != -1)
                {
                    this.displayName = this.jid.substring(0, dIndex);
                }
                else
                {
                    this.displayName = this.jid;
                }
            }
        }
        else
        {
            dIndex = this.jid.indexOf("/") + 1;

            this.displayName = this.jid.substring(dIndex);
        }

    }

    public RosterItem(String _jid, String _nickname, String _subscription, String _subscriptionRequest, int _type,
            String[] _groups)
    {
        // Passes true, so a resource in _jid is split off into resources.
        this(_jid, _nickname, _subscription, _subscriptionRequest, _type, _groups, true);
    }

    /**
     * Creates a roster entry; the protocol is derived from the domain of the JID.
     */
    public RosterItem(String _jid, String _nickname, String _subscription, String _subscriptionRequest, int _type,
            String[] _groups, boolean _bool)
    {

        // Defaults apply before parsing: protocol "quabedor", type 3, and a Vector that starts with
        // room for two resources and grows by one. Every path below may overwrite them.
        statusText = "";
        nickname = "";
        protocol = "quabedor";
        protocolName = "Jabber";
        type = 3;
        resources = new Vector(2, 1);

        // With _bool false the JID is kept whole, resource included, and only lower-cased.
        if (_jid != null && _bool)
        {
            int idx = _jid.indexOf("/");
            if (idx != -1)
            {
                String resource = _jid.substring(idx + 1);
                // The split-off resource becomes the first AccountInfo entry; the public resource
                // field stays null.
                resources.addElement(new AccountInfo(this, resource));
                this.jid = _jid.substring(0, idx).toLowerCase();
            }
            else
            {
                this.jid = _jid.toLowerCase();
            }
        }
        else
        {
            this.jid = _jid.toLowerCase();
        }

        int index = -1;
        /* Sets the NICKNAME */
        if (_nickname != null && _nickname.length() > 0)
        {
            nickname = _nickname;
            displayName = nickname;
        }
        else
        {
            // Runs after jid is set because updateDisplayName reads it.
            updateDisplayName();
        }

        if (this.jid.endsWith("@" + AppController.getDomain()))
        {
            protocol = "quabedor";
        }
        else if (this.jid.toLowerCase().indexOf("@widget") != -1 && this.jid.endsWith(AppController.getDomain()))
        {
            protocol = "widget";
        }
        else if (this.jid.endsWith("@gmail.com") || this.jid.endsWith("@gtalk.com")
                || this.jid.endsWith("@googlemail.com"))
        {
            protocol = "gtalk";
        }
        else
        {
            StringBuffer externalJid = null;

            String domainName = AppController.getDomain();

            if (this.jid.indexOf("@") > -1 && this.jid.endsWith("." + domainName))
            {
                int s;
                index = this.jid.indexOf("@") + 1;
                if (index > -1)
                {
                    // The protocol is taken only if a '.' follows the '@' with at least one
                    // character between them. Otherwise the protocol stays "quabedor" and
                    // mappedAddress stays "".
                    if ((s = this.jid.indexOf(".", index)) > index)
                    {
                        protocol = (this.jid).substring(index, s);
                        externalJid = new StringBuffer((this.jid).substring(0, this.jid.indexOf("@")));
                    }
                }
            }

            if (externalJid != null)
            {
                for (int i = 0; i < externalJid.length(); i++)
                {
                    if (externalJid.charAt(i) == '%')
                    {
                        externalJid.setCharAt(i, '@');
                    }
                }
                mappedAddress = externalJid.toString();
            }
        }

        // Runs after the branches, so protocolName matches whichever protocol was chosen.
        protocolName = MediaHelper.getNetworkDisplayName(protocol);

        if (_subscription != null)
        {
            // Unknown strings leave the code at 0, as if "none".
            if (_subscription.equals("none"))
            {
                subscription = 0;
            }
            else if (_subscription.equals("to"))
            {
                subscription = 1;
            }
            else if (_subscription.equals("from"))
            {
                subscription = 2;
            }
            else if (_subscription.equals("both"))
            {
                subscription = 3;
            }
            else if (_subscription.equals("remove"))
            {
                subscription = 4;
            }
        }

        if (_subscriptionRequest != null)
        {
            if (_subscriptionRequest.equals("subscribe"))
            {
                subscriptionRequest = 1;
            }
            else if (_subscriptionRequest.equals("unsubscribe"))
            {
                subscriptionRequest = 2;
            }
        }
        // A _type of 0 keeps the default 3.
        if (_type != 0)
        {
            type = _type;
        }
        if (_groups != null)
        {
            groups = _groups;
        }
    }

    public static String subscriptionName(int subscription)
    {
        // Inverse of the constructor's mapping; codes outside 0 to 4 give null.
        switch (subscription)
        {
            case 0:
                return "none";
            case 1:
                return "to";
            case 2:
                return "from";
            case 3:
                return "both";
            case 4:
                return "remove";
        }
        return null;
    }

    public static String subscriptionAction(int subscriptionRequest)
    {
        // Code 0 gives "", and other unmapped codes give null.
        switch (subscriptionRequest)
        {
            case 0:
                return "";
            case 1:
                return "subscribe";
            case 2:
                return "unsubscribe";
        }
        return null;
    }

    /** Set while the item has unread messages. */
    public boolean unread;

    public void setUnread(boolean _unread)
    {
        unread = _unread;
    }

    /** The presence state as getPresenceState (5 offline or mobile). */
    public int getStatus()
    {
        return getPresenceState();
    }

    public int getPresenceType()
    {
        return getPresenceState();
    }

    public boolean matches(RosterItem cmp)
    {
        return isSameContact(cmp);
    }

    /** The resource with its leading '/', ready to append to the bare JID, or "". */
    public String getResource()
    {
        if (resource == null || resource.length() == 0)
        {
            return "";
        }
        return "/" + resource;
    }

    /** The server keeps offline messages only for its own users. */
    public boolean supportsOffline()
    {
        return isQuabedorNetwork();
    }

    /** Available right now (presence type 2). */
    public boolean isOnline()
    {
        return type == 2;
    }

    /** vCards are served for the server's own users. */
    public boolean canViewProfile()
    {
        return isQuabedorNetwork();
    }

    /** Files and pictures go through the server's file store, to its own users only. */
    public boolean canReceiveFiles()
    {
        return isQuabedorNetwork();
    }

    /** Not yet subscribed to and no request pending: can be added to the contacts. */
    public boolean isInvitable()
    {
        return subscription != 1 && subscription != 3 && subscriptionRequest != 1;
    }

    /** Service entries (widgets) cannot be deleted. */
    public boolean isLocked()
    {
        return "widget".equals(protocol);
    }

    /** Only the server's own users can be recommended to other contacts. */
    public boolean cannotBeRecommended()
    {
        return !isQuabedorNetwork();
    }
}
