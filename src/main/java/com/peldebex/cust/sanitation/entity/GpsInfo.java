package com.peldebex.cust.sanitation.entity;

/**
 * Plain position record with public fields and no equals override, so instances compare by
 * identity.
 */
public class GpsInfo {
    public String mId;          // 设备mId
    public String pId;          // 定位器id
    public String snId;         // 定位器sn
    public String license;       // 车牌号
    public double d;           // 方向
    public double a;           // 高度
    public double lat;         // 纬度
    public double lng;         // 经度
    public double v;           // 速度
    public double ro;          // 转向角度
    public double i;           // 侧倾角度
    public long utc;           // 定位时间
    public double mlng = -1, mlat = -1;   // 转换后的经纬度, 未设置时为-1
}
