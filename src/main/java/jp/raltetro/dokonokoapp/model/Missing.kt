/*
 * A missing report tied to one book, with its state, place, coordinates, situation, contact,
 * correspondence and time of going missing.
 */
package jp.raltetro.dokonokoapp.model

import java.util.Date

interface Missing {
    val missingId: Long
    val missingState: String
    val missingPlace: String
    val book: Book
    val situation: String
    val contact: String
    val missingAt: Date
    val latitude: Double
    val longitude: Double
    val correspondence: String
}
