// Stand-in for the uni-app runtime's callback into script code.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
