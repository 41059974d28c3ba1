/*
 * Retrofit GET listing all users, authenticated by an accessToken query parameter.
 */
package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ListAllUsers {
    @GET("/ci/user/users")
    Observable<String> get(@Query("accessToken") String accessToken);
}
