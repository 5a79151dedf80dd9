/*
 * Names the Unity object and method that all native messages target.
 */
package com.galviren.haskmusic;

public class Constants {
    public static String CALLBACK_OBJECT = "NativeProxy";		//这里写Unity回调对象名
    public static String CALLBACK_METHOD = "OnNativeCallback";		//这里写Unity回调函数名
}
