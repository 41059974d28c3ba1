/*
 * Collects endpoint templates as String.format patterns whose placeholders are filled in the order
 * they appear. LOGIN and LOGOUT are relative paths meant to be joined to SERVER; the rest are full
 * URLs. Many already carry the query body={"accessToken":"%s"}, so the token is their last
 * argument, while those ending in body=%s take the whole JSON text and those with no query take
 * only path ids.
 */
package com.peldebex.cust.sanitation.constant;

/**
 * 所有Uri，自带%s参数
 */
public class Urls {
    public static final String SERVER = "https://api.service.example/";
    /**
     * Same path as Login's PUT; the single %s is the user id.
     */
    public static final String LOGIN = "ci/user/users/%s/sessions"; // use PUT method
    /**
     * User id first, then the trailing session segment.
     */
    public static final String LOGOUT = "ci/user/users/%s/sessions/%s";
    /**
     * Example: String.format(GPSINFO, "v1", "t") gives
     * .../ci/status/vehicles/v1?body={"accessToken":"t"}.
     */
    public static final String GPSINFO="https://api.service.example/ci/status/vehicles/%s?body={\"accessToken\":\"%s\"}";
    public static final String MESSAGE="https://api.service.example/ci/user/to/%s?body={\"accessToken\":\"%s\"}";
    /**
     * Same string as PUT_MULTI_MSG, and the same path as PUTED_MSG without its query.
     */
    public static final String READ_MSG = "https://api.service.example/ci/user/from/%s";
    public static final String ROLES="https://api.service.example/ci/user/roles/?body={\"accessToken\":\"%s\"}";

    /**
     * REPORT and REPORT_PROCEED are identical strings, so both format to the same URL for the same
     * argument.
     */
    public static final String REPORT="https://api.service.example/ci/report/reports/%s";
    public static final String REPORT_PROCEED="https://api.service.example/ci/report/reports/%s";
    public static final String USER_INFO="https://api.service.example/ci/user/users/%s?body={\"accessToken\":\"%s\"}";
    public static final String JOB="https://api.service.example/ci/job/jobs/%s?body={\"accessToken\":\"%s\"}";
    public static final String VEHICLE="https://api.service.example/ci/property/vehicles/%s?body={\"accessToken\":\"%s\"}";
    /**
     * A slash comes before the query here, as in SUBCOM.
     */
    public static final String JOBS="https://api.service.example/ci/rel/users/%s/jobs/?body={\"accessToken\":\"%s\"}";
    public static final String SUBCOM="https://api.service.example/ci/rel/users/%s/subCompanies/?body={\"accessToken\":\"%s\"}";
    public static final String LATESTJOB="https://api.service.example/ci/usage/users/%s/histories/latest?body={\"accessToken\":\"%s\"}";
    public static final String POSTVID="https://api.service.example/ci/usage/users/%s/vehicles/%s/bindStat";
    public static final String BINDSTATE ="https://api.service.example/ci/usage/users/%s/bindStat?body={\"accessToken\":\"%s\"}";
    public static final String LIST_SUBS="https://api.service.example/ci/company/companies/%s/subCompanies?body={\"accessToken\":\"%s\"}";
    public static final String LIST_DEPARTS="https://api.service.example/ci/company/companies/%s/departments?body={\"accessToken\":\"%s\"}";
    /**
     * Four arguments: company, sub-company and department ids, then the token.
     */
    public static final String GET_DEPART="https://api.service.example/ci/company/companies/%s/subCompanies/%s/departments/%s?body={\"accessToken\":\"%s\"}";
    public static final String GET_SUB_REPORT="https://api.service.example/ci/report/subCompanies/%s/reports?body={\"accessToken\":\"%s\"}";
    public static final String GET_USER_REPORT="https://api.service.example/ci/report/users/%s/reports?body={\"accessToken\":\"%s\"}";
    public static final String COMPANY_INFO = "https://api.service.example/ci/company/companies/%s?body={\"accessToken\":\"%s\"}";
    public static final String JOB_IN_COMPANY = "https://api.service.example/ci/job/companies/%s/jobs?body={\"accessToken\":\"%s\"}";
    public static final String USER_IN_SUB = "https://api.service.example/ci/user/subCompanies/%s?body={\"accessToken\":\"%s\"}";
    public static final String PUTED_MSG = "https://api.service.example/ci/user/from/%s?body={\"accessToken\":\"%s\"}";
    /**
     * Sender id, then receiver id; no query.
     */
    public static final String PUT_MSG = "https://api.service.example/ci/user/from/%s/to/%s";
    public static final String PUT_MULTI_MSG = "https://api.service.example/ci/user/from/%s";
    /**
     * Five arguments: company, sub-company, department and job ids, then the token.
     */
    public static final String TASK_IN_JOB = "https://api.service.example/ci/job/companies/%s/subCompanies/%s/departments/%s/jobs/%s/jobTasks?body={\"accessToken\":\"%s\"}";
    public static final String COMPANIES = "https://api.service.example/ci/company/companies?body={\"accessToken\":\"%s\"}";
    /**
     * body=%s takes the JSON text whole, so the caller must put the token and any other fields in
     * it.
     */
    public static final String USER_STATISTIC = "https://api.service.example/ci/statistic/users/%s/recentDaily?body=%s";
    public static final String VEHICLE_STATISTIC = "https://api.service.example/ci/statistic/vehicles/%s/recentDaily?body=%s";
    /**
     * Five %s then a %d; the last argument must be an integral type such as int or long, or
     * String.format throws IllegalFormatConversionException.
     */
    public static final String BIND_VEHICLE = "https://api.service.example/ci/usage/companies/%s/subCompanies/%s/departments/%s/jobs/%s/jobTasks/%s/histories/%d";
    public static final String USER_WORK_DETAIL = "https://api.service.example/ci/statistic/users/%s/jobHistories?body=%s";
    public static final String VEHICLE_WORK_DETAIL = "https://api.service.example/ci/statistic/vehicles/%s/jobHistories?body=%s";
    /**
     * Same path that the CommInfo interface calls, with the token already in the query.
     */
    public static final String COMM_INFO = "https://api.service.example/ci/user/users/%s/commInfo?body={\"accessToken\":\"%s\"}";

    /**
     * Unlike the templates above, this group puts a space after the colon in the JSON body.
     */
    public static final String MODELS = "https://api.service.example/ci/property/models?body={\"accessToken\": \"%s\"}";
    public static final String MODEL = "https://api.service.example/ci/property/models/%s?body={\"accessToken\": \"%s\"}";
    /**
     * Example: String.format(IMAGEX, "r1", 2) gives .../ci/rsc/reports/r1/image_2.
     */
    public static final String IMAGEX = "https://api.service.example/ci/rsc/reports/%s/image_%d";
    public static final String REQUEST_REPAIR = "https://api.service.example/ci/maintain/vehicles/%s/maintains/%s";
    public static final String MAINTAINS_USER = "https://api.service.example/ci/maintain/users/%s?body={\"accessToken\": \"%s\"}";
    public static final String MAINTAINS_SUB = "https://api.service.example/ci/maintain/subCompanies/%s/vehicles?body={\"accessToken\": \"%s\"}";
    public static final String MAINTAINS_DEPART = "https://api.service.example/ci/maintain/departments/%s/vehicles?body={\"accessToken\": \"%s\"}";
    public static final String MAINTAINS_COM = "https://api.service.example/ci/maintain/companies/%s/vehicles?body={\"accessToken\": \"%s\"}";
    /**
     * Same shape as IMAGEX: a maintain id, then an integer image index.
     */
    public static final String MAINTAIN_IMAGEX = "https://api.service.example/ci/rsc/maintains/%s/image_%d";
    /**
     * A slash comes before the query, as in JOBS and SUBCOM.
     */
    public static final String USER_WARNING = "https://api.service.example/ci/status/users/%s/exceptions/?body={\"accessToken\": \"%s\"}";
}
