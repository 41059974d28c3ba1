/*
 * Shows the vehicle list for picking a vehicle for a repair request passed in through PassHelper.
 * The page is built with jumping turned off. A checked vehicle goes to that request's setVehicle
 * only when the passed object is a RepairRequest; otherwise picks go nowhere.
 */
package com.peldebex.cust.sanitation.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peldebex.cust.sanitation.constant.PassHelper;
import com.peldebex.cust.sanitation.page.RepairRequest;
import com.peldebex.cust.sanitation.page.VehiclePage;

public class PickVehicle extends CommAction {

    @Override
    @NonNull
    public String getTitleText() {
        return "选择车辆";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VehiclePage page = new VehiclePage(this, null);
        page.setJump(false);
        setContentView(page.getRoot());

        Object passed = PassHelper.get();
        if(passed instanceof RepairRequest) {
            RepairRequest request = (RepairRequest) passed;
            page.setOnCheckedChangeListener(request::setVehicle);
        }
    }
}
