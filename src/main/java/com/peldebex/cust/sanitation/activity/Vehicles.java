/*
 * Shows a vehicle list next to a Baidu map and marks the checked vehicle on the map. onCreate
 * inserts the list page's root into the layout's top LinearLayout just before the map view, then
 * turns on location display on the map. Checking a vehicle calls mark. mark converts the vehicle's
 * GPS coordinate to Baidu coordinates, replaces all overlays with one rotated marker and animates
 * the map to it.
 */
package com.peldebex.cust.sanitation.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.peldebex.cust.sanitation.entity.Vehicle;
import com.peldebex.cust.sanitation.page.VehiclePage;
import com.peldebex.cust.sanitation.utils.UiUtils;
import com.peldebex.custom.sanitation.R;

public class Vehicles extends CommAction {

    private static final String TAG = Vehicles.class.getSimpleName();

    private MapView mapView;
    private BaiduMap baiduMap;

    private VehiclePage page;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_vehicles);
        mapView = findViewById(R.id.map);

        page = new VehiclePage (this, null);
        page.setOnCheckedChangeListener(v->mark(v, true));
        View pageRoot = page.getRoot();

        // Copies the page root's layout params when it has any, else fills both ways; weight 1
        // then lets it take leftover space in the LinearLayout.
        ViewGroup.LayoutParams lp = pageRoot.getLayoutParams();
        LinearLayout.LayoutParams myLp;
        if(lp!=null){
            myLp = new LinearLayout.LayoutParams(lp);
        }else {
            myLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        }
        myLp.weight = 1;

        // The cast needs the layout's top view to be a LinearLayout; indexOfChild gives the map's
        // slot, so the page lands just before it.
        LinearLayout root = (LinearLayout) ((ViewGroup) getWindow().getDecorView ().findViewById(android.R.id.content)).getChildAt(0);
        root.addView(pageRoot, root.indexOfChild(mapView),myLp);

        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,true,null));
    }

    @Override
    protected void onResume() {
        // Forwards lifecycle calls to the MapView, as the Baidu SDK requires for rendering and
        // releasing the map.
        mapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    @NonNull
    public String getTitleText() {
        return getString(R.string.check_vehicles);
    }

    private void mark(Vehicle vehicle,boolean toast){
        // A vehicle with no GPS data is skipped silently. A zero or negative latitude or longitude
        // counts as no fix and shows a toast only when asked.
        if(vehicle==null||vehicle.gpsInfo==null) return;
        if(vehicle.gpsInfo.lat<=0||vehicle.gpsInfo.lng<=0){
            if(toast) UiUtils.toast ("暂无定位信息.");
            return;
        }
        // Clearing all overlays first means only one vehicle is marked at a time.
        baiduMap.clear();
        //将GPS设备采集的原始GPS坐标转换成百度坐标
        CoordinateConverter converter  = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        //sourceLatLng待转换坐标
        LatLng sourceLatLng = new LatLng(vehicle.gpsInfo.lat,vehicle.gpsInfo.lng);
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker_green);

        // The GPS record's d value sets the marker rotation in degrees.
        float angle = (float) vehicle.gpsInfo.d;

        OverlayOptions option = new MarkerOptions().position(desLatLng).rotate(angle).icon(bitmap);
        //在地图上添加Marker，并显示
        baiduMap.addOverlay(option);
        //初始化地图位置
        MapStatus.Builder builder = new MapStatus.Builder ();
        // Centres the map on the converted point at a fixed zoom of 18, with animation.
        builder.target(desLatLng).zoom(18.0f);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build ()));
    }
}
