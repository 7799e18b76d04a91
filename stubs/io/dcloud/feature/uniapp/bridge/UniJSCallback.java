// Stand-in for the uni-app runtime: hands a result back to the JS that called the module.
// invoke is for a single result; invokeAndKeepAlive keeps the callback for later results.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
