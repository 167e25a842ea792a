/*
 * Renders one byte as two lowercase hex digits; a negative byte such as -1 gives "ff".
 */
package cn.dordalor.music

private object Md5HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
