/*
 * Mutable width and height pair stored as doubles, with area, copying, value equality and a WxH
 * string.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;


public class Size {
	public double width, height;

	public Size(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public Size() {
		this(0, 0);
	}

	public Size(double[] vals) {
		set(vals);
	}

	/**
	 * Reads only the first two entries; missing entries or a null array give 0, so {5} sets 5 by
	 * 0.
	 */
	public void set(double[] vals) {
		if (vals != null) {
			width = vals.length > 0 ? vals[0] : 0;
			height = vals.length > 1 ? vals[1] : 0;
		} else {
			width = 0;
			height = 0;
		}
	}

	public double area() {
		return width * height;
	}

	@Override
	public Size clone() {
		return new Size(width, height);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(height);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof Size))
			return false;
		Size it = (Size) obj;
		// Exact double comparison; hashCode mixes the bit patterns of height then width.
		return width == it.width && height == it.height;
    }

    @Override
    public String toString() {
        // Truncates toward zero: 640.9 by 480.2 prints as 640x480.
        return (int) width + "x" + (int) height;
    }
}
