package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 登录
 */
public interface Login {
    /**
     * 登录
     * @param userId =%s
     * @param bodyJson body json content
     * @return body json content
     */
    @PUT("ci/user/users/{user}/sessions")
    Observable<String> login(@Path("user") String userId, @Body String bodyJson);
}
