// Stand-in for the vendor SDK's system-function bean (the SDK itself can't be had here).
package com.lib.bean;

/** What a device supports. */
public class SystemFunctionBean {
    public OtherFunction OtherFunction;

    public static class OtherFunction {
        public boolean SupportExtPlayBack;
    }
}
