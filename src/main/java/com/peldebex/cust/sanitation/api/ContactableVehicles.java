/*
 * Retrofit GET for contactable vehicles; the body string goes into the query as given.
 */
package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ContactableVehicles {
    @GET("ci/status/vehicles/contactable")
    Observable<String> get(@Query("body") String body);
}
