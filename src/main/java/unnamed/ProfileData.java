package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public class ProfileData {

    /**
     * Both labels are looked up once, when the class loads.
     */
    public static String labelForZero = SystemInfo.getString((short) 562);

    public static String labelForOne = SystemInfo.getString((short) 559);

    /**
     * With negative set, matches labelForZero or "0"; otherwise labelForOne or "1". Labels are
     * compared trimmed and case-insensitive, digits trimmed and exact. text must be non-null.
     */
    public static boolean flagOf(String text, boolean negative) {
        String negKey = ProfileData.labelForOne;
        if (negative) {
            negKey = ProfileData.labelForZero;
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
    public static boolean hasFlag(String value) {
        if (flagOf(value, true) || flagOf(value, false)) {
            return false;
        }
        return true;
    }

    /**
     * zero wins when both are set; neither gives the empty string.
     */
    public static String encodeFlags(boolean zero, boolean one) {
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
    public static String describeFlags(String value) {
        if (value.equals("0")) {
            return ProfileData.labelForZero;
        }
        if (value.equals("1")) {
            return ProfileData.labelForOne;
        }
        return value;
    }

    public String day = "";

    public String month = "";

    public String year = "";

    public String lastName = "";

    public String firstName = "";

    public String flags = "";

    public String city = "";

    public String email = "";

    public String web = "";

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
            this.flags = value.trim();
        } else if (field.equals("country")) {
            this.city = value.trim();
        } else if (field.equals("region")) {
            this.email = value.trim();
        } else if (field.equals("locality")) {
            this.web = value.trim();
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

        return ((TextUtil.isFilled(this.day)) && (TextUtil.isFilled(this.month)) && (TextUtil.isFilled(this.year))
                && TextUtil.isFilled(this.flags) && (TextUtil.isFilled(this.web)) && (TextUtil.isFilled(this.email)) && (TextUtil.isFilled(this.city)) && (TextUtil.isFilled(this.lastName)) && (TextUtil.isFilled(this.firstName)));
    }

    public RosterItem item;

    /**
     * Every argument is trimmed, so none may be null.
     */
    public ProfileData(String birth_dayofmonth, String birth_month, String birth_year, String flags, String city, String email, String web, String nickname, String status) {
        this.day = birth_dayofmonth.trim();
        this.month = birth_month.trim();
        this.year = birth_year.trim();
        this.flags = flags.trim();
        this.city = city.trim();
        this.email = email.trim();
        this.web = web.trim();
        this.lastName = nickname.trim();
        this.firstName = status.trim();
    }

    public ProfileData() {
    }
}
