/*
 * Declares Retrofit calls that fetch the genre list and the broadcasts of one genre, whose int id
 * fills the path.
 */
package com.draberix.youtv.api;

import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.Genre;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GenreService {
    @GET("api/v2/genres.json")
    Call<Genre.Collection> getGenres();

    @GET("api/v2/genres/{genre_id}/broadcasts.json")
    Call<BroadcastsResponse> getGenreBroadcasts(@Path("genre_id") int id) ;
}
