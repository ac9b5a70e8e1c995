/*
 * Copies each contact whose flag is set in the owner's list into a Bookmark and stores it, then
 * reports the outcome. Flag i corresponds to the contact at index i of the sorted contacts array.
 * The owner's dirty flag is set first and cleared if anything throws. The finally block still runs
 * after the catch returns, showing string 535 when the flag was cleared and 536 otherwise.
 */
package unnamed;

class ContactImportTask implements Runnable {

	private final ContactScreen owner;

	/**
	 * The second argument is not used.
	 */
	ContactImportTask(ContactScreen screen, ScreenItem task) {
		this(screen);
	}

	private ContactImportTask(ContactScreen screen) {
		owner = screen;
	}

	public void run() {

		ContactScreen.setDirty(owner, true);

		try {

			boolean flags[] = ContactScreen.getContactList(owner).getSelectedFlags();

			for (int i = 0; i < flags.length; i++) {

				if (flags[i]) {

					Bookmark bookmark = new Bookmark(ContactScreen.getSortedContacts(owner)[i].getName(),
							ContactScreen.getSortedContacts(owner)[i].getPhone(),
							ContactScreen.getSortedContacts(owner)[i].getNumbers(),
							ContactScreen.getSortedContacts(owner)[i].getNumberTypes());

					ContactScreen.storeContact(owner, bookmark);

				}

			}

		} catch (Exception e) {

			ContactScreen.setDirty(owner, false);
			return;

		}

		finally {

			int stringId;
			if (!ContactScreen.isDirty(owner))

				stringId = 535;

			else

				stringId = 536;

			String message = AppController.getString((short) stringId);

			ContactScreen.getDisplayController(owner).showMessage(3, null, null, message, ContactScreen.getInstance());

		}

	}

}
