/*
 * Two constants, Username and Token, naming the ways to create a contact.
 */
package com.melrarix.app.feature.chats

enum class ContactCreateAction { Username, Token }
