/*
 * Stands in for the server connector without any network, answering each call with fixed, blank or
 * empty data and sometimes failing at random by throwing a RetrofitError. Many calls first block
 * the calling thread for one to two seconds to imitate latency. The only asynchronous path posts
 * its work to a background HandlerThread and then delivers the callback on the main looper. State
 * shared across calls is the clock-seeded Random, used for delays and for coin-flip outcomes, and
 * the thread started in the constructor. The id 1337 is the user returned by login and
 * registration and the only id for which getUser fills in a profile.
 */
package app.zenrovia.network.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.ActiveAvailabilityDTO;
import app.zenrovia.network.dto.ApplicationDTO;
import app.zenrovia.network.dto.ApplicationRequestDTO;
import app.zenrovia.network.dto.ChangeEmailDTO;
import app.zenrovia.network.dto.ChangePasswordDTO;
import app.zenrovia.network.dto.ChatsDTO;
import app.zenrovia.network.dto.ContactInviteDTO;
import app.zenrovia.network.dto.CreateEventInvitationsDTO;
import app.zenrovia.network.dto.CreateGroupDTO;
import app.zenrovia.network.dto.DeviceAddDTO;
import app.zenrovia.network.dto.EmailDTO;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.EventInvitationDTO;
import app.zenrovia.network.dto.FilteredEventRequestDTO;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.GroupInvitationDTO;
import app.zenrovia.network.dto.IdContainer;
import app.zenrovia.network.dto.InviteUsersToGroupDTO;
import app.zenrovia.network.dto.LocationDTO;
import app.zenrovia.network.dto.LoginDTO;
import app.zenrovia.network.dto.LoginResponseDTO;
import app.zenrovia.network.dto.MyEventsDetailedDTO;
import app.zenrovia.network.dto.MyUserDTO;
import app.zenrovia.network.dto.NotificationsDTO;
import app.zenrovia.network.dto.PostEventReportDTO;
import app.zenrovia.network.dto.RecommendationsDTO;
import app.zenrovia.network.dto.RegistrationDTO;
import app.zenrovia.network.dto.RegistrationResponseDTO;
import app.zenrovia.network.dto.ReliabilityReportDTO;
import app.zenrovia.network.dto.SearchStringDTO;
import app.zenrovia.network.dto.SessionDTO;
import app.zenrovia.network.dto.ShockwaeveDTO;
import app.zenrovia.network.dto.UpdateAcceptanceDTO;
import app.zenrovia.network.dto.UpdateAvailableCategoriesDTO;
import app.zenrovia.network.dto.UpdateStateDTO;
import app.zenrovia.network.dto.UserAvailabilityDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.network.dto.VisibilitySettingsDTO;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedString;

public class ZenroviaMockConnector implements ZenroviaConnector {

    /**
     * Shared by simulateNetworkDelay and every coin-flip outcome; seeding it from the current time
     * makes delays and successes differ from run to run.
     */
    Random random;
    /**
     * Started in the constructor so that getLooper returns a running looper when
     * inviteUsersToGroupAsync posts work to it.
     */
    HandlerThread thread;

    public ZenroviaMockConnector(Context context){
        random = new Random(System.currentTimeMillis());
        thread = new HandlerThread("Mock connector network thread");
        thread.start();
    }

    @Override
    public LoginResponseDTO userLogin(final LoginDTO loginDTO) {
        // Login succeeds only when both email and password are non-empty and the email is not the
        // literal "nologin". Empty fields return null at once, while "nologin" returns null after
        // the delay.
        if(!TextUtils.isEmpty(loginDTO.getEmail()) && !TextUtils.isEmpty(loginDTO.getPassword())){
            simulateNetworkDelay();
            if(!loginDTO.getEmail().equals("nologin")){
                LoginResponseDTO responseDTO = new LoginResponseDTO();
                //just using dummy here
                IdContainer responseUser = new IdContainer();
                // The fixed id 1337 matches the one id for which getUser returns a named profile.
                responseUser.setId(1337L);
                responseDTO.setUser(responseUser);
                // A fresh random UUID on every call, so two logins never share a session key.
                responseDTO.setSessionKey(UUID.randomUUID().toString());
                return responseDTO;
            }
        }
        return null;
    }

    @Override
    public RegistrationResponseDTO userRegister(RegistrationDTO registrationDTO) {
        // Validation runs before the delay, so a rejected request throws immediately. For example
        // "a.b" throws, while "a@b" with any non-empty password succeeds after one to two seconds.
        if(TextUtils.isEmpty(registrationDTO.getEmail()) || TextUtils.isEmpty(registrationDTO.getPassword())
                || TextUtils.isEmpty(registrationDTO.getEmail()) || !registrationDTO.getEmail().contains("@")){
            // A network error with an IOException cause imitates a transport failure rather than a
            // server reply.
            throw RetrofitError.networkError("mock", new IOException());
        }
        simulateNetworkDelay();
        RegistrationResponseDTO responseDTO = new RegistrationResponseDTO();
        responseDTO.setId(1337L);
        SessionDTO sessionDTO = new SessionDTO();
        sessionDTO.setSessionKey(UUID.randomUUID().toString());
        sessionDTO.setState("active");
        responseDTO.setSession(sessionDTO);
        return responseDTO;
    }

    @Override
    public RegistrationResponseDTO userRegister(@Part("email") TypedString email, @Part("password") TypedString password,
                                                @Part("first_name") TypedString first_name, @Part("last_name") TypedString last_name,
                                                @Part("gender") TypedString gender, @Part("birthday") TypedString birthday,
                                                @Part("avatar") TypedByteArray avatar, @Part("network") TypedString network) {
        // Each text part is turned into a String with toString and passed to the DTO overload, so
        // both overloads share the same validation and response. The avatar bytes play no part in
        // the result.
        return userRegister(new RegistrationDTO(first_name.toString(), last_name.toString(), gender.toString(),
                birthday.toString(), email.toString(), password.toString(), network.toString()));
    }

    @Override
    public List<EventDTO> getEvents(@Body FilteredEventRequestDTO requestBody) {
        return null;
    }

    @Override
    public MyEventsDetailedDTO getMyDetailedEvents() {
        MyEventsDetailedDTO myEventsDetailedDTO = new MyEventsDetailedDTO();
        // Both lists are empty and immutable, so callers see no confirmed or pending events.
        myEventsDetailedDTO.setMyConfirmedEvents(Collections.emptyList());
        myEventsDetailedDTO.setMyPendingEvents(Collections.emptyList());
        return myEventsDetailedDTO;
    }

    @Override
    public List<ChatsDTO> getMyChats() {
        return Collections.emptyList();
    }

    @Override
    public ChatsDTO getLastChat() {
        // Every call returns a new DTO with the same fixed values.
        ChatsDTO lastChatDTO = new ChatsDTO();
        lastChatDTO.setId(1L);
        lastChatDTO.setRating("596");
        lastChatDTO.setUserId("999");
        lastChatDTO.setCreatedAt("timestamp");
        lastChatDTO.setEvent("event");
        lastChatDTO.setRoom("room");
        return lastChatDTO;
    }

    @Override
    public List<UserDTO> getNearbyContacts(int range) {
        return Collections.emptyList();
    }

    @Override
    public Object addEventInvitations(
            @Body CreateEventInvitationsDTO requestBody) {
        // Only the delay happens; the request body is not read.
        simulateNetworkDelay();
        return new Object();
    }


    @Override
    public EventDTO createEvent(@Body EventCreationDTO requestBody) {
        simulateNetworkDelay();
        // Roughly half the calls return a blank EventDTO and the rest throw, so callers must
        // handle both outcomes.
        if(random.nextBoolean())
            return new EventDTO();
        else
            throw RetrofitError.unexpectedError("", null);
    }

    @Override
    public EventDTO createEvent(@Part("category_id") TypedString categoryId, @Part("begin_time") TypedString beginTime,
                                @Part("end_time") TypedString endTime, @Part("name") TypedString name,
                                @Part("description") TypedString description, @Part("latitude") TypedString latitude,
                                @Part("longitude") TypedString longitude, @Part("location_name") TypedString locationName,
                                @Part("all_day") TypedString allDayEvent, @Part("is_public") TypedString isPublic,
                                @Part("competitive") TypedString isCompetitive, @Part("attendees_limit") TypedString attendeesLimit,
                                @Part("authorization_level") TypedString authorizationLevel, @Part("gender_limit") TypedString genderLimit,
                                @Part("lower_age_limit") TypedString lowerAgeLimit, @Part("upper_age_limit") TypedString upperAgeLimit,
                                @Part("icon") TypedByteArray icon){
        // Unlike the body overload, this one returns at once with no delay and never throws.
        return new EventDTO();
    }

    /**
     * nextInt(1000) yields 0 to 999, so the sleep lasts 1000 to 1999 ms on whatever thread called
     * the connector method. An interrupt ends the sleep early and the method returns as if the
     * delay had finished.
     */
    private void simulateNetworkDelay() {
        try {
            Thread.sleep(random.nextInt(1000) + 1000);
        } catch (InterruptedException ignore) {}
    }

    @Override
    public UserDTO getUser(@Path("id") Long id) {
        simulateNetworkDelay();
        UserDTO userDTO = new UserDTO();
        userDTO.setId(id);
        // Comparing a Long with 1337L unboxes id, so a null id throws NullPointerException here,
        // after setId has already run. Any id other than 1337 yields a DTO with only the id set.
        if(id == 1337L) {
            userDTO.setFirstName("myuser");
            userDTO.setLastName("name");
            userDTO.setBirthday("03-08-1987");
            userDTO.setGender("Male");
            // A raw empty list, shared and immutable.
            userDTO.setGroups(Collections.EMPTY_LIST);
        }
        return userDTO;
    }

    @Override
    public UserDTO getUserNew(@Query("id") Long id) {
        return null;
    }

    @Override
    public void getUser(@Path("id") Long id, Callback<UserDTO> callback) {
    }

    @Override
    public EventDTO getEvent(@Path("id") Long id) {
        simulateNetworkDelay();
        return new EventDTO();
    }

    @Override
    public Object cancelEvent(@Path("id") Long id) {
        simulateNetworkDelay();
        return new Object();
    }


    @Override
    public GroupDTO createGroup(CreateGroupDTO groupDTO) {
        simulateNetworkDelay();
        // The group id comes from a new Random rather than the shared one. The creator is always
        // 1337, and about half the calls throw instead.
        if(random.nextBoolean())
            return new GroupDTO(new Random().nextLong(), groupDTO.getName(), groupDTO.isPublic(), 1337L, Collections.emptyList());
        else
            throw RetrofitError.networkError("", null);
    }

    @Override
    public GroupDTO createGroup(@Part("name") TypedString name, @Part("public") TypedString isPublic, @Part("invited_users_ids") TypedString invitedUsers, @Part("icon") TypedByteArray icon) {
        // The multipart parts are not read; an empty CreateGroupDTO is passed on, so the name and
        // visibility come from that DTO's defaults.
        return createGroup(new CreateGroupDTO());
    }

    @Override
    public List<GroupInvitationDTO> getGroupInvitations() {
        return Collections.emptyList();
    }


    @Override
    public Object updateGroupInvitation(@Path("id") long invitationId, @Body UpdateStateDTO requestBody) {
        simulateNetworkDelay();
        return new Object();
    }

    @Override
    public void inviteUsersToGroupAsync(@Body InviteUsersToGroupDTO requestBody, final Callback<Object> callback){
        // The delay runs on the background looper so the caller is not blocked. The result then
        // hops to the main looper, so the callback always runs on the UI thread. Success or
        // failure is drawn on the main thread at delivery time.
        new Handler(thread.getLooper()).post(() -> {
            simulateNetworkDelay();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (random.nextBoolean())
                    callback.success(new Object(), new Response("", 200, "OK", Collections.emptyList(), null));
                else
                    callback.failure(RetrofitError.networkError("", null));
            });
        });
    }

    @Override
    public Object inviteUsersToGroup(@Body InviteUsersToGroupDTO requestBody) {
        simulateNetworkDelay();
        // Unlike most calls here, this one returns null after the delay.
        return null;
    }

    @Override
    public Object updateEventInvitation(@Path("id") long applicationId, @Body UpdateStateDTO requestBody) {
        simulateNetworkDelay();
        return new Object();
    }

    @Override
    public LocationDTO publishLocation(@Body LocationDTO requestBody) {
        simulateNetworkDelay();
        return new LocationDTO();
    }

    @Override
    public void reportGcmId(@Body DeviceAddDTO deviceAddDTO, Callback<Object> callback) {
        simulateNetworkDelay();
        // The callback runs synchronously on the caller's thread once the delay ends. It receives
        // the request DTO itself as the result and a null Response.
        callback.success(deviceAddDTO, null);
    }

    @Override
    public ApplicationDTO requestParticipation(@Body ApplicationRequestDTO requestBody) {
        return null;
    }

    @Override
    public GroupDTO getGroup(@Path("id") long groupId) {

        GroupDTO group = new GroupDTO();
        group.setId(groupId);
        // The long id is cast to int before matching, so ids differing by multiples of 2^32
        // collide. For example, 4294967296 casts to 0 and returns "The Cooks". Ids other than 0, 1
        // and 2 return a group with only the id set.
        switch((int)groupId){
            case 0:
                group.setName("The Cooks");
                group.setIsPublic(true);
                group.setCreatorId(2000L);
                break;
            case 1:
                group.setName("The Eaters");
                group.setIsPublic(false);
                group.setCreatorId(2001L);
                break;
            case 2:
                group.setName("The Drinkers");
                group.setIsPublic(false);
                // Case 2 is the last branch, so leaving out a break has no effect.
                group.setCreatorId(1337L);
        }

        return group;
    }

    @Override
    public void getGroup(@Path("id") long groupId, Callback<GroupDTO> group) {

    }

    @Override
    public void addUserAsContact(@Body ContactInviteDTO requestBody, Callback<Object> callback) {

    }

    @Override
    public ApplicationDTO updateContactRequest(@Path("id") long contactRequestId,
                                               @Body UpdateAcceptanceDTO requestBody) {
        return null;
    }

    @Override
    public List<ApplicationDTO> getApplications() {
        // Only the delay is imitated; there are never any applications.
        simulateNetworkDelay();
        return Collections.emptyList();
    }

    @Override
    public NotificationsDTO getNotifications() {
        simulateNetworkDelay();
        return new NotificationsDTO();
    }

    @Override
    public List<EventInvitationDTO> getEventInvitations() {
        simulateNetworkDelay();
        return Collections.emptyList();
    }

    @Override
    public ApplicationDTO updateApplication(@Path("id") long applicationId, @Body UpdateAcceptanceDTO requestBody) {
        simulateNetworkDelay();
        return new ApplicationDTO();
    }

    @Override
    public Object updateAvailableCategories(@Body UpdateAvailableCategoriesDTO updateAvailableCategoriesDTO) {
        return new Object();
    }

    @Override
    public Object clearAvailableCategories() {
        return new Object();
    }

    @Override
    public List<ActiveAvailabilityDTO> getActiveAvailabilities() {
        return Collections.emptyList();
    }


    @Override
    public void resetPassword(@Body EmailDTO emailDTO, Callback<Object> callback) {

    }

    @Override
    public List<UserDTO> searchUsersByEmail(@Part("email") String email) {
        return Collections.emptyList();
    }

    @Override
    public List<UserAvailabilityDTO> getAvailableUsers() {
        return Collections.emptyList();
    }

    @Override
    public VisibilitySettingsDTO getPrivacySettings() {
        simulateNetworkDelay();
        return new VisibilitySettingsDTO();
    }

    @Override
    public VisibilitySettingsDTO updatePrivacySettings(@Body VisibilitySettingsDTO postedVisibilitySettingsDTO) {
        simulateNetworkDelay();
        // The posted settings are echoed back unchanged, as if the server accepted them all.
        return postedVisibilitySettingsDTO;
    }

    @Override
    public UserDTO updateProfile(@Part("first_name") TypedString firstName, @Part("last_name") TypedString lastName, @Part("gender") TypedString gender, @Part("birthday") TypedString birthday, @Part("avatar") TypedByteArray avatarNewBitmap) {
        return null;
    }

    @Override
    public UserDTO updateProfile(@Part("first_name") TypedString firstName, @Part("last_name") TypedString lastName, @Part("gender") TypedString gender, @Part("birthday") TypedString birthday) {
        return null;
    }

    @Override
    public UserDTO getMyUser() {
        // Asks for id 0, not 1337, so the result carries only id 0 and no names, after the delay.
        return getUser(0L);
    }

    @Override
    public MyUserDTO getMyUserNew() {
        // Returns a blank DTO at once, with no delay, unlike getMyUser.
        return new MyUserDTO();
    }

    @Override
    public ReliabilityReportDTO reportUser(@Body ReliabilityReportDTO reliabilityReport) {
        return null;
    }

    @Override
    public Object sendPostEventReport(@Body PostEventReportDTO requestBody) {
        simulateNetworkDelay();
        // The report is not read; the caller gets null after the delay.
        return null;
    }

    @Override
    public void logout(Callback<Object> callback) {

    }

    @Override
    public Object changePassword(@Body ChangePasswordDTO changePasswordDTO) {
        return new Object();
    }

    @Override
    public Object changeEmail(ChangeEmailDTO changeEmailDTO) {
        return new Object();
    }

    @Override
    public void pushZenrovia(@Field("id") Long id, @Field("body") String body, Callback<Object> callback) {

    }

    @Override
    public void pushShockZenrovia(@Body ShockwaeveDTO shockwaeveDTO, Callback<Object> callback) {

    }

    @Override
    public void checkContactPresence(@Body ShockwaeveDTO shockwaeveDTO, Callback<Object> callback) {

    }

    @Override
    public void checkContactWaevers(@Body RecommendationsDTO shockwaeveDTO, Callback<List<UserDTO>> callback) {

    }

    @Override
    public void findUsersByName(@Body SearchStringDTO emailQuery, Callback<List<UserDTO>> callback) {

    }
}
