/*
 * Declares the Retrofit calls for recordings, keyed by broadcast id. They cover listing (archived,
 * recent, compact, by collection, similar), reading, creating and deleting one recording, updating
 * its resume time or archive flag, and searching by title.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.CompactRecording;
import com.draberix.youtv.models.Recording;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RecordingService {
    /**
     * The archived status is fixed in the URL, so this list never includes other statuses.
     */
    @GET("/api/v2/recordings.json?status=archived")
    Call<Recording.Collection> getArchivedRecordings();

    @GET("/api/v2/recordings/{broadcastId}.json")
    Call<Recording.Root> getRecording(@Path("broadcastId") int broadcastId);

    /**
     * Only the resume time is sent, and the body is discarded, so the caller keeps its own copy of
     * the new value.
     */
    @FormUrlEncoded
    @PUT("/api/v2/recordings/{broadcastId}.json")
    Call<Void> updateRecordingResumeTime(@Path("broadcastId") int broadcastId,
                                         @Field("recording[resume_time]") int resumeTime);

    /**
     * Creates a recording from a broadcast id. The archive flag is sent alongside it in the same
     * form.
     */
    @FormUrlEncoded
    @POST("/api/v2/recordings.json")
    Call<Recording.Root> createRecording(@Field("recording[broadcast_id]") int broadcastId,
                                         @Field("recording[archive]") boolean archive);

    @GET("/api/v2/recordings/search.json")
    Call<BroadcastsResponse> searchRecordings(@Query("title") String titleSeries);

    /**
     * Same endpoint as searchRecordings, with recording_collection_id added as a second query
     * parameter.
     */
    @GET("/api/v2/recordings/search.json")
    Call<BroadcastsResponse> searchRecordingsInCollection(@Query("title") String titleSeries,
                                                          @Query("recording_collection_id") int id);

    /**
     * Retrofit sends compact as the text true or false.
     */
    @GET("api/v2/recordings.json")
    Call<CompactRecording.Collection> getCompactRecordings(@Query("compact") boolean compact);

    @DELETE("/api/v2/recordings/{broadcastId}.json")
    Call<Void> deleteRecording(@Path("broadcastId") int broadcastId);

    @FormUrlEncoded
    @PUT("/api/v2/recordings/{broadcastId}.json")
    Call<Recording.Root> updateRecordingArchive(@Path("broadcastId") int broadcastId,
                                                @Field("recording[archive]") boolean archive);

    @GET("/api/v2/recordings.json")
    Call<Recording.Collection> getRecordingsInCollection(@Query("recording_collection_id") int id);

    /**
     * The status[] key appears twice in the fixed query, so both values reach the server. Retrofit
     * then adds per_page after them.
     */
    @GET("/api/v2/recordings.json?status[]=archived&status[]=recorded")
    Call<Recording.Collection> getRecentRecordings(@Query("per_page") int perPage);

    @GET("/api/v2/recordings/{broadcastId}/similar.json")
    Call<Recording.Collection> getSimilarRecordings(@Path("broadcastId") int broadcastId);
}
