package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public class ProfileData {

    /**
     * Both labels are looked up once, when the class loads.
     */
    public static String maleLabel = SystemInfo.getString((short) 562);

    /**
     * Both labels are public and not final; isGender and describeGender use whatever value is
     * assigned last.
     */
    public static String femaleLabel = SystemInfo.getString((short) 559);

    /**
     * With male set, matches maleLabel or "0"; otherwise femaleLabel or "1". Labels are
     * compared trimmed and case-insensitive, digits trimmed and exact. text must be non-null.
     */
    public static boolean isGender(String text, boolean male) {
        String label = ProfileData.femaleLabel;
        if (male) {
            label = ProfileData.maleLabel;
        }
        boolean result = true;

        // Only text is trimmed; the label is lowercased but not trimmed. Example: with male set, "
        // 0 " matches and "00" does not.
        if ((text.trim().toLowerCase().equals(label.toLowerCase()) || (text.trim().equals("" + (male ? 0 : 1))))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True for any text matching neither the zero nor the one form.
     */
    public static boolean isGenderUnspecified(String value) {
        // value must be non-null, because isGender trims it.
        if (isGender(value, true) || isGender(value, false)) {
            return false;
        }
        return true;
    }

    /**
     * male wins when both are set; neither gives the empty string.
     */
    public static String encodeGender(boolean male, boolean female) {
        if (male) {
            return "0";
        } else {
            if (female) {
                return "1";
            } else {
                return "";
            }
        }
    }

    /**
     * Only exact "0" and "1" become labels; anything else passes through unchanged. value must be
     * non-null.
     */
    public static String describeGender(String value) {
        if (value.equals("0")) {
            return ProfileData.maleLabel;
        }
        if (value.equals("1")) {
            return ProfileData.femaleLabel;
        }
        return value;
    }

    public String day = "";

    public String month = "";

    public String year = "";

    public String lastName = "";

    public String firstName = "";

    public String gender = "";

    public String country = "";

    public String region = "";

    public String city = "";

    /**
     * Neither constructor nor setField sets it, so it stays null until assigned directly.
     */
    public String locale;


    /**
     * Unknown field names are ignored. value is trimmed, so it must be non-null. locale cannot be
     * set here.
     */
    public void setField(String field, String value) {
        if (field.equals("birth_dayofmonth")) {
            this.day = value.trim();
        } else if (field.equals("birth_month")) {
            this.month = value.trim();
        } else if (field.equals("birth_year")) {
            this.year = value.trim();
        } else if (field.equals("gender")) {
            this.gender = value.trim();
        } else if (field.equals("country")) {
            this.country = value.trim();
        } else if (field.equals("region")) {
            this.region = value.trim();
        } else if (field.equals("locality")) {
            this.city = value.trim();
        } else if (field.equals("nickname")) {
            this.lastName = value.trim();
        } else if (field.equals("status")) {
            this.firstName = value.trim();
        }
    }

    /**
     * All nine fields must be filled; locale and item are not checked.
     */
    public boolean isComplete() {

        // Checks the nine string fields only through TextUtil.isFilled.
        return ((TextUtil.isFilled(this.day)) && (TextUtil.isFilled(this.month)) && (TextUtil.isFilled(this.year))
                && TextUtil.isFilled(this.gender) && (TextUtil.isFilled(this.city)) && (TextUtil.isFilled(this.region)) && (TextUtil.isFilled(this.country)) && (TextUtil.isFilled(this.lastName)) && (TextUtil.isFilled(this.firstName)));
    }

    /**
     * Never set in this class; it stays null until assigned directly.
     */
    public RosterItem item;

    /**
     * Every argument is trimmed, so none may be null.
     */
    public ProfileData(String day, String month, String year, String gender, String country, String region, String city, String lastName, String firstName) {
        this.day = day.trim();
        this.month = month.trim();
        this.year = year.trim();
        this.gender = gender.trim();
        this.country = country.trim();
        this.region = region.trim();
        this.city = city.trim();
        this.lastName = lastName.trim();
        this.firstName = firstName.trim();
    }

    /**
     * Leaves the nine fields at "" and locale and item null.
     */
    public ProfileData() {
    }
}
