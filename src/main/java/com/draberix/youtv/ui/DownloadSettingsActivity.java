/*
 * Lets the user turn automatic downloads on or off, pick the preferred quality and delete all
 * downloads, as a stack of leanback guided steps. The root step lists these three settings with
 * their current values; clicking one pushes a sub-step that writes the choice through the shared
 * App and then pops itself off the back stack. The root rebuilds its actions in onResume, so
 * returning from a sub-step shows the updated values.
 */
package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.Quality;
import com.draberix.youtv.services.DownloadArchiveService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The static app is set in onCreate and read by the nested static fragments, so they rely on this
 * activity having been created first. It is set before super.onCreate, which restores the
 * fragments of a recreated activity.
 */
public class DownloadSettingsActivity extends Activity {
    private static App app;

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadSettingsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        app = (App) getApplication();
        super.onCreate(savedInstanceState);

        // Only a fresh start adds the root step; on recreation the fragment manager restores the
        // steps already on the stack.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
        }
    }

    /**
     * This is the root fragment which also loads the available options
     */
    public static class SettingsFragment extends GuidedStepFragment {
        @Override
        public int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.auto_download), getString(R.string.auto_download_description), null,
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_setting_download));
        }

        /**
         * Action ids 1, 2 and 3 are the values onGuidedActionClicked matches, so the two must stay
         * in step.
         */
        private void loadActions() {
            List<GuidedAction> actions = new ArrayList<>();
            String[] qualities = getResources().getStringArray(R.array.qualities);

            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.auto_download_active))
                    .description(getString(app.isAutoDownloadEnabled() ? R.string.yes : R.string.no))
                    .id(1L)
                    .build());

            // Quality names are looked up by enum ordinal, so R.array.qualities must list them in
            // the order of Quality's constants.
            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.auto_download_preferred_quality))
                    .description(qualities[app.getPreferredQuality().ordinal()])
                    .id(2L)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.auto_download_delete_all))
                    .id(3L)
                    .build());

            setActions(actions);
        }

        @Override
        public void onResume() {
            super.onResume();
            loadActions();
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == 1) {
                GuidedStepFragment.add(getFragmentManager(), new AutoDownloadFragment());
            } else if (action.getId() == 2) {
                GuidedStepFragment.add(getFragmentManager(), new QualityFragment());
            } else if (action.getId() == 3) {
                // ask before deleting all downloads
                GuidedStepFragment.add(getFragmentManager(), new DeleteDownloadsFragment());
            }
        }
    }

    public static class AutoDownloadFragment extends GuidedStepFragment {

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.auto_download_active), null, null, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Both actions share check set 1, so they act as one radio group with the current
            // setting checked.
            boolean active = app.isAutoDownloadEnabled();

            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.yes))
                    .id(0L)
                    .checkSetId(1)
                    .checked(active)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.no))
                    .id(1L)
                    .checkSetId(1)
                    .checked(!active)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            Tracker tracker = app.getTracker();

            // Any id other than 0, that is the no action, disables. Enabling also schedules the
            // archive job and disabling cancels the jobs, and each change is sent as an analytics
            // event.
            if (action.getId() == 0) {
                app.setAutoDownloadEnabled(true);
                DownloadArchiveService.scheduleArchive(getActivity());
                tracker.send(new HitBuilders.EventBuilder().setCategory("Automatischer Download").setAction("aktiviert").build());
            } else {
                app.setAutoDownloadEnabled(false);
                DownloadArchiveService.cancelJobs(getActivity());
                tracker.send(new HitBuilders.EventBuilder().setCategory("Automatischer Download").setAction("deaktiviert").build());
            }

            // Returns to the root step, whose onResume then shows the new value.
            getFragmentManager().popBackStack();
        }
    }

    public static class QualityFragment extends GuidedStepFragment {

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.auto_download_preferred_quality), null, null, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            String[] qualities = getResources().getStringArray(R.array.qualities);

            // Each action id is the quality's ordinal, which onGuidedActionClicked turns back into
            // the constant.
            for (Quality q : Quality.values()) {
                actions.add(new GuidedAction.Builder(getActivity())
                        .title(qualities[q.ordinal()])
                        .id((long) q.ordinal())
                        .checkSetId(1)
                        .checked(app.getPreferredQuality() == q)
                        .build());
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Example: the action built for the second constant has id 1 and selects
            // Quality.values()[1].
            Quality quality = Quality.values()[(int) action.getId()];
            app.setPreferredQuality(quality);
            getFragmentManager().popBackStack();
        }
    }

    public static class DeleteDownloadsFragment extends GuidedStepFragment {

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(getString(R.string.auto_download_delete_all), null, null, null);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.yes)).id(0L).build());
            actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.no)).id(1L).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Only the yes action deletes; either answer leaves this step.
            if (action.getId() == 0) {
                deleteAllDownloads();
            }

            getFragmentManager().popBackStack();
        }

        /**
         * Deletes each download's file when it exists on disk and removes its entry from the store
         * either way, then confirms with a toast, which also shows when there were no downloads.
         */
        private void deleteAllDownloads() {
            DownloadStore store = DownloadStore.getInstance(getActivity());
            for (BroadcastDownload download : store.getDownloads()) {
                File file = new File(download.getFile().getFile());

                if (file.exists()) {
                    file.delete();
                }

                store.removeDownload(download.getId());
            }

            // display confirmation of deletion
            Toast.makeText(getActivity(), R.string.auto_download_delete_successful, Toast.LENGTH_LONG).show();
        }
    }
}
