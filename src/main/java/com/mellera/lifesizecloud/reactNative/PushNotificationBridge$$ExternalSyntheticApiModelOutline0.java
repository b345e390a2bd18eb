/*
 * Declares an empty abstract class in this package that has no members.
 */
package com.mellera.lifesizecloud.reactNative;

public abstract class PushNotificationBridge$$ExternalSyntheticApiModelOutline0 {}
