package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 获取常用信息
 */
public interface CommInfo {
    /**
     * 获取常用信息
     * @param userId =%s
     * @param body {"accessToken":"%s"}
     */
    @PUT("ci/user/users/{user}/commInfo")
    Observable<String> get(@Path("user") String userId, @Query("body") String body);
}
