package unnamed;

/**
 * Told by a MenuItem popup when it is shown or hidden (with its type) and which item was chosen.
 */
public interface MenuListener {
    /**
     * type identifies which popup was shown; onMenuHidden receives a type in the same way.
     */
    void onMenuShown(int type);

    void onMenuHidden(int type);

    void onItemChosen(MenuItem menuItem);
}
