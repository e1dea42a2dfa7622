/*
 * A shared one-argument function that ignores its input and always returns null.
 */
package com.melrarix.app.feature.chats

object ContactSearchComposerPageNoValue : Function1<Any?, Void?> {
  public override fun invoke(item: Any?): Void? = null
}
