package de.zalvenex.library.api.authentication.document

/**
 * A document handed to uploadDocuments. What is uploaded comes from the Uploadable interfaces it
 * also implements (fields and/or images).
 */
interface IdDocument
