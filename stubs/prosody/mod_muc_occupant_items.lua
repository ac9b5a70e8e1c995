-- Stand-in for the proprietary chat server's room information: that server listed a room's
-- occupants in the room's disco#items (XEP-0045 6.5 allows it), which the client shows as the room's
-- users; Prosody 0.12 lists none. Loaded on the MUC component, this lists them, to occupants only:
-- <item jid='room@conference.chat.example/NICK' name='NICK'/>.
local st = require "util.stanza";
local jid = require "util.jid";
local mod_muc = module:depends("muc");

module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local room = mod_muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room or not room:get_occupant_by_real_jid(stanza.attr.from) then return; end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for nick in room:each_occupant() do
		local _, _, name = jid.split(nick);
		reply:tag("item", { jid = nick, name = name }):up();
	end
	origin.send(reply);
	return true;
end, 1);
