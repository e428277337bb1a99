package app.zenrovia.network;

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
import app.zenrovia.network.dto.ShockwaeveDTO;
import app.zenrovia.network.dto.UpdateAcceptanceDTO;
import app.zenrovia.network.dto.UpdateAvailableCategoriesDTO;
import app.zenrovia.network.dto.UpdateStateDTO;
import app.zenrovia.network.dto.UserAvailabilityDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.network.dto.VisibilitySettingsDTO;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedString;

/**
 * Retrofit interface of the zenrovia REST API.
 */
public interface ZenroviaConnector {

    // ---------- BEGIN USER MANAGEMENT ---------- //
    //region User management

    // Registers a new user
    // POST /users
    @POST("/users")
    // Content-Type: application/json
    RegistrationResponseDTO userRegister(
            @Body RegistrationDTO registrationDTO
    );

    // When using Multipart the values are set in every field individually
    // Content-Type: multipart/form-data
    @Multipart
    @POST("/users")
    RegistrationResponseDTO userRegister(
            @Part("email") TypedString email,
            @Part("password") TypedString password,
            @Part("first_name") TypedString firstName,
            @Part("last_name") TypedString lastName,
            @Part("gender") TypedString gender,
            @Part("birthday") TypedString birthday,
            @Part("avatar") TypedByteArray avatar,
            @Part("network") TypedString network
    );

    // Login a user
    // POST /session
    @POST("/session")
    LoginResponseDTO userLogin(@Body LoginDTO intent);

    // Gets the last chat
    // GET /last/ratings
    @GET("/last/ratings")
    ChatsDTO getLastChat();

    // Logout a user
    // DELETE /session
    @DELETE("/session")
    void logout(Callback<Object> cb);

    // Gets the current logged in user
    // GET /my_user
    @GET("/my_user")
    UserDTO getMyUser();

    // Gets the current logged in user
    // GET /my_user_android
    @GET("/my_user_android")
    MyUserDTO getMyUserNew();

    // Gets a specific user from the db
    // GET /users/:id
    @GET("/users/{id}")
    UserDTO getUser(@Path("id") Long id);

    /**
     * Async overload of the same endpoint. Retrofit tells the two apart by the trailing Callback:
     * this one returns void and delivers the result to cb, while the version above blocks the
     * calling thread.
     */
    @GET("/users/{id}")
    void getUser(@Path("id") Long id, Callback<UserDTO> cb);

    // Gets detailed user for the extended user profile
    // GET /show_user_android/?id=370
    @GET("/show_user_android/")
    UserDTO getUserNew(@Query("id") Long id);

    // Gets the current logged in user and updates the fields with the
    // passed information
    // PATCH /my_user
    // Content-Type: multipart/form-data
    @Multipart
    @PATCH("/my_user")
    UserDTO updateProfile(
            @Part("first_name") TypedString firstName,
            @Part("last_name") TypedString lastName,
            @Part("gender") TypedString gender,
            @Part("birthday") TypedString birthday,
            @Part("avatar") TypedByteArray avatar
    );

    // Without picture
    @Multipart
    @PATCH("/my_user")
    UserDTO updateProfile(
            @Part("first_name") TypedString firstName,
            @Part("last_name") TypedString lastName,
            @Part("gender") TypedString gender,
            @Part("birthday") TypedString birthday
    );

    // endregion
    // ---------- END USER MANAGEMENT ---------- //

    // ---------- BEGIN EMAIL ---------- //
    //region Email

    // Search all users by email
    // GET /discover/users?email=someone
    @GET("/discover/users")
    List<UserDTO> searchUsersByEmail(@Query("email") String email);

    // Reset password
    // PATCH /users_password
    @PATCH("/users_password")
    void resetPassword(@Body EmailDTO intent, Callback<Object> cb);

    // Change email
    // PATCH /my_credentials
    @PATCH("/my_credentials")
    Object changeEmail(@Body ChangeEmailDTO intent);

    // Change password
    // PATCH /my_credentials
    @PATCH("/my_credentials")
    Object changePassword(@Body ChangePasswordDTO intent);

    // See who of your zenrovia contacts has a zenrovia account (email in your contacts)
    // POST /multi_fetch_email_android
    @POST("/multi_fetch_email_android")
    void checkContactWaevers(@Body RecommendationsDTO intent, Callback<List<UserDTO>> cb);

    // Push zenrovia to contacts
    // POST /push_zenrovia
    @FormUrlEncoded
    @POST("/push_zenrovia")
    void pushZenrovia(
            @Field("to") Long user_id,
            @Field("body") String email,
            Callback<Object> cb
    );

    // endregion
    // ---------- END EMAIL ---------- //

    // ---------- BEGIN DISCOVER ---------- //
    //region Discover

    // Find nearby contacts
    // GET /show_nearby/users
    @GET("/show_nearby/users")
    List<UserDTO> getNearbyContacts(@Query("radius") int radius);

    // Find users by name
    // POST /discover_name/users_android
    @POST("/discover_name/users_android")
    void findUsersByName(@Body SearchStringDTO searchStringIntent, Callback<List<UserDTO>> cb);

    // endregion
    // ---------- END DISCOVER ---------- //

    // ---------- BEGIN GET LISTS ---------- //
    //region Get lists main screen

    // Get notifications
    // GET /request_notifications
    @GET("/request_notifications")
    NotificationsDTO getNotifications();

    // Get detailed notifications for main screen
    // GET /mine/events
    @GET("/mine/events")
    MyEventsDetailedDTO getMyDetailedEvents();

    // Get my chats
    // GET /mine/ratings
    @GET("/mine/ratings")
    List<ChatsDTO> getMyChats();

    // endregion
    // ---------- END GET LISTS ---------- //

    // ---------- BEGIN GET USER INFORMATION ---------- //
    //region User information

    // Publish the user's location
    // PATCH /location
    @PATCH("/location")
    LocationDTO publishLocation(@Body LocationDTO intent);

    // Get zenrovia/user availabilities
    // GET /availability
    @GET("/availability")
    List<ActiveAvailabilityDTO> getActiveAvailabilities();

    // get all available users
    // GET /all/users
    @Deprecated
    @GET("/all/users")
    List<UserAvailabilityDTO> getAvailableUsers();

    // Get user visibility settings
    // GET /privacy_setting
    @GET("/privacy_setting")
    VisibilitySettingsDTO getPrivacySettings();

    // Set user visibility settings
    // PATCH /privacy_setting
    @PATCH("/privacy_setting")
    VisibilitySettingsDTO updatePrivacySettings(@Body VisibilitySettingsDTO settings);

    // endregion
    // ---------- END GET USER INFORMATION ---------- //

    // ---------- BEGIN USER REPORT ---------- //
    //region User report

    // Report this user
    // POST /unreliable_reports
    @POST("/unreliable_reports")
    ReliabilityReportDTO reportUser(@Body ReliabilityReportDTO intent);

    // endregion
    // ---------- END USER REPORT ---------- //

    // --------- BEGIN ADD DEVICES ---------
    //region Add devices

    // Add device for push notifications / chat
    // POST /devices
    @POST("/devices")
    void reportGcmId(@Body DeviceAddDTO intent, Callback<Object> cb);

    // endregion
    // ---------- END DEVICES ---------- //

    // --------- BEGIN CONTACTS ---------- //
    //region Contacts

    // Push shockwaeve
    // POST /push_shockwaeve
    @POST("/push_shockwaeve")
    void pushShockZenrovia(@Body ShockwaeveDTO intent, Callback<Object> cb);

    // See who of your zenrovia contacts is shockwaeve
    // POST /check_contact_presence
    @POST("/check_contact_presence")
    void checkContactPresence(@Body ShockwaeveDTO intent, Callback<Object> cb);

    // Send a contact request
    // POST /waevers
    @POST("/waevers")
    void addUserAsContact(@Body ContactInviteDTO intent, Callback<Object> cb);

    // PATCH waevers id with update intent to accept invitation
    @PATCH("/waevers/{id}")
    ApplicationDTO updateContactRequest(@Path("id") long invitation_id, @Body UpdateAcceptanceDTO intent);

    // endregion
    // --------- END CONTACTS ---------- //

    // --------- BEGIN CREATE EVENTS ---------- //
    //region Event creation
    // Create activity
    // POST /events
    // Content-Type: multipart/form-data
    @Multipart
    @POST("/events")
    EventDTO createEvent(
            @Part("category_id") TypedString category_id,
            @Part("begin_time") TypedString begin_time,
            @Part("end_time") TypedString end_time,
            @Part("name") TypedString name,
            @Part("description") TypedString description,
            @Part("latitude") TypedString latitude,
            @Part("longitude") TypedString longitude,
            @Part("location_name") TypedString location_name,
            @Part("all_day") TypedString all_day,
            @Part("is_public") TypedString is_public,
            @Part("competitive") TypedString competitive,
            @Part("attendees_limit") TypedString attendees_limit,
            @Part("authorization_level") TypedString authorization_level,
            @Part("gender_limit") TypedString gender_limit,
            @Part("lower_age_limit") TypedString lower_age_limit,
            @Part("upper_age_limit") TypedString upper_age_limit,
            @Part("icon") TypedByteArray picture

    );

    // Create activity without picture
    @POST("/events")
    EventDTO createEvent(@Body EventCreationDTO event);

    // Delete event
    // DELETE /events/17
    @DELETE("/events/{id}")
    Object cancelEvent(@Path("id") Long eventId);

    // endregion
    // --------- END CREATE EVENTS ---------- //

    // --------- BEGIN SHARE EVENTS ---------- //
    //region Share event

    // Add friends to event
    // POST /event_invitations
    @POST("/event_invitations")
    Object addEventInvitations(@Body CreateEventInvitationsDTO intent);

    // endregion
    // --------- END SHARE EVENTS ---------- //

    // --------- BEGIN GROUPS AND GROUP SCREEN ---------- //
    //region Groups

    // Create group
    // POST /groups
    // Content-Type: multipart/form-data
    @Multipart
    @POST("/groups")
    GroupDTO createGroup(
            @Part("name") TypedString name,
            @Part("is_public") TypedString is_public,
            @Part("invited_users_ids") TypedString invited_users_ids,
            @Part("icon") TypedByteArray picture

    );

    // Create group without picture
    @POST("/groups")
    GroupDTO createGroup(@Body CreateGroupDTO intent);

    // Get group using its ID
    // GET /groups/:group_id
    @GET("/groups/{id}")
    GroupDTO getGroup(@Path("id") long id);

    /**
     * Async overload of getGroup. Its result arrives through cb instead of the return value, so it
     * can be called from the main thread.
     */
    @GET("/groups/{id}")
    void getGroup(@Path("id") long id, Callback<GroupDTO> cb); // async

    // Get all events
    // POST /filtered/events
    @POST("/filtered/events")
    List<EventDTO> getEvents(@Body FilteredEventRequestDTO intent);

    // Invite other users to the group
    // POST /group_invitations
    @POST("/group_invitations")
    Object inviteUsersToGroup(@Body InviteUsersToGroupDTO intent);

    /**
     * Same endpoint and body as inviteUsersToGroup. The different method name keeps the two from
     * being confused even though the Callback parameter alone would be enough for Retrofit to tell
     * them apart.
     */
    @POST("/group_invitations")
    void inviteUsersToGroupAsync(@Body InviteUsersToGroupDTO intent, Callback<Object> cb);

    // Update the state of an event invitation
    // PATCH /event_invitations/:id
    @PATCH("/event_invitations/{id}")
    Object updateEventInvitation(@Path("id") long invitationId, @Body UpdateStateDTO intent);

    // endregion
    // --------- END GROUPS AND GROUP SCREEN ---------- //

    // --------- BEGIN ADD USERS TO EVENT ---------- //
    //region Add user screen

    // Get invitations
    // GET /event_invitations
    @GET("/event_invitations")
    List<EventInvitationDTO> getEventInvitations();

    // endregion
    // --------- END ADD USERS TO EVENT ---------- //

    // region Event categories

    // Update available categories
    // PATCH /availability
    @PATCH("/availability")
    Object updateAvailableCategories(@Body UpdateAvailableCategoriesDTO update);

    // Clear available categories
    // DELETE /availability
    @DELETE("/availability")
    Object clearAvailableCategories();

    // endregion
    // --------- END EVENT CATEGORIES ---------- //

    // Report that a user has recently participated in an activity
    // POST /positive_event_participations
    @POST("/positive_event_participations")
    Object sendPostEventReport(@Body PostEventReportDTO intent);

    // GET /events/:event_id to load a single event
    @GET("/events/{id}")
    EventDTO getEvent(@Path("id") Long id);

    // ---------- BEGIN EVENTS/MATCH APPLICATIONS ---------- //
    //region Application requests
    // Get contact invitations, host request for event, group invitation
    // GET /applications
    @GET("/applications")
    List<ApplicationDTO> getApplications();

    // Update the acceptance state of a host request
    // PATCH /applications/:id
    @PATCH("/applications/{id}")
    ApplicationDTO updateApplication(@Path("id") long app_id, @Body UpdateAcceptanceDTO intent);

    // Request participation
    // POST /applications
    @POST("/applications")
    ApplicationDTO requestParticipation(@Body ApplicationRequestDTO intent);

    // endregion
    // --------- END EVENTS/MATCH APPLICATIONS ---------- //

    // ---------- BEGIN GROUP INVITATIONS ---------- //
    //region group invitations
    // Get group invitations
    // GET /group_invitations
    @GET("/group_invitations")
    List<GroupInvitationDTO> getGroupInvitations();

    // Update group invitation (accept/decline)
    // PATCH /group_invitations/:id
    @PATCH("/group_invitations/{id}")
    Object updateGroupInvitation(@Path("id") long invitationId, @Body UpdateStateDTO intent);
    // endregion
    // ---------- END GROUP INVITATIONS ---------- //

}
