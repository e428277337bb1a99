/*
 * Converts between three kinds of value: the integer positions of form choices, the strings an
 * event DTO or the server uses, and the visibility spinner enum. Authorization and gender
 * positions are written into an EventCreationDTO, and the two visibility methods translate each
 * other's values back and forth.
 */
package app.zenrovia.util;

import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.view.VisibilitySpinner;

public class DTOUtil {
    /**
     * Gender positions and audience positions are separate numberings, so ANYONE and
     * MALE_AND_FEMALE can both be 0.
     */
    private static final int MALE = 1;

    private static final int MALE_AND_FEMALE = 0;

    private static final int FEMALE = 2;

    private static final int ANYONE = 0;

    private static final int CONTACTS = 1;

    private static final int NON_CONTACTS = 2;

    /**
     * Maps an audience position to a level and a public flag: 0 gives anyone and public, 1 gives
     * contacts and not public, 2 gives strangers and public; any other value throws.
     */
    public static void setEventAuthorization(EventCreationDTO eventDTO, int authorizationPosition)
    {
        switch (authorizationPosition)
        {
            case ANYONE:
                eventDTO.setAuthorizationLevel("anyone");
                eventDTO.setIsPublic(true);
                break;
            case CONTACTS:
                eventDTO.setAuthorizationLevel("contacts");
                eventDTO.setIsPublic(false);
                break;
            case NON_CONTACTS:
                eventDTO.setAuthorizationLevel("strangers");
                eventDTO.setIsPublic(true);
                break;
            default:
                throw new IllegalArgumentException("No such group authorization");
        }
    }

    /**
     * Position 0 clears the limit with null instead of storing a value; 1 and 2 give male and
     * female.
     */
    public static void setGenderLimit(EventCreationDTO eventDTO, int genderRestriction)
    {
        switch (genderRestriction)
        {
            case MALE_AND_FEMALE:
                eventDTO.setGenderLimit(null);
                break;
            case MALE:
                eventDTO.setGenderLimit("male");
                break;
            case FEMALE:
                eventDTO.setGenderLimit("female");
                break;
            default:
                throw new IllegalArgumentException("No such group authorization");
        }
    }

    /**
     * Matching ignores case, so ALL_CONTACTS maps to CONTACTS and converts back as all_contacts; a
     * null value throws NullPointerException and an unknown string throws
     * IllegalArgumentException.
     */
    public static VisibilitySpinner.VisibilityLevel visibilityLevelToSpinnerEnum(String value) {
        VisibilitySpinner.VisibilityLevel selectedOption;
        if (value.equalsIgnoreCase("anyone")) {
            selectedOption = VisibilitySpinner.VisibilityLevel.EVERYONE;
        } else if (value.equalsIgnoreCase("all_contacts")) {
            selectedOption = VisibilitySpinner.VisibilityLevel.CONTACTS;
        } else if (value.equalsIgnoreCase("private_contacts_only")) {
            selectedOption = VisibilitySpinner.VisibilityLevel.PRIVATE_CONTACTS;
        } else {
            throw new IllegalArgumentException(value + " is NOT a valid visibility level!");
        }

        return selectedOption;
    }

    /**
     * Inverse of visibilityLevelToSpinnerEnum for the three levels; a null argument throws
     * NullPointerException in the switch.
     */
    public static String visibilityLevelFromSpinnerEnum(VisibilitySpinner.VisibilityLevel selectedVisibility) {
        String result;
        switch (selectedVisibility) {
            case EVERYONE:
                result = "anyone";
                break;
            case PRIVATE_CONTACTS:
                result = "private_contacts_only";
                break;
            case CONTACTS:
                result = "all_contacts";
                break;
            default:
                throw new IllegalArgumentException(selectedVisibility + " is NOT a valid visibility level!");
        }

        return result;
    }
}
