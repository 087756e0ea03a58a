/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 * The result of a push command; the app only logs it.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
    private static final long serialVersionUID = 1L;
}
