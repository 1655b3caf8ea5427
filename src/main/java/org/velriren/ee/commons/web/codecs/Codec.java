package org.velriren.ee.commons.web.codecs;

/**
 * Codec used here to quote {@link String} or {@link Character} data
 */
public interface Codec<T> {
	/**
	 * Returns the encoded version of the input
	 * 
	 * @param input
	 *            the input
	 * @return the encoded version of the input
	 */
	String encode(String input);

	/**
	 * Returns the encoded version of the input
	 * 
	 * @param immunes
	 *            The chars that should be copied over verbatim.
	 * @param input
	 *            the input
	 * @return the encoded version of the input
	 */
	String encode(char[] immunes, String input);

	/**
	 * Returns the encoded version of a single character
	 * 
	 * @param immunes
	 *            The chars that should be copied over verbatim.
	 * @param c
	 *            the character to encode
	 * @return the encoded version of the character
	 */
	String encodeCharacter(char[] immunes, Character c);

	/**
	 * Returns the encoded version of a single character
	 * 
	 * @param immunes
	 *            The chars that should be copied over verbatim.
	 * @param c
	 *            the character to encode
	 * @return the encoded version of the character
	 */
	String encodeCharacter(char[] immunes, int c);

	/**
	 * Decodes the encoded input into data
	 * 
	 * @param input
	 *            The encoded input
	 * @return The decoded data
	 */
	String decode(String input);

	/**
	 * Decodes the next encoded character of the input.
	 * 
	 * @param input
	 *            The encoded input
	 * @return The decoded character
	 */
	T decodeCharacter(PushbackSequence<T> input);

	/**
	 * Returns the hex presentation of a non alphanumeric character.
	 * 
	 * @param input
	 *            the input char
	 * @return The hex presentation for this char
	 */
	String getHexForNonAlphanumeric(char input);

	/**
	 * Returns the hex presentation of a non alphanumeric character.
	 * 
	 * @param input
	 *            the input char
	 * @return The hex presentation for this char
	 */
	String getHexForNonAlphanumeric(int input);

	/**
	 * Returns the octal presentation of a character.
	 * 
	 * @param input
	 *            the input char
	 * @return The octal style for this char
	 */
	String toOctal(char input);

	/**
	 * Returns the hex presentation of a character.
	 * 
	 * @param c
	 *            the input char
	 * @return The hex style for this char
	 */
	String toHex(char c);

	/**
	 * Returns the hex presentation of a character.
	 * 
	 * @param c
	 *            the input char
	 * @return The hex style for this char
	 */
	String toHex(int c);

	/**
	 * Simply test if a {@code c} char exists in {@code immune} bundle
	 * 
	 * @param c
	 *            The char to test
	 * @param immune
	 *            the immune bundle
	 * @return {@code true} if {@code c} exists in {@code immune} bundle, {@code false} otherwise
	 */
	boolean containsCharacter(char c, char[] immune);
}
