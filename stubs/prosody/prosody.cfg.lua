-- Configuration of the real XMPP server (Debian's prosody) that the app's chat uses.
-- The domain and its conference component must match Config.IM_DOMAIN / Config.IM_CONFERENCE.
-- Accounts (password = the user's session token) are written by the backend replacement at each login into
-- <XMPP_DIR>/data (backend.ChatApi), in prosody's internal_plain store.
-- Start (from the project root): XMPP_DIR=target/prosody XMPP_PORT=5222 prosody -F --config stubs/prosody/prosody.cfg.lua
-- XMPP_DIR must hold im.example.crt and im.example.key (a certificate for im.example and conference.im.example);
-- the app requires TLS.
-- The app host (Config.IM_APP) is a component that the backend replacement connects to (XEP-0114, on
-- XMPP_COMPONENT_PORT with the secret below) to send notices and account messages (backend.ChatApi).
local dir = ENV_XMPP_DIR or "target/prosody"

run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }

c2s_ports = { tonumber(ENV_XMPP_PORT or "5222") }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
component_ports = { tonumber(ENV_XMPP_COMPONENT_PORT or "5347") }
component_interfaces = { "127.0.0.1" }
http_ports = {}
https_ports = {}

-- the app's extra modules (an absolute path: prosody reads relative ones from its own directory)
plugin_paths = { ENV_XMPP_MODULES or ((ENV_PWD or ".") .. "/stubs/prosody/modules") }
modules_enabled = { "roster", "saslauth", "tls", "disco", "carbons", "ping", "private", "vcard" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
storage = "internal"
allow_registration = false
c2s_require_encryption = true

certificates = dir
ssl = { key = dir .. "/im.example.key", certificate = dir .. "/im.example.crt" }

VirtualHost "im.example"

Component "conference.im.example" "muc"
    modules_enabled = { "muc_allowinvites", "muc_admin_items", "muc_member_rooms" }
    restrict_room_creation = false
    max_history_messages = 0 -- no history on join: the app keeps each message it is sent

Component "app.im.example"
    component_secret = "app-host-secret"
