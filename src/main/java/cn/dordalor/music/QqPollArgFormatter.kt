/*
 * Returns groupValues[1]; for pattern "a=(\d+)" on "a=7" that is "7", and a pattern with no group
 * would throw IndexOutOfBoundsException.
 */
package cn.dordalor.music

/** pollQQ 回调里取出每个匹配的第一个分组。 */
private object QqPollArgFormatter : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
