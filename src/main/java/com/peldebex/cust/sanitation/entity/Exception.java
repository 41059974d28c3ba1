/*
 * Records one violation event: when it happened, a numeric type t, start and end GPS fixes, a tip,
 * and the related user and vehicle. getTypeStr turns t into a display label through a fixed
 * switch. equals and hashCode use only utc, userId and pId, so two events at the same instant from
 * the same user and device count as one even if their types differ. Inside this package the class
 * name shadows java.lang.Exception.
 */
package com.peldebex.cust.sanitation.entity;

public class Exception {
    public long utc; // 违规时间
    // 0:"油量异常损失",1:"项目区域电子围栏越界",2:"工作电子围栏越界",3:"车辆在无人时启动",4:"车辆超速", 5:"停留过长",6:"停车点越界", 7:"工作迟到",8:"工作缺席"
    public int t;      // 违规类型
    public GpsInfo sg, eg; // 违规起止点gps信息
    public String tips; // 提示信息
    public String userId; // 驾驶员uid
    public String pId;  // 手机id
    public LoginInfo.UserInfo userInfo;
    public Vehicle vehicle;

    public String getTypeStr() {
        String typeStr;
        // Each value from 0 through 8 maps to its own fixed label. Any other t, negatives
        // included, falls to the default label, so the method never returns null.
        switch (t) {
            case 0:
                typeStr = "\u6cb9\u91cf\u5f02\u5e38\u635f\u5931";
                break;
            case 1:
                typeStr = "\u9879\u76ee\u533a\u57df\u7535\u5b50\u56f4\u680f\u8d8a\u754c";
                break;
            case 2:
                typeStr = "\u5de5\u4f5c\u7535\u5b50\u56f4\u680f\u8d8a\u754c";
                break;
            case 3:
                typeStr = "\u8f66\u8f86\u5728\u65e0\u4eba\u65f6\u542f\u52a8";
                break;
            case 4:
                typeStr = "\u8f66\u8f86\u8d85\u901f";
                break;
            case 5:
                typeStr = "\u505c\u7559\u8fc7\u957f";
                break;
            case 6:
                typeStr = "\u505c\u8f66\u70b9\u8d8a\u754c";
                break;
            case 7:
                typeStr = "\u5de5\u4f5c\u8fdf\u5230";
                break;
            case 8:
                typeStr = "\u5de5\u4f5c\u7f3a\u5e2d";
                break;
            default:
                typeStr = "\u672a\u77e5\u5f02\u5e38";
        }
        return typeStr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Exception exception = (Exception) o;

        // utc is compared exactly and userId and pId null-safely. t, tips, the GPS fixes and the
        // attached user and vehicle are ignored.
        return utc == exception.utc && (userId != null ? userId.equals(exception.userId) : exception.userId == null) && (pId != null ? pId.equals(exception.pId) : exception.pId == null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit utc into an int by xoring its high and low halves. For example, utc =
        // 2^32 + 1 gives (int)(0x100000001 ^ 0x1) = 0.
        int result = (int) (utc ^ (utc >>> 32));
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (pId != null ? pId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Exception{" +
                "utc=" + utc +
                ", t=" + t +
                ", sg=" + sg +
                ", eg=" + eg +
                ", tips='" + tips + '\'' +
                ", userId='" + userId + '\'' +
                ", pId='" + pId + '\'' +
                ", userInfo=" + userInfo +
                ", vehicle=" + vehicle +
                '}';
    }
}
