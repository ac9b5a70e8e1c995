/*
 * Profile screen whose behaviour depends on the mode set at construction. View modes 5, 6, 7 and 8
 * show the ProfileData held in data as caption and value labels. Edit modes 2, 9 and 10 build
 * input fields and three gender check items from it. In the edit modes the right soft key checks
 * the birth date, saves the profile through manager and picks the next screen by mode.
 * populateItems must run before the edit-mode key handlers, because they read the fields it
 * creates. Otherwise the soft keys only move to other screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class ProfileForm extends BaseScreen {
	private TextInputItem fieldFirst;
	private TextInputItem fieldLast;
	private TextInputItem fieldDay;
	private TextInputItem fieldMonth;
	private TextInputItem fieldYear;
	private CheckItem checkMale;
	private CheckItem checkFemale;
	private CheckItem checkUnspecified;
	private TextInputItem fieldCountry;
	private TextInputItem fieldRegion;
	private TextInputItem fieldCity;
	/**
	 * Cast to ProfileData in populateItems and by the right soft key in modes 6 and 8, so those
	 * modes need a ProfileData here.
	 */
	private Object data;
	private int mode;

	public boolean onKeyPressed(int keyCode, int gameAction) {
		return false;
	}

	public void onDialogClosed(MenuItem item) {
	}

	public void paintContent(Graphics graphics) {
	}

	public void onAction(int index) {
		this.selectIndex(index);
	}

	public void onKeyReleased(int key) {
		// Only key code 1 calls the manager's begin; every other release is ignored.
		if (key == 1) {
			this.manager.begin();
		}
	}

	public ProfileForm(int mode, Object data) {
		this.mode = mode;
		this.data = data;
		// Modes 5 to 8 clear the hint and fall through to default, and modes 2, 9 and 10 set it.
		// Any other mode leaves hintVisible unchanged.
		switch (this.mode) {
		case 5:
		case 6:
		case 7:
		case 8:
			this.hintVisible = false;
		default:
			break;
		case 2:
		case 9:
		case 10:
			this.hintVisible = true;
		}
	}

	/**
	 * In the edit modes the three check items behave as a single choice; the first checked one in
	 * male, female, unspecified order wins and clears the others.
	 */
	public void onFireKey() {
		switch (mode) {
		case 2:
		case 9:
		case 10:
			// Male is tested first, so checking female while male is still checked keeps male and
			// clears female.
			if (checkMale != null && checkMale.isChecked()) {
				if (checkFemale != null) {
					checkFemale.setChecked(false);
				}
				if (checkUnspecified != null) {
					checkUnspecified.setChecked(false);
				}
			} else if (checkFemale != null && checkFemale.isChecked()) {
				if (checkMale != null) {
					checkMale.setChecked(false);
				}
				if (checkUnspecified != null) {
					checkUnspecified.setChecked(false);
				}
			} else if (checkUnspecified != null && checkUnspecified.isChecked()) {

				if (checkMale != null) {
					checkMale.setChecked(false);
				}
				if (checkFemale != null) {
					checkFemale.setChecked(false);
				}
			}
		default:
			break;
		}
	}

	public void onRightSoftKey() {
		switch (mode) {

		case 2:
		case 9:
		case 10:
			// The date parts are trimmed for the checks below, but ProfileData receives the
			// untrimmed field text.
			String day = fieldDay.getText().trim();
			String month = fieldMonth.getText().trim();
			String year = fieldYear.getText().trim();
			boolean valid = false;
			// The date is accepted when all three parts are filled and validateDate agrees, or
			// when all three are empty. A partial date, such as day 12 with no month, fails and
			// shows alert string 556.
			if (!TextUtil.isEmpty(day) && !TextUtil.isEmpty(month)
					&& !TextUtil.isEmpty(year)) {

				if (TextUtil.validateDate(day, month, year)) {
					valid = true;
				}
			} else if (TextUtil.isEmpty(day) && TextUtil.isEmpty(month)
					&& TextUtil.isEmpty(year)) {
				valid = true;
			}
			if (valid) {
				// Only the male and female check values go into encodeGender; the unspecified
				// item's state is not passed.
				ProfileData saved = new ProfileData(fieldDay.getText(), fieldMonth.getText(),
						fieldYear.getText(), ProfileData.encodeGender(checkMale.getValue(),
								checkFemale.getValue()), fieldCountry.getText(),
						fieldRegion.getText(), fieldCity.getText(),
						fieldLast.getText(), fieldFirst.getText());
				AppController.saveLastName(saved.lastName);
				AppController.saveFirstName(saved.firstName);
				// The screen type sent with the profile is 7 for mode 9, 6 for mode 10 and 5 for
				// mode 2.
				int screenType = 5;
				switch (mode) {

				case 9:
					screenType = 7;
					break;

				case 10:
					screenType = 6;
					break;

				default:
					break;
				}
				manager.saveProfile(saved, screenType);
				return;
				
			}
			manager.showAlert(AppController.getString((short) 556),
					true, false);
			break;

		// Back, the one label of the view modes 5 and 7.
		case 5:
		case 7:
			onLeftSoftKey();
			return;

		case 6:
		{
			// The contact to show is found by the jid of the roster item inside the ProfileData.
			ProfileData profile = (ProfileData) data;
			manager.openRoster();
			manager.showContact(profile.item.jid);
		}
		return;

		case 8:
		{
			ProfileData profile = (ProfileData) data;
			manager.showDetails();
			manager.showContact(profile.item.jid);
		}
		return;

		default:
			break;
		}
	}

	/**
	 * Picks the destination of the left key by mode: mode 7 closes the profile, and modes with no
	 * case do nothing.
	 */
	public void onLeftSoftKey() {
		switch (mode) {

		case 2:
		case 5:
			manager.showList();
			return;
		case 6:
			manager.openRoster();
			return;
		case 7:
			manager.closeProfile();
			break;
		case 8:
			manager.showDetails();
			return;
		case 9:
			manager.closeProfileEditor();
			return;
		case 10:
			manager.showScreen(27);
			return;
		default:
			break;
		}
	}


	public void populateItems() {

		String firstText;
		String lastText;
		String countryText;
		String regionText;
		String cityText;

		ProfileData profile;

		switch (mode) {

		case 5:
		case 6:
		case 7:
		case 8:
			profile = (ProfileData) data;
			// The contact's display name, wrapped to the screen width in the bold font, becomes
			// the message at the top.
			String name = profile.item.getDisplayName();
			setMessage(TextUtil.wrapText(boldFont,
					BaseScreen.screenWidth,
					name));

			// Any empty value is shown as "-" in its label.
			firstText = "-";
			if (!TextUtil.isEmpty(profile.firstName)) {
				firstText = profile.firstName;
			}
			lastText = "-";
		
			// Each field is a pair of labels: a bold caption from the string table, then the value
			// in the main font.
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 471),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					firstText,
					mainFont));
			if (!TextUtil.isEmpty(profile.lastName)) {
				lastText = profile.lastName;
			}
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 443),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					lastText,
					mainFont));
			// A date is shown only when day, month and year are all present. The month number
			// picks a name from MediaHelper.getKeyName by zero-based index, so "7", "3", "1990"
			// gives 7, the name for index 2, and 1990, joined by dashes. A non-numeric month gives
			// "-".
			String birthText = "-";
			if (!TextUtil.isEmpty(profile.day)) {
				if (!TextUtil.isEmpty(profile.month)) {
					if (!TextUtil.isEmpty(profile.year)) {
						try {
							birthText = new StringBuffer().append(profile.day).append(

									"-").append(MediaHelper.getKeyName(
											Integer.parseInt(profile.month) - 1)).append(

									"-").append(profile.year).toString();
						} catch (NumberFormatException nfe) {
							birthText = "-";
						}
					}
				}
			}
			addItem(new LabelItem(0, 20, 4, 0,
					2,
					2, this,
					AppController.getString((short) 554),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					birthText,
					mainFont));
			String genderText = "-";
			if (!TextUtil.isEmpty(profile.gender)) {
				genderText = ProfileData.describeGender(profile.gender);
			}
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 560),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					genderText,
					mainFont));
			countryText = "-";
			if (!TextUtil.isEmpty(profile.country)) {
				countryText = profile.country;
			}
			regionText = "-";
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 555),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					countryText,
					mainFont));
			if (!TextUtil.isEmpty(profile.region)) {
				regionText = profile.region;
			}
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 566),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					regionText,
					mainFont));
			cityText = "-";
			if (!TextUtil.isEmpty(profile.city)) {
				cityText = profile.city;
			}
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 553),
					boldFont));
			addItem(new LabelItem(0, 20, 2, 0,
					2,
					2, this,
					cityText,
					mainFont));
			break;


		case 2:
		case 9:
		case 10:
			setMessage(TextUtil.wrapText(boldFont,
					BaseScreen.screenWidth,
					AppController.getString((short) 808)));
			// Every input starts with the matching ProfileData value, so data must be a
			// ProfileData in the edit modes too.
			profile = (ProfileData) data;
			// Length limits are 160 for the first name, 64 for the last name and 60 each for
			// country, region and city. The date fields below are NUMERIC with 2, 2 and 4 digits.
			fieldFirst = new TextInputItem(0, 20, 4, 2,
					2, 2, this, 	mainFont, TextField.NON_PREDICTIVE, 160,
					AppController.getString((short) 471),
					boldFont);
			fieldFirst.setText(profile.firstName);
			addItem(fieldFirst);
			fieldLast = new TextInputItem(0, 20, 4, 2,
					2, 2, this,	mainFont, TextField.NON_PREDICTIVE, 64,
					AppController.getString((short) 443),
					boldFont);
			fieldLast.setText(profile.lastName);
			addItem(fieldLast);
			addItem(new LabelItem(0, 20, 4, 0,
					2,
					2, this,
					AppController.getString((short) 552),
					boldFont));
			fieldDay = new TextInputItem(0, 20, 4, 2, 2, 2,
					this, 		mainFont, TextField.NUMERIC, 2,
					new StringBuffer().append(AppController.getString((short) 557)).append(
							" (1-31)").toString(),
					boldFont);
			fieldDay.setText(profile.day);
			addItem(fieldDay);
			fieldMonth = new TextInputItem(0, 20, 2, 2,
					2, 2, this, 	mainFont, TextField.NUMERIC, 2,
					new StringBuffer().append(AppController.getString((short) 563)).append(
							" (1-12)").toString(),
					boldFont);
			fieldMonth.setText(profile.month);
			addItem(fieldMonth);
			fieldYear = new TextInputItem(0, 20, 2, 2,
					2, 2, this, 	mainFont, TextField.NUMERIC, 4,
					AppController.getString((short) 568),
					boldFont);
			fieldYear.setText(profile.year);
			addItem(fieldYear);
			addItem(new LabelItem(0, 20, 6, 0,
					2,
					2, this,
					AppController.getString((short) 560),
					boldFont));
			// The unspecified item is added first but reads the separate check, while the male and
			// female items read the two gender values.
			checkUnspecified = new CheckItem(0, 20, 1, 0, 2, 2, this,	mainFont, 2,
					AppController.getString((short) 558));
			checkUnspecified.setChecked(ProfileData.isGenderUnspecified(profile.gender));
			addItem(checkUnspecified);
			checkMale = new CheckItem(0, 20, 1, 0, 2, 2, this,mainFont, 2,
					AppController.getString((short) 562));
			checkMale.setChecked(ProfileData.isGender(profile.gender, true));
			addItem(checkMale);
			checkFemale = new CheckItem(0, 20, 1, 0, 2, 2, this,	mainFont, 2,
					AppController.getString((short) 559));
			checkFemale.setChecked(ProfileData.isGender(profile.gender, false));
			addItem(checkFemale);
			fieldCountry = new TextInputItem(0, 20, 2, 2,
					2, 2, this,	mainFont, TextField.NON_PREDICTIVE, 60,
					AppController.getString((short) 555),
					boldFont);
			fieldCountry.setText(profile.country);
			addItem(fieldCountry);
			fieldRegion = new TextInputItem(0, 20, 2, 2,
					2, 2, this, 	mainFont, TextField.NON_PREDICTIVE, 60,
					AppController.getString((short) 566),
					boldFont);
			fieldRegion.setText(profile.region);
			addItem(fieldRegion);
			fieldCity = new TextInputItem(0, 20, 2, 2,
					2, 2, this, 	mainFont, TextField.NON_PREDICTIVE, 60,
					AppController.getString((short) 553),
					boldFont);
			fieldCity.setText(profile.city);
			addItem(fieldCity);
			break;

		}
		// The soft key labels follow the handlers. Edit modes get both keys, view modes 5 and 7
		// get only the right key, which goes back, and modes 6 and 8 get both keys.
		switch (mode) {

		case 2:
		case 9:
		case 10:
			setLeftHint(AppController.getString((short) 14));
			setRightHint(AppController.getString((short) 60));
			
				break;
		case 5:
		case 7:
			setRightHint(AppController.getString((short) 6));
			return;
		case 6:
		case 8:
			setRightHint(AppController.getString((short) 6));
			setLeftHint(AppController.getString((short) 2));
			return;
		default:
			break;
		}
	}

}
