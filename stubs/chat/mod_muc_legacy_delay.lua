-- Part of the chat stand-in (see prosody.cfg.lua).
-- Marks replayed room history with the older XEP-0091 <x xmlns='jabber:x:delay' stamp=.../> next to
-- the XEP-0203 <delay/> Prosody 0.12 adds: the app (ZenroviaChatManager) reads the former to give a
-- replayed message its original time, as the product's chat server sent it.
local datetime = require "util.datetime";

module:hook("muc-get-history", function(event)
	for _, entry in ipairs(event.room._history or {}) do
		local delay = entry.stanza:get_child("delay", "urn:xmpp:delay");
		if delay and not entry.stanza:get_child("x", "jabber:x:delay") then
			entry.stanza:tag("x", { xmlns = "jabber:x:delay", from = delay.attr.from,
				stamp = datetime.legacy(entry.timestamp) }):up();
		end
	end
end, 1);
