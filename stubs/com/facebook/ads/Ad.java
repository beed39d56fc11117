// Stand-in for Facebook Audience Network (com.facebook.ads): a plain stand-in, no network. See README.
package com.facebook.ads;

public interface Ad {
}
