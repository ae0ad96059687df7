/*
 * Holds one room record as plain string fields plus an audit flag. The fields are read and written
 * only through getters and setters that do no checks, and toString dumps every field for logging.
 * The audit flag is stored as a nullable Boolean but exposed as a primitive boolean, so a record
 * whose flag was never filled in reads as not audited.
 */
package com.brirolor.mobileapi.pri;

public class PriRoomView {
    private String ID;              //平台房Guid
    private String CO_ID;           //小区房间Guid
    private String CS_ID;           //子系统Guid
    private String Name;            //房间号、门牌号
    private String COName;          //小区房间名
    private String CSName;          //子系统名
    private String FullName;        //全名
    private String AreaName;        //地址-房
    private String AddressR;        //地址-路
    private String ORID;            //角色GUID
    private Boolean RHIsAudited;     //审核状态

    @Override
    public String toString() {
        // Prints RHIsAudited exactly as stored, so an unset flag shows as null here even though
        // isAudited reports false for the same record.
        return "PriRoomView{" +
                "ID='" + ID + '\'' +
                ", CO_ID='" + CO_ID + '\'' +
                ", CS_ID='" + CS_ID + '\'' +
                ", Name='" + Name + '\'' +
                ", COName='" + COName + '\'' +
                ", CSName='" + CSName + '\'' +
                ", FullName='" + FullName + '\'' +
                ", AreaName='" + AreaName + '\'' +
                ", AddressR='" + AddressR + '\'' +
                ", ORID='" + ORID + '\'' +
                ", RHIsAudited=" + RHIsAudited +
                '}';
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getCO_ID() {
        return CO_ID;
    }

    public void setCO_ID(String CO_ID) {
        this.CO_ID = CO_ID;
    }

    public String getCS_ID() {
        return CS_ID;
    }

    public void setCS_ID(String CS_ID) {
        this.CS_ID = CS_ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCOName() {
        return COName;
    }

    public void setCOName(String COName) {
        this.COName = COName;
    }

    public String getCSName() {
        return CSName;
    }

    public void setCSName(String CSName) {
        this.CSName = CSName;
    }

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public String getAreaName() {
        return AreaName;
    }

    public void setAreaName(String areaName) {
        AreaName = areaName;
    }

    public String getAddressR() {
        return AddressR;
    }

    public void setAddressR(String addressR) {
        AddressR = addressR;
    }

    public String getORID() {
        return ORID;
    }

    public void setORID(String ORID) {
        this.ORID = ORID;
    }

    /**
     * A null flag counts as not audited. For example, a freshly built record returns false here
     * rather than throwing from unboxing a null Boolean.
     */
    public boolean isAudited() {
        return RHIsAudited == null ? false : RHIsAudited;
    }

    /**
     * Takes a primitive, so this setter can store true or false but can never put the flag back to
     * null once it is set.
     */
    public void setAudited(boolean audited) {
        RHIsAudited = audited;
    }
}
