// Stands in for MNImageBrowser's options (com.maning.imagebrowserlibrary, not served): the values the app picks.
package com.maning.imagebrowserlibrary.model;

public class ImageBrowserConfig {
    /** The plain page slide of the pager. */
    public enum TransformType { Transform_Default }

    /** "n/total" text over the pages. */
    public enum IndicatorType { Indicator_Number }

    /** The orientation the activity already has. */
    public enum ScreenOrientationType { Screenorientation_Default }
}
