// Stands in for the device-management framework's EnterpriseResponseData (android.app.enterprise):
// what a policy service answers, its data and a failure state (0 success, 1 unsupported).
package android.app.enterprise;

public class EnterpriseResponseData<T> {
    private final T mData;
    private final int mFailureState;

    public EnterpriseResponseData(T data, int failureState) {
        mData = data;
        mFailureState = failureState;
    }

    public T getData() {
        return mData;
    }

    public int getFailureState() {
        return mFailureState;
    }
}
