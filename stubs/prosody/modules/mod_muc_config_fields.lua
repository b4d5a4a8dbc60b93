-- Stand-in for room configuration fields of the maker's XMPP server, loaded on the MUC component. The app
-- answers the room form with them, and Smack fails on a field the form lacks ("Field not found"):
-- muc#maxhistoryfetch (XEP-0045's name; prosody calls it muc#roomconfig_historylength) and
-- muc#roomconfig_anonymity (nonanonymous: everyone sees the occupants' addresses, prosody's muc#roomconfig_whois),
-- and the conference fields below.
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

-- The conference fields of the maker's server: the bridge of a user's own room (conference type, dial-in number,
-- conference id, bridge id, security PIN). The owner sets them in the room form; they are kept with the room and
-- reported in its disco#info (muc#roominfo form), where the app reads them.
local conference_fields = { "conferencetype", "conferencedialinnumber", "conferenceid", "conferencebridgeid",
	"conferencesecuritypin" };

module:hook("muc-config-form", function (event)
	for _, name in ipairs(conference_fields) do
		table.insert(event.form, { name = "muc#roomconfig_"..name; type = "text-single";
			value = event.room._data[name] or "" });
	end
end);

for _, name in ipairs(conference_fields) do
	module:hook("muc-config-submitted/muc#roomconfig_"..name, function (event)
		if (event.room._data[name] or "") ~= (event.value or "") then
			event.room._data[name] = event.value;
			event.status_codes["104"] = true;
		end
	end);
end

module:hook("muc-disco#info", function (event)
	for _, name in ipairs(conference_fields) do
		table.insert(event.form, { name = "muc#roomconfig_"..name; type = "text-single" });
		event.formdata["muc#roomconfig_"..name] = event.room._data[name] or "";
	end
end);
