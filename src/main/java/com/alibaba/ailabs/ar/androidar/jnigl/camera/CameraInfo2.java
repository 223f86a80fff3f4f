/*
 * Mutable holder for a camera's facing and orientation, passed to getCameraInfo to receive them.
 */
package com.alibaba.ailabs.ar.androidar.jnigl.camera;

public class CameraInfo2 {
	public int facing;
	public int orientation;
}
