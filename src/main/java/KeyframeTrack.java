/**
 * Holds one animated channel as keyframes. load parses key times, interpolation types and values
 * from a byte array. valueAt returns the value at a time: it holds a key, interpolates to the next
 * key or, when looping, wraps toward the first key over the track duration. The type given to the
 * constructor sets the value width in load and the defaults in valueAt.
 */
public final class KeyframeTrack
{
	private int[] values;
	private byte[] interpTypes;
	private int duration;
	private int[] keyTimes;
	private int type;

	public KeyframeTrack(final int type, final int duration) {
		this.type = type;
		this.duration = duration;
	}

	// Reads the key count, then per key its time, interpolation type and value
	public final int load(final byte[] array, final int n, final boolean b) {
		// The key count is one unsigned byte, 0 to 255.
		final int n2 = array[n] & 0xFF;
		this.values = new int[n2];
		this.keyTimes = new int[n2];
		this.interpTypes = new byte[n2];
		int n3 = n + 1;
		for(int o = 0; o < n2; o++){
			this.keyTimes[o] = (array[n3] & 0xFF) << 24 | (array[n3 + 1] & 0xFF) << 16 | (array[n3 + 2] & 0xFF) << 8 | (array[n3 + 3] & 0xFF);n3 += 4;
			this.interpTypes[o] = array[n3++];
			int n4 = -1;
			// Types 0, 3 and 4 read a 4-byte big-endian value. Types 1 and 2 read one signed byte
			// when b is true, otherwise 2 signed bytes. Type 5 reads 2 bytes and shifts them left
			// by 8, and other types store -1.
			if(this.type == 0 || this.type == 3|| this.type==4)
				n4 = (array[n3++]&0xFF)<<24|(array[n3++]&0xFF)<<16|(array[n3++]&0xFF)<<8|(array[n3++]&0xFF);
			else{
				if(this.type==1||this.type==2)
					if(b) n4=array[n3++];
					else {
						n4=array[n3++]<<8 | array[n3++]&0xFF;
					}
				else if(this.type==5)
					{
						n4=array[n3++]<<8 | array[n3++]&0xFF;
						n4<<=8;
					}
			}
            this.values[o] = n4;
		}
		// A type 0 track of 2 keys read from offset 0 ends at 1 + 2*(4+1+4) = 19.
		return n3;
	}

	public final int valueAt(int n, final boolean b) {
		if (this.keyTimes.length == 0) {
			if (this.type == 0) {
				return -8355712;
			}
			if (this.type == 3 || this.type == 4) {
				return 1024;
			}
			return 0;
		}
		else {
			int length;
			// Finds the last key at or before n; n must not precede the first key time. With times
			// 0, 100 and 200 and n 150, it picks key 1, 50 into a 100 span.
			for (length = this.keyTimes.length; --length >= 0 && n < this.keyTimes[length]; ) {}
			final int n3 = length;
			if (this.interpTypes[n3] == 1) {
				return this.values[n3];
			}
			final int n4 = n - this.keyTimes[n3];
			int n2 = n3 + 1;
			int n5;
			if (n2 != this.keyTimes.length) {
				n5 = this.keyTimes[n2] - this.keyTimes[n3];
			}
			else {
				// Past the last key, b wraps toward key 0 over the rest of the duration; otherwise
				// the last value holds.
				if (!b) {
					return this.values[n3];
				}
				n2 = 0;
				n5 = this.duration - this.keyTimes[n3];
			}
			if (this.interpTypes[n3] == 0) {
				if (this.type == 0) {
					return Config.lerp(this.values[n3], this.values[n2], n4, n5);
				}
				return Config.lerpSmooth(this.values[n3], this.values[n2], n4, n5);
			}
			else {
				return -1;
			}
		}
	}

	public final int size() {
		return this.keyTimes.length;
	}
}
