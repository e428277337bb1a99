/*
 * Converts network DTOs into database record objects. Callers get a converter from one of the
 * static factories and call convert once per DTO. Each factory returns a new private subclass
 * instance. The converters keep no state, so one instance can be reused. User conversions join
 * first and last name, normalise the chat id and birthday, and default a missing reliability.
 * Event and group conversions turn null flags into false, and favourite locations are copied field
 * by field.
 */
package app.zenrovia.adapter;

import app.zenrovia.chat.impl.ZenroviaChatManager;
import app.zenrovia.database.EventDatabase.EventRecord;
import app.zenrovia.database.FavoriteLocationDatabase.FavoriteLocationRecord;
import app.zenrovia.database.GroupDatabase.GroupRecord;
import app.zenrovia.database.UserDatabase.UserRecord;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.FavoriteLocationDTO;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.GroupMinimalDTO;
import app.zenrovia.network.dto.MyUserDTO;
import app.zenrovia.network.dto.UserDTO;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class DTOAdapter<T, V> {

	public static DTOAdapter<UserDTO, UserRecord> getUserAdapter() {
		return new UserDTOAdapter();
	}
	
        public static DTOAdapter<MyUserDTO,UserRecord> getMyUserAdapter(){
                return new MyUserDTOAdapter();
        }

	public static DTOAdapter<EventDTO, EventRecord> getEventAdapter() {
		return new EventDTOAdapter();
	}

	public static DTOAdapter<GroupDTO, GroupRecord> getGroupAdapter() {
		return new GroupDTOAdapter();
	}
	
	public static DTOAdapter<GroupMinimalDTO, GroupRecord> getGroupMinAdapter() {
		return new GroupMinDTOAdapter();
	}

	public static DTOAdapter<FavoriteLocationDTO, FavoriteLocationRecord> getFavoriteLocationAdapter() {
		return new FavoriteLocationDTOAdapter();
	}

	/**
	 * Builds a new V from the fields of in. Every implementation calls getters on in straight
	 * away, so in must not be null.
	 */
	public abstract V convert(T in);

	private static class UserDTOAdapter extends DTOAdapter<UserDTO, UserRecord> {

		@Override
		public UserRecord convert(UserDTO in) {
			String birthday = in.getBirthday();
			Double rel = in.getReliability();
			rel = rel == null ? -1.0 : rel;
			// A reliability missing from the DTO is stored as -1.0. The display name is the first
			// and last name joined by one space. The chat id and birthday go through the helpers
			// below before reaching the record.
			UserRecord user = new UserRecord(in.getId(), in.getFirstName() + " " + in.getLastName(), getFixedJabberId(in),
					in.getGender(), in.getAvatarUrl(), in.getAge(), toLong(in.getBirthday()), rel);
			return user;
		}
		
		/**
		 * Returns the chat id unchanged when it is null or already contains '@'. Otherwise it
		 * builds a full address from the user id, an underscore, the raw id and the chat server.
		 * So user id 42 with chat id bob becomes 42_bob@ followed by ZenroviaChatManager.SERVER.
		 */
		private String getFixedJabberId(UserDTO in) {
			String jabberId = in.getJabberId();
			if (jabberId == null) {
				jabberId = null;
			} else if (!jabberId.contains("@")) {
				jabberId = in.getId() + "_" + jabberId + "@" + ZenroviaChatManager.SERVER;
			}
			return jabberId;
		}
		
		/**
		 * Parses a yyyy-MM-dd birthday with Joda-Time into epoch milliseconds at the start of that
		 * day in the default time zone. Null stays null. A string that does not match the pattern
		 * makes parseDateTime throw IllegalArgumentException, which convert does not catch.
		 */
		private Long toLong(String birthdayString) {
			Long millis = null;

			if (birthdayString == null) {
				millis = null;
			} else {
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				DateTime birthday = fmt.parseDateTime(birthdayString);
				millis = birthday.getMillis();
			}
			return millis;
		}
		
	}
	
        /**
         * Applies the same conversion as UserDTOAdapter to MyUserDTO, with the same -1.0
         * reliability default and the same name joining.
         */
        private static class MyUserDTOAdapter extends DTOAdapter<MyUserDTO, UserRecord>{
            
            @Override
            public UserRecord convert(MyUserDTO in){
                String birthday = in.getBirthday();
                Double rel = in.getReliability();
                rel = rel == null ? -1.0 : rel;
                UserRecord user = new UserRecord(in.getId(), in.getFirstName() + " " + in.getLastName(), getFixedJabberIdMyUser(in),
			in.getGender(), in.getAvatarUrl(), in.getAge(), toLong(in.getBirthday()), rel);
                return user;
            }
            
            private String getFixedJabberId(UserDTO in) {
			String jabberId = in.getJabberId();
			if (jabberId == null) {
				jabberId = null;
			} else if (!jabberId.contains("@")) {
				jabberId = in.getId() + "_" + jabberId + "@" + ZenroviaChatManager.SERVER;
			}
			return jabberId;
		}
            
            /**
             * Uses the same rule as the user adapter: an id without '@' becomes
             * userId_chatId@server, while null and ids that already contain '@' pass through.
             */
            private String getFixedJabberIdMyUser(MyUserDTO in) {
			String jabberId = in.getJabberId();
			if (jabberId == null) {
				jabberId = null;
			} else if (!jabberId.contains("@")) {
				jabberId = in.getId() + "_" + jabberId + "@" + ZenroviaChatManager.SERVER;
			}
			return jabberId;
		}
            
            /**
             * Parses yyyy-MM-dd as in UserDTOAdapter: null gives null, and malformed input throws.
             */
            private Long toLong(String birthdayString) {
			Long millis = null;

			if (birthdayString == null) {
				millis = null;
			} else {
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				DateTime birthday = fmt.parseDateTime(birthdayString);
				millis = birthday.getMillis();
			}
			return millis;
		}   
        }

	private static class EventDTOAdapter extends DTOAdapter<EventDTO, EventRecord> {

		@Override
		public EventRecord convert(EventDTO in) {
			EventRecord event = new EventRecord();
			event.setId(in.getId());
			event.setName(in.getName());
			// Begin and end times are wrapped in Joda DateTime values in the default time zone.
			event.setStart(new DateTime(in.getBeginTime()));
			event.setEnd(new DateTime(in.getEndTime()));
			event.setLongitude(in.getLongitude());
			event.setLatitude(in.getLatitude());
			event.setLocationName(in.getLocationName());
			// A missing all-day flag is treated as a timed event.
			event.setAllDay(in.getAllDay() == null ? false : in.getAllDay());
			event.setCategoryId(in.getCategory());
			event.setDescription(in.getDescription());
			event.setImageUrl(in.getIconUrl());
			event.setOrganiserId(in.getOrganiserId());
			// Only the exact string anyone marks the event public. Any other value, null included,
			// stores it as non-public.
			event.setPublic("anyone".equals(in.getAuthorizationLevel()));
			event.setIsCanceled(in.getCancelled());
			event.setIsAvailability(in.isAvailability());
			return event;
		}

	}

	private static class GroupDTOAdapter extends DTOAdapter<GroupDTO, GroupRecord> {

		@Override
		public GroupRecord convert(GroupDTO in) {
			GroupRecord group = new GroupRecord();
			group.setId(in.getId());
			group.setName(in.getName());
			group.setCreatorId(in.getCreatorId());
			group.setIconUrl(in.getIconUrl());
			// A null public flag is stored as false, so the record always holds a definite value.
			group.setPublic(in.getIsPublic() == null ? false : in.getIsPublic());

			return group;
		}

	}
	
	/**
	 * Maps the same five fields as GroupDTOAdapter, with the same false default for a missing
	 * public flag.
	 */
	private static class GroupMinDTOAdapter extends DTOAdapter<GroupMinimalDTO, GroupRecord> {

		@Override
		public GroupRecord convert(GroupMinimalDTO in) {
			GroupRecord group = new GroupRecord();
			group.setId(in.getId());
			group.setName(in.getName());
			group.setCreatorId(in.getCreatorId());
			group.setIconUrl(in.getIconUrl());
			group.setPublic(in.getIsPublic() == null ? false : in.getIsPublic());

			return group;
		}

	}

	private static class FavoriteLocationDTOAdapter extends DTOAdapter<FavoriteLocationDTO, FavoriteLocationRecord> {

		@Override
		public FavoriteLocationRecord convert(FavoriteLocationDTO in) {
			// Copies id, label and coordinates one to one, with no defaults applied.
			FavoriteLocationRecord record = new FavoriteLocationRecord();
			record.setId(in.getId());
			record.setLabel(in.getLabel());
			record.setLatitude(in.getLatitude());
			record.setLongitude(in.getLongitude());
			return record;
		}

	}

}
