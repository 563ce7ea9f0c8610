/*
 * Declares the Retrofit endpoints of the version 2 JSON API; each method returns an unexecuted
 * Call that the caller runs with execute or enqueue. Path placeholders are filled from @Path
 * arguments, and @Query arguments are appended to the URL, as with the search call that sends the
 * title parameter. Form-encoded methods send their @Field values as an
 * application/x-www-form-urlencoded body, while user creation and update serialize a User.Root as
 * the request body.
 */
package com.draberix.youtv.services;

import com.draberix.youtv.models.AuthToken;
import com.draberix.youtv.models.BroadcastImage;
import com.draberix.youtv.models.BroadcastResponse;
import com.draberix.youtv.models.BroadcastsResponse;
import com.draberix.youtv.models.Channel;
import com.draberix.youtv.models.ChannelGroupsResponse;
import com.draberix.youtv.models.FiltersResponse;
import com.draberix.youtv.models.ProductsResponse;
import com.draberix.youtv.models.Subscription;
import com.draberix.youtv.models.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @GET("/api/v2/filters.json")
    Call<FiltersResponse> getFilters();

    @GET("/api/v2/filters/{id}/broadcasts.json")
    Call<BroadcastsResponse> getFilterBroadcasts(@Path("id") int id);

    /**
     * The date is passed through as given; Retrofit leaves a null query value out of the URL.
     */
    @GET("/api/v2/channels/{id}/broadcasts.json")
    Call<BroadcastsResponse> getChannelBroadcasts(@Path("id") int id, @Query("date") String date);

    @POST("/api/v2/user.json")
    Call<User.Root> createUser(@Body User.Root user);

    @GET("/api/v2/broadcasts/search.json")
    Call<BroadcastsResponse> searchBroadcasts(@Query("title") String title);

    /**
     * Here the filter is addressed by a string id, and per_page is sent as the page size.
     */
    @GET("api/v2/filters/{filter_id}/broadcasts.json")
    Call<BroadcastsResponse> getFilterBroadcastsPaged(@Path("filter_id") String filterId, @Query("per_page") int perPage);

    /**
     * The bracketed field names nest email and password under auth_token in the form body.
     */
    @FormUrlEncoded
    @POST("/api/v2/auth_token.json")
    Call<AuthToken> createAuthToken(@Field("auth_token[email]") String email, @Field("auth_token[password]") String password);

    /**
     * Call<Void> carries no body and only reports success or failure.
     */
    @DELETE("/api/v2/auth_token.json")
    Call<Void> deleteAuthToken();

    @GET("/api/v2/series/{id}/broadcasts.json")
    Call<BroadcastsResponse> getSeriesBroadcasts(@Path("id") int id);

    @PUT("/api/v2/user.json")
    Call<User.Root> updateUser(@Body User.Root user);

    @FormUrlEncoded
    @POST("/api/v2/user/resend_verification.json")
    Call<Void> resendVerification(@Field("user[email]") String email);

    @FormUrlEncoded
    @POST("/api/v2/auth/google_id_token/callback")
    Call<AuthToken> loginWithGoogle(@Field("access_token") String token, @Field("referrer") String referrer);

    @GET("/api/v2/channel_groups.json")
    Call<ChannelGroupsResponse> getChannelGroups();

    @GET("/api/v2/recording_compilations/{recording_compilations_id}/broadcasts.json")
    Call<BroadcastsResponse> getCompilationBroadcasts(@Path("recording_compilations_id") int id);

    @GET("/api/v2/channels.json")
    Call<Channel.Collection> getChannels();

    @GET("/api/v2/broadcasts/{id}.json")
    Call<BroadcastResponse> getBroadcast(@Path("id") int id);

    @GET("/api/v2/user.json")
    Call<User.Root> getUser();

    @GET("/api/v2/broadcasts/{id}/similar.json")
    Call<BroadcastsResponse> getSimilarBroadcasts(@Path("id") int id);

    @POST("api/v2/switch.json")
    Call<Void> switchUser();

    @GET("/api/v2/broadcasts/{id}/images.json")
    Call<BroadcastImage.Collection> getBroadcastImages(@Path("id") int id);

    @GET("/api/v2/products.json")
    Call<ProductsResponse> getProducts();

    @GET("/api/v2/subscription.json")
    Call<Subscription.Root> getSubscription();

}
