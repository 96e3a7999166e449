package com.ixbezo.mobilesecurity;

import com.ixbezo.antivirus.R;

/**
 * The attribute arrays that the custom views pass to obtainStyledAttributes. A view reads each
 * value by its index here, and the ids of an array must ascend, as declared in attrs.xml.
 */
public final class AttrResources {

    public static final class Styleable {
        /** BlurView: 0 blur radius, 1 downsample factor, 2 overlay colour. */
        public static final int[] BlurView = {
                R.attr.blurRadius, R.attr.downsampleFactor, R.attr.overlayColor};
    }

    public static final class BlurViewStyleable {
        /** ArcProgress: 0 indicator colour, 1 background colour, 2 ring width, 3 radius, 4 corner
         * radius, 5 text size, 6 text colour, 7 text. */
        public static final int[] lqCircleProgress = {
                R.attr.lq_indicator_color, R.attr.lq_background_color, R.attr.lq_ring_width,
                R.attr.lq_radius, R.attr.lq_corner_radius, R.attr.lq_text_size,
                R.attr.lq_text_color, R.attr.lq_text};

        /** CircleProgress: 0 progress, 1 max, 2 unfinished colour, 3 finished colour, 4 text size,
         * 5 text colour, 6 show text, 7 prefix, 8 suffix, 9 background colour, 10 stroke width. */
        public static final int[] ArcProgress = {
                R.attr.cp_progress, R.attr.cp_max, R.attr.cp_unfinished_color,
                R.attr.cp_finished_color, R.attr.cp_text_size, R.attr.cp_text_color,
                R.attr.cp_show_text, R.attr.cp_prefix_text, R.attr.cp_suffix_text,
                R.attr.cp_background_color, R.attr.cp_stroke_width};
    }
}
