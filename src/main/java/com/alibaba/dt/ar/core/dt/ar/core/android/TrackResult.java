/*
 * Plain data holder for one tracking result, with the target name, pose, bounding quad, target
 * size and unit conversion values.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

public class TrackResult {
	// 图像名字
	public String targetName;
	// 跟踪区域编号
	public int active;
	// 姿态
	public float[] pose;
	// 包络四边形
	public float[] cornors;
	// 目标图片长
	public int width;
	// 目标图片宽
	public int height;
	// 像素和图像单位转换
	public float[] H;

	@Override
	public String toString(){
		String text="";
		text+="target:"+targetName+",active:"+active+",";
		if (pose != null) {
			text+="pose:";
			for(int i=0; i<pose.length; i++) {
				text+=pose[i]+",";
			}
		}
		
		if (cornors != null) {
			text+="cornors:";
			for(int i=0;i<cornors.length;i++) {
				text+=cornors[i]+",";
			}
		}
		return text;
	}
}
