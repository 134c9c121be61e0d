package com.runtop.presenter.inter;

import android.content.Context;

public interface SettingMemoryView {
    /**
     * The device's card: error 0 or SD_NO_CARD / SD_WRONG_TYPE, space the used share in percent,
     * totalSpace in GB.
     */
    void getSDSpaceCallBack(int error, double space, double totalSpace);

    Context getMyContext();
}
