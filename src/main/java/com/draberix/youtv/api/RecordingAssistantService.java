/*
 * Declares the Retrofit calls for recording assistants: listing them, reading, updating or
 * deleting one by id, and creating one from a genre, series, filter, channel or compilation. The
 * create calls all post to the same endpoint and differ only in the single form field they send.
 * Paths mix a leading slash with its absence, and Retrofit resolves these differently: a leading
 * slash replaces any path in the base URL, and no slash appends to it.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.RecordingAssistant;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RecordingAssistantService {
    /**
     * The compact=true flag is part of the fixed URL, so every call to this method sends it. The
     * path has no leading slash, so Retrofit appends it to the base URL's own path.
     */
    @GET("api/v2/recording_assistants.json?compact=true")
    Call<RecordingAssistant.Collection> getRecordingAssistants();

    @GET("/api/v2/recording_assistants/{id}.json")
    Call<RecordingAssistant.Root> getRecordingAssistant(@Path("id") int assistantId);

    /**
     * All seven fields are sent on every update, so a caller changing one setting must still pass
     * the current values of the others. Booleans and ints are sent as their text form. Each
     * element of channelIds becomes its own recording_assistant[channel_ids][] field, so three ids
     * send that key three times.
     */
    @FormUrlEncoded
    @PUT("/api/v2/recording_assistants/{id}.json")
    Call<RecordingAssistant.Root> updateRecordingAssistant(@Path("id") int assistantId,
                                                           @Field("recording_assistant[enabled]") boolean enabled,
                                                           @Field("recording_assistant[notifications_enabled]") boolean notificationsEnabled,
                                                           @Field("recording_assistant[archive]") boolean archive,
                                                           @Field("recording_assistant[reruns]") boolean reruns,
                                                           @Field("recording_assistant[from_hour]") int fromHour,
                                                           @Field("recording_assistant[to_hour]") int toHour,
                                                           @Field("recording_assistant[channel_ids][]") String[] channelIds);

    /**
     * This call and the four create calls below each send exactly one recording_assistant[...]
     * field. Nothing here stops a caller from wanting two kinds at once; that would need another
     * method.
     */
    @FormUrlEncoded
    @POST("api/v2/recording_assistants.json")
    Call<RecordingAssistant.Root> createRecordingAssistantByGenre(@Field("recording_assistant[genre_id]") String genreId);

    /**
     * Call<Void> discards any response body, so the caller can only tell success from failure by
     * the HTTP status.
     */
    @DELETE("/api/v2/recording_assistants/{id}.json")
    Call<Void> deleteRecordingAssistant(@Path("id") int id);

    @FormUrlEncoded
    @POST("/api/v2/recording_assistants.json")
    Call<RecordingAssistant.Root> createRecordingAssistantBySeries(
            @Field("recording_assistant[series_id]") String seriesId);

    @FormUrlEncoded
    @POST("/api/v2/recording_assistants.json")
    Call<RecordingAssistant.Root> createRecordingAssistantByFilter(
            @Field("recording_assistant[filter_id]") String filterId);

    @FormUrlEncoded
    @POST("/api/v2/recording_assistants.json")
    Call<RecordingAssistant.Root> createRecordingAssistantByChannel(
            @Field("recording_assistant[channel_id]") String channel_id);

    @FormUrlEncoded
    @POST("/api/v2/recording_assistants.json")
    Call<RecordingAssistant.Root> createRecordingAssistantByCompilation(
            @Field("recording_assistant[compilation_id]") String compilationId);
}
