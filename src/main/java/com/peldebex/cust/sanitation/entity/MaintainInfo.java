/*
 * Bundles a list of maintenance records with String-keyed lookup maps for companies,
 * sub-companies, departments, vehicles and users.
 */
package com.peldebex.cust.sanitation.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class MaintainInfo {
    public ArrayList<Maintain> maintains = new ArrayList<>();
    public HashMap<String, Company> compMap = new HashMap<>();
    public HashMap<String, SubCompany> subMap = new HashMap<>();
    public HashMap<String, Department> departMap = new HashMap<>();
    public HashMap<String, Vehicle> vehMap = new HashMap<>();
    public HashMap<String, LoginInfo.UserInfo> userMap = new HashMap<>();

    public MaintainInfo() {
    }

    /**
     * Stores the given containers themselves, so later changes the caller makes show through this
     * instance. copy needs all six to be non-null, since addAll and putAll reject null.
     */
    public MaintainInfo(ArrayList<Maintain> maintains,
            HashMap<String, Company> compMap,
            HashMap<String, SubCompany> subMap,
            HashMap<String, Department> departMap,
            HashMap<String, Vehicle> vehMap,
            HashMap<String, LoginInfo.UserInfo> userMap) {
        this.maintains = maintains;
        this.compMap = compMap;
        this.subMap = subMap;
        this.departMap = departMap;
        this.vehMap = vehMap;
        this.userMap = userMap;
    }

    /**
     * Builds new list and map containers holding the same entries. Adding or removing in the copy
     * leaves this instance alone, but the Maintain and lookup objects themselves are shared.
     */
    public MaintainInfo copy() {
        MaintainInfo info = new MaintainInfo();
        info.maintains.addAll(maintains);
        info.compMap.putAll(compMap);
        info.subMap.putAll(subMap);
        info.departMap.putAll(departMap);
        info.vehMap.putAll(vehMap);
        info.userMap.putAll(userMap);
        return info;
    }
}
