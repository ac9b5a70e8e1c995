-- Prosody (Debian's package, the real XMPP server) for the domain the code fixes, chat.example,
-- on loopback and without TLS. stubs/servers.sh writes @DATA@ and starts it.
run_as_root = true
pidfile = "@DATA@/prosody.pid"
data_path = "@DATA@"
log = { info = "@DATA@/prosody.log" }
plugin_paths = { "@DATA@/../prosody" } -- mod_muc_occupant_items

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "version"; "ping";
	"register"; "blocklist"; "offline"; "bosh"; "dialback";
}
modules_disabled = { "s2s"; "tls" }

authentication = "internal_plain"
storage = "internal"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
consider_bosh_secure = true
cross_domain_bosh = true

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = {}
http_interfaces = { "127.0.0.2" }
http_ports = { 80 }
https_ports = {}
component_interfaces = { "127.0.0.1" }
component_ports = { 5347 }

VirtualHost "chat.example"

Component "conference.chat.example" "muc"
	restrict_room_creation = false
	modules_enabled = { "muc_occupant_items" }

-- the stand-in for the proprietary services (stubs/src/stubs/Component.java)
Component "services.chat.example"
	component_secret = "stand-in"

-- the IM gateways' stand-in (stubs/src/stubs/Gateways.java), one component per network
Component "live.chat.example"
	component_secret = "stand-in"
Component "yahoo.chat.example"
	component_secret = "stand-in"
Component "gtalk.chat.example"
	component_secret = "stand-in"
Component "aim.chat.example"
	component_secret = "stand-in"
Component "icq.chat.example"
	component_secret = "stand-in"
Component "facebook.chat.example"
	component_secret = "stand-in"
