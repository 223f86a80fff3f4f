/*
 * Holds one detected object's category, label, timestamp, bounding box and state in public fields,
 * with a plain getter and setter for each. The box can be given directly, or taken from a
 * recognition result by turning it a quarter turn against a given height. The fields are not
 * synchronized, and no rule ties the box edges or the state to each other.
 */
package com.taobao.tbarmagic.nativeWrapper;

import com.alibaba.ailabs.ar.result.track3d.AIRRecognizeResult;

public class DetectedObject {
    public int category_;
    public String label_;
    public long timestamp_;

    //Object frame position & size
    public float left_;
    public float top_;
    public float right_;
    public float bottom_;

    public static final int STATE_NON = 0; //Object not exist
    public static final int STATE_DETECTION = 1;
    public static final int STATE_TRACKING = 2;
    public static final int STATE_RELOCALIZATION = 3;

    /**
     * Expected to hold one of the STATE_ constants, but neither the constructors nor setState_
     * check the value.
     */
    public int state_;

    /**
     * Stores every argument as given, without checking that left is below right or top below
     * bottom.
     */
    public DetectedObject(int category, String label, long timestamp, float left, float top, float right, float bottom, int state) {
        category_ = category;
        label_ = label;
        timestamp_ = timestamp;
        left_ = left;
        top_ = top;
        right_ = right;
        bottom_ = bottom;
        state_ = state;
    }


    /**
     * Builds a tracked object from a recognition result, rotating its rect
     * so that top/bottom become left/right and left/right are mirrored
     * against the given height.
     */
    public DetectedObject(AIRRecognizeResult airRecognizeResult, int width, int height) {
        label_ = airRecognizeResult.targetName;
        category_ = airRecognizeResult.category;
        timestamp_ = airRecognizeResult.timestamp;
        // A result-built object always starts in the tracking state, whatever the result reports.
        state_ = DetectedObject.STATE_TRACKING;
        // Worked example with height 100 and result left 10, top 20, right 30, bottom 40: left_
        // 20, right_ 40, top_ 70, bottom_ 90.
        left_ = airRecognizeResult.top;
        right_ = airRecognizeResult.bottom;
        // The subtraction swaps which edge is larger, so right feeds top_ and left feeds bottom_,
        // which keeps top_ no greater than bottom_.
        top_ = height - airRecognizeResult.right;
        bottom_ = height - airRecognizeResult.left;
    }

    public String toString() {
        // Shows only the top-left corner; right_, bottom_, timestamp_ and state_ are left out.
        return category_ + ":" + label_ + ", " + left_ + ", " + top_;
    }

    public int getCategory_() {
        return category_;
    }

    public void setCategory_(int category_) {
        this.category_ = category_;
    }

    public String getLabel_() {
        return label_;
    }

    public void setLabel_(String label_) {
        this.label_ = label_;
    }

    public long getTimestamp_() {
        return timestamp_;
    }

    public void setTimestamp_(long timestamp_) {
        this.timestamp_ = timestamp_;
    }

    public float getLeft_() {
        return left_;
    }

    public void setLeft_(float left_) {
        this.left_ = left_;
    }

    public float getTop_() {
        return top_;
    }

    public void setTop_(float top_) {
        this.top_ = top_;
    }

    public float getRight_() {
        return right_;
    }

    public void setRight_(float right_) {
        this.right_ = right_;
    }

    public float getBottom_() {
        return bottom_;
    }

    public void setBottom_(float bottom_) {
        this.bottom_ = bottom_;
    }

    public int getState_() {
        return state_;
    }

    public void setState_(int state_) {
        this.state_ = state_;
    }

}
