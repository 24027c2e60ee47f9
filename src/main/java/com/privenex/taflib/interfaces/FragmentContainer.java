/*
 * Lets a host return its fragments by tag through two lookups.
 */
package com.privenex.taflib.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentContainer {
    Fragment getFragmentSup(String tag);
    Fragment getFragment(String tag);
}
