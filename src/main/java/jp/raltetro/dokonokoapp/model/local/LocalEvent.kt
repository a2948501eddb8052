/*
 * Marker type implemented by the book, comment, follow, like, post and user events.
 */
package jp.raltetro.dokonokoapp.model.local

interface LocalEvent
