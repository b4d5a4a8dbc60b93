-- Stand-in for two room configuration fields of the maker's XMPP server, loaded on the MUC component. The app
-- answers the room form with them, and Smack fails on a field the form lacks ("Field not found"):
-- muc#maxhistoryfetch (XEP-0045's name; prosody calls it muc#roomconfig_historylength) and
-- muc#roomconfig_anonymity (nonanonymous: everyone sees the occupants' addresses, prosody's muc#roomconfig_whois).
module:hook("muc-config-form", function (event)
	local room = event.room;
	table.insert(event.form, { name = "muc#maxhistoryfetch"; type = "text-single"; datatype = "xs:integer";
		value = room:get_historylength() });
	table.insert(event.form, { name = "muc#roomconfig_anonymity"; type = "list-single";
		options = { "nonanonymous", "semianonymous" };
		value = room:get_whois() == "anyone" and "nonanonymous" or "semianonymous" });
end);

module:hook("muc-config-submitted/muc#maxhistoryfetch", function (event)
	if event.room:set_historylength(event.value) then
		event.status_codes["104"] = true;
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_anonymity", function (event)
	if event.room:set_whois(event.value == "nonanonymous" and "anyone" or "moderators") then
		event.status_codes[event.value == "nonanonymous" and "172" or "173"] = true;
	end
end);
