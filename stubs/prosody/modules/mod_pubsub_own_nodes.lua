-- Stand-in for a rule of the maker's XMPP server, loaded on the publish-subscribe component: a user
-- publishes to the app's own nodes of that user (<kind>-<user>-<domain>: status text, contact store
-- update, my room's call bridge). Plain prosody lets only its admins publish to the nodes it creates.
local jid_split = require "util.jid".split;
local service = module:depends("pubsub").service;
local get_affiliation = service.config.get_affiliation;

service.config.get_affiliation = function (jid, node, action)
	local user, host = jid_split(jid);
	for _, kind in ipairs { "presence-status-text", "contact-storage-update", "my-room-call-bridge-update" } do
		if user and node == kind .. "-" .. user .. "-" .. host then
			return "publisher";
		end
	end
	return get_affiliation(jid, node, action);
end;
