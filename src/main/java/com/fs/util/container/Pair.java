/*
 * Two values kept together, such as a resource location and the stream opened from it.
 */
package com.fs.util.container;

public class Pair<A, B> {
	public A one;
	public B two;

	public Pair(A one, B two) {
		this.one = one;
		this.two = two;
	}
}
