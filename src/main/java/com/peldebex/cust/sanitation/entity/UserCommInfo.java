/*
 * Bundles a response code, one user's info and lists of sub-companies, departments, jobs and job
 * tasks; the lists start empty and the user starts null.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.ArrayList;
import java.util.List;

public class UserCommInfo {
    public int rspCode = 0;
    public LoginInfo.UserInfo user = null;
    public List<SubCompany> subCompanies = new ArrayList<>();
    public List<Department> departments = new ArrayList<>();
    public List<Job> jobs = new ArrayList<>();
    public List<JobTask> jobTasks = new ArrayList<>();
}
