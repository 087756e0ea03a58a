-- Configuration of the real XMPP server (a prosody module): the app configures new rooms with the standard field
-- "muc#roomconfig_allowinvites"; prosody names that setting otherwise. This offers the standard field
-- in the room configuration form and applies it as prosody's "allow member invites".
module:hook("muc-config-form", function(event)
	table.insert(event.form, {
		name = "muc#roomconfig_allowinvites";
		type = "boolean";
		label = "Allow members to invite others";
		value = event.room:get_allow_member_invites();
	});
end, 80);

module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	if event.room:set_allow_member_invites(event.value) then
		event.status_codes["104"] = true;
	end
end);
