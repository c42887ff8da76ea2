// Stand-in for the ad service's banner view: only a field type here.
package com.google.android.gms.ads;

/**
 * A plain class here, while the real AdView is a view.
 */
public class AdView {
}
