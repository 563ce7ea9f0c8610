/*
 * Edits one recording assistant through Leanback preference screens. The fragment first shows a
 * loading screen, then requests the assistant and the channel list at the same time. The first
 * successful assistant response is written into shared preferences before the real settings screen
 * is inflated. Pressing the save button reads those preferences back and sends an update through
 * the same callback. assistantLoaded is the shared flag that tells a load response apart from a
 * save response, and onDestroy cancels all three calls.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.api.RecordingAssistantService;
import com.draberix.youtv.helpers.Toasts;
import com.draberix.youtv.models.Channel;
import com.draberix.youtv.models.RecordingAssistant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Opens AssistantPreferences as the first screen and opens any fragment a preference names; nested
 * preference screens are not handled here.
 */
public class AssistantSettingsFragment extends android.support.v17.preference.LeanbackSettingsFragment {
	@Override
	public void onPreferenceStartInitialScreen() {
		startPreferenceFragment(new AssistantPreferences());
	}

	@Override
	public boolean onPreferenceStartFragment(android.support.v14.preference.PreferenceFragment caller, Preference preference) {
		// Builds the fragment named by the clicked preference and passes it the preference's
		// extras; returning true marks the click as handled.
		startPreferenceFragment(Fragment.instantiate(getActivity(), preference.getFragment(), preference.getExtras()));

		return true;
	}

	@Override
	public boolean onPreferenceStartScreen(android.support.v14.preference.PreferenceFragment caller, PreferenceScreen pref) {
		return false;
	}

	/**
	 * Also serves as the Retrofit callback for both assistantCall and saveCall, so onResponse and
	 * onFailure must work out which request answered.
	 */
	public static class AssistantPreferences extends android.support.v17.preference.LeanbackPreferenceFragment
			implements retrofit2.Callback<RecordingAssistant.Root> {
		private App app;
		private RecordingAssistantService service;

		/**
		 * Set to -1 when the intent carries no id, and passed unchanged to both the load and the
		 * update request.
		 */
		private int assistantId;

		private Call<RecordingAssistant.Root> assistantCall;
		private Call<RecordingAssistant.Root> saveCall;
		private Call<Channel.Collection> channelsCall;

		/**
		 * Stays false until the first successful assistant response; after that, every successful
		 * response on this callback counts as a confirmed save.
		 */
		private boolean assistantLoaded;
		/**
		 * Stays null until the channel request succeeds, and populateChannelPreference returns
		 * early while it is null.
		 */
		private ArrayList<Channel> channels;

		@Override
		public void onCreatePreferences(Bundle bundle, String s) {
			setPreferencesFromResource(R.xml.assistant_settings_loading, null);

			Activity activity = getActivity();
			app = (App) activity.getApplication();
			// The fragment reads its arguments from the host activity's intent rather than from
			// fragment arguments.
			assistantId = activity.getIntent().getIntExtra("ArgAssistantId", -1);

			service = app.getRetrofit().create(RecordingAssistantService.class);

			fetchData();
		}

		/**
		 * The assistant and the channel list are fetched at the same time and can answer in either
		 * order. Because of that, populateChannelPreference runs both from the channel response
		 * and from onBindPreferences().
		 */
		private void fetchData() {
			if (assistantCall != null) {
				assistantCall.cancel();
			}

			assistantCall = service.getRecordingAssistant(assistantId);
			assistantCall.enqueue(this);

			channelsCall = app.getApiService().getChannels();
			channelsCall.enqueue(new retrofit2.Callback<Channel.Collection>() {
				@Override
				public void onResponse(Call<Channel.Collection> call, Response<Channel.Collection> response) {
					if (response.isSuccessful()) {
						channels = response.body().getChannels();
						populateChannelPreference();
					} else {
						Toasts.showServerError(getActivity(), response);
					}
				}

				@Override
				public void onFailure(Call<Channel.Collection> call, Throwable t) {
					// Until the assistant has loaded, its own request reports the network error.
					if (!call.isCanceled() && assistantLoaded) {
						Toasts.showNetworkError(getActivity());
					}
				}
			});
		}

		private void populateChannelPreference() {
			MultiSelectListPreference channelPref = (MultiSelectListPreference) findPreference("channel_ids");
			// An enabled channel preference counts as already filled, so the entries are set at
			// most once, whichever of the two call sites comes second.
			if (channelPref == null || channels == null || channelPref.isEnabled()) {
				return;
			}

			String[] entries = new String[channels.size()];
			String[] entryValues = new String[channels.size()];
			for (int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);
				// Entry values are channel ids as strings, matching the string set that
				// saveToPreferences and submitAssistant use.
				entryValues[i] = String.valueOf(channel.getId());
				entries[i] = channel.getName();
			}

			channelPref.setEntries(entries);
			channelPref.setEntryValues(entryValues);
			channelPref.setEnabled(true);
		}

		/**
		 * Runs before the settings screen is inflated, so each preference attaches with the
		 * server's value instead of a default.
		 */
		private void saveToPreferences(RecordingAssistant assistant) {
			SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();

			editor.putBoolean("enabled", assistant.isEnabled());
			editor.putBoolean("notifications", assistant.isNotifications());
			editor.putBoolean("archive", assistant.isArchive());
			editor.putBoolean("reruns", assistant.isReruns());
			// Hours are stored as strings because ListPreference keeps its value as a string;
			// onBindPreferences and submitAssistant parse them back.
			editor.putString("from_hour", String.valueOf(assistant.getFromHour()));
			editor.putString("to_hour", String.valueOf(assistant.getToHour()));
			// Turns the id array into a set, so duplicate ids collapse into one entry.
			editor.putStringSet("channel_ids", new HashSet<>(Arrays.asList(assistant.getChannelIds())));

			editor.apply();
		}

		private void submitAssistant() {
			if (saveCall != null) {
				saveCall.cancel();
			}

			SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
			// Falls back to an empty set, so an assistant with no channel selection is sent with a
			// zero-length array.
			Set<String> channelIds = prefs.getStringSet("channel_ids", new HashSet<String>());

			// The defaults (true for each flag, hours 0 and 24) apply only when a key is missing
			// from shared preferences.
			saveCall = service.updateRecordingAssistant(assistantId,
					prefs.getBoolean("enabled", true),
					prefs.getBoolean("notifications", true),
					prefs.getBoolean("archive", true),
					prefs.getBoolean("reruns", true),
					Integer.parseInt(prefs.getString("from_hour", "0")),
					Integer.parseInt(prefs.getString("to_hour", "24")),
					channelIds.toArray(new String[channelIds.size()]));
			saveCall.enqueue(this);
		}

		@Override
		public void onResponse(Call<RecordingAssistant.Root> call, Response<RecordingAssistant.Root> response) {
			if (response.isSuccessful()) {
				// A successful response while assistantLoaded is false is the initial load. The
				// flag is set first, so a later save response takes the else branch.
				if (!assistantLoaded) {
					assistantLoaded = true;
					RecordingAssistant assistant = response.body().getAssistant();
					saveToPreferences(assistant);

					// Replaces the loading screen with the real settings, which triggers
					// onBindPreferences on the new screen.
					setPreferencesFromResource(R.xml.assistant_settings, null);

					Preference channelsPref = findPreference("channel_ids");
					if (channelsPref != null) {
						// Assistants of type "channel" hide the channel picker. The preference
						// stays in the screen, so its stored value is still sent on save.
						if (assistant.getType().equals("channel")) {
							channelsPref.setVisible(false);
						}
					}
				} else {
					// A later success is the answer to submitAssistant: confirm it and close the
					// activity.
					Toast.makeText(getActivity(),
							getString(R.string.assistant_settings_saved),
							Toast.LENGTH_LONG)
							.show();
					getActivity().finish();
				}
			} else {
				// Server errors from the load and the save requests are both reported here, and
				// the screen stays open.
				Toasts.showServerError(getActivity(), response);
			}
		}

		@Override
		protected void onBindPreferences() {
			super.onBindPreferences();

			// Runs each time a screen is bound; on the loading screen these lookups return null
			// and nothing is wired.
			Preference savePref = findPreference("button_save");
			if (savePref != null) {
				savePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						submitAssistant();
						return true;
					}
				});
			}

			ListPreference fromHour = (ListPreference) findPreference("from_hour");
			if (fromHour != null) {
				setHourRange(fromHour, 0, 23);
				// The summary shows the stored hour through the same format string the list
				// entries use, for example 0 through that format.
				fromHour.setSummary(String.format(getString(R.string.assistant_settings_hour_format),
						Integer.parseInt(fromHour.getValue())));
			}

			ListPreference toHour = (ListPreference) findPreference("to_hour");
			if (toHour != null) {
				setHourRange(toHour, 1, 24);
				toHour.setSummary(String.format(getString(R.string.assistant_settings_hour_format),
						Integer.parseInt(toHour.getValue())));
			}

			// Covers the case where the channel list arrived before the settings screen existed.
			populateChannelPreference();
		}

		private void setHourRange(ListPreference preference, int min, int max) {
			// For min 1 and max 24 the array holds 1..24 (24 slots). Entries pass each hour
			// through the format string. Entry values come from Arrays.toString: "[1, 2]" split on
			// the brackets gives "" and "1, 2", and the second part split on ", " gives "1" and
			// "2".
			int[] hours = new int[max - min + 1];

			for (int i = min; i <= max; i++) {
				hours[i - min] = i;
			}

			String[] entries = new String[hours.length];
			for (int i = 0; i < hours.length; i++) {
				entries[i] = String.format(getString(R.string.assistant_settings_hour_format), hours[i]);
			}

			preference.setEntries(entries);

			// Entry values are the plain hour numbers as strings
			preference.setEntryValues(Arrays.toString(hours).split("[\\[\\]]")[1].split(", "));
		}

		@Override
		public void onFailure(Call<RecordingAssistant.Root> call, Throwable t) {
			// A cancelled call comes from fetchData, submitAssistant or onDestroy, so it is
			// ignored instead of being shown as a network error.
			if (!call.isCanceled()) {
				Toasts.showNetworkError(getActivity());
			}
		}

		@Override
		public void onDestroy() {
			// Cancelling all three calls keeps their callbacks from running after the fragment is
			// gone.
			super.onDestroy();

			if (assistantCall != null) {
				assistantCall.cancel();
			}

			if (saveCall != null) {
				saveCall.cancel();
			}

			if (channelsCall != null) {
				channelsCall.cancel();
			}
		}
	}
}
