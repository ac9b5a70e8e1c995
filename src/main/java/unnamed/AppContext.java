package unnamed;

/**
 * The strings, settings record and session as RosterActionScreen reaches them; all of them are
 * AppController's.
 */
public class AppContext {

    private AppContext() {
    }

    public static String getText(short id) {
        return AppController.getText(id);
    }

    public static String formatText(short id, String arg) {
        return AppController.formatText(id, arg);
    }

    public static String formatTextArgs(short id, String[] args) {
        // Fills the {0}, {1}, ... placeholders of the text with args.
        return AppController.getString(id, args);
    }

    public static SessionManager getSession() {
        return AppController.getConnection();
    }

    public static AppSettings getSettings() {
        return AppController.getSettings();
    }

    /** Makes the record the current settings and saves it. */
    public static void setSettings(AppSettings settings) {
        // Also writes the traffic statistics, which share the settings record.
        AppController.saveSettings(settings);
    }

    public static void saveSettings() {
        AppController.saveSettings(AppController.getSettings());
    }
}
