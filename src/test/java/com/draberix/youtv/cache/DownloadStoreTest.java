/*
 * Checks three things about DownloadStore: what it stores can be read back by a second instance on
 * the same Context, it lists downloads with the latest end first, and it keeps none whose
 * broadcast has no end date. Three downloads are added with ends of 1000 ms, none, and 3000 ms.
 * The second store then reads back broadcast ids 3 and 1 in that order.
 */
package com.draberix.youtv.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draberix.youtv.models.Broadcast;
import com.draberix.youtv.models.BroadcastDownload;
import com.draberix.youtv.models.BroadcastFile;
import com.draberix.youtv.models.Quality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    /**
     * The same endsAt is passed for both Date arguments of Broadcast; downloadId is kept apart
     * from id so that lookups by download id and by broadcast id can be told apart.
     */
    private static BroadcastDownload download(int id, Date endsAt, long downloadId) {
        Broadcast broadcast = new Broadcast(id, "Sendung " + id, null, null, null, new ArrayList<>(), "Das Erste",
                endsAt, endsAt, 0, 0, true, 0);
        return new BroadcastDownload(broadcast, new BroadcastFile("https://media.example/" + id + ".mp4", 720, Quality.HD), downloadId);
    }

    @Test
    public void keepsDownloadsLatestFirstAndDropsThoseWithoutEnd() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadStore store = new DownloadStore(context);
        store.addDownload(download(1, new Date(1000), 11));
        store.addDownload(download(2, null, 12));
        store.addDownload(download(3, new Date(3000), 13));

        // A new instance on the same context, so the list comes from what the first store saved,
        // not from the first store's memory.
        ArrayList<BroadcastDownload> downloads = new DownloadStore(context).getDownloads();
        assertEquals(2, downloads.size());
        assertEquals(3, downloads.get(0).getId());
        assertEquals(1, downloads.get(1).getId());
        // Looked up by download id 11, which belongs to broadcast 1.
        assertEquals(1, store.getDownloadById(11).getId());

        // Called with broadcast id 3, not its download id 13; of the two kept downloads only
        // broadcast 1 is left.
        store.removeDownload(3);
        assertEquals(1, store.getDownloads().size());
    }
}
