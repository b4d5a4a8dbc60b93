-- Stand-in for the maker's XMPP server's custom presence rules (urn:xmpp:belrito:cpr), which prosody lacks:
-- the server offers the feature and keeps each user's rules (what happens to calls while in a presence:
-- forward to a number or to voicemail, silent alert). A set replaces the rule of each presence it names
-- ("clear" removes it); a get or set is answered with all the user's rules.
local st = require "util.stanza";
local xmlns_cpr = "urn:xmpp:belrito:cpr";
local store = module:open_store("custom_presence_rules");

module:add_feature(xmlns_cpr);

local function value(item, var)
	for field in item:childtags("field") do
		if field.attr.var == var then
			return field:get_child_text("value");
		end
	end
end

module:hook("iq/self/" .. xmlns_cpr .. ":cpr", function(event)
	local origin, stanza = event.origin, event.stanza;
	local rules = store:get(origin.username) or {};
	local form = stanza.tags[1]:get_child("x", "jabber:x:data");
	if stanza.attr.type == "set" and form then
		for item in form:childtags("item") do
			local presence, action = value(item, "presence"), value(item, "action");
			if presence then
				rules[presence] = action ~= "clear" and { action = action, param = value(item, "param") } or nil;
			end
		end
		store:set(origin.username, rules);
	end
	local reply = st.reply(stanza):tag("cpr", { xmlns = xmlns_cpr }):tag("x", { xmlns = "jabber:x:data", type = "result" });
	for presence, rule in pairs(rules) do
		reply:tag("item"):tag("field", { var = "presence" }):text_tag("value", presence):up()
			:tag("field", { var = "action" }):text_tag("value", rule.action):up();
		if rule.param then
			reply:tag("field", { var = "param" }):text_tag("value", rule.param):up();
		end
		reply:up();
	end
	origin.send(reply);
	return true;
end);
