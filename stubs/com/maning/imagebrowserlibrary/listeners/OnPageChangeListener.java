// Stands in for MNImageBrowser's page listener (com.maning.imagebrowserlibrary, not served).
package com.maning.imagebrowserlibrary.listeners;

public interface OnPageChangeListener {
    void onPageSelected(int position);
}
