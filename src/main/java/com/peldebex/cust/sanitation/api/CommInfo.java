package com.peldebex.cust.sanitation.api;

import io.reactivex.Observable;

import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * 获取常用信息
 */
public interface CommInfo {
    /**
     * 获取常用信息
     * @param userId =%s
     * @param token =%s
     */
    @PUT("ci/user/users/{user}/commInfo?body={\"accessToken\":\"{token}\"}")
    Observable<String> get(@Path("user") String userId, @Path("token") String token);
}
