package com.belrito.android.common.listener;

/**
 * An interface to report the operation result.
 */
public interface OperationListener {

    /**
     * Neither callback carries a result value or any error detail.
     */
    void operationSuccessed();

    void operationFailed();
}
