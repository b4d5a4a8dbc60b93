-- Stand-in configuration for the XMPP server the app talks to: Debian's prosody, run by start.sh
-- as a background process of its own on 127.0.0.1:5222 for the test users alice and bob.
-- Paths (data, pid, log) are set by start.sh through the environment.
local run_dir = os.getenv("BELRITO_PROSODY_DIR")
plugin_paths = { os.getenv("BELRITO_PROSODY_MODULES") }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

run_as_root = true
certificates = run_dir
pidfile = run_dir .. "/prosody.pid"
data_path = run_dir .. "/data"
log = { info = run_dir .. "/prosody.log" }

admins = { }
modules_enabled = {
	"roster";      -- contact list (Roster)
	"saslauth";    -- SASL PLAIN login
	"disco";       -- service discovery (features, MUC and pubsub services)
	"private";     -- private XML storage (XEP-0049)
	"vcard";       -- vcard-temp stored as sent (own fields kept)
	"pep";         -- personal eventing
	"ping";
	"time";
	"version";
	"posix";
	"mobile_delivery"; -- modules/mod_mobile_delivery.lua
	"custom_presence_rules"; -- modules/mod_custom_presence_rules.lua
}
modules_disabled = { "tls"; "s2s"; "offline" }

-- plain-text passwords are allowed: the server listens on loopback only
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
s2s_require_encryption = false
allow_registration = false

VirtualHost "belrito.test"

Component "conference.belrito.test" "muc"
	-- modules/: the room list names untitled rooms; the app's room form fields
	modules_enabled = { "muc_unique"; "muc_room_list_names"; "muc_config_fields" }
	restrict_room_creation = false
	muc_room_locking = false
	muc_room_default_public = true
	muc_room_default_persistent = false

Component "pubsub.belrito.test" "pubsub"
	-- the app subscribes to and publishes on its own nodes (contact store, free text, call bridge)
	autocreate_on_subscribe = true
	autocreate_on_publish = true
	modules_enabled = { "pubsub_own_nodes" } -- modules/mod_pubsub_own_nodes.lua: a user publishes to own nodes
