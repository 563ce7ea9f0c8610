/*
 * Declares Retrofit calls that list the public recording compilations and delete one compilation
 * by its int id.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.RecordingCompilationResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface RecordingCompilationService {
    @GET("api/v2/recording_compilations/public.json")
    Call<RecordingCompilationResponse> getPublicRecordingCompilations();


    /**
     * The response body is discarded, so the HTTP status is the only result.
     */
    @DELETE("/api/v2/recording_compilations/{id}.json")
    Call<Void> deleteRecordingCompilation(@Path("id") int compilationId);
}
