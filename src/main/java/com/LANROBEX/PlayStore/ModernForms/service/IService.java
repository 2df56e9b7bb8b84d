/*
 * Binder-side contract for registering refresh callbacks and switching the service's periodic
 * updates on or off.
 */
package com.LANROBEX.PlayStore.ModernForms.service;

public interface IService {

    void setOnUpdateListener(OnServiceUpdateListListener onUpdateListener);

    void setUpdateEnable(boolean enable);

    interface OnServiceUpdateListListener {

        void onDevicesUpdate();

        void onStatusTick();

    }

}
