/*
 * Declares an empty class that has no members and no behaviour.
 */
package ru.tellera.englishtrainer.data

class AppNewsExternalSyntheticBackport0
