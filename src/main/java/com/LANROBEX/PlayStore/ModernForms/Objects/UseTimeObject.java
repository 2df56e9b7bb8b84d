/*
 * Realm-persisted record keyed by email that stores a start time, two long counters and two
 * boolean flags. It has only getters, setters and constructors, and it holds no logic of its own.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UseTimeObject  extends  RealmObject{

    /**
     * With email as primary key, Realm keeps at most one record per email.
     */
    @PrimaryKey
    public String email;
    public long startTime;
    public long useCount;
    public long dayCount;
    public boolean isLike;
    public boolean isNerver;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUseCount() {
        return useCount;
    }

    public void setUseCount(long useCount) {
        this.useCount = useCount;
    }

    public long getDayCount() {
        return dayCount;
    }

    public void setDayCount(long dayCount) {
        this.dayCount = dayCount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getLike() {
        return isLike;
    }

    public void setLike(boolean like) {
        isLike = like;
    }

    /**
     * getNever and setNerver both read and write the isNerver field, even though their names
     * differ.
     */
    public boolean getNever() {
        return isNerver;
    }

    public void setNerver(boolean nerver) {
        isNerver = nerver;
    }

    /**
     * Realm needs this no-argument constructor to build managed instances.
     */
    public UseTimeObject() {
    }

    /**
     * The isNever argument is stored in the isNerver field.
     */
    public UseTimeObject(String email, long startTime, long useCount, long dayCount, boolean isLike, boolean isNever) {
        this.email = email;
        this.startTime = startTime;
        this.useCount = useCount;
        this.dayCount = dayCount;
        this.isLike = isLike;
        this.isNerver = isNever;
    }
}
