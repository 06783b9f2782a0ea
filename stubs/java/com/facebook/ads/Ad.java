// Stand-in for Facebook Audience Network in this project (not the real library).
package com.facebook.ads;

/** Any ad. */
public interface Ad {
}
