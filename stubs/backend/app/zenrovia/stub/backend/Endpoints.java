/*
 * Each handler takes the caller from Call.me, reads its fields through Call's readers, rejects a
 * bad request by throwing Fail, and builds its reply with Store's JSON helpers, passing the viewer
 * in so that privacy settings apply. Availabilities draw their ids from the event sequence, and
 * applications and event invitations share one participation sequence. That is why GET and DELETE
 * /events/{id} fall back to an availability, and why the two PATCH routes for applications and
 * event invitations each accept the other's id. register checks the email and reserves an id under
 * the store lock, creates the chat account without the lock, and checks the email again before
 * storing the user, so two registrations racing for one address leave only one user in the store.
 * Contact requests and group invitations refuse to turn a settled answer into the other one, while
 * an organiser may accept or reject an application again at any time unless it was withdrawn.
 */
package app.zenrovia.stub.backend;

import app.zenrovia.stub.backend.Call.Fail;
import app.zenrovia.stub.backend.Store.Application;
import app.zenrovia.stub.backend.Store.Availability;
import app.zenrovia.stub.backend.Store.ContactRequest;
import app.zenrovia.stub.backend.Store.Event;
import app.zenrovia.stub.backend.Store.EventInvitation;
import app.zenrovia.stub.backend.Store.Group;
import app.zenrovia.stub.backend.Store.GroupInvitation;
import app.zenrovia.stub.backend.Store.Location;
import app.zenrovia.stub.backend.Store.User;
import app.zenrovia.stub.backend.Store.Waeve;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the backend stand-in (see BackendStub).
 * The handlers of the endpoints the app calls. Each reads its call, changes the store and answers
 * with the JSON the app's DTO for that endpoint reads. All but register run while the store is
 * locked by the caller.
 */
final class Endpoints {

    /** Radius for a filter that carries a position; FilteredEventRequestDTO has no radius field. */
    private static final double DEFAULT_RADIUS_METRES = 50_000;
    private static final double EARTH_RADIUS_METRES = 6_371_000;

    private final Store store;
    /** Null when no chat server is configured. */
    private final ChatAccounts chat;
    /** host:port used for upload URLs when a request carries no Host header. */
    private final String fallbackHost;

    Endpoints(Store store, ChatAccounts chat, String fallbackHost) {
        this.store = store;
        this.chat = chat;
        this.fallbackHost = fallbackHost;
    }

    // ---------- users and sessions ----------

    /**
     * POST /users, as JSON or multipart with an avatar part. The chat account is created outside
     * the store lock, so a slow chat server does not hold up other calls.
     */
    JsonElement register(Call c) {
        String email = c.required("email").trim();
        if (!email.contains("@")) {
            throw new Fail(422, "email is not valid");
        }
        String password = c.required("password");
        String firstName = c.required("first_name").trim();
        String lastName = c.text("last_name") == null ? "" : c.text("last_name").trim();
        String gender = Store.normalizeGender(c.text("gender"));
        String birthday = birthday(c.text("birthday"));
        String jabberId = Store.randomHex(8);
        String chatPassword = Store.randomHex(12);

        long id;
        synchronized (store) {
            if (store.userByEmail(email) != null) {
                throw new Fail(422, "email is already registered");
            }
            id = store.newUserId();
        }
        if (chat != null) {
            try {
                chat.create(id + "_" + jabberId, chatPassword);
            } catch (Exception e) {
                throw new Fail(502, "chat account could not be created: " + e);
            }
        }
        synchronized (store) {
            if (store.userByEmail(email) != null) {
                throw new Fail(422, "email is already registered");
            }
            User user = new User();
            user.id = id;
            user.email = email;
            user.password = password;
            user.firstName = firstName;
            user.lastName = lastName;
            user.gender = gender;
            user.birthday = birthday;
            user.network = c.text("network");
            user.jabberId = jabberId;
            user.chatPassword = chatPassword;
            for (String key : Store.PRIVACY_KEYS) {
                user.privacy.put(key, "anyone");
            }
            user.privacy.put("precise_location_allowed_for", "all_contacts");
            Call.Part avatar = c.file("avatar");
            if (avatar != null) {
                user.avatarUrl = upload(c, avatar);
            }
            store.users.put(id, user);

            JsonObject session = new JsonObject();
            session.addProperty("session_key", openSession(user));
            session.addProperty("state", "active");
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.add("session", session);
            return result;
        }
    }

    /** POST /session; a wrong email or password answers 401. */
    JsonElement login(Call c) {
        String email = c.text("email");
        String password = c.text("password");
        User user = email == null ? null : store.userByEmail(email);
        if (user == null || !user.password.equals(password)) {
            throw new Fail(401, "wrong email or password");
        }
        JsonObject idContainer = new JsonObject();
        idContainer.addProperty("id", user.id);
        JsonObject result = new JsonObject();
        result.addProperty("session_key", openSession(user));
        result.add("user", idContainer);
        return result;
    }

    /** DELETE /session ends the session of the call's session_key. */
    JsonElement logout(Call c) {
        store.sessions.remove(c.query.get("session_key"));
        return new JsonObject();
    }

    JsonElement myUser(Call c) {
        return store.myUserJson(c.me);
    }

    /** GET /users/{id}. */
    JsonElement user(Call c) {
        return store.userJson(c.me, store.user(c.pathId(0)), true);
    }

    /** GET /show_user_android/?id=... */
    JsonElement showUser(Call c) {
        String id = c.query.get("id");
        if (id == null) {
            throw new Fail(422, "id is required");
        }
        try {
            return store.userJson(c.me, store.user(Long.parseLong(id.trim())), true);
        } catch (NumberFormatException e) {
            throw new Fail(404, "no user " + id);
        }
    }

    /** PATCH /my_user (multipart); only the parts sent are changed. */
    JsonElement updateProfile(Call c) {
        User me = c.me;
        if (c.has("first_name")) {
            me.firstName = c.required("first_name").trim();
        }
        if (c.has("last_name")) {
            me.lastName = c.text("last_name").trim();
        }
        if (c.has("gender")) {
            me.gender = Store.normalizeGender(c.text("gender"));
        }
        if (c.has("birthday")) {
            me.birthday = birthday(c.text("birthday"));
        }
        Call.Part avatar = c.file("avatar");
        if (avatar != null) {
            me.avatarUrl = upload(c, avatar);
        }
        return store.userJson(me, me, true);
    }

    /** GET /discover/users?email=... finds the account with exactly that address. */
    JsonElement searchByEmail(Call c) {
        String email = c.query.get("email");
        JsonArray result = new JsonArray();
        User user = email == null ? null : store.userByEmail(email);
        if (user != null) {
            result.add(withEmail(c.me, user));
        }
        return result;
    }

    /** PATCH /users_password: no mail goes out here, the account is only checked to exist. */
    JsonElement resetPassword(Call c) {
        String email = c.required("email");
        if (store.userByEmail(email) == null) {
            throw new Fail(404, "no account for " + email);
        }
        JsonObject result = new JsonObject();
        result.addProperty("email", email.trim());
        return result;
    }

    /** PATCH /my_credentials with the current password and a new email or new_password. */
    JsonElement changeCredentials(Call c) {
        User me = c.me;
        if (!me.password.equals(c.text("password"))) {
            throw new Fail(403, "wrong password");
        }
        String newPassword = c.text("new_password");
        String newEmail = c.text("email");
        if (newPassword == null && newEmail == null) {
            throw new Fail(422, "email or new_password is required");
        }
        if (newEmail != null) {
            newEmail = newEmail.trim();
            User owner = store.userByEmail(newEmail);
            if (!newEmail.contains("@")) {
                throw new Fail(422, "email is not valid");
            }
            if (owner != null && owner != me) {
                throw new Fail(422, "email is already registered");
            }
        }
        if (newPassword != null) {
            if (newPassword.isEmpty()) {
                throw new Fail(422, "new_password must not be empty");
            }
            me.password = newPassword;
        }
        if (newEmail != null) {
            me.email = newEmail;
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", me.id);
        result.addProperty("email", me.email);
        return result;
    }

    /** POST /multi_fetch_email_android: the other users among the given addresses. */
    JsonElement multiFetchEmail(Call c) {
        List<String> emails = c.stringList("emails");
        JsonArray result = new JsonArray();
        if (emails == null) {
            return result;
        }
        Set<Long> seen = new HashSet<>();
        for (String email : emails) {
            User user = store.userByEmail(email);
            if (user != null && user != c.me && seen.add(user.id)) {
                result.add(withEmail(c.me, user));
            }
        }
        return result;
    }

    /** POST /discover_name/users_android: other users whose visible name contains the text. */
    JsonElement findByName(Call c) {
        String name = c.text("name");
        JsonArray result = new JsonArray();
        if (name == null || name.trim().isEmpty()) {
            return result;
        }
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (User user : store.users.values()) {
            if (user == c.me) {
                continue;
            }
            String visible = store.allowed(user, "full_name_allowed_for", c.me)
                    ? user.firstName + " " + user.lastName : user.firstName;
            if (visible.toLowerCase(Locale.ROOT).contains(wanted)) {
                result.add(store.userJson(c.me, user, false));
            }
        }
        return result;
    }

    // ---------- zenrovias ----------

    /** POST /push_zenrovia, a form with the receiver in "to" and the message in "body". */
    JsonElement pushZenrovia(Call c) {
        Long to = c.longValue("to");
        if (to == null) {
            throw new Fail(422, "to is required");
        }
        Waeve waeve = sendWaeve(c.me, store.user(to), c.text("body"));
        JsonObject result = new JsonObject();
        result.addProperty("id", waeve.id);
        return result;
    }

    /** POST /push_shockwaeve to users by id and to the users among the given addresses. */
    JsonElement pushShockwaeve(Call c) {
        List<Long> userIds = c.longList("user_ids");
        List<String> mails = c.stringList("mails");
        if (userIds == null && mails == null) {
            throw new Fail(422, "user_ids or mails is required");
        }
        Set<User> receivers = new LinkedHashSet<>();
        if (userIds != null) {
            for (Long id : userIds) {
                receivers.add(store.user(id));
            }
        }
        if (mails != null) {
            for (String mail : mails) {
                User user = store.userByEmail(mail);
                if (user != null) {
                    receivers.add(user);
                }
            }
        }
        receivers.remove(c.me);
        JsonArray ids = new JsonArray();
        for (User receiver : receivers) {
            sendWaeve(c.me, receiver, c.text("body"));
            ids.add(new com.google.gson.JsonPrimitive(receiver.id));
        }
        JsonObject result = new JsonObject();
        result.add("recipients", ids);
        return result;
    }

    private Waeve sendWaeve(User sender, User receiver, String body) {
        if (receiver == sender) {
            throw new Fail(422, "cannot send a zenrovia to oneself");
        }
        Waeve waeve = new Waeve();
        waeve.id = store.newWaeveId();
        waeve.senderId = sender.id;
        waeve.receiverId = receiver.id;
        waeve.body = body;
        for (Availability availability : sender.availabilities.values()) {
            waeve.availabilityIds.add(availability.id);
        }
        store.waeves.put(waeve.id, waeve);
        return waeve;
    }

    // ---------- notifications and own lists ----------

    /**
     * GET /request_notifications: applications to my events and my own, invitations to my events,
     * open group invitations to me and accepted ones I sent, open contact requests to me and the
     * zenrovias sent to me.
     */
    JsonElement notifications(Call c) {
        User me = c.me;
        JsonArray applications = new JsonArray();
        for (Application application : store.applications.values()) {
            Event event = store.events.get(application.eventId);
            if (application.userId == me.id || event.organiserId == me.id) {
                applications.add(Store.applicationJson(application));
            }
        }
        JsonArray eventInvitations = new JsonArray();
        for (EventInvitation invitation : store.eventInvitations.values()) {
            if (invitation.userId == me.id) {
                eventInvitations.add(store.eventInvitationJson(me, invitation));
            }
        }
        JsonArray groupInvitations = new JsonArray();
        for (GroupInvitation invitation : store.groupInvitations.values()) {
            if ((invitation.userId == me.id && "pending".equals(invitation.state))
                    || (invitation.senderId == me.id && "accepted".equals(invitation.state))) {
                groupInvitations.add(store.groupInvitationJson(me, invitation));
            }
        }
        JsonArray contactInvitations = new JsonArray();
        for (ContactRequest request : store.contactRequests.values()) {
            if (request.receiverId == me.id && "pending".equals(request.state)) {
                contactInvitations.add(store.contactInvitationJson(me, request));
            }
        }
        JsonArray waeves = new JsonArray();
        for (Waeve waeve : store.waeves.values()) {
            if (waeve.receiverId == me.id) {
                waeves.add(store.waeveJson(me, waeve));
            }
        }
        JsonObject result = new JsonObject();
        result.add("applications", applications);
        result.add("event_invitations", eventInvitations);
        result.add("group_invitations", groupInvitations);
        result.add("contact_invitations", contactInvitations);
        result.add("waeves", waeves);
        return result;
    }

    /** GET /mine/events: events I organise or take part in, and those I applied to. */
    JsonElement myEvents(Call c) {
        JsonArray confirmed = new JsonArray();
        JsonArray pending = new JsonArray();
        for (Event event : store.events.values()) {
            Application application = store.applicationOf(c.me.id, event.id);
            if (store.takesPart(c.me, event)) {
                confirmed.add(store.eventJson(c.me, event));
            } else if (application != null && application.accepted == null) {
                pending.add(store.eventJson(c.me, event));
            }
        }
        JsonObject result = new JsonObject();
        result.add("confirmed", confirmed);
        result.add("pending", pending);
        return result;
    }

    /**
     * GET /mine/ratings: the private organiser chats I am in, one per application or invitation
     * between an organiser and a user, with the room the app joins and the request's state.
     */
    JsonElement myChats(Call c) {
        JsonArray result = new JsonArray();
        Set<String> rooms = new HashSet<>();
        for (Application application : store.applications.values()) {
            String state = application.accepted == null ? "pending" : application.accepted ? "accepted" : "rejected";
            addChat(c.me, result, rooms, application.id, application.userId, application.eventId, state,
                    application.createdAt);
        }
        for (EventInvitation invitation : store.eventInvitations.values()) {
            addChat(c.me, result, rooms, invitation.id, invitation.userId, invitation.eventId, invitation.state,
                    invitation.createdAt);
        }
        return result;
    }

    private void addChat(User me, JsonArray result, Set<String> rooms, long id, long userId, long eventId,
                         String state, long createdAt) {
        Event event = store.events.get(eventId);
        if (event.organiserId == userId || (me.id != userId && me.id != event.organiserId)) {
            return;
        }
        String room = "e" + eventId + "-o" + store.users.get(event.organiserId).chatUserName()
                + "-u" + store.users.get(userId).chatUserName() + "@" + Store.ROOM_DOMAIN;
        if (!rooms.add(room)) {
            return;
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("id", id);
        chat.addProperty("user_id", String.valueOf(userId));
        chat.addProperty("event", String.valueOf(eventId));
        chat.addProperty("rating", state);
        chat.addProperty("room", room);
        chat.addProperty("created_at", Store.iso(createdAt));
        result.add(chat);
    }

    // ---------- location, availability, privacy, reports, devices ----------

    /** PATCH /location stores the user's last known position. */
    JsonElement publishLocation(Call c) {
        Double latitude = c.doubleValue("latitude");
        Double longitude = c.doubleValue("longitude");
        if (latitude == null || longitude == null) {
            throw new Fail(422, "latitude and longitude are required");
        }
        checkPosition(latitude, longitude);
        Location location = new Location();
        location.latitude = latitude;
        location.longitude = longitude;
        Integer radius = c.intValue("radius");
        location.radius = radius == null ? 0 : radius;
        Long time = c.time("located_time");
        location.locatedTime = time == null ? System.currentTimeMillis() : time;
        c.me.location = location;
        return Store.locationJson(location);
    }

    /** GET /availability: the categories I am available for, each as {"id": category id}. */
    JsonElement availabilities(Call c) {
        JsonArray result = new JsonArray();
        for (Availability availability : c.me.availabilities.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", availability.categoryId);
            result.add(item);
        }
        return result;
    }

    /** PATCH /availability makes available_categories_ids the set of categories I am available for. */
    JsonElement updateAvailabilities(Call c) {
        List<Long> categoryIds = c.longList("available_categories_ids");
        if (categoryIds == null) {
            throw new Fail(422, "available_categories_ids is required");
        }
        c.me.availabilities.keySet().retainAll(new HashSet<>(categoryIds));
        for (Long categoryId : categoryIds) {
            if (!c.me.availabilities.containsKey(categoryId)) {
                Availability availability = new Availability();
                availability.id = store.newEventId();
                availability.userId = c.me.id;
                availability.categoryId = categoryId;
                availability.since = System.currentTimeMillis();
                c.me.availabilities.put(categoryId, availability);
            }
        }
        return availabilities(c);
    }

    /** DELETE /availability. */
    JsonElement clearAvailabilities(Call c) {
        c.me.availabilities.clear();
        return new JsonArray();
    }

    JsonElement privacy(Call c) {
        return store.privacyJson(c.me);
    }

    /** PATCH /privacy_setting; each value is anyone, all_contacts or private_contacts_only. */
    JsonElement updatePrivacy(Call c) {
        for (String key : Store.PRIVACY_KEYS) {
            String level = c.text(key);
            if (level != null && !Store.PRIVACY_LEVELS.contains(level)) {
                throw new Fail(422, key + " must be one of " + Store.PRIVACY_LEVELS);
            }
        }
        for (String key : Store.PRIVACY_KEYS) {
            if (c.has(key)) {
                c.me.privacy.put(key, c.text(key));
            }
        }
        return store.privacyJson(c.me);
    }

    /** POST /unreliable_reports: a user who took part in the event reports another who did. */
    JsonElement reportUser(Call c) {
        Long userId = c.longValue("user_id");
        Long eventId = c.longValue("event_id");
        if (userId == null || eventId == null) {
            throw new Fail(422, "user_id and event_id are required");
        }
        User user = store.user(userId);
        Event event = store.event(eventId);
        if (user == c.me) {
            throw new Fail(422, "cannot report oneself");
        }
        if (!store.takesPart(c.me, event) || !store.takesPart(user, event)) {
            throw new Fail(422, "both users must have taken part in the event");
        }
        boolean known = false;
        for (Store.Report report : store.reports) {
            known |= report.reporterId == c.me.id && report.userId == userId && report.eventId == eventId;
        }
        if (!known) {
            Store.Report report = new Store.Report();
            report.reporterId = c.me.id;
            report.userId = userId;
            report.eventId = eventId;
            store.reports.add(report);
        }
        JsonObject result = new JsonObject();
        result.addProperty("user_id", userId);
        result.addProperty("event_id", eventId);
        return result;
    }

    /** POST /devices registers a push registration id for me (and no one else). */
    JsonElement addDevice(Call c) {
        String registrationId = c.required("registration_id");
        for (User user : store.users.values()) {
            user.devices.remove(registrationId);
        }
        c.me.devices.add(registrationId);
        JsonObject result = new JsonObject();
        result.addProperty("registration_id", registrationId);
        return result;
    }

    // ---------- contacts ----------

    /** POST /waevers sends a contact request; asking someone who already asked me accepts theirs. */
    JsonElement requestContact(Call c) {
        Long receiverId = c.longValue("receiver_id");
        if (receiverId == null) {
            throw new Fail(422, "receiver_id is required");
        }
        User receiver = store.user(receiverId);
        if (receiver == c.me) {
            throw new Fail(422, "cannot add oneself as contact");
        }
        if (c.me.contacts.contains(receiver.id)) {
            throw new Fail(422, "already a contact");
        }
        ContactRequest found = null;
        for (ContactRequest request : store.contactRequests.values()) {
            if ("pending".equals(request.state)
                    && ((request.senderId == c.me.id && request.receiverId == receiver.id)
                    || (request.senderId == receiver.id && request.receiverId == c.me.id))) {
                found = request;
            }
        }
        if (found != null && found.receiverId == c.me.id) {
            settleContactRequest(found, true);
        } else if (found == null) {
            found = new ContactRequest();
            found.id = store.newContactRequestId();
            found.senderId = c.me.id;
            found.receiverId = receiver.id;
            found.state = "pending";
            store.contactRequests.put(found.id, found);
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", found.id);
        result.addProperty("sender_id", found.senderId);
        result.addProperty("receiver_id", found.receiverId);
        result.addProperty("state", found.state);
        return result;
    }

    /** PATCH /waevers/{id}: the receiver accepts or declines; answered as the app's ApplicationDTO. */
    JsonElement answerContactRequest(Call c) {
        ContactRequest request = store.contactRequests.get(c.pathId(0));
        if (request == null) {
            throw new Fail(404, "no contact request " + c.pathParams[0]);
        }
        Boolean accepted = c.bool("accepted");
        if (accepted == null) {
            throw new Fail(422, "accepted is required");
        }
        if (request.receiverId != c.me.id) {
            throw new Fail(403, "only the receiver answers a contact request");
        }
        String wanted = accepted ? "accepted" : "declined";
        if (!wanted.equals(request.state)) {
            if (!"pending".equals(request.state)) {
                throw new Fail(422, "the contact request is already " + request.state);
            }
            settleContactRequest(request, accepted);
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", request.id);
        result.addProperty("user_id", request.senderId);
        result.addProperty("accepted", accepted);
        return result;
    }

    private void settleContactRequest(ContactRequest request, boolean accepted) {
        request.state = accepted ? "accepted" : "declined";
        if (accepted) {
            store.users.get(request.senderId).contacts.add(request.receiverId);
            store.users.get(request.receiverId).contacts.add(request.senderId);
        }
    }

    // ---------- events ----------

    /**
     * POST /events, as JSON or multipart with an icon part. Without an authorization_level the
     * event is "anyone" when is_public is true or absent and "contacts" when it is false.
     */
    JsonElement createEvent(Call c) {
        Long categoryId = c.longValue("category_id");
        Long begin = c.time("begin_time");
        Long end = c.time("end_time");
        if (categoryId == null || begin == null || end == null) {
            throw new Fail(422, "category_id, begin_time and end_time are required");
        }
        if (end < begin) {
            throw new Fail(422, "end_time is before begin_time");
        }
        Double latitude = c.doubleValue("latitude");
        Double longitude = c.doubleValue("longitude");
        if ((latitude == null) != (longitude == null)) {
            throw new Fail(422, "latitude and longitude go together");
        }
        if (latitude != null) {
            checkPosition(latitude, longitude);
        }
        String authorization = c.text("authorization_level");
        if (authorization == null) {
            authorization = Boolean.FALSE.equals(c.bool("is_public")) ? "contacts" : "anyone";
        }
        if (!Store.AUTHORIZATION_LEVELS.contains(authorization)) {
            throw new Fail(422, "authorization_level must be one of " + Store.AUTHORIZATION_LEVELS);
        }
        String genderLimit = c.text("gender_limit");
        if (genderLimit != null) {
            genderLimit = Store.normalizeGender(genderLimit);
        }
        Integer attendeesLimit = c.intValue("attendees_limit");
        if (attendeesLimit != null && attendeesLimit < 1) {
            throw new Fail(422, "attendees_limit must be at least 1");
        }
        Event event = new Event();
        event.id = store.newEventId();
        event.organiserId = c.me.id;
        event.categoryId = categoryId;
        event.begin = begin;
        event.end = end;
        event.name = c.text("name");
        event.description = c.text("description");
        event.latitude = latitude;
        event.longitude = longitude;
        event.locationName = c.text("location_name");
        event.allDay = Boolean.TRUE.equals(c.bool("all_day"));
        event.competitive = Boolean.TRUE.equals(c.bool("competitive"));
        event.authorizationLevel = authorization;
        event.attendeesLimit = attendeesLimit;
        event.genderLimit = genderLimit;
        event.lowerAgeLimit = c.intValue("lower_age_limit");
        event.upperAgeLimit = c.intValue("upper_age_limit");
        Call.Part icon = c.file("icon");
        if (icon != null) {
            event.iconUrl = upload(c, icon);
        }
        store.events.put(event.id, event);
        return store.eventJson(c.me, event);
    }

    /** GET /events/{id}, an event or an availability entry. */
    JsonElement event(Call c) {
        long id = c.pathId(0);
        Event event = store.events.get(id);
        if (event != null) {
            if (!store.canSee(c.me, event)) {
                throw new Fail(403, "event " + id + " is not visible to you");
            }
            return store.eventJson(c.me, event);
        }
        Availability availability = store.availability(id);
        if (availability == null) {
            throw new Fail(404, "no event " + id);
        }
        return store.availabilityJson(c.me, availability);
    }

    /** DELETE /events/{id}: the organiser cancels the event, or the user ends the availability. */
    JsonElement cancelEvent(Call c) {
        long id = c.pathId(0);
        Event event = store.events.get(id);
        if (event != null) {
            if (event.organiserId != c.me.id) {
                throw new Fail(403, "only the organiser cancels an event");
            }
            event.cancelled = true;
            return store.eventJson(c.me, event);
        }
        Availability availability = store.availability(id);
        if (availability == null) {
            throw new Fail(404, "no event " + id);
        }
        if (availability.userId != c.me.id) {
            throw new Fail(403, "only its user ends an availability");
        }
        JsonObject result = store.availabilityJson(c.me, availability);
        c.me.availabilities.remove(availability.categoryId);
        return result;
    }

    /**
     * POST /filtered/events: the events and availabilities visible to me that are not cancelled
     * and match the request's categories, time window, position (within 50 km), contacts,
     * groups and organiser age, sorted by begin time.
     */
    JsonElement filteredEvents(Call c) {
        Filter filter = new Filter(c);
        List<Object[]> found = new ArrayList<>();
        for (Event event : store.events.values()) {
            if (!event.cancelled && store.canSee(c.me, event)
                    && filter.matches(c.me, event.organiserId, event.categoryId, event.begin, event.end,
                    event.latitude, event.longitude)) {
                found.add(new Object[]{event.begin, store.eventJson(c.me, event)});
            }
        }
        for (User user : store.users.values()) {
            boolean locationVisible = user.location != null
                    && store.allowed(user, "precise_location_allowed_for", c.me);
            for (Availability availability : user.availabilities.values()) {
                if (filter.matches(c.me, user.id, availability.categoryId, availability.since,
                        Store.availabilityEnd(availability),
                        locationVisible ? user.location.latitude : null,
                        locationVisible ? user.location.longitude : null)) {
                    found.add(new Object[]{availability.since, store.availabilityJson(c.me, availability)});
                }
            }
        }
        found.sort(Comparator.comparingLong(item -> (Long) item[0]));
        JsonArray result = new JsonArray();
        for (Object[] item : found) {
            result.add((JsonElement) item[1]);
        }
        return result;
    }

    /** The parts of a FilteredEventRequestDTO; absent parts do not restrict. */
    private final class Filter {
        final List<Long> categoryIds;
        final List<Long> contactIds;
        final List<Long> groupIds;
        final Long from;
        final Long to;
        final Double latitude;
        final Double longitude;
        final Integer ageFrom;
        final Integer ageTo;

        Filter(Call c) {
            categoryIds = c.longList("category_ids");
            contactIds = c.longList("contact_ids");
            groupIds = c.longList("group_ids");
            from = c.time("begin_time");
            to = c.time("end_time");
            latitude = c.doubleValue("latitude");
            longitude = c.doubleValue("longitude");
            ageFrom = c.intValue("age_from");
            ageTo = c.intValue("age_to");
        }

        boolean matches(User me, long organiserId, Long categoryId, long begin, long end,
                        Double eventLatitude, Double eventLongitude) {
            if (categoryIds != null && !categoryIds.isEmpty() && !categoryIds.contains(categoryId)) {
                return false;
            }
            if ((from != null && end < from) || (to != null && begin > to)) {
                return false;
            }
            if (latitude != null && longitude != null) {
                if (eventLatitude == null || eventLongitude == null
                        || distance(latitude, longitude, eventLatitude, eventLongitude) > DEFAULT_RADIUS_METRES) {
                    return false;
                }
            }
            if (contactIds != null && !contactIds.isEmpty() && !contactIds.contains(organiserId)) {
                return false;
            }
            if (groupIds != null && !groupIds.isEmpty()) {
                boolean member = false;
                for (Long groupId : groupIds) {
                    Group group = store.groups.get(groupId);
                    member |= group != null && group.members.contains(organiserId);
                }
                if (!member) {
                    return false;
                }
            }
            User organiser = store.users.get(organiserId);
            Integer age = store.allowed(organiser, "age_allowed_for", me) ? store.age(organiser) : null;
            // the app always sends an age range (18 to 99 by default); 0 means none was sent
            if (age != null && ageTo != null && ageTo > 0) {
                return age >= (ageFrom == null ? 0 : ageFrom) && age <= ageTo;
            }
            return true;
        }
    }

    // ---------- applications and event invitations ----------

    /** POST /applications asks to take part; a declined request may be made again. */
    JsonElement requestParticipation(Call c) {
        Long eventId = c.longValue("event_id");
        if (eventId == null) {
            throw new Fail(422, "event_id is required");
        }
        if (!store.events.containsKey(eventId) && store.availability(eventId) != null) {
            throw new Fail(422, "an availability takes no applications");
        }
        Event event = store.event(eventId);
        if (!store.canSee(c.me, event)) {
            throw new Fail(403, "event " + eventId + " is not visible to you");
        }
        if (event.organiserId == c.me.id) {
            throw new Fail(422, "the organiser takes part anyway");
        }
        if (event.cancelled) {
            throw new Fail(422, "the event is cancelled");
        }
        if (event.genderLimit != null && !event.genderLimit.equals(c.me.gender)) {
            throw new Fail(422, "the event is for " + event.genderLimit + " users only");
        }
        Integer age = store.age(c.me);
        if (age != null && ((event.lowerAgeLimit != null && age < event.lowerAgeLimit)
                || (event.upperAgeLimit != null && age > event.upperAgeLimit))) {
            throw new Fail(422, "the event is not for your age");
        }
        Application application = store.applicationOf(c.me.id, eventId);
        if (application == null) {
            application = new Application();
            application.id = store.newParticipationId();
            application.userId = c.me.id;
            application.eventId = eventId;
            application.createdAt = System.currentTimeMillis();
            store.applications.put(application.id, application);
        } else if (Boolean.FALSE.equals(application.accepted)) {
            application.accepted = null;
            application.withdrawn = false;
        }
        return Store.applicationJson(application);
    }

    /** PATCH /applications/{id}; the id may also name an event invitation (one id sequence). */
    JsonElement updateApplication(Call c) {
        Boolean accepted = c.bool("accepted");
        if (accepted == null) {
            throw new Fail(422, "accepted is required");
        }
        long id = c.pathId(0);
        Application application = store.applications.get(id);
        if (application != null) {
            answerApplication(c.me, application, accepted);
            return Store.applicationJson(application);
        }
        EventInvitation invitation = store.eventInvitations.get(id);
        if (invitation == null) {
            throw new Fail(404, "no application " + id);
        }
        return answerInvitation(c.me, invitation, accepted ? "accepted" : "declined");
    }

    /** POST /event_invitations: the organiser or a participant invites users. */
    JsonElement inviteToEvent(Call c) {
        Long eventId = c.longValue("event_id");
        List<Long> userIds = c.longList("user_ids");
        if (eventId == null || userIds == null) {
            throw new Fail(422, "event_id and user_ids are required");
        }
        Event event = store.event(eventId);
        if (!store.takesPart(c.me, event)) {
            throw new Fail(403, "only those taking part invite to an event");
        }
        if (event.cancelled) {
            throw new Fail(422, "the event is cancelled");
        }
        List<User> invitees = new ArrayList<>();
        for (Long userId : userIds) {
            invitees.add(store.user(userId));
        }
        JsonArray result = new JsonArray();
        for (User invitee : invitees) {
            if (store.takesPart(invitee, event)) {
                continue;
            }
            EventInvitation invitation = store.invitationOf(invitee.id, event.id);
            if (invitation == null) {
                invitation = new EventInvitation();
                invitation.id = store.newParticipationId();
                invitation.userId = invitee.id;
                invitation.eventId = event.id;
                invitation.createdAt = System.currentTimeMillis();
                store.eventInvitations.put(invitation.id, invitation);
            }
            if (!"accepted".equals(invitation.state)) {
                invitation.senderId = c.me.id;
                invitation.state = "pending";
            }
            result.add(store.eventInvitationJson(c.me, invitation));
        }
        return result;
    }

    /** PATCH /event_invitations/{id}; the id may also name an application (one id sequence). */
    JsonElement updateEventInvitation(Call c) {
        String state = c.required("state");
        if (!state.equals("accepted") && !state.equals("declined")) {
            throw new Fail(422, "state must be accepted or declined");
        }
        long id = c.pathId(0);
        EventInvitation invitation = store.eventInvitations.get(id);
        if (invitation != null) {
            return answerInvitation(c.me, invitation, state);
        }
        Application application = store.applications.get(id);
        if (application == null) {
            throw new Fail(404, "no event invitation " + id);
        }
        answerApplication(c.me, application, state.equals("accepted"));
        return Store.applicationJson(application);
    }

    /** The organiser accepts or rejects; the applicant may only withdraw (accepted false). */
    private void answerApplication(User me, Application application, boolean accepted) {
        Event event = store.event(application.eventId);
        if (me.id == event.organiserId) {
            if (accepted && application.withdrawn) {
                throw new Fail(422, "the application was withdrawn");
            }
            if (accepted && !Boolean.TRUE.equals(application.accepted)) {
                checkRoom(event);
            }
            application.accepted = accepted;
        } else if (me.id == application.userId) {
            if (accepted) {
                throw new Fail(403, "only the organiser accepts an application");
            }
            application.accepted = false;
            application.withdrawn = true;
        } else {
            throw new Fail(403, "not your application");
        }
    }

    private JsonElement answerInvitation(User me, EventInvitation invitation, String state) {
        if (invitation.userId != me.id) {
            throw new Fail(403, "only the invited user answers an invitation");
        }
        Event event = store.event(invitation.eventId);
        if (state.equals("accepted") && !"accepted".equals(invitation.state)) {
            if (event.cancelled) {
                throw new Fail(422, "the event is cancelled");
            }
            checkRoom(event);
        }
        invitation.state = state;
        return store.eventInvitationJson(me, invitation);
    }

    private void checkRoom(Event event) {
        if (event.attendeesLimit != null && store.participants(event).size() >= event.attendeesLimit) {
            throw new Fail(422, "the event is full");
        }
    }

    // ---------- groups ----------

    /** POST /groups, as JSON or multipart with an icon part; the invited users get invitations. */
    JsonElement createGroup(Call c) {
        String name = c.required("name").trim();
        List<Long> invited = c.longList("invited_users_ids");
        List<User> invitees = new ArrayList<>();
        if (invited != null) {
            for (Long userId : invited) {
                invitees.add(store.user(userId));
            }
        }
        Group group = new Group();
        group.id = store.newGroupId();
        group.name = name;
        group.creatorId = c.me.id;
        group.isPublic = Boolean.TRUE.equals(c.bool("is_public"));
        group.members.add(c.me.id);
        Call.Part icon = c.file("icon");
        if (icon != null) {
            group.iconUrl = upload(c, icon);
        }
        store.groups.put(group.id, group);
        for (User invitee : invitees) {
            invite(c.me, group, invitee);
        }
        return store.groupJson(c.me, group);
    }

    /** GET /groups/{id}: public groups, and private ones to members and invited users. */
    JsonElement group(Call c) {
        Group group = store.group(c.pathId(0));
        if (!store.canSee(c.me, group)) {
            throw new Fail(403, "group " + group.id + " is not visible to you");
        }
        return store.groupJson(c.me, group);
    }

    /** POST /group_invitations: a member invites users to the group. */
    JsonElement inviteToGroup(Call c) {
        Long groupId = c.longValue("group_id");
        List<Long> userIds = c.longList("user_ids");
        if (groupId == null || userIds == null) {
            throw new Fail(422, "group_id and user_ids are required");
        }
        Group group = store.group(groupId);
        if (!group.members.contains(c.me.id)) {
            throw new Fail(403, "only members invite to a group");
        }
        List<User> invitees = new ArrayList<>();
        for (Long userId : userIds) {
            invitees.add(store.user(userId));
        }
        JsonArray result = new JsonArray();
        for (User invitee : invitees) {
            GroupInvitation invitation = invite(c.me, group, invitee);
            if (invitation != null) {
                result.add(store.groupInvitationJson(c.me, invitation));
            }
        }
        return result;
    }

    /** Invites a non-member, or renews a declined invitation; null for members. */
    private GroupInvitation invite(User sender, Group group, User invitee) {
        if (group.members.contains(invitee.id)) {
            return null;
        }
        for (GroupInvitation invitation : store.groupInvitations.values()) {
            if (invitation.groupId == group.id && invitation.userId == invitee.id
                    && !"accepted".equals(invitation.state)) {
                invitation.senderId = sender.id;
                invitation.state = "pending";
                return invitation;
            }
        }
        GroupInvitation invitation = new GroupInvitation();
        invitation.id = store.newGroupInvitationId();
        invitation.userId = invitee.id;
        invitation.groupId = group.id;
        invitation.senderId = sender.id;
        invitation.state = "pending";
        store.groupInvitations.put(invitation.id, invitation);
        return invitation;
    }

    /** PATCH /group_invitations/{id}: the invited user joins (accepted) or declines. */
    JsonElement updateGroupInvitation(Call c) {
        GroupInvitation invitation = store.groupInvitations.get(c.pathId(0));
        if (invitation == null) {
            throw new Fail(404, "no group invitation " + c.pathParams[0]);
        }
        String state = c.required("state");
        if (!state.equals("accepted") && !state.equals("declined")) {
            throw new Fail(422, "state must be accepted or declined");
        }
        if (invitation.userId != c.me.id) {
            throw new Fail(403, "only the invited user answers an invitation");
        }
        if (!state.equals(invitation.state)) {
            if (!"pending".equals(invitation.state)) {
                throw new Fail(422, "the invitation is already " + invitation.state);
            }
            invitation.state = state;
            if (state.equals("accepted")) {
                store.group(invitation.groupId).members.add(c.me.id);
            }
        }
        return store.groupInvitationJson(c.me, invitation);
    }

    // ---------- helpers ----------

    private String openSession(User user) {
        String key = Store.randomHex(16);
        store.sessions.put(key, user.id);
        return key;
    }

    private JsonObject withEmail(User viewer, User user) {
        JsonObject json = store.userJson(viewer, user, false);
        json.addProperty("email", user.email);
        return json;
    }

    /** Keeps an uploaded picture and answers the URL it is served under. */
    private String upload(Call c, Call.Part part) {
        String extension = "";
        if (part.fileName != null && part.fileName.lastIndexOf('.') > 0) {
            extension = part.fileName.substring(part.fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        } else if (part.contentType.startsWith("image/")) {
            extension = "." + part.contentType.substring("image/".length()).split(";")[0].trim();
        }
        if (!extension.matches("\\.[a-z0-9]{1,5}")) {
            extension = "";
        }
        String name = Store.randomHex(12) + extension;
        store.uploads.put(name, new Store.Upload(part.contentType, part.data));
        return "http://" + (c.host != null ? c.host : fallbackHost) + "/uploads/" + name;
    }

    private static String birthday(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(text.trim()).toString();
        } catch (DateTimeParseException e) {
            throw new Fail(422, "birthday must be yyyy-MM-dd");
        }
    }

    private static void checkPosition(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new Fail(422, "latitude or longitude out of range");
        }
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }
}
