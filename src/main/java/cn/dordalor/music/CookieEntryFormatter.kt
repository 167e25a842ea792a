/*
 * Formats one map entry as "key=value", e.g. ("a","1") gives "a=1".
 */
package cn.dordalor.music

private object CookieEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "${entry.key}=${entry.value}"
}
