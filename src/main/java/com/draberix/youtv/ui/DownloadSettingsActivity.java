package com.draberix.youtv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v17.leanback.app.k;
import android.support.v17.leanback.widget.aa;
import android.support.v17.leanback.widget.ab;
import android.support.v4.a.b_2;
import android.widget.Toast;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;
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
 * activity having been created first.
 */
public class DownloadSettingsActivity extends Activity {
    private static App app;

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadSettingsActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();

        // On recreation the guided step comes back from saved state, so it is added only the first
        // time.
        if (savedInstanceState == null) {
            k.a(this, new SettingsFragment(), android.R.id.content);
        }
    }

    /**
     * This is the root fragment which also loads the available options
     */
    public static class SettingsFragment extends k {
        @Override
        public int d() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public aa.a_2 a(Bundle savedInstanceState) {
            return new aa.a_2(getString(R.string.auto_download), getString(R.string.auto_download_description), null,
                    b_2.a(getActivity(), R.drawable.ic_setting_download));
        }

        /**
         * Rebuilt on each resume so choices made in the sub-steps show up after going back. Ids 1
         * to 3 must match the click handler.
         */
        private void loadActions() {
            List<ab> actions = new ArrayList<>();
            String[] qualities = getResources().getStringArray(R.array.qualities);

            actions.add(new ab.a_2(getActivity())
                    .a(getString(R.string.auto_download_active))
                    .b(getString(app.isAutoDownloadEnabled() ? R.string.yes : R.string.no))
                    .a(1L)
                    .a());

            actions.add(new ab.a_2(getActivity())
                    .a(getString(R.string.auto_download_preferred_quality))
                    .b(qualities[app.getPreferredQuality().ordinal()])
                    .a(2L)
                    .a());

            actions.add(new ab.a_2(getActivity())
                    .a(getString(R.string.auto_download_delete_all))
                    .a(3L)
                    .a());

            b(actions);
        }

        @Override
        public void onResume() {
            super.onResume();
            loadActions();
        }

        @Override
        public void a(ab action) {
            if (action.a() == 1) {
                k.a(getFragmentManager(), new AutoDownloadFragment());
            } else if (action.a() == 2) {
                k.a(getFragmentManager(), new QualityFragment());
            } else if (action.a() == 3) {
                // ask before deleting all downloads
                k.a(getFragmentManager(), new DeleteDownloadsFragment());
            }
        }
    }

    public static class AutoDownloadFragment extends k {

        @Override
        public aa.a_2 a(Bundle savedInstanceState) {
            return new aa.a_2(getString(R.string.auto_download_active), null, null, null);
        }

        @Override
        public void a(List<ab> actions, Bundle savedInstanceState) {
            // Id 0 means yes and 1 means no. Any id other than 0 disables auto download.
            boolean active = app.isAutoDownloadEnabled();

            actions.add(new ab.a_2(getActivity())
                    .a(getString(R.string.yes))
                    .a(0L)
                    .a(1)
                    .a(active)
                    .a());

            actions.add(new ab.a_2(getActivity())
                    .a(getString(R.string.no))
                    .a(1L)
                    .a(1)
                    .a(!active)
                    .a());
        }

        @Override
        public void a(ab action) {
            h tracker = app.getTracker();

            // The setting is saved before the service is started or stopped.
            if (action.a() == 0) {
                app.setAutoDownloadEnabled(true);
                DownloadArchiveService.start(getActivity());
                tracker.a(new e.a_2().a("Automatischer Download").b("aktiviert").a());
            } else {
                app.setAutoDownloadEnabled(false);
                DownloadArchiveService.stop(getActivity());
                tracker.a(new e.a_2().a("Automatischer Download").b("deaktiviert").a());
            }

            // Popping returns to the root step, whose onResume reloads the shown values.
            getFragmentManager().popBackStack();
        }
    }

    public static class QualityFragment extends k {

        @Override
        public aa.a_2 a(Bundle savedInstanceState) {
            return new aa.a_2(getString(R.string.auto_download_preferred_quality), null, null, null);
        }

        @Override
        public void a(List<ab> actions, Bundle savedInstanceState) {
            String[] qualities = getResources().getStringArray(R.array.qualities);

            // Each action id is the quality's ordinal, which the click handler maps back through
            // values().
            for (Quality q : Quality.values()) {
                actions.add(new ab.a_2(getActivity())
                        .a(qualities[q.ordinal()])
                        .a((long) q.ordinal())
                        .a(1)
                        .a(app.getPreferredQuality() == q)
                        .a());
            }
        }

        @Override
        public void a(ab action) {
            // Valid only while action ids stay Quality ordinals.
            Quality quality = Quality.values()[(int) action.a()];
            app.setPreferredQuality(quality);
            getFragmentManager().popBackStack();
        }
    }

    public static class DeleteDownloadsFragment extends k {

        @Override
        public aa.a_2 a(Bundle savedInstanceState) {
            return new aa.a_2(getString(R.string.auto_download_delete_all), null, null, null);
        }

        @Override
        public void a(List<ab> actions, Bundle savedInstanceState) {
            actions.add(new ab.a_2(getActivity()).a(getString(R.string.yes)).a(0L).a());
            actions.add(new ab.a_2(getActivity()).a(getString(R.string.no)).a(1L).a());
        }

        @Override
        public void a(ab action) {
            // Only id 0 (yes) deletes; any other choice just goes back.
            if (action.a() == 0) {
                deleteAllDownloads();
            }

            getFragmentManager().popBackStack();
        }

        private void deleteAllDownloads() {
            DownloadStore store = DownloadStore.getInstance(getActivity());
            // The store entry is removed whether or not the file existed. The result of delete()
            // is not checked.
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
