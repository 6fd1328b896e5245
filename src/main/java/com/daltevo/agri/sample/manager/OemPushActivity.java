/*
 * Makes the appb OemPushActivity available under this package unchanged.
 */
package com.daltevo.agri.sample.manager;

public class OemPushActivity extends com.daltevo.agri.appb.OemPushActivity {
}
