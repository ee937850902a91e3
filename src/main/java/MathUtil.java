/**
 * Static fixed-point helpers: an easing curve, clamping, a 1024-step sine table with sine and
 * cosine lookups, an approximate angle, two pseudo-random generators, distance estimates,
 * rectangle overlap and a dialog item lookup. sinAt and cosAt read the table that initSineTable
 * builds, so initSineTable must run first.
 */
public final class MathUtil
{
	private static int[] sineTable;
	private static long randomState;
	private static int randomSeed = (int) System.currentTimeMillis();
	
	public static final int easeCurve(final int n, int n2, final int n3) {
        n2 = n3;
        int n4;
        if (n2 == 0) {
            n2 = 1;
        }
        // Progress t is n scaled to 1024 over n3, with 0 taken as 1, then clamped to 0..1024 and
        // shaped as 3t²-2t³; n 512 of 1024 gives 512.
        if ((n4 = (n << 10) / n2) < 0) {
            return 0;
        }
        if (n4 > 1024) {
            return 1024;
        }
        return (n4 * n4 >> 10) * (3072 - (n4 * 2048 >> 10)) >> 10;
    }
	
	public static final int clampToRange(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }
	
	// Builds a 1024-entry fixed-point sine table by stepping a rotation
	public static final void initSineTable() {
        if (MathUtil.sineTable == null) {
            MathUtil.sineTable = new int[1024];
            int n = 0;
            // Each entry advances a rotation by 25/4096, so the table starts 0, 25, 50 and swings
            // about 4096 either way.
            for (int i = 4096, n2 = 0; n2 < 1024; ++n2) {
                MathUtil.sineTable[n2] = n;
                i -= n * 25 >> 12;
                n += i * 25 >> 12;
            }
        }
    }
	
	public static final int sinAt(final int n) {
        return MathUtil.sineTable[n & 0x3FF];
    }
	
	public static final int cosAt(final int n) {
        // Cosine reads the table a quarter turn, 256 entries, ahead.
        return MathUtil.sineTable[n + 256 & 0x3FF];
    }
	
	// Approximate angle of the vector, returned in 16-bit angle units
	public static int atan2Approx(int n, final int n2) {
        if (n == 0) {
            n = 1;
        }
        final long n3 = 536870912L;
        final long n4 = 1610612736L;
        long n5;
        if (n < 0) {
            n5 = -n;
        }
        else {
            n5 = n;
        }
        long n6;
        if (n2 >= 0) {
            // n 5 with n2 5 gives 8192, an eighth of 65536; n -5 with n2 5 gives 57344 after the
            // wrap.
            n6 = n3 - (n3 * ((n2 - n5 << 32) / (n2 + n5)) >> 32);
        }
        else {
            n6 = n4 - (n3 * ((n2 + n5 << 32) / (n5 - n2)) >> 32);
        }
        if (n < 0) {
            n6 = -n6;
        }
        return (int)(n6 >> 16) + 65536 & 65535;
    }
	
	public static final int nextRandom() {
        // Uses the 48-bit multiplier and increment of java.util.Random and returns 24 bits of the
        // new state.
        return (int)(MathUtil.randomState = (MathUtil.randomState * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 16) & 0xFFFFFF;
    }
	
	public static final int nextRandomScaled(final int n) {
        // Scales the low 16 bits of a separate 32-bit seed by n, giving 0..n-1 for n from 1 to
        // 65536; low bits of 32768 with n 100 give 50.
        return n * ((MathUtil.randomSeed = -1644122275 * MathUtil.randomSeed + -1644122275) & 0xFFFF) >>> 16;
    }
	
	public static int approxMagnitude(final int n, final int n2) {
        final int abs = Math.abs(n2);
        final int abs2 = Math.abs(n);
        // Adds about 0.41 of the smaller component to the larger: (3, 4) gives 4 + (159 >> 7) = 5.
        return Math.max(abs2, abs) + (Math.min(abs2, abs) * 53 >> 7);
    }
	
	public static final int manhattanDistance(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n - n3;
        final int n6 = n2 - n4;
        return (n5 < 0 ? -n5 : n5) + (n6 < 0 ? -n6 : n6);
    }
	
	public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // Each rectangle is x, y, width, height, and the tests are strict, so rectangles that only
        // share an edge do not overlap.
        return n2 + n4 > n6 && n2 < n6 + n8 && n + n3 > n5 && n < n5 + n7;
    }
	/**
	 * Selector 5 returns the item count without looking up a channel. 0..3 give the item's kind,
	 * x, y and width, and any other selector its height.
	 */
	public static final int getTrackValue(final Dialog dialog, final int item, final int selector) {
		if (selector == 5) {
			return dialog.getItems().length;
		}
		final Channel channel = dialog.getLayer(item);
		if (selector == 0) {
			return channel.getKind();
		}
		if (selector == 1) {
			return channel.getX();
		}
		if (selector == 2) {
			return channel.getY();
		}
		if (selector == 3) {
			return channel.getWidth();
		}
		return channel.getHeight();
	}
}
