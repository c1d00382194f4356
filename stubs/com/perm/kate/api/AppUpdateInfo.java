/*
 * Stand-in for the VK API client library's AppUpdateInfo (com.perm.kate.api), which no registry
 * serves. Nothing in the program reads its fields, so it carries none.
 */
package com.perm.kate.api;

import java.io.Serializable;

public class AppUpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
