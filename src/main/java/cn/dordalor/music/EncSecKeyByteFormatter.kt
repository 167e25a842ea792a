/*
 * Negative bytes print unsigned, so -1 gives ff and every byte yields exactly two characters.
 */
package cn.dordalor.music

// Formats a byte as two lowercase hex digits
internal object EncSecKeyByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
