/*
 * Retrofit GET for a user's contact list under ci/status; the body travels as a query parameter.
 */
package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ContactListNew {
    @GET("ci/status/users/{userId}/contactList")
    Observable<String> get(@Path("userId") String userId, @Query("body") String body);
}
