/*
 * Declares Retrofit calls that fetch the broadcasts or the series of a filter, with the filter id
 * placed in the URL path.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.SeriesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FilterService {
    @GET("api/v2/filters/{filter_id}/broadcasts.json")
    Call<BroadcastsResponse> getFilterBroadcasts(@Path("filter_id") String filterId, @Query("per_page") int perPage);
    /**
     * The page size is sent as the per_page query parameter, the same as for the broadcasts call.
     */
    @GET("api/v2/filters/{filter_id}/series.json")
    Call<SeriesResponse> getFilterSeries(@Path("filter_id") String filterId, @Query("per_page") int perPage);
}
