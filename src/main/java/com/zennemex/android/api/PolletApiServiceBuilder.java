/*
 * Builds a PolletApi client for the given base URL. Each request passes through an OkHttp client
 * that adds a fixed User-Agent header and answers a 401 with Basic credentials. Gson then parses
 * the JSON bodies, mapping snake_case keys onto camelCase fields.
 */
package com.zennemex.android.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennemex.android.Setting;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PolletApiServiceBuilder
{
    public static PolletApi build(final String baseUrl)
    {
        // OkHttp calls this only after a 401 response, then retries the request with Basic
        // credentials once; a 401 to those credentials is handed to the caller.
        Authenticator authenticator = new Authenticator()
        {
            @Override
            public Request authenticate(Route route, Response response) throws IOException
            {
                // A request that already has Authorization is the retry itself; returning null
                // makes OkHttp stop and return that response.
                if (response.request().header("Authorization") != null) {
                    return null;
                }
                String credential = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
                return response.request().newBuilder().header("Authorization", credential).build();
            }
        };

        // Maps JSON keys such as pollet_id onto fields such as polletId.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentInterceptor(Setting.getUserAgent()))
                .authenticator(authenticator).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client).build();

        return retrofit.create(PolletApi.class);
    }
}
