package unnamed;

/**
 * Name under which the chat menus reach MediaHelper's shared fonts, metrics and drawing helpers.
 */
public class LanguageInfo extends MediaHelper {
}
