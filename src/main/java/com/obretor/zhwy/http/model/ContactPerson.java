/*
 * Value object in which two contacts are equal when both name and phone match. equals and hashCode
 * read the same two fields, so instances work as hash keys, but both fields must be non-null
 * first.
 */
package com.obretor.zhwy.http.model;

public class ContactPerson {
    private String name;
    private String phone;

    @Override
    public boolean equals(Object o) {
        if(o==this)
            return true;
        if(!(o instanceof ContactPerson))
            return false;
        ContactPerson user = (ContactPerson) o;
        if(!user.name.equals(name)||!user.phone.equals(phone))
            return false;
        return true;

    }

    @Override
    public int hashCode() {
        int result = 17;
        // Example: a name hash of 1 and a phone hash of 2 give (17*31+1)*31+2 = 16370.
        result=31*result+name.hashCode();
        result=31*result+phone.hashCode();
        return result;
    }

    public String getUserName() {
        return name;
    }

    public void setUserName(String userName) {
        this.name = userName;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phone = phoneNumber;
    }
}
