package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The token goes in a plain accessToken query parameter, unlike the body-JSON endpoints.
 */
public interface ContactList {
    /**
     * 获取联系人列表
     * @param userId user id
     * @param token access token
     * @return json data result
     */
    @GET("ci/user/users/{userId}/contactList")
    Observable<String> get(@Path("userId") String userId, @Query("accessToken") String token);
}
