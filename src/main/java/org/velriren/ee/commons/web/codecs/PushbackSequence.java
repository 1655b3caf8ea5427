package org.velriren.ee.commons.web.codecs;

/**
 * A sequence that can be read forward and pushed back.
 *
 * @param <T>
 *            the element type
 */
public interface PushbackSequence<T> {

	/**
	 * Pushes back an element received via next().
	 * 
	 * @param character
	 *            the element to push back
	 */
	void pushback(T character);

	/**
	 * Current offset in the sequence.
	 * 
	 * @return current sequence offset
	 */
	int index();

	/**
	 * True if the last element has not yet been returned.
	 * 
	 * @return {@code true} if the last element has not yet been returned, {@code false} otherwise.
	 */
	boolean hasNext();

	/**
	 * Return next element in the sequence
	 * 
	 * @return return next element in the sequence
	 */
	T next();

	/**
	 * Return next hex element in the sequence
	 * 
	 * @return return next hex element in the sequence
	 */
	T nextHex();

	/**
	 * Return next octal element in the sequence
	 * 
	 * @return return next octal element in the sequence
	 */
	T nextOctal();

	/**
	 * Return next element in the sequence, without incrementing the index
	 * 
	 * @return return current element in the sequence
	 */
	T peek();

	/**
	 * Test the next element in the sequence, without incrementing the index
	 * 
	 * @param input
	 *            the element to compare with
	 * @return {@code true} if the next element matches {@code input}
	 */
	boolean peek(T input);

	/**
	 * Sets an internal marker to index.
	 */
	void mark();

	/**
	 * Resets the internal index to the marker.
	 */
	void reset();

	/**
	 * Return remainder of the sequence as a String.
	 * 
	 * @return a string representing the remainder of the sequence (read buffer)
	 */
	String remainder();
}
