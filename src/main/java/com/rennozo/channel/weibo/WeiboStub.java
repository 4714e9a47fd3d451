/*
 * Declares an empty package-private class, holding no fields or methods.
 */
package com.rennozo.channel.weibo;

class WeiboStub {
}
