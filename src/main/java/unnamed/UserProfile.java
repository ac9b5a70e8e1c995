package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public class UserProfile {

    /**
     * Both labels are looked up once, when the class loads.
     */
    public static String labelForZero = SystemInfo.getString((short) 562);

    public static String labelForOne = SystemInfo.getString((short) 559);

    /**
     * With negative set, matches labelForZero or "0"; otherwise labelForOne or "1". Labels are
     * compared trimmed and case-insensitive, digits trimmed and exact. text must be non-null.
     */
    public static boolean isBooleanValue(String text, boolean negative) {
        String negKey = UserProfile.labelForOne;
        if (negative) {
            negKey = UserProfile.labelForZero;
        }
        boolean result = true;

        if ((text.trim().toLowerCase().equals(negKey.toLowerCase()) || (text.trim().equals("" + (negative ? 0 : 1))))) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True for any text matching neither the zero nor the one form.
     */
    public static boolean isUnknownValue(String value) {
        if (isBooleanValue(value, true) || isBooleanValue(value, false)) {
            return false;
        }
        return true;
    }

    /**
     * zero wins when both are set; neither gives the empty string.
     */
    public static String encodeBoolean(boolean zero, boolean one) {
        if (zero) {
            return "0";
        } else {
            if (one) {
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
    public static String toDisplayLabel(String value) {
        if (value.equals("0")) {
            return UserProfile.labelForZero;
        }
        if (value.equals("1")) {
            return UserProfile.labelForOne;
        }
        return value;
    }

    public String birthDay = "";

    public String birthMonth = "";

    public String birthYear = "";

    public String nickname = "";

    public String statusMessage = "";

    public String gender = "";

    public String country = "";

    public String region = "";

    public String locality = "";

    public String locale;


    /**
     * Unknown field names are ignored. value is trimmed, so it must be non-null. locale cannot be
     * set here.
     */
    public void setField(String field, String value) {
        if (field.equals("birth_dayofmonth")) {
            this.birthDay = value.trim();
        } else if (field.equals("birth_month")) {
            this.birthMonth = value.trim();
        } else if (field.equals("birth_year")) {
            this.birthYear = value.trim();
        } else if (field.equals("gender")) {
            this.gender = value.trim();
        } else if (field.equals("country")) {
            this.country = value.trim();
        } else if (field.equals("region")) {
            this.region = value.trim();
        } else if (field.equals("locality")) {
            this.locality = value.trim();
        } else if (field.equals("nickname")) {
            this.nickname = value.trim();
        } else if (field.equals("status")) {
            this.statusMessage = value.trim();
        }
    }

    /**
     * All nine fields must be filled; locale and rosterItem are not checked.
     */
    public boolean isComplete() {

        return ((TextUtil.isFilled(this.birthDay)) && (TextUtil.isFilled(this.birthMonth)) && (TextUtil.isFilled(this.birthYear))
                && TextUtil.isFilled(this.gender) && (TextUtil.isFilled(this.locality)) && (TextUtil.isFilled(this.region)) && (TextUtil.isFilled(this.country)) && (TextUtil.isFilled(this.nickname)) && (TextUtil.isFilled(this.statusMessage)));
    }

    public RosterItem rosterItem;

    /**
     * Every argument is trimmed, so none may be null.
     */
    public UserProfile(String birth_dayofmonth, String birth_month, String birth_year, String gender, String country, String region, String locality, String nickname, String status) {
        this.birthDay = birth_dayofmonth.trim();
        this.birthMonth = birth_month.trim();
        this.birthYear = birth_year.trim();
        this.gender = gender.trim();
        this.country = country.trim();
        this.region = region.trim();
        this.locality = locality.trim();
        this.nickname = nickname.trim();
        this.statusMessage = status.trim();
    }

    public UserProfile() {
    }
}
