/*
 * Builds and parses chat room ids of the form e<eventId>-attendees or
 * e<eventId>-o<organiser>-u<user>, where organiser and user are the parts of full JIDs before "@".
 * The parsers drop everything from "@" onward, then split on "-o", "-u" or "-", and rebuild full
 * JIDs with ZenroviaChatManager.SERVER as the domain.
 */
package app.zenrovia.util;

import app.zenrovia.chat.impl.ZenroviaChatManager;

public class JabberIdUtil {
	public static String getParticipantsChatroomJid(long eventId){
		return "e"+eventId+"-attendees";
	}
	
	public static String getOrganiserChatroomJid(String ownUserJid, long eventId, String organiserJid){
		return "e"+eventId+"-o"+organiserJid.split("@")[0]+"-u"+ownUserJid.split("@")[0];
	}
	
	public static boolean isOrganiserChat(String jabberId){
		// Any id without "attendees" counts as an organiser chat, so the check relies on the two
		// naming forms above.
		return !jabberId.contains("attendees");
	}
	
	public static Long getEventIdFromJid(String mucJid){
		// For "e42-attendees@host" this reads "e42" and removes every "e", giving 42.
		return Long.parseLong(mucJid.split("@")[0].split("-")[0].replace("e", ""));
	}
	
	public static Long getUserIdFromJidOrgChat(String jabberId){
		return Long.parseLong(jabberId.split("@")[0].split("-u")[1]);
	}
	
	public static String getOrganiserJid(String mucJabberId){
		return mucJabberId.split("@")[0].split("-o")[1].split("-")[0]+"@"+ZenroviaChatManager.SERVER;
	}
	
	//room name format: e<event_id>-o<organiser>-u<user>, returns <user>@domain
	public static String getParticipantJid(String mucJabberId){
		return mucJabberId.split("@")[0].split("-u")[1]+"@"+ZenroviaChatManager.SERVER;
	}
}
