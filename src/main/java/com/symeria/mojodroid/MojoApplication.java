/*
 * Application subclass that adds no members and inherits everything from BaseApplication.
 */
package com.symeria.mojodroid;

import com.symeria.athena.BaseApplication;

public class MojoApplication extends BaseApplication {

}
