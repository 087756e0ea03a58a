-- Configuration of the real XMPP server (a prosody module): XEP-0045 lets one admin request carry several items (the app grants
-- ownership to everyone it adds in one request); prosody 0.12 applies only the first. This applies each item
-- as a request of its own and answers once: the first error, or success.
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local muc = module:depends("muc");

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local items = {};
	for _, child in ipairs(stanza.tags[1].tags) do
		if child.name == "item" then
			items[#items + 1] = child;
		end
	end
	local room = #items > 1 and muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then
		return; -- prosody's own handler
	end
	local failed;
	local answers = { send = function(reply)
		if reply.attr.type == "error" then
			failed = failed or reply;
		end
	end };
	for _, item in ipairs(items) do
		room:handle_admin_query_set_command(answers, st.iq({ type = "set", from = stanza.attr.from,
			to = stanza.attr.to, id = stanza.attr.id }):query("http://jabber.org/protocol/muc#admin"):add_child(st.clone(item)));
	end
	origin.send(failed or st.reply(stanza));
	return true;
end, 1);
