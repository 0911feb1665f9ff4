package com.selvevik.bitmangoext;

/**
 * Unity implements this and hands it in through bitmangoext.setListener to get answers back.
 */
public interface NativeInterfaceListener {
    void OnPermissionGranted(int result);

    void alertButtonClicked(String button);

    void alertButtonCanceled();
}
