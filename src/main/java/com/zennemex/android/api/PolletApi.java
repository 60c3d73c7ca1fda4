/*
 * Declares the Retrofit endpoints: two form-encoded POSTs that send the pollet id with attribution
 * or device details, and a GET for maintenance status.
 */
package com.zennemex.android.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface PolletApi {
    @FormUrlEncoded
    @POST("/api/apps-flyer")
    Call<AppsFlyer> appsFlyer(@Field("pollet_id") String polletId,
                              @Field("media_source") String mediaSource,
                              @Field("campaign_id") String campaignId,
                              @Field("campaign") String campaign,
                              @Field("platform") String platform);

    @FormUrlEncoded
    @POST("/api/initialize")
    Call<Initialize> initialize(@Field("pollet_id") String polletId,
                                @Field("uuid") String uuid,
                                @Field("platform") String platform,
                                @Field("device_token") String deviceToken);

    @GET("/api/maintenance")
    Call<MaintenanceResponse> maintenance();
}
