-- Stand-in for a rule of the maker's XMPP server, loaded on the MUC component: its room list
-- (disco#items) names a room that has no title by its address's node. Prosody leaves the name out,
-- and the app's room search matches names only, skipping nameless rooms.
local jid_split = require "util.jid".split;

module:hook("host-disco-items", function (event)
	for item in event.reply.tags[1]:childtags("item") do
		item.attr.name = item.attr.name or jid_split(item.attr.jid);
	end
end, -1);
