-- Stand-in for a routing rule of the maker's XMPP server that prosody lacks: the app announces a mobile
-- user with a negative presence priority (-10, "on mobile"), and chat messages to the user's bare JID still
-- reach such resources when none with a priority of 0 or more is online (prosody would drop them).
local bare_sessions = prosody.bare_sessions;

module:hook("message/bare", function(event)
	local stanza = event.stanza;
	local t = stanza.attr.type;
	if t ~= nil and t ~= "chat" and t ~= "normal" then
		return;
	end
	local user = bare_sessions[stanza.attr.to];
	if not user or user.top_resources then
		return; -- prosody's own routing
	end
	local sent = false;
	for _, session in pairs(user.sessions) do
		if session.presence then
			session.send(stanza);
			sent = true;
		end
	end
	return sent or nil;
end, 1);
