-- Stand-in for the app's chat server (XMPP at 203.0.113.10:5222, rooms under event.203.0.113.10),
-- which cannot be reached from here: Debian's prosody on this machine, with the code's chat domain
-- as its virtual host. stubs/chat/prosody.sh fills in @DIR@ (and @STUBS@, this folder) and starts it.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }

plugin_paths = { "@STUBS@" }
modules_enabled = { "tls", "saslauth", "register", "posix", "roster", "disco", "ping" }
modules_disabled = { "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_plain"
c2s_require_encryption = true
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }

VirtualHost "203.0.113.10"
    ssl = { key = "@DIR@/chat.key", certificate = "@DIR@/chat.crt" }

Component "event.203.0.113.10" "muc"
    -- Rooms are open to others at once. Locked, a new room would wait for its maker's room form,
    -- which the app sends only when Smack 4.0's createOrJoin reports the room new; that never
    -- happens here, as Smack keeps the presence's last status code (110), not 201.
    muc_room_locking = false
    modules_enabled = { "muc_legacy_delay" }
