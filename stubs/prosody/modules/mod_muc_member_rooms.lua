-- Configuration of the real XMPP server (a prosody module): how a member learns of a room it was added to. The app finds its rooms
-- in its roster (the creator's app adds its room there itself), and takes in a room message that reaches it
-- while it is not in the room (it then joins the room: JWDBHelper.updateContact). So a user with an affiliation
-- has the room in its roster (without a name: the app then reads the room's own), and each room message also
-- goes to the online resources of members that are not in the room.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local rostermanager = require "core.rostermanager";
local muc = module:depends("muc");
local bare_sessions = prosody.bare_sessions;
local user_host = module.host:gsub("^[^.]*%.", ""); -- conference.<domain> serves the users of <domain>

local function add_room(roster, room_jid)
	if roster[room_jid] then
		return false;
	end
	roster[room_jid] = { subscription = "none", groups = {} };
	return true;
end

-- when the client asks for its roster (a roster prosody loaded before the user joined a room may be cached);
-- hooked once the users' host is up (hosts start in no fixed order)
local function add_rooms_to_roster(event)
	local session = event.origin;
	if event.stanza.attr.type == "get" and session.roster then
		local user_jid = session.username .. "@" .. session.host;
		for room in muc.all_rooms() do
			local affiliation = room:get_affiliation(user_jid);
			if affiliation and affiliation ~= "outcast" then
				add_room(session.roster, room.jid);
			end
		end
	end
end

local function on_user_host()
	module:context(user_host):hook("iq/self/jabber:iq:roster:query", add_rooms_to_roster, 1);
end
if prosody.hosts[user_host] then
	on_user_host();
else
	module:hook_global("host-activated", function(host)
		if host == user_host then
			on_user_host();
		end
	end);
end

-- while online: added to or removed from a room
module:hook("muc-set-affiliation", function(event)
	local username, host = jid_split(event.jid);
	local user = bare_sessions[event.jid];
	if host ~= user_host or not (user and user.roster) then
		return;
	end
	local roster, room_jid = user.roster, event.room.jid;
	if event.affiliation == "none" or event.affiliation == "outcast" then
		if not roster[room_jid] then
			return;
		end
		roster[room_jid] = nil;
		rostermanager.save_roster(username, host, roster, room_jid);
	elseif not add_room(roster, room_jid) then
		return;
	end
	rostermanager.roster_push(username, host, room_jid);
end);

module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	local present = {};
	for _, occupant in room:each_occupant() do
		present[occupant.bare_jid] = true;
	end
	for jid, affiliation in room:each_affiliation() do
		local user = bare_sessions[jid];
		if user and not present[jid] and affiliation ~= "outcast" then
			for _, session in pairs(user.sessions) do
				local copy = st.clone(stanza);
				copy.attr.to = session.full_jid;
				module:send(copy);
			end
		end
	end
end);
