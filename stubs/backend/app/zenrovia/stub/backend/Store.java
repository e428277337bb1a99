package app.zenrovia.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the backend stand-in (see BackendStub).
 * The stand-in backend's whole state, kept in memory, with the relations between its records and
 * the JSON views of them as the app's DTOs read them (snake_case keys, ISO 8601 UTC dates).
 */
final class Store {

    /** XMPP domain of the chat server; the app appends it to the jabber ids handed out here. */
    static final String CHAT_DOMAIN = "203.0.113.10";
    /** Room domain of the private organiser chats the app joins. */
    static final String ROOM_DOMAIN = "event." + CHAT_DOMAIN;
    /** Placeholder paths the app compares against to tell "no picture" apart. */
    static final String MISSING_AVATAR = "/avatars/thumb/missing.png";
    static final String MISSING_GROUP_ICON = "/icons/thumb/missing.png";
    static final String MISSING_EVENT_ICON = "/icons/high/missing.png";

    static final String[] PRIVACY_KEYS = {"full_name_allowed_for", "avatar_allowed_for", "age_allowed_for",
            "gender_allowed_for", "precise_location_allowed_for"};
    static final Set<String> PRIVACY_LEVELS = new HashSet<>(java.util.Arrays.asList(
            "anyone", "all_contacts", "private_contacts_only"));
    static final Set<String> AUTHORIZATION_LEVELS = new HashSet<>(java.util.Arrays.asList(
            "anyone", "contacts", "strangers"));

    private static final long HOUR = 3600_000L;
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        long id;
        String email;
        String password;
        String firstName;
        String lastName;
        String gender;
        /** yyyy-MM-dd or null. */
        String birthday;
        String avatarUrl;
        String network;
        /** Bare jabber id; the chat user name is id + "_" + jabberId. */
        String jabberId;
        String chatPassword;
        Location location;
        final Map<String, String> privacy = new LinkedHashMap<>();
        final Set<Long> contacts = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        /** Active availabilities by category id. */
        final Map<Long, Availability> availabilities = new LinkedHashMap<>();

        String chatUserName() {
            return id + "_" + jabberId;
        }
    }

    static final class Location {
        double latitude;
        double longitude;
        int radius;
        long locatedTime;
    }

    /** The user being available for one category, shown to others as an availability "event". */
    static final class Availability {
        long id;
        long userId;
        long categoryId;
        long since;
    }

    static final class Group {
        long id;
        String name;
        long creatorId;
        boolean isPublic;
        String iconUrl;
        final Set<Long> members = new LinkedHashSet<>();
    }

    static final class GroupInvitation {
        long id;
        long userId;
        long groupId;
        long senderId;
        String state;
    }

    static final class ContactRequest {
        long id;
        long senderId;
        long receiverId;
        String state;
    }

    static final class Event {
        long id;
        long organiserId;
        Long categoryId;
        long begin;
        long end;
        String name;
        String description;
        Double latitude;
        Double longitude;
        String locationName;
        boolean allDay;
        boolean competitive;
        String authorizationLevel;
        Integer attendeesLimit;
        String genderLimit;
        Integer lowerAgeLimit;
        Integer upperAgeLimit;
        String iconUrl;
        boolean cancelled;
    }

    /** A request to take part in an event; accepted is null while pending. */
    static final class Application {
        long id;
        long userId;
        long eventId;
        Boolean accepted;
        /** Set when the applicant took the request back (accepted is then false too). */
        boolean withdrawn;
        long createdAt;
    }

    static final class EventInvitation {
        long id;
        long userId;
        long eventId;
        long senderId;
        String state;
        long createdAt;
    }

    /** A zenrovia sent to a user, pointing to the sender's availabilities at the time. */
    static final class Waeve {
        long id;
        long senderId;
        long receiverId;
        String body;
        final List<Long> availabilityIds = new ArrayList<>();
    }

    static final class Report {
        long reporterId;
        long userId;
        long eventId;
    }

    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, GroupInvitation> groupInvitations = new LinkedHashMap<>();
    final Map<Long, ContactRequest> contactRequests = new LinkedHashMap<>();
    final Map<Long, Event> events = new LinkedHashMap<>();
    final Map<Long, Application> applications = new LinkedHashMap<>();
    final Map<Long, EventInvitation> eventInvitations = new LinkedHashMap<>();
    final Map<Long, Waeve> waeves = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();

    private long nextUserId = 1;
    private long nextGroupId = 1;
    /** Events and availability entries share ids, as both are fetched through /events/{id}. */
    private long nextEventId = 1;
    /**
     * Applications and event invitations share one sequence: the app sends application ids to
     * /event_invitations/{id} for private events, so an id must name one record of either kind.
     */
    private long nextParticipationId = 1;
    private long nextGroupInvitationId = 1;
    private long nextContactRequestId = 1;
    private long nextWaeveId = 1;

    long newUserId() {
        return nextUserId++;
    }

    long newGroupId() {
        return nextGroupId++;
    }

    long newEventId() {
        return nextEventId++;
    }

    long newParticipationId() {
        return nextParticipationId++;
    }

    long newGroupInvitationId() {
        return nextGroupInvitationId++;
    }

    long newContactRequestId() {
        return nextContactRequestId++;
    }

    long newWaeveId() {
        return nextWaeveId++;
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    // ---------- lookups and relations ----------

    User user(long id) {
        User user = users.get(id);
        if (user == null) {
            throw new Call.Fail(404, "no user " + id);
        }
        return user;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    Group group(long id) {
        Group group = groups.get(id);
        if (group == null) {
            throw new Call.Fail(404, "no group " + id);
        }
        return group;
    }

    Event event(long id) {
        Event event = events.get(id);
        if (event == null) {
            throw new Call.Fail(404, "no event " + id);
        }
        return event;
    }

    Availability availability(long id) {
        for (User user : users.values()) {
            for (Availability availability : user.availabilities.values()) {
                if (availability.id == id) {
                    return availability;
                }
            }
        }
        return null;
    }

    boolean sharesGroup(User a, User b) {
        for (Group group : groups.values()) {
            if (group.members.contains(a.id) && group.members.contains(b.id)) {
                return true;
            }
        }
        return false;
    }

    /** A direct contact (accepted contact request) or a member of a common group. */
    boolean isAnyContact(User a, User b) {
        return a.contacts.contains(b.id) || sharesGroup(a, b);
    }

    /** Whether the owner's privacy setting for key lets the viewer see that detail. */
    boolean allowed(User owner, String key, User viewer) {
        if (viewer != null && viewer.id == owner.id) {
            return true;
        }
        String level = owner.privacy.get(key);
        if ("anyone".equals(level)) {
            return true;
        }
        if (viewer == null) {
            return false;
        }
        if ("private_contacts_only".equals(level)) {
            return owner.contacts.contains(viewer.id);
        }
        return isAnyContact(owner, viewer);
    }

    Integer age(User user) {
        if (user.birthday == null) {
            return null;
        }
        return Period.between(LocalDate.parse(user.birthday), LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    /** Users taking part besides the organiser: accepted applications and invitations. */
    List<User> participants(Event event) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Application application : applications.values()) {
            if (application.eventId == event.id && Boolean.TRUE.equals(application.accepted)) {
                ids.add(application.userId);
            }
        }
        for (EventInvitation invitation : eventInvitations.values()) {
            if (invitation.eventId == event.id && "accepted".equals(invitation.state)) {
                ids.add(invitation.userId);
            }
        }
        ids.remove(event.organiserId);
        List<User> result = new ArrayList<>();
        for (Long id : ids) {
            result.add(users.get(id));
        }
        return result;
    }

    boolean takesPart(User user, Event event) {
        if (event.organiserId == user.id) {
            return true;
        }
        for (User participant : participants(event)) {
            if (participant.id == user.id) {
                return true;
            }
        }
        return false;
    }

    Application applicationOf(long userId, long eventId) {
        for (Application application : applications.values()) {
            if (application.userId == userId && application.eventId == eventId) {
                return application;
            }
        }
        return null;
    }

    EventInvitation invitationOf(long userId, long eventId) {
        for (EventInvitation invitation : eventInvitations.values()) {
            if (invitation.userId == userId && invitation.eventId == eventId) {
                return invitation;
            }
        }
        return null;
    }

    boolean canSee(User viewer, Event event) {
        if (event.organiserId == viewer.id || applicationOf(viewer.id, event.id) != null
                || invitationOf(viewer.id, event.id) != null) {
            return true;
        }
        User organiser = users.get(event.organiserId);
        switch (event.authorizationLevel) {
            case "contacts":
                return isAnyContact(organiser, viewer);
            case "strangers":
                return !isAnyContact(organiser, viewer);
            default:
                return true;
        }
    }

    boolean canSee(User viewer, Group group) {
        if (group.isPublic || group.members.contains(viewer.id)) {
            return true;
        }
        for (GroupInvitation invitation : groupInvitations.values()) {
            if (invitation.groupId == group.id && invitation.userId == viewer.id) {
                return true;
            }
        }
        return false;
    }

    /** Past, not cancelled events the user organised or took part in. */
    private List<Event> attended(User user) {
        long now = System.currentTimeMillis();
        List<Event> result = new ArrayList<>();
        for (Event event : events.values()) {
            if (!event.cancelled && event.end < now && takesPart(user, event)) {
                result.add(event);
            }
        }
        return result;
    }

    private Set<Long> reportedEvents(User user) {
        Set<Long> result = new HashSet<>();
        for (Report report : reports) {
            if (report.userId == user.id) {
                result.add(report.eventId);
            }
        }
        return result;
    }

    /** Percentage of attended events without an unreliable report; -1 with no attended events. */
    double reliability(User user) {
        List<Event> attended = attended(user);
        if (attended.isEmpty()) {
            return -1.0;
        }
        Set<Long> reported = reportedEvents(user);
        int reliable = 0;
        for (Event event : attended) {
            if (!reported.contains(event.id)) {
                reliable++;
            }
        }
        return 100.0 * reliable / attended.size();
    }

    private static String rank(int attended) {
        if (attended >= 20) {
            return "Expert";
        }
        if (attended >= 5) {
            return "Regular";
        }
        if (attended >= 1) {
            return "Beginner";
        }
        return "Newcomer";
    }

    // ---------- JSON views ----------

    /**
     * A user as the viewer may see them: hidden details are left out ("Not Visible" for the
     * gender, the placeholder for the avatar, the initial for the last name). The detailed view
     * adds the zenrovia status, the last known location and the groups the viewer may see.
     */
    JsonObject userJson(User viewer, User user, boolean detailed) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        if (viewer != null && viewer.id == user.id) {
            o.addProperty("email", user.email);
        }
        o.addProperty("first_name", user.firstName);
        if (allowed(user, "full_name_allowed_for", viewer) || user.lastName.isEmpty()) {
            o.addProperty("last_name", user.lastName);
        } else {
            o.addProperty("last_name", user.lastName.substring(0, 1) + ".");
        }
        o.addProperty("gender", allowed(user, "gender_allowed_for", viewer) ? user.gender : "Not Visible");
        if (allowed(user, "age_allowed_for", viewer) && user.birthday != null) {
            o.addProperty("birthday", user.birthday);
            o.addProperty("age", age(user));
        }
        o.addProperty("avatar_url", user.avatarUrl != null && allowed(user, "avatar_allowed_for", viewer)
                ? user.avatarUrl : MISSING_AVATAR);
        o.addProperty("jabber_id", user.jabberId);
        o.addProperty("reliability", reliability(user));
        if (detailed) {
            o.add("zenrovia_status", statusJson(user));
            if (user.location != null && allowed(user, "precise_location_allowed_for", viewer)) {
                o.add("last_known_location", locationJson(user.location));
            }
            JsonArray groupList = new JsonArray();
            for (Group group : groups.values()) {
                if (group.members.contains(user.id)
                        && (group.isPublic || (viewer != null && group.members.contains(viewer.id)))) {
                    groupList.add(groupJson(viewer, group));
                }
            }
            o.add("groups", groupList);
        }
        return o;
    }

    /** The signed-in user with chat password, groups (with members) and contacts outside them. */
    JsonObject myUserJson(User me) {
        JsonObject o = userJson(me, me, false);
        o.addProperty("chat_password", me.chatPassword);
        JsonArray groupList = new JsonArray();
        Set<Long> groupMembers = new HashSet<>();
        for (Group group : groups.values()) {
            if (group.members.contains(me.id)) {
                groupList.add(groupJson(me, group));
                groupMembers.addAll(group.members);
            }
        }
        o.add("groups", groupList);
        JsonArray contactList = new JsonArray();
        for (Long contactId : me.contacts) {
            if (!groupMembers.contains(contactId)) {
                User contact = users.get(contactId);
                JsonObject json = userJson(me, contact, false);
                if (contact.location != null && allowed(contact, "precise_location_allowed_for", me)) {
                    json.add("last_known_location", locationJson(contact.location));
                }
                contactList.add(json);
            }
        }
        o.add("contacts", contactList);
        return o;
    }

    /**
     * The object ZenroviaStatusDeserializer reads: "overall" with status, attended and categories,
     * and one entry per category id with attended, status, positive and category_id.
     */
    JsonObject statusJson(User user) {
        List<Event> attended = attended(user);
        Set<Long> reported = reportedEvents(user);
        Map<Long, int[]> perCategory = new TreeMap<>();
        for (Event event : attended) {
            if (event.categoryId == null) {
                continue;
            }
            int[] counts = perCategory.computeIfAbsent(event.categoryId, k -> new int[2]);
            counts[0]++;
            if (!reported.contains(event.id)) {
                counts[1]++;
            }
        }
        JsonObject o = new JsonObject();
        JsonObject overall = new JsonObject();
        overall.addProperty("status", rank(attended.size()));
        overall.addProperty("attended", attended.size());
        overall.addProperty("categories", perCategory.size());
        o.add("overall", overall);
        for (Map.Entry<Long, int[]> entry : perCategory.entrySet()) {
            JsonObject stats = new JsonObject();
            stats.addProperty("category_id", entry.getKey());
            stats.addProperty("attended", entry.getValue()[0]);
            stats.addProperty("positive", entry.getValue()[1]);
            stats.addProperty("status", rank(entry.getValue()[0]));
            o.add(String.valueOf(entry.getKey()), stats);
        }
        return o;
    }

    static JsonObject locationJson(Location location) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", location.latitude);
        o.addProperty("longitude", location.longitude);
        o.addProperty("radius", location.radius);
        o.addProperty("located_time", iso(location.locatedTime));
        return o;
    }

    JsonObject groupJson(User viewer, Group group) {
        JsonObject o = new JsonObject();
        o.addProperty("id", group.id);
        o.addProperty("name", group.name);
        o.addProperty("creator_id", group.creatorId);
        o.addProperty("icon_url", group.iconUrl != null ? group.iconUrl : MISSING_GROUP_ICON);
        o.addProperty("is_public", group.isPublic);
        JsonArray members = new JsonArray();
        for (Long memberId : group.members) {
            members.add(userJson(viewer, users.get(memberId), false));
        }
        o.add("members", members);
        return o;
    }

    JsonObject eventJson(User viewer, Event event) {
        User organiser = users.get(event.organiserId);
        JsonObject o = new JsonObject();
        o.addProperty("id", event.id);
        o.addProperty("name", event.name);
        o.addProperty("description", event.description);
        o.addProperty("category_id", event.categoryId);
        o.addProperty("begin_time", iso(event.begin));
        o.addProperty("end_time", iso(event.end));
        o.addProperty("all_day", event.allDay);
        o.addProperty("latitude", event.latitude);
        o.addProperty("longitude", event.longitude);
        o.addProperty("location_name", event.locationName);
        o.addProperty("icon_url", event.iconUrl != null ? event.iconUrl : MISSING_EVENT_ICON);
        o.addProperty("authorization_level", event.authorizationLevel);
        o.addProperty("organiser_id", event.organiserId);
        o.add("organizer", userJson(viewer, organiser, false));
        o.addProperty("cancelled", event.cancelled);
        o.addProperty("is_availability", false);
        JsonArray participants = new JsonArray();
        for (User participant : participants(event)) {
            participants.add(userJson(viewer, participant, false));
        }
        o.add("participating_users", participants);
        return o;
    }

    /**
     * An availability as the app's EventDTO: it runs from when it was set until an hour from now
     * (the app labels it "now"), at the user's last location when the viewer may see it.
     */
    JsonObject availabilityJson(User viewer, Availability availability) {
        User user = users.get(availability.userId);
        JsonObject o = new JsonObject();
        o.addProperty("id", availability.id);
        o.addProperty("category_id", availability.categoryId);
        o.addProperty("begin_time", iso(availability.since));
        o.addProperty("end_time", iso(availabilityEnd(availability)));
        o.addProperty("all_day", false);
        if (user.location != null && allowed(user, "precise_location_allowed_for", viewer)) {
            o.addProperty("latitude", user.location.latitude);
            o.addProperty("longitude", user.location.longitude);
        }
        o.addProperty("icon_url", MISSING_EVENT_ICON);
        o.addProperty("authorization_level", "anyone");
        o.addProperty("organiser_id", user.id);
        o.add("organizer", userJson(viewer, user, false));
        o.addProperty("cancelled", false);
        o.addProperty("is_availability", true);
        o.add("participating_users", new JsonArray());
        return o;
    }

    static long availabilityEnd(Availability availability) {
        return Math.max(availability.since, System.currentTimeMillis()) + HOUR;
    }

    static JsonObject applicationJson(Application application) {
        JsonObject o = new JsonObject();
        o.addProperty("id", application.id);
        o.addProperty("user_id", application.userId);
        o.addProperty("event_id", application.eventId);
        o.addProperty("accepted", application.accepted);
        return o;
    }

    JsonObject eventInvitationJson(User viewer, EventInvitation invitation) {
        JsonObject o = new JsonObject();
        o.addProperty("id", invitation.id);
        o.addProperty("user_id", invitation.userId);
        o.addProperty("event_id", invitation.eventId);
        o.add("sender", userJson(viewer, users.get(invitation.senderId), false));
        o.addProperty("state", invitation.state);
        return o;
    }

    JsonObject groupInvitationJson(User viewer, GroupInvitation invitation) {
        JsonObject o = new JsonObject();
        o.addProperty("id", invitation.id);
        o.addProperty("user_id", invitation.userId);
        o.addProperty("group_id", invitation.groupId);
        o.addProperty("sender_id", invitation.senderId);
        o.add("sender", userJson(viewer, users.get(invitation.senderId), false));
        o.addProperty("state", invitation.state);
        return o;
    }

    JsonObject contactInvitationJson(User viewer, ContactRequest request) {
        JsonObject o = new JsonObject();
        o.addProperty("id", request.id);
        o.add("sender", userJson(viewer, users.get(request.senderId), false));
        return o;
    }

    /** Availabilities cleared since the zenrovia was sent come out as null entries. */
    JsonObject waeveJson(User viewer, Waeve waeve) {
        JsonObject o = new JsonObject();
        o.addProperty("id", waeve.id);
        o.addProperty("sender_id", waeve.senderId);
        o.add("sender", userJson(viewer, users.get(waeve.senderId), false));
        JsonArray availabilities = new JsonArray();
        for (Long id : waeve.availabilityIds) {
            Availability availability = availability(id);
            availabilities.add(availability == null ? JsonNull.INSTANCE : availabilityJson(viewer, availability));
        }
        o.add("availabilities", availabilities);
        return o;
    }

    JsonObject privacyJson(User user) {
        JsonObject o = new JsonObject();
        for (String key : PRIVACY_KEYS) {
            o.addProperty(key, user.privacy.get(key));
        }
        return o;
    }

    static String normalizeGender(String gender) {
        String value = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
        if (!value.equals("male") && !value.equals("female")) {
            throw new Call.Fail(422, "gender must be male or female");
        }
        return value;
    }
}
