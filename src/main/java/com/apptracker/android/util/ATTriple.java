/*
 * Immutable holder for three values of independent types, with null-aware equality and hashing,
 * plus a static string decoder applying a two-key character XOR.
 */
package com.apptracker.android.util;

public class ATTriple<F, S, T> {
	public final F first;
	public final S second;
	public final T third;

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ATTriple) {
			final ATTriple that = (ATTriple) o;
			// The raw-type cast lets any ATTriple match, whatever its generic arguments, as long
			// as each field pair is equal or both null.
			return ATTriple.objectsEqual(first, that.first) && ATTriple.objectsEqual(second, that.second) && ATTriple.objectsEqual(third, that.third);
		}
		return false;
	}

	public ATTriple(final F first, final S second, final T third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	private static boolean objectsEqual(final Object a, final Object b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}


	public static <F, S, T> ATTriple<F, S, T> create(final F first, final S second, final T third) {
		return new ATTriple<F, S, T>(first, second, third);
	}

	@Override
	public int hashCode() {
		int result = 0;
		// XOR combining ignores order, so (a, b, c) and (b, a, c) hash alike, while equal triples
		// still hash equal.
		result ^= first == null ? 0 : first.hashCode();
		result ^= second == null ? 0 : second.hashCode();
		result ^= third == null ? 0 : third.hashCode();
		return result;
	}

	// XORs characters from the end with alternating keys 0x1f and 0x3e
	public static String decodeString(String s) {
		char[] decoded = new char[s.length()];
		int index = decoded.length - 1;
		while (index >= 0) {
			char lastChar = (char) (s.charAt(index) ^ 0x1f);
			int prevIndex = index - 1;
			decoded[index] = lastChar;
			// Odd lengths finish here at index 0 with key 0x1f; for length 3, indexes 2, 1, 0 get
			// 0x1f, 0x3e, 0x1f.
			if (prevIndex < 0) {
				break;
			}
			char prevChar = (char) (s.charAt(prevIndex) ^ 0x3e);
			index = prevIndex - 1;
			decoded[prevIndex] = prevChar;
		}
		return new String(decoded);
	}
}
