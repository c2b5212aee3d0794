/*
 * Shows the game's settings screen: three game lists (difficulty, mode, dead sheep number), a
 * locale list and an entry that buys a premium item. onCreate builds the screen from XML, fills in
 * empty values and summaries, and sets this activity as the change listener for each list. It then
 * starts in-app billing: once setup finishes, an inventory query sets the shared Mutton.mIsPremium
 * flag. Buying the item through the purchase flow sets the same flag, and both paths then call
 * updateBillingUi. Choosing a locale rebuilds the whole screen with resources in the new language.
 */
package cyleren.android.mutton.supactivity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Locale;

import cyleren.android.mutton.Mutton;
import cyleren.android.mutton.R;
import cyleren.android.mutton.framework.HelpWindow;
import cyleren.android.mutton.util.IabHelper;
import cyleren.android.mutton.util.IabResult;
import cyleren.android.mutton.util.Inventory;
import cyleren.android.mutton.util.Purchase;

public class SettingScreen extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Billing helper, created at the end of onCreate and used by both billing callbacks; onDestroy
	 * disposes of it.
	 */
	IabHelper mHelper;

	/**
	 * Array resource ids for the mode list, chosen by SetModesIdentifiers from the premium flag
	 * and read when the list is filled and when its summary is set.
	 */
	int modesIdentifier;
	int modevaluesIdentifier;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception while building the preferences is printed and swallowed, so billing setup
		// below still runs.
		try {

			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);

			ListPreference difficulty = (ListPreference) findPreference("list_difficulty");
			// An empty stored value selects the first entry, so getEntry on the next line has an
			// entry to show as the summary.
			if ("".equals(difficulty.getValue()))
				difficulty.setValueIndex(0);
			difficulty.setSummary(difficulty.getEntry());
			difficulty.setOnPreferenceChangeListener(this);

			// Must run before the mode list is filled, because that reads the fields this sets.
			// The inventory query has not finished yet, so this uses whatever value mIsPremium
			// already holds.
			SetModesIdentifiers();

			ListPreference modes = (ListPreference) findPreference("list_mode");
			modes.setEntryValues(modesIdentifier);
			modes.setEntries(modevaluesIdentifier);
			if ("".equals(modes.getValue()))
				modes.setValueIndex(0);
			modes.setSummary(modes.getEntry());
			modes.setOnPreferenceChangeListener(this);

			ListPreference deadsheepnumbers = (ListPreference) findPreference("list_deadsheepnumber");
			if ("".equals(deadsheepnumbers.getValue()))
				deadsheepnumbers.setValueIndex(0);
			deadsheepnumbers.setSummary(deadsheepnumbers.getEntry());
			deadsheepnumbers.setOnPreferenceChangeListener(this);

			// Unlike the other lists, the locale list gets no default, so with no stored value its
			// summary is empty.
			ListPreference loc = (ListPreference) findPreference("list_locale");
			loc.setOnPreferenceChangeListener(this);
			loc.setSummary(loc.getEntry());

			Preference button = getPreferenceManager()
					.findPreference("buypremiallink");
			if (button != null) {
				button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						onUpgradeAppButtonClicked();
						return true;
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		mHelper = new IabHelper(
				this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// When setup fails the inventory is never queried, so mIsPremium keeps its earlier
				// value.
				if (!result.isSuccess()) {
					Complain("Problem setting up in-app billing: " + result);
					return;
				}
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/** Complains to the user about an error. */
	private void Complain(String message) {
		HelpWindow.Complain(this, message);
	}

	// Listener that's called when we finish querying the items and
	// subscriptions
	// we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Complain("Failed to query inventory: " + result);
				return;
			}
			
			Purchase premiumPurchase = inventory.getPurchase("premium_acc");
			// Set to false as well when the item is not owned, so the shared flag follows the
			// inventory.
			Mutton.mIsPremium = (premiumPurchase != null);
			updateBillingUi();			
			return;
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Complain("Error purchasing: " + result);
				return;
			} else if (purchase.getSku().equals("premium_acc")) {			
				Complain("Thank you for upgrading to premium!");
				Mutton.mIsPremium = true;
				updateBillingUi();
				return;
			}
		}
	};

	private void onUpgradeAppButtonClicked() {
		// For premium users a click does nothing.
		if (!Mutton.mIsPremium) {
			String payload = "";
			mHelper.launchPurchaseFlow(this, "premium_acc", RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}
	}

	/**
	 * Request code that launchPurchaseFlow attaches to the purchase activity.
	 */
	private static final int RC_REQUEST = 10001; // request code for the purchase flow
	/** Set up the UI to match the current state of the app. */
	private void updateBillingUi() {
		// Only the premium case changes anything. SetModesIdentifiers only updates the fields, and
		// the mode list picks up the new arrays the next time it is filled, as in ChangeLocale.
		if (Mutton.mIsPremium) { // show premium window
			Preference pp = getPreferenceManager()
					.findPreference("buypremiallink");
			pp.setTitle(R.string.buypremial_alreadypremium);
			SetModesIdentifiers();
		}
	}

	/**
	 * For example, with mIsPremium true the mode list uses premiummodes and premiummodesv;
	 * otherwise it uses modes and modesv.
	 */
	private void SetModesIdentifiers() {
		if (Mutton.mIsPremium) {
			modesIdentifier = R.array.premiummodes;
			modevaluesIdentifier = R.array.premiummodesv;
		} else {
			modesIdentifier = R.array.modes;
			modevaluesIdentifier = R.array.modesv;
		}
	}

	/**
	 * The listener runs before the new value is stored, so each summary is worked out from
	 * newValue rather than from the list. Returning true lets the value be saved.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("list_locale")) {
			ChangeLocale(newValue);
			ListPreference loc = (ListPreference) findPreference("list_locale");
			loc.setOnPreferenceChangeListener(this);
			// ChangeLocale rebuilt the screen, so this is a new list object that needs the chosen
			// value set on it.
			loc.setValue(newValue.toString());
			cSetSummary(loc, newValue.toString(), R.array.locales,
					R.array.localesv);
		} else if (preference.getKey().equals("list_difficulty")) {
			ListPreference difficulty = (ListPreference) findPreference("list_difficulty");
			difficulty.setOnPreferenceChangeListener(this);

			cSetSummary(preference, newValue.toString(), R.array.difficulty,
					R.array.difficultyv);
		} else if (preference.getKey().equals("list_mode")) {
			ListPreference modes = (ListPreference) findPreference("list_mode");
			modes.setOnPreferenceChangeListener(this);

			cSetSummary(preference, newValue.toString(), modesIdentifier,
					modevaluesIdentifier);
		} else if (preference.getKey().equals("list_deadsheepnumber")) {
			ListPreference deadsheepnumbers = (ListPreference) findPreference("list_deadsheepnumber");
			deadsheepnumbers.setOnPreferenceChangeListener(this);

			// The same array is passed for both lookups, so the summary is the chosen value
			// itself.
			cSetSummary(preference, newValue.toString(),
					R.array.deadsheepnumbers, R.array.deadsheepnumbers);
		}
		return true;
	}

	/**
	 * Finds the index of newvalue in the first array and shows the string at that index in the
	 * second. For example, if newvalue equals arrValue[2], the summary becomes arrString[2]. If
	 * nothing matches, the summary stays as it was; with duplicate values, the last match wins.
	 */
	private void cSetSummary(Preference preference, String newvalue,
			int idArrValue, int idArrString) {
		Resources res = getBaseContext().getResources();
		String[] arrValue = res.getStringArray(idArrValue);
		String[] arrString = res.getStringArray(idArrString);
		int curind = -1;
		for (int i = 0; i < arrValue.length; i++) {
			if (newvalue.equals(arrValue[i]))
				curind = i;
		}
		if (curind > -1)
			preference.setSummary(arrString[curind]);
	}

	public void ChangeLocale(Object newValue) {

		String strlocale = newValue.toString();
		// The stored value is used as the language code of the new locale.
		Locale locale = new Locale(strlocale); // "ru"
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Recorded on Mutton so other code can read the active locale.
		Mutton.CurrentLocale = locale;

		getBaseContext().getResources().updateConfiguration(config,
				Mutton.defmetrics);

		PreferenceScreen ps = getPreferenceScreen();
		// The reloaded screen keeps the buy entry's listener and, for premium, its title.
		Preference.OnPreferenceClickListener tekBuy = findPreference("buypremiallink")
				.getOnPreferenceClickListener();
		// Clearing the screen and loading the XML again reloads every title in the new language.
		ps.removeAll();
		addPreferencesFromResource(R.xml.preferences);
		findPreference("buypremiallink").setOnPreferenceClickListener(tekBuy);
		updateBillingUi();

		// The new lists are wired up again and their summaries refreshed; unlike onCreate, empty
		// values are not filled in here.
		ListPreference difficulty = (ListPreference) findPreference("list_difficulty");
		difficulty.setSummary(difficulty.getEntry());
		difficulty.setOnPreferenceChangeListener(this);

		ListPreference loc = (ListPreference) findPreference("list_locale");
		loc.setOnPreferenceChangeListener(this);
		loc.setSummary(loc.getEntry());

		ListPreference modes = (ListPreference) findPreference("list_mode");
		modes.setEntryValues(modesIdentifier);
		modes.setEntries(modevaluesIdentifier);
		modes.setOnPreferenceChangeListener(this);
		modes.setSummary(modes.getEntry());

		ListPreference deadsheepnumbers = (ListPreference) findPreference("list_deadsheepnumber");
		deadsheepnumbers.setOnPreferenceChangeListener(this);
		deadsheepnumbers.setSummary(deadsheepnumbers.getEntry());

	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disposing of the helper closes its billing connection before the activity goes away.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

}
