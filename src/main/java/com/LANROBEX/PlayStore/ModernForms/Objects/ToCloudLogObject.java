/*
 * Realm-persisted log record holding an integer key, a method name, a message and a long date
 * value. It has only plain getters, setters and two constructors.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ToCloudLogObject  extends  RealmObject{

    /**
     * logIndex is the Realm primary key, so each stored entry needs its own value.
     */
    @PrimaryKey
    public int logIndex;
    public String methodToLog;
    public String logMsg;
    public long logDate;

    public int getLogIndex() {
        return logIndex;
    }

    public void setLogIndex(int logIndex) {
        this.logIndex = logIndex;
    }

    public String getMethodToLog() {
        return methodToLog;
    }

    public void setMethodToLog(String methodToLog) {
        this.methodToLog = methodToLog;
    }

    public String getLogMsg() {
        return logMsg;
    }

    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    public long getLogDate() {
        return logDate;
    }

    public void setLogDate(long logDate) {
        this.logDate = logDate;
    }

    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public ToCloudLogObject(){

    }

    public ToCloudLogObject(int logIndex, String methodToLog, String logMsg, long logDate) {
        this.logIndex = logIndex;
        this.methodToLog = methodToLog;
        this.logMsg = logMsg;
        this.logDate = logDate;
    }

}
