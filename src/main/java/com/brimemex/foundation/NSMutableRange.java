package com.brimemex.foundation;

public class NSMutableRange extends NSRange {
	
	public static final Class<NSMutableRange> _CLASS = NSMutableRange.class;
	static final long serialVersionUID = 5085989294260852272L;

    public NSMutableRange() {}
	 
    public NSMutableRange(int location, int length) {
        super(location, length);
    }
	 
    public NSMutableRange(NSRange range) {
        super(range);
    }

    public void setLocation(int location) {
        if (location < 0) {
			throw new IllegalArgumentException("Cannot set negative location (" + location + ")");
        }
		// Rejects a range whose last index, location + length - 1, would pass Integer.MAX_VALUE;
		// written as a subtraction so the check cannot overflow. Example: with length 10, location
		// MAX_VALUE - 9 is accepted and MAX_VALUE - 8 is not.
		if (location - 1 > Integer.MAX_VALUE - this._length) {
			throw new IllegalArgumentException("Range endpoint greater than Integer.MAX_VALUE");
		}
        this._location = location;
    }

    public void setLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Cannot set negative length (" + length + ")");
        }
		// Same last-index bound as setLocation, checked against the current location.
		if (this._location - 1 > Integer.MAX_VALUE - length) {
			throw new IllegalArgumentException("Range endpoint greater than Integer.MAX_VALUE");
		}
        this._length = length;
    }

    /**
     * A null argument leaves this range unchanged. The result spans both ranges, including any gap
     * between them; a span of more than Integer.MAX_VALUE indexes is refused.
     */
    public void unionRange(NSRange otherRange) {
        if (otherRange != null) {
            int thisLocation = location();
            // Ends are long, because a range whose last index is Integer.MAX_VALUE ends at 2^31.
            long thisEnd = (long) thisLocation + length();
            int otherLocation = otherRange.location();
            long otherEnd = (long) otherLocation + otherRange.length();
            long high = otherEnd < thisEnd ? thisEnd : otherEnd;
            int low = thisLocation < otherLocation ? thisLocation : otherLocation;
            if (high - low > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Range endpoint greater than Integer.MAX_VALUE");
            }
            // The location is set before the length, so it is checked against the old length.
            setLocation(low);
            setLength((int) (high - low));
        }
    }

    /**
     * A null argument leaves this range unchanged. Ranges that only touch or do not overlap reset
     * this range to (0, 0).
     */
    public void intersectRange(NSRange otherRange) {
        if (otherRange != null) {
            int thisLocation = location();
            long thisEnd = (long) thisLocation + length();
            int otherLocation = otherRange.location();
            long otherEnd = (long) otherLocation + otherRange.length();
            long end = thisEnd < otherEnd ? thisEnd : otherEnd;
            if (otherLocation <= thisLocation && thisLocation < otherEnd) {
                // this range starts inside the other one
                setLocation(thisLocation);
                setLength((int) (end - thisLocation));
            } else if (thisLocation <= otherLocation && otherLocation < thisEnd) {
                // the other range starts inside this one; the length shrinks first, so the
                // later location is not checked against the old length
                setLength((int) (end - otherLocation));
                setLocation(otherLocation);
            } else {
                // no overlap: empty range
                setLocation(0);
                setLength(0);
            }
        }       
    }
    
	@Override
    public Object clone() {
		// Returns a new mutable copy rather than this instance.
		return new NSMutableRange(this);
    }

}
