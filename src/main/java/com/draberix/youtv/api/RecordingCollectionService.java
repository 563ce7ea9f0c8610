/*
 * Declares one Retrofit call that fetches the list of recording collections.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.RecordingCollection;

import retrofit2.Call;
import retrofit2.http.GET;

public interface RecordingCollectionService {
    @GET("api/v2/recording_collections.json")
    Call<RecordingCollection.Collection> getRecordingCollections() ;
}
